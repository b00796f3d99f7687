package com.alberex.gems.abilities;

import com.alberex.AlbeRex;
import com.alberex.data.PlayerData;
import com.alberex.gems.Gem;
import com.alberex.gems.GemType;
import com.alberex.managers.ConfigManager;
import com.alberex.utils.ComponentUtils;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract base class for all gem abilities.
 * 
 * Each ability represents a gem power that can be activated by a player.
 * All abilities require a minimum tier to be unlocked before use.
 */
public abstract class Ability {
    
    protected final AlbeRex plugin;
    protected final ConfigManager config;
    protected final Gem gem;
    protected final Player player;
    
    // Ability metadata
    protected final String name;
    protected final String description;
    protected final int requiredTier;
    protected final boolean isPassive;
    protected final double cooldownSeconds;
    
    // State
    protected boolean enabled = true;
    protected BukkitTask activeTask = null;
    
    /**
     * Creates a new ability.
     * 
     * @param gem The gem this ability belongs to
     * @param name The ability's display name
     * @param description The ability's description
     * @param requiredTier The minimum tier required to use this ability
     * @param isPassive True if this is a passive ability
     * @param cooldownSeconds The cooldown duration in seconds (0 for passives or no cooldown)
     */
    protected Ability(@NotNull Gem gem, @NotNull String name, @NotNull String description,
                      int requiredTier, boolean isPassive, double cooldownSeconds) {
        this.plugin = AlbeRex.getInstance();
        this.config = plugin.getConfigManager();
        this.gem = gem;
        this.player = gem.getPlayer();
        this.name = name;
        this.description = description;
        this.requiredTier = requiredTier;
        this.isPassive = isPassive;
        this.cooldownSeconds = cooldownSeconds;
    }
    
    /**
     * Creates a new ability with integer cooldown.
     */
    protected Ability(@NotNull Gem gem, @NotNull String name, @NotNull String description,
                      int requiredTier, boolean isPassive, int cooldownSeconds) {
        this(gem, name, description, requiredTier, isPassive, (double) cooldownSeconds);
    }
    
    // ===== Abstract Methods =====
    
    /**
     * Called when this ability is activated by the player.
     * Subclasses must implement this to define ability behavior.
     * 
     * @return True if the ability was successfully activated
     */
    protected abstract boolean onActivate();
    
    /**
     * Called when this ability should be deactivated.
     * Subclasses should override this to clean up any persistent effects.
     */
    protected abstract void onDeactivate();
    
    /**
     * Called every tick if this is a passive ability.
     * Subclasses should override this to provide passive effects.
     */
    protected abstract void onTick();
    
    // ===== Activation =====
    
    /**
     * Attempts to activate this ability.
     * Checks tier requirement, cooldown status, and energy/passives requirement.
     * 
     * @return True if the ability was successfully activated
     */
    public final boolean tryActivate() {
        // A disabled ability fails silently, with no message, unlike every later check.
        if (!enabled) {
            return false;
        }
        
        // Check tier requirement
        if (!isTierUnlocked()) {
            sendMessage("&cThis ability requires Tier " + requiredTier + "!");
            return false;
        }
        
        // Check energy/passives requirement (skip for admin bypass)
        if (!gem.areAbilitiesEnabled() && !hasEnergyBypass()) {
            player.sendMessage(config.getMessage("ability.not_enough_energy"));
            return false;
        }
        
        // Check cooldown (skip if bypass permission)
        if (isOnCooldown() && !hasCooldownBypass()) {
            // Formatted to one decimal place, so 2.46 seconds remaining is shown as "2.5".
            double remaining = getRemainingCooldown();
            player.sendMessage(config.getMessage("ability.on_cooldown", 
                "time", String.format("%.1f", remaining)));
            return false;
        }
        
        // Activate the ability
        boolean success = onActivate();
        
        if (success) {
            // Set cooldown (skip for bypass permission)
            if (!hasCooldownBypass()) {
                setCooldown();
            }
            
            // Send activation message
            sendUseMessage();
        }
        
        return success;
    }
    
    /**
     * Force activates this ability, ignoring cooldowns and requirements.
     * 
     * @return True if the ability was successfully activated
     */
    public final boolean forceActivate() {
        // Skips the enabled flag, tier, energy and cooldown checks, and never starts a cooldown or
        // sends the use message.
        return onActivate();
    }
    
