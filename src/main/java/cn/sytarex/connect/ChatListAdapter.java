/*
 * Renders the room's chat messages as list rows, each laid out as the local user's bubble, another
 * participant's bubble, or a centered system line. The base FirebaseListAdapter delivers Chat
 * objects. populateView compares the sender ID with mUserID to pick the side and switches on
 * content_type to pick a text, file-style or hidden layout. Avatars come from the ImageCache
 * service: a cached bitmap is set at once; otherwise a default icon stays until mLoadListener gets
 * the bitmap and updates every holder in mHolders that shows that URI. Received messages are also
 * forwarded to the host's IMsgObserver when one was given.
 */
package cn.sytarex.connect;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sytarex.banhui.R;
import cn.sytarex.service.cache.ImageCache;
import cn.sytarex.service.cache.OnLoadedListener;
import cn.sytarex.utils.FileIconHelper;

import com.firebase.client.Query;

import java.util.ArrayList;
import java.util.List;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * This class implements an adapter for displaying chats in a {@link android.widget.ListView}.
 * This class uses the {@link FirebaseListAdapter} to listen for new Chat objects
 * as they are pushed to Firebase and binds them to the rows of the ListView.
 */
public class ChatListAdapter extends FirebaseListAdapter<Chat> {
    /**
     * May be null, in which case onMsgReceived does nothing.
     */
    private ChatFragment.IMsgObserver mMsgHandler;
    /**
     * ID of the local user, taken from the constructor's Username argument. Rows whose user_id
     * equals it are drawn on the self side.
     */
    private String mUserID;
    private Activity mActivity;
    private String mAvatar;
    private ImageCache mImageCache;
    /**
     * Holds every holder created by populateView, one per inflated row view. Recycled views reuse
     * their holder, so the list grows only when a new row view is inflated. The load listener
     * scans it to reach rows still showing a given URI.
     */
    private final List<ViewHolder> mHolders = new ArrayList<ViewHolder>();
    public ChatListAdapter(Query ref, Activity activity, String Username, ChatFragment.IMsgObserver  msgHandler) {
        // Binds the adapter to the given query and the item_chat row layout. The chat panel passes
        // the room's chat reference here.
        super(ref, Chat.class, R.layout.item_chat, activity);
        this.mUserID = Username;
        this.mActivity = activity;
        this.mMsgHandler = msgHandler;
        // The cache is looked up by name from the application context rather than from the
        // activity.
        mImageCache = (ImageCache) mActivity.getApplicationContext().getSystemService("ImageCacheService");
    }

    @Override
    Chat getSystemMessage() {
        Chat chat = new Chat(mActivity.getString(R.string.system_send_dec_content), null, null, null);
        chat.content_type = "system";
        return chat;
    }

