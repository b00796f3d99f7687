package com.alberex.api;

import com.alberex.AlbeRex;
import com.alberex.data.EnergyState;
import com.alberex.data.GemTier;
import com.alberex.data.PlayerData;
import com.alberex.gems.Gem;
import com.alberex.gems.GemType;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Public API for interacting with AlbeRex.
 * Other plugins can use this to check gem states and trigger actions.
 */
public final class BlissAPI {

    /**
     * Stays null until init is called. Every accessor except isAvailable throws until then.
     */
    private static AlbeRex plugin;

    private BlissAPI() {
        throw new UnsupportedOperationException("API class");
    }

    /**
     * Initialize the API
     */
    public static void init(@NotNull AlbeRex instance) {
        plugin = instance;
    }

    /**
     * Get the plugin instance
     */
    @NotNull
    public static AlbeRex getPlugin() {
        // Throws instead of returning null, so callers get a clear error when init has not run.
        if (plugin == null) {
            throw new IllegalStateException("AlbeRex API not initialized!");
        }
        return plugin;
    }

    /**
     * Check if the API is available
     */
    public static boolean isAvailable() {
        // Checks isAvailable before other calls to avoid the IllegalStateException; also false
        // once the plugin is disabled.
        return plugin != null && plugin.isEnabled();
    }

    // ==================== PLAYER DATA ====================

    /**
     * Get player's gem data
     */
    @Nullable
    public static PlayerData getPlayerData(@NotNull Player player) {
        return getPlugin().getPlayerData(player);
    }

    /**
     * Check if player has a gem
     */
    public static boolean hasGem(@NotNull Player player) {
        return getPlugin().getGemManager().hasGem(player);
    }

    /**
     * Get player's gem type
     */
    @Nullable
    public static GemType getGemType(@NotNull Player player) {
        return getPlugin().getGemManager().getGemType(player);
    }

    /**
     * Get player's gem tier
     */
    @NotNull
    public static GemTier getGemTier(@NotNull Player player) {
        // A player with no cached data is reported as APPRENTICE, so the result is never null.
        PlayerData data = getPlayerData(player);
        return data != null ? data.getGemTier() : GemTier.APPRENTICE;
    }

    /**
     * Get player's current energy
     */
    public static int getEnergy(@NotNull Player player) {
        PlayerData data = getPlayerData(player);
        // A player with no cached data is reported as having 0 energy.
        return data != null ? data.getEnergy() : 0;
    }

    /**
     * Get player's energy state
     */
    @NotNull
    public static EnergyState getEnergyState(@NotNull Player player) {
        PlayerData data = getPlayerData(player);
        // A player with no cached data is reported as BROKEN.
        return data != null ? data.getEnergyState() : EnergyState.BROKEN;
    }

    // ==================== GEM ACTIONS ====================

    /**
     * Give a player a gem
     */
    public static boolean giveGem(@NotNull Player player, @NotNull GemType type) {
        return getPlugin().getGemManager().giveGem(player, type);
    }

    /**
     * Give a player a specific gem tier
     */
    public static boolean giveGem(@NotNull Player player, @NotNull GemType type, @NotNull GemTier tier) {
        return getPlugin().getGemManager().giveGem(player, type, tier);
    }

    /**
     * Remove a player's gem
     */
    public static boolean removeGem(@NotNull Player player) {
        return getPlugin().getGemManager().removeGem(player);
    }

    /**
     * Change a player's gem type
     */
    public static boolean changeGemType(@NotNull Player player, @NotNull GemType newType) {
        return getPlugin().getGemManager().changeGemType(player, newType);
    }

    /**
     * Upgrade a player's gem tier
     */
    public static boolean upgradeGem(@NotNull Player player) {
        return getPlugin().getGemManager().upgradeGem(player);
    }

    // ==================== ENERGY ACTIONS ====================

    /**
     * Set a player's energy
     */
    public static void setEnergy(@NotNull Player player, int energy) {
        getPlugin().getEnergyManager().setEnergy(player, energy);
    }

    /**
     * Add energy to a player
     */
    public static void addEnergy(@NotNull Player player, int amount) {
        getPlugin().getEnergyManager().addEnergy(player, amount);
    }

    /**
     * Repair a broken gem
     */
    public static boolean repairGem(@NotNull Player player) {
        return getPlugin().getEnergyManager().repairGem(player);
    }

    // ==================== GEM INSTANCES ====================

    /**
     * Get player's active gem instance
     */
    @Nullable
    public static Gem getActiveGem(@NotNull Player player) {
        return getPlugin().getActiveGem(player);
    }

    // ==================== RESTRICTIONS ====================

    /**
     * Check if player's gem abilities are disabled
     */
    public static boolean areAbilitiesDisabled(@NotNull Player player) {
        PlayerData data = getPlayerData(player);
        // Returns false when there is no cached data, so unloaded players do not count as
        // restricted.
        return data != null && data.areAbilitiesDisabled();
    }

    /**
     * Check if player's gem passives are disabled
     */
    public static boolean arePassivesDisabled(@NotNull Player player) {
        PlayerData data = getPlayerData(player);
        // Returns false when there is no cached data, just like the ability check above.
        return data != null && data.arePassivesDisabled();
    }
}
