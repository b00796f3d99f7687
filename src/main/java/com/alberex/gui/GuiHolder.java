package com.alberex.gui;

import com.alberex.AlbeRex;
import com.alberex.utils.ComponentUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the plug-in's menus. The inventory is created with this object as its holder, which is
 * how GuiListener finds the menu. Subclasses fill it in initialize(), which runs from open() and
 * refresh(), never from the constructor, so their own fields are set by then.
 * <p>
 * Clicks in the menu are cancelled unless the allow flags permit them; a slot with a click
 * handler, or holding one of the menu's own items (made by the create helpers), is never moved.
 * Clicks in the player's own inventory are cancelled unless allowPlayerInventoryClick is set.
 */
public abstract class GuiHolder implements InventoryHolder {

    protected final AlbeRex plugin;
    protected final Player player;
    protected final Inventory inventory;

    protected boolean allowPlayerInventoryClick = false;
    protected boolean allowItemTake = false;
    protected boolean allowItemPlace = false;

    /**
     * Keyed by raw slot, which for the menu's own inventory equals the inventory index.
     */
    private final Map<Integer, Consumer<InventoryClickEvent>> clickHandlers = new HashMap<>();
    /**
     * Slots whose item may never be moved: those with a handler, and those holding an item from a
     * create helper.
     */
    private final Set<Integer> fixedSlots = new HashSet<>();
    /** Items made by the create helpers since the last build, compared by identity. */
    private final Set<ItemStack> madeItems = Collections.newSetFromMap(new IdentityHashMap<>());

    protected GuiHolder(@NotNull AlbeRex plugin, @NotNull Player player, @NotNull String title, int rows) {
        this.plugin = plugin;
        this.player = player;
        // Chest-style sizes are multiples of 9, so 3 rows gives 27 slots. The holder is this
        // object, which is how GuiListener recognises the menu.
        this.inventory = Bukkit.createInventory(this, rows * 9, ComponentUtils.colorize(title));
    }

