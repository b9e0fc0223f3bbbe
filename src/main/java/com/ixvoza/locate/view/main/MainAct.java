/*
 * The main map screen, where the user finds people, assets and places, inspects them, and reports
 * their own position. Person lists come back from the persons screen, from search, and from radius
 * queries. Each becomes a marker, and markerHashMap maps the marker back to its ItemType, so a tap
 * can open the person panel or the POI panel. The POI panel feeds the follow-up actions: save a
 * location, find nearby users, or send a safety notification, all using selectedMarker's position.
 * With fine-location permission, a Timer pushes the device fix to the server every five minutes
 * until the activity is destroyed or the server returns one of two stop codes.
 */
package com.ixvoza.locate.view.main;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixvoza.locate.R;
import com.ixvoza.locate.VLApp;
import com.ixvoza.locate.common.Constants;
import com.ixvoza.locate.common.LocationUtils;
import com.ixvoza.locate.common.TextUtil;
import com.ixvoza.locate.network.VLStringRequest;
import com.ixvoza.locate.pojo.ItemType;
import com.ixvoza.locate.pojo.LocationReport;
import com.ixvoza.locate.pojo.Person;
import com.ixvoza.locate.pojo.PickedLocation;
import com.ixvoza.locate.pojo.Place;
import com.ixvoza.locate.view.BaseAct;
import com.ixvoza.locate.view.SaveLocationAct;
import com.ixvoza.locate.view.adapter.SearchResultsAdapter;
import com.ixvoza.locate.view.listener.OnGetLocationListener;
import com.ixvoza.locate.view.listener.OnSearchResultItemSelectedListener;
import com.ixvoza.locate.view.messages.MessageDetailAct;
import com.ixvoza.locate.view.persons.PersonsAct;
import com.ixvoza.locate.view.requests.RequestDetailAct;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the map-ready callback, the shared click listener for toolbar and FAB views, and the
 * search-result callback. All three hand results back into the same map state.
 */
