/*
 * Lists ContactData rows of type 2 in a RecyclerView, showing an empty view when the query returns
 * no rows. onCreateView sets up the toolbar and the list, hands ACTION_ID_UPDATE to callAfterReady
 * and starts the loader. afterServiceReady runs the contact-service call for each id that comes
 * back to it. onCreateLoader and onLoadFinished feed the DelayedCursorLoader's cursor into a
 * ContactAdapter that starts with no cursor.
 */
package cn.sytarex;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.sytarex.banhui.R;
import cn.sytarex.banhui.fragment.ContactAdapter;
import cn.sytarex.fragment.BaseFragment;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.Result;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.service.contact.ContactData;
import cn.sytarex.support.DelayedCursorLoader;

import java.util.ArrayList;

public class SearchContactFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>{
    private static final int ACTION_ID_SEARCH = 1000;
    private static final int ACTION_CONTACTS_ADD = 1001;
    private static final int LOADER_GET_CONTACTS = 1002;
    private static final int ACTION_ID_UPDATE = 1003;

    private static final int LOADER_ID_GET_CONTACTS = 1201;

    private static final String CONTACT_ADAPTER_TYPE = "search_contact";
    private RecyclerView mRecyclerView;
    /**
     * Created on the first add callback, then grows by one id for each successful add.
     */
    private ArrayList<String> mContactIds;
    private ContactAdapter mAdapter;
    private View mDefaultContent;
    private int loaderId;
    Toolbar toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_contact, container, false);

        mDefaultContent = view.findViewById(R.id.empty_view);

        // The toolbar becomes the activity's support action bar, and its back arrow finishes the
        // whole host activity, not just this fragment.
        toolbar = (Toolbar)view.findViewById(R.id.toolbar_test);
        toolbar.setNavigationIcon(R.mipmap.ic_back_normal);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        mRecyclerView = (RecyclerView) view.findViewById(R.id.contact_list);
        setupRecyclerView();

        // The id comes back through afterServiceReady, which calls updateContacts once a
        // ServiceCaller is available.
        callAfterReady(ACTION_ID_UPDATE);

        getLoaderManager().initLoader(LOADER_ID_GET_CONTACTS, null, this);

        return view;
    }

    private void setupRecyclerView() {
        // The adapter starts with a null cursor, so rows appear only after onLoadFinished swaps
        // one in.
        mAdapter = new ContactAdapter(getActivity(), null, CONTACT_ADAPTER_TYPE);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void afterServiceReady(int callId, final ServiceCaller caller, final Object... args) {
        switch (callId) {
            case ACTION_CONTACTS_ADD:
                caller.getContactService().addContact((String)args[0], new ICallback() {
                    @Override
                    public void done(final Result result) {
                        if (mContactIds == null) {
                            mContactIds = new ArrayList<String>();
                        }
                        // The progress dialog is dismissed before the result is checked, so it
                        // closes on error as well as on success.
                        dismissProgressDialog();
                        // The toasts and the id list are handled inside runOnUiThread, so this
                        // code does not rely on the thread that calls done.
                        getHostActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result.getError() != null) {
                                    Toast.makeText(getHostActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                                }else {
                                    Toast.makeText(getHostActivity(), R.string.result_add_success, Toast.LENGTH_SHORT).show();
                                    String contactID = (String) args[0];
                                    // Only successful adds are recorded; an error just shows the
                                    // server message.
                                    mContactIds.add(contactID);
                                }
                            }
                        });
                    }
                });
                break;

            case ACTION_ID_UPDATE:
                caller.getContactService().updateContacts();
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id is remembered in loaderId. Only one loader is created
        // here, so it always ends up as LOADER_ID_GET_CONTACTS.
        loaderId = id;
        switch (id) {
            case LOADER_ID_GET_CONTACTS: {
                // The filter value is a constant in the selection, so no selection arguments are
                // passed.
                String selection = "type = 2";
                DelayedCursorLoader loader = new DelayedCursorLoader(
                        getHostActivity(), ContactData.getContentUri(), null, selection, null,
                        "type ASC");
                return loader;
            }
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_ID_GET_CONTACTS: {
                // The empty view shows only for a real cursor with zero rows; a null cursor hides
                // it, just as a non-empty one does.
                if(data != null && data.getCount()==0){
                    mDefaultContent.setVisibility(View.VISIBLE);
                }else{
                    mDefaultContent.setVisibility(View.GONE);
                }
                // The adapter takes over the new cursor and redraws the list from it.
                mAdapter.swapCursor(data);
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
