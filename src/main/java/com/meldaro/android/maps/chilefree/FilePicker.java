/*
 * Shows a grid of folder and file icons that starts at external storage and lets the user walk the
 * tree and choose a file. Callers set the two static filters before starting it. browseToDirectory
 * rebuilds the files array and hands it to the adapter, and onItemClick indexes that same array by
 * grid position. Tapping a folder, including the parent shown first, browses into it; tapping an
 * accepted file saves and returns its path and finishes.
 */
package com.meldaro.android.maps.chilefree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Browses the folders of the device and picks a file. The display filter decides what is listed,
 * the select filter what may be picked; the picked file's path is stored under the preference key
 * given in the extra "fpr" and returned with RESULT_OK.
 */
public class FilePicker extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Static and shared by every picker started afterwards; null lists all entries.
     */
    private static FileFilter fileDisplayFilter;
    /**
     * Null lets every listed file be chosen; a tap on a file this filter rejects does nothing.
     */
    private static FileFilter fileSelectFilter;

    /**
     * Folders first, then files, each by name.
     */
    private static final Comparator<File> FOLDERS_FIRST = new Comparator<File>() {
        @Override
        public int compare(File first, File second) {
            // Example: a folder "zeta" sorts before a file "alpha", while two files are ordered by
            // name, ignoring case.
            if (first.isDirectory() != second.isDirectory()) {
                return first.isDirectory() ? -1 : 1;
            }
            return first.getName().compareToIgnoreCase(second.getName());
        }
    };

    private FilePickerIconAdapter filePickerIconAdapter;
    /**
     * Kept parallel to the adapter's items: grid position i is files[i], with the parent at index
     * 0 when there is one.
     */
    private File[] files;

    static void setFileDisplayFilter(FileFilter filter) {
        fileDisplayFilter = filter;
    }

    static void setFileSelectFilter(FileFilter filter) {
        fileSelectFilter = filter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GridView gridView = new GridView(this);
        gridView.setNumColumns(GridView.AUTO_FIT);
        // 96 dp per column, converted to pixels by the screen density; on a screen of density 2.0
        // each column is 192 px.
        gridView.setColumnWidth((int) (96 * getResources().getDisplayMetrics().density));
        filePickerIconAdapter = new FilePickerIconAdapter(this);
        gridView.setAdapter(filePickerIconAdapter);
        gridView.setOnItemClickListener(this);
        setContentView(gridView);
        browseToDirectory(Environment.getExternalStorageDirectory());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is valid because files is replaced only together with the adapter's data.
        File selected = files[position];
        if (selected.isDirectory()) {
            browseToDirectory(selected);
        } else if (fileSelectFilter == null || fileSelectFilter.accept(selected)) {
            String key = getIntent().getStringExtra("fpr");
            // commit writes synchronously, so the path is stored before the result is delivered.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(key, selected.getAbsolutePath()).commit();
            // The same path is returned under the same key, so the caller can read it from either
            // place.
            setResult(RESULT_OK, new Intent().putExtra(key, selected.getAbsolutePath()));
            finish();
        }
    }

    /**
     * Lists the folder's entries that the display filter lets through, with its parent first as
     * "..".
     */
    private void browseToDirectory(File directory) {
        setTitle(directory.getAbsolutePath());
        // listFiles returns null for an unreadable folder; that case is treated below as an empty
        // listing.
        File[] entries = fileDisplayFilter == null ? directory.listFiles() : directory.listFiles(fileDisplayFilter);
        List<File> listed = new ArrayList<>();
        if (entries != null) {
            listed.addAll(Arrays.asList(entries));
        }
        // Sorting happens before the parent is inserted, so the parent stays at index 0 and is not
        // mixed in among the folders.
        Collections.sort(listed, FOLDERS_FIRST);
        File parent = directory.getParentFile();
        if (parent != null) {
            // At the root getParentFile is null and no up entry is added; the flag passed to the
            // adapter says whether index 0 is that up entry.
            listed.add(0, parent);
        }
        files = listed.toArray(new File[0]);
        filePickerIconAdapter.setFiles(files, parent != null);
        filePickerIconAdapter.notifyDataSetChanged();
    }
}
