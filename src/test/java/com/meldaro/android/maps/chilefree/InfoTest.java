/*
 * Checks that InfoList shows six entries with the about entry first, and that tapping the third
 * entry starts a page whose HTML and TITLE extras carry the map data resource and title.
 */
package com.meldaro.android.maps.chilefree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    @Test
    public void infoListShowsSixEntriesAndOpensPages() {
        InfoList list = Robolectric.buildActivity(InfoList.class).setup().get();
        ListView lv = list.findViewById(R.id.listView);
        assertEquals(6, lv.getAdapter().getCount());
        assertEquals(list.getString(R.string.info_about), lv.getAdapter().getItem(0));
        // Position 2 is the third entry; its click has to carry the osm page and the map data
        // title.
        shadowOf(lv).performItemClick(2);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(R.raw.osm, started.getIntExtra("HTML", 0));
        assertEquals(R.string.info_mapdata, started.getIntExtra("TITLE", 0));
    }
}
