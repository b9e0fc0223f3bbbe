package com.ixvoza.locate;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ixvoza.locate.common.Constants;
import com.ixvoza.locate.common.PrefManager;
import com.ixvoza.locate.pojo.User;
import com.ixvoza.locate.view.entrance.EntranceAct;
import com.ixvoza.locationsdk.LocationSDK;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * The process singleton: the shared request queue and what the login answer set for this session
 * (user, feature flags, safety status, unread counts). These live in memory only.
 */
public class VLApp extends Application {

    private static VLApp instance;

    private RequestQueue requestQueue;

    private User user;
    private boolean showPanicButton;
    private boolean sendSafetyRequest;
    private int currentSafetyStatus = -1;
    private int inboxMessageCount;
    private int requestMessageCount;

    /**
     * Number of the app's screens now resumed; BaseAct counts it up in onResume and down in
     * onPause.
     */
    private int resumedScreenCount;
    private boolean locationSDKStarted;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static VLApp getInstance() {
        return instance;
    }

    private RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        addToRequestQueue(request);
    }

    /**
     * Each request waits Constants.SOCKET_TIMEOUT for an answer and is not sent a second time.
     */
    public <T> void addToRequestQueue(Request<T> request) {
        request.setRetryPolicy(new DefaultRetryPolicy(Constants.SOCKET_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(request);
    }

    /**
     * Formats epoch milliseconds for lists, pin titles and the report sheet, e.g. "05.03.2024 14:07".
     */
    public String getDate(long time) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(time));
    }

    /**
     * Applies the language code of the login answer (e.g. "en", "tr") to the app's resources.
     */
    public void setLanguage(String languageCode) {
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Configuration configuration = getResources().getConfiguration();
        configuration.setLocale(locale);
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }

    /**
     * Ends the session: clears it and everything the login set, cancels every queued request and
     * opens the login screen as a new task.
     */
    public void logout(Activity activity) {
        PrefManager.logOut(activity);
        LocationSDK.getInstance().deleteUserInfo();
        user = null;
        showPanicButton = false;
        sendSafetyRequest = false;
        currentSafetyStatus = -1;
        inboxMessageCount = 0;
        requestMessageCount = 0;
        setBadge(activity, 0);
        getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });

        Intent intent = new Intent(activity, EntranceAct.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Starts the location SDK the first time it is called and gives it the signed-in user's
     * msisdn on every call, so a later login updates it.
     */
    public void startLocationSDK() {
        if (!locationSDKStarted) {
            LocationSDK.getInstance().init(this, Constants.LOCATION_SDK_API_KEY);
            locationSDKStarted = true;
        }
        if (user != null)
            LocationSDK.getInstance().setUserInfo(null, null, user.getMsisdn(), null);
    }

    /**
     * Sets the count on the launcher icon's badge, where the launcher supports one.
     */
    public static void setBadge(Context context, int count) {
        ShortcutBadger.applyCount(context, count);
    }

    public void setScreenResumed(boolean resumed) {
        resumedScreenCount += resumed ? 1 : -1;
    }

    /**
     * True while one of the app's screens is in front.
     */
    public boolean isActive() {
        return resumedScreenCount > 0;
    }

    public User getCurrentUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public boolean isShowPanicButton() {
        return showPanicButton;
    }

    public void setShowPanicButton(boolean showPanicButton) {
        this.showPanicButton = showPanicButton;
    }

    public boolean isSendSafetyRequest() {
        return sendSafetyRequest;
    }

    public void setSendSafetyRequest(boolean sendSafetyRequest) {
        this.sendSafetyRequest = sendSafetyRequest;
    }

    public int getCurrentSafetyStatus() {
        return currentSafetyStatus;
    }

    public void setCurrentSafetyStatus(int currentSafetyStatus) {
        this.currentSafetyStatus = currentSafetyStatus;
    }

    public int getInboxMessageCount() {
        return inboxMessageCount;
    }

    public void setInboxMessageCount(int inboxMessageCount) {
        this.inboxMessageCount = inboxMessageCount;
    }

    public int getRequestMessageCount() {
        return requestMessageCount;
    }

    public void setRequestMessageCount(int requestMessageCount) {
        this.requestMessageCount = requestMessageCount;
    }

    public int getTotalMessageCount() {
        return inboxMessageCount + requestMessageCount;
    }
}
