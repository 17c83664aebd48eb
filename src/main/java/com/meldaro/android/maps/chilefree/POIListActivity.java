/*
 * Shows one scrollable list, chosen by the "poiclass" intent extra: POI categories, favourites,
 * waypoints, saved map views, or street, POI and place search results. onCreate picks the mode,
 * content URI and SQL selection, runs poiSearch or streetSearch, and hands the cursor to
 * SimpleItemRecyclerViewAdapter, which turns rows into typed items whose clicks open the map or a
 * detail screen. The sort order lives in the shared preference "so"; unless it is alphabetical,
 * wrapDistanceAdapter wraps the cursor with a reference point from the map centre, the last fix or
 * the passed-in position. In search modes SearchTextWatcher reruns the query on each edit, swaps
 * the adapter's cursor and calls adjustUIonCursorData to switch between list and empty text.
 */
package com.meldaro.android.maps.chilefree;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.mapsforge.map.android.util.AndroidUtil;

public class POIListActivity extends AppCompatActivity 
{
    /**
     * Shown by adjustUIonCursorData only once a non-null cursor exists, so it stays hidden while a
     * search box holds too few characters.
     */
    RecyclerView recyclerView;
    /**
     * Only looked up in the three search branches of onCreate; in the other modes it stays null.
     */
    EditText searchbox;
    /**
     * Kept as a field so SearchTextWatcher can hand it each fresh search cursor through newCursor.
     */
    SimpleItemRecyclerViewAdapter adapter;

    /**
     * Plain int tags for the list kind, set once in onCreate and switched on in binding, sorting
     * and empty-state handling.
     */
    class  Mode
    {
        final static int POI=0;
        final static int FAV=1;
        final static int WP=2;
        final static int MV=3;
        final static int PS=4;
        final static int SS=5;
    }

    // Current data mode
    private int mode;
    /**
     * Map centre and caller position from the intent extras, each -1000 when the caller passed
     * none; -1000 is what the code tests for "not set".
     */
    private double mapLat, mapLon, posLat, posLon;
    /**
     * When true the LIKE patterns get no leading "%", so only names that start with the typed text
     * match.
     */
    private boolean searchFromStartOnly;
    /**
     * Starts as the "ss" extra in search modes and is overwritten with the transliterated text by
     * each search.
     */
    private String searchString;
    private Location mLastLocation;
    /**
     * Queried for a last known fix in onCreate and again when the order button moves from centre
     * to distance ordering.
     */
    MapLocationManager locationManager;

    /**
     * Values stored in mCurrentOrder; the preference "so" holds them as the strings "alpha",
     * "dist" and "center".
     */
    static final int ORDER_ALPHA = 0,
            ORDER_DIST = 1,
            ORDER_CENTER = 2;
    private int mCurrentOrder;

    /**
     * currentSearchChars is the length of the search box text on its latest change; minSearchChars
     * is the shortest search that is actually queried.
     */
    int currentSearchChars, minSearchChars;

    /// Orderbuttonlabel
    Button orderButton;

    /**
     * Text shown instead of the list when there is nothing to display; its message depends on the
     * mode.
     */
    TextView emptyText;

    /**
     * Returns an empty string for the -1000 "no distance" marker. A unit of "0" keeps kilometres
     * and labels them "km"; any other unit converts with kmToMiles and labels "m". Every caller in
     * this class passes "0", so for example 2.5 yields the distformat text of 2.5 followed by "
     * km".
     */
    String formatDistance( double dist, String unit ) {
        String units ;
        units = "0".contentEquals(unit) ? "km" : "m";
        if ( !unit.contentEquals( "0") ) {
            dist = MapComputations.kmToMiles(dist);
        }
        StringBuilder sb = new StringBuilder();
        if( dist != -1000 )
            sb.append( Utils.distformat.format(dist) ).append(" ").append(units);
        return sb.toString() ;
    }