public class MainAct extends BaseAct implements OnMapReadyCallback, View.OnClickListener,
        OnSearchResultItemSelectedListener {

    /**
     * Null until onMapReady delivers it. Handlers that can fire before then, such as the FAB
     * actions and marker drawing, check it for null first.
     */
    public GoogleMap map;
    private SearchView searchView;
    private RecyclerView recyclerView;
    /**
     * Rebuilt on every search submit. searchUsers appends people with assets last, searchPlaces
     * then appends places, and setAdapter shows the combined list.
     */
    private ArrayList<ItemType> searchResultsItems;


    private LinearLayout llPersonInfoContainer;
    private TextView tvUserFullName;
    private TextView tvAddress;
    private TextView tvTimestamp;
    private ImageView ivUserIcon;
    private ViewPager viewPagerUserInfo;
    private View viewIndicatorStep1;
    private View viewIndicatorStep2;

    private LinearLayout llPoiInfoContainer;
    private TextView tvPoiAddress;
    private TextView tvPoiName;
    private TextView tvPoiNearby;
    private TextView tvPoiSendNotification;
    private TextView tvPoiSaveLocation;

    private FloatingActionMenu fabMenu;
    private RelativeLayout fabMenuShadow;
    private FloatingActionButton fabTrafic;

    private DrawerLayout drawerLayout;
    private NavigationViewFrag navigationViewFrag;
    /**
     * The marker tapped last, or the marker just saved as a place. A map tap resets it to null.
     * The save, nearby and notification actions all read its position.
     */
    private Marker selectedMarker;
    private Date startDate;
    private Date stopDate;
    /**
     * The markers that decide the camera framing. Long-press picks and search selections go only
     * into markerHashMap, so they do not change the bounds.
     */
    private ArrayList<Marker> markerList = new ArrayList<>();
    /**
     * Maps each drawn marker to its data so the marker click listener can choose and fill the
     * right panel. Markers with no entry, such as location-history points, open nothing.
     */
    private HashMap<Marker, ItemType> markerHashMap = new HashMap<>();
    /**
     * Set when traffic is requested before permission is granted, so the permission callback can
     * switch traffic on once and then clear the flag.
     */
    private boolean isComingFromTraffic;
    private boolean showProgressForUserLocationTracking = true;

    private LinearLayout switchContainer;
    private ImageView ivPersons;
    private TextView tvBadgeMessageCount;
    private RelativeLayout navigationIconMenu;

    private ImageView ivSafe;
    private ImageView ivNotSafe;

    private Timer timer;

    /**
     * 300000 ms, so the device location is sent once every five minutes.
     */
    private static final long LOCATION_REPEATING_INTERVAL = 300000;


    /**
     * The zoom used when centering on a single point. It is also the upper zoom limit while
     * fitting several markers into view.
     */
    private static final float MAP_ZOOM_LEVEL = 12.0f;

    /**
     * Cleared by clearMap because map.clear removes the marker, and a stale reference must not be
     * moved later.
     */
    private Marker currentUserMarker;

    /**
     * The marker from the latest long press. The next long press removes it before geocoding the
     * new point, so only one pick is shown at a time.
     */
    private Marker markerPicked;

    /**
     * Order matters here: the map is requested asynchronously first, then toolbar and panel views
     * are bound before any listener can touch them, then notification extras are routed, and only
     * then is location tracking started or permission requested.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);
        SupportMapFragment mapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs later, so map stays null for the rest of onCreate.
        mapFragment.getMapAsync(this);


        // Also binds the safety switch views that onResume reads, so it must run before the first
        // resume.
        setToolbar();

        recyclerView = findViewById(R.id.recyler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayout.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);


        llPersonInfoContainer = findViewById(R.id.ll_person_info_container);
        tvUserFullName = findViewById(R.id.tv_user_full_name);
        tvAddress = findViewById(R.id.tv_address);
        tvTimestamp = findViewById(R.id.tv_timestamp);
        ivUserIcon = findViewById(R.id.iv_user_icon);
        viewPagerUserInfo = findViewById(R.id.viewpager_user_info);
        viewIndicatorStep1 = findViewById(R.id.indicator_person_info_step1);
        viewIndicatorStep2 = findViewById(R.id.indicator_person_info_step2);

        llPoiInfoContainer = findViewById(R.id.ll_poi_info_container);
        tvPoiAddress = findViewById(R.id.tv_poi_address);
        tvPoiName = findViewById(R.id.tv_poi_name);
        tvPoiNearby = findViewById(R.id.tv_poi_nearby);
        tvPoiSendNotification = findViewById(R.id.tv_poi_send_notification);
        tvPoiSaveLocation = findViewById(R.id.tv_poi_save_location);

        fabMenu = findViewById(R.id.fab_menu);
        fabMenuShadow = findViewById(R.id.rl_fab_menu_shadow);
        fabTrafic = findViewById(R.id.fab_trafic);


        fabMenuShadow.setOnClickListener(this);
        fabTrafic.setOnClickListener(this);
        findViewById(R.id.fab_clear_map).setOnClickListener(this);
        findViewById(R.id.fab_map).setOnClickListener(this);
        findViewById(R.id.fab_satellite).setOnClickListener(this);
        findViewById(R.id.fab_hybrid).setOnClickListener(this);
        // The shadow behind the FAB menu is shown only while the menu is open. Tapping it goes to
        // onClick, which closes the menu.
        fabMenu.setIconAnimated(false);
        fabMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if (opened)
                    fabMenuShadow.setVisibility(View.VISIBLE);
                else
                    fabMenuShadow.setVisibility(View.GONE);
            }
        });


        drawerLayout = findViewById(R.id.drawer_layout);
        // The drawer fragment is kept in a field so the drawer listener and the badge code can
        // push unread counts into it directly.
        navigationViewFrag = new NavigationViewFrag();
        getSupportFragmentManager().beginTransaction().add(R.id.navigation_view_container,
                navigationViewFrag, NavigationViewFrag.class.getName())
                .commit();

        setDrawerlayoutListener();

        // Extras arrive when the activity is opened from a notification. Either or both of the
        // safety dialog and a message detail screen may be opened.
        if (getIntent() != null && getIntent().getExtras() != null) {
            // coming from notification
            if (getIntent().getExtras().containsKey(Constants.IK_SHOW_SAFETY_STATUS_DIALOG)) {
                boolean showSafetyStatusDialog = getIntent().getExtras().getBoolean(Constants.IK_SHOW_SAFETY_STATUS_DIALOG, false);
                if (showSafetyStatusDialog)
                    showSafetyAlertDialog(null);
            }
            if (getIntent().getExtras().containsKey(Constants.IK_NOTIFICATION_REFERANCE_VALUE) &&
                    getIntent().getExtras().containsKey(Constants.IK_MESSAGE_ID)) {
                String referanceValue = getIntent().getExtras().getString(Constants.IK_NOTIFICATION_REFERANCE_VALUE);
                String messageID = getIntent().getExtras().getString(Constants.IK_MESSAGE_ID);
                // Both values must be non-empty. Value "2" opens the message detail and "3" the
                // request detail, passing the message id; any other value opens nothing.
                if (TextUtil.isTextValid(referanceValue) && TextUtil.isTextValid(messageID)) {

                    // inbox
                    if (referanceValue.equals(Constants.REFERANCE_MESSAGE)) {
                        Intent intent = new Intent(this, MessageDetailAct.class);
                        intent.putExtra(Constants.IK_MESSAGE_ID, messageID);
                        startActivity(intent);

                    } else if (referanceValue.equals(Constants.REFERANCE_REQUEST)) {
                        Intent intent = new Intent(this, RequestDetailAct.class);
                        intent.putExtra(Constants.IK_MESSAGE_ID, messageID);
                        startActivity(intent);
                    }
                }

            }


        }

        // Without fine-location permission, neither tracking nor the location SDK starts here.
        // onRequestPermissionsResult starts both once the user grants it.
        if (checkPermission()) {
            startRepeatingTaskForUserLocationTracking();
            VLApp.getInstance().startLocationSDK();
        } else {
            askPermission();
        }
    }

    /**
     * The title is blanked because the toolbar holds its own views: the menu icon, search, persons
     * icon, safety switch and badge. These are bound here and wired to onClick.
     */
    private void setToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        tvBadgeMessageCount = findViewById(R.id.tv_badge_message_count);
        navigationIconMenu = findViewById(R.id.navigation_icon_menu);
        searchView = findViewById(R.id.searchview);
        ivPersons = findViewById(R.id.iv_persons);


        ivSafe = findViewById(R.id.iv_safe);
        ivNotSafe = findViewById(R.id.iv_not_safe);
        switchCompatSafeNotSafe = findViewById(R.id.switch_safe_not_safe);
        switchContainer = findViewById(R.id.ll_safety_container);

        navigationIconMenu.setOnClickListener(this);
        ivPersons.setOnClickListener(this);


        // Lets the expanded search view take the toolbar's full width.
        searchView.setMaxWidth(Integer.MAX_VALUE);


        // Listener to run the search on submit and reset the views when the query is cleared
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A fresh list per submit, so results never mix with an earlier query's users or
                // places.
                searchResultsItems = new ArrayList<ItemType>();
                searchUsers(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {

                // Clearing the text hides the result list and brings back the FAB menu that
                // setAdapter hid.
                if (TextUtils.isEmpty(s)) {
                    fabMenuShadow.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    fabMenu.setVisibility(View.VISIBLE);
                }


                return false;
            }
        });

        // Listener to disable hamburger icon when search view open
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationIconMenu.setVisibility(View.GONE);
                switchContainer.setVisibility(View.GONE);
                ivPersons.setVisibility(View.GONE);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            }
        });

        // Listener to revert hamburger icon when search view closed
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                navigationIconMenu.setVisibility(View.VISIBLE);
                // The safety switch comes back only when the panic-button feature is on, matching
                // onResume.
                if (VLApp.getInstance().isShowPanicButton())
                    switchContainer.setVisibility(View.VISIBLE);
                ivPersons.setVisibility(View.VISIBLE);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                return false;
            }
        });

    }


    /**
     * Timer runs its task on a background thread. The Handler is created here on the main thread,
     * so each tick posts getUserLocarion back to the UI thread. The first run has zero delay, so
     * the location is sent as soon as tracking starts.
     */
    private void startRepeatingTaskForUserLocationTracking() {
        final Handler handler = new Handler();
        timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        getUserLocarion();

                    }
                });
            }
        };
        timer.schedule(doAsynchronousTask, 0, LOCATION_REPEATING_INTERVAL); //execute in every 300,000 ms

    }

    /**
     * Cancelling a Timer is final, which is why the start method always builds a new Timer. Null
     * only when tracking never started.
     */
    private void stopRepeatingTaskForUserLocationTracking() {
        if (timer != null)
            timer.cancel();
    }


    /**
     * A null location or an error simply skips this round; the next timer tick tries again.
     */
    private void getUserLocarion() {
        LocationUtils.getMyLocation(this, new OnGetLocationListener() {
            @Override
            public void onLocationReceive(Location location) {
                if (location != null)
                    pushUserLocationToService(location);
            }

            @Override
            public void onError(String error) {

            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
        // While paused the activity is not in front; the shared flag records that.
        isInMainAct = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInMainAct = true;

        // Runs on every resume so the badges reflect messages read on other screens.
        getUnreadMessageCount();

        if (VLApp.getInstance().isShowPanicButton()) {
            switchContainer.setVisibility(View.VISIBLE);
            ivSafe.setOnClickListener(this);
            ivNotSafe.setOnClickListener(this);


            // The listener is removed before setChecked. Restoring the stored status would
            // otherwise fire onCheckedChanged and send the same status back to the server.
            switchCompatSafeNotSafe.setOnCheckedChangeListener(null);

            // Status 3 shows as checked with the not-safe icon at full opacity. Any other value
            // shows as unchecked with the safe icon at full opacity. The inactive side is dimmed
            // to 0.5.
            if (VLApp.getInstance().getCurrentSafetyStatus() == Constants.SAFETY_STATUS_NOT_SAFE) {
                switchCompatSafeNotSafe.setChecked(true);
                ivSafe.setAlpha(0.5f);
                ivNotSafe.setAlpha(1f);
            } else {
                switchCompatSafeNotSafe.setChecked(false);
                ivSafe.setAlpha(1f);
                ivNotSafe.setAlpha(0.5f);
            }


            // A user toggle sends 3 when checked and 2 when unchecked, and swaps which icon is
            // dimmed. The icon taps in onClick drive this same listener.
            switchCompatSafeNotSafe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        updateSafetyStatus(Constants.SAFETY_STATUS_NOT_SAFE, null);
                        ivSafe.setAlpha(0.5f);
                        ivNotSafe.setAlpha(1f);
                    } else {
                        updateSafetyStatus(Constants.SAFETY_STATUS_SAFE, null);
                        ivSafe.setAlpha(1f);
                        ivNotSafe.setAlpha(0.5f);
                    }

                }
            });

        } else
            switchContainer.setVisibility(View.GONE);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRepeatingTaskForUserLocationTracking();
    }

    private void setDrawerlayoutListener() {
        // On open, the drawer fragment gets the counts that getUnreadMessageCount last stored in
        // VLApp. No network call is made here.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                navigationViewFrag.setUnreadMessageCount(VLApp.getInstance().getInboxMessageCount());
                navigationViewFrag.setUnreadRequestCount(VLApp.getInstance().getRequestMessageCount());
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }


    /**
     * Closes the left drawer; being public, it can be called from outside the activity.
     */
    public void closDrawer() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /*
    Hide or show menu  items
     */
    private void setItemsVisibility(Menu menu,
                                    MenuItem exception,
                                    MenuItem menuItemsafeNotSafe,
                                    boolean visible) {
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            if (item != exception) item.setVisible(visible);
            if (visible && !VLApp.getInstance().isShowPanicButton()) {
                // keep the safety switch hidden while the panic button is disabled
                if (item == menuItemsafeNotSafe)
                    menuItemsafeNotSafe.setVisible(false);
            }


        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Collapsing the search view triggers its close listener, which restores the menu
            // icon, persons icon and safety switch.
            case android.R.id.home:
                if (searchView != null)
                    searchView.setIconified(true);
                break;
            case R.id.action_persons:
                // Request code 100; onActivityResult draws the persons picked there.
                Intent intent = new Intent(MainAct.this, PersonsAct.class);
                startActivityForResult(intent, Constants.ACTIVIY_REQUEST_PERSONS);
                break;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Code 100 only checks for the person_array extra, not resultCode. Code 101 needs RESULT_OK
     * and a place extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Constants.ACTIVIY_REQUEST_PERSONS:
                if (data != null && data.getExtras() != null && data.getExtras().containsKey(Constants.IK_PERSON_ARRAY)
                        ) {

                    closeInfoPanels();


                    // addPersonsMarkersOnMap does nothing on a null or empty list, so an empty
                    // selection leaves the current markers in place.
                    ArrayList<Person> selectedPersonList = data.getExtras().getParcelableArrayList(Constants.IK_PERSON_ARRAY);
                    addPersonsMarkersOnMap(selectedPersonList, false);
                }

                break;
            case Constants.ACTIVIY_REQUEST_SAVE_LOCATION:
                if (resultCode == RESULT_OK) {
                    closeInfoPanels();

                    if (data != null && data.getExtras() != null && data.getExtras().containsKey(Constants.IK_PLACE)) {
                        Place place = data.getExtras().getParcelable(Constants.IK_PLACE);
                        // The saved place is tied to the marker that opened the save screen. It is
                        // retitled and now maps to the Place, so later taps open the POI panel
                        // with its name. It also joins markerList for framing, and is no longer
                        // the pick that the next long-press removes.
                        if (selectedMarker != null) {
                            closeInfoPanels();
                            if (selectedMarker == markerPicked)
                                markerPicked = null;
                            selectedMarker.setTitle(place.getName());
                            markerHashMap.put(selectedMarker, place);
                            markerList.add(selectedMarker);
                            selectedMarker.showInfoWindow();
                            showPoiInfoPanel(place);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Replaces everything on the map with one marker per person and then frames them. If map is
     * null or the list is empty, the method returns before clearMap, so existing markers survive.
     * Pins are yellow for nearby-search results and red otherwise, with separate asset and user
     * icons.
     */
    private void addPersonsMarkersOnMap(ArrayList<Person> personList,
                                        boolean isNearByUsers) {
        if (map != null && personList != null && personList.size() > 0) {

            clearMap();

            for (Person person : personList) {
                Marker marker = map.addMarker(new MarkerOptions()
                        .position(new LatLng(person.getLatitude(), person.getLongitude()))
                        .icon(person.isAsset() ?
                                BitmapDescriptorFactory.fromResource(R.drawable.pin_red_assets)
                                : BitmapDescriptorFactory.fromResource(R.drawable.pin_red_user))
                        .title(person.getNameSurname()));


                if (isNearByUsers)
                    marker.setIcon(person.isAsset() ?
                            BitmapDescriptorFactory.fromResource(R.drawable.pin_yellow_assets)
                            : BitmapDescriptorFactory.fromResource(R.drawable.pin_yellow_user));
                else
                    marker.setIcon(person.isAsset() ?
                            BitmapDescriptorFactory.fromResource(R.drawable.pin_red_assets)
                            : BitmapDescriptorFactory.fromResource(R.drawable.pin_red_user));

                // Registering each marker in both collections is what lets a tap open its person
                // panel and lets the camera fit it.
                markerHashMap.put(marker, person);
                markerList.add(marker);
            }

            setMapCameraPositionBoundsOfMarkers();
        }
    }

    /**
     * map.clear also removes polylines, the long-press pick and the user's own marker. The
     * bookkeeping collections are emptied with it so no entry points at a removed marker.
     */
    private void clearMap() {
        if (map != null)
            map.clear();

        if (markerHashMap != null)
            markerHashMap.clear();

        if (markerList != null)
            markerList.clear();

        currentUserMarker = null;
    }

    /*
    If there is more than one marker set map camera position bounds zoom accordingly.
     */
    private void setMapCameraPositionBoundsOfMarkers() {
        // With two or more markers the camera fits their bounds with 200 px padding. The zoom is
        // capped at MAP_ZOOM_LEVEL during the animation so close markers do not zoom in too far,
        // and the cap is lifted when the animation finishes or is cancelled. One marker is
        // centered at zoom 12. With none the camera stays put.
        if (markerList != null && markerList.size() > 1) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker marker : markerList)
                builder.include(marker.getPosition());
            LatLngBounds bounds = builder.build();
            int padding = 200;
            // Example: markers 50 m apart would produce very small bounds and a street-level zoom.
            // The cap set on the next line stops the animation at 12.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            map.setMaxZoomPreference(MAP_ZOOM_LEVEL);
            map.animateCamera(cu, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    map.resetMinMaxZoomPreference();
                }

                @Override
                public void onCancel() {
                    map.resetMinMaxZoomPreference();
                }
            });
        } else if (markerList != null && markerList.size() == 1) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(markerList.get(0).getPosition())
                    .zoom(MAP_ZOOM_LEVEL)
                    .build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /*
        Get search friends/assets
     */
    private void searchUsers(final String query) {
        // The progress dialog opened here stays up across both requests and is closed by
        // searchPlaces, or on a failure in either step. An empty user response goes straight to
        // the place search.
        showProgressDialog();
        String url = getString(R.string.base_api_url) + getString(R.string.api_search_users) + Uri.encode(query);
        VLStringRequest request = new VLStringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        if (!TextUtil.isTextValid(s))
                            searchPlaces(query);
                        else {
                            try {
                                ArrayList<ItemType> assetUserListItems = new ArrayList<>();
                                JSONObject jsonObject = new JSONObject(s);
                                // "users" may be an array or, for a single hit, an object. Both
                                // shapes are read, and assets go to a side list so they end up
                                // after the ordinary users.
                                JSONArray jsonArray = jsonObject.optJSONArray("users");
                                if (jsonArray != null && jsonArray.length() > 0)
                                    for (int index = 0; index < jsonArray.length(); index++) {
                                        JSONObject item = jsonArray.getJSONObject(index);
                                        Person person = new Person(item);
                                        if (person.isAsset())
                                            assetUserListItems.add(person);
                                        else
                                            searchResultsItems.add(person);
                                    }
                                else {
                                    JSONObject jsonObjectUser = jsonObject.optJSONObject("users");
                                    if (jsonObjectUser != null) {
                                        Person person = new Person(jsonObjectUser);
                                        if (person.isAsset())
                                            assetUserListItems.add(person);
                                        else
                                            searchResultsItems.add(person);
                                    }
                                }
                                // add asset user to bottom of searchResultsItems list
                                searchResultsItems.addAll(assetUserListItems);
                                // Places are only searched after users parse. A JSON error ends
                                // the chain with no list and no toast.
                                searchPlaces(query); // search places if users search is success
                            } catch (JSONException e) {
                                e.printStackTrace();
                                dissmissProgressDialog();
                            }

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dissmissProgressDialog();
                handleVolleyError(volleyError);
            }
        });

        VLApp.getInstance().addToRequestQueue(request, Constants.API_TAG_SEARCH_USER);
    }


    /*
         Get search places
     */
    private void searchPlaces(final String query) {
        String url = getString(R.string.base_api_url) + getString(R.string.api_search_places) + Uri.encode(query);
        VLStringRequest request = new VLStringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // An empty place response still calls setAdapter, so the users already
                        // collected are shown, or the no-results toast appears.
                        if (!TextUtil.isTextValid(s)) {
                            setAdapter();
                            dissmissProgressDialog();
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                // "pois" is read as an array first and as a single object
                                // otherwise, the same two shapes as the user search; with
                                // neither, no place is added.
                                JSONArray jsonArray = jsonObject.optJSONArray("pois");
                                if (jsonArray != null) {
                                    for (int index = 0; index < jsonArray.length(); index++) {
                                        JSONObject item = jsonArray.getJSONObject(index);
                                        Place place = new Place(item);
                                        searchResultsItems.add(place);
                                    }
                                } else {
                                    JSONObject item = jsonObject.optJSONObject("pois");
                                    if (item != null) {
                                        Place place = new Place(item);
                                        searchResultsItems.add(place);
                                    }
                                }

                                setAdapter();
                                dissmissProgressDialog();

                            } catch (JSONException e) {
                                // The users already collected are still shown.
                                setAdapter();
                                dissmissProgressDialog();

                            }

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                handleVolleyError(volleyError);
                dissmissProgressDialog();

            }
        });

        VLApp.getInstance().addToRequestQueue(request, Constants.API_TAG_SEARCH_PLACES);

    }


    /**
     * Panels close so the result list is not covered. With results, the FABs hide and the list
     * appears, with this activity receiving taps. With none, search collapses and a toast
     * explains. The keyboard closes in both cases.
     */
    private void setAdapter() {

        closeInfoPanels();

        if (searchResultsItems != null && searchResultsItems.size() > 0) {
            fabMenuShadow.setVisibility(View.GONE);
            fabMenu.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            SearchResultsAdapter adapter = new SearchResultsAdapter(this, searchResultsItems, this);
            recyclerView.setAdapter(adapter);
        } else {
            searchView.setIconified(true);
            Toast.makeText(this, getString(R.string.no_search_result), Toast.LENGTH_SHORT).show();
        }

        closeKeyboard();
    }


    @Override
    public void onClick(View v) {
        // Any click closes the FAB menu first, so each FAB action and toolbar tap also dismisses
        // the open menu.
        fabMenu.close(true);
        switch (v.getId()) {
            case R.id.rl_fab_menu_shadow:
                if (fabMenu.isOpened())
                    fabMenu.close(true);
                break;
            case R.id.fab_clear_map:
                clearMap();
                break;
            case R.id.fab_trafic:
                // Turning traffic off needs no check. Turning it on needs fine-location
                // permission; without it the request is remembered and permission is asked, and
                // the grant callback switches traffic on.
                if (map != null) {
                    if (map.isTrafficEnabled()) {
                        map.setTrafficEnabled(false);
                        fabTrafic.setLabelText(getString(R.string.fab_open_trafic));
                    } else {
                        if (checkPermission()) {
                            map.setTrafficEnabled(true);
                            fabTrafic.setLabelText(getString(R.string.fab_close_trafic));
                        } else {
                            isComingFromTraffic = true;
                            askPermission();
                        }

                    }
                }
                break;
            case R.id.fab_satellite:
                if (map != null)
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case R.id.fab_hybrid:
                if (map != null)
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case R.id.fab_map:
                if (map != null)
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case R.id.iv_safe:
                // Driving the switch fires the listener installed in onResume, which sends the new
                // status and updates the icons. Nothing is sent if the switch is already in that
                // state.
                switchCompatSafeNotSafe.setChecked(false);
                break;
            case R.id.iv_not_safe:
                switchCompatSafeNotSafe.setChecked(true);
                break;
            case R.id.navigation_icon_menu:
                drawerLayout.openDrawer(Gravity.LEFT);
                break;
            case R.id.iv_persons:
                Intent intent = new Intent(MainAct.this, PersonsAct.class);
                startActivityForResult(intent, Constants.ACTIVIY_REQUEST_PERSONS);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (fabMenu.isOpened())
            fabMenu.close(true);
        else if (llPersonInfoContainer.getVisibility() == View.VISIBLE ||
                llPoiInfoContainer.getVisibility() == View.VISIBLE) {
            closeInfoPanels();
        } else {
            if (searchView != null && !searchView.isIconified())
                searchView.setIconified(true);

            else
                super.onBackPressed();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map toolbar is turned off so a marker tap shows only this activity's panels.
        map = googleMap;
        map.getUiSettings().setMapToolbarEnabled(false);

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (fabMenu.isOpened())
                    fabMenu.close(true);
            }
        });

        // With permission, the blue location dot is enabled and the camera moves to the current
        // fix once. Otherwise permission is requested, and the grant later enables the dot but
        // does not move the camera.
        if (checkPermission()) {
            googleMap.setMyLocationEnabled(true);
            animateMapCameraCurrentLocation();
        } else {
            askPermission();
        }


        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Recorded before the lookup, so even markers without data become the target for
                // save or nearby actions.
                selectedMarker = marker;
                ItemType item = markerHashMap.get(marker);
                if (item != null) {

                    // place and picked location items open the POI panel
                    if (item.getType() == ItemType.TYPE_PLACE || item.getType() == ItemType.TYPE_PICKED_LOCATION) {
                        showPoiInfoPanel(item);


                    } else
                        showPersonInfoPanel(item);

                }
                // Returning false keeps the default behaviour of showing the marker's info window
                // and centering on it.
                return false;
            }
        });


        // A tap on empty map clears the selection and hides both panels. Setting this listener
        // replaces any map-click listener set before it.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                selectedMarker = null;
                closeInfoPanels();
            }
        });


        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                // The old pick is removed at once, but the new marker appears only after the
                // reverse geocode succeeds. A failed lookup leaves no pick on the map.
                if (markerPicked != null)
                    markerPicked.remove();
                getLocationInfo(latLng);
            }
        });


    }

    /**
     * Panels are exclusive: the POI panel slides out before this one slides in. The slide-in runs
     * only from GONE, so tapping another person while the panel is open only swaps its content. A
     * non-Person item shows the panel without updating it.
     */
    private void showPersonInfoPanel(ItemType item) {
        if (llPoiInfoContainer.getVisibility() == View.VISIBLE) {
            Animation slideOut = AnimationUtils.loadAnimation(MainAct.this, R.anim.slide_out_from_bottom);
            llPoiInfoContainer.startAnimation(slideOut);
            llPoiInfoContainer.setVisibility(View.GONE);
        }

        if (llPersonInfoContainer.getVisibility() == View.GONE) {
            Animation slideIn = AnimationUtils.loadAnimation(MainAct.this, R.anim.slide_in_from_bottom);
            llPersonInfoContainer.startAnimation(slideIn);
            llPersonInfoContainer.setVisibility(View.VISIBLE);
        }


        if (item instanceof Person) {
            final Person person = (Person) item;
            tvAddress.setText(person.getAddress());
            tvUserFullName.setText(person.getNameSurname());
            tvTimestamp.setText(person.getTimestampString());

            if (person.isAsset())
                ivUserIcon.setImageResource(R.drawable.ic_assets_green);
            else
                ivUserIcon.setImageResource(R.drawable.ic_persons_green);


            // A new two-page adapter each time. Page 0 is Step1 and page 1 is Step2, both built
            // from the same person.
            viewPagerUserInfo.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
                @Override
                public Fragment getItem(int position) {
                    return position == 0 ? PersonInfoWindowFragStep1.newInstance(person) :
                            PersonInfoWindowFragStep2.newInstance(person);
                }

                @Override
                public int getCount() {
                    return 2;
                }

            });

            // Page indicators are reset to the first page to match the new adapter.
            viewIndicatorStep1.setVisibility(View.VISIBLE);
            viewIndicatorStep2.setVisibility(View.INVISIBLE);
            // The previous tap's listener goes, so only one is kept.
            viewPagerUserInfo.clearOnPageChangeListeners();
            viewPagerUserInfo.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    if (position == 0) {
                        viewIndicatorStep1.setVisibility(View.VISIBLE);
                        viewIndicatorStep2.setVisibility(View.INVISIBLE);
                    } else {
                        viewIndicatorStep1.setVisibility(View.INVISIBLE);
                        viewIndicatorStep2.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    /**
     * A Place shows its name and hides Save Location, since it is already saved. A PickedLocation
     * hides the empty name row and offers Save. The notification action shows only when VLApp
     * allows safety requests. Click listeners are rebound on every call, so they always use the
     * item shown.
     */
    private void showPoiInfoPanel(ItemType item) {
        if (llPersonInfoContainer.getVisibility() == View.VISIBLE) {
            Animation slideOut = AnimationUtils.loadAnimation(MainAct.this, R.anim.slide_out_from_bottom);
            llPersonInfoContainer.startAnimation(slideOut);
            llPersonInfoContainer.setVisibility(View.GONE);
        }

        if (llPoiInfoContainer.getVisibility() == View.GONE) {
            Animation slideIn = AnimationUtils.loadAnimation(MainAct.this, R.anim.slide_in_from_bottom);
            llPoiInfoContainer.startAnimation(slideIn);
            llPoiInfoContainer.setVisibility(View.VISIBLE);
        }

        tvPoiName.setVisibility(View.VISIBLE);
        tvPoiSaveLocation.setVisibility(View.VISIBLE);
        if (VLApp.getInstance().isSendSafetyRequest())
            tvPoiSendNotification.setVisibility(View.VISIBLE);
        else
            tvPoiSendNotification.setVisibility(View.GONE);

        String name = "";
        String address = "";
        if (item instanceof Place) {
            final Place place = (Place) item;
            address = place.getAddress();
            name = place.getName();
            tvPoiSaveLocation.setVisibility(View.GONE);
        } else if (item instanceof PickedLocation) {
            final PickedLocation pickedLocation = (PickedLocation) item;
            tvPoiName.setVisibility(View.GONE);
            address = pickedLocation.getAddress();
        }
        tvPoiName.setText(name);
        tvPoiAddress.setText(address);


        // A final copy is needed because the anonymous listener below captures it.
        final String finalAddress = address;

        tvPoiSaveLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSaveLocationAct(finalAddress);
            }
        });


        tvPoiNearby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDistanceDialog();
            }
        });

        tvPoiSendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSendNotificationDialog();
            }
        });

    }


    /**
     * Asks for a radius as free text. Blank input is dropped silently, and any other text is
     * passed on unchanged as the filterRadius value.
     */
    private void showSendNotificationDialog() {

        // inflate the radius input view
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.dialog_input_radius, null);

        final EditText userInput = promptsView.findViewById(R.id.editTextDialogUserInput);

        // set dialog message
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder
                .setCancelable(true)
                .setView(promptsView)
                .setTitle(getString(R.string.dialog_title_send_notification))
                .setMessage(getString(R.string.dialog_desc_send_safety_notification))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // get radius from user input
                        String radius = userInput.getText().toString();
                        if (TextUtil.isTextValid(radius))
                            sendSafetyNotification(radius);
                    }
                })
                .setNegativeButton(getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    /**
     * Builds a form-encoded body from selectedMarker, which is set whenever this action is
     * reachable from the POI panel. Example: a marker at 41.0, 29.0 with radius 500 gives
     * filterLatitude=41.0&filterLongitude=29.0&filterRadius=500.
     */
    private void sendSafetyNotification(String radius) {
        final StringBuilder stringBuilder = new StringBuilder();

        // build form body
        stringBuilder.append("filterLatitude=")
                .append(selectedMarker.getPosition().latitude)
                .append("&filterLongitude=")
                .append(selectedMarker.getPosition().longitude)
                .append("&filterRadius=")
                .append(radius);

        showProgressDialog();
        String url = getString(R.string.base_api_url) + getString(R.string.api_safety);
        VLStringRequest request = new VLStringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        dissmissProgressDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            String errorCode = jsonObject.optString("errorCode", "");
                            // A non-empty errorCode means the server refused. Its errorDesc is
                            // shown, falling back to the generic m001 text. No errorCode means
                            // success and a toast.
                            if (TextUtil.isTextValid(errorCode)) {
                                String errorDesc = jsonObject.optString("errorDesc", getString(R.string.m001));
                                showAlertDialogMessage(getString(R.string.dialog_title_warning), errorDesc);
                            } else
                                Toast.makeText(MainAct.this, getString(R.string.toast_notification_sent), Toast.LENGTH_SHORT).show();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dissmissProgressDialog();
                // Error dialogs are skipped once the activity is finishing.
                if (!isFinishing())
                    handleVolleyError(volleyError);
            }
        }) {
            // The POST carries the form string built above instead of Volley's default parameter
            // encoding.
            @Override
            public byte[] getBody() throws AuthFailureError {
                return stringBuilder.toString().getBytes();
            }
        };

        VLApp.getInstance().addToRequestQueue(request, Constants.API_TAG_SEND_SAFETY_NOTIFICATION);
    }

    /*
        Get location or POI info with given latlng
     */
    private void getLocationInfo(final LatLng latLng) {
        // Reverse-geocodes the pressed point with the Google Geocoding web service and uses the
        // first result's formatted_address. The marker is stored in markerHashMap as a
        // PickedLocation so a tap opens the POI panel with that address. It is not added to
        // markerList.
        final String url = "http://maps.google.com/maps/api/geocode/json?latlng="
                + latLng.latitude + "," + latLng.longitude + "&sensor=true";
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    JSONArray results = jsonObject.optJSONArray("results");
                    if (results != null) {
                        JSONObject location = results.optJSONObject(0);
                        if (location != null) {
                            String address = location.optString("formatted_address");
                            PickedLocation pickedLocation = new PickedLocation(address, latLng.latitude, latLng.longitude);
                            markerPicked = map.addMarker(new MarkerOptions()
                                    .position(latLng)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_yellow_location)));
                            markerHashMap.put(markerPicked, pickedLocation);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                handleVolleyError(volleyError);
            }
        });

        VLApp.getInstance().addToRequestQueue(stringRequest, Constants.API_TAG_GET_LOCATION_INFO);
    }


    /**
     * Moves the camera once to the current fix at zoom 12. A null fix or an error leaves the
     * camera where it is.
     */
    private void animateMapCameraCurrentLocation() {
        LocationUtils.getMyLocation(this, new OnGetLocationListener() {
            @Override
            public void onLocationReceive(Location location) {
                if (location != null) {

                    LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());

                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(currentLatLng)
                            .zoom(MAP_ZOOM_LEVEL)
                            .build();


                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                }
            }

            @Override
            public void onError(String error) {

            }
        });
    }


    /**
     * Sends the address and selectedMarker's coordinates to the save screen under request code
     * 101, whose result relabels the marker as a Place. Nothing happens without a selected marker.
     */
    public void goToSaveLocationAct(String address) {
        if (selectedMarker != null) {
            Intent intent = new Intent(MainAct.this, SaveLocationAct.class);
            intent.putExtra(Constants.IK_ADDRESS, address);
            intent.putExtra(Constants.IK_LATITUDE, selectedMarker.getPosition().latitude);
            intent.putExtra(Constants.IK_LONGITUDE, selectedMarker.getPosition().longitude);
            startActivityForResult(intent, Constants.ACTIVIY_REQUEST_SAVE_LOCATION);
        }
    }

    /**
     * First step of a two-step date pick. The start can be at most 180 days in the past and no
     * later than now. Choosing it opens the stop picker with the same name, user id and report
     * flag.
     */
    public void selectStartDate(final String nameSurname, final String userID, final boolean isReport) {
        Calendar cal = Calendar.getInstance();
        // Example: on day N the earliest selectable start is day N minus 180, computed by moving
        // the calendar back 180 days.
        cal.add(Calendar.DAY_OF_YEAR, -180);
        Date minDate = cal.getTime();

        new SlideDateTimePicker.Builder(getSupportFragmentManager())
                .setListener(new SlideDateTimeListener() {
                    @Override
                    public void onDateTimeSet(Date date) {
                        startDate = date;
                        selectStopDate(nameSurname, userID, isReport);
                    }
                })
                .setMinDate(minDate)
                .setMaxDate(Calendar.getInstance().getTime())
                .setIs24HourTime(true)
                .setTheme(SlideDateTimePicker.HOLO_LIGHT)
                .setInitialDate(new Date())
                .setTitle(getString(R.string.dialog_title_select_start_date))
                .build()
                .show();
    }


    /**
     * The stop picker's minimum is the chosen start, so the range cannot run backwards. Confirming
     * it sends both dates as epoch milliseconds to the history request.
     */
    private void selectStopDate(final String nameSurname,
                                final String userID,
                                final boolean isReport) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        cal.add(Calendar.MONTH, 180);
        Date maxDate = cal.getTime();

        new SlideDateTimePicker.Builder(getSupportFragmentManager())
                .setListener(new SlideDateTimeListener() {
                    @Override
                    public void onDateTimeSet(Date date) {
                        stopDate = date;

                        watchOrReportPersonLocation(nameSurname,
                                userID,
                                startDate.getTime(),
                                stopDate.getTime(),
                                isReport);

                    }
                })
                .setMaxDate(maxDate)
                .setMinDate(startDate)
                .setIs24HourTime(true)
                .setTheme(SlideDateTimePicker.HOLO_LIGHT)
                .setInitialDate(new Date())
                .setTitle(getString(R.string.dialog_title_select_end_date))
                .build()
                .show();
    }


    /*
        Get watch/report users/assets location
     */
    private void watchOrReportPersonLocation(final String nameSurname,
                                             String userId,
                                             long startTime,
                                             long stopTime,
                                             final boolean isReport) {

        // Loads a user's location history for the chosen range. It either writes the rows to a
        // spreadsheet and shares it (isReport) or draws the track on the map. The response may
        // hold one report as an object or several as an array. If errorCode is set, nothing is
        // shown apart from closing the progress dialog.
        closeInfoPanels();

        showProgressDialog();

        // Start time, stop time and user id fill the placeholders of the
        // api_get_users_location_reports string resource, in that order.
        String url = getString(R.string.base_api_url) + getString(R.string.api_get_users_location_reports, Long.toString(startTime), Long.toString(stopTime), userId);
        VLStringRequest stringRequest = new VLStringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                dissmissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String errorCode = jsonObject.optString("errorCode");
                    if (!TextUtil.isTextValid(errorCode)) {
                        JSONObject jsonObjlocationReportsResponse = jsonObject.optJSONObject("getLocationReportsResponse");
                        if (jsonObjlocationReportsResponse != null) {
                            JSONArray jsonArrayLocationReports = jsonObjlocationReportsResponse.optJSONArray("locationReports");
                            ArrayList<LocationReport> locationReportArrayList = new ArrayList<>();
                            if (jsonArrayLocationReports != null && jsonArrayLocationReports.length() > 0) {
                                for (int index = 0; index < jsonArrayLocationReports.length(); index++) {
                                    JSONObject locationJsonObject = jsonArrayLocationReports.getJSONObject(index);
                                    locationReportArrayList.add(new LocationReport(locationJsonObject));
                                }
                            } else {
                                JSONObject locationJsonObject = jsonObjlocationReportsResponse.optJSONObject("locationReports");
                                if (locationJsonObject != null)
                                    locationReportArrayList.add(new LocationReport(locationJsonObject));
                            }

                            if (locationReportArrayList.size() > 0) {

                                if (isReport) {
                                    Date date = Calendar.getInstance().getTime();
                                    // Example name: "Jane Doe-" followed by Date.toString() and
                                    // ".xls". The same name is used to find the file again in
                                    // shareIntent.
                                    String fileName = nameSurname + "-" + date.toString() + ".xls";
                                    if (saveExcelFile(fileName, locationReportArrayList))
                                        shareIntent(fileName);
                                    else
                                        Toast.makeText(MainAct.this, getString(R.string.m001), Toast.LENGTH_SHORT).show();
                                } else {
                                    // Drawing history replaces every marker on the map. These
                                    // markers go into neither collection, so tapping them opens no
                                    // panel and clearMap's lists stay empty.
                                    clearMap();
                                    ArrayList<LatLng> latlngArray = new ArrayList<>();
                                    for (LocationReport locationReport : locationReportArrayList) {
                                        LatLng latLng = new LatLng(locationReport.getLatitude(), locationReport.getLongitude());
                                        latlngArray.add(latLng);

                                        MarkerOptions markers = new MarkerOptions().position(latLng)
                                                .title(nameSurname +
                                                        " " + VLApp.getInstance().getDate(locationReport.getTime()));
                                        markers.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_yellow_location));
                                        map.addMarker(markers);
                                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                                .target(latLng)
                                                .zoom(MAP_ZOOM_LEVEL)
                                                .build();
                                        // Each animation supersedes the previous one, so the
                                        // camera ends on the last report in the list.
                                        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));


                                    }
                                    // The polyline joins the points in response order, giving the
                                    // path travelled.
                                    poiDrawMap(latlngArray);
                                }
                            } else {
                                Toast.makeText(MainAct.this, getString(R.string.no_report), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(MainAct.this, getString(R.string.m001), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (!isFinishing()) {
                    dissmissProgressDialog();
                    handleVolleyError(volleyError);
                }
            }
        });

        VLApp.getInstance().addToRequestQueue(stringRequest, Constants.API_TAG_GET_USER_LOCATION_REPORTS);
    }

    /*
        Open Sharing intent with given file name
     */
    public void shareIntent(String filename) {
        // Looks in the same app-specific external directory that saveExcelFile writes to, and
        // offers the file to any app through the chooser with a file URI.
        File file = new File(getExternalFilesDir(null), filename);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file));
        shareIntent.setType("*/*");
        startActivity(Intent.createChooser(shareIntent, getString(R.string.dialog_title_share)));
    }


    /*
        Write location report  array list to a excell file with given file name
     */
    private boolean saveExcelFile(String fileName,
                                  ArrayList<LocationReport> locationReportArrayList) {

        // Builds an .xls workbook in memory and writes it to app-specific external storage. It
        // returns true only if the write completed. Any exception during the write gives false,
        // and the stream is closed in finally, with close errors ignored.
        boolean success = false;


        //New Workbook
        Workbook wb = new HSSFWorkbook();
        CellStyle cs = wb.createCellStyle();
        cs.setFillForegroundColor((short) 50);
        cs.setFillPattern((short) 1);


        Sheet sheet1 = wb.createSheet("myOrder");

        // Row 0 holds the eight column headers; the data columns below use the same order.
        Row rowHeader = sheet1.createRow(0);

        //Create a cell and put a value in it.
        rowHeader.createCell(0).setCellValue("Time");
        rowHeader.createCell(1).setCellValue("Distance");
        rowHeader.createCell(2).setCellValue("Country");
        rowHeader.createCell(3).setCellValue("City");
        rowHeader.createCell(4).setCellValue("Street");
        rowHeader.createCell(5).setCellValue("Latitude");
        rowHeader.createCell(6).setCellValue("Longitude");
        rowHeader.createCell(7).setCellValue("Radius");

        for (int index = 0; index < locationReportArrayList.size(); index++) {
            // Data starts one row below the header, so report index 0 lands in sheet row 1 and
            // index 4 in row 5.
            Row row = sheet1.createRow(index + 1);
            LocationReport locationReport = locationReportArrayList.get(index);
            row.createCell(0).setCellValue(VLApp.getInstance().getDate(locationReport.getTime()));
            row.createCell(1).setCellValue(locationReport.getDistance());
            row.createCell(2).setCellValue(locationReport.getCountry());
            row.createCell(3).setCellValue(locationReport.getCity());
            row.createCell(4).setCellValue(locationReport.getStreet());
            row.createCell(5).setCellValue(locationReport.getLatitude());
            row.createCell(6).setCellValue(locationReport.getLongitude());
            row.createCell(7).setCellValue(locationReport.getRadius());
        }


        // Write the output to a file
        File file = new File(getExternalFilesDir(null), fileName);


        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            wb.write(os);
            success = true;
        } catch (IOException e) {
            // path could not be created success = false;
            success = false;

        } catch (Exception e) {
            // file not found success = false;
            success = false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception ignored) {
            }
        }


        return success;
    }


    private void poiDrawMap(ArrayList<LatLng> latlngArray) {
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.color(Color.RED);
        polylineOptions.width(2);
        polylineOptions.addAll(latlngArray);
        map.addPolyline(polylineOptions);
    }

    /*
          Show distance selector dialog
     */
    public void selectDistanceDialog() {
        if (selectedMarker != null) {


            // The label at each index matches the radius in metres chosen in the switch below. For
            // example, index 2 "10 km" becomes "10000".
            final String[] distances = {"1 km", "5 km", "10 km", "25 km", "50 km", "100 km"};
            // A one-element array, so the anonymous click listeners can change the chosen index.
            // -1 means nothing is chosen yet.
            final int[] selectedDistancePosition = {-1};

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.dialog_title_choose_distance));
            builder.setSingleChoiceItems(distances, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    selectedDistancePosition[0] = i;
                }
            });

            builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Pressing OK with no choice shows a toast, and the dialog still closes, so
                    // the user must reopen it.
                    if (selectedDistancePosition[0] == -1)
                        Toast.makeText(MainAct.this, getString(R.string.toast_please_select_distance), Toast.LENGTH_SHORT).show();
                    else {
                        String radius = "";
                        switch (selectedDistancePosition[0]) {
                            case 0:
                                radius = "1000";
                                break;
                            case 1:
                                radius = "5000";
                                break;
                            case 2:
                                radius = "10000";
                                break;
                            case 3:
                                radius = "25000";
                                break;
                            case 4:
                                radius = "50000";
                                break;
                            case 5:
                                radius = "100000";
                                break;
                        }


                        getNearLocations(selectedMarker.getPosition().latitude,
                                selectedMarker.getPosition().longitude, radius);
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.btn_cancel), null);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /*
        Get near persons with given lat lng and radius
     */
    private void getNearLocations(double latitude, double longitude, String radius) {

        // Asks the server for users within the radius of a point. Any non-empty answer replaces
        // all markers with yellow pins through addPersonsMarkersOnMap. An empty answer leaves the
        // map unchanged and shows no message.
        closeInfoPanels();

        showProgressDialog();
        String url = getString(R.string.base_api_url) + "users?filterLatitude=" + latitude + "&filterLongitude=" + longitude + "&filterRadius=" + radius;
        VLStringRequest request = new VLStringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        dissmissProgressDialog();
                        try {
                            ArrayList<Person> nearPersons = new ArrayList<>();
                            JSONObject jsonObject = new JSONObject(s);


                            // The same array-or-single-object handling as the user search, without
                            // separating assets.
                            JSONArray jsonArrayUsers = jsonObject.optJSONArray("users");
                            if (jsonArrayUsers != null && jsonArrayUsers.length() > 0)
                                for (int index = 0; index < jsonArrayUsers.length(); index++)
                                    nearPersons.add(new Person(jsonArrayUsers.optJSONObject(index)
                                    ));
                            else {
                                JSONObject jsonObjectUser = jsonObject.optJSONObject("users");
                                if (jsonObjectUser != null)
                                    nearPersons.add(new Person(jsonObjectUser));
                            }
                            if (nearPersons.size() > 0)
                                addPersonsMarkersOnMap(nearPersons, true);


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (!isFinishing()) {
                    dissmissProgressDialog();
                    handleVolleyError(volleyError);
                }
            }
        });
        VLApp.getInstance().addToRequestQueue(request, Constants.API_TAG_GET_NEAR_LOCATIONS);

    }


    /**
     * A single slide-out animation object serves both panels; only the visible one is animated and
     * hidden.
     */
    private void closeInfoPanels() {

        Animation slideOut = AnimationUtils.loadAnimation(MainAct.this, R.anim.slide_out_from_bottom);
        if (llPersonInfoContainer.getVisibility() == View.VISIBLE) {
            llPersonInfoContainer.startAnimation(slideOut);
            llPersonInfoContainer.setVisibility(View.GONE);
        }

        if (llPoiInfoContainer.getVisibility() == View.VISIBLE) {
            llPoiInfoContainer.startAnimation(slideOut);
            llPoiInfoContainer.setVisibility(View.GONE);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Matches the request code in askPermission; activity results use a separate callback,
            // so sharing 101 with the save screen does not clash. A grant enables the location
            // dot, any pending traffic request, the tracking timer and the location SDK. A denial
            // changes nothing.
            case Constants.PERMISSION_REQ_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (checkPermission()) {
                        if (map != null) {
                            map.setMyLocationEnabled(true);
                            if (isComingFromTraffic) {
                                map.setTrafficEnabled(true);
                                fabTrafic.setLabelText(getString(R.string.fab_close_trafic));
                                isComingFromTraffic = false;
                            }
                        }
                        startRepeatingTaskForUserLocationTracking();
                        VLApp.getInstance().startLocationSDK();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only ACCESS_FINE_LOCATION is checked; every location and traffic feature on this screen
     * depends on it.
     */
    private boolean checkPermission() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void askPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                Constants.PERMISSION_REQ_LOCATION
        );
    }

    /**
     * itemType 0 is drawn as a user pin, 1 as an asset pin and 3 as a place pin. Any other value
     * adds no marker. The new marker goes into markerHashMap only, so it opens a panel when tapped
     * but does not change the framing.
     */
    @Override
    public void onSearchResultItemSelected(ItemType item, int itemType) {
        recyclerView.setVisibility(View.GONE);
        Marker markerSearchSelected = null;
        switch (itemType) {
            case ItemType.TYPE_USER:
                Person person1 = (Person) item;
                markerSearchSelected = map.addMarker(new MarkerOptions()
                        .position(new LatLng(person1.getLatitude(), person1.getLongitude()))
                        .title(person1.getNameSurname())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red_user)));


                break;
            case ItemType.TYPE_ASSET_USER:
                Person person = (Person) item;
                markerSearchSelected = map.addMarker(new MarkerOptions()
                        .position(new LatLng(person.getLatitude(), person.getLongitude()))
                        .title(person.getNameSurname())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red_assets)));
                break;
            case ItemType.TYPE_PLACE:
                Place place = (Place) item;
                markerSearchSelected = map.addMarker(new MarkerOptions()
                        .position(new LatLng(place.getLatitude(), place.getLongitude()))
                        .title(place.getName())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_yellow_location)));
                break;

        }
        if (markerSearchSelected != null) {
            markerHashMap.put(markerSearchSelected, item);
            // The duration argument is in milliseconds, so 2 makes the move almost instant.
            map.animateCamera(CameraUpdateFactory.newLatLng(markerSearchSelected.getPosition()), 2, null);
        }
    }

    /*
        Get unread inbox and request message count
     */
    public void getUnreadMessageCount() {
        // Both counts must be present. -1 marks a missing field, and if either is missing nothing
        // is updated. Valid counts are stored in VLApp for the drawer listener and pushed to the
        // badges.
        String url = getString(R.string.base_api_url) + getString(R.string.api_unread_message_count);
        VLStringRequest stringRequest = new VLStringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            String errorCode = jsonObject.optString("errorCode");
                            if (!TextUtil.isTextValid(errorCode)) {
                                int inboxMessageCount = jsonObject.optInt("inboxMessageCount", -1);
                                int requestMessageCount = jsonObject.optInt("requestMessageCount", -1);
                                if (inboxMessageCount != -1 && requestMessageCount != -1) {
                                    VLApp.getInstance().setInboxMessageCount(inboxMessageCount);
                                    VLApp.getInstance().setRequestMessageCount(requestMessageCount);
                                    // Set message count to badges
                                    setMessageCounttextOnBadges(inboxMessageCount, requestMessageCount);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (!isFinishing())
                    handleVolleyError(volleyError);
            }
        });

        VLApp.getInstance().addToRequestQueue(stringRequest, Constants.API_TAG_UNREAD_MESSAGE_COUNT);
    }

    /*
        Show inbox and request message count badges
     */
    private void setMessageCounttextOnBadges(int inboxMessageCount, int requestMessageCount) {
        // Example: 3 inbox plus 2 requests shows 5 on the toolbar badge and the launcher badge,
        // while the drawer gets 3 and 2 separately. The badge is made visible even when the total
        // is 0.
        int totalMessageCount = inboxMessageCount + requestMessageCount;

        if (tvBadgeMessageCount.getVisibility() == View.INVISIBLE)
            tvBadgeMessageCount.setVisibility(View.VISIBLE);

        tvBadgeMessageCount.setText("" + totalMessageCount);
        navigationViewFrag.setUnreadMessageCount(inboxMessageCount);
        navigationViewFrag.setUnreadRequestCount(requestMessageCount);
        VLApp.setBadge(this, totalMessageCount);
    }


    /*
        Show users pin on map
     */
    private void getUserPin() {

        if (showProgressForUserLocationTracking)
            showProgressDialog();
        String url = getString(R.string.base_api_url) + getString(R.string.api_get_user_location) + VLApp.getInstance().getCurrentUser().getMsisdn();
        VLStringRequest request = new VLStringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        dissmissProgressDialog();
                        try {
                            if (map != null) {
                                JSONObject locationResponsesJsonObjecObject = new JSONObject(s);
                                JSONObject locationResponsesJsonObject = locationResponsesJsonObjecObject.optJSONObject("locationResponses");
                                if (locationResponsesJsonObject != null) {
                                    String errorCode = locationResponsesJsonObject.optString("errorCode");
                                    if (!TextUtil.isTextValid(errorCode)) {
                                        JSONObject locationJsonObject = locationResponsesJsonObject.optJSONObject("location");
                                        if (VLApp.getInstance().getCurrentUser() != null) {
                                            VLApp.getInstance().getCurrentUser().setLocation(locationJsonObject);

                                            if (currentUserMarker != null) {

                                                LatLng currentUserLatLng = new LatLng(
                                                        VLApp.getInstance().getCurrentUser().getLatitude(),
                                                        VLApp.getInstance().getCurrentUser().getLongitude());
                                                currentUserMarker.setPosition(currentUserLatLng);
                                            } else {
                                                LatLng currentUserLatLng = new LatLng(
                                                        VLApp.getInstance().getCurrentUser().getLatitude(),
                                                        VLApp.getInstance().getCurrentUser().getLongitude());
                                                currentUserMarker = map.addMarker(new MarkerOptions()
                                                        .position(currentUserLatLng)
                                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red_user))
                                                        .title(VLApp.getInstance().getCurrentUser().getNameSurname()));
                                                currentUserMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red_user));
                                                markerHashMap.put(currentUserMarker, VLApp.getInstance().getCurrentUser());
                                            }


                                            if (markerList != null && markerList.contains(currentUserMarker))
                                                markerList.remove(currentUserMarker);

                                            markerList.add(currentUserMarker);

                                            if (showProgressForUserLocationTracking)
                                                setMapCameraPositionBoundsOfMarkers();
                                        }


                                    }
                                }
                            }
                            showProgressForUserLocationTracking = false;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showProgressForUserLocationTracking = false;
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (!isFinishing()) {
                    showProgressForUserLocationTracking = false;
                    dissmissProgressDialog();
                    if (volleyError instanceof AuthFailureError)
                        handleVolleyError(volleyError);
                }

            }
        });

        VLApp.getInstance().addToRequestQueue(request, Constants.API_TAG_GET_USER_CURRENT_LOCATION);
    }

    /**
     * Sends one GPS fix as a PUT. The server errorCodes LBAS001 and LBAS016 stop the repeating
     * timer, which restarts only on a new onCreate or a new permission grant. Other error codes,
     * parse failures and network errors are ignored, so the next tick simply tries again.
     */
    private void pushUserLocationToService(final Location location) {
        String url = getString(R.string.base_api_url) + getString(R.string.api_users_gpstrack);
        VLStringRequest request = new VLStringRequest(Request.Method.PUT, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String errorCode = jsonObject.optString("errorCode", "");
                            if (TextUtil.isTextValid(errorCode)) {
                                switch (errorCode) {
                                    case "LBAS001":
                                        stopRepeatingTaskForUserLocationTracking();
                                        break;
                                    case "LBAS016":
                                        stopRepeatingTaskForUserLocationTracking();
                                        break;
                                }
                            }

                        } catch (Exception e) {

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Do nothing
            }
        }) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                byte[] bytes = null;


                try {

                    // Body shape: {"gpsPosition":{latitude, longitude, radius 0, speed, direction
                    // 0, time}}. time is the fix time from Location.getTime in epoch milliseconds,
                    // and speed is in metres per second.
                    JSONObject addGPSTrackRequestJsonObject = new JSONObject();

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("latitude", location.getLatitude());
                    jsonObject.put("longitude", location.getLongitude());
                    jsonObject.put("radius", 0);
                    jsonObject.put("speed", location.getSpeed());
                    jsonObject.put("direction", 0);
                    jsonObject.put("time", location.getTime());

                    addGPSTrackRequestJsonObject.put("gpsPosition", jsonObject);

                    bytes = addGPSTrackRequestJsonObject.toString().getBytes();

                } catch (JSONException e) {
                    e.printStackTrace();
                }


                return bytes;

            }
        };

        VLApp.getInstance().addToRequestQueue(request, Constants.API_TAG_USERS_GPS_TRACK);

    }

}
