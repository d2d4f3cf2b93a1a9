/*
 * Shows a map of contacts' reported positions as tinted markers with alias and locate-time labels,
 * next to the own location and a compass, and lets the user call, chat with or follow a contact by
 * tapping its marker. onCreateNoService builds the map view and its overlays, and onCreateService
 * and onResume fill the contacts overlay from the client list controller of the PTT service.
 * Client list callbacks go through updateOverlay, which throttles redraws to one per 100 ms before
 * updateOverlayNow clears and rebuilds all markers. Following is shared state between followUser
 * and the service's followed user id; setMapPosition recentres on that user or, when asked, on the
 * device's last known location.
 */
package com.elvirix.awesome.android.gui.map;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.collection.ArrayMap;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.PTTServiceActivity;

import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.api.clients.ClientListListener;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTStatusColors;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.osmdroid.api.IMapController;
import org.osmdroid.api.IMapView;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MapActivity extends PTTServiceActivity implements ClientListListener {
    private final String TAG = getClass().getSimpleName();
    private final boolean D = false;

    /**
     * Own-location overlay; it is enabled in onResume and disabled in onPause, so location updates
     * stop while the activity isn't shown.
     */
    private MyLocationNewOverlay myLocation;

    private MapView mapView;
    /**
     * Contacts overlay created in onCreateNoService; updateOverlayNow skips rebuilding while it is
     * still null.
     */
    private ContactsOverlay positions;
    private ClientListController clientListController;

    /**
     * Resolved only on the first onResume, through getService(), then the parent tab activity,
     * then PTTService.getInstance(); both stay null if none of these yields a service.
     */
    private PTTClient pttClient = null;
    private PTTService pttService = null;
    private boolean serviceBound = false;

    /**
     * Starts true, is cleared by onCreateNoService and onResume, and is set again in onPause;
     * updateOverlay and the client list callbacks return early while it is true.
     */
    private boolean mapViewIsPaused=true;
    /**
     * True only while a followed contact with a known position was found; setMapPosition clears it
     * and sets it again on success, and updateOverlayNow recentres after each rebuild while it
     * holds.
     */
    private boolean followUser = false;

    /**
     * Keys are the user ids that have a marker, and isClientShown reads only the keys. Access is
     * synchronized on the map itself because client list callbacks read it while rebuilds clear
     * and refill it.
     */
    private ArrayMap<Integer, Integer> clientPositions = new ArrayMap<Integer, Integer>();

    /**
     * Initial zoom applied in onCreateNoService.
     */
    private int zoomLevel=14;

    ElvirixTabActivity mElvirixTabActivity;
    boolean usePTTServer=true;

    /**
     * Time of the last immediate redraw in updateOverlay; a delayed redraw does not update it.
     */
    private long lastRedraw;
    /**
     * Lock that guards lastRedraw and redrawScheduled.
     */
    private Object redraw = new Object();
    private boolean redrawScheduled = false;

    private static final DateFormat fullDateFormat;
    private static final DateFormat mediumDateFormat;
    private static final DateFormat timeOnlyFormat;
    /**
     * Built once when the class loads, so they use the default locale of that moment;
     * getFormattedDate picks one of them by the age of a timestamp.
     */
    static
    {
        fullDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        mediumDateFormat = getShortDateInstanceWithoutYears(DateFormat.SHORT, DateFormat.SHORT);
        timeOnlyFormat = DateFormat.getTimeInstance( DateFormat.SHORT );
    }
    /**
     * Marker overlay for contacts; mOverlays holds the items, and populate, through
     * populateResults or clear, must run after changes so the base class reads size and createItem
     * again.
     */
    private class ContactsOverlay extends ItemizedOverlay<OverlayItem> {

        private ArrayList<ElvirixOverlayItem> mOverlays = new ArrayList<ElvirixOverlayItem>();

        /**
         * Per-placement pixel offsets and text alignments; draw reads only element 0 of each, a
         * zero offset with centred text.
         */
        int[] xadjustments = new int[] { 0, (int) getPixelsFromDip(20) ,0, (int) -getPixelsFromDip(12)};
        int[] yadjustments = new int[] { 0, (int) -getPixelsFromDip(35), -(int) getPixelsFromDip(60),(int) -getPixelsFromDip(35)};
        Paint.Align[] alignments = new Paint.Align[] { Paint.Align.CENTER, Paint.Align.LEFT,Paint.Align.CENTER, Paint.Align.RIGHT };
        public ContactsOverlay(Drawable pDefaultMarker) {
            super(pDefaultMarker);
        }

        /**
         * Records the user id for isClientShown before adding the item; callers must call
         * populateResults once all items are added.
         */
        public void addOverlay(ElvirixOverlayItem overlay, int user_id) {
            synchronized (clientPositions) {
                clientPositions.put(user_id, mOverlays.size()-1);
            }

            mOverlays.add(overlay);
        }

        public void populateResults()
        {
            populate();
        }

        public void clear() {
            mOverlays.clear();
            populate();
        }

        @Override
        protected ElvirixOverlayItem createItem(int i) {
            if (i>=mOverlays.size()) {
                return null;
            }
            return (mOverlays.get(i));
        }

        @Override
        public int size() {
            return mOverlays.size();
        }

        @Override
        public void draw(android.graphics.Canvas canvas, MapView mapView, boolean shadow )   {

            // An exception from marker drawing is only logged, so the labels below are still
            // drawn.
            try {
                super.draw(canvas, mapView, shadow);
            } catch (Exception ex)
            {
                Log.e(TAG,"draw exception");
            }
            if ((canvas!=null) && (mapView!=null))
            {

                // Iterates a snapshot array, so items added or cleared during the loop don't
                // disturb it.
                for (ElvirixOverlayItem o : mOverlays.toArray(new ElvirixOverlayItem[mOverlays.size()])) {
                    if (o!=null)
                    {
                        Point point = new Point();
                        // Converts the item's geographic point to screen pixels in the current
                        // projection.
                        mapView.getProjection().toPixels(o.getPoint(), point);

                        Paint paint = new Paint();

                        float largeSize = getPixelsFromDip(14);

                        paint.setTextSize(largeSize);
                        paint.setTextAlign(alignments[0]);
                        paint.setTypeface(Typeface.DEFAULT_BOLD);
                        paint.setAntiAlias(true);
                        paint.setShadowLayer(10f, 0.0f, 0.0f, PTTStatusColors.getARGBColor(o.getStatus().iconId));
                        paint.setColor(Color.BLACK);
                        // With offset 0 the text is centred on the marker's x, and its baseline
                        // sits largeSize pixels below the marker point.
                        canvas.drawText(o.getTitle(), point.x + xadjustments[0], point.y + largeSize + yadjustments[0], paint);

                    }
                }
            }
        }

        /**
         * Converts density-independent pixels to screen pixels with the system display metrics;
         * for example, 14 dip at density 2.0 gives 28 px.
         */
        float getPixelsFromDip(float pixels) {
            return TypedValue.

                    applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixels,
                            Resources.getSystem().getDisplayMetrics());
        }

        @Override
        protected boolean onTap(final int index) {
            final ElvirixOverlayItem overlayItem = mOverlays.get( index );
            ClientData clientData;
            final int userId=overlayItem.getUserId();

            // Prefers the live client list entry and falls back to the search results for users
            // who are not in it.
            if ( getService().getClientListController().getClientData( userId ) != null)
                clientData=getService().getClientListController().getClientData( userId );
            else
                clientData=getService().getClientListController().getClientDataFromSearch(userId);

            final ClientData client=clientData;
            Resources res = getApplication().getResources();

            ArrayList<CharSequence> available = new ArrayList<CharSequence>();
            // If the alias lookup fails, for example because clientData is null, the plain call
            // label is used instead.
            try {
                available.add(String.format(res.getString(R.string.users_context_menu_call), clientData.getAlias()));
            } catch (Exception ex)
            {
                available.add(res.getString(R.string.users_context_menu_call));
                Log.w(TAG,ex.getMessage(),ex);
            }
            available.add(res.getString(R.string.users_context_menu_chat));
            // Offers unfollow only when this user is the followed one and following is active.
            if (followUser && userId==getService().getUserIdToFollow())
                available.add(res.getString(R.string.users_context_menu_unfollow));
            else
                available.add(res.getString(R.string.users_context_menu_follow));

            CharSequence[] items = new CharSequence[available.size()];
            available.toArray(items);

            AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
            // These client types get the branded dialog style; all others keep the default
            // builder.
            if(AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_UH) ||
                    AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT) ||
                    AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_YT_GOOGLE) ||
                    AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_MAGAL_OVERVIEW) ||
                    AndroidPTTClient.clientType().equals(PTTClientType.BRAND_EASYTALK_CELLCOM)   ||
                    AndroidPTTClient.clientType().equals(PTTClientType.BRAND_GO_TS_OVERVIEW)) {
                builder = new AlertDialog.Builder(MapActivity.this, R.style.BrandedDialogStyle);
            }
            builder.setTitle(overlayItem.getTitle()+" "+overlayItem.getStatus());

            builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Indices match the order of the items list: 0 is call, 1 is chat, 2 is
                        // the follow toggle.
                        switch(item){
                            case 0:
                                // start the call
                                getService().startSession(new int[] {client.getUserId(), getService().getClient().getUserId()});
                                break;
                            case 1:
                                ElvirixTabActivity.getInstance().startChat(client);
                                break;
                            case 2:
                                // A second follow tap on the followed user clears the followed id
                                // (0 means none); any other tap follows this user and recentres at
                                // once.
                                if (getService().getUserIdToFollow()==client.getUserId() && followUser) {
                                    getService().setUserIdToFollow(0);
                                    followUser = false;
                                }
                                else
                                {
                                    getService().setUserIdToFollow(client.getUserId());
                                    followUser = true;
                                    setMapPosition(PTTService.centerPosition);
                                }
                                break;
                        }
                    }

            });

            AlertDialog dialog = builder.create();
            dialog.show();

            return true;
        }

        @Override
        public boolean onSnapToItem(int arg0, int arg1, Point arg2, IMapView arg3) {
            return false;
        }
    }

    /**
     * Refreshed from the client property user.ptt.gui.geoMapPanel.ShowContacts, default false,
     * before each overlay build and passed to the controller's getAllClients.
     */
    boolean showAllContacts = false;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        myLocation.enableMyLocation();

        // Service, controller and client are resolved only on the first resume; later resumes
        // reuse them.
        if (pttService==null)
        {
            // The cast assumes the parent is the tab activity.
            mElvirixTabActivity = (ElvirixTabActivity)getParent();

            PTTService pTTService;
            if (getService() != null)
            {
                pTTService = getService();
            }
            else
            {
                pTTService = mElvirixTabActivity.getService();
            }

            pttService = pTTService;

            if ( pttService == null)
                pttService = PTTService.getInstance();

            if (pttService!=null)
            {
                clientListController = pttService.getClientListController();
                pttClient = pttService.getClient();
            }
        }

        // Recentres on a followed user, or on the own location when PTTService.centerPosition is
        // set.
        setMapPosition(PTTService.centerPosition);

        if (clientListController!=null) {
            // Registered here and removed in onPause, so client updates arrive only while resumed.
            clientListController.addListener(this);
        }
        SharedPreferences settings = getSharedPreferences("elvirix", MODE_PRIVATE);
        // The same field instance is unregistered in onPause, which unregistering requires.
        settings.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        mapView.onResume();
        // Cleared before the first build below, so later callbacks are not dropped.
        mapViewIsPaused=false;

        if (clientListController!=null && pttClient!=null) {

            if (pttClient != null) {
                showAllContacts = pttClient.getBoolProperty("user.ptt.gui.geoMapPanel.ShowContacts", false);
            }

            // Builds the markers at once, bypassing the throttle; updateOverlayNow queries the
            // controller itself.
            updateOverlayNow(clientListController.getAllClients(pttClient.getGroupId(), showAllContacts));
        }
    }

    @Override
    protected void onPause() {
        // Removed before the rest of the pause, so no callbacks schedule redraws on a paused map.
        if (clientListController!=null)
            clientListController.removeListener(this);

        super.onPause();
        myLocation.disableMyLocation();
        SharedPreferences settings = getSharedPreferences("elvirix", MODE_PRIVATE);
        settings.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        // Set before the map pauses, so updateOverlay and the callbacks return early from now on.
        mapViewIsPaused=true;
        mapView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Utility method that inflates the map item layout and fills in the status image
     * for the given overlay item.
     * @param status The overlay item whose status determines the image
     */
    private View buildView(ElvirixOverlayItem status) {

        StatusDescriptor statusDescriptor = status.getStatus();

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent, then the client builds the status image for this username
        // into it; getService() must be non-null and its client an AndroidPTTClient.
        View layout =  inflater.inflate(R.layout.map_item, null);

        ((AndroidPTTClient)getService().getClient()).buildStatusImage(layout, getService(), statusDescriptor,status.getUsername());

        return layout;
    }

    /**
     * Throttles redraws: a call at least 100 ms after the last immediate one runs at once, while
     * an earlier call schedules one redraw 100 ms later and further calls are dropped until it
     * runs. For example, calls at 0, 30 and 60 ms redraw at 0 and 130 ms, and the 60 ms call is
     * dropped.
     */
    private void updateOverlay(final Vector clients)
    {
        int wait=0;

        if (mapViewIsPaused)
            return;

        synchronized (redraw) {
            if (System.currentTimeMillis() - lastRedraw < 100) {
                if (redrawScheduled)
                    return;
                redrawScheduled = true;
                wait = 100;
            } else
                lastRedraw = System.currentTimeMillis();
        }

        // Posted on the map view so the rebuild runs on the UI thread, even with zero delay.
        mapView.postDelayed(new Runnable(){

            @Override
            public void run() {
                // allow the next delayed redraw to be scheduled
                synchronized (redraw) {
                    // Cleared before the rebuild, so a change that arrives during the rebuild can
                    // schedule another one.
                    redrawScheduled = false;
                }
                updateOverlayNow(clients);
            }

        }, wait);
    }

    /**
     * Clears and rebuilds every marker from the controller's full list (group -1) whatever clients
     * holds, so callers may pass null.
     */
    private void updateOverlayNow(Vector clients) {

        if (clientListController!=null && positions != null) // skipped while not set up yet
        {
            // The overlay and the shown-id map are both emptied, so contacts that lost their
            // position drop out.
            positions.clear();
            synchronized (clientPositions) {
                clientPositions.clear();
            }

            int statusIcon;

            if (pttClient!=null) {
                showAllContacts = pttClient.getBoolProperty("user.ptt.gui.geoMapPanel.ShowContacts", false);
            }
            else
            {
                showAllContacts = false;
            }

            for (ClientData clientData: clientListController.getAllClients(-1, showAllContacts)) {
                // Contacts without a position get no marker.
                if (clientData == null || !clientData.hasPosition()) {
                    continue;
                }

                double lat = clientData.getLatitude();
                double lng = clientData.getLongitude();

                GeoPoint pos = new GeoPoint(lat, lng);

                // A default descriptor is used when there is no service or the service doesn't
                // know the status id.
                StatusDescriptor descriptor = new StatusDescriptor();

                if (getService() != null && getService().getStatusDescriptor(clientData.getStatusId()) != null) {

                    descriptor = getService().getStatusDescriptor(clientData.getStatusId());
                }
                // The title is the alias with the formatted locate time on a second line; the
                // description carries the status.
                ElvirixOverlayItem item = new ElvirixOverlayItem(pos, clientData.getAlias() + "\n" + getFormattedDate(clientData.getLocateTime()) , "Status: " + descriptor + "\n");
                item.setStatus(descriptor);

                item.setUserId(clientData.getUserId());
                item.setUsername(clientData.getUsername());
                item.setAlias(clientData.getAlias());

                statusIcon = PTTStatusColors.getARGBColor(descriptor.iconId);

                Drawable d = getResources().getDrawable(R.drawable.ic_place_24px_wrapper);

                // Tints the marker by multiplying its pixels with the status colour.
                d.setColorFilter(new PorterDuffColorFilter(statusIcon, PorterDuff.Mode.MULTIPLY));

                // Without bounds the drawable has no size to draw at; here it gets its intrinsic
                // size.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                item.setMarker(d);

                positions.addOverlay(item, clientData.getUserId());
            }
            // Populates once, after all items are added.
            positions.populateResults();
        }

        // Keeps the followed contact centred after each rebuild.
        if (followUser)
        {
            setMapPosition(PTTService.centerPosition);
        }
    }

    /**
     * Centers the map on the followed user or, if requested, on the own last known location.
     */
    private void setMapPosition(boolean centerPosition)
    {
        mElvirixTabActivity = (ElvirixTabActivity)getParent();
        PTTService ptImpl;
        if ((getService() != null) )
        {
            ptImpl = getService();
        }
        else
        {
            ptImpl = mElvirixTabActivity.getService();
        }

        Log.d(TAG,"setMapPosition initalPosition "+PTTService.initialPosition+" centerPosition "+PTTService.centerPosition+ " start " + centerPosition);
        int userIdToFollow;

        // Following is turned off here and back on only when a followed user with a position is
        // found, so later overlay rebuilds recentre the map only while someone is followed.
        PTTService.initialPosition = false;
         followUser=false;

        // Without a service nobody can be followed.
        if (ptImpl==null)
            userIdToFollow=0;
        else
            userIdToFollow=ptImpl.getUserIdToFollow();

        // 0 means no user is followed.
        if (userIdToFollow!=0)
        {
            ClientData data=ptImpl.getClientListController().getClientData(userIdToFollow);
            if (data==null)
            {
                data=ptImpl.getClientListController().getClientDataFromSearch(userIdToFollow);
            }
            if (data!=null && data.hasPosition()) {
                followUser=true;
                // Converts degrees to integer microdegrees for the GeoPoint(int, int) constructor;
                // for example, 48.5 becomes 48500000.
                navigateTo(new GeoPoint((int) (data.getLatitude() * 1E6), (int) (data.getLongitude() * 1E6)));
                return;
            }
        }

        // The followed user is unknown or has no position, so the followed id is cleared.
        if (ptImpl!=null)
        {
            ptImpl.setUserIdToFollow(0);
        }
        // Centring on the own location runs only when requested.
        if (centerPosition) {

            // Requests the first missing location permission and returns without centring; coarse,
            // fine and then background (API 29 and up) are checked in that order, each with its
            // own request code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                try {
                    Log.e(TAG, "ACCESS_COARSE_LOCATION permission not yet granted!");
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0x12346);
                } catch (Exception e) {
                    Log.e(TAG, "requestPermission failed " + e);
                }
                return;

            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                try {
                    Log.e(TAG, "ACCESS_FINE_LOCATION permission not yet granted!");
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0x12345);
                } catch (Exception e) {
                    Log.e(TAG, "requestPermission failed " + e);
                }
                return;
            }
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                try {
                    Log.e(TAG, "ACCESS_BACKGROUND_LOCATION permission not yet granted!");
                    requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 0x12347);
                } catch (Exception e) {
                    Log.e(TAG, "requestPermission failed " + e);
                }
                return;
            }

            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location location;
                // Tries the last GPS location first and the network location when GPS has none;
                // with neither, the map keeps its position.
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null) {
                    Log.d(TAG, "setMapPosition location is null!");
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location != null) {
                        Log.d(TAG, "setMapPosition own position is Lat " + location.getLatitude() + " Long " + location.getLongitude());
                    }
                }
                if (location == null) {
                    return;
                }

            GeoPoint geoPoint = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
            navigateTo(geoPoint);
        }
    }

    /**
     * runOnUiThread runs the animation at once when already on the UI thread and posts it
     * otherwise, so any thread may call this.
     */
    private void navigateTo(final GeoPoint geoPoint) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IMapController mapController = mapView.getController();
                mapController.animateTo(geoPoint);
                mapView.invalidate();
            }
        });
    }

    @Override
    public void onClientAdded(Vector clients) {
    }

    @Override
    public void onClientRemoved(Vector clients) {
        if (mapViewIsPaused)
            return;

        Log.d(TAG,"updateOverlay onClientRemoved");

        updateOverlay(clients);
    }

    @Override
    public void onClientChanged(Vector clients) {
        if (mapViewIsPaused)
            return;

        // The unchecked cast assumes the vector holds ClientData entries.
        for(ClientData data:(Vector<ClientData>)clients)
        {
            if (data.hasPosition() && (mapView.getBoundingBox().contains(data.getLatitude(), data.getLongitude()) ||
                    isClientShown(data.getUserId())))
            {
                updateOverlay(clients);
                break;
            }
        }
    }

    private boolean isClientShown(int userId) {
        // Synchronized because rebuilds clear and refill the map.
        synchronized (clientPositions) {
            return clientPositions.containsKey(userId);
        }
    }

    /**
     * Rebuilds the overlay when the show-contacts preference changes; the key is compared ignoring
     * case.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            if (key.equalsIgnoreCase("user.ptt.gui.geoMapPanel.ShowContacts"))
            {
                updateOverlay(null);
            }
        }
    };

    /**
     * Formats a locate time by its age: time only within the last 8 hours or since midnight today,
     * date and time without year within six months or in the current year, and full date and time
     * otherwise; 0 gives "-/-". For example, at 10:00, yesterday 23:00 is 11 hours ago and not
     * today, so it is shown without year.
     */
    public static String getFormattedDate(long timestamp)
    {
        if (timestamp==0)
            return "-/-";

        Calendar now=Calendar.getInstance();

        Calendar hourAgo = Calendar.getInstance();
        hourAgo.add(Calendar.HOUR, -8);

        Calendar todayStart = Calendar.getInstance();
        todayStart.set(Calendar.HOUR_OF_DAY, 00);
        todayStart.set(Calendar.MINUTE, 00);
        todayStart.set(Calendar.SECOND, 00);
        todayStart.set(Calendar.MILLISECOND, 0);

        Calendar sixMonthsBeforeCalendar = Calendar.getInstance();
        sixMonthsBeforeCalendar.add(Calendar.MONTH, -6);

        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(timestamp);
        // Each branch returns, so the next if needs no else.
        if (target.after(hourAgo) || target.after(todayStart)) { // less than 8 hours or today
            return timeOnlyFormat.format(new Date(timestamp));
        } if (target.after(sixMonthsBeforeCalendar) || now.get(Calendar.YEAR) == target.get(Calendar.YEAR) ) { // less than 6 months or same year
            return mediumDateFormat.format(new Date(timestamp));
        } else {
            return fullDateFormat.format(new Date(timestamp));
        }
    }

    public static DateFormat getShortDateInstanceWithoutYears(int dateStyle, int timeStyle)
    {
        // The cast relies on the default DateFormat being a SimpleDateFormat.
        SimpleDateFormat sdf = (SimpleDateFormat)DateFormat.getDateTimeInstance(dateStyle, timeStyle);
        String df = sdf.toPattern();
        // Removes each run of year letters together with the separators and quoted letter literals
        // on both sides of it, and keeps the other fields of the locale pattern.
        String clean = df.replaceAll("([^\\p{Alpha}']|('[\\p{Alpha}]+'))*y+([^\\p{Alpha}']|('[\\p{Alpha}]+'))*", "");
        sdf.applyPattern(clean);
        return sdf;
    }

    /**
     * Sets up the map view and its overlays before the service is available.
     */
    @Override
    public void onCreateNoService() {
        // usePTTServer selects between the server tile layout and a plain OpenStreetMap Mapnik
        // layout.
        if (usePTTServer)
            setContentView(R.layout.map);
        else
            setContentView(R.layout.maposmlocal);
        if (usePTTServer) {

            SimpleRegisterReceiver simpleRegisterReceiver = new SimpleRegisterReceiver(getApplicationContext());

            PTTMapTileSource src=new PTTMapTileSource("PTTTiles", 0,18, 256, ".png");
            TileWriter tileWriter=new TileWriter();

            new PTTMapTileProvider(src,tileWriter);

            // The map loads tiles only through the custom provider module in this array.
            MapTileProviderArray providerArray = new MapTileProviderArray(src, simpleRegisterReceiver,new MapTileModuleProviderBase[]{new PTTMapTileProvider(src,tileWriter)});

            RelativeLayout top =  (RelativeLayout) findViewById(R.id.mapview);

            // Created in code and added to the layout's container, which it fills.
            mapView=new MapView(getApplicationContext(), providerArray);
            mapView.setClickable(true);

            mapView.setTilesScaledToDpi(true);

            top.addView(mapView, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            mapView.setBuiltInZoomControls(true);
            mapView.setMultiTouchControls(true);
        }
        else
        {
            mapView = (MapView) findViewById(R.id.mapviewosm);

            mapView.setTileSource(TileSourceFactory.MAPNIK);


            mapView.setTilesScaledToDpi(true);
            mapView.setBuiltInZoomControls(true);
            mapView.setMultiTouchControls(true);
        }

        IMapController mapController = mapView.getController();
        mapController.setZoom(zoomLevel);

        // Overlays draw in list order, so the contacts overlay, added last, is drawn above the own
        // location and the compass.
        List<org.osmdroid.views.overlay.Overlay> overlays = mapView.getOverlays();
        myLocation = new MyLocationNewOverlay(new	GpsMyLocationProvider(this),	mapView);

        myLocation.enableMyLocation();
        overlays.add(myLocation);

        CompassOverlay compassOverlay = new CompassOverlay(this, new InternalCompassOrientationProvider(this), mapView);
        compassOverlay.enableCompass();
        mapView.getOverlays().add(compassOverlay);

        Drawable d = getResources().getDrawable(R.drawable.ic_place_24px_wrapper);
        positions = new ContactsOverlay(d);
        overlays.add(positions);
        // Cleared here, so updateOverlay works as soon as the views exist.
        mapViewIsPaused=false;

    }

    /**
     * The second part of the layout creation after the service is initialized.
     */
    @Override
    public void onCreateService() {
        // Builds the first markers once the service is up; null is fine because the method queries
        // the controller itself.
        updateOverlayNow(null);
   }

}
