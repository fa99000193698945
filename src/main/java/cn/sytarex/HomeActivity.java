/*
 * Hosts the online input fragment and forwards intents, start and activity results to it. onCreate
 * runs an update check, sets the layout and finds the fragment by the tag "onlineInput". It then
 * replays the launch intent through onNewIntent, so the lookup must come first. Each start asks
 * the fragment to run the user update call.
 */
package cn.sytarex;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import cn.sytarex.banhui.R;

import com.umeng.update.UmengUpdateAgent;

public class HomeActivity extends BasicActivity {
    private static final int ACTION_UPDATE_USER = 1006;
    public static final int DIALOG_ID_CHOSE_TYPE = 2001;

    OnlineInputFragment onlineInputFragment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UmengUpdateAgent.update(this);
        setContentView(R.layout.activity_online_input);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        onlineInputFragment = (OnlineInputFragment)getSupportFragmentManager().
                findFragmentByTag("onlineInput");
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        onlineInputFragment.onFragmentNewIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        onlineInputFragment.fragmentCallAfterReady(ACTION_UPDATE_USER);
    }


    /**
     * Results reach the fragment only after the superclass has handled them.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onlineInputFragment.onFragmentResult(requestCode, resultCode, data);

    }

    @Override
    public Dialog onCreateDialog(final int id, Bundle bundle) {

        Dialog dialog = null;

        // DIALOG_ID_CHOSE_TYPE builds no dialog and returns null; every other id goes to the
        // superclass.
        switch (id) {
            case DIALOG_ID_CHOSE_TYPE:
                break;

            default:
                dialog = super.onCreateDialog(id, bundle);
        }

        return dialog;
    }

}
