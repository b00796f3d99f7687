package com.alberex.items;

import com.alberex.AlbeRex;
import com.alberex.data.PlayerData;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * The Energy Shard custom item that restores +1 energy to a player's gem.
 *
 * Features:
 * - Restores exactly +1 energy
 * - Consumes the item upon use
 *
 * Visual Identity:
 * - Dark Purple color
 * - Represents withdrawn energy
 */
public class WithdrawShardItem extends CustomItem {

    /**
     * Registry key for this item; renaming it orphans shards already in inventories.
     */
    public static final String ITEM_ID = "withdraw_shard";

    public WithdrawShardItem(@NotNull AlbeRex plugin) {
        super(plugin, ITEM_ID, "Energy Shard", Material.ECHO_SHARD, 1005);
    }

    @Override
    protected @NotNull NamedTextColor getNameColor() {
        return NamedTextColor.DARK_PURPLE;
    }

    @Override
    protected void addLore(@NotNull List<Component> lore) {
        addDescriptionLine(lore, "A crystallized shard of");
        addDescriptionLine(lore, "withdrawn energy.");
        addBlankLine(lore);
        addActionLine(lore, "Restores +1 Energy");
        addBlankLine(lore);
        addDescriptionLine(lore, "Created when energy is");
        addDescriptionLine(lore, "withdrawn from a gem.");
        addUsageLine(lore);
    }

    @Override
    public boolean onUse(@NotNull Player player, @NotNull ItemStack item) {
        // A missing record is treated as having no gem.
        PlayerData data = plugin.getPlayerData(player);

        // Check if player has a gem
        if (data == null || !data.hasGem()) {
            player.sendMessage(plugin.getConfigManager().getMessage("gem.no_gem"));
            return false;
        }

        // Check if gem is at max energy
        if (data.isMaxEnergy()) {
            player.sendMessage(Component.text("Your gem is already at maximum energy!")
                    .color(NamedTextColor.RED));
            return false;
        }

        // Restore +1 energy
        int oldEnergy = data.getEnergy();
        // The manager is the one that writes to data here; the next read depends on it updating
        // this same PlayerData.
        plugin.getEnergyManager().addEnergy(player, 1);
        int newEnergy = data.getEnergy();

        // Play particle effect (soul particles - absorbing energy)
        if (plugin.getConfigManager().areParticlesEnabled()) {
            player.getWorld().spawnParticle(
                    Particle.SOUL,
                    player.getLocation().add(0, 2, 0),
                    10,
                    0.3, 0.2, 0.3,
                    0.05
            );

            // Add some enchant particles for mystical effect
            player.getWorld().spawnParticle(
                    Particle.ENCHANT,
                    player.getLocation().add(0, 1, 0),
                    20,
                    0.4, 0.5, 0.4,
                    0.0
            );
        }

        // Play sound (absorb sound)
        if (plugin.getConfigManager().areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 1.5f);
        }

        // Send message
        player.sendMessage(
                Component.text("Energy absorbed from shard: ").color(NamedTextColor.DARK_PURPLE)
                        .append(Component.text(oldEnergy + " → " + newEnergy).color(NamedTextColor.WHITE))
        );

        // Consume the item
        consumeItem(item);

        // Unlike the other items, there is no success check after addEnergy, so the shard is
        // consumed whenever the max-energy guard passes.
        return true;
    }
}
