package com.meldaro.android.maps.chilefree;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ProgressBar;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.mapsforge.map.reader.MapFile;

/**
 * Shows the EULA and, on first run of each app version, copies the data files from the expansion
 * file into private storage. Afterwards it opens MapView and passes on the position from a geo:
 * intent.
 */
public class Installation extends AppCompatActivity {
	
	private static String LOG = "Installation";
	
	/**
	 * Set in onCreate from the version number, so each new version finds the flag unset and
	 * installs again.
	 */
	private static String PREFERENCES_DATAINSTALLED;
	private static String PREFERENCES_EULAACCEPTED = "eulaaccepted";
	
	/**
	 * Open means the loader is done. It starts open so the waiter thread proceeds at once when
	 * nothing needs installing. A failed installation opens it too, and the waiter then finds the
	 * data flag unset and ends.
	 */
	private static ConditionVariable installationComplete = new ConditionVariable(true);
	
	/**
	 * The loader of this process, so that a screen resumed or recreated while it copies starts no
	 * second one.
	 */
	private static Thread loader;
	
	/**
	 * This screen's waiter, so that resuming again starts no second one.
	 */
	private Thread waiter;
	
	/**
	 * Runs on a background thread. It checks that every entry exists, checks free space and copies
	 * the files, then verifies the map and records success.
	 */
	private class DBLoader implements Runnable {
		
		private ProgressBar progressBar;
		private Context ctx;
		
		DBLoader(final Context ctx, final ProgressBar progressBar) {
			this.ctx = ctx;
			this.progressBar = progressBar;
		}
		
		@SuppressWarnings("ResultOfMethodCallIgnored")
		@Override
		public void run() {
			try {
				//////////////////
				// Preparations //
				//////////////////
				final List<String> filesToInstall = Arrays.asList("maps", "names", "nodes", "nodes_ch_fastest_bike", "nodes_ch_fastest_car", "nodes_ch_fastest_foot", "nodes_ch_fastest_motorcycle", "shortcuts_fastest_bike", "shortcuts_fastest_motorcycle", "shortcuts_fastest_car", "shortcuts_fastest_foot", "geometry", "location_index", "properties", "edges");
				
				/////////////////////////
				// Check and copy files //
				/////////////////////////
				long sizeInBytes = 0;
				
				// Check size
				final ZipResourceFile expFile = APKExpansionSupport.getAPKExpansionZipFile(Installation.this, MapConfiguration.expansionFileVersion, 0);
				if (null == expFile) {
					Log.e(LOG, "Expansion file missing");
					showInstallationError(getString(R.string.expansionfilemissing), 
							getString(R.string.expansionfilemissing_text));
					return;
				}
				for (String filename : filesToInstall) {
					final AssetFileDescriptor assetFile = expFile.getAssetFileDescriptor(filename);
					// A zero-length entry counts as missing. All entries are checked before
					// anything is copied.
					if (0 == assetFile.getLength()) {
						assetFile.close();
						Log.e(LOG, "Files missing for  " + filename);
						showInstallationError(getString(R.string.expansionfilemissing), 
								getString(R.string.expansionfilemissing_text));
						return;
					}
					sizeInBytes += assetFile.getLength();
					assetFile.close();
				}
				// Progress counts 64 KiB units so the total fits in an int. For example,
				// 1073741824 bytes gives a max of 16384.
				this.progressBar.setMax((int) (sizeInBytes >>> 16));
				// The message gives the size in MB rounded up. For example, 1500000 bytes is shown
				// as 2.
				if (sizeInBytes > Utils.getFreeDiskSpace()) {
					// Error message and exit
					showInstallationError(getString(R.string.nospace), 
							String.format(getString(R.string.nospace_text), (int) Math.ceil(sizeInBytes / 1000000.0)));
					return;
				}
				// Copy files
				int installedBytes = 0;
				// Each copy returns the progress reached, in 64 KiB units, and this becomes the
				// start of the next copy.
				for (String filename : filesToInstall) {
					Log.d(LOG, "Installing " + filename);
					installedBytes = copyExpansionFiles(this.ctx, expFile, filename, this.progressBar, installedBytes);
				}
				// Rounding down per file leaves the bar short of max, so it is filled here.
				this.progressBar.setProgress(this.progressBar.getMax());
				// Check read map file(s) / information
				final MapFile mapFile = new MapFile(new File(MeldaroMap.getMapFileDir(Installation.this),"maps"));
				// Any exception while reading the copied map, as during copying, deletes the
				// expansion file and shows the error.
				mapFile.getMapFileInfo();
				mapFile.close();
			} catch (Exception e) {
				// Delete failed expansion file
				ExpansionDownloaderActivity.getExpansionFile(Installation.this).delete();
				// Error message and exit
				showInstallationError(getString(R.string.installationerror), 
						e.getLocalizedMessage() + "\n" + getString(R.string.installationerror_text));
				// Returns before the flag is saved, so the next start tries again.
				return;
			}
			// Data installed successful
			PreferenceManager.getDefaultSharedPreferences(Installation.this).edit().putBoolean(PREFERENCES_DATAINSTALLED, true).apply();
			// Set status
			installationComplete.open();
			// The flag is saved before the latch opens. MapView may start while the indices below
			// are still being built.
			Log.i(LOG, "Installing Contentproviders");
			// build indices
			this.ctx.getContentResolver().query(POIProvider.DUMMY_URI, null, null, null, null);
			this.ctx.getContentResolver().query(StreetProvider.DUMMY_URI, null, null, null, null);
			// Releases the activity reference once the thread no longer needs it.
			this.ctx = null;
			Log.i(LOG, "Finished installing Contentproviders");
		}
		
