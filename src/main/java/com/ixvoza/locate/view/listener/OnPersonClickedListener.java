/*
 * Callback that passes on the Person whose list item was clicked.
 */
package com.ixvoza.locate.view.listener;

import com.ixvoza.locate.pojo.Person;

public interface OnPersonClickedListener {
    void onPersonItemClicked(Person person);
}
