// Stands in for Google Play services' GoogleApiClient (play-services-base). There is no Play
// services process here: the client is connected at once and only carries the application context
// to the stand-in location host (com.google.android.gms.location.LocationHost).
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    private final Context context;

    GoogleApiClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    /** Nothing to reach: the stand-in host runs in this process. */
    public void connect() {
    }

    public ConnectionResult blockingConnect() {
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    /** Requests made through the client outlive it, as with Play services. */
    public void disconnect() {
    }

    public static final class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }
}
