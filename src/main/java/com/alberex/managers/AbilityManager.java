package com.alberex.managers;

import com.alberex.AlbeRex;
import com.alberex.data.PlayerData;
import com.alberex.gems.Gem;
import com.alberex.gems.abilities.Ability;
import com.alberex.gems.impl.FireGem;
import com.alberex.gems.impl.FluxGem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages ability charging and activation states
 */
public class AbilityManager {

    private final AlbeRex plugin;
    private final ConfigManager config;

    /**
     * Tracks currently charging abilities
     */
    private final Map<UUID, ChargeState> chargingPlayers = new HashMap<>();

    /**
     * Tracks currently active continuous abilities
     */
    private final Map<UUID, Set<String>> activeAbilities = new HashMap<>();

    /**
     * Represents the charge state for an ability
     */
    public static class ChargeState {
        /**
         * Wall-clock start time in milliseconds, taken when the state is built, so all elapsed
         * values count from construction rather than from any later call.
         */
        private final long startTime;
        private final double maxCharge;
        private final double overchargeMax;
        private boolean interrupted = false;
        private String abilityName;

        public ChargeState(double maxCharge, double overchargeMax, String abilityName) {
            this.startTime = System.currentTimeMillis();
            this.maxCharge = maxCharge;
            this.overchargeMax = overchargeMax;
            this.abilityName = abilityName;
        }

        public long getStartTime() {
            return startTime;
        }

        public double getElapsedSeconds() {
            return (System.currentTimeMillis() - startTime) / 1000.0;
        }

        /**
         * Returns 0 to 100 while charging and 100 to 200 while overcharging, capped at 200. With
         * maxCharge 2 and overchargeMax 4, 1s gives 50, 3s gives 125 and 6s or more gives 200. A
         * maxCharge of zero goes straight to the overcharge branch, and a zero overchargeMax hits
         * the cap once maxCharge is reached, so neither divides by zero.
         */
        public double getChargePercent() {
            double elapsed = getElapsedSeconds();
            if (elapsed >= maxCharge + overchargeMax) {
                return 200.0; // Max overcharge
            } else if (elapsed >= maxCharge) {
                // Overcharging
                double overchargeElapsed = elapsed - maxCharge;
                // Overcharge maps linearly onto the second hundred: with maxCharge 2 and
                // overchargeMax 4, 4s elapsed is 2s into overcharge, so 100 + 2/4 * 100 = 150.
                return 100.0 + (overchargeElapsed / overchargeMax) * 100.0;
            } else {
                // Normal charging
                return (elapsed / maxCharge) * 100.0;
            }
        }

        public boolean isFullyCharged() {
            return getElapsedSeconds() >= maxCharge;
        }

        /**
         * Uses the same threshold as isFullyCharged, so it is true from the moment normal charging
         * completes and not only past it.
         */
        public boolean isOvercharged() {
            return getElapsedSeconds() >= maxCharge;
        }

        public boolean isMaxOvercharge() {
            return getElapsedSeconds() >= (maxCharge + overchargeMax);
        }

        public boolean isInterrupted() {
            return interrupted;
        }

        public void interrupt() {
            this.interrupted = true;
        }

        public String getAbilityName() {
            return abilityName;
        }

        public double getMaxCharge() {
            return maxCharge;
        }

        public double getOverchargeMax() {
            return overchargeMax;
        }
    }

    public AbilityManager(@NotNull AlbeRex plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
    }

    /**
     * Start charging an ability
     * 
     * @param player            The player
     * @param maxChargeSeconds  Max charge time
     * @param overchargeSeconds Max overcharge time
     * @param abilityName       Name of the ability
     */
    public void startCharging(@NotNull Player player, double maxChargeSeconds, double overchargeSeconds,
            @NotNull String abilityName) {
        ChargeState state = new ChargeState(maxChargeSeconds, overchargeSeconds, abilityName);
        // A new charge replaces any charge already stored for this player and restarts its timer.
        chargingPlayers.put(player.getUniqueId(), state);
        plugin.debug(player.getName() + " started charging " + abilityName);
    }

    /**
     * Stop charging and return the final charge state
     * 
     * @param player The player
     * @return The ChargeState, or null if not charging
     */
    @Nullable
    public ChargeState stopCharging(@NotNull Player player) {
        // Removing here means a later isCharging or getChargeState for this player reports no
        // charge until startCharging runs again.
        ChargeState state = chargingPlayers.remove(player.getUniqueId());
        if (state != null) {
            plugin.debug(player.getName() + " stopped charging at " +
                    String.format("%.1f", state.getChargePercent()) + "%");
        }
        return state;
    }

    /**
     * Interrupt the current charge
     * 
     * @param player The player
     */
    public void interruptCharging(@NotNull Player player) {
        // The state is marked interrupted before it is removed, so a caller that still holds this
        // ChargeState can see the interruption.
        ChargeState state = chargingPlayers.get(player.getUniqueId());
        if (state != null) {
            state.interrupt();
            chargingPlayers.remove(player.getUniqueId());
            plugin.debug(player.getName() + " charge interrupted");
        }

        // Also cancel any gem-level charging
        Gem gem = plugin.getActiveGem(player);
        if (gem instanceof FluxGem fluxGem && fluxGem.isCharging()) {
            fluxGem.cancelChargePublic();
        } else if (gem instanceof FireGem fireGem && fireGem.isCharging()) {
            fireGem.cancelChargePublic();
        }
    }

