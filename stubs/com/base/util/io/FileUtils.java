// Stand-in for the com.base utility library's FileUtils: a small working replacement written for this project.
package com.base.util.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {
    /** Creates the folder that holds filePath ("/a/b/c.txt" makes "/a/b", "/a/b/" makes "/a/b"). */
    public static void makeDirs(String filePath) {
        File folder = new File(filePath + "x").getParentFile();
        if (folder != null) {
            folder.mkdirs();
        }
    }

    /** Reads the whole stream as UTF-8 text; the stream is left open. */
    public static String readFileAsString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Writes the text as UTF-8 and flushes; the stream is left open. */
    public static void writeStringToFile(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
