/*
 * Gives the entrance screens one way to finish signing in. It stores the session ID in preferences
 * and the user on the app singleton, then opens MainAct as the root of a new task and closes the
 * current screen. Both goToMain overloads do this; the second also forwards a notification
 * reference value and a message ID when they are non-empty.
 */
package com.ixvoza.locate.view.entrance;

import android.content.Intent;

import com.ixvoza.locate.VLApp;
import com.ixvoza.locate.common.Constants;
import com.ixvoza.locate.common.PrefManager;
import com.ixvoza.locate.common.TextUtil;
import com.ixvoza.locate.pojo.User;
import com.ixvoza.locate.view.BaseAct;
import com.ixvoza.locate.view.main.MainAct;

public class BaseActEntrance extends BaseAct {

    public void goToMain(int safetyStatus, User user, String sessionID) {
        saveUserAndSessionID(user, sessionID);

        Intent intent = new Intent(this, MainAct.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the current task, so Back
        // from MainAct cannot return to the entrance screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The dialog flag is true only when safetyStatus equals SAFETY_STATUS_PENDING; any other
        // value gives false.
        intent.putExtra(Constants.IK_SHOW_SAFETY_STATUS_DIALOG, safetyStatus == Constants.SAFETY_STATUS_PENDING);
        startActivity(intent);
        finish();
    }

    public void goToMain(int safetyStatus, User user, String sessionID, String notificationReferanceValue, String messageID) {
        saveUserAndSessionID(user, sessionID);

        Intent intent = new Intent(this, MainAct.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(Constants.IK_SHOW_SAFETY_STATUS_DIALOG, safetyStatus == Constants.SAFETY_STATUS_PENDING);

        if (TextUtil.isTextValid(notificationReferanceValue)) {
            intent.putExtra(Constants.IK_NOTIFICATION_REFERANCE_VALUE, notificationReferanceValue);
        }

        if (TextUtil.isTextValid(messageID)) {
            intent.putExtra(Constants.IK_MESSAGE_ID, messageID);
        }

        startActivity(intent);
        finish();
    }

    /**
     * Runs before startActivity in both overloads, so the session ID and user are already stored
     * when MainAct starts.
     */
    private void saveUserAndSessionID(User user, String sessionID) {
        PrefManager.setSessionID(this, sessionID);
        VLApp.getInstance().setUser(user);
    }
}
