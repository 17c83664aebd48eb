package com.meldaro.android.maps.chilefree;

import android.app.Application;
import android.content.Context;

import java.io.File;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * The application: sets up mapsforge's graphics once and holds what every screen shares about the
 * installed map.
 */
public class MeldaroMap extends Application {

    /**
     * The installed map's area; MapView fills it from the map file on its first start. Until then
     * it spans the whole world.
     */
    static BoundingBox mapBoundingBox = new BoundingBox(-85, -180, 85, 180);

    /**
     * The name that makes this map's provider authorities unique.
     */
    static String getMapName() {
        return "chilefree";
    }

    /**
     * The folder that the installation copies the map and the routing graph into.
     */
    static File getMapFileDir(Context context) {
        return context.getFilesDir();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AndroidGraphicFactory.createInstance(this);
    }
}
