// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
