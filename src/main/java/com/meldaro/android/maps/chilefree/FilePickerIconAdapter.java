/*
 * Shows a set of files as text cells, each with an icon drawn above the name. setFiles supplies
 * the array and a parent-folder flag before the list asks for views, and getCount reports zero
 * until then. getView reuses a recycled TextView when one is passed in and builds a new one
 * otherwise. The textView and currentFile fields are overwritten on each call, so they hold only
 * the most recent cell.
 */
package com.meldaro.android.maps.chilefree;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;

final class FilePickerIconAdapter extends BaseAdapter {
	
	private final Context context;
	/**
	 * Stays null until setFiles is called, and getCount checks for that.
	 */
	private File[] files;
	/**
	 * When true, position 0 is drawn as ".." with the back icon, so whatever files[0] holds is
	 * never shown.
	 */
	private boolean hasParentFolder;
	
	private TextView textView;
	private File currentFile;
	
	FilePickerIconAdapter(final Context context) {
		this.context = context;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCount() {
		if (this.files == null) {
			return 0;
		}
		return this.files.length;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getItem(final int pos) {
		return this.files[pos];
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getItemId(final int pos) {
		return pos;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// Only a TextView can be reused, and any other recycled view is replaced by a new one.
		if (convertView instanceof TextView) {
			this.textView = (TextView) convertView;
		} else {
			this.textView = new TextView(this.context);
			// A fixed height of two lines keeps every cell the same size whatever the name length.
			this.textView.setLines(2);
			this.textView.setGravity(Gravity.CENTER_HORIZONTAL);
			this.textView.setPadding(5, 10, 5, 10);
		}
		if (position == 0 && this.hasParentFolder) {
			this.textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_filepicker_back, 0, 0);
			this.textView.setText("..");
		} else {
			this.currentFile = this.files[position];
			// Every entry that is not a directory gets the gpx icon.
			if (this.currentFile.isDirectory()) {
				this.textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_filepicker_folder, 0, 0);
			} else {
				this.textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_filepicker_gpx, 0, 0);
			}
			this.textView.setText(this.currentFile.getName());
		}
		return this.textView;
	}
	
	void setFiles(final File[] files, final boolean hasParentFolder) {
		// The copy keeps later changes to the caller's array out of the adapter, and a null array
		// throws NullPointerException here.
		this.files = files.clone();
		this.hasParentFolder = hasParentFolder;
	}
}
