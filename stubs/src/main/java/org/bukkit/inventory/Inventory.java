// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    InventoryHolder getHolder();

    int getSize();

    InventoryType getType();

    Component title();

    // Live list: whoever opens or closes a view of this inventory adds or removes the viewer.
    List<HumanEntity> getViewers();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    HashMap<Integer, ItemStack> removeItem(ItemStack... items);

    boolean containsAtLeast(ItemStack item, int amount);

    ItemStack[] getContents();

    void clear();

    boolean isEmpty();
}
