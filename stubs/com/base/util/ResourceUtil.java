// Stand-in for the com.base utility library's ResourceUtil: a small working replacement written for this project.
package com.base.util;

import android.content.Context;

public class ResourceUtil {
    /** Id of the resource of the given type ("id", "drawable", ...) and name; 0 when missing. */
    public static int getIdByReflection(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** The string resource of that name, or "" when missing. */
    public static String getResourceString(Context context, String name) {
        return getResourceString(context, name, "");
    }

    /** The string resource of that name, or defaultValue when missing. */
    public static String getResourceString(Context context, String name, String defaultValue) {
        int id = getIdByReflection(context, "string", name);
        return id == 0 ? defaultValue : context.getString(id);
    }
}