    /**
     * Bind an instance of the <code>Chat</code> class to our view. This method is called by <code>FirebaseListAdapter</code>
     * when there is a data change, and we are given an instance of a View that corresponds to the layout that we passed
     * to the constructor, as well as a single <code>Chat</code> instance that represents the current data to bind.
     *
     * @param view A view instance corresponding to the layout we passed to the constructor.
     * @param chat An instance representing the current state of a chat message
     */
    @Override
    protected void populateView(View view, Chat chat) {
        ViewHolder viewHolder ;
        // A view without a tag is newly inflated, so its child views are looked up once and cached
        // in a new holder. A tagged view is a recycled row and reuses its holder.
        if (view.getTag() == null) {
            viewHolder = new ViewHolder();
            viewHolder.peerContainer = view.findViewById(R.id.peer_container);
            viewHolder.selfContainer = view.findViewById(R.id.self_container);
            viewHolder.peerText = (TextView) view.findViewById(R.id.des_peer);
            viewHolder.selfText = (TextView) view.findViewById(R.id.des_self);
            viewHolder.systemText = (TextView) view.findViewById(R.id.des_system);
            viewHolder.selfDocunmet = (TextView) view.findViewById(R.id.des_self_documnet);
            viewHolder.peerDocunmet = (TextView) view.findViewById(R.id.des_peer_documnet);
            viewHolder.selfAvatar = (CircleImageView) view.findViewById(R.id.self_avatar);
            viewHolder.peerAvatar = (CircleImageView) view.findViewById(R.id.peer_avatar);
            viewHolder.selfName = (TextView) view.findViewById(R.id.name_self);
            viewHolder.peerName = (TextView) view.findViewById(R.id.name_peer);

            viewHolder.peerFileContainer = view.findViewById(R.id.peer_file_container);
            viewHolder.selfFileContainer = view.findViewById(R.id.self_file_container);
            viewHolder.peerFileIcon = (ImageView) view.findViewById(R.id.peer_file_icon);
            viewHolder.selfFileIcon = (ImageView) view.findViewById(R.id.self_file_icon);
            mHolders.add(viewHolder);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Map a Chat object to an entry in our listview
        String name = chat.getName();
        // Name visibility is decided separately from content type, so redirect and system rows
        // also set one name visible.
        if (TextUtils.equals(mUserID, chat.getUser_id())) {
            viewHolder.selfName.setVisibility(View.VISIBLE);
            viewHolder.selfName.setText(name);
            viewHolder.peerName.setVisibility(View.GONE);
        } else {
            viewHolder.peerName.setVisibility(View.VISIBLE);
            viewHolder.peerName.setText(name);
            viewHolder.selfName.setVisibility(View.GONE);
        }
        // mAvatar holds the avatar URI of the row bound last. A later asynchronous load is applied
        // to every row whose current avatar URI equals its key.
        mAvatar =chat.img;
        viewHolder.avatarUri = mAvatar;
        Bitmap cacheData = null;
        // No lookup is made for a null or empty avatar, so the row shows the default icon.
        if(!TextUtils.isEmpty(mAvatar)){
            // Requests a 150x150 center-cropped bitmap. A non-null result is the cached image;
            // otherwise mLoadListener, passed along with the request, fills the avatar in later.
            cacheData = mImageCache.getBitmap(Uri.parse(mAvatar),150,150,ImageView.ScaleType.CENTER_CROP,mLoadListener);
        }
        if(cacheData!=null){
            // Both avatars get the bitmap; the container visibility set below decides which one is
            // seen.
            viewHolder.peerAvatar.setImageBitmap(cacheData);
            viewHolder.selfAvatar.setImageBitmap(cacheData);
        }else {
            viewHolder.peerAvatar.setImageResource(R.mipmap.icon_user_man);
            viewHolder.selfAvatar.setImageResource(R.mipmap.icon_user_man);
        }
        // Every branch below sets the visibility of each container and text view it relies on,
        // because a recycled row keeps whatever the previous message left. For example, a row that
        // showed a pdf has selfText hidden and selfFileContainer shown, and the plain-text branch
        // must reverse both.
        if (TextUtils.equals(chat.getContent_type(), "pdf")) {

            chat.getContentAsPdf();
            // The file name is read from the pdf JSON content and is used both as the label and by
            // FileIconHelper to choose the icon.
            String fileName = chat.getContentAsPdf().getFileName();
            if (TextUtils.equals(mUserID, chat.getUser_id())) {
                viewHolder.selfText.setVisibility(View.GONE);
                viewHolder.selfFileContainer.setVisibility(View.VISIBLE);
                viewHolder.selfDocunmet.setTextColor(Color.BLACK);
                // setFlags(0) clears an underline left by a url row, but it also clears
                // anti-aliasing, which the next call turns back on.
                viewHolder.selfDocunmet.getPaint().setFlags(0);
                viewHolder.selfDocunmet.getPaint().setAntiAlias(true);
                viewHolder.selfDocunmet.setText(fileName);
                FileIconHelper.setIcon(fileName, viewHolder.selfFileIcon);

                viewHolder.selfContainer.setVisibility(View.VISIBLE);
                viewHolder.peerContainer.setVisibility(View.GONE);
                viewHolder.systemText.setVisibility(View.GONE);
            } else {
                viewHolder.peerText.setVisibility(View.GONE);
                viewHolder.peerFileContainer.setVisibility(View.VISIBLE);
                viewHolder.peerDocunmet.setTextColor(Color.BLACK);
                viewHolder.peerDocunmet.getPaint().setFlags(0);
                viewHolder.peerDocunmet.getPaint().setAntiAlias(true);
                viewHolder.peerDocunmet.setText(fileName);
                FileIconHelper.setIcon(fileName, viewHolder.peerFileIcon);

                viewHolder.peerContainer.setVisibility(View.VISIBLE);
                viewHolder.systemText.setVisibility(View.GONE);
                viewHolder.selfContainer.setVisibility(View.GONE);
            }
        } else if (TextUtils.equals("url", chat.content_type)) {
            if (TextUtils.equals(mUserID, chat.getUser_id())) {
                viewHolder.selfText.setVisibility(View.GONE);
                viewHolder.selfFileContainer.setVisibility(View.VISIBLE);
                viewHolder.selfDocunmet.setTextColor(Color.BLUE);
                // Setting the underline replaces all paint flags, so anti-aliasing is re-enabled
                // right after.
                viewHolder.selfDocunmet.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                viewHolder.selfDocunmet.getPaint().setAntiAlias(true);

                viewHolder.selfDocunmet.setText(chat.getContent());
                viewHolder.selfFileIcon.setImageResource(R.mipmap.ic_file_web);

                viewHolder.selfContainer.setVisibility(View.VISIBLE);
                viewHolder.peerContainer.setVisibility(View.GONE);
                viewHolder.systemText.setVisibility(View.GONE);
            } else {
                viewHolder.peerText.setVisibility(View.GONE);
                viewHolder.peerFileContainer.setVisibility(View.VISIBLE);
                viewHolder.peerDocunmet.setTextColor(Color.BLUE);
                viewHolder.peerDocunmet.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                viewHolder.peerDocunmet.getPaint().setAntiAlias(true);
                viewHolder.peerDocunmet.setText(chat.getContent());
                viewHolder.peerFileIcon.setImageResource(R.mipmap.ic_file_web);
                viewHolder.peerContainer.setVisibility(View.VISIBLE);
                viewHolder.systemText.setVisibility(View.GONE);
                viewHolder.selfContainer.setVisibility(View.GONE);
            }
        } else if (TextUtils.equals("redirect", chat.content_type)) {
            // Redirect rows are drawn empty, with every container hidden on either side.
            if (TextUtils.equals(mUserID, chat.getUser_id())) {
                viewHolder.selfText.setVisibility(View.GONE);
                viewHolder.selfFileContainer.setVisibility(View.GONE);
                viewHolder.selfContainer.setVisibility(View.GONE);
                viewHolder.peerContainer.setVisibility(View.GONE);
                viewHolder.systemText.setVisibility(View.GONE);
            } else {
                viewHolder.peerText.setVisibility(View.GONE);
                viewHolder.peerFileContainer.setVisibility(View.GONE);
                viewHolder.peerContainer.setVisibility(View.GONE);
                viewHolder.systemText.setVisibility(View.GONE);
                viewHolder.selfContainer.setVisibility(View.GONE);
            }
        } else if (TextUtils.equals("whiteboard", chat.content_type)) {
            if (TextUtils.equals(mUserID, chat.getUser_id())) {
                viewHolder.selfText.setVisibility(View.GONE);
                viewHolder.selfFileContainer.setVisibility(View.VISIBLE);
                viewHolder.selfDocunmet.setTextColor(Color.BLACK);
                viewHolder.selfDocunmet.getPaint().setFlags(0);
                viewHolder.selfDocunmet.getPaint().setAntiAlias(true);
                viewHolder.selfDocunmet.setText(chat.getContent());
                viewHolder.selfFileIcon.setImageResource(R.mipmap.ic_file_board);

                viewHolder.selfContainer.setVisibility(View.VISIBLE);
                viewHolder.peerContainer.setVisibility(View.GONE);
                viewHolder.systemText.setVisibility(View.GONE);
            } else {
                viewHolder.peerText.setVisibility(View.GONE);
                viewHolder.peerFileContainer.setVisibility(View.VISIBLE);
                viewHolder.peerDocunmet.setTextColor(Color.BLACK);
                viewHolder.peerDocunmet.getPaint().setFlags(0);
                viewHolder.peerDocunmet.getPaint().setAntiAlias(true);
                viewHolder.peerDocunmet.setText(chat.getContent());
                viewHolder.peerFileIcon.setImageResource(R.mipmap.ic_file_board);
                viewHolder.peerContainer.setVisibility(View.VISIBLE);
                viewHolder.systemText.setVisibility(View.GONE);
                viewHolder.selfContainer.setVisibility(View.GONE);
            }
        } else if (TextUtils.equals("picture", chat.content_type)) {
            if (TextUtils.equals(mUserID, chat.getUser_id())) {
                viewHolder.selfText.setVisibility(View.GONE);
                viewHolder.selfFileContainer.setVisibility(View.VISIBLE);
                viewHolder.selfDocunmet.setTextColor(Color.BLACK);
                viewHolder.selfDocunmet.getPaint().setFlags(0);
                viewHolder.selfDocunmet.getPaint().setAntiAlias(true);
                // Picture rows show a fixed localized label, not their JSON content.
                viewHolder.selfDocunmet.setText(R.string.message_share_picture);
                viewHolder.selfFileIcon.setImageResource(R.mipmap.ic_file_picture);

                viewHolder.selfContainer.setVisibility(View.VISIBLE);
                viewHolder.peerContainer.setVisibility(View.GONE);
                viewHolder.systemText.setVisibility(View.GONE);
            } else {
                viewHolder.peerText.setVisibility(View.GONE);
                viewHolder.peerFileContainer.setVisibility(View.VISIBLE);
                viewHolder.peerDocunmet.setTextColor(Color.BLACK);
                viewHolder.peerDocunmet.getPaint().setFlags(0);
                viewHolder.peerDocunmet.getPaint().setAntiAlias(true);
                viewHolder.peerDocunmet.setText(R.string.message_share_picture);
                viewHolder.peerFileIcon.setImageResource(R.mipmap.ic_file_picture);
                viewHolder.peerContainer.setVisibility(View.VISIBLE);
                viewHolder.systemText.setVisibility(View.GONE);
                viewHolder.selfContainer.setVisibility(View.GONE);
            }
        } else if (TextUtils.equals("system", chat.content_type)) {
            // System rows hide both bubbles and show the content only in the centered text.
            viewHolder.selfContainer.setVisibility(View.GONE);
            viewHolder.peerContainer.setVisibility(View.GONE);
            viewHolder.systemText.setVisibility(View.VISIBLE);
            viewHolder.systemText.setText(chat.getContent());
        } else if (TextUtils.equals(mUserID, chat.getUser_id())) {
            // Hides the file container so a recycled file row turns back into a text bubble.
            viewHolder.selfFileContainer.setVisibility(View.GONE);
            viewHolder.selfText.setText(chat.getContent());
            viewHolder.selfText.setVisibility(View.VISIBLE);
            viewHolder.selfContainer.setVisibility(View.VISIBLE);
            viewHolder.peerContainer.setVisibility(View.GONE);
            viewHolder.systemText.setVisibility(View.GONE);
        } else {
            viewHolder.peerFileContainer.setVisibility(View.GONE);
            viewHolder.peerText.setVisibility(View.VISIBLE);
            viewHolder.peerText.setText(chat.getContent());
            viewHolder.peerContainer.setVisibility(View.VISIBLE);
            viewHolder.selfContainer.setVisibility(View.GONE);
            viewHolder.systemText.setVisibility(View.GONE);
        }
    }

    /**
     * Runs when the cache finishes a requested avatar load.
     */
    private OnLoadedListener<Uri, Bitmap> mLoadListener = new OnLoadedListener<Uri, Bitmap>() {

        @Override
        public void onLoaded(Uri key, Bitmap data) {
            // The URI is compared as a string with the avatar currently bound to each row.
            if (data == null) {
                return;
            }
            // Matching by URI skips rows that were rebound to a different avatar after the
            // request. It also lets several rows from the same sender all be filled by one load.
            for (ViewHolder holder : mHolders) {
                if (TextUtils.equals(holder.avatarUri, key.toString())) {
                    holder.peerAvatar.setImageBitmap(data);
                    holder.selfAvatar.setImageBitmap(data);
                }
            }
        }
    };
    @Override
    void onMsgReceived(Chat chat) {
        if (mMsgHandler != null){
            mMsgHandler.onReceiveMsg(chat);
        }
    }

    class ViewHolder {
        View peerContainer;
        View selfContainer;
        TextView peerText;
        TextView selfText;
        TextView systemText;
        TextView peerDocunmet;
        TextView selfDocunmet;
        CircleImageView peerAvatar;
        CircleImageView selfAvatar;
        TextView peerName;
        TextView selfName;
        View peerFileContainer;
        View selfFileContainer;
        ImageView peerFileIcon;
        ImageView selfFileIcon;
        /**
         * Avatar URI of the message last bound to this row. It is null or empty when that message
         * had no image, so it then matches no loaded key.
         */
        String avatarUri;
    }

}
