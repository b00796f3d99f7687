package com.alberex.managers;

import com.alberex.AlbeRex;
import com.alberex.gui.menus.ShardMenu;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Opens menus for other parts, and receives from GuiListener the inventory events whose top
 * inventory is not a GuiHolder.
 * <p>
 * Those are ordinary inventories (chests, the player's own, the Wealth gem's bare pocket), which
 * are left alone, and the closing of a ShardSpinAnimation (its clicks and drags are cancelled by
 * GuiListener itself). A spin closed early is left running too: it still grants its gem when it
 * ends, and stopping it would lose the gem.
 */
public class GuiManager {

    private final AlbeRex plugin;

    public GuiManager(@NotNull AlbeRex plugin) {
        this.plugin = plugin;
    }

    /** The first-join gem selection menu. */
    public void openShardMenu(@NotNull Player player) {
        // SELECT mode has no target player, unlike the admin give menu.
        new ShardMenu(plugin, player, ShardMenu.Mode.SELECT).open();
    }

    /**
     * Left empty on purpose, so clicks in ordinary inventories go through unchanged.
     */
    public void handleClick(@NotNull InventoryClickEvent event) {
        // Ordinary inventory: nothing to do.
    }

    public void handleDrag(@NotNull InventoryDragEvent event) {
        // Ordinary inventory: nothing to do.
    }

    public void handleClose(@NotNull InventoryCloseEvent event) {
        // Ordinary inventory or a spin closed early: nothing to do.
    }
}
