package cn.sytarex.connect;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.sytarex.support.GsonHelper;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.utilities.encoding.JsonHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the children of a Firebase query as list rows. Row 0 is always the subclass's system
 * message, so row i shows mModels.get(i - 1).
 */
public abstract class FirebaseListAdapter<T> extends BaseAdapter {
    // The mLayout used to inflate Views
    private int mLayout;

    // The Firebase location
    private Query mRef;

    // The listener to firebase
    private ChildEventListener mListener;

    // A list of all of our items
    private List<T> mModels;

    // A map between the item id and its model
    private Map<String, T> mModelKeys;

    // Our classname
    private Class<T> mModelClass;

    // Inflater used to create item views
    private LayoutInflater mInflater;

    private boolean mInited = false;

    /**
     * Public constructor that initializes private instance variables when adapter is created
     */
    public FirebaseListAdapter(Query ref, Class<T> modelClass, int layout, Activity activity) {
        this.mRef = ref;
        this.mModelClass = modelClass;
        this.mLayout = layout;
        mInflater = activity.getLayoutInflater();
        mModels = new ArrayList<T>();
        mModelKeys = new HashMap<String, T>();
        // Look for all child events. We will then map them to our own internal ArrayList,
        // which backs ListView
        mRef = mRef.limitToLast(25);
        mListener = this.mRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {

                T model;
                try {
                    // The value goes to JSON through Firebase's mapper, then Gson parses it, so
                    // the model is read by Gson's rules. If conversion fails, the error is logged
                    // and the child is skipped, so it never enters mModelKeys or mModels.
                    String json = JsonHelpers.getMapper().writeValueAsString(dataSnapshot.getValue());
                    model = GsonHelper.getGson().fromJson(json,mModelClass);
                } catch (Exception e) {
                    Log.e("FirebaseListAdapter", "onChildAdded", e);
                    return;
                }
                String key = dataSnapshot.getKey();

                // The key map holds the same instance that goes into mModels. Later events find
                // the list position with indexOf on that instance.
                mModelKeys.put(key, model);

                // This runs for every parsed child, including those already present when the
                // listener attaches. The model is not yet in mModels here.
                onMsgReceived(model);

                // Insert into the correct location, based on previousChildName
                if (previousChildName == null) {
                    mModels.add(0, model);
                } else {
                    T previousModel = mModelKeys.get(previousChildName);
                    int previousIndex = mModels.indexOf(previousModel);
                    // For example, if the previous model is at index 2 of a 3-item list, nextIndex
                    // is 3, which equals size, so the model is appended.
                    int nextIndex = previousIndex + 1;
                    if (nextIndex == mModels.size()) {
                        mModels.add(model);
                    } else {
                        mModels.add(nextIndex, model);
                    }
                }

                notifyDataSetChanged();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                String key = dataSnapshot.getKey();
                T oldModel = mModelKeys.get(key);
                // Changed values are mapped with Firebase's getValue rather than the Gson path
                // used on add.
                T newModel = dataSnapshot.getValue(mModelClass);
                int index = mModels.indexOf(oldModel);
                if (index < 0) {
                    return;
                }

                // The model is replaced in place so its row keeps its position. The key map then
                // points at the new instance.
                mModels.set(index, newModel);
                mModelKeys.put(key, newModel);

                notifyDataSetChanged();
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                String key = dataSnapshot.getKey();
                T oldModel = mModelKeys.get(key);
                mModels.remove(oldModel);
                mModelKeys.remove(key);
                notifyDataSetChanged();
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
                String key = dataSnapshot.getKey();

                T oldModel = mModelKeys.get(key);
                T newModel = dataSnapshot.getValue(mModelClass);
                int index = mModels.indexOf(oldModel);
                if (index < 0) {
                    return;
                }

                // The moved item is removed first, so the previous sibling's index is taken from
                // the list without it.
                mModels.remove(index);
                if (previousChildName == null) {
                    mModels.add(0, newModel);
                } else {
                    T previousModel = mModelKeys.get(previousChildName);
                    int previousIndex = mModels.indexOf(previousModel);
                    int nextIndex = previousIndex + 1;
                    if (nextIndex == mModels.size()) {
                        mModels.add(newModel);
                    } else {
                        mModels.add(nextIndex, newModel);
                    }
                }
                notifyDataSetChanged();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                // After cancellation no further events arrive, and the list keeps its last
                // contents.
                Log.e("FirebaseListAdapter", "Listen was cancelled, no more updates will occur");
            }

        });
    }

    /**
     * This detaches the listener and empties both collections. Afterwards getCount is 1: only the
     * system message row remains.
     */
    public void cleanup() {
        // We're being destroyed, let go of our mListener and forget about all of the mModels
        mRef.removeEventListener(mListener);
        mModels.clear();
        mModelKeys.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The extra row is the system message. For example, 3 models give a count of 4.
        return mModels.size() + 1;
    }

    @Override
    public T getItem(int i) {
        return  i == 0?getSystemMessage():mModels.get(i-1);
    }

    @Override
    public long getItemId(int i) {
        // The ID is the row position, so it changes when items are inserted above.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Recycled views arrive with the old row's contents, so populateView must set every field.
        if (view == null) {
            // If we weren't given a view, inflate one
            view = mInflater.inflate(mLayout, viewGroup, false);
        }

        // Call out to subclass to marshall this model into the provided view
        T model = getItem(i);
        populateView(view, model);
        return view;
    }

    /**
     * Called for each item that needs to be displayed.
     * <p/>
     * Your implementation should populate the view using the data contained in the model.
     *
     * @param v     The view to populate
     * @param model The object containing the data used to populate the view
     */
    abstract void populateView(View v, T model);


    /**
     * Supplies the item for row 0. It is asked for each time that row is drawn.
     */
    abstract T getSystemMessage();

    abstract void onMsgReceived(T model);
}
