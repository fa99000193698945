/*
 * Lets the user search for one contact by typed text and add them, switching the result row
 * between "not found", "already added" and "add" states. A search or add click calls search or
 * addContact. These queue a call through callAfterReady and show a progress dialog.
 * afterServiceReady later runs the contact service call for that id with the queued argument. Each
 * service callback closes the dialog, then toasts an error or posts view changes to the UI thread.
 * The search callback fills contacts and the add click reads it, while mAvatar ties late avatar
 * loads to the latest result.
 */
package cn.sytarex;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sytarex.banhui.R;
import cn.sytarex.fragment.BaseFragment;
import cn.sytarex.sdk.model.ContactInfo;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.Result;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.service.cache.ImageCache;
import cn.sytarex.service.cache.OnLoadedListener;
import cn.sytarex.widget.MaterialButton;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Handles clicks on both buttons itself and listens to key events on the search field.
 */
public class DoSearchContactsFragment extends BaseFragment implements View.OnClickListener, View.OnKeyListener {

    private static final int ACTION_ID_SEARCH = 1000;
    private static final int ACTION_ID_ADD = 1401;
    private static final int LOADER_ID_GET_CONTACTS = 1300;


    /**
     * Status value on a search result meaning the contact is already in the user's list: the add
     * button is hidden and the repeat notice shown instead.
     */
    private static final String STATUS_ADDED = "added";
    private MaterialButton mMaterialButton;
    private EditText mSearch;
    private MaterialButton mAddContacts;
    private CircleImageView mContactIcon;
    private TextView mContactName;
    private LinearLayout mSearch_contact;
    private TextView mResultRepeat;

    private LoaderManager mLoaderManager;

    private ImageCache mImageCache;

    /**
     * Avatar URI string of the contact now shown; mLoadListener compares against it to drop
     * bitmaps that arrive for an earlier result.
     */
    private String mAvatar;

    /**
     * Latest search results. Only the first entry is shown and acted on, and the field is null
     * until a search succeeds.
     */
    private ArrayList<ContactInfo> contacts;

    private String number;
    private LoaderManager.LoaderCallbacks mCallBack;

