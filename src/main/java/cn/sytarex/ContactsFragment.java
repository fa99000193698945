/*
 * Shows the user's contacts in a RecyclerView fed by a cursor loader over ContactData rows of type
 * 1 sorted by pinyin, with a side letter index that jumps the list. onLoadFinished swaps the
 * cursor into the adapter, then initData rebuilds mName (one pinyin per row, in cursor order) and
 * the index letters; onIndexChanged searches mName and calls move, which scrolls directly or in
 * two steps that RecyclerViewListener finishes through the shared move flag and mIndex. Service
 * work (profile, delete, sync) is requested through callAfterReady and carried out in
 * afterServiceReady, keyed by the ACTION_ ids. Pull-to-refresh starts a sync whose spinner stops
 * on the update broadcast, on a refused call, or after 15 seconds.
 */
package cn.sytarex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.sytarex.banhui.R;
import cn.sytarex.banhui.fragment.ContactAdapter;
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.fragment.BaseFragment;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.Result;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.service.contact.ContactData;
import cn.sytarex.support.DelayedCursorLoader;
import cn.sytarex.widget.QuickIndexView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class ContactsFragment extends BaseFragment implements View.OnClickListener,LoaderManager.LoaderCallbacks<Cursor>,SwipeRefreshLayout.OnRefreshListener,IUmengEventDefines{

    public static final String IS_GROUP_CONFERENCE = "is_group_conference";

    /**
     * Each ACTION_ id is handed to callAfterReady and comes back as actionId in afterServiceReady;
     * the loader id is a separate key used by initLoader and onCreateLoader.
     */
    private static final int ACTION_DELETE_CONTACT = 1400;
    private static final int ACTION_GET_CONTACT_LIST = 1200;
    private static final int ACTION_GET_PROFILE = 1201;
    private static final int ACTION_UPDDATE_CONTACT = 1401;
    private static final int LOADER_ID_GET_CONTACTS = 1300;

    /**
     * Passed to ContactAdapter as its type string.
     */
    private static final String CONTACT_ADAPTER_TYPE = "contacts";

    private RecyclerView mContactItem;
    private ContactAdapter mAdapter;
    private View mDefaultContactsView;
    /**
     * Entry i holds the pinyin of cursor row i, empty ones included, so a match at i maps back to
     * row i; initData clears and refills it on every load.
     */
    private ArrayList<String> mName = new ArrayList<>();
    /**
     *index to judge if the contact list  need move to a new position
     */
    private boolean move = true;
    /**
     *index to store the position to be move
     */
    private int mIndex = 0;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * Used only to post the 15-second spinner timeout in onRefresh.
     */
    private Handler mHandler = new Handler();
    private QuickIndexView mQuickIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_contacts,container,false);
        mContactItem = (RecyclerView)view.findViewById(R.id.contact_item);
        mQuickIndex = (QuickIndexView) view.findViewById(R.id.qv);
        mSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget);
        mSwipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        mSwipeRefresh.setOnRefreshListener(this);

        view.findViewById(R.id.search_contacts_float).setOnClickListener(this);

        mDefaultContactsView = view.findViewById(R.id.default_contacts_empty);
        // The adapter must exist before the profile request below, because afterServiceReady hands
        // the user straight to mAdapter.
        setupRecyclerView(mContactItem);
        callAfterReady(ACTION_GET_PROFILE);
        initBroadcast();
        initQuickIndex();
        return view;
    }

    private void initQuickIndex() {
        mQuickIndex.setOnIndexChangedListener(new QuickIndexView.OnIndexChangedListener() {
            @Override
            public void onUp() {//手指抬起后执行此方法

            }

            /**
             * 自定义快速索引类改变时调用
             */
            @Override
            public void onIndexChanged(String word) {
                // Index letters are built upper case in initData, so the letter is lowered to
                // compare with the stored pinyin; e.g. tapping B looks for the first name starting
                // with b, and a match at mName index 3 calls move(4).
                String s = word.toLowerCase();
                //滚动列表到指定位置，根据条目集合中，取每条的标记，跟letter比较，一样就写这条的位置！
                for (int i = 0; i < mName.size(); i++) {
                    // TextUtils.isEmpty also catches null, and skipping empty names keeps
                    // substring(0, 1) from throwing.
                    if (!TextUtils.isEmpty(mName.get(i))) {
                        String fWord = mName.get(i).substring(0, 1);
                        if (s.equals(fWord)) {
                            //返回索引
                            Log.e("TAG", fWord + "====" + s);
                            move(i + 1);
                            // Stops at the first match; since rows are sorted by pinyin, that is
                            // the first row of the letter. With no match the list does not move.
                            return;
                        }
                    }
                }

            }
        });//设置索引改变的监听


    }
    private void move(int n) {
        // Positions outside the adapter are ignored. mIndex is stored for RecyclerViewListener,
        // and stopScroll halts any fling so the visible range read next is stable.
        if (n >= 0 && n < mAdapter.getItemCount()) {
            mIndex = n;
            mContactItem.stopScroll();
            moveToPosition(n);
        }

    }
    private void moveToPosition(int n) {
        // Example with rows 10 to 20 visible: target 5 is scrolled to directly; target 15 is child
        // 5 on screen and is scrolled up by its top offset; target 25 is first brought onto the
        // screen, then lifted to the top by the scroll listener.
        int firstItem = mLayoutManager.findFirstVisibleItemPosition();
        int lastItem = mLayoutManager.findLastVisibleItemPosition();
        //然后区分情况
        if (n <= firstItem) {
            //当要置顶的项在当前显示的第一个项的前面时
            mContactItem.scrollToPosition(n);
        } else if (n <= lastItem) {
            //当要置顶的项已经在屏幕上显示时
            int top = mContactItem.getChildAt(n - firstItem).getTop();
            // Scrolling by the child's top offset puts that row at the top of the list.
            mContactItem.scrollBy(0, top);
        } else {
            //当要置顶的项在当前显示的最后一项的后面时
            mContactItem.scrollToPosition(n);

            //这里这个变量是用在RecyclerView滚动监听里面的
            move = true;
        }

    }

    /**
     * 注册广播
     */
    private void initBroadcast() {
        IntentFilter filter = new IntentFilter();
        // Registered in onCreateView and unregistered in onDestroyView, so there is one
        // registration per view lifetime.
        filter.addAction("cn.orangelab.ACTION_CONTACT_UPDATED");
        getHostActivity().registerReceiver(mFinishLoadContacts, filter);
    }

    public void removeBroadcast(){
        getHostActivity().unregisterReceiver(mFinishLoadContacts);
    }

    @Override
    public void onDestroyView() {
        removeBroadcast();
        super.onDestroyView();
    }

    /**
     * 同步联系人后在下拉刷新栏显示同步的联系人的数量
     */
    BroadcastReceiver mFinishLoadContacts = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the spinner is not showing produce no toast.
            if (mSwipeRefresh.isRefreshing()) {
                // A missing extra reads as 0 and gives the none-updated message.
                int count = intent.getIntExtra("updated_count", 0);
                if (count == 0) {
                    toast(R.string.update_contact_none);
                } else {
                    toast(getString(R.string.update_contact_numbers, count));
                }

                mSwipeRefresh.setRefreshing(false);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // initLoader reuses an existing loader with this id, so repeated resumes do not start a
        // new query each time, only rebind the callbacks.
        getLoaderManager().initLoader(LOADER_ID_GET_CONTACTS, null, this);
    }

    private void setupRecyclerView(RecyclerView contact_item) {
        // The adapter starts without a cursor; onLoadFinished supplies one.
        mAdapter = new ContactAdapter(getActivity(), null, CONTACT_ADAPTER_TYPE, this);
        mLayoutManager = new LinearLayoutManager(contact_item.getContext());
        contact_item.setLayoutManager(mLayoutManager);
        contact_item.setAdapter(mAdapter);
        // This listener completes the two-step scroll for targets below the visible range.
        mContactItem.setOnScrollListener(new RecyclerViewListener());
    }

    @Override
    public void afterServiceReady(int actionId, ServiceCaller caller, Object... params) {
        switch (actionId) {
            case ACTION_GET_PROFILE:
                // The profile result is given to the adapter.
                User user = caller.getOnlineService().getUser();
                mAdapter.setUser(user);
                break;
            case ACTION_DELETE_CONTACT:
                ArrayList<String> contacts = new ArrayList<String>();
                // params[0] is the contactId from deleteContact, sent as a one-element list.
                contacts.add((String)params[0]);
                caller.getContactService().deleteContact(contacts, new ICallback() {
                    @Override
                    public void done(Result result) {
                        // Closes the dialog opened in deleteContact whether or not the delete
                        // failed.
                        dismissProgressDialog();
                        if (result.getError() != null) {
                            toast(result.getMessage());
                        } else {
                            toast(R.string.delete_success);
                        }
                    }
                });
                break;
            case ACTION_UPDDATE_CONTACT:
                // No callback here; the refresh spinner stops through the broadcast receiver or
                // the timeout in onRefresh.
                caller.getContactService().updateContacts();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_contacts_float:
                ContainerActivity.startFragment(getHostActivity(), SearchContactFragment.class, null);
                MobclickAgent.onEvent(getHostActivity(),"search_app_contact");
                break;
        }
    }

    public void deleteContact(String contactId) {
        // The dialog is shown only when callAfterReady returns true, so a false return leaves
        // nothing to dismiss.
        if (callAfterReady(ACTION_DELETE_CONTACT, contactId)) {
            showProgressDialog(R.string.delete_contact_progress);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any unknown loader id yields null.
        DelayedCursorLoader loader = null;
        switch (id) {
            case LOADER_ID_GET_CONTACTS:
                // Only rows with type 1 are loaded, sorted ascending by pinyin, so names with the
                // same initial sit together, which the index search relies on.
                String typeSelection = "type = 1";
                loader = new DelayedCursorLoader(getHostActivity(), ContactData.getContentUri(), null,
                        typeSelection, null, "pinyin  ASC");
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null or empty cursor shows the empty-contacts view; the quick index becomes visible
        // only once rows exist.
        if (data == null || data.getCount() == 0) {
            mDefaultContactsView.setVisibility(View.VISIBLE);
        } else {
            mDefaultContactsView.setVisibility(View.GONE);
            mQuickIndex.setVisibility(View.VISIBLE);
        }
        // The adapter gets the cursor first, then initData walks that same cursor to build the
        // index.
        mAdapter.swapCursor(data);
        initData(data);
    }

    /**
     * 取第一个字母的转为大写
     */
    private void initData(Cursor data) {
        if (data != null && data.getCount() != 0) {
            if(mName.size()>0){
                mName.clear();
            }
            // Rewinds to before the first row so the loop below visits every row whatever position
            // the cursor was left at.
            data.moveToPosition(-1);
            ArrayList<String> quickIndex = new ArrayList<String>();
            while (data.moveToNext()) {

                ContactData easeUser = new ContactData(data);
                String name = easeUser.getString("pinyin");
                // Added before the length check so mName stays aligned with row positions even for
                // empty names.
                mName.add(name);
                if(name.length()<1){
                    continue;
                }
                // Only A to Z initials get an index entry, each once; e.g. pinyin li, liu, wang
                // yields [L, W], in sorted order because the rows are.
                String firstName = name.substring(0, 1).toUpperCase();
                char[] c = firstName.toCharArray();
                if (c[0] <= 'Z'&&c[0] >= 'A') {
                    if (!quickIndex.contains(String.valueOf(c[0]))) {
                        quickIndex.add(String.valueOf(c[0]));
                    }
                }
            }
            if (mQuickIndex != null) {
                mQuickIndex.setIndexArr(quickIndex);
                // The cast requires the index view to sit in a RelativeLayout; its height is set
                // to the total height it reports for the new letter list.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mQuickIndex.getLayoutParams();
                layoutParams.height = (int) mQuickIndex.getTotalHeight();
                mQuickIndex.setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onRefresh() {

        // When the sync call is refused the spinner stops at once.
        if (!callAfterReady(ACTION_UPDDATE_CONTACT)) {
            mSwipeRefresh.setRefreshing(false);
        }

        // Fallback timeout: 15000 ms after each pull the spinner is stopped even if no update
        // broadcast arrived.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeRefresh.setRefreshing(false);
            }
        }, 15000);

    }


    /**
     * Finishes the scroll started by moveToPosition for targets below the visible range.
     */
    class RecyclerViewListener extends RecyclerView.OnScrollListener{

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {//与滚动状态变化有关，静止，滚动、飞滚
            super.onScrollStateChanged(recyclerView, newState);

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {//与滑动方向有关
            super.onScrolled(recyclerView, dx, dy);
            //只执行一次，判断当前位置是否为需要滚动到的位置
            if (move) {

                // Clearing the flag first makes the adjustment run once per move.
                move = false;

                //获取要置顶的项在当前屏幕的位置，mIndex是记录的要置顶项在RecyclerView中的位置
                int n = mIndex - mLayoutManager.findFirstVisibleItemPosition();

                // The target may not be laid out as a child yet; then no adjustment is made.
                if (0 <= n && n < mContactItem.getChildCount()) {

                    //获取要置顶的项顶部离RecyclerView顶部的距离
                    int top = mContactItem.getChildAt(n).getTop();

                    //最后的移动
                    mContactItem.scrollBy(0, top);

                }
            }
        }
    }

}
