package com.alberex.listeners;

import com.alberex.AlbeRex;
import com.alberex.gui.GuiHolder;
import com.alberex.gui.animations.ShardSpinAnimation;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/**
 * Central listener for all GUI inventory events.
 * <p>
 * Forwards click, drag and close events to the appropriate handler.
 * If the top inventory belongs to a {@link GuiHolder}, the event is
 * delegated to that holder. Otherwise, the event is forwarded to
 * the GuiManager.
 * </p>
 */
public class GuiListener implements Listener {

    private final AlbeRex plugin;

    /**
     * @param plugin the main plugin instance
     */
    public GuiListener(@NotNull AlbeRex plugin) {
        this.plugin = plugin;
    }

    /**
     * Handle inventory clicks. Forwards to the appropriate GUI handler.
     *
     * @param event the inventory click event
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        // Non-player viewers are ignored, so their clicks reach no GUI handler.
        if (!(event.getWhoClicked() instanceof Player)) return;

        Inventory topInventory = event.getView().getTopInventory();
        InventoryHolder holder = topInventory.getHolder();

        // GUI holders are checked before the animation, and anything else goes to the GuiManager,
        // which must ignore ordinary inventories itself.
        if (holder instanceof GuiHolder guiHolder) {
            guiHolder.handleClick(event);
        } else if (holder instanceof ShardSpinAnimation) {
            // Cancel all interactions during the shard spin animation
            event.setCancelled(true);
        } else {
            // Forward to GuiManager
            plugin.getGuiManager().handleClick(event);
        }
    }

    /**
     * Handle inventory drags. Forwards to the appropriate GUI handler.
     *
     * @param event the inventory drag event
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;

        Inventory topInventory = event.getView().getTopInventory();
        InventoryHolder holder = topInventory.getHolder();

        if (holder instanceof GuiHolder guiHolder) {
            guiHolder.handleDrag(event);
        } else if (holder instanceof ShardSpinAnimation) {
            // Cancel all interactions during the shard spin animation
            event.setCancelled(true);
        } else {
            plugin.getGuiManager().handleDrag(event);
        }
    }

    /**
     * Handle inventory close. Forwards to the appropriate GUI handler.
     *
     * @param event the inventory close event
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onInventoryClose(InventoryCloseEvent event) {
        // Close has no animation branch, so closing during a spin goes to the GuiManager.
        if (!(event.getPlayer() instanceof Player)) return;

        Inventory topInventory = event.getView().getTopInventory();
        InventoryHolder holder = topInventory.getHolder();

        if (holder instanceof GuiHolder guiHolder) {
            guiHolder.handleClose(event);
        } else {
            plugin.getGuiManager().handleClose(event);
        }
    }

    /**
     * Auto-discover crafting recipes when a player opens a workbench.
     *
     * @param event the inventory open event
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        // Runs at LOW priority and fires even if a later listener cancels the open.
        if (event.getInventory().getType() == InventoryType.WORKBENCH) {
            plugin.getItemManager().discoverRecipes(player);
        }
    }

    /**
     * Prevent automated item transfers (e.g. hoppers) into/out of plugin GUIs.
     *
     * @param event the inventory move item event
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryMoveItem(InventoryMoveItemEvent event) {
        // Either side being a GuiHolder blocks the move, so hoppers can neither fill nor drain a
        // plugin GUI.
        if (event.getDestination().getHolder() instanceof GuiHolder
                || event.getSource().getHolder() instanceof GuiHolder) {
            event.setCancelled(true);
        }
    }
}
