// Stand-in for androidx.core's FileProvider (not served here): a small working replacement written for this project.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import org.xmlpull.v1.XmlPullParser;

/**
 * Hands out content:// uris for files under the roots of the provider's
 * {@code android.support.FILE_PROVIDER_PATHS} paths file.
 */
public class FileProvider extends ContentProvider {

    /** content://authority/name/rest for a file under the root of a {@code <... name path>} entry. */
    public static Uri getUriForFile(Context context, String authority, File file) {
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("No FileProvider for " + authority);
        }
        try (XmlResourceParser parser = info.loadXmlMetaData(context.getPackageManager(), "android.support.FILE_PROVIDER_PATHS")) {
            String path = file.getCanonicalPath();
            for (int type; (type = parser.next()) != XmlPullParser.END_DOCUMENT; ) {
                // Here the first entry in file order whose root holds the file wins, while
                // AndroidX picks the most specific, longest, matching root.
                File root = type == XmlPullParser.START_TAG ? root(context, parser.getName()) : null;
                if (root == null) {
                    continue;
                }
                String sub = parser.getAttributeValue(null, "path");
                String rootPath = new File(root, sub == null ? "" : sub).getCanonicalPath() + "/";
                if (path.startsWith(rootPath)) {
                    return new Uri.Builder().scheme("content").authority(authority)
                            .appendPath(parser.getAttributeValue(null, "name"))
                            .appendEncodedPath(Uri.encode(path.substring(rootPath.length()), "/")).build();
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        throw new IllegalArgumentException("No configured root holds " + file);
    }

    private static File root(Context context, String tag) {
        switch (tag) {
            case "files-path": return context.getFilesDir();
            case "cache-path": return context.getCacheDir();
            case "external-path": return Environment.getExternalStorageDirectory();
            case "external-files-path": return context.getExternalFilesDir(null);
            case "external-cache-path": return context.getExternalCacheDir();
            default: return null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Null here; AndroidX answers a one-row cursor with the file's display name and size.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Null here; AndroidX gives the MIME type from the file extension, or
        // application/octet-stream.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Throws here, while AndroidX deletes the file and returns 1 or 0.
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }
}
