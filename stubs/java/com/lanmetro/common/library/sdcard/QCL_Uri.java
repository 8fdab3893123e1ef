// Stand-in for the maker's library class QCL_Uri (not available): written from its callers.
package com.lanmetro.common.library.sdcard;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Makes a file Uri shareable with other apps: a file:// Uri becomes a content:// Uri of the app's
 * FileProvider (authority "{package}.fileprovider", which the manifest must declare) and the intent
 * gets read permission. Other Uris, or files the provider does not cover, are returned unchanged.
 */
public class QCL_Uri {
    public static Uri fromUri(Uri uri, Activity activity, Intent intent) {
        if (uri == null || !"file".equals(uri.getScheme()) || uri.getPath() == null) {
            return uri;
        }
        try {
            Uri contentUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
                    new File(uri.getPath()));
            if (intent != null) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            return contentUri;
        } catch (IllegalArgumentException e) {
            return uri;
        }
    }
}
