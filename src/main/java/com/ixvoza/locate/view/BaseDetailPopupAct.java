package com.ixvoza.locate.view;

/**
 * Base of the detail screens shown as a popup over the previous screen; the popup look comes from
 * the AppTheme.Popup theme these activities get in the manifest.
 */
public class BaseDetailPopupAct extends BaseAct {
}
