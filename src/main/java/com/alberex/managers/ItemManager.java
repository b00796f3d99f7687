package com.alberex.managers;

import com.alberex.AlbeRex;
import com.alberex.gems.GemType;
import com.alberex.items.CustomItem;
import com.alberex.items.CustomRecipes;
import com.alberex.items.EnergyBottle;
import com.alberex.items.GemShardItem;
import com.alberex.items.PolisherItem;
import com.alberex.items.ReparationPedestal;
import com.alberex.items.ReparationShardItem;
import com.alberex.items.TraderItem;
import com.alberex.items.UpgraderItem;
import com.alberex.items.WithdrawShardItem;
import com.alberex.utils.ComponentUtils;
import com.alberex.utils.PDCUtils;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.CustomModelData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manager for custom items
 * Handles registration and management of all custom items
 */
public class ItemManager {

    private final AlbeRex plugin;
    /**
     * Keyed by item ID, and registering an item with an ID that is already present replaces the
     * earlier one.
     */
    private final Map<String, CustomItem> customItems;
    private final CustomRecipes recipes;

    public ItemManager(@NotNull AlbeRex plugin) {
        this.plugin = plugin;
        this.customItems = new HashMap<>();
        this.recipes = new CustomRecipes(plugin);

        // Register all custom items
        registerItems();
    }

    /**
     * Register all custom items in the system
     */
    private void registerItems() {
        // Register Energy Bottle variants (+1, +2, +5)
        registerItem(EnergyBottle.createBottle(plugin, 1));
        // createEnergyBottle looks these up as "energy_bottle_<amount>", so only 1, 2 and 5
        // resolve.
        registerItem(EnergyBottle.createBottle(plugin, 2));
        registerItem(EnergyBottle.createBottle(plugin, 5));
        for (GemType type : GemType.values()) {
            // One shard per gem type, so a new GemType gets its shard here without further
            // changes.
            registerItem(new GemShardItem(plugin, type));
        }
        registerItem(new UpgraderItem(plugin));
        registerItem(new PolisherItem(plugin));
        registerItem(new TraderItem(plugin));
        registerItem(new ReparationShardItem(plugin));
        registerItem(new WithdrawShardItem(plugin));
        registerItem(new ReparationPedestal(plugin));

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
        // Logged on every call, a replaced duplicate included, so the list can show an ID twice
        // while the count does not.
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
        // An exact, case-sensitive lookup.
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
        // A stack with no meta cannot carry the PDC marker, so it is never custom.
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
            // Uses legacy section-sign colour codes, unlike the Component messages in the
            // commands.
            player.sendMessage("§cUnknown item: " + itemId);
            return;
        }

        ItemStack item = customItem.createItem(amount);
        // No check is made on the result of addItem, so it is not reported if the inventory cannot
        // hold the whole stack.
        player.getInventory().addItem(item);

        // Reports the amount asked for, even if part of it did not fit.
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

    @Nullable
    public CustomItem getItemFromStack(@Nullable ItemStack item) {
        // The same lookup as getCustomItem(ItemStack).
        return getCustomItem(item);
    }

    /** Runs the item's onUse; false when the stack is not a registered item. */
    public boolean handleItemUse(@NotNull Player player, @NotNull ItemStack item) {
        CustomItem customItem = getCustomItem(item);
        // The item's onUse decides the result, so false can also mean the item chose not to act.
        return customItem != null && customItem.onUse(player, item);
    }

    public boolean isItem(@Nullable ItemStack item, @NotNull String itemId) {
        CustomItem customItem = getCustomItem(itemId);
        // An unknown ID gives false rather than an error.
        return customItem != null && customItem.isThisItem(item);
    }

    /** The registered bottle for +1, +2 or +5 energy; null for any other amount. */
    @Nullable
    public ItemStack createEnergyBottle(int energyAmount) {
        CustomItem bottle = getCustomItem("energy_bottle_" + energyAmount);
        // createItem() with no amount, so the size comes from the item's own default.
        return bottle != null ? bottle.createItem() : null;
    }

    public void registerRecipes() {
        recipes.registerAll();
    }

    public void discoverRecipes(@NotNull Player player) {
        recipes.discoverRecipes(player);
    }

    /** The physical gem: icon material, configured name and description, and the physical_gem tag. */
    @NotNull
    public ItemStack createPhysicalGemItem(@NotNull GemType type) {
        ConfigManager config = plugin.getConfigManager();
        ItemStack item = new ItemStack(type.getIconMaterial());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Config strings are colorized and italic is forced off for both the name and the
            // lore.
            meta.displayName(ComponentUtils.colorize(config.getGemDisplayName(type)).decoration(TextDecoration.ITALIC, false));
            meta.lore(List.of(ComponentUtils.colorize("&7" + config.getGemDescription(type)).decoration(TextDecoration.ITALIC, false)));
            // Stores the enum constant name. hasPhysicalGem compares it ignoring case.
            PDCUtils.setString(meta, "physical_gem", type.name());
            item.setItemMeta(meta);
        }
        applyGemTexture(item, type);
        return item;
    }

    /** True when any slot, hands and armour included, holds the physical gem of this type. */
    public boolean hasPhysicalGem(@NotNull Player player, @NotNull GemType type) {
        // An existence check, so a slot that shows up in more than one of these lists does no
        // harm.
        List<ItemStack> items = new ArrayList<>(Arrays.asList(player.getInventory().getContents()));
        items.add(player.getInventory().getItemInOffHand());
        items.addAll(Arrays.asList(player.getInventory().getArmorContents()));
        for (ItemStack item : items) {
            String tagged = PDCUtils.getString(item, "physical_gem");
            if (tagged != null && tagged.equalsIgnoreCase(type.name())) {
                return true;
            }
        }
        return false;
    }

    /** Whatever does not fit in the inventory is dropped at the player's feet. */
    public void givePhysicalGem(@NotNull Player player, @NotNull GemType type) {
        giveOrDrop(player, createPhysicalGemItem(type));
    }

    /** Puts the item in the player's inventory; what does not fit is dropped at their feet. */
    public void giveOrDrop(@NotNull Player player, @NotNull ItemStack item) {
        // addItem returns what did not fit, which is empty when everything fit, so nothing is
        // dropped then.
        player.getInventory().addItem(item).values()
                .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
    }

    /** Sets the custom model data string "gem_<type>", as CustomItem does with its item id. */
    public void applyGemTexture(@NotNull ItemStack item, @NotNull GemType type) {
        // For FIRE the string is "gem_fire": "gem_" plus the lower-case constant name.
        item.setData(DataComponentTypes.CUSTOM_MODEL_DATA,
                CustomModelData.customModelData().addString("gem_" + type.name().toLowerCase()).build());
    }
}
