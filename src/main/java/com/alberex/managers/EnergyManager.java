package com.alberex.managers;

import com.alberex.AlbeRex;
import com.alberex.data.EnergyState;
import com.alberex.data.PlayerData;
import com.alberex.gems.Gem;
import com.alberex.utils.ComponentUtils;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Manager for energy-related operations.
 * Handles kill gain, death loss, visual updates, and state transitions.
 */
public class EnergyManager {

    private final AlbeRex plugin;
    private final ConfigManager config;

    // Last energy state recorded per player
    private final Map<UUID, EnergyState> previousStates = new HashMap<>();

    public EnergyManager(@NotNull AlbeRex plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
    }

    /**
     * Handle a player kill - add energy or drop bottle if at max
     * 
     * @param player The killer
     */
    public void handleKill(@NotNull Player player) {
        PlayerData data = plugin.getPlayerData(player);
        if (data == null || !data.hasGem()) {
            return;
        }

        int current = data.getEnergy();
        // The kill cap is fixed here and does not come from config. It is the same 10 shown in the
        // death message.
        int max = PlayerData.MAX_ENERGY;

        // Check if at max energy
        if (current >= max) {
            // Drop Energy Bottle (+1) instead
            dropEnergyBottle(player);
            return;
        }

        EnergyState oldState = data.getEnergyState();
        // The old state is read before adding energy and the new state after, so the comparison
        // below detects a kill that crosses a state boundary.
        int newEnergy = data.addKillEnergy();
        EnergyState newState = data.getEnergyState();

        // Notify player
        player.sendMessage(config.getMessage("energy.gained",
                "current", newEnergy,
                "max", max));

        // Check for state transition
        if (oldState != newState) {
            handleStateChange(player, data, oldState, newState);
        }

        // Update visuals
        updatePlayerVisuals(player, data);

        // Play sound and particles
        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.5f);
        }
        if (config.areParticlesEnabled()) {
            player.getWorld().spawnParticle(
                    Particle.HAPPY_VILLAGER,
                    player.getLocation().add(0, 1, 0),
                    10, 0.5, 0.5, 0.5, 0);
        }
    }

    /**
     * Drop an Energy Bottle in the world at the player's location
     * 
     * @param player The player who was at max energy
     */
    private void dropEnergyBottle(@NotNull Player player) {
        // Create a +1 Energy Bottle
        ItemStack bottle = plugin.getItemManager().createEnergyBottle(1);

        // No bottle is dropped for a null or AIR stack, and a warning is logged instead.
        if (bottle != null && bottle.getType() != Material.AIR) {
            player.getWorld().dropItemNaturally(player.getLocation(), bottle);

            // Notify player
            player.sendMessage(Component.text("✦ You're at max energy! An Energy Bottle dropped instead.")
                    .color(NamedTextColor.GOLD));

            // Sound and particles
            if (config.areSoundsEnabled()) {
                player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1.0f, 1.2f);
            }
            if (config.areParticlesEnabled()) {
                player.getWorld().spawnParticle(
                        Particle.ENCHANT,
                        player.getLocation().add(0, 1, 0),
                        15, 0.5, 0.5, 0.5, 0.2);
            }

            plugin.debug(player.getName() + " was at max energy - dropped Energy Bottle (+1) instead");
        } else {
            plugin.logWarning("Failed to create Energy Bottle for " + player.getName());
        }
    }

    /**
     * Handle a player death - decrease energy
     * 
     * @param player The player who died
     */
    public void handleDeath(@NotNull Player player) {
        PlayerData data = plugin.getPlayerData(player);
        if (data == null || !data.hasGem()) {
            return;
        }

        int oldEnergy = data.getEnergy();
        // The old state and energy are read before the change, so both the transition check and
        // the break message can compare before and after.
        EnergyState oldState = data.getEnergyState();

        // Remove energy
        int newEnergy = data.removeDeathEnergy();
        EnergyState newState = data.getEnergyState();

        // Persist the new energy
        data.save(player);

        // Send message
        player.sendMessage(config.getMessage("energy.lost",
                "current", newEnergy,
                "max", PlayerData.MAX_ENERGY));

        // Check for state transition
        if (oldState != newState) {
            handleStateChange(player, data, oldState, newState);
        }

        // Check for gem break (0 energy) - show special break message
        if (newEnergy == 0 && oldEnergy > 0) {
            player.sendMessage(Component.text("Your gem has BROKEN from energy loss!")
                    .color(NamedTextColor.DARK_RED));
        }

        // Update visuals a few ticks later
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                updatePlayerVisuals(player, data);
            }
        }, 5L);

        plugin.debug(player.getName() + " died - energy: " + oldEnergy + " -> " + newEnergy);
    }

    /**
     * Handle energy state transitions
     * 
     * @param player   The player
     * @param data     The player data
     * @param oldState The previous state
     * @param newState The new state
     */
    private void handleStateChange(@NotNull Player player, @NotNull PlayerData data,
            @NotNull EnergyState oldState, @NotNull EnergyState newState) {
        // Send state change message
        player.sendMessage(config.getMessage("energy.state_changed",
                "state", newState.getDisplayName()));

        // Handle specific transitions
        if (newState == EnergyState.BROKEN) {
            player.sendMessage(config.getMessage("energy.broken"));

            // Visual effects
            Title title = Title.title(
                    ComponentUtils.colorize("&c&lGEM BROKEN"),
                    ComponentUtils.colorize("&7Visit a Pedestal to repair"),
                    Title.Times.times(Duration.ofMillis(500), Duration.ofSeconds(3), Duration.ofMillis(500)));
            player.showTitle(title);

            if (config.areSoundsEnabled()) {
                player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 0.5f);
            }

        } else if (newState == EnergyState.RUINED) {
            player.sendMessage(config.getMessage("energy.ruined"));

            if (config.areSoundsEnabled()) {
                player.playSound(player.getLocation(), Sound.BLOCK_GLASS_BREAK, 1.0f, 0.7f);
            }

        } else if (newState == EnergyState.PRISTINE_5) {
            // At max energy
            player.sendMessage(config.getMessage("energy.max_energy"));

            Title title = Title.title(
                    ComponentUtils.colorize("&d&lMAX POWER"),
                    ComponentUtils.colorize("&7Your gem radiates with energy!"),
                    Title.Times.times(Duration.ofMillis(500), Duration.ofSeconds(2), Duration.ofMillis(500)));
            player.showTitle(title);

            if (config.areSoundsEnabled()) {
                player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.2f);
            }
            if (config.areParticlesEnabled()) {
                player.getWorld().spawnParticle(
                        Particle.TOTEM_OF_UNDYING,
                        player.getLocation().add(0, 1, 0),
                        50, 0.5, 1, 0.5, 0.1);
            }
        }

        // Update previous state tracking
        previousStates.put(player.getUniqueId(), newState);
    }

    /**
     * Update player visual effects (glowing)
     * 
     * @param player The player
     * @param data   The player data
     */
    public void updatePlayerVisuals(@NotNull Player player, @NotNull PlayerData data) {
        // A null data falls back to a fresh lookup even though the parameter is annotated NotNull.
        if (data == null) {
            data = plugin.getPlayerData(player);
        }

        // Glowing is switched off for players with no data or no gem, so a stale glow does not
        // linger after losing the gem.
        if (data == null || !data.hasGem()) {
            player.setGlowing(false);
            return;
        }

        // Glowing effect
        boolean shouldGlow = data.shouldGlow() && config.isGlowAtMaxEnergy();
        player.setGlowing(shouldGlow);
    }

    /**
     * Attempt to repair a gem at a Pedestal
     * 
     * @param player The player
     * @return true if repair successful
     */
    public boolean repairGem(@NotNull Player player) {
        PlayerData data = plugin.getPlayerData(player);
        if (data == null || !data.hasGem()) {
            return false;
        }

        // Pristine gems are refused before any repair, so the repaired message and effects do not
        // run.
        if (data.isPristine()) {
            player.sendMessage(config.getMessage("energy.already_pristine"));
            return false;
        }

        EnergyState oldState = data.getEnergyState();
        data.repair();
        EnergyState newState = data.getEnergyState();

        player.sendMessage(config.getMessage("energy.repaired"));

        // Effects
        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1.0f, 1.2f);
        }
        if (config.areParticlesEnabled()) {
            player.getWorld().spawnParticle(
                    Particle.ENCHANT,
                    player.getLocation().add(0, 1, 0),
                    30, 0.5, 1, 0.5, 0.5);
        }

        // Update visuals
        updatePlayerVisuals(player, data);

        // Re-initialize abilities if they were disabled before the repair
        if (oldState.areAbilitiesDisabled() && !newState.areAbilitiesDisabled()) {
            Gem gem = plugin.getActiveGem(player);
            if (gem != null) {
                gem.initialize();
            }
        }

        return true;
    }

    /**
     * Add energy to a player
     * 
     * @param player The player
     * @param amount Amount to add
     */
    public void addEnergy(@NotNull Player player, int amount) {
        PlayerData data = plugin.getPlayerData(player);
        if (data == null || !data.hasGem()) {
            return;
        }

        EnergyState oldState = data.getEnergyState();
        data.addEnergy(amount);
        EnergyState newState = data.getEnergyState();

        // Handle state change
        if (oldState != newState) {
            handleStateChange(player, data, oldState, newState);
        }

        // Update visuals
        updatePlayerVisuals(player, data);
    }

    /**
     * Set a player's energy directly
     * Handles state transitions and visual updates
     * 
     * @param player    The player
     * @param newEnergy The new energy value
     */
    public void setEnergy(@NotNull Player player, int newEnergy) {
        PlayerData data = plugin.getPlayerData(player);
        // Unlike addEnergy, this does not require a gem. Only missing data stops it.
        if (data == null) {
            return;
        }

        int oldEnergy = data.getEnergy();
        EnergyState oldState = data.getEnergyState();

        // The value is passed to PlayerData unchanged, and the zero checks below compare the
        // requested value, not the stored one.
        data.setEnergy(newEnergy);
        data.save(player);

        EnergyState newState = data.getEnergyState();

        // Handle state change
        if (oldState != newState) {
            handleStateChange(player, data, oldState, newState);
        }

        // Update visuals
        updatePlayerVisuals(player, data);

        // Log significant events
        if (newEnergy == 0 && oldEnergy > 0) {
            plugin.debug(player.getName() + "'s gem energy reached 0 - BROKEN");
        } else if (newEnergy > 0 && oldEnergy == 0) {
            plugin.debug(player.getName() + "'s gem was repaired from broken state");
        }

        plugin.debug(player.getName() + " energy changed: " + oldEnergy + " -> " + newEnergy);
    }

    /**
     * Get the energy display for action bar
     * 
     * @param player The player
     * @return Component for display
     */
    @NotNull
    public Component getEnergyActionBar(@NotNull Player player) {
        PlayerData data = plugin.getPlayerData(player);
        // Players with no data or no gem get an empty component rather than a bar.
        if (data == null || !data.hasGem()) {
            return Component.empty();
        }

        EnergyState state = data.getEnergyState();
        return Component.text("⚡ ")
                .color(state.getColor())
                .append(state.getEnergyBar())
                .append(Component.text(" " + state.getDisplayName()).color(state.getColor()));
    }

    /**
     * Clear tracked state for a player
     * 
     * @param player The player
     */
    public void cleanup(@NotNull Player player) {
        previousStates.remove(player.getUniqueId());
    }
}
