/*
 * Three handlers look up the player's active gem and act only when it is a WealthGem. They scale
 * picked-up XP, randomly cancel item durability loss, and add extra copies of block drops. The
 * WealthGem instance supplies each bonus value.
 */
package com.alberex.listeners;

import com.alberex.AlbeRex;
import com.alberex.gems.Gem;
import com.alberex.gems.impl.WealthGem;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Applies Wealth gem perks based on the player's active gem.
 */
public class WealthGemListener implements Listener {

    private final AlbeRex plugin;

    public WealthGemListener(@NotNull AlbeRex plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerExpChange(PlayerExpChangeEvent event) {
        Player player = event.getPlayer();
        Gem gem = plugin.getActiveGem(player);

        if (!(gem instanceof WealthGem wealthGem)) return;

        // The event amount is only replaced when the greed bonus actually changes it.
        int originalXP = event.getAmount();
        int newXP = wealthGem.applyGreedBonus(originalXP);

        if (newXP != originalXP) {
            event.setAmount(newXP);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onItemDamage(PlayerItemDamageEvent event) {
        Player player = event.getPlayer();
        Gem gem = plugin.getActiveGem(player);

        if (!(gem instanceof WealthGem wealthGem)) return;

        // The reduction acts as a probability against Math.random(), which returns a value in
        // [0,1). At 0.25, about one in four durability hits are cancelled. A value of 0 or less
        // never cancels, and 1 or more always cancels.
        double reduction = wealthGem.getMiserReduction();

        if (reduction > 0 && Math.random() < reduction) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Gem gem = plugin.getActiveGem(player);

        if (!(gem instanceof WealthGem wealthGem)) return;

        // The multiplier counts the normal drop too, so only multiplier - 1 extras are spawned.
        // With a multiplier of 3, each drop gets two extra copies. A multiplier of 1 or less adds
        // nothing.
        int multiplier = wealthGem.getFortuneMultiplier();

        if (multiplier > 1) {
            // Runs at MONITOR and skips cancelled breaks, so extras spawn only where the block breaks.
            event.getBlock().getDrops(event.getPlayer().getInventory().getItemInMainHand())
                    .forEach(drop -> {
                        // The drops are computed for the main-hand item. Each extra is a separate
                        // clone, so the spawned stacks never share one ItemStack.
                        for (int i = 1; i < multiplier; i++) {
                            event.getBlock().getWorld().dropItemNaturally(
                                    event.getBlock().getLocation(), drop.clone());
                        }
                    });

            // The message is sent on every qualifying break, not only on rare procs.
            player.sendMessage(plugin.getConfigManager().getMessage("wealth.fortune_proc",
                    "multiplier", multiplier));
        }
    }
}
