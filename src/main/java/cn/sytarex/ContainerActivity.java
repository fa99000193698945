/*
 * Hosts one BaseFragment chosen by the launching intent and forwards back presses, clicks,
 * activity results and permission results to it. startFragment and getStartIntent store the
 * fragment's class name under FRAGMENT together with any arguments; initFragment reads that name
 * (or a Class extra), creates the fragment reflectively, gives it the whole extras bundle as
 * arguments and places it in fragment_container, finishing the activity when that fails. On a
 * first creation an action_type extra of notification or push_notification opens a further
 * container for AnswerCallFragment or ConferencePushFragment. The static fragmentManager set in
 * initFragment is what addForTestSetting and removeForTestSetting use to lay one fragment over
 * another and later restore it.
 */
package cn.sytarex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import cn.sytarex.banhui.R;
import cn.sytarex.banhui.fragment.AnswerCallFragment;
import cn.sytarex.banhui.fragment.ConferencePushFragment;
import cn.sytarex.fragment.BaseFragment;

/**
 * a container that holds another fragment,
 * the fragment should extend {@link cn.sytarex.fragment.BaseFragment} so that
 * we can forward onActivityResult or other callbacks to it.
 *
 */
public class ContainerActivity extends BasicActivity implements View.OnClickListener
{
    private static final String LOG_TAG = "ContainerActivity";

    /**
     * the value is a fragment class name or a class instance.
     */
    public static final String FRAGMENT = "fragment";
    
    /**
     * Static and overwritten by each initFragment, so the static test-setting methods act on the
     * manager of the container that set it last.
     */
    private static FragmentManager fragmentManager = null;
    private BaseFragment mFragment = null;
    
    /**
     * Every startFragment launch uses this request code, so callers can recognise results coming
     * back from a container.
     */
    public static final int REQUEST_CODE_CONTAINER = 2500;

    private static final String ACTION_TYPE = "action_type";

    private static final String NOTIFICATION = "notification";
    

    private static final String PUSH_NOTIFICATION = "push_notification";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        initFragment();
        // On recreation the notification fragments are not launched a second time.
        if (savedInstanceState == null) {
            initNotification();
        }
    }

    private void initNotification() {
        String mType = getIntent().getStringExtra(ACTION_TYPE);
        if(TextUtils.equals(mType,NOTIFICATION))
        {
            Bundle bundle = new Bundle();//put if need
            // Copies the call payload into the arguments of the new container; only one of the two
            // branches can match a given action type.
            bundle.putSerializable("EXTRA_CALL_PUSH",getIntent().getSerializableExtra("EXTRA_CALL_PUSH"));
            // Opens another ContainerActivity on top of this one instead of replacing the fragment
            // hosted here.
            startFragment(this, AnswerCallFragment.class, bundle);
        }
        if(TextUtils.equals(mType,PUSH_NOTIFICATION))
        {
            Bundle bundle = new Bundle();//put if need
            bundle.putSerializable("EXTRA_CALL_PUSH",getIntent().getSerializableExtra("EXTRA_CALL_PUSH"));
            startFragment(this, ConferencePushFragment.class, bundle);
        }
    }

    private void initFragment() {
        Intent intent = getIntent();
        String className = intent.getStringExtra(FRAGMENT);
        Class<?> clazz = null;
        
        // A class name string is used when present; otherwise a Class object stored under the same
        // key is read. An unknown name leaves clazz null and leads to finish.
        if (!TextUtils.isEmpty(className))
        {
            try
            {
                clazz = Class.forName(className);
            }
            catch (ClassNotFoundException e)
            {
                
            }
        }
        else
        {
            clazz = (Class) intent.getSerializableExtra(FRAGMENT);
        }
        
        if (clazz == null)
        {
            // fragment class is null, so finish.
            Log.i(LOG_TAG, "fragment class is null");
            finish();
        }
        else
        {
            try
            {
                // The class must be a BaseFragment with a public no-argument constructor; anything
                // else is caught, logged and ends the activity. All extras, including FRAGMENT and
                // action_type, become the fragment's arguments.
                mFragment = (BaseFragment)clazz.newInstance();
                Bundle arguments = intent.getExtras();
                mFragment.setArguments(arguments);
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, "instance fragment error, " + clazz, e);
                finish();
                // Returning here keeps the transaction below from running without a fragment.
                return;
            }
            fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // replace leaves this fragment as the only one in the container.
            ft.replace(R.id.fragment_container, mFragment);
           
            ft.commit();
        }
    }

    static Fragment hidedFragment = null;
    /**
     * Adds a new instance of fragmentClass over the container and hides currentFragment,
     * remembering it so removeForTestSetting can show it again.
     */
    public static void addForTestSetting(Class<? extends Fragment> fragmentClass, Fragment currentFragment) {
        BaseFragment mFragment = null;
        hidedFragment = currentFragment;
        try{
            mFragment = (BaseFragment) fragmentClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.fragment_container,mFragment);
        ft.hide(currentFragment);
        ft.commit();
    }

    /**
     * Clearing hidedFragment after showing it means a second removal does not re-show it.
     */
    public static void removeForTestSetting(Fragment fragment) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.remove(fragment);
        if (hidedFragment != null) {
            ft.show(hidedFragment);
            hidedFragment = null;
        }
        ft.commit();
    }

    /************************************************************************************
     *
     * static method.
     *
     ************************************************************************************/

    /**
     * start a new fragment, this fragment will be contained in a ContainerActivity
     */
    public static final void startFragment(Activity activity, Class<? extends Fragment> fragment
            , Bundle args) {
        // Arguments are merged into the same extras as the class name, so an args entry under the
        // key fragment would replace the class to be started.
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra(FRAGMENT, fragment.getName());
        if (args != null) {
            intent.putExtras(args);
        }
        activity.startActivityForResult(intent, REQUEST_CODE_CONTAINER);
    }

    /**
     * Builds the same intent as startFragment without launching it, leaving the start to the
     * caller.
     */
    public static final Intent getStartIntent(Context activity, Class<? extends Fragment> fragment
            , Bundle args) {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra(FRAGMENT, fragment.getName());
        if (args != null) {
            intent.putExtras(args);
        }
        return intent;
    }
    
    /*******************************************************************************************
     * override methods
     ******************************************************************************************/

    @Override
    public void onBackPressed() {
        // The fragment returns true when it handled the back press itself; false finishes the
        // activity. With no fragment, back does nothing.
        if (mFragment != null) {
            if (!mFragment.onBackPressed()) {
                finish();
            }
        }
    }
    
    @Override
    public void onClick(View v) {
        // Clicks reach the fragment only when it implements OnClickListener and is currently
        // added.
        if (mFragment != null && mFragment instanceof View.OnClickListener && mFragment.isAdded()) {
            ((View.OnClickListener)mFragment).onClick(v);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mFragment != null) {
            // The result is forwarded to the hosted fragment after the activity's own handling.
            mFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (mFragment != null) {

        }
        super.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mFragment != null) {
            Log.v(LOG_TAG, "onRequestPermissionsResult activity");
            // The permission result is passed on to the hosted fragment as well.
            mFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
