package com.ixvoza.locate.view.entrance;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.ixvoza.locate.VLApp;
import com.ixvoza.locate.common.Constants;
import com.ixvoza.locate.common.PrefManager;
import com.ixvoza.locate.common.TextUtil;
import com.ixvoza.locate.pojo.User;

/**
 * Launcher and notification tap target: without a saved session or known user it opens login,
 * otherwise main, passing on the notification's reference value and message id.
 */
public class SplashAct extends BaseActEntrance {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String sessionID = PrefManager.getSessionID(this);
        User user = VLApp.getInstance().getCurrentUser();

        if (!TextUtil.isTextValid(sessionID) || user == null) {
            startActivity(new Intent(this, EntranceAct.class));
            finish();
        } else {
            // The saved session is Base64 encoded and goToMain encodes it again, so the raw value
            // is passed.
            String rawSessionID = new String(Base64.decode(sessionID, Base64.URL_SAFE | Base64.NO_WRAP));
            goToMain(VLApp.getInstance().getCurrentSafetyStatus(), user, rawSessionID,
                    getIntent().getStringExtra(Constants.IK_NOTIFICATION_REFERANCE_VALUE),
                    getIntent().getStringExtra(Constants.IK_MESSAGE_ID));
        }
    }
}
