/*
 * Responds to an instance ID token refresh by fetching the current token and discarding the
 * returned value.
 */
package com.ixvoza.locate.notification;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class VLFirebaseInstanceIDService extends FirebaseInstanceIdService {



    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        FirebaseInstanceId.getInstance().getToken();



    }
}
