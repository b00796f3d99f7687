package com.alberex.managers;

import com.alberex.AlbeRex;
import com.alberex.items.CustomItem;
import com.alberex.items.EnergyBottle;
import com.alberex.utils.PDCUtils;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manager for custom items
 * Handles registration and management of all custom items
 */
public class CustomItemManager {

    private final AlbeRex plugin;
    /**
     * Keyed by item ID, and registering an item with an ID that is already present replaces the
     * earlier one.
     */
    private final Map<String, CustomItem> customItems;

    public CustomItemManager(@NotNull AlbeRex plugin) {
        this.plugin = plugin;
        this.customItems = new HashMap<>();

        // Register all custom items
        registerItems();
    }

    /**
     * Register all custom items in the system
     */
    private void registerItems() {
        // Register Energy Bottle variants (+1, +2, +5)
        registerItem(EnergyBottle.createBottle(plugin, 1));
        registerItem(EnergyBottle.createBottle(plugin, 2));
        registerItem(EnergyBottle.createBottle(plugin, 5));

        // Logged after registration, so the count reflects distinct IDs. The per-item lines come
        // from registerItem, just above this header.
        plugin.getLogger().info("Registered " + customItems.size() + " custom items:");
    }

    /**
     * Register a custom item
     * 
     * @param item The custom item to register
     */
    public void registerItem(@NotNull CustomItem item) {
        customItems.put(item.getItemId(), item);
        plugin.getLogger().info("  - " + item.getItemId());
    }

    /**
     * Get a custom item by its ID
     * 
     * @param id The item ID
     * @return The CustomItem, or null if not found
     */
    @Nullable
    public CustomItem getCustomItem(@NotNull String id) {
        return customItems.get(id);
    }

    /**
     * Get a custom item from an ItemStack
     * Checks the item's PDC to determine if it's a custom item
     * 
     * @param item The ItemStack to check
     * @return The CustomItem, or null if not a custom item
     */
    @Nullable
    public CustomItem getCustomItem(@Nullable ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }

        ItemMeta meta = item.getItemMeta();
        // Only items whose PDC marks them as custom are looked up. A marked item whose stored type
        // is missing, or not registered, still returns null.
        if (meta == null || !PDCUtils.isCustomItem(meta)) {
            return null;
        }

        String type = PDCUtils.getCustomItemType(meta);
        return type != null ? customItems.get(type) : null;
    }

    /**
     * Check if an ItemStack is a custom item
     * 
     * @param item The ItemStack to check
     * @return true if it's a custom item
     */
    public boolean isCustomItem(@Nullable ItemStack item) {
        // True only when the stored type matches a registered ID, not just when the PDC marker is
        // present.
        return getCustomItem(item) != null;
    }

    /**
     * Give a custom item to a player
     * 
     * @param player The player to give the item to
     * @param itemId The custom item ID
     */
    public void giveItem(@NotNull Player player, @NotNull String itemId) {
        giveItem(player, itemId, 1);
    }

    /**
     * Give a custom item to a player with specific amount
     * 
     * @param player The player to give the item to
     * @param itemId The custom item ID
     * @param amount The amount to give
     */
    public void giveItem(@NotNull Player player, @NotNull String itemId, int amount) {
        CustomItem customItem = getCustomItem(itemId);
        // An unknown ID is logged and reported to the player, and nothing is given.
        if (customItem == null) {
            plugin.getLogger().warning("Tried to give unknown custom item: " + itemId);
            player.sendMessage("§cUnknown item: " + itemId);
            return;
        }

        ItemStack item = customItem.createItem(amount);
        // No check is made on the result of addItem, so it is not reported if the inventory cannot
        // hold the whole stack.
        player.getInventory().addItem(item);

        player.sendMessage("§aYou received §f" + amount + "x §r" + customItem.getDisplayName());
    }

    /**
     * Get all registered custom items
     * 
     * @return Map of item IDs to CustomItem instances
     */
    @NotNull
    public Map<String, CustomItem> getAllCustomItems() {
        // Returns a copy, so callers cannot add or remove registrations through it.
        return new HashMap<>(customItems);
    }

    /**
     * Check if a custom item exists
     * 
     * @param itemId The item ID to check
     * @return true if the item is registered
     */
    public boolean hasCustomItem(@NotNull String itemId) {
        return customItems.containsKey(itemId);
    }
}
