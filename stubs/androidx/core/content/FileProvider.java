// Stand-in for AndroidX's FileProvider (androidx.core, not served here): only getUriForFile, which
// builds the content URI of the file under the given authority.
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        // Unlike AndroidX, which maps the file through its configured path roots and throws for
        // files outside them, this puts the raw absolute path in the URI.
        return new Uri.Builder().scheme("content").authority(authority).path(file.getAbsolutePath()).build();
    }
}
