package com.alberex.tasks;

import com.alberex.AlbeRex;
import com.alberex.data.PlayerData;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.NotNull;

/**
 * Runs every 30 seconds: players in PHYSICAL or CLICK_MODE, in an enabled world, who carry no
 * physical gem of their type get it back, as the join and world-change listeners do on those events.
 * A gem kept for a dead player's respawn, or one the player dropped on death that still lies in a
 * world to be picked up, counts as theirs, so neither is duplicated.
 */
public class PhysicalGemCheckTask extends BukkitRunnable {

    private final AlbeRex plugin;

    public PhysicalGemCheckTask(@NotNull AlbeRex plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            PlayerData data = plugin.getPlayerData(player);
            // With no data, no gem, or engraved mode there is no physical item to restore.
            if (data == null || !data.hasGem() || data.isEngravedMode()) continue;
            if (plugin.getConfigManager().isWorldDisabled(player.getWorld().getName())) continue;
            // Checked in this order so the costliest test, a scan of every item entity in every
            // world, runs last and only for players who would otherwise get a gem.
            if (player.hasMetadata("bliss_keep_gem") || plugin.getItemManager().hasPhysicalGem(player, data.getGemType()) || hasDroppedGem(player)) continue;

            // Given only after every check above has failed, so a player is handed at most one gem
            // per run.
            plugin.getItemManager().givePhysicalGem(player, data.getGemType());
            player.sendMessage(Component.text("✦ Your physical gem has been restored!")
                    .color(NamedTextColor.GREEN));
            plugin.debug("Gave physical gem to " + player.getName() + " (periodic check)");
        }
    }

    /** A gem item tagged by PhysicalGemDeathListener with this player as its owner. */
    private boolean hasDroppedGem(@NotNull Player player) {
        String owner = player.getUniqueId().toString();
        for (World world : Bukkit.getWorlds()) {
            for (Item item : world.getEntitiesByClass(Item.class)) {
                if (item.hasMetadata("physical_gem_drop")
                        && owner.equals(String.valueOf(item.getMetadata("physical_gem_drop").get(0).value()))) {
                    return true;
                }
            }
        }
        return false;
    }
}