    /**
     * Check if a player is charging
     * 
     * @param player The player
     * @return true if charging
     */
    public boolean isCharging(@NotNull Player player) {
        return chargingPlayers.containsKey(player.getUniqueId());
    }

    /**
     * Get the current charge state
     * 
     * @param player The player
     * @return The ChargeState, or null if not charging
     */
    @Nullable
    public ChargeState getChargeState(@NotNull Player player) {
        return chargingPlayers.get(player.getUniqueId());
    }

    /**
     * Get the charge percentage
     * 
     * @param player The player
     * @return Charge percentage (0-200), or 0 if not charging
     */
    public double getChargePercent(@NotNull Player player) {
        ChargeState state = chargingPlayers.get(player.getUniqueId());
        return state != null ? state.getChargePercent() : 0;
    }

    /**
     * Set an ability as active (for continuous abilities)
     * 
     * @param player      The player
     * @param abilityName Name of the ability
     */
    public void setAbilityActive(@NotNull Player player, @NotNull String abilityName) {
        // Names are stored lowercased, so setting, clearing and checking an ability are all
        // case-insensitive.
        activeAbilities.computeIfAbsent(player.getUniqueId(), k -> new HashSet<>())
                .add(abilityName.toLowerCase());
    }

    /**
     * Set an ability as inactive
     * 
     * @param player      The player
     * @param abilityName Name of the ability
     */
    public void setAbilityInactive(@NotNull Player player, @NotNull String abilityName) {
        Set<String> abilities = activeAbilities.get(player.getUniqueId());
        if (abilities != null) {
            abilities.remove(abilityName.toLowerCase());
            // The player's entry is dropped once the set is empty, so players with no active
            // abilities keep no map entry.
            if (abilities.isEmpty()) {
                activeAbilities.remove(player.getUniqueId());
            }
        }
    }

    /**
     * Check if an ability is active
     * 
     * @param player      The player
     * @param abilityName Name of the ability
     * @return true if active
     */
    public boolean isAbilityActive(@NotNull Player player, @NotNull String abilityName) {
        Set<String> abilities = activeAbilities.get(player.getUniqueId());
        return abilities != null && abilities.contains(abilityName.toLowerCase());
    }

    /**
     * Get all active abilities for a player
     * 
     * @param player The player
     * @return Set of active ability names
     */
    @NotNull
    public Set<String> getActiveAbilities(@NotNull Player player) {
        Set<String> abilities = activeAbilities.get(player.getUniqueId());
        // Returns a copy, so callers can change the result without touching the tracked set.
        return abilities != null ? new HashSet<>(abilities) : new HashSet<>();
    }

    /**
     * Clear all active abilities for a player
     * 
     * @param player The player
     */
    public void clearActiveAbilities(@NotNull Player player) {
        activeAbilities.remove(player.getUniqueId());
    }

    /**
     * Try to activate an ability for a player
     * 
     * @param player      The player
     * @param abilityName Name of the ability
     * @return true if ability was activated
     */
    public boolean tryExecuteAbility(@NotNull Player player, @NotNull String abilityName) {
        Gem gem = plugin.getActiveGem(player);
        if (gem == null) {
            return false;
        }

        // Find the ability by name
        for (Ability ability : gem.getAbilities()) {
            // Matching ignores case, and the first ability in gem order with a matching name wins.
            if (ability.getName().equalsIgnoreCase(abilityName)) {
                return gem.checkCastRequirements() && ability.tryActivate();
            }
        }

        return false;
    }

    /**
     * Get an ability by name from the player's active gem
     * 
     * @param player      The player
     * @param abilityName The ability name
     * @return The Ability, or null if not found
     */
    @Nullable
    public Ability getAbility(@NotNull Player player, @NotNull String abilityName) {
        Gem gem = plugin.getActiveGem(player);
        if (gem == null) {
            return null;
        }

        for (Ability ability : gem.getAbilities()) {
            if (ability.getName().equalsIgnoreCase(abilityName)) {
                return ability;
            }
        }

        return null;
    }

    /**
     * Get all abilities for a player's active gem
     * 
     * @param player The player
     * @return List of abilities
     */
    @NotNull
    public List<Ability> getAbilities(@NotNull Player player) {
        Gem gem = plugin.getActiveGem(player);
        return gem != null ? gem.getAbilities() : new ArrayList<>();
    }

    /**
     * Check if a player can use abilities based on their gem state
     * 
     * @param player The player
     * @return true if abilities can be used
     */
    public boolean canUseAbilities(@NotNull Player player) {
        // The bypass permission skips the disabled checks and also allows players with no loaded
        // PlayerData.
        if (player.hasPermission("alberex.bypass.energy")) {
            return true;
        }

        PlayerData data = plugin.getPlayerData(player);
        // Players with no loaded PlayerData are denied.
        return data != null && !data.areAbilitiesDisabled();
    }

    /**
     * Check if a player can use passives based on their gem state
     * 
     * @param player The player
     * @return true if passives can be used
     */
    public boolean canUsePassives(@NotNull Player player) {
        if (player.hasPermission("alberex.bypass.energy")) {
            return true;
        }

        PlayerData data = plugin.getPlayerData(player);
        return data != null && !data.arePassivesDisabled();
    }

    /**
     * Clear all charge and ability state for a player
     * 
     * @param player The player
     */
    public void cleanup(@NotNull Player player) {
        // Drops both charge and active-ability tracking. Unlike interruptCharging, this does not
        // cancel any charge held by the gem itself.
        UUID uuid = player.getUniqueId();
        chargingPlayers.remove(uuid);
        activeAbilities.remove(uuid);
    }
}
