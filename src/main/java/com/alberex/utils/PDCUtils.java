package com.alberex.utils;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Persistent data on players and item metas (both PersistentDataHolders) and on item stacks.
 * Keys are plain strings under the plug-in's namespace "alberex", as ReparationPedestal's key.
 */
public final class PDCUtils {

    /**
     * Values are matched by namespace and key, so changing this leaves every stored value
     * unreadable.
     */
    private static final String NAMESPACE = "alberex";

    private PDCUtils() {}

    @NotNull
    private static NamespacedKey key(@NotNull String key) {
        // The key must be a valid NamespacedKey key (lowercase letters, digits, '.', '_', '-',
        // '/'), or this throws.
        return new NamespacedKey(NAMESPACE, key);
    }

    // ==================== PLAYERS AND ITEM METAS ====================

    @Nullable
    public static String getString(@NotNull PersistentDataHolder holder, @NotNull String key) {
        // Null when the key is absent; a value stored under the key with another type makes the
        // container throw.
        return holder.getPersistentDataContainer().get(key(key), PersistentDataType.STRING);
    }

    public static int getInt(@NotNull PersistentDataHolder holder, @NotNull String key, int def) {
        Integer value = holder.getPersistentDataContainer().get(key(key), PersistentDataType.INTEGER);
        // def is returned only when nothing is stored under the key.
        return value != null ? value : def;
    }

    public static boolean getBoolean(@NotNull PersistentDataHolder holder, @NotNull String key, boolean def) {
        Boolean value = holder.getPersistentDataContainer().get(key(key), PersistentDataType.BOOLEAN);
        return value != null ? value : def;
    }

    public static void setString(@NotNull PersistentDataHolder holder, @NotNull String key, @NotNull String value) {
        // Overwrites any value already under the key.
        holder.getPersistentDataContainer().set(key(key), PersistentDataType.STRING, value);
    }

    public static void setInt(@NotNull PersistentDataHolder holder, @NotNull String key, int value) {
        holder.getPersistentDataContainer().set(key(key), PersistentDataType.INTEGER, value);
    }

    public static void setBoolean(@NotNull PersistentDataHolder holder, @NotNull String key, boolean value) {
        holder.getPersistentDataContainer().set(key(key), PersistentDataType.BOOLEAN, value);
    }

    public static void remove(@NotNull PersistentDataHolder holder, @NotNull String key) {
        holder.getPersistentDataContainer().remove(key(key));
    }

    // ==================== ITEMS ====================

    /** Reads from the stack's meta; a null stack or one without meta gives null. */
    @Nullable
    public static String getString(@Nullable ItemStack item, @NotNull String key) {
        // hasItemMeta is checked first because getItemMeta would build a fresh meta for a plain
        // stack.
        if (item == null || !item.hasItemMeta()) return null;
        // Read only, so the meta copy is never written back.
        ItemMeta meta = item.getItemMeta();
        return meta == null ? null : getString(meta, key);
    }

    /** The custom item id written by CustomItem under "item_type". */
    @Nullable
    public static String getCustomItemType(@Nullable ItemMeta meta) {
        return meta == null ? null : getString(meta, "item_type");
    }

    public static boolean isCustomItem(@Nullable ItemMeta meta) {
        // A missing flag means not custom.
        return meta != null && getBoolean(meta, "custom_item", false);
    }

    /** True for any stack carrying a "physical_gem" value, whatever its gem type. */
    public static boolean isPhysicalGem(@Nullable ItemStack item) {
        return getString(item, "physical_gem") != null;
    }
}