		/**
		 * Overwrites the private file of the same name with the entry. It returns the start plus
		 * the entry length in 64 KiB units. For example, a start of 100 and 300000 bytes returns
		 * 104.
		 */
		private int copyExpansionFiles(final Context context, ZipResourceFile zipFile, final String dstFile, final ProgressBar progressBar, final int progressStart) throws IOException {
			try (FileOutputStream os = context.openFileOutput(dstFile, Context.MODE_PRIVATE);
					AssetFileDescriptor assetFile = zipFile.getAssetFileDescriptor(dstFile);
					InputStream inputStream = assetFile.createInputStream()) {
				progressBar.setProgress(progressStart);
				copyStream(inputStream, os);
				final int progressEnd = (int) (progressStart + (assetFile.getLength() >>> 16));
				progressBar.setProgress(progressEnd);
				return progressEnd;
			}
		}
		
		@SuppressWarnings("unused")
		private int copyAssetFiles(final Context context, final String dstDir, final ProgressBar progressBar, int progress) throws IOException {
			final FileOutputStream os = context.openFileOutput(dstDir, Context.MODE_PRIVATE);
			progressBar.setProgress(progress);
			String[] files = context.getAssets().list(dstDir);
			Arrays.sort(files);
			for (String file : files) {
				final String completeFileName = dstDir + File.separator + file;
				final InputStream inputStream = context.getAssets().open(completeFileName);
				copyStream(inputStream, os);
				inputStream.close();
				progress = (int) (progress + (os.getChannel().size() >>> 16));
				progressBar.setProgress(progress);
			}
			os.close();
			return progress;
		}
		
		private void copyStream(final InputStream inputStream, final OutputStream outputStream) throws IOException {
			byte[] buffer = new byte[4096];
			int bytesRead;
			// read returns -1 only at the end. A 0-byte read writes nothing and continues.
			while ((bytesRead = inputStream.read(buffer)) >= 0) {
				outputStream.write(buffer, 0, bytesRead);
			}
		}
	}
	
