/*
 * Defines a consumable shard that gives one point of energy to a player's gem. When used, it
 * checks that the player has a gem below maximum energy, adds one energy through the energy
 * manager, plays optional particles and sound, reports the old and new energy, and then consumes
 * the item. The name colour and lore come from overrides of hooks on the base item class.
 */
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
 * Reparation Shard - Minor energy repair item.
 * Restores +1 energy to the player's gem.
 */
public class ReparationShardItem extends CustomItem {
    
    public static final String ITEM_ID = "reparation_shard";
    
    public ReparationShardItem(@NotNull AlbeRex plugin) {
        super(plugin, ITEM_ID, "Reparation Shard", Material.PRISMARINE_SHARD, 1004);
    }
    
    @Override
    @NotNull
    protected NamedTextColor getNameColor() {
        return NamedTextColor.GREEN;
    }
    
    @Override
    protected void addLore(@NotNull List<Component> lore) {
        addDescriptionLine(lore, "A shard of crystallized");
        addDescriptionLine(lore, "life energy.");
        
        addBlankLine(lore);
        
        addActionLine(lore, "Restores +1 Energy");
        
        addBlankLine(lore);
        
        addDescriptionLine(lore, "Use when your gem");
        addDescriptionLine(lore, "is damaged.");
        
        addUsageLine(lore);
    }
    
    /**
     * Returns false without consuming the item when there is no player data, no gem, or energy is
     * already at maximum. It returns true only after energy is added and the item is consumed.
     */
    @Override
    public boolean onUse(@NotNull Player player, @NotNull ItemStack item) {
        PlayerData data = plugin.getPlayerData(player);
        
        if (data == null || !data.hasGem()) {
            player.sendMessage(plugin.getConfigManager().getMessage("gem.no_gem"));
            return false;
        }
        
        // Rejecting a full gem here stops the shard from being used up when no energy can be
        // gained.
        if (data.isMaxEnergy()) {
            player.sendMessage(Component.text("Your gem is already at maximum energy!")
                    .color(NamedTextColor.RED));
            return false;
        }
        
        // Restore 1 energy
        int oldEnergy = data.getEnergy();
        plugin.getEnergyManager().addEnergy(player, 1);
        // The new value is read back from the same PlayerData after the call, so the message shows
        // the stored result (for example 4 → 5) rather than assuming oldEnergy + 1.
        int newEnergy = data.getEnergy();
        
        // Particle effect
        if (plugin.getConfigManager().areParticlesEnabled()) {
            // Particles and sound are each gated by their own config flag, while the chat message
            // below is always sent.
            player.getWorld().spawnParticle(Particle.HEART,
                    player.getLocation().add(0, 2, 0),
                    5, 0.3, 0.2, 0.3, 0);
            player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER,
                    player.getLocation().add(0, 1, 0),
                    15, 0.4, 0.5, 0.4, 0);
        }
        
        // Sound
        if (plugin.getConfigManager().areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
        }
        
        // Message
        player.sendMessage(Component.text("Energy restored: ")
                .color(NamedTextColor.GREEN)
                .append(Component.text(oldEnergy + " \u2192 " + newEnergy)
                        .color(NamedTextColor.WHITE)));
        
        // Consume item
        consumeItem(item);
        
        return true;
    }
}
