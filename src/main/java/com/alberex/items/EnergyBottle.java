/*
 * Defines consumable energy bottles in tiers set by energyAmount, and createBottle is the only way
 * to build one. The amount drives the item id, the model data number, the name color, the lore and
 * the rarity. Amounts 1, 2 and 5 get named tiers, and any other amount falls to the defaults.
 * onUse checks the player's data and gem, adds energy through the energy manager and reads the
 * result back from the same PlayerData to report the gain. It then plays tier-based effects,
 * updates the visuals and takes one bottle from the stack.
 */
package com.alberex.items;

import com.alberex.AlbeRex;
import com.alberex.data.PlayerData;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

public class EnergyBottle extends CustomItem {
    
    private final int energyAmount;
    
    private EnergyBottle(@NotNull AlbeRex plugin, int energyAmount) {
        // Each amount yields its own id, e.g. 5 gives "energy_bottle_5", which is the string
        // isThisItem matches and the model data component carries.
        super(
            plugin,
            "energy_bottle_" + energyAmount,
            getDisplayNameForAmount(energyAmount),
            Material.GLASS_BOTTLE,
            // Custom Model Data: Different IDs for different amounts
            energyAmount  // 1, 2, or 5
        );
        this.energyAmount = energyAmount;
    }
    
    /**
     * Static because it is called inside the super constructor call, before any instance field is
     * set.
     */
    private static String getDisplayNameForAmount(int amount) {
        return switch (amount) {
            case 1 -> "⚡ Energy Bottle (Small)";
            case 2 -> "⚡ Energy Bottle (Medium)";
            case 5 -> "⚡ Energy Bottle (Large)";
            default -> "⚡ Energy Bottle";
        };
    }

    @NotNull
    public static EnergyBottle createBottle(@NotNull AlbeRex plugin, int energyAmount) {
        return new EnergyBottle(plugin, energyAmount);
    }
    
    @Override
    @NotNull
    protected NamedTextColor getNameColor() {
        return switch (energyAmount) {
            case 1 -> NamedTextColor.GREEN;
            case 2 -> NamedTextColor.AQUA;
            case 5 -> NamedTextColor.LIGHT_PURPLE;
            default -> NamedTextColor.GRAY;
        };
    }
    
    @Override
    protected void addLore(@NotNull List<Component> lore) {
        lore.add(Component.text("Energy: ").color(NamedTextColor.GRAY)
            .decoration(TextDecoration.ITALIC, false)
            .append(Component.text("+" + energyAmount).color(NamedTextColor.GREEN)
            .decoration(TextDecoration.ITALIC, false)));
        
        addBlankLine(lore);
        addDescriptionLine(lore, "Instantly restores your gem's energy.");
        
        // The lore uses thresholds rather than exact matches. An untiered amount such as 3 gets
        // the medium line, while its name is the plain "Energy Bottle" in gray and its rarity
        // reads Unknown.
        if (energyAmount >= 5) {
            addDescriptionLine(lore, "May fully restore a broken gem!");
        } else if (energyAmount >= 2) {
            addDescriptionLine(lore, "Can repair a ruined gem.");
        } else {
            addDescriptionLine(lore, "Perfect for small energy boosts.");
        }

        String rarity = switch (energyAmount) {
            case 1 -> "Common";
            case 2 -> "Rare";
            case 5 -> "Epic";
            default -> "Unknown";
        };
        
        addBlankLine(lore);
        lore.add(Component.text("Rarity: " + rarity)
            .color(getNameColor())
            .decoration(TextDecoration.ITALIC, false)
            .decoration(TextDecoration.BOLD, true));

        addUsageLine(lore);
    }
    