	/**
	 * Called from the loader thread, so the dialog is posted to the main looper. It can't be
	 * cancelled, and its only button finishes the activity.
	 */
	private void showInstallationError(final String title, final String text) {
		Log.e(LOG, text);
		// Lets the waiter end without starting the map.
		installationComplete.open();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(Installation.this);
				builder.setTitle(title);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.exitapp, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// close application
						finish();
					}
				});
				builder.setMessage(text);
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_installation);
		setSupportActionBar(findViewById(R.id.toolbar));
		PREFERENCES_DATAINSTALLED = "datainstalled-" + Utils.getVersionNumber(this);
	}
	
	/**
	 * Show the EULA if it is not accepted yet, then install
	 */
	@Override
	protected void onResume() {
		super.onResume();
		final SharedPreferences eulaPreferences = getSharedPreferences(PREFERENCES_EULAACCEPTED, MODE_PRIVATE);
		final boolean eulaAccepted = eulaPreferences.getBoolean(PREFERENCES_EULAACCEPTED, false);
		// install runs only after acceptance. Refusing or cancelling finishes the activity.
		if (!eulaAccepted) {
			// Show EULA Dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(Installation.this);
			builder.setTitle(R.string.eula_title);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					eulaPreferences.edit().putBoolean(PREFERENCES_EULAACCEPTED, true).apply();
					install();
				}
			});
			builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					// close application
					finish();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// close application
					finish();
				}
			});
			builder.setMessage(R.string.eula_text);
			builder.create().show();
		} else {
			// EULA is already accepted
			install();
		}
	}
	
	private void install() {
		// init sharedPreferences
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Check if downloader needed
		if (!ExpansionDownloaderActivity.expansionFileAvailable(this)) {
			// Start activity to download expansion file
			Log.i(LOG, "missing expansion file, starting download");
			startActivity(new Intent(this, ExpansionDownloaderActivity.class));
			// Installing waits for the next start, when the file is there; installed data opens the map.
			if (!sp.getBoolean(PREFERENCES_DATAINSTALLED, false)) {
				finish();
				return;
			}
		}
		if (waiter != null) {
			return;
		}
		// install if needed
		if (!sp.getBoolean(PREFERENCES_DATAINSTALLED, false) && (loader == null || !loader.isAlive())) {
			// Closed before the loader starts, so the waiter blocks until the data is installed.
			installationComplete.close();
			final ProgressBar progressBar = findViewById(R.id.progressBar);
			loader = new Thread(new DBLoader(this, progressBar));
			loader.setPriority(Thread.MIN_PRIORITY);
			loader.start();
		}
		// start new thread to test if installation is finished
		waiter = new Thread(new Runnable() {
			// Waits on its own thread so the UI thread is not blocked.
			@Override
			public void run() {
				// wait for completion
				installationComplete.block();
				// A failed installation, or a screen recreated meanwhile, leaves it to the other.
				if (!sp.getBoolean(PREFERENCES_DATAINSTALLED, false) || isDestroyed()) {
					return;
				}
				Log.i(LOG, "Installation complete");
				// start main activity
				final Intent mapIntent = new Intent(Installation.this, MapView.class);
				Intent intent = getIntent();
				if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getScheme().contentEquals("geo")) {
					// launched from geo intent
					Log.i(LOG, "Intent is geo");
					// determine uri
					Uri uri = intent.getData();
					Log.i(LOG, "uri data " + uri.toString());
					String ugeo = uri.toString();
					if (ugeo.startsWith("geo:")) {
						// geo to lat/lon
						ugeo = ugeo.substring(4);
						// The coordinates end at the first query or parameter, if any.
						final String latLon = ugeo.split("[?;]", 2)[0];
						// For example, "-33.4,-70.6" gives lat -33.4 and lon -70.6.
						String coords[] = latLon.split(",", 2);
						if (coords.length == 2) {
							// validate lat lon
							double lat = Utils.parseCoordinate(coords[0]);
							double lon = Utils.parseCoordinate(coords[1]);
							if (Utils.verifyLatLon(lat, lon)) {
								// set parameters and start splash map
								mapIntent.putExtra("sm", true);
								mapIntent.putExtra("slat", lat);
								mapIntent.putExtra("slon", lon);
								mapIntent.putExtra("sbox", (double[]) null);
								mapIntent.putExtra("sn", "");
								startActivity(mapIntent);
								finish();
								return;
							} else {
								Log.i(LOG, "invalid coordinates " + coords + " uri " + uri.toString());
							}
						}
					}
					// Any geo URI not handled above falls through to a plain start.
					Log.i(LOG, "invalid geo string " + ugeo + " uri " + uri.toString());
				}
				// start new activity without extras
				startActivity(mapIntent);
				finish();
			}
		});
		waiter.start();
	}
	
}
