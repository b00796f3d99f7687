package com.alberex.tasks;

import com.alberex.AlbeRex;
import com.alberex.data.PlayerData;
import com.alberex.gems.Gem;
import com.alberex.gems.impl.WealthGem;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.NotNull;

/**
 * Runs every settings.save-interval seconds: saves the cached data that changed since its last
 * save, for players who are online (save needs the Player), and the Wealth gems' virtual pockets.
 */
public class AutoSaveTask extends BukkitRunnable {

    private final AlbeRex plugin;

    public AutoSaveTask(@NotNull AlbeRex plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        int saved = 0;
        for (Map.Entry<UUID, PlayerData> entry : plugin.getPlayerDataCache().entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            // A dirty entry is saved only while its player is online, since save needs the Player;
            // it stays dirty until a later run finds them online. Clean entries are never
            // rewritten.
            if (player != null && player.isOnline() && entry.getValue().isDirty()) {
                entry.getValue().save(player);
                saved++;
            }
        }

        for (Gem gem : plugin.getActiveGems().values()) {
            // A Wealth gem that is not yet initialized is skipped. An initialized one saves its
            // pocket on every run, changed or not.
            if (gem instanceof WealthGem wealthGem && wealthGem.isInitialized()) {
                wealthGem.saveVirtualPocket();
            }
        }

        // The count covers player saves only, not pockets.
        plugin.debug("Auto-saved data of " + saved + " player(s)");
    }
}