    /** Fills the inventory; runs on open() and on every refresh(). */
    protected abstract void initialize();

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }

    /** Builds the contents and opens the menu for the player. */
    public void open() {
        // Built before opening so the player never sees an empty or stale menu.
        build();
        player.openInventory(inventory);
    }

    /** Clears all items and click handlers, then runs initialize() again. */
    protected void refresh() {
        build();
    }

    private void build() {
        // Everything is cleared before initialize() registers again. Leftover handlers or fixed
        // slots from the last build would otherwise apply to whatever now sits in those slots.
        inventory.clear();
        clickHandlers.clear();
        fixedSlots.clear();
        madeItems.clear();
        initialize();
    }

    /** Closes the menu if it is what the player is looking at. */
    protected void close() {
        // Only closes when this menu is the top inventory, so a different inventory opened since
        // then is left alone.
        if (player.getOpenInventory().getTopInventory().getHolder() == this) {
            player.closeInventory();
        }
    }

    // ==================== EVENTS ====================

    public void handleClick(@NotNull InventoryClickEvent event) {
        int raw = event.getRawSlot();
        if (raw < 0) return; // outside the window
        if (raw >= inventory.getSize()) {
            // The player's own inventory: a shift-click would move the item into the menu, and a
            // double-click may gather items out of it.
            if (!allowPlayerInventoryClick
                    || (event.isShiftClick() && !allowItemPlace)
                    || (event.getClick() == ClickType.DOUBLE_CLICK && !allowItemTake)) {
                event.setCancelled(true);
            }
            // Past this point only the menu's own slots are considered.
            return;
        }

        Consumer<InventoryClickEvent> handler = clickHandlers.get(raw);
        if (handler != null || fixedSlots.contains(raw)) {
            // Cancelled before the handler runs. A handler that wants the click to go through has
            // to uncancel it.
            event.setCancelled(true);
            if (handler != null) handler.accept(event);
            return;
        }
        // A click with an item on the cursor onto an occupied slot is both taking and placing, so
        // it needs both flags.
        boolean taking = !isEmpty(event.getCurrentItem());
        // Number keys and the off-hand key may swap an item in.
        boolean placing = !isEmpty(event.getCursor())
                || event.getClick() == ClickType.NUMBER_KEY || event.getClick() == ClickType.SWAP_OFFHAND;
        if ((taking && !allowItemTake) || (placing && !allowItemPlace)) {
            event.setCancelled(true);
        }
    }

    public void handleDrag(@NotNull InventoryDragEvent event) {
        for (int raw : event.getRawSlots()) {
            boolean inMenu = raw < inventory.getSize();
            if (inMenu ? !allowItemPlace || fixedSlots.contains(raw) || clickHandlers.containsKey(raw)
                    : !allowPlayerInventoryClick) {
                // One forbidden slot cancels the whole drag. Menu slots follow allowItemPlace and
                // the fixed slots, while player slots follow allowPlayerInventoryClick.
                event.setCancelled(true);
                return;
            }
        }
    }

    public void handleClose(@NotNull InventoryCloseEvent event) {
        onClose(event);
    }

    /** Called when the menu is closed; does nothing unless overridden. */
    protected void onClose(@NotNull InventoryCloseEvent event) {
    }

    private static boolean isEmpty(@Nullable ItemStack item) {
        // A stack with an amount of zero or less counts as empty.
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0;
    }

    // ==================== CONTENTS ====================

    /** Puts an item without a click handler; one made by a create helper stays fixed. */
    protected void setItem(int slot, @Nullable ItemStack item) {
        inventory.setItem(slot, item);
        clickHandlers.remove(slot);
        // Compared by identity, so only the exact instance a create helper returned fixes the
        // slot. A clone or an equal stack does not.
        if (item != null && madeItems.contains(item)) {
            fixedSlots.add(slot);
        } else {
            fixedSlots.remove(slot);
        }
    }

    /** Puts an item that runs the handler when clicked; it cannot be taken. */
    protected void setItem(int slot, @Nullable ItemStack item, @NotNull Consumer<InventoryClickEvent> onClick) {
        // The plain setItem removes any earlier handler, then this one is registered. The slot is
        // fixed whatever item it holds.
        setItem(slot, item);
        clickHandlers.put(slot, onClick);
        fixedSlots.add(slot);
    }

    /** Fills the outer ring of the inventory. */
    protected void fillBorder(@NotNull Material material) {
        int size = inventory.getSize();
        for (int slot = 0; slot < size; slot++) {
            // Example with 5 rows (45 slots): the top row is 0-8 and the bottom row is 36-44.
            // Slots 9, 17, 18, 26 and so on form the sides.
            int column = slot % 9;
            if (slot < 9 || slot >= size - 9 || column == 0 || column == 8) {
                // A new filler per slot, each recorded in madeItems, so every border slot is
                // fixed.
                setItem(slot, createFiller(material));
            }
        }
    }

    /** Fills only empty slots. */
    protected void fillEmpty(@NotNull Material material) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            // Only slots empty at the time of the call are filled, so this belongs after the real
            // contents are placed.
            if (isEmpty(inventory.getItem(slot))) {
                setItem(slot, createFiller(material));
            }
        }
    }

    /** An item with a non-italic name and lore (lines that set italic themselves keep it). */
    @NotNull
    protected ItemStack createItem(@NotNull Material material, @NotNull Component name, @NotNull List<Component> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(name.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
            List<Component> lines = new ArrayList<>();
            for (Component line : lore) {
                lines.add(line.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
            }
            // An empty lore list is stored as no lore at all.
            meta.lore(lines.isEmpty() ? null : lines);
            item.setItemMeta(meta);
        }
        // Recorded even when there is no meta, so the item still fixes its slot.
        madeItems.add(item);
        return item;
    }

    @NotNull
    protected ItemStack createItem(@NotNull Material material, @NotNull String name, @NotNull NamedTextColor color) {
        return createItem(material, Component.text(name).color(color), List.of());
    }

    @NotNull
    protected ItemStack createFiller(@NotNull Material material) {
        return createItem(material, Component.text(" "), List.of());
    }

    @NotNull
    protected ItemStack createCloseButton() {
        return createItem(Material.BARRIER, Component.text("Close").color(NamedTextColor.RED),
                List.of(Component.text("Click to close").color(NamedTextColor.GRAY)));
    }

    @NotNull
    protected ItemStack createConfirmButton() {
        return createItem(Material.LIME_CONCRETE, Component.text("Confirm").color(NamedTextColor.GREEN),
                List.of(Component.text("Click to confirm").color(NamedTextColor.GRAY)));
    }

    @NotNull
    protected ItemStack createCancelButton() {
        return createItem(Material.RED_CONCRETE, Component.text("Cancel").color(NamedTextColor.RED),
                List.of(Component.text("Click to cancel").color(NamedTextColor.GRAY)));
    }

    // ==================== SOUNDS ====================

    protected void playClickSound() {
        playSound(Sound.UI_BUTTON_CLICK, 1.0f);
    }

    protected void playErrorSound() {
        playSound(Sound.ENTITY_VILLAGER_NO, 1.0f);
    }

    protected void playSuccessSound() {
        playSound(Sound.ENTITY_PLAYER_LEVELUP, 1.2f);
    }

    private void playSound(@NotNull Sound sound, float pitch) {
        if (plugin.getConfigManager().areSoundsEnabled()) {
            // Played at the player's location at half volume, and only this player hears it.
            player.playSound(player.getLocation(), sound, 0.5f, pitch);
        }
    }
}
