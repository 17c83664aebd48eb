/*
 * Base for screens that show one stored entry. It sets up the toolbar with an Up arrow, then adds
 * the subclass's fragment, copying the entry id from the intent extra into the fragment's
 * arguments under the key that idKey returns.
 */
package com.meldaro.android.maps.chilefree;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Hosts a detail fragment and hands it the entry id from the intent, -1 for a new entry.
 */
abstract class DetailActivity extends AppCompatActivity {

    /** The extra and argument that carries the entry id. */
    abstract String idKey();

    abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // After a recreation the fragment manager restores the existing fragment, so adding one
        // again here would stack a second copy.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            // A missing extra gives -1, which marks a new entry.
            arguments.putLong(idKey(), getIntent().getLongExtra(idKey(), -1L));
            Fragment fragment = createFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.detail_container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Returns to the parent activity declared for this screen, not to whatever screen was
            // open before it.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
