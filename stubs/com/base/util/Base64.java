// Stand-in for the com.base utility library's Base64: a small working replacement written for this project.
package com.base.util;

import java.nio.charset.Charset;

public class Base64 {
    /** Base64 (no line breaks) of the text's bytes in the given charset. */
    public static String encode(String text, String charset) {
        return android.util.Base64.encodeToString(text.getBytes(Charset.forName(charset)), android.util.Base64.NO_WRAP);
    }

    /** The text whose bytes, in the given charset, the Base64 string holds. */
    public static String decode(String base64, String charset) {
        return new String(android.util.Base64.decode(base64, android.util.Base64.NO_WRAP), Charset.forName(charset));
    }
}
