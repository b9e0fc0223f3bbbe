/*
 * Reports a PersonSafetyStatus being selected or deselected, with the new selection state.
 */
package com.ixvoza.locate.view.listener;

import com.ixvoza.locate.pojo.PersonSafetyStatus;

public interface OnPersonSafetyStatusSelectedListener {
    void onPersonSafetyStatusSelected(PersonSafetyStatus personSafetyStatus, boolean isSelected);
}