    private OnLoadedListener<Uri, Bitmap> mLoadListener = new OnLoadedListener<Uri, Bitmap>() {
        @Override
        public void onLoaded(Uri key, Bitmap data) {
            // Example: search A starts loading avatar uA, then search B sets mAvatar to uB; when
            // uA's bitmap arrives the keys differ, so it is ignored.
            if (data != null && TextUtils.equals(mAvatar, key.toString())) {
                mContactIcon.setImageBitmap(data);
            }
        }
    };
    private LinearLayoutManager mLayoutManager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_do_search_contact, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back_normal);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        // The back arrow hides the soft keyboard first, then closes the host activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                if (inputMethodManager.isActive()) {
                    inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }
                getHostActivity().finish();
            }
        });

        // Asks for the soft keyboard to be shown when the window gets focus, so the user can type
        // at once.
        getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        mMaterialButton = (MaterialButton) view.findViewById(R.id.bg_search);
        mLoaderManager = getLoaderManager();
        mMaterialButton.setOnClickListener(this);
        // The image cache is looked up by a custom service name on the Application object and
        // cast; the search callback needs it to load avatars.
        mImageCache = (ImageCache) getHostActivity().getApplication().getSystemService(
                "ImageCacheService");


        mSearch = (EditText) view.findViewById(R.id.search_contact);
        mSearch.setOnKeyListener(this);


        mAddContacts = (MaterialButton) view.findViewById(R.id.seash_add);

        mContactIcon = (CircleImageView) view.findViewById(R.id.avatar_mycontact);
        mContactName = (TextView) view.findViewById(R.id.tv_name);
        mSearch_contact = (LinearLayout) view.findViewById(R.id.ll_search_contact);
        mResultRepeat = (TextView) view.findViewById(R.id.result_repeat);
        mAddContacts.setOnClickListener(this);


        return view;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Any Enter key event, down or up, is consumed so the field never receives it. It only
        // hides the keyboard, and a search still needs the button.
        if (keyCode == KeyEvent.KEYCODE_ENTER
                ) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
            }

            return true;
        }
        return false;
    }

    @Override
    public void afterServiceReady(int callId, ServiceCaller caller, Object... args) {
        switch (callId) {
            case ACTION_ID_SEARCH:
                // args[0] is the trimmed search text that search passed to callAfterReady.
                caller.getContactService().search((String) args[0], new ICallback() {
                    @Override
                    public void done(Result result) {
                        // The dialog is dismissed before the error check, so it closes on success
                        // and on failure.
                        dismissProgressDialog();
                        if (result.getError() != null) {
                            toast(result.getMessage());
                        } else {
                            contacts = (ArrayList<ContactInfo>) result.getResult();
                            // contacts is assigned before posting, so the runnable and a later add
                            // click both see this same list; only the view changes run on the UI
                            // thread.
                            getHostActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mSearch_contact.setVisibility(View.VISIBLE);
                                    // Empty result: the name field shows the no-result text and
                                    // the icon, add button and repeat notice are hidden.
                                    if (contacts.size() == 0) {
                                        mContactName.setText(R.string.result_promot);
                                        mAddContacts.setVisibility(View.GONE);
                                        mContactIcon.setVisibility(View.GONE);
                                        mResultRepeat.setVisibility(View.GONE);
                                    } else {
                                        if (TextUtils.equals(contacts.get(0).status, STATUS_ADDED)) {
                                            mAddContacts.setVisibility(View.GONE);
                                            mResultRepeat.setVisibility(View.VISIBLE);
                                        } else {
                                            mAddContacts.setVisibility(View.VISIBLE);
                                            mResultRepeat.setVisibility(View.GONE);
                                        }
                                        mContactIcon.setVisibility(View.VISIBLE);
                                        mContactName.setText(contacts.get(0).name);
                                        mAvatar = contacts.get(0).head_image;
                                        mContactIcon.setVisibility(View.VISIBLE);
                                        Bitmap bitmap = null;
                                        // A null or empty head_image skips the cache and falls
                                        // through to the placeholder icon.
                                        if (!TextUtils.isEmpty(mAvatar)) {
                                            // Asks for a 150 by 150 center-cropped bitmap. A null
                                            // return shows the placeholder, and mLoadListener may
                                            // swap in the image once it loads.
                                            bitmap = mImageCache.getBitmap(Uri.parse(mAvatar), 150, 150,
                                                    ImageView.ScaleType.CENTER_CROP, mLoadListener);
                                        }
                                        if (bitmap != null) {
                                            mContactIcon.setImageBitmap(bitmap);
                                        } else {
                                            mContactIcon.setImageResource(R.mipmap.icon_user_logo);
                                        }
                                        mContactName.setText(contacts.get(0).name);
                                    }
                                }
                            });
                        }
                    }
                });
                break;
            case ACTION_ID_ADD:
                // args[0] is the user_id of the first search result, passed in by addContact.
                caller.getContactService().addContact((String) args[0], new ICallback() {
                    @Override
                    public void done(Result result) {
                        dismissProgressDialog();
                        if (result.getError() != null) {
                            toast(result.getMessage());
                        } else {
                            toast(R.string.result_add_success);
                            getHostActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // On success the row flips to the already-added state, the
                                    // same one a new search shows for an added contact.
                                    mAddContacts.setVisibility(View.GONE);
                                    mResultRepeat.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Queues the add call; the progress dialog appears only when callAfterReady returns true.
     */
    public void addContact(String mUserId) {
        if (callAfterReady(true, ACTION_ID_ADD, mUserId)) {
            showProgressDialog(getString(R.string.dialog_add_contact));
        }
    }

    private void search(String number) {
        // Blank input gives a required-field toast and makes no service call.
        if (TextUtils.isEmpty(number)) {
            toast(getString(R.string.error_field_required));
        } else if (callAfterReady(ACTION_ID_SEARCH, number)) {
            showProgressDialog(R.string.dialog_serach_loding);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bg_search:
                // Trimmed, so input such as "  138 " is searched as "138"; the value is also kept
                // in number.
                number = mSearch.getText().toString().trim();
                search(number);
                break;
            case R.id.seash_add:
                // Uses the first entry of the latest results; the code makes the add button
                // visible only when that list is non-empty.
                addContact(contacts.get(0).user_id);
                break;
        }
    }
}
