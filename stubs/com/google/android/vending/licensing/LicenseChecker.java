/*
 * Stand-in for Google Play's licensing service (LVL's LicenseChecker). The licence server cannot
 * be had here, so every check is refused: dontAllow(NOT_LICENSED) on the main thread.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    public static final int NOT_LICENSED = 0x0231;

    public LicenseChecker(Context context, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(NOT_LICENSED);
            }
        });
    }
}
