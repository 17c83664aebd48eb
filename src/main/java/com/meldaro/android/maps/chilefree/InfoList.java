/*
 * Lists six info topics and opens the Info screen for the one tapped. The row position picks the
 * extras that Info reads. Five rows pass a raw HTML resource id, and the help row passes a web
 * address. Each row also passes its title's string resource id.
 */
package com.meldaro.android.maps.chilefree;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class InfoList extends AppCompatActivity {
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_list);
		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The order of these labels must match the cases below, because a tap is decoded only by
		// its position.
		String[] values = new String[]{
				getString(R.string.info_about),
				getString(R.string.info_help),
				getString(R.string.info_mapdata),
				getString(R.string.info_problems),
				getString(R.string.info_copyright),
				getString(R.string.info_gpl)
		};
		
		// Each row is a single line of text showing one label.
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, values);
		final ListView lv = findViewById(R.id.listView);
		lv.setAdapter(adapter);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				final Intent infoIntent = new Intent(InfoList.this, Info.class);
				// For example, a tap on the third row gives position 2, which sends R.raw.osm as
				// the page and info_mapdata as the title.
				switch (position) {
					case 0:
						infoIntent.putExtra("HTML", R.raw.info);
						infoIntent.putExtra("TITLE", R.string.info_about);
						break;

					case 1:
						// This row sets no HTML extra, so Info reads 0 and loads this address in
						// place of a raw page.
						infoIntent.putExtra("URL", "http://maps-vendor.example/help/maps/");
						infoIntent.putExtra("TITLE", R.string.info_help);
						break;

					case 2:
						infoIntent.putExtra("HTML", R.raw.osm);
						infoIntent.putExtra("TITLE", R.string.info_mapdata);
						break;

					case 3:
						infoIntent.putExtra("HTML", R.raw.problemreport);
						infoIntent.putExtra("TITLE", R.string.info_problems);
						break;

					case 4:
						infoIntent.putExtra("HTML", R.raw.copyright);
						infoIntent.putExtra("TITLE", R.string.info_copyright);
						break;

					case 5:
						infoIntent.putExtra("HTML", R.raw.gpl);
						infoIntent.putExtra("TITLE", R.string.info_gpl);
						break;

					default:
						break;
				}
				// The intent is started for every position, including one that matched no case.
				startActivity(infoIntent);
			}
		});
	}
}
