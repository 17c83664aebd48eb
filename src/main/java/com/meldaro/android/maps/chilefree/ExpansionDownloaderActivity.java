package com.meldaro.android.maps.chilefree;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.io.File;

/**
 * Started when the expansion file is missing: asks Google Play's licensing service for the right
 * to download it. A refusal or an error is shown with a button that leaves the screen.
 */
public class ExpansionDownloaderActivity extends AppCompatActivity implements LicenseCheckerCallback {

    private LicenseChecker licenseChecker;

    /**
     * Where Google Play puts the main expansion file of this version.
     */
    static File getExpansionFile(Context context) {
        return new File(context.getObbDir(),
                "main." + MapConfiguration.expansionFileVersion + "." + context.getPackageName() + ".obb");
    }

    /**
     * True when the expansion file is there and complete.
     */
    static boolean expansionFileAvailable(Context context) {
        File file = getExpansionFile(context);
        return file.isFile() && file.length() == MapConfiguration.expansionFileSize;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expansion_downloader);
        ((Button) findViewById(R.id.exitButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        licenseChecker = new LicenseChecker(this, MapConfiguration.hash);
        licenseChecker.checkAccess(this);
    }

    @Override
    public void allow(int reason) {
        // Google Play delivers the expansion file with the app; once licensed, nothing is left
        // to do here.
        finish();
    }

    @Override
    public void dontAllow(int reason) {
        showError(getString(R.string.expansionfilemissing_text));
    }

    @Override
    public void applicationError(int errorCode) {
        showError(getString(R.string.installationerror_text));
    }

    private void showError(String text) {
        setTitle(R.string.expansionfilemissing);
        ((TextView) findViewById(R.id.statusText)).setText(text);
        findViewById(R.id.exitButton).setVisibility(View.VISIBLE);
    }
}
