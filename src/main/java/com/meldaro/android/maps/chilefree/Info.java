/*
 * Shows an info page in a WebView, using the title and content passed in the starting intent.
 * onResume reads the extras each time the screen returns. A nonzero HTML extra names a raw
 * resource, which is read in full as UTF-8 text. Otherwise the URL extra is loaded.
 */
package com.meldaro.android.maps.chilefree;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Info extends AppCompatActivity {
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// 0 is the default, meaning no HTML extra was given.
		final int html = getIntent().getIntExtra("HTML", 0);
		getSupportActionBar().setTitle(getIntent().getIntExtra("TITLE", 0));
		final WebView wv = findViewById(R.id.webview);
		if (html != 0) {
			// The asset base URL lets relative links and images in the page resolve to files in
			// the app's assets.
			wv.loadDataWithBaseURL("file:///android_asset/", this.stringFromRawResource(html), "text/html", "utf-8", null);
		} else {
			wv.loadUrl(getIntent().getStringExtra("URL"));
		}
	}
	
	/**
	 * Read a stream into String
	 */
	String slurp(final InputStream inputStream) throws IOException {
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
		StringBuffer stringBuffer = new StringBuffer();
		// The stream is read in chunks of 4096 characters.
		char[] inputBuffer = new char[0x1000];
		int length;
		while ((length = inputStreamReader.read(inputBuffer)) != -1) {
			// Only the first length characters are appended, because the last read can fill the
			// buffer only partly.
			stringBuffer.append(new String(inputBuffer, 0, length));
		}
		return stringBuffer.toString();
	}
	
	/**
	 * Read a raw resource file into String
	 */
	String stringFromRawResource(final int raw) {
		try (InputStream is = getResources().openRawResource(raw)) {
			return this.slurp(is);
		} catch (IOException e) {
			// A read failure shows an empty page instead of ending the activity.
			return "";
		}
	}
	
}
