package com.alberex.gems.abilities;

import com.alberex.AlbeRex;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Handles cooldown tracking for gem abilities.
 * 
 * This class provides per-player, per-ability cooldown management.
 * It supports both ability-specific cooldowns and a global cooldown
 * that prevents spamming abilities.
 * 
 * Cooldowns are stored in-memory and are not persisted between server restarts.
 */
public class CooldownHandler {
    
    private final AlbeRex plugin;
    private final UUID playerUUID;
    
    // Ability-specific cooldowns (ability name -> expiration time in millis)
    private final Map<String, Long> cooldowns = new HashMap<>();
    
    // Global cooldown - prevents rapid ability spam
    private long lastAbilityUse = 0;
    
    /**
     * Creates a new CooldownHandler for a player.
     * 
     * @param plugin The plugin instance
     * @param player The player this handler is for
     */
    public CooldownHandler(@NotNull AlbeRex plugin, @NotNull Player player) {
        this.plugin = plugin;
        this.playerUUID = player.getUniqueId();
    }
    
    /**
     * Ability objects key cooldowns by display name ("Cloud Dash") and gem methods by config key
     * ("cloud_dash"); both map to one entry.
     */
    private static String key(@NotNull String abilityName) {
        return abilityName.toLowerCase().replace(' ', '_');
    }

    /**
     * Sets a cooldown for a specific ability.
     * 
     * @param abilityName The name of the ability
     * @param seconds The cooldown duration in seconds (supports decimals)
     */
    public void setCooldown(@NotNull String abilityName, double seconds) {
        // Zero or negative durations remove the entry instead of storing an already-expired time,
        // and leave the global cooldown timestamp unchanged.
        if (seconds <= 0.0) {
            cooldowns.remove(key(abilityName));
            return;
        }
        
        // Fractional milliseconds are truncated: 1.2345 seconds becomes 1234 ms.
        long expirationTime = System.currentTimeMillis() + (long)(seconds * 1000);
        cooldowns.put(key(abilityName), expirationTime);
        
        // Record the time of use for the global cooldown
        lastAbilityUse = System.currentTimeMillis();
        
        plugin.debug("Set cooldown for " + abilityName + ": " + seconds + "s");
    }
    
    /**
     * Checks if an ability is currently on cooldown.
     * 
     * @param abilityName The name of the ability
     * @return True if the ability is on cooldown
     */
    public boolean isOnCooldown(@NotNull String abilityName) {
        Long expiration = cooldowns.get(key(abilityName));
        if (expiration == null) {
            return false;
        }
        
        // Expiry is inclusive: at exactly the expiration millisecond the ability is usable, and
        // the stale entry is removed here.
        if (System.currentTimeMillis() >= expiration) {
            cooldowns.remove(key(abilityName));
            return false;
        }
        
        return true;
    }
    
    /**
     * Gets the remaining cooldown time in seconds for an ability.
     * 
     * @param abilityName The name of the ability
     * @return Remaining cooldown in seconds (0 if not on cooldown)
     */
    public double getRemainingCooldown(@NotNull String abilityName) {
        Long expiration = cooldowns.get(key(abilityName));
        if (expiration == null) {
            return 0.0;
        }
        
        // With 1500 ms left this returns 1.5.
        long remaining = expiration - System.currentTimeMillis();
        if (remaining <= 0) {
            cooldowns.remove(key(abilityName));
            return 0.0;
        }
        
        return remaining / 1000.0;
    }
    
    /**
     * Clears the cooldown for a specific ability.
     * 
     * @param abilityName The name of the ability
     */
    public void clearCooldown(@NotNull String abilityName) {
        cooldowns.remove(key(abilityName));
    }
    
    /**
     * Clears all ability cooldowns.
     * Also resets the global cooldown.
     */
    public void clearAll() {
        cooldowns.clear();
        lastAbilityUse = 0;
    }
    
    /**
     * Checks if the global cooldown is active.
     * 
     * @return True if global cooldown is active
     */
    public boolean isGlobalCooldownActive() {
        double globalCooldown = plugin.getConfigManager().getGlobalCooldown();
        if (globalCooldown <= 0) {
            return false;
        }
        
        // With lastAbilityUse at 0 the elapsed time is the full epoch time, so the global cooldown
        // is inactive until some cooldown has been set.
        long elapsed = System.currentTimeMillis() - lastAbilityUse;
        return elapsed < (globalCooldown * 1000);
    }
    
