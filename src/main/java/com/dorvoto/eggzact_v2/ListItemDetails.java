package com.dorvoto.eggzact_v2;

/**
 * One row of the device list: its icon, the device's name and its status text.
 */
public class ListItemDetails {
    int icon;
    String from;
    /**
     * Status text; MainActivity.setStatus overwrites it as the link's state changes.
     */
    String sub;

    ListItemDetails(int icon, String from, String sub) {
        this.icon = icon;
        this.from = from;
        this.sub = sub;
    }
}
