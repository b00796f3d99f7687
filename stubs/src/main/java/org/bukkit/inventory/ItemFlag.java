// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ATTRIBUTES, HIDE_ADDITIONAL_TOOLTIP
}
