/*
 * Routes the map template's content view, menu inflater and lifecycle through a lazily made
 * AppCompatDelegate. After the template's own onCreate has run, it installs the layout's toolbar
 * as the support action bar, so the options menu appears in that toolbar.
 */
package com.meldaro.android.maps.chilefree;

import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;

import org.mapsforge.map.android.util.MapViewerTemplate;

/**
 * mapsforge's map activity template with the support library's toolbar as its action bar, so the
 * options menu shows in the layout's toolbar, and with redrawLayers open to the overlays of this
 * package.
 */
public abstract class MeldaroMapViewerTemplate extends MapViewerTemplate {

    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Has to run before super.onCreate so that views inflated during the template's setup get
        // their AppCompat versions.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Done last, after the template's setup has set its layout through the delegate, so that
        // findViewById can find the toolbar.
        getDelegate().setSupportActionBar(findViewById(R.id.toolbar));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The template's layout is set through the delegate, which is why the toolbar can be found
        // on it afterwards.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    protected void redrawLayers() {
        super.redrawLayers();
    }

    /**
     * Created on the first call, normally from onCreate, and reused for every later hook.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
}
