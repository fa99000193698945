/*
 * Searches phone contacts by number or pinyin and lets the user add or invite them. Each edit in
 * the search box converts the text to pinyin, stores it in mQuery and restarts the loader, and
 * onCreateLoader builds a LIKE filter from mQuery. Results reach SearchPhoneContactsAdapter
 * through swapCursor. addContact and inviteContact pass work to callAfterReady, and
 * afterServiceReady then calls the contact service and reports the outcome with a toast. The list
 * stays hidden while the box is empty.
 */
package cn.sytarex;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.sytarex.banhui.R;
import cn.sytarex.banhui.fragment.SearchPhoneContactsAdapter;
import cn.sytarex.fragment.BaseFragment;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.PhontContact.PhoneContact;
import cn.sytarex.service.PhontContact.PinyinUtils;
import cn.sytarex.service.Result;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.support.DelayedCursorLoader;

import java.util.ArrayList;

public class SearchPhoneContactsFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Action ids sent through callAfterReady and matched again in afterServiceReady, so the two
     * must stay distinct.
     */
    private static final int ACTION_ID_ADD = 1400 + 1;
    private static final int ACTION_ID_INVITE = 1400 + 2;

    private static final int LOADER_ID_GET_CONTACTS = 1300;

    private SearchPhoneContactsAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;

    private String mQuery;
    private EditText mSearch;
    private LoaderManager mLoaderManager; //加载器
    /**
     * Holds the fragment itself, because inside the anonymous TextWatcher `this` would mean the
     * watcher, not the LoaderCallbacks.
     */
    private LoaderManager.LoaderCallbacks mCallBack ; //数据接口

    private RecyclerView mContactItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_phone_contacts, container, false);

        Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back_normal);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden using the search box's window token before the host
                // activity is finished.
                hideKeyboard(mSearch);
                getHostActivity().finish();
            }
        });

        mLoaderManager=getLoaderManager();
        mCallBack = this;

        mContactItem = (RecyclerView) view.findViewById(R.id.recyclerview);
        mContactItem.setVisibility(View.GONE);
        setupRecyclerView(mContactItem);

        mSearch=(EditText) view.findViewById(R.id.search_phone_contact);
        mSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty box hides the list, but the loader is still restarted below, and with
                // no filter it loads every phone contact.
                if(s.length()==0){
                    mContactItem.setVisibility(View.GONE);
                } else{
                    mContactItem.setVisibility(View.VISIBLE);
                }

                mQuery = s.toString();
                if (!TextUtils.isEmpty(mQuery)) {
                    // The number and pinyin columns are both matched later against this converted
                    // string, not against the raw typed text.
                    mQuery = PinyinUtils.getStringPinYin(mQuery, null);
                }

                // restartLoader drops the current loader and calls onCreateLoader again, which is
                // how the new mQuery takes effect on every keystroke.
                mLoaderManager.restartLoader(LOADER_ID_GET_CONTACTS, null, mCallBack);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // initLoader reuses a loader that already has this id, so returning to the fragment keeps
        // the last search instead of rebuilding the query.
        mLoaderManager.initLoader(LOADER_ID_GET_CONTACTS, null, this);
    }

    // 取得当前fragment对应activity的IMM, 隐藏虚拟键盘
    @Override
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void setupRecyclerView(RecyclerView contacts) {
        mAdapter = new SearchPhoneContactsAdapter(getActivity(), this);
        mLayoutManager = new LinearLayoutManager(contacts.getContext());
        contacts.setLayoutManager(mLayoutManager);

        contacts.setAdapter(mAdapter);
    }

    @Override
    public void afterServiceReady(int actionId, ServiceCaller caller, Object... args) {
        switch (actionId) {
            case ACTION_ID_ADD:
                caller.getContactService().addContact((String)args[0], new ICallback() {

                    @Override
                    public void done(cn.sytarex.service.Result result) {
                        dismissProgressDialog();
                        if (result.getError() != null) {
                            toast(result.getMessage());
                        } else {
                            toast(R.string.result_add_success);
                        }
                    }
                });
                break;
            case ACTION_ID_INVITE:
                caller.getContactService().invitePhoneContacts((ArrayList<String>) args[0], new ICallback() {

                    @Override
                    public void done(cn.sytarex.service.Result result) {
                        dismissProgressDialog();
                        if (result.getError() != null) {
                            toast(result.getMessage());
                        } else {
                            toast(R.string.result_invite_success);
                        }
                    }

                });
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_ID_GET_CONTACTS: {
                String orderSortBy = "pinyin  ASC";
                String query = null;
                String[] queryArgs = null;
                // An empty query leaves both the selection and its arguments null, so every phone
                // contact is returned, sorted by pinyin.
                if (!TextUtils.isEmpty(mQuery)) {
                    // 搜索词作为参数传入，避免其中的引号破坏查询语句
                    query = "number like ? or pinyin like ?";
                    // For example, mQuery abc gives the pattern %abc%, which matches any row whose
                    // number or pinyin contains abc.
                    String pattern = "%" + mQuery + "%";
                    queryArgs = new String[] {pattern, pattern};
                }

                DelayedCursorLoader loader = new DelayedCursorLoader(getHostActivity(),
                        PhoneContact.getContentUri(), null, query, queryArgs, orderSortBy);
                return loader;
            }
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter lets go of its cursor here, before the loader closes it, so the list never
        // reads from a closed cursor.
        mAdapter.swapCursor(null);
    }

    public void addContact(String mUserId) {
        // The progress dialog opens only when callAfterReady returns true; it is dismissed in the
        // ACTION_ID_ADD callback.
        if (callAfterReady(true, ACTION_ID_ADD, mUserId)) {
            showProgressDialog(this.getString(R.string.dialog_add_contact));
        }
    }

    public void inviteContact(ArrayList<String> mPhoneNumber) {
        // Same pattern as addContact, with the list of numbers as the only argument and the dialog
        // closed in the ACTION_ID_INVITE callback.
        if (callAfterReady(true, ACTION_ID_INVITE, mPhoneNumber)) {
            showProgressDialog(this.getString(R.string.dialog_invite_contact));
        }
    }
}
