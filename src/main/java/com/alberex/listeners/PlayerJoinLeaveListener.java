/*
 * When a player joins, this waits five ticks and loads their stored data. A player with no gem yet
 * gets a first gem by random pick or by a selection menu, depending on config. A returning gem
 * holder is greeted by gem name and gets their physical gem item back if it is missing. On quit,
 * ability and energy state are cleared before the player's data is unloaded. The physical gem is
 * not given in engraved mode, in disabled worlds, or when a matching item is already in the
 * offhand, main hand, inventory or armor.
 */
package com.alberex.listeners;

import com.alberex.AlbeRex;
import com.alberex.data.PlayerData;
import com.alberex.gems.GemType;
import com.alberex.managers.ConfigManager;
import com.alberex.utils.PDCUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class PlayerJoinLeaveListener implements Listener {

    private final AlbeRex plugin;

    public PlayerJoinLeaveListener(@NotNull AlbeRex plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // The load is deferred by five ticks instead of running inside the event. The isOnline
        // check skips it if the player left during that window.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                plugin.loadPlayerData(player);
                PlayerData data = plugin.getPlayerData(player);

                // Loaded data without a gem counts as a first join. Data with a gem gets the
                // welcome-back path. If the data is null, nothing happens at all.
                if (data != null && !data.hasGem()) {
                    handleFirstTimeJoin(player, data);
                } else if (data != null) {

                    player.sendMessage(plugin.getConfigManager().getMessage("gem.welcome_back",
                            "gem", data.getGemType().getDisplayName()));

                    checkAndGivePhysicalGem(player, data);
                }
            }
        }, 5L);

        // This logs at join time, before the deferred load has actually run.
        plugin.debug("Loaded data for " + player.getName());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();

        // Ability and energy cleanup run before unloadPlayerData, so they happen while the
        // player's data is still loaded.
        plugin.getAbilityManager().cleanup(player);
        plugin.getEnergyManager().cleanup(player);

        plugin.unloadPlayerData(player);

        plugin.debug("Unloaded data for " + player.getName());
    }

    /**
     * If neither assignment mode is enabled, no gem is given and no message is sent. The player
     * still has no gem, so their next join comes back to this method.
     */
    private void handleFirstTimeJoin(@NotNull Player player, @NotNull PlayerData data) {
        ConfigManager config = plugin.getConfigManager();

        if (config.isRandomGemAssignment()) {
            GemType randomGem = GemType.random();
            plugin.getGemManager().giveGem(player, randomGem);

            player.sendMessage(Component.empty());
            player.sendMessage(config.getMessage("gem.first_join_random",
                    "gem", randomGem.getDisplayName()));
            player.sendMessage(Component.text("Use /bliss info to learn more!").color(NamedTextColor.GRAY));
            player.sendMessage(Component.empty());

            plugin.logInfo(player.getName() + " received random gem: " + randomGem.name());

        } else if (config.isChooseGemAssignment()) {
            // The menu opens a further 20 ticks after the load, or 25 ticks after joining. Online
            // status is checked again because the player may leave in between.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (player.isOnline()) {
                    player.sendMessage(Component.empty());
                    player.sendMessage(config.getMessage("gem.first_join_choose"));
                    player.sendMessage(Component.empty());
                    plugin.getGuiManager().openShardMenu(player);
                }
            }, 20L);

            // This is logged when the menu is scheduled, so it appears even if the player
            // disconnects before the menu opens.
            plugin.logInfo(player.getName() + " opened gem selection menu (first join)");
        }
    }

    /**
     * The checks run in order of early exit. Engraved mode never gets a physical item, disabled
     * worlds are skipped, and an existing matching item prevents giving a duplicate.
     */
    private void checkAndGivePhysicalGem(@NotNull Player player, @NotNull PlayerData data) {
        if (data.isEngravedMode()) {
            return;
        }

        if (plugin.getConfigManager().isWorldDisabled(player.getWorld().getName())) {
            plugin.debug("Skipping physical gem give - player in blacklisted world");
            return;
        }

        if (hasPhysicalGemInInventory(player, data)) {
            plugin.debug(player.getName() + " already has physical gem item");
            return;
        }

        plugin.getItemManager().givePhysicalGem(player, data.getGemType());

        player.sendMessage(Component.empty());
        player.sendMessage(Component.text("✦ Your physical gem has been restored!")
                .color(NamedTextColor.GREEN));
        player.sendMessage(Component.text("Place it in your OFFHAND to use abilities.")
                .color(NamedTextColor.YELLOW));
        player.sendMessage(Component.empty());

        plugin.debug("Gave physical gem to " + player.getName() + " on login");
    }

    /**
     * The offhand and main hand are checked first. The full contents and then the armor slots are
     * scanned after that. The scan returns at the first matching item.
     */
    private boolean hasPhysicalGemInInventory(@NotNull Player player, @NotNull PlayerData data) {
        String expectedGemType = data.getGemType().name();

        ItemStack offhand = player.getInventory().getItemInOffHand();
        if (isMatchingPhysicalGem(offhand, expectedGemType)) {
            return true;
        }

        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (isMatchingPhysicalGem(mainHand, expectedGemType)) {
            return true;
        }

        for (ItemStack item : player.getInventory().getContents()) {
            if (isMatchingPhysicalGem(item, expectedGemType)) {
                return true;
            }
        }

        for (ItemStack item : player.getInventory().getArmorContents()) {
            if (isMatchingPhysicalGem(item, expectedGemType)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Null or AIR slots return false, which the loops over getContents rely on because empty slots
     * may be null. A match means the item's "physical_gem" tag equals the gem enum name, ignoring
     * case, so a lowercase stored value still matches.
     */
    private boolean isMatchingPhysicalGem(@NotNull ItemStack item, @NotNull String expectedGemType) {
        if (item == null || item.getType() == Material.AIR) return false;

        String gemType = PDCUtils.getString(item, "physical_gem");

        return gemType != null && gemType.equalsIgnoreCase(expectedGemType);
    }
}
