/*
 * Activity that only shows the custom_popup layout as its content.
 */
package cn.sytarex;

import android.app.Activity;
import android.os.Bundle;

import cn.sytarex.banhui.R;

public class CustomPopupWindow extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_popup);

    }
}
