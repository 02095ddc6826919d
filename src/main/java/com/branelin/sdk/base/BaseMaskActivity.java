/*
 * Base for screens shown as a dimmed overlay. Subclasses name their layout, and onCreate removes
 * the title and sets a tinted window background before setting that layout.
 */
package com.branelin.sdk.base;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

/**
 * An activity that shows its layout over a dimmed mask (a half-black window over the caller,
 * which stays visible through the translucent theme given in the manifest).
 */
public abstract class BaseMaskActivity extends Activity {
    public abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws, which is why the
        // layout is set last.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(0x99000000));
        setContentView(getLayoutId());
    }
}
