// Stand-in for the com.base utility library's ToastUtil: a small working replacement written for this project.
package com.base.util.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {
    /** Short toast at the default (bottom) position. */
    public static void bottom(String text, Context context) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /** Short toast in the centre. */
    public static void center(String text, Context context) {
        show(text, context, Toast.LENGTH_SHORT);
    }

    /** Long toast in the centre. */
    public static void centerL(String text, Context context) {
        show(text, context, Toast.LENGTH_LONG);
    }

    private static void show(String text, Context context, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