    @Override
    public boolean onUse(@NotNull Player player, @NotNull ItemStack item) {

        // Each early return leaves the bottle unconsumed and returns false: when there is no data,
        // no gem, or energy already at or above PlayerData.MAX_ENERGY.
        PlayerData data = plugin.getPlayerData(player);
        
        if (data == null) {
            player.sendMessage(Component.text("⚠ Player data not found!")
                .color(NamedTextColor.RED));
            return false;
        }
        

        if (!data.hasGem()) {
            player.sendMessage(Component.text("⚠ You need a gem to use this!")
                .color(NamedTextColor.YELLOW));
            return false;
        }
        

        int currentEnergy = data.getEnergy();
        int maxEnergy = PlayerData.MAX_ENERGY;
        
        if (currentEnergy >= maxEnergy) {
            player.sendMessage(Component.text("⚠ Your gem's energy is already full!")
                .color(NamedTextColor.YELLOW)
                .append(Component.text(" (" + currentEnergy + "/" + maxEnergy + ")")
                    .color(NamedTextColor.GRAY)));
            return false;
        }
        

        int oldEnergy = currentEnergy;

        // actualGain is the difference between two reads of data.getEnergy(), not energyAmount, so
        // the message reports what addEnergy actually changed on that object.
        plugin.getEnergyManager().addEnergy(player, energyAmount);
        

        int newEnergy = data.getEnergy();
        int actualGain = newEnergy - oldEnergy;
        

        player.sendMessage(Component.text("✓ ")
            .color(NamedTextColor.GREEN)
            .decoration(TextDecoration.BOLD, true)
            .append(Component.text("Energy Restored: ")
                .color(NamedTextColor.GRAY)
                .decoration(TextDecoration.BOLD, false))
            .append(Component.text("+" + actualGain)
                .color(NamedTextColor.AQUA)
                .decoration(TextDecoration.BOLD, true)));
        
        player.sendMessage(Component.text("   ")
            .append(Component.text("Current: ").color(NamedTextColor.DARK_GRAY))
            .append(Component.text(newEnergy + "/" + maxEnergy).color(NamedTextColor.GRAY))
            .append(Component.text(" | ").color(NamedTextColor.DARK_GRAY))
            .append(data.getEnergyState().getDisplayComponent()));
        

        if (plugin.getConfigManager().areSoundsEnabled()) {
            Sound sound;
            float pitch;
            
            // Sound and particle tiers use the same thresholds as the lore: 5 and up, 2 to 4, and
            // below 2.
            if (energyAmount >= 5) {
                sound = Sound.ENTITY_PLAYER_LEVELUP;
                pitch = 1.5f;
            } else if (energyAmount >= 2) {
                sound = Sound.BLOCK_BEACON_POWER_SELECT;
                pitch = 1.3f;
            } else {
                sound = Sound.ENTITY_EXPERIENCE_ORB_PICKUP;
                pitch = 1.0f;
            }
            
            player.playSound(player.getLocation(), sound, 1.0f, pitch);
        }
        

        if (plugin.getConfigManager().areParticlesEnabled()) {
            Particle particle;
            int count;
            
            if (energyAmount >= 5) {
                particle = Particle.ENCHANT;
                count = 30;
            } else if (energyAmount >= 2) {
                particle = Particle.FIREWORK;
                count = 20;
            } else {
                particle = Particle.HAPPY_VILLAGER;
                count = 10;
            }
            
            // Particles spawn one block above the player's feet, spread 0.5 on each axis, at speed
            // 0.1.
            player.getWorld().spawnParticle(particle, 
                player.getLocation().add(0, 1, 0), 
                count, 0.5, 0.5, 0.5, 0.1);
        }
        

        plugin.getEnergyManager().updatePlayerVisuals(player, data);
        

        // Only the first matching milestone is sent, so a bottle that takes energy from 0 straight
        // to the maximum shows the restored-from-broken line, not the maximum-power one.
        if (oldEnergy == 0 && newEnergy > 0) {
            player.sendMessage(Component.text("✦ ")
                .color(NamedTextColor.GOLD)
                .append(Component.text("Your gem has been restored from broken state!")
                    .color(NamedTextColor.YELLOW)));
        } else if (oldEnergy == 1 && newEnergy > 1) {
            player.sendMessage(Component.text("✦ ")
                .color(NamedTextColor.GOLD)
                .append(Component.text("Your gem is no longer ruined!")
                    .color(NamedTextColor.YELLOW)));
        } else if (newEnergy == maxEnergy) {
            player.sendMessage(Component.text("✦ ")
                .color(NamedTextColor.GOLD)
                .append(Component.text("Your gem is now at maximum power!")
                    .color(NamedTextColor.LIGHT_PURPLE)));
        }
        

        // Consumed last, only after every check has passed and the energy has been added.
        consumeItem(item);
        
        return true;
    }
    
    public int getEnergyAmount() {
        return energyAmount;
    }
}