    /**
     * Deactivates this ability, cleaning up any active effects.
     */
    public final void deactivate() {
        // onDeactivate runs before the tracked task is cancelled, so the subclass still sees
        // activeTask while it cleans up.
        onDeactivate();
        cancelActiveTask();
    }
    
    /**
     * Performs a tick for passive abilities.
     */
    public final void tick() {
        // Active abilities never tick, even when enabled and unlocked.
        if (!enabled || !isPassive) {
            return;
        }
        
        // Check if tier is unlocked
        if (!isTierUnlocked()) {
            // Missing player data also lands here, because isTierUnlocked returns false without
            // it.
            return; // Silently skip if tier not unlocked for passives
        }
        
        // Check if passives are enabled
        if (!gem.arePassivesEnabled()) {
            return;
        }
        
        onTick();
    }
    
    /**
     * Cleans up any active effects.
     */
    public void cleanup() {
        // deactivate already cancels the task; the second cancel just finds it null and does
        // nothing.
        deactivate();
        cancelActiveTask();
    }
    
    // ===== Cooldown Management =====
    
    /**
     * Checks if this ability is currently on cooldown.
     * 
     * @return True if on cooldown
     */
    public boolean isOnCooldown() {
        // The ability name is the cooldown key; CooldownHandler lowercases it, so two abilities on
        // the same gem whose names differ only in case share one cooldown.
        return gem.getCooldownHandler().isOnCooldown(name);
    }
    
    /**
     * Gets the remaining cooldown time in seconds.
     * 
     * @return Remaining seconds, or 0 if not on cooldown
     */
    public double getRemainingCooldown() {
        return gem.getCooldownHandler().getRemainingCooldown(name);
    }
    
    /**
     * Sets the cooldown for this ability to the configured duration.
     */
    public void setCooldown() {
        // A cooldownSeconds of 0 or less clears any stored cooldown rather than setting one.
        gem.getCooldownHandler().setCooldown(name, cooldownSeconds);
    }
    
    /**
     * Sets the cooldown for this ability to a specific duration.
     * 
     * @param seconds The cooldown time in seconds (supports decimals)
     */
    public void setCooldown(double seconds) {
        gem.getCooldownHandler().setCooldown(name, seconds);
    }
    
    /**
     * Sets the cooldown for this ability to a specific duration.
     * 
     * @param seconds The cooldown time in seconds
     */
    public void setCooldown(int seconds) {
        // The int is widened to double, so this behaves exactly like the double overload.
        gem.getCooldownHandler().setCooldown(name, seconds);
    }
    
    /**
     * Clears the cooldown for this ability.
     */
    public void clearCooldown() {
        gem.getCooldownHandler().clearCooldown(name);
    }
    
    /**
     * Gets the cooldown duration in ticks.
     * 
     * @return Cooldown time in ticks (cooldownSeconds * 20)
     */
    public long getCooldownTicks() {
        // Fractions of a tick are truncated: 2.57 seconds gives 51 ticks, not 51.4.
        return (long)(cooldownSeconds * 20);
    }
    
    // ===== Tier Management =====
    
    /**
     * Checks if the player's gem tier is high enough to use this ability.
     * 
     * @return True if the tier requirement is met
     */
    public boolean isTierUnlocked() {
        PlayerData data = plugin.getPlayerData(player);
        // Without loaded player data every tier is treated as locked, including tier 1 or lower.
        if (data == null) {
            return false;
        }
        return data.getTierNumber() >= requiredTier;
    }
    
    // ===== Helper Methods =====
    
    /**
     * Gets the player's data.
     * 
     * @return The PlayerData, or null if not available
     */
    @Nullable
    protected PlayerData getPlayerData() {
        return plugin.getPlayerData(player);
    }
    
    /**
     * Gets the combined damage multiplier for this player.
     * 
     * @return The total damage multiplier, or 1.0 if no data is available
     */
    protected double getDamageMultiplier() {
        PlayerData data = getPlayerData();
        return data != null ? data.getCombinedMultiplier() : 1.0;
    }
    
    /**
     * Gets the current tier number of this player.
     * 
     * @return The tier number, or 1 as default
     */
    protected int getTierNumber() {
        PlayerData data = getPlayerData();
        // This default of 1 differs from isTierUnlocked, which treats missing data as locked, so
        // helpers may see tier 1 while activation is refused.
        return data != null ? data.getTierNumber() : 1;
    }
    
    /**
     * Sends a formatted message to the player.
     * 
     * @param message The message to send
     */
    protected void sendMessage(@NotNull String message) {
        player.sendMessage(ComponentUtils.colorize(message));
    }
    
