package com.meldaro.android.maps.chilefree;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Configuration settings.
 * 
 * Also PreferenceManager settings.
 *
 */
class MapConfiguration {
    
	//how big the data expansion file is in bytes
    static final long expansionFileSize = 652992427L;
    //this version is used to download the additional size file
    static final int expansionFileVersion = 9500;
    //if a data expansion file is included for the map
    static final boolean dataExpansionFile = true;
    //maximum zoom level to show detail layer work to
    static final Byte maxZoom = 20; 
    //minimum zoom level
    static final Byte minZoom = 6; 
    //default preference for thematic display of map data
    static final String defaultTheme = "detailed"; 
    //the minimum number of chars to search for 
    static final String minSearchChars = "3"; 
    //if street info is included in layer;
    //must be true to show routing 
    static final boolean hasStreetInfo = true; 
    //default routing option
    static final String routingDefault = "CAR"; 
    //transliteration mode for Spanish
    static final int transliteration = Transliterator.SPANISH;
    //units 0=kilometers, 1=miles
    static String units = "0";
    //public key
    static final String hash = "YOUR_BASE64_PUBLIC_KEY";
	
    /**
     * Created on the first call and reused by every later caller.
     */
    private static Transliterator tl = null;
    public static final Transliterator getTransliterator() {
    	if (tl==null) {
    		tl = new Transliterator(transliteration);
    	}
        return tl;
    }
        
    //routing
    static final String getRoutingType(Context context) {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	// The stored value is lowercased, so the default "CAR" comes back as "car"; compare
    	// against lowercase names.
    	return prefs.getString("routing", MapConfiguration.routingDefault).toLowerCase();
    }
    static final boolean routingNone(Context context) {
    	// A case-insensitive match means any stored spelling of "none" turns routing off.
    	return MapConfiguration.getRoutingType(context).equalsIgnoreCase("NONE");
    }
}
