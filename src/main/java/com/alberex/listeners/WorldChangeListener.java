/*
 * This warns gem holders when they enter a disabled world, and checks again 20 ticks after they
 * join. When a holder moves from a disabled world to an enabled one, abilities are announced as
 * active. Ten ticks later, the physical gem item is restored if it is missing. Engraved mode never
 * receives a physical item.
 */
package com.alberex.listeners;

import com.alberex.AlbeRex;
import com.alberex.data.PlayerData;
import com.alberex.utils.PDCUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class WorldChangeListener implements Listener {

    private final AlbeRex plugin;

    public WorldChangeListener(@NotNull AlbeRex plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        PlayerData data = plugin.getPlayerData(player);

        // Players with no loaded data or no gem get no messages and no restore.
        if (data == null || !data.hasGem()) return;

        String worldName = player.getWorld().getName();
        String fromWorld = event.getFrom().getName();

        // Both worlds are checked. Entering a disabled world always warns, whatever the origin.
        // Going from disabled to enabled announces abilities and restores the item. Going from
        // enabled to enabled does nothing.
        boolean isDisabled = plugin.getConfigManager().isWorldDisabled(worldName);
        boolean wasDisabled = plugin.getConfigManager().isWorldDisabled(fromWorld);

        if (isDisabled) {
            player.sendMessage(Component.empty());
            player.sendMessage(Component.text("⚠ Gem abilities are DISABLED in this world! ⚠")
                    .color(NamedTextColor.RED));
            player.sendMessage(Component.empty());

            plugin.debug(player.getName() + " entered disabled world: " + worldName);

        } else if (wasDisabled) {
            player.sendMessage(Component.text("✔ Gem abilities are now ACTIVE!")
                    .color(NamedTextColor.GREEN));

            // The delayed restore uses the PlayerData captured when the event fired.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                checkAndGivePhysicalGem(player, data);
            }, 10L);

            plugin.debug(player.getName() + " left disabled world: " + fromWorld);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // The check runs 20 ticks after joining, which is later than the five-tick load in
        // PlayerJoinLeaveListener. If the data is still null at that point, it returns silently.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            PlayerData data = plugin.getPlayerData(player);
            if (data == null || !data.hasGem()) return;

            String worldName = player.getWorld().getName();
            boolean isDisabled = plugin.getConfigManager().isWorldDisabled(worldName);

            if (isDisabled) {
                player.sendMessage(Component.empty());
                player.sendMessage(Component.text("⚠ Gem abilities are DISABLED in this world! ⚠")
                        .color(NamedTextColor.RED));
                player.sendMessage(Component.empty());
            }
        }, 20L);
    }

    /**
     * There is no disabled-world check here, because the only caller runs after the player has
     * entered an enabled world.
     */
    private void checkAndGivePhysicalGem(@NotNull Player player, @NotNull PlayerData data) {
        if (data.isEngravedMode()) return;

        if (hasPhysicalGemInInventory(player, data)) return;

        plugin.getItemManager().givePhysicalGem(player, data.getGemType());

        player.sendMessage(Component.text("✦ Your physical gem has been restored!")
                .color(NamedTextColor.GREEN));

        plugin.debug("Gave physical gem to " + player.getName() + " after world change");
    }

    /**
     * Only the offhand and inventory contents are searched, and the search stops at the first
     * matching item.
     */
    private boolean hasPhysicalGemInInventory(@NotNull Player player, @NotNull PlayerData data) {
        String expectedGemType = data.getGemType().name();

        ItemStack offhand = player.getInventory().getItemInOffHand();
        if (isMatchingPhysicalGem(offhand, expectedGemType)) {
            return true;
        }

        for (ItemStack item : player.getInventory().getContents()) {
            if (isMatchingPhysicalGem(item, expectedGemType)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A null or AIR item never matches. Otherwise the item's "physical_gem" tag must equal the gem
     * enum name, ignoring case.
     */
    private boolean isMatchingPhysicalGem(@NotNull ItemStack item, @NotNull String expectedGemType) {
        if (item == null || item.getType() == Material.AIR) return false;

        String gemType = PDCUtils.getString(item, "physical_gem");

        return gemType != null && gemType.equalsIgnoreCase(expectedGemType);
    }
}
