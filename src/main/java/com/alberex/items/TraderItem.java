/*
 * Defines the consumable Gem Trader item: the base constructor gets its fixed identity, and the
 * class supplies a dark purple name, a lore text and a use handler. On use, it looks up the
 * player's data and refuses if there is no gem. Otherwise it records the current gem type and asks
 * the gem manager to reroll it. Only when the reroll succeeds does it play the optional particles
 * and sounds, some delayed by 10 ticks, tell the player old → new, and consume the item.
 */
package com.alberex.items;

import com.alberex.AlbeRex;
import com.alberex.data.PlayerData;
import com.alberex.gems.GemType;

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

/**
 * The Trader custom item that rerolls a player's gem type.
 *
 * Features:
 * - Changes gem type entirely
 * - Keeps tier and energy
 * - Cannot get same gem type back
 * - Consumes the item upon use
 *
 * Visual Identity:
 * - Purple color for mystical transformation
 */
public class TraderItem extends CustomItem {

    /**
     * Id string handed to the base class and exposed so other code can refer to this item by id.
     */
    public static final String ITEM_ID = "gem_trader";

    public TraderItem(@NotNull AlbeRex plugin) {
        super(plugin, ITEM_ID, "Gem Trader", Material.ENDER_EYE, 1003);
    }

    @Override
    protected @NotNull NamedTextColor getNameColor() {
        return NamedTextColor.DARK_PURPLE;
    }

    @Override
    protected void addLore(@NotNull List<Component> lore) {
        addDescriptionLine(lore, "An eye that peers into");
        addDescriptionLine(lore, "alternate possibilities.");
        addBlankLine(lore);
        addActionLine(lore, "Rerolls your gem type");
        addBlankLine(lore);
        addDescriptionLine(lore, "Your tier and energy");
        addDescriptionLine(lore, "will be preserved.");
        addBlankLine(lore);
        lore.add(Component.text("⚠ Cannot get the same gem")
                .color(NamedTextColor.RED)
                .decoration(TextDecoration.ITALIC, false));
        addUsageLine(lore);
    }

    @Override
    public boolean onUse(@NotNull Player player, @NotNull ItemStack item) {
        // A null result is treated the same as having no gem.
        PlayerData data = plugin.getPlayerData(player);

        // Check if player has a gem
        if (data == null || !data.hasGem()) {
            player.sendMessage(plugin.getConfigManager().getMessage("gem.no_gem"));
            // Returning false leaves the item in hand, unconsumed.
            return false;
        }

        // Store old gem type for comparison
        GemType oldType = data.getGemType();

        // Reroll the gem type
        boolean success = plugin.getGemManager().rerollGemType(player);

        // The old type was captured before the reroll because the same data object is read again
        // afterwards to get the new type.
        if (success) {
            // Get the new gem type
            GemType newType = data.getGemType();

            // Play particle effect (mystical/enderman)
            if (plugin.getConfigManager().areParticlesEnabled()) {
                // The portal burst is centred one block above the player's feet (chest height),
                // with 50 particles spread wider vertically than horizontally.
                player.getWorld().spawnParticle(
                        Particle.PORTAL,
                        player.getLocation().add(0, 1, 0),
                        50,
                        0.5, 1.0, 0.5,  // Spread
                        0.5             // Speed
                );

                // Add some end particles too
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    // This runs 10 ticks later; the location is re-read at that moment, so the
                    // effect follows a player who has moved.
                    player.getWorld().spawnParticle(
                            Particle.END_ROD,
                            player.getLocation().add(0, 1.5, 0),
                            30,
                            0.3, 0.5, 0.3,
                            0.1
                    );

                    // Transformation effect
                    player.getWorld().spawnParticle(
                            Particle.ENCHANT,
                            player.getLocation().add(0, 1, 0),
                            40,
                            0.5, 1.0, 0.5,
                            1.0
                    );
                }, 10L);
            }

            // Play sound (enderman teleport + transformation)
            if (plugin.getConfigManager().areSoundsEnabled()) {
                // A low-pitched teleport sound plays now and a level-up sound 10 ticks later,
                // matching the delayed particles.
                player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 0.5f);

                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
                }, 10L);
            }

            // Send message
            player.sendMessage(
                    Component.text("Your ").color(NamedTextColor.GRAY)
                            .append(oldType.getDisplayComponent())
                            .append(Component.text(" has transformed into ").color(NamedTextColor.GRAY))
                            .append(newType.getDisplayComponent())
                            .append(Component.text("!").color(NamedTextColor.GRAY))
            );

            // Consume the item
            consumeItem(item);

            // The item is consumed only on this success path.
            return true;
        }

        // When the reroll fails, no message is sent here and the item is kept.
        return false;
    }
}
