/*
 * Abstract base that gives list items an integer view type. Subclasses return one of these
 * constants from getType.
 */
package com.ixvoza.locate.pojo;

public abstract class ItemType {

    public static final int TYPE_USER = 0;
    public static final int TYPE_ASSET_USER = 1;
    public static final int TYPE_PLACE = 3;
    public static final int TYPE_CURRENT_USER = 4;
    public static final int TYPE_PICKED_LOCATION = 5;

    public abstract int getType();
}