    /**
     * Sends the ability use message from config.
     * Uses the key ability.used with the ability name as placeholder.
     */
    protected void sendUseMessage() {
        player.sendMessage(config.getMessage("ability.used", "ability", name));
    }
    
    /**
     * Sends a gem-specific message from config.
     * Uses the key format: gemtype.key (gem type in lower case)
     * 
     * @param key The message key within the gem section
     */
    protected void sendGemMessage(@NotNull String key) {
        // For a gem type constant FIRE and key "hit", the path is "fire.hit".
        String path = gem.getGemType().name().toLowerCase() + "." + key;
        player.sendMessage(config.getMessage(path));
    }
    
    /**
     * Checks if the player has cooldown bypass permission.
     * 
     * @return true if player can bypass cooldowns
     */
    protected boolean hasCooldownBypass() {
        return player.hasPermission("alberex.bypass.cooldown");
    }
    
    /**
     * Checks if the player has energy/passives bypass permission.
     * 
     * @return true if player can bypass energy requirements
     */
    protected boolean hasEnergyBypass() {
        return player.hasPermission("alberex.bypass.energy");
    }
    
    /**
     * Checks if particles are enabled.
     * 
     * @return True if particles should be shown
     */
    protected boolean areParticlesEnabled() {
        return config.areParticlesEnabled();
    }
    
    /**
     * Checks if sounds are enabled.
     * 
     * @return True if sounds should be played
     */
    protected boolean areSoundsEnabled() {
        return config.areSoundsEnabled();
    }
    
    /**
     * Schedules a delayed task for this ability.
     * 
     * @param task The task to run
     * @param delayTicks Delay in server ticks
     * @return The BukkitTask
     */
    protected BukkitTask scheduleTask(@NotNull Runnable task, long delayTicks) {
        return plugin.getServer().getScheduler().runTaskLater(plugin, task, delayTicks);
    }
    
    /**
     * Schedules a repeating task for this ability.
     * 
     * @param task The task to run
     * @param delayTicks Initial delay in server ticks
     * @param periodTicks Period between runs in server ticks
     * @return The BukkitTask
     */
    protected BukkitTask scheduleRepeatingTask(@NotNull Runnable task, long delayTicks, long periodTicks) {
        return plugin.getServer().getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
    }
    
    /**
     * Sets the current active task for this ability.
     * The task will be cancelled when deactivate() is called.
     * 
     * @param task The task to track
     */
    protected void setActiveTask(@NotNull BukkitTask task) {
        // Only one task is tracked; setting a new one cancels the previous, so an ability that
        // needs two concurrent tasks must manage the second itself.
        this.cancelActiveTask();
        this.activeTask = task;
    }
    
    /**
     * Cancels the currently active task if there is one.
     */
    protected void cancelActiveTask() {
        if (activeTask != null && !activeTask.isCancelled()) {
            activeTask.cancel();
        }
        // Cleared even if the task already finished or was cancelled elsewhere, so hasActiveTask
        // afterwards is false.
        activeTask = null;
    }
    
    /**
     * Checks if this ability has an active running task.
     * 
     * @return True if there is an active task that hasn't been cancelled
     */
    protected boolean hasActiveTask() {
        return activeTask != null && !activeTask.isCancelled();
    }
    
    // ===== Getters =====
    
    @NotNull
    public String getName() {
        return name;
    }
    
    @NotNull
    public String getDescription() {
        return description;
    }
    
    public int getRequiredTier() {
        return requiredTier;
    }
    
    public boolean isPassive() {
        return isPassive;
    }
    
    public double getCooldownSeconds() {
        return cooldownSeconds;
    }
    
    /**
     * Gets the cooldown as an integer (rounded).
     * 
     * @return The cooldown in seconds (rounded to nearest integer)
     */
    public int getCooldownSecondsInt() {
        // Rounds half up: 2.5 gives 3 and 2.4 gives 2.
        return (int) Math.round(cooldownSeconds);
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    @NotNull
    public Gem getGem() {
        return gem;
    }
    
    @NotNull
    public Player getPlayer() {
        return player;
    }
    
    @NotNull
    public GemType getGemType() {
        return gem.getGemType();
    }
    
    @NotNull
    public AlbeRex getPlugin() {
        return plugin;
    }
    
    @NotNull
    public ConfigManager getConfig() {
        return config;
    }
}
