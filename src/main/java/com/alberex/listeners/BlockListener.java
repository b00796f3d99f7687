package com.alberex.listeners;

import com.alberex.AlbeRex;
import com.alberex.gems.Gem;
import com.alberex.gems.impl.WealthGem;
import com.alberex.items.ReparationPedestal;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Listener for block-related events.
 *
 * Handles:
 * - Pedestal placement
 * - Pedestal breaking
 * - Wealth gem Fortune effect
 */
public class BlockListener implements Listener {

    private final AlbeRex plugin;

    public BlockListener(@NotNull AlbeRex plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItemInHand();
        Block block = event.getBlock();

        // Check if placing a pedestal
        if (plugin.getItemManager().isItem(item, "reparation_pedestal")) {
            ReparationPedestal.onPlace(plugin, block, player);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();

        // Check if breaking a pedestal
        if (ReparationPedestal.isPedestal(block.getLocation())) {
            // Cancel normal drops
            event.setDropItems(false);

            // Handle pedestal removal
            ReparationPedestal.onBreak(plugin, block, player);
            return;
        }

        // Check Wealth gem Fortune effect
        Gem gem = plugin.getActiveGem(player);
        // The bonus applies only while the active gem is Wealth; other gems and no gem fall
        // straight through.
        if (gem instanceof WealthGem wealthGem) {
            // Check if this is an ore block
            if (isOreBlock(block.getType())) {
                // Get fortune multiplier
                int multiplier = wealthGem.getFortuneMultiplier();

                // A multiplier of 1 or less adds nothing, so the message is skipped too.
                if (multiplier > 1) {
                    // Get the drops with the player's tool
                    ItemStack tool = player.getInventory().getItemInMainHand();

                    // Drop additional items
                    for (ItemStack drop : block.getDrops(tool)) {
                        // The vanilla drop already counts as one, so multiplier - 1 extra copies
                        // are spawned; with multiplier 3 and one diamond drop, two more diamonds
                        // fall.
                        for (int i = 1; i < multiplier; i++) {
                            // Each drop is cloned so every spawned entity gets its own stack.
                            block.getWorld().dropItemNaturally(block.getLocation(), drop.clone());
                        }
                    }

                    player.sendMessage(plugin.getConfigManager().getMessage("wealth.fortune_proc",
                            "multiplier", multiplier));
                }
            }
        }
    }

    /**
     * Checks if a material is an ore block.
     *
     * @param material The material to check
     * @return true if it's an ore block
     */
    private boolean isOreBlock(@NotNull Material material) {
        String name = material.name();
        return name.endsWith("_ORE") || material == Material.ANCIENT_DEBRIS
                || material == Material.NETHER_GOLD_ORE;
    }
}
