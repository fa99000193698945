package cn.sytarex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An activity shown as a sheet at the bottom of the screen. It shows the given layout and lets
 * the caller's {@link IBottomPopupWindow} fill it. The window showing now is kept in mThisWindow,
 * so the caller's handlers can close it.
 */
public class BottomPopupWindow extends AppCompatActivity {
    private static final String EXTRA_LAYOUT = "layout";
    public static BottomPopupWindow mThisWindow;
    /** The callback of the window being started; an Intent can't carry it, nor a new process keep it. */
    private static IBottomPopupWindow mBottomPopupWindow;

    public static void startBottomWindow(Activity activity, int layout, IBottomPopupWindow bottomPopupWindow) {
        mBottomPopupWindow = bottomPopupWindow;
        Intent intent = new Intent(activity, BottomPopupWindow.class);
        intent.putExtra(EXTRA_LAYOUT, layout);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made again by the system in a new process, the sheet has no callback to fill it.
        if (mBottomPopupWindow == null) {
            finish();
            return;
        }
        mThisWindow = this;
        View view = getLayoutInflater().inflate(getIntent().getIntExtra(EXTRA_LAYOUT, 0), null);
        setContentView(view);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);
        mBottomPopupWindow.initView(view);
    }
}
