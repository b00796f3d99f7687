package com.alberex.items;

import com.alberex.AlbeRex;
import com.alberex.data.GemTier;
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
 * The Gem Upgrader custom item that upgrades a gem from Tier I to Tier II.
 *
 * This item can only be used by players with a Tier I gem.
 * Upgrading to Tier II unlocks the third ability and increases gem power.
 */
public class UpgraderItem extends CustomItem {

    /**
     * Registry key for this item; stacks already in play carry it, so renaming breaks them.
     */
    public static final String ITEM_ID = "gem_upgrader";

    public UpgraderItem(@NotNull AlbeRex plugin) {
        super(plugin, ITEM_ID, "Gem Upgrader", Material.AMETHYST_SHARD, 1001);
    }

    @Override
    protected @NotNull NamedTextColor getNameColor() {
        return NamedTextColor.AQUA;
    }

    @Override
    protected void addLore(@NotNull List<Component> lore) {
        addDescriptionLine(lore, "A crystallized essence of power.");
        addBlankLine(lore);
        addDescriptionLine(lore, "Upgrades a gem from");
        addActionLine(lore, "Tier I → Tier II");
        addBlankLine(lore);
        addDescriptionLine(lore, "Unlocks the third ability");
        addDescriptionLine(lore, "and increases power.");
        addUsageLine(lore);
    }

    @Override
    public boolean onUse(@NotNull Player player, @NotNull ItemStack item) {
        // A null record counts as having no gem.
        PlayerData data = plugin.getPlayerData(player);

        // Check if player has a gem
        if (data == null || !data.hasGem()) {
            player.sendMessage(plugin.getConfigManager().getMessage("gem.no_gem"));
            return false;
        }

        // Check if gem can be upgraded
        if (data.getGemTier() != GemTier.APPRENTICE) {
            // The configured message always goes first, then one extra line depending on whether
            // the gem is already MASTER or sits in between.
            player.sendMessage(plugin.getConfigManager().getMessage("item.upgrader_wrong_tier"));

            // Provide specific message based on current tier
            if (data.getGemTier() == GemTier.MASTER) {
                player.sendMessage(Component.text("Your gem is already at maximum tier!")
                        .color(NamedTextColor.RED));
            } else {
                player.sendMessage(Component.text("Use a Gem Polisher for Tier II → Tier III")
                        .color(NamedTextColor.GRAY));
            }

            return false;
        }

        // Perform the upgrade
        boolean success = plugin.getGemManager().upgradeGem(player);

        // If the manager refuses, the item is kept and no effects play.
        if (success) {
            // Play particle effect
            if (plugin.getConfigManager().areParticlesEnabled()) {
                player.getWorld().spawnParticle(
                        Particle.TOTEM_OF_UNDYING,
                        player.getLocation().add(0, 1, 0),
                        50,
                        0.5, 1.0, 0.5,  // Spread
                        0.2             // Speed
                );

                // Add some extra upgrade particles
                player.getWorld().spawnParticle(
                        Particle.ENCHANT,
                        player.getLocation().add(0, 1.5, 0),
                        30,
                        0.5, 0.5, 0.5,
                        1.0
                );
            }

            // Play sound
            if (plugin.getConfigManager().areSoundsEnabled()) {
                player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
                player.playSound(player.getLocation(), Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1.0f, 1.2f);
            }

            // Consume the item
            consumeItem(item);

            // Reached only after a successful upgrade and after the item was consumed.
            return true; // Item was used
        }

        return false; // Upgrade failed
    }
}
