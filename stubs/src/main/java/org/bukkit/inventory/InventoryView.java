// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

// Raw slots: the top inventory first, then the player's inventory. Below a chest-like top come storage slots
// 9-35 and then the hotbar 0-8; below the player's own crafting grid come helmet..boots (39..36),
// 9-35, the hotbar 0-8 and the off hand 40.
public class InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;
    private final Component title;
    private ItemStack cursor;

    public InventoryView(Inventory top, Inventory bottom, HumanEntity player, Component title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public InventoryType getType() {
        return top.getType();
    }

    public Component title() {
        return title;
    }

    public ItemStack getCursor() {
        return cursor == null || cursor.isEmpty() ? null : cursor;
    }

    public void setCursor(ItemStack item) {
        cursor = item;
    }

    private boolean craftingView() {
        return top.getType() == InventoryType.CRAFTING && bottom instanceof PlayerInventory;
    }

    public int countSlots() {
        return top.getSize() + (craftingView() ? 41 : bottom instanceof PlayerInventory ? 36 : bottom.getSize());
    }

    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : bottom;
    }

    public int convertSlot(int rawSlot) {
        int r = rawSlot - top.getSize();
        if (r < 0 || rawSlot >= countSlots() || !(bottom instanceof PlayerInventory)) {
            return r < 0 ? rawSlot : r;
        }
        if (craftingView()) {
            return r < 4 ? 39 - r : r < 31 ? r + 5 : r < 40 ? r - 31 : PlayerInventory.OFF_HAND_SLOT;
        }
        return r < 27 ? r + 9 : r - 27;
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inv = getInventory(rawSlot);
        return inv == null ? null : inv.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        Inventory inv = getInventory(rawSlot);
        if (inv != null) {
            inv.setItem(convertSlot(rawSlot), item);
        }
    }
}
