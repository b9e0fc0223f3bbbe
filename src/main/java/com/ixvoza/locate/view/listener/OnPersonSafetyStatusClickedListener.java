/*
 * Callback that passes on the PersonSafetyStatus whose item was clicked.
 */
package com.ixvoza.locate.view.listener;

import com.ixvoza.locate.pojo.PersonSafetyStatus;

public interface OnPersonSafetyStatusClickedListener {
    void onPersonSafetyStatusClicked(PersonSafetyStatus personSafetyStatus);
}
