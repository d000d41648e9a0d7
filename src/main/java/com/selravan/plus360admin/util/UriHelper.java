/*
 * Returns the decoded path component of a Uri, as Uri.getPath gives it.
 */
package com.selravan.plus360admin.util;

import android.net.Uri;

public class UriHelper {

    public static String convertUriToPath(Uri uri){
        return uri.getPath();
    }
}