    /**
     * Gets the remaining global cooldown time in seconds.
     * 
     * @return Remaining global cooldown in seconds
     */
    public double getRemainingGlobalCooldown() {
        double globalCooldown = plugin.getConfigManager().getGlobalCooldown();
        if (globalCooldown <= 0) {
            return 0.0;
        }
        
        long elapsed = System.currentTimeMillis() - lastAbilityUse;
        // For a 0.5 second global cooldown used 200 ms ago, remaining is 500 - 200 = 300 ms,
        // returned as 0.3.
        long remaining = (long)(globalCooldown * 1000) - elapsed;
        
        return remaining > 0 ? remaining / 1000.0 : 0.0;
    }
    
    /**
     * Reduces the cooldown of an ability by a certain amount.
     * Useful for effects that reduce cooldowns.
     * 
     * @param abilityName The name of the ability
     * @param seconds The amount to reduce in seconds
     */
    public void reduceCooldown(@NotNull String abilityName, double seconds) {
        Long expiration = cooldowns.get(key(abilityName));
        // Abilities not on cooldown are left alone; an entry that has expired but was not yet
        // removed is still handled, and removed by the check below.
        if (expiration == null) {
            return;
        }
        
        long reduction = (long)(seconds * 1000);
        long newExpiration = expiration - reduction;
        
        // A negative amount lengthens the cooldown instead of shortening it.
        if (newExpiration <= System.currentTimeMillis()) {
            cooldowns.remove(key(abilityName));
        } else {
            cooldowns.put(key(abilityName), newExpiration);
        }
    }
    
    /**
     * Extends the cooldown of an ability by a certain amount.
     * 
     * @param abilityName The name of the ability
     * @param seconds The amount to extend in seconds
     */
    public void extendCooldown(@NotNull String abilityName, double seconds) {
        Long expiration = cooldowns.get(key(abilityName));
        if (expiration == null) {
            // Not on cooldown, just set it
            setCooldown(abilityName, seconds);
            return;
        }
        
        long extension = (long)(seconds * 1000);
        // An entry that has already expired but not yet been removed is extended from its old
        // expiration, which may still leave it in the past.
        cooldowns.put(key(abilityName), expiration + extension);
    }
    
    /**
     * Gets all active cooldowns.
     * 
     * @return A map of ability names to their remaining cooldown in seconds
     */
    @NotNull
    public Map<String, Double> getActiveCooldowns() {
        Map<String, Double> active = new HashMap<>();
        long now = System.currentTimeMillis();
        
        // Clean up expired cooldowns while collecting active ones
        cooldowns.entrySet().removeIf(entry -> entry.getValue() <= now);
        
        for (Map.Entry<String, Long> entry : cooldowns.entrySet()) {
            double remaining = (entry.getValue() - now) / 1000.0;
            active.put(entry.getKey(), remaining);
        }
        
        return active;
    }
    
    /**
     * Gets the count of active cooldowns.
     * 
     * @return Number of abilities on cooldown
     */
    public int getActiveCooldownCount() {
        // Clean up expired while counting
        long now = System.currentTimeMillis();
        // Like getActiveCooldowns, this removes expired entries as a side effect of reading.
        cooldowns.entrySet().removeIf(entry -> entry.getValue() <= now);
        return cooldowns.size();
    }
    
    /**
     * Checks if any ability is on cooldown.
     * 
     * @return True if at least one ability is on cooldown
     */
    public boolean hasAnyCooldown() {
        return getActiveCooldownCount() > 0;
    }
    
    /**
     * Multiplies all current cooldowns by a factor.
     * Useful for temporary buffs that make abilities faster/slower.
     * 
     * @param factor The multiplication factor (0.5 = half cooldowns)
     */
    public void multiplyCooldowns(double factor) {
        long now = System.currentTimeMillis();
        
        // Expired entries are left unchanged; a factor of 0 or less makes every active cooldown
        // expire now.
        for (Map.Entry<String, Long> entry : cooldowns.entrySet()) {
            long remaining = entry.getValue() - now;
            if (remaining > 0) {
                long newRemaining = (long)(remaining * factor);
                entry.setValue(now + newRemaining);
            }
        }
    }
    
    /**
     * Gets the player UUID this handler is for.
     * 
     * @return The player UUID
     */
    @NotNull
    public UUID getPlayerUUID() {
        return playerUUID;
    }
}
