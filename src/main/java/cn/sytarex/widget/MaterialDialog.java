/*
 * Wraps a plain Dialog whose layout is built entirely in code: a vertical column holding a title,
 * a message, a frame for a custom view, and an end-aligned row with the negative and then the
 * positive button. Each setter fills its part, makes it visible and returns this for chaining, and
 * setContentView also hides the message. Both buttons use colorPrimary for their text and appear
 * only once a label and listener are given. Cancel, show and dismiss calls go straight to the
 * wrapped Dialog.
 */
package cn.sytarex.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sytarex.banhui.R;

/**
 * A dialog with a title, a message or custom content view and a negative and a positive button.
 * Its views are built in the constructor, so the buttons and the content can be reached before
 * show(). Parts that are never set stay hidden.
 */
public class MaterialDialog {
    private final Dialog mDialog;
    private final TextView mTitle;
    private final TextView mMessage;
    private final FrameLayout mContentContainer;
    private final Button mPositiveButton;
    private final Button mNegativeButton;
    private View mContentView;

    public MaterialDialog(Context context) {
        mDialog = new Dialog(context);
        // requestWindowFeature has to come before setContentView; removing the platform title bar
        // leaves mTitle as the only title.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int padding = dp(context, 24);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // The sides and top get 24 dp and the bottom only 8 dp, below the button row, which
        // carries its own 16 dp top padding.
        root.setPadding(padding, padding, padding, dp(context, 8));

        mTitle = new TextView(context);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // Text colours are ARGB: black at alpha 0xDE for the title and 0x8A for the message.
        mTitle.setTextColor(0xDE000000);
        mTitle.setPadding(0, 0, 0, dp(context, 16));
        mTitle.setVisibility(View.GONE);
        root.addView(mTitle);

        mMessage = new TextView(context);
        mMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mMessage.setTextColor(0x8A000000);
        mMessage.setVisibility(View.GONE);
        root.addView(mMessage);

        mContentContainer = new FrameLayout(context);
        mContentContainer.setVisibility(View.GONE);
        root.addView(mContentContainer);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(0, dp(context, 16), 0, 0);
        int buttonColor = ContextCompat.getColor(context, R.color.colorPrimary);
        mNegativeButton = newButton(context, buttonColor);
        mPositiveButton = newButton(context, buttonColor);
        // The negative button is added first, so it sits before the positive one in the
        // end-aligned row.
        buttons.addView(mNegativeButton);
        buttons.addView(mPositiveButton);
        root.addView(buttons);

        mDialog.setContentView(root);
    }

    private static int dp(Context context, int dp) {
        // Converts dp to pixels rounded to nearest, e.g. 8 dp at density 1.33 is 10.64 + 0.5,
        // which gives 11 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static Button newButton(Context context, int color) {
        // The borderless style gives flat text buttons, and the colour set afterwards replaces the
        // style's text colour.
        Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
        button.setTextColor(color);
        button.setVisibility(View.GONE);
        return button;
    }

    public MaterialDialog setTitle(int resId) {
        // The resource variants resolve the string through the dialog's context and reuse the
        // CharSequence setters.
        return setTitle(mDialog.getContext().getString(resId));
    }

    public MaterialDialog setTitle(CharSequence title) {
        mTitle.setText(title);
        mTitle.setVisibility(View.VISIBLE);
        return this;
    }

    public MaterialDialog setMessage(int resId) {
        return setMessage(mDialog.getContext().getString(resId));
    }

    public MaterialDialog setMessage(CharSequence message) {
        mMessage.setText(message);
        mMessage.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Replaces the message area with the given view. Calling it again swaps in the new view.
     */
    public MaterialDialog setContentView(View view) {
        // Clearing the frame first keeps exactly one custom view in it. The message is hidden even
        // if it was set earlier, but a later setMessage shows it again above the custom view.
        mContentContainer.removeAllViews();
        mContentContainer.addView(view);
        mContentContainer.setVisibility(View.VISIBLE);
        mMessage.setVisibility(View.GONE);
        mContentView = view;
        return this;
    }

    public View getContentView() {
        return mContentView;
    }

    public MaterialDialog setPositiveButton(int resId, View.OnClickListener listener) {
        setButton(mPositiveButton, resId, listener);
        return this;
    }

    public MaterialDialog setNegativeButton(int resId, View.OnClickListener listener) {
        setButton(mNegativeButton, resId, listener);
        return this;
    }

    private void setButton(Button button, int resId, View.OnClickListener listener) {
        // setText(int) resolves a string resource. Clicking does not dismiss the dialog by itself,
        // so a listener that should close it has to call dismiss; a null listener leaves a visible
        // button that does nothing.
        button.setText(resId);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }

    public Button getPositiveButton() {
        // These are the same Button objects the dialog shows, so changes made to them, such as
        // setEnabled, appear in the dialog.
        return mPositiveButton;
    }

    public Button getNegativeButton() {
        return mNegativeButton;
    }

    public void setCancelable(boolean cancelable) {
        // Both settings forward to the wrapped Dialog and can be changed before or after show.
        mDialog.setCancelable(cancelable);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        mDialog.setCanceledOnTouchOutside(cancel);
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
