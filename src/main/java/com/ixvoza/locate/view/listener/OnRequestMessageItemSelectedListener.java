/*
 * Hands over a chosen RequestMessage; its method name matches OnMessageItemSelectedListener's, so
 * one class can implement both as overloads.
 */
package com.ixvoza.locate.view.listener;

import com.ixvoza.locate.pojo.RequestMessage;

public interface OnRequestMessageItemSelectedListener {
    void onMessageItemSelected(RequestMessage requestMessage);
}
