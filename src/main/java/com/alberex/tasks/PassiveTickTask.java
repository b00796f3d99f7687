package com.alberex.tasks;

import com.alberex.AlbeRex;
import com.alberex.gems.Gem;

import java.util.ArrayList;

import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.NotNull;

/**
 * Runs every tick and ticks every active gem once; Gem.tick() counts on one call per server tick.
 */
public class PassiveTickTask extends BukkitRunnable {

    private final AlbeRex plugin;

    public PassiveTickTask(@NotNull AlbeRex plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        // A copy, so a gem swapped or removed during a tick does not break the loop.
        for (Gem gem : new ArrayList<>(plugin.getActiveGems().values())) {
            // A null value in the active-gem map is skipped, so it does not stop the gems after it
            // from ticking.
            if (gem != null) {
                gem.tick();
            }
        }
    }
}
