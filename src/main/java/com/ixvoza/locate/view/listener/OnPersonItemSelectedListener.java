/*
 * Reports a Person being ticked or unticked, with the new tick state.
 */
package com.ixvoza.locate.view.listener;

import com.ixvoza.locate.pojo.Person;

public interface OnPersonItemSelectedListener {
    void onPersonItemSelected(Person person, boolean isChecked);
}
