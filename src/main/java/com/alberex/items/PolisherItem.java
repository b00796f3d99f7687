/*
 * Defines the Gem Polisher, a consumable item that moves a player's gem up from the ADEPT tier by
 * calling the gem manager's upgradeGem. onUse first loads the player's data and requires a gem at
 * exactly ADEPT tier. Otherwise it messages the player and returns false without touching the
 * item. On a successful upgrade it plays particles and sounds, each gated by its own config
 * switch, then broadcasts a MASTER announcement to the whole server. Only after that is the item
 * consumed and true returned.
 */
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
 * Gem Polisher item - required for Tier II → Tier III upgrade.
 * 
 * <p>The polisher is the final step in gem progression:
 * <ul>
 *   <li>Required for Tier II → Tier III upgrade</li>
 *   <li>Consumed when used</li>
 * </ul>
 */
public class PolisherItem extends CustomItem {
    
    /**
     * Single fixed identifier, unlike gem shards, whose identifiers are built per gem type.
     */
    public static final String ITEM_ID = "gem_polisher";
    
    /**
     * Creates a new Gem Polisher item.
     */
    public PolisherItem(@NotNull AlbeRex plugin) {
        // The fixed 1002 differs from shard values, which are 1100 plus the gem type's ordinal.
        super(
                plugin,
                ITEM_ID,
                "Gem Polisher",
                Material.NETHER_STAR,
                1002
        );
    }
    
    @Override
    @NotNull
    protected NamedTextColor getNameColor() {
        return NamedTextColor.LIGHT_PURPLE;
    }
    
    @Override
    protected void addLore(@NotNull List<Component> lore) {
        addDescriptionLine(lore, "A rare crystalline polish");
        addDescriptionLine(lore, "infused with ancient magic.");
        addBlankLine(lore);
        addDescriptionLine(lore, "Upgrades a gem from");
        addActionLine(lore, "Tier II → Tier III");
        addBlankLine(lore);
        addDescriptionLine(lore, "Unlocks the ultimate ability");
        addDescriptionLine(lore, "and maximizes power.");
        addUsageLine(lore);
    }
    
    @Override
    public boolean onUse(@NotNull Player player, @NotNull ItemStack item) {
        // Check if player has a gem
        PlayerData data = plugin.getPlayerData(player);
        // Missing data is treated the same as having no gem, so the tier checks below never run on
        // null data.
        if (data == null || !data.hasGem()) {
            player.sendMessage(plugin.getConfigManager().getMessage("gem.no_gem"));
            return false;
        }
        
        // Check if player has Adept tier
        if (data.getGemTier() != GemTier.ADEPT) {
            player.sendMessage(plugin.getConfigManager().getMessage("item.polisher_wrong_tier"));
            // Any tier other than ADEPT reaches this branch: APPRENTICE gets the Upgrader hint,
            // and every other tier gets the maximum-tier message.
            if (data.getGemTier() == GemTier.APPRENTICE) {
                player.sendMessage(Component.text("Use a Gem Upgrader for Tier I → Tier II first")
                        .color(NamedTextColor.GRAY));
            } else {
                player.sendMessage(Component.text("Your gem is already at maximum tier!")
                        .color(NamedTextColor.RED));
            }
            // Returning false on any failed check leaves the polisher in the player's hand
            // unconsumed.
            return false;
        }
        
        // Upgrade gem to Master
        boolean success = plugin.getGemManager().upgradeGem(player);
        
        // If upgradeGem reports failure, no effects, broadcast or consumption happen and the
        // method returns false.
        if (success) {
            // Visual effects - extra spectacular for the final upgrade
            if (plugin.getConfigManager().areParticlesEnabled()) {
                // Three bursts at heights offset 1, 1.5 and 0.5 above the feet, with 100, 50 and
                // 30 particles.
                player.getWorld().spawnParticle(
                        Particle.END_ROD,
                        player.getLocation().add(0, 1, 0),
                        100, 1, 2, 1, 0.3
                );
                player.getWorld().spawnParticle(
                        Particle.END_ROD,
                        player.getLocation().add(0, 1.5, 0),
                        50, 0.5, 1, 0.5, 0.1
                );
                player.getWorld().spawnParticle(
                        Particle.WITCH,
                        player.getLocation().add(0, 0.5, 0),
                        30, 0.5, 0.2, 0.5, 0.05
                );
            }
            
            if (plugin.getConfigManager().areSoundsEnabled()) {
                // Dramatic sounds for the ultimate upgrade
                player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.5f);
                // Played at volume 0.3, lower than the other two sounds at 1.0.
                player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.3f, 1.5f);
                player.playSound(player.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 1.0f, 1.0f);
            }
            
            // Announce ultimate achievement
            plugin.getServer().broadcast(
                    Component.text(player.getName())
                            .color(NamedTextColor.GOLD)
                            .append(Component.text(" has achieved ").color(NamedTextColor.GRAY))
                            .append(Component.text("MASTER ").color(NamedTextColor.LIGHT_PURPLE))
                            .append(Component.text("rank with their ").color(NamedTextColor.GRAY))
                            .append(data.getGemType().getDisplayComponent())
                            .append(Component.text("!").color(NamedTextColor.GRAY))
            );
            
            // Consume the polisher
            consumeItem(item);
            
            // Reached only after the item has been consumed, so true always means both the upgrade
            // and the consumption happened.
            return true;
        }
        
        return false;
    }
}