    /**
     * Reads "so" (default "dist"); unrecognised strings fall through default to alphabetical.
     * Distance ordering needs a location fix or a position extra, so it falls back to alphabetical
     * when neither is present. onCreate sets mLastLocation and posLat before calling this.
     */
    protected int getOrder() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String orderString = prefs.getString("so","dist");
        switch( orderString ) {
            case "center":
                return ORDER_CENTER;
            case "dist":	if(mLastLocation!=null || posLat != -1000)
                return ORDER_DIST;
                else
                    return ORDER_ALPHA;
            default:
            case "alpha":
                return ORDER_ALPHA;
        }
    }
    //Default order if currently alpha
    protected int getNextOrder() {
        // Cycles alphabetical to centre to distance and back to alphabetical. Moving from centre
        // to distance first refreshes the last known fix; if there is still none, the case falls
        // through to default and the cycle skips distance.
        switch(mCurrentOrder ) {
            case ORDER_ALPHA:
                return ORDER_CENTER;
            case ORDER_CENTER:
                mLastLocation = locationManager.lastKnownLocation();
                // let's see what we have from getlastknown
                if(mLastLocation!=null )
                    return ORDER_DIST;
            default:
                return ORDER_ALPHA;
        }
    }

    /**
     * Labels the button from the stored preference through getOrder rather than from
     * mCurrentOrder; both come from the same preference, which the click handler writes before
     * restarting.
     */
    protected void setOrderButtonText() {

        int order = getOrder();
        if( order == ORDER_DIST )
            orderButton.setText(R.string.search_dist);
        else if ( order == ORDER_ALPHA )
            orderButton.setText(R.string.search_alpha);
        else if ( order == ORDER_CENTER )
            orderButton.setText(R.string.search_center);
        orderButton.setVisibility( View.VISIBLE );
    }

    /**
     * Builds the whole screen in one pass: intent extras and preferences first, then the mode
     * branch, toolbar, order button, the initial query and finally the empty-state check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi_list);

        locationManager =  new MapLocationManager(this);
        // Must happen before getOrder below, which consults this fix to decide whether distance
        // ordering is possible.
        mLastLocation = locationManager.lastKnownLocation();
        // Get character count for searching streets
        minSearchChars = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("streetsearchchars",MapConfiguration.minSearchChars));
        searchFromStartOnly =  PreferenceManager.getDefaultSharedPreferences(this).getBoolean("streetsearchmatch",false);

        // Each branch below sets the mode, title, content URI and base selection; the three search
        // branches also reveal the search box and attach a SearchTextWatcher.
        String listtype = getIntent().getStringExtra("poiclass");
        mapLat = getIntent().getDoubleExtra("mvlat",-1000);
        mapLon = getIntent().getDoubleExtra("mvlon",-1000);
        posLat = getIntent().getDoubleExtra("poslat",-1000);
        posLon = getIntent().getDoubleExtra("poslon",-1000);


        POIMenuEntry menuEntry = null;
        String baseSelection = null;
        Uri baseUri = POIProvider.POI_URI;
        currentSearchChars=0;

        if ( listtype.contentEquals("poifavourites")) {
            setTitle(R.string.poi_favourites);
            mode = Mode.FAV;
            baseSelection = "FAV != 0";
        } else if ( listtype.contentEquals("waypoints")) {
            baseUri = POIProvider.WAYPOINT_URI;
            mode = Mode.WP;
            setTitle(R.string.waypoints);
        } else if ( listtype.contentEquals("searchstreets")) {
            searchbox = findViewById( R.id.searchbox );
            searchbox.addTextChangedListener( new SearchTextWatcher() );
            searchbox.setVisibility( View.VISIBLE );
            setTitle(getString(R.string.poi_streets));
            searchString = getIntent().getStringExtra("ss");
            mode = Mode.SS;
        } else if ( listtype.contentEquals("mvsearch")) {
            baseUri = POIProvider.MAPVIEW_URI;
            mode = Mode.MV;
            setTitle(R.string.mapviews);
        } else if ( "search".contentEquals(listtype)) {
            searchbox = findViewById( R.id.searchbox );
            searchbox.addTextChangedListener( new SearchTextWatcher() );
            searchbox.setVisibility( View.VISIBLE );
            setTitle(getString(R.string.poi_poisearch));
            searchString = getIntent().getStringExtra("ss");
            mode = Mode.PS;
        } else if ( "placesearch".contentEquals(listtype)) {

            // The place search reuses the POI search mode but restricts it to the "places"
            // category; this watcher carries the restriction into every later query.
            baseSelection = "CAT = \"places\"";
            searchbox = findViewById( R.id.searchbox );
            searchbox.addTextChangedListener( new SearchTextWatcher(baseSelection) );
            searchbox.setVisibility( View.VISIBLE );
            setTitle(getString(R.string.poi_poisearch));
            searchString = getIntent().getStringExtra("ss");
            mode = Mode.PS;
        } else {
            // "poitop" uses the root menu entry; any other value is a category id looked up in
            // POIMenuEntry, and its rows are filtered to that category.
            if("poitop".contentEquals(listtype)) {
                menuEntry = POIMenuEntry.get("");
                setTitle(getString(R.string.poi));
            } else {
                menuEntry = POIMenuEntry.get(listtype);
                setTitle(getString(R.string.poi) + ": " + getString(menuEntry.getResName()));
            }
            baseSelection = "CAT = \"" + menuEntry.getId() + "\"";
            mode = Mode.POI;
        }

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Get button and text
        mCurrentOrder = getOrder();
        orderButton = findViewById(R.id.button_order);
        // Saves the next order under "so" and restarts the activity, so the list is queried again
        // and re-wrapped under the new order by a fresh onCreate.
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentOrder = getNextOrder();
                // Change button
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(POIListActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                // The default read here is always replaced, because getNextOrder returns only one
                // of the three constants handled below.
                String orderstring = prefs.getString("so","dist");
                if( mCurrentOrder == ORDER_CENTER )
                    orderstring = "center";
                else if( mCurrentOrder == ORDER_DIST )
                    orderstring = "dist";
                else  if( mCurrentOrder ==  ORDER_ALPHA)
                    orderstring = "alpha";
                editor.putString("so",orderstring);
                editor.apply();
                // Restart to change data index
                AndroidUtil.restartActivity(POIListActivity.this);
            }
        });

        recyclerView = findViewById(R.id.poi_list);
        emptyText = findViewById(R.id.empty_view);
        Cursor cursor;

        // Search modes start from the "ss" extra, and streets come from their own provider; all
        // other modes query their base URI with the selection built above.
        if ( Mode.SS == mode ) {
            cursor = streetSearch( searchString );
        }
        else {
            cursor = poiSearch(searchString , baseSelection, baseUri);
        }
        setupRecyclerView( recyclerView, cursor, menuEntry );
        adjustUIonCursorData(cursor);
    }

    /**
     * Shows the empty text when there is no cursor, or when a non-POI cursor has no rows. POI mode
     * is exempt from the row count because its sub-category entries fill rows even with an empty
     * cursor. For searches with a minimum of 3, an empty result at 3 typed characters still shows
     * the instructions, and only from 4 onward does it show the empty-list message.
     */
    void adjustUIonCursorData(Cursor cursor){
        if(  null==cursor ||  ( cursor.getCount() == 0 && mode != Mode.POI ) ) {
            switch (mode) {
                case Mode.FAV:
                    emptyText.setText(R.string.nofavourites);
                    break;
                case Mode.POI:
                    break;
                case Mode.WP:
                    emptyText.setText(R.string.nowaypoints);
                    break;
                case Mode.MV:
                    emptyText.setText(R.string.nomapviews);
                    break;
                case Mode.SS:
                case Mode.PS:
                    if( currentSearchChars <= minSearchChars )
                        emptyText.setText(R.string.instructions_streetsearch_body);
                    else
                        emptyText.setText(R.string.list_empty);
                    break;
            }
            // The order button is hidden whenever the list is empty, since there is nothing to
            // sort.
            emptyText.setVisibility(View.VISIBLE);
            orderButton.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            // set up button text
            if(cursor.getCount() > 0) {
                setOrderButtonText();
            }
            else
                orderButton.setVisibility( View.GONE );
            emptyText.setVisibility(View.GONE);
        }
    }


    /**
     * Alphabetical order leaves the query's NAME ordering untouched. Centre order uses the
     * map-view extras, and distance order uses the last fix or else the caller's position. The
     * cursor is then wrapped in a type picked by mode, with the reference point passed in. A null
     * cursor passes through as null.
     */
    Cursor wrapDistanceAdapter(Cursor cur ){
        if( null==cur ) return null ;
        if ( mCurrentOrder != ORDER_ALPHA ) {
            double lat = mapLat;
            double lon = mapLon;
            if(ORDER_DIST == mCurrentOrder ){
                if (mLastLocation != null) {
                    lat = mLastLocation.getLatitude();
                    lon = mLastLocation.getLongitude();
                } else {
                    // No location fix, use the position handed over by the caller
                    lat = posLat;
                    lon = posLon;
                }
            }

            switch( mode ) {
                case Mode.POI:
                case Mode.FAV:
                    cur = new POIDistanceSortedCursor(cur, lat, lon);
                    break;
                case Mode.WP:
                    cur = new WaypointDistanceSortedCursor(cur, lat, lon);
                    break;
                case Mode.MV:
                    cur = new MapViewDistanceSortedCursor(cur, lat, lon);
                    break;
                case Mode.SS:
                    cur = new StreetDistanceSortedCursor(cur, lat, lon);
                    break;
                case Mode.PS:
                    cur = new POIDistanceSortedCursor(cur, lat, lon);
                    break;
            }
        }
        return  cur;
    }

    /**
     * A null search lists everything matching baseSelection. A search shorter than minSearchChars
     * returns null, which callers treat as "no results yet". Otherwise, with searchFromStartOnly
     * false and a transliterated text of Plaza, the selection becomes (SEARCH like "%Plaza%" or
     * NAME like "%Plaza%"), ANDed with any base selection.
     */
    Cursor  poiSearch( String search, String baseSelection, Uri baseUri ) {

        String selection=baseSelection;
        // With a minimum of 0 even an empty string reaches the query and produces the pattern "%%"
        // or "%", which matches every row.
        if ( null!= search && search.length() >= minSearchChars ) {
            String matchPrefix = "";
            if( ! searchFromStartOnly )
                matchPrefix="%";
            searchString = MapConfiguration.getTransliterator().transliterate(search);
            // Escape quotes so the search text stays inside the string literal
            String escaped = searchString.replace("\"", "\"\"");
            selection = String.format("(SEARCH like \"%s%s%%\" or NAME like \"%s%s%%\")",matchPrefix,escaped,matchPrefix,escaped);
            if (baseSelection != null && !baseSelection.isEmpty()) {
                selection = selection + " and " + baseSelection;
            }
        }
        else if ( null != search ) {
            return null;
        }
        // The row cap is appended through the sort-order argument, so at most 1000 rows ordered by
        // NAME reach the wrapper.
        Cursor cur = Utils.managedQuery(this, baseUri, null, selection, null, "NAME LIMIT 1000");

        return  wrapDistanceAdapter(cur);
    }

    /**
     * search must not be null, since its length is read directly. Unlike poiSearch, a short search
     * always returns null, so streets are never listed unfiltered. The selection needs no
     * parentheses because nothing is ANDed onto it.
     */
    Cursor streetSearch(String search ) {

        String selection=null;
        if ( search.length() >= minSearchChars )
        {
            String matchPrefix = "";
            if( ! searchFromStartOnly )
                matchPrefix="%";

            searchString = MapConfiguration.getTransliterator().transliterate(search);
            // Escape quotes so the search text stays inside the string literal
            String escaped = searchString.replace("\"", "\"\"");
            selection = String.format("SEARCH like \"%s%s%%\" or NAME like \"%s%s%%\"",matchPrefix,escaped,matchPrefix,escaped);
        }
        else
        {
            return ( null);
        }
        Cursor cur =  Utils.managedQuery(this, StreetProvider.STREETS_URI, null, selection, null, "NAME LIMIT 1000");

        return  wrapDistanceAdapter(cur);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
       int id = item.getItemId();

       // The toolbar's up arrow, enabled in onCreate, goes to the parent activity.
       if (id == android.R.id.home) {
           NavUtils.navigateUpFromSameTask(this);
           return true;
       }

       return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles the favourite flag on the POIItem stored in the star view's tag, swaps the star
     * image to match, and saves the new state through FavouritesManager. The other lists are not
     * refreshed here.
     */
    class FavouriteOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            POIItem poi = (POIItem) v.getTag();
            if( ! poi.fav ) {
                ((ImageView) v).setImageResource(R.drawable.rate_star_med_on);
                poi.fav = true;
            }
            else {
                ((ImageView) v).setImageResource(R.drawable.rate_star_med_off);
                poi.fav = false;
            }
            v.setTag( poi );
            FavouritesManager.updateFavourite( POIListActivity.this.getBaseContext(), poi.key, poi.fav );
        }
    };

    ///////////// Recycler support ////////////////
    private void setupRecyclerView(@NonNull RecyclerView recyclerView, Cursor cursor, POIMenuEntry menuEntry)
    {
        // The adapter keeps the cursor and menu entry for the activity's lifetime; later searches
        // replace only the cursor.
        adapter = new SimpleItemRecyclerViewAdapter(cursor, menuEntry);
        recyclerView.setAdapter( adapter );
        recyclerView.setLayoutManager( new LinearLayoutManager( this ) );
    }

    /**
     * Reads the outer activity's mode and position fields directly, so it depends on onCreate
     * having set them before binding starts.
     */
    public class SimpleItemRecyclerViewAdapter extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder>
    {
        private Cursor mCursor;
        private final POIMenuEntry mEntry;

        /**
         * menuEntry is non-null only in POI mode, which is also the only mode that reads it.
         */
        SimpleItemRecyclerViewAdapter(@NonNull Cursor cur, POIMenuEntry entry)
        {
            mCursor = cur;
            mEntry = entry;
            // No stable ids, so notifyDataSetChanged in newCursor rebinds every visible row.
            setHasStableIds(false);
        }

        /*
         * onClickListener for top level functions
         */
        private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dispatches on the tag's runtime type, which onBindViewHolder sets to match
                    // the row kind.
                    if (view.getTag() instanceof POIMenuEntry) {
                        POIMenuEntry p = (POIMenuEntry) view.getTag();
                        Context context = view.getContext();
                        // A sub-category opens another list of this activity, forwarding the
                        // map-centre and position extras so the child list can sort by the same
                        // reference point.
                        Intent intent = new Intent(context, POIListActivity.class);
                        intent.putExtra("poiclass", p.getId());
                        intent.putExtra("mvlat", mapLat);
                        intent.putExtra("mvlon", mapLon);
                        intent.putExtra("poslat", posLat);
                        intent.putExtra("poslon", posLon);
                        context.startActivity(intent);
                    } else if (view.getTag() instanceof WPItem) {
                        WPItem wpi = (WPItem) view.getTag();
                        Context context = view.getContext();
                        Intent intent = new Intent(context, MapView.class);
                        intent.addFlags(Utils.MAPSTARTFLAGS);
                        intent.putExtra("sm", true);
                        intent.putExtra("slat", wpi.lat);
                        intent.putExtra("slon", wpi.lon);
                        // A null box tells the map to go to the point alone; street rows pass a
                        // real box instead.
                        intent.putExtra("sbox", (double[]) null);
                        intent.putExtra("sn", wpi.name);
                        context.startActivity(intent);
                    } else if (view.getTag() instanceof MapViewItem) {
                        MapViewItem mvi = (MapViewItem) view.getTag();
                        Context context = view.getContext();
                        Intent intent = new Intent(context, MapView.class);
                        intent.addFlags(Utils.MAPSTARTFLAGS);
                        intent.putExtra("mvn", mvi.name);
                        intent.putExtra("mvm", true);
                        intent.putExtra("mvlat", mvi.lat);
                        intent.putExtra("mvlon", mvi.lon);
                        intent.putExtra("mvzoom", mvi.zoom);
                        intent.addFlags(Utils.MAPSTARTFLAGS);
                        intent.putExtra("mvm", true);
                        context.startActivity(intent);
                    } else if (view.getTag() instanceof POIItem) {
                        POIItem poi = (POIItem) view.getTag();
                        Context context = view.getContext();
                        Intent intent = new Intent(context, MapView.class);
                        intent.putExtra("sm", true);
                        intent.putExtra("slat", poi.lat);
                        intent.putExtra("slon", poi.lon);
                        intent.putExtra("sbox", (double[]) null);
                        String localname = poi.name;
                        // Nameless POIs are labelled with their category's default name, the same
                        // fallback the bind step uses for display.
                        if (localname == null || localname.equals(""))
                            localname = getString(POIMenuEntry.get(poi.cat).getResDefaultName());
                        intent.putExtra("sn", localname);
                        context.startActivity(intent);
                    } else if (view.getTag() instanceof StreetItem) {
                        StreetItem si = (StreetItem) view.getTag();
                        Context context = view.getContext();
                        Intent intent = new Intent(context, MapView.class);
                        intent.putExtra("sm", true);
                        // Box order is min lat, min lon, max lat, max lon, with the street's
                        // centre sent separately as the target point.
                        intent.putExtra("sbox", new double[]{si.minlat, si.minlon, si.maxlat, si.maxlon});
                        intent.putExtra("slat", si.ctrlat);
                        intent.putExtra("slon", si.ctrlon);
                        intent.putExtra("sn", si.name);
                        context.startActivity(intent);
                    }
                }
        };
        /*
         * onClickListener for edit functions
         */
        private final View.OnClickListener mOnClickListenerEdit = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only waypoint and map-view rows make their edit icon visible, so only those two
                // kinds are handled here; each passes its key to the matching detail activity.
                if (view.getTag() instanceof WPItem) {
                    WPItem wpi = (WPItem) view.getTag();
                    Context context = view.getContext();
                    Intent intent = new Intent( context, WaypointDetailActivity.class);
                    intent.putExtra( "WPID",wpi.key);
                    context.startActivity(intent);
                } else if (view.getTag() instanceof MapViewItem) {
                    MapViewItem mvi = (MapViewItem) view.getTag();
                    Context context = view.getContext();
                    Intent intent = new Intent( context, MapViewDetailActivity.class);
                    intent.putExtra( "MVID",mvi.key);
                    context.startActivity(intent);
                }
            }
        };
        /**
         * Caches the four child views of one row so binding does not search the row layout again.
         */
        class ViewHolder extends RecyclerView.ViewHolder
        {
            final TextView nameView;
            final ImageView favView;
            final ImageView editView;
            final TextView distanceView;

            ViewHolder(View view) {
                super(view);
                nameView = view.findViewById(R.id.poi);
                favView = view.findViewById(R.id.fav);
                editView = view.findViewById(R.id.edit);
                distanceView = view.findViewById(R.id.distance);
            }
        }

        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
        {
          Context context = parent.getContext();
          LayoutInflater inflater = LayoutInflater.from(context);

          // Inflate the custom layout
          View rowView = inflater.inflate(R.layout.poilinewithdistance, parent, false);

          // Return a new holder instance
          return new ViewHolder(rowView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Holders are recycled, so each branch sets the visibility of the favourite, edit and
            // distance views explicitly rather than relying on a previous state.
            switch( mode ) {
                case Mode.MV:
                    mCursor.moveToPosition( position );
                    final MapViewItem mvi = MapViewItem.fromCursor(mCursor);

                    holder.favView.setVisibility( View.GONE );
                    holder.editView.setVisibility( View.VISIBLE );
                    holder.editView.setOnClickListener( mOnClickListenerEdit );
                    holder.editView.setTag(mvi);

                    // bind the data to the views
                    holder.nameView.setText(mvi.name);
                    holder.itemView.setTag(mvi);
                    holder.itemView.setOnClickListener( mOnClickListener );
                    // Shows the distance when the wrapper provided one, otherwise the view's
                    // comment, otherwise nothing.
                    if ( -1000 != mvi.distance) {
                        holder.distanceView.setVisibility( View.VISIBLE );
                        holder.distanceView.setText(formatDistance(mvi.distance,"0"));
                    }else if( null!=mvi.comment && ! mvi.comment.isEmpty()) {
                        holder.distanceView.setVisibility( View.VISIBLE );
                        holder.distanceView.setText(mvi.comment);
                    }else
                        holder.distanceView.setVisibility( View.GONE );
                    break;
                case Mode.WP: {
                    mCursor.moveToPosition( position );
                    final WPItem wpi = WPItem.fromCursor( mCursor);

                    holder.favView.setVisibility( View.GONE );
                    holder.editView.setVisibility( View.VISIBLE );
                    holder.editView.setTag(wpi);

                    // bind the data to the views
                    holder.nameView.setText(wpi.name);
                    holder.itemView.setTag(wpi);
                    holder.itemView.setOnClickListener( mOnClickListener );
                    if ( -1000 != wpi.distance) {
                        holder.distanceView.setVisibility( View.VISIBLE );
                        holder.distanceView.setText(formatDistance(wpi.distance,"0"));
                    } else
                        holder.distanceView.setVisibility( View.GONE );
                    holder.editView.setOnClickListener( mOnClickListenerEdit );
                    } break;
                case Mode.SS:
                    {
                        mCursor.moveToPosition( position );
                        final StreetItem si = StreetItem.fromCursor( mCursor);

                        holder.favView.setVisibility( View.GONE );
                        holder.editView.setVisibility( View.GONE );
                        holder.editView.setTag(si);

                        // bind the data to the views
                        holder.nameView.setText(si.name);
                        holder.itemView.setTag(si);
                        holder.itemView.setOnClickListener( mOnClickListener );
                        // As with map views, the info text fills the distance slot when no
                        // distance is known.
                        if ( -1000 != si.distance) {
                            holder.distanceView.setVisibility( View.VISIBLE );
                            holder.distanceView.setText(formatDistance(si.distance,"0"));
                        } else if( null!=si.info && ! si.info.isEmpty()) {
                            holder.distanceView.setVisibility(View.VISIBLE);
                            holder.distanceView.setText(si.info);

                        } else
                            holder.distanceView.setVisibility( View.GONE );
                    }
                    break;
                case Mode.PS:
                case Mode.FAV:
                case Mode.POI:
                {
                    final POIItem poi;
                    // In POI mode the first rows are the entry's sub-categories and the cursor
                    // rows follow. With 3 sub-categories, position 5 binds cursor row 2. FAV and
                    // PS keep the offset at 0.
                    int nextLevelSize = 0;
                    if( Mode.POI == mode )
                        nextLevelSize = mEntry.getNextLevel().size();

                    if( position < nextLevelSize && Mode.POI == mode  ) //Use mEntry only if not FAV mode
                    {
                        POIMenuEntry myEntry = mEntry.getNextLevel().get( position );
                        holder.nameView.setText(myEntry.getResName() );
                        holder.itemView.setTag(myEntry );
                        holder.distanceView.setVisibility( View.GONE );
                        holder.favView.setVisibility( View.GONE );
                        holder.editView.setVisibility( View.GONE );
                        holder.itemView.setOnClickListener( mOnClickListener );
                        // Returns early so the POIItem binding below never runs for a sub-category
                        // row.
                        return;
                    }
                    mCursor.moveToPosition( position - nextLevelSize );
                    poi = POIItem.fromCursor(mCursor);
                    holder.nameView.setText(poi.name);
                    if ( null == poi.name || poi.name.equals("")) {
                        // Overwrites the item's name so the tag stored below carries the display
                        // name as well.
                        poi.name = getString(POIMenuEntry.get(poi.cat).getResDefaultName());
                        holder.nameView.setText(poi.name);
                    }
                    if ( -1000  != poi.distance) {
                        holder.distanceView.setVisibility( View.VISIBLE );
                        holder.distanceView.setText(formatDistance(poi.distance,"0"));
                    } else {
                        holder.distanceView.setVisibility(View.GONE);
                    }
                    holder.favView.setTag( poi );
                    if( poi.fav )
                        holder.favView.setImageResource( R.drawable.rate_star_med_on);
                    else
                        holder.favView.setImageResource( R.drawable.rate_star_med_off);
                    holder.favView.setVisibility( View.VISIBLE  );
                    // A new listener per bind; it reads the POIItem from the view's tag, so the
                    // tag must be set first, as on the line above.
                    holder.favView.setOnClickListener( new FavouriteOnClickListener() );
                    holder.editView.setVisibility( View.GONE );

                    holder.itemView.setTag(poi);
                    holder.itemView.setOnClickListener(mOnClickListener);
                    }
                    break;
            }
            return;
        }

        @Override
        public int getItemCount()
        {
            // POI mode adds the sub-category count: 4 sub-categories and 10 cursor rows give 14
            // items. Other modes treat a null cursor as an empty list.
            if( Mode.POI == mode )
                return(mCursor.getCount()+mEntry.getNextLevel().size());
            return mCursor != null ? mCursor.getCount() : 0;
        }

        /**
         * Closes the previous cursor only after the new one is installed, so the adapter never
         * holds a closed cursor. A null cursor is allowed and shows as an empty list outside POI
         * mode.
         */
        void newCursor( Cursor cur ) {
            Cursor oldCursor = mCursor;
            mCursor = cur;
            if( null != oldCursor ) {
                oldCursor.close();
            }
            this.notifyDataSetChanged();
        }

    }

    /**
     * Reruns the search after each edit. selection is null except for the place search, where it
     * holds that list's category filter.
     */
    class SearchTextWatcher implements TextWatcher {
        private String selection=null;

        public SearchTextWatcher() {
            super();
        }

        public SearchTextWatcher( String baseSelection ) {
            super();
            selection  = baseSelection;
        }


        public void afterTextChanged( Editable s ) {
            Cursor cursor;
            // Recorded before the search so adjustUIonCursorData can choose between the
            // instructions and the empty-list message.
            currentSearchChars = s.length();
            if ( Mode.SS == mode ) {
                cursor = streetSearch( s.toString() );
            }
            else {
                // Always queries the POI provider; the base URI chosen in onCreate is not used for
                // these follow-up searches.
                cursor = poiSearch(s.toString(), selection, POIProvider.POI_URI);
            }
            adapter.newCursor( cursor );
            adjustUIonCursorData(cursor);
        }
        /**
         * Only the finished text matters, so the other two TextWatcher callbacks do nothing.
         */
        public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
        }
        public void onTextChanged( CharSequence s, int start, int before, int count ) { }
    }


}
