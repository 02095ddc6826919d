// Stand-in for the com.base utility library's StringUtil: a small working replacement written for this project.
package com.base.util;

public class StringUtil {
    /** True for null, "" and whitespace only. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** True for null and "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
