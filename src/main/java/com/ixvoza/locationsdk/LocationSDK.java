/*
 * Process-wide entry point that wires the SDK together. init builds a private EventBus, restores
 * saved user identifiers, and creates the API client, beacon provider, positioning services and
 * both geofence managers, then starts geofencing. User identifiers live in public fields and are
 * mirrored to a private SharedPreferences file whenever a context is available. Indoor positioning
 * is started and stopped separately through a BeaconMonitoringService built with the same bus.
 * init must run before any method that touches the bus, the managers or the context, since those
 * stay null until then.
 */
package com.ixvoza.locationsdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvoza.locationsdk.geofence.PlayGeofenceManager;
import com.ixvoza.locationsdk.geofence.VodafoneGeofenceManager;
import com.ixvoza.locationsdk.positioning.adapter.VFApiBeaconProvider;
import com.ixvoza.locationsdk.positioning.algorithm.EnergyBasedPositioningAdapter;
import com.ixvoza.locationsdk.positioning.model.IndoorLocation;
import com.ixvoza.locationsdk.positioning.service.BeaconIdentificationService;
import com.ixvoza.locationsdk.positioning.service.BeaconMonitoringService;
import com.ixvoza.locationsdk.positioning.service.IndoorPositioningService;

import de.greenrobot.event.EventBus;

public class LocationSDK {
    private static final String PREFS_NAME = "LSDKClientInfo";
    private EventBus mBus;

    public String apiKey;
    public String extId = null;
    public String extCode = null;
    public String msisdn = null;
    public String imsi = null;

    private PlayGeofenceManager playGeofenceManager;
    private VodafoneGeofenceManager vodafoneGeofenceManager;

    private Context appContext;

    private IndoorPositioningService ips;
    private BeaconIdentificationService bis;
    private BeaconMonitoringService bms;

    private VFApiClient vfApiClient;
    private VFApiBeaconProvider beaconProvider;

    /**
     * Initialization-on-demand holder: the JVM creates INSTANCE once, when getInstance first
     * touches this class, with no explicit locking.
     */
    private static class LocationSDKHolder {
        private static final LocationSDK INSTANCE = new LocationSDK();
    }

    public static LocationSDK getInstance() {
        return LocationSDKHolder.INSTANCE;
    }

    private LocationSDK() {
    }

    /**
     * A null argument keeps the current value, so a field can be set here but never cleared;
     * deleteUserInfo does that. Before init, values exist only in memory, and init's loadUserInfo
     * then overwrites them with what was stored.
     */
    public void setUserInfo(String extId, String extCode, String msisdn, String imsi) {
        if (extId != null) {
            this.extId = extId;
        }
        if (imsi != null) {
            this.imsi = imsi;
        }
        if (msisdn != null) {
            this.msisdn = msisdn;
        }
        if (extCode != null) {
            this.extCode = extCode;
        }

        saveUserInfo();
    }

    public void deleteUserInfo() {
        this.extId = null;
        this.extCode = null;
        this.msisdn = null;
        this.imsi = null;

        if (appContext != null) {
            SharedPreferences settings = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.remove("extId");
            editor.remove("extCode");
            editor.remove("msisdn");
            editor.remove("imsi");
            // commit writes synchronously, so the removals are on disk when this returns.
            editor.commit();
        }
    }

    private void saveUserInfo() {
        if (appContext != null) {
            SharedPreferences settings = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            // A null field removes its key, so loadUserInfo later reads it back as null.
            editor.putString("extId", extId);
            editor.putString("extCode", extCode);
            editor.putString("msisdn", msisdn);
            editor.putString("imsi", imsi);
            editor.commit();
        }
    }

    private void loadUserInfo() {
        if (appContext != null) {
            SharedPreferences settings = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            // Missing keys come back as null and replace any values set before init.
            this.extId = settings.getString("extId", null);
            this.extCode = settings.getString("extCode", null);
            this.msisdn = settings.getString("msisdn", null);
            this.imsi = settings.getString("imsi", null);
        }
    }

    /**
     * Calling init again builds a new bus and new services. Subscribers registered earlier through
     * registerForEvents stay on the old bus.
     */
    public void init(Context appContext, String apiKey) {
        mBus = EventBus.builder().build();
        mBus.register(this);

        // Only the application context is kept, so the singleton does not hold on to an Activity.
        this.appContext = appContext.getApplicationContext();
        loadUserInfo();

        vfApiClient = new VFApiClient(apiKey);
        beaconProvider = new VFApiBeaconProvider(vfApiClient);

        this.apiKey = apiKey;
        bis = new BeaconIdentificationService(mBus, beaconProvider);
        ips = new IndoorPositioningService(mBus, new EnergyBasedPositioningAdapter());
        vodafoneGeofenceManager = new VodafoneGeofenceManager(appContext.getApplicationContext(), vfApiClient);
        playGeofenceManager = new PlayGeofenceManager(appContext.getApplicationContext());

        startGeofencing();
    }

    public void registerForEvents(Object subscriber) {
        mBus.register(subscriber);
    }

    /**
     * Receives IndoorLocation events posted on mBus, to which init subscribes this object, and
     * ignores them.
     */
    public void onEvent(IndoorLocation userLocation) {
    }

    public Context getAppContext() {
        return appContext;
    }

    public void startIndoorPositioning() {
        // Each call makes a new service; one still running from an earlier start is stopped first.
        if (bms != null) {
            bms.stop();
        }
        bms = new BeaconMonitoringService(mBus);
        bms.init(appContext);
        bms.start();
    }

    /**
     * Requires a service started by startIndoorPositioning, since bms is null otherwise.
     */
    public void stopIndoorPositioning() {
        bms.stop();
        bms = null;
    }

    /**
     * Both managers must exist, so this works only after init, which also calls it once.
     */
    public void startGeofencing() {
        vodafoneGeofenceManager.startMonitoring();
        playGeofenceManager.startMonitoring();
    }

    public void stopGeofencing() {
        vodafoneGeofenceManager.stopMonitoring();
        playGeofenceManager.stopMonitoring();
    }

    public PlayGeofenceManager getPlayGeofenceManager() {
        return playGeofenceManager;
    }

    public VodafoneGeofenceManager getVodafoneGeofenceManager() {
        return vodafoneGeofenceManager;
    }
}
