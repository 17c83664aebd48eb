/*
 * Stand-in for the Google Play APK expansion library's APKExpansionSupport (zip_file library),
 * which no registry serves: finds the expansion file main.<version>.<package>.obb in the app's OBB
 * folder and opens it as a ZipResourceFile.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

    /**
     * The main expansion file, or null when it is not there. The patch file is not used by this
     * app.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion)
            throws IOException {
        File main = new File(context.getObbDir(), "main." + mainVersion + "." + context.getPackageName() + ".obb");
        return main.isFile() ? new ZipResourceFile(main) : null;
    }
}
