/*
 * Callback through which a list hands over the Message the user picked.
 */
package com.ixvoza.locate.view.listener;

import com.ixvoza.locate.pojo.Message;

public interface OnMessageItemSelectedListener {
    void onMessageItemSelected(Message message);
}
