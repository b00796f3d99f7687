package com.alberex.items;

import com.alberex.AlbeRex;
import com.alberex.data.GemTier;
import com.alberex.gems.GemType;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

/**
 * Gem shard item that grants Tier I for a specific gem type.
 * 
 * <p>Each gem type has its own shard. Using a shard:
 * <ul>
 *   <li>Grants the specific gem type at Tier I</li>
 *   <li>Consumes the shard item</li>
 *   <li>Only works if player has no gem</li>
 * </ul>
 */
public class GemShardItem extends CustomItem {
    
    /**
     * Full item IDs are this prefix plus the lower-cased enum name of the gem type, so renaming a
     * GemType constant changes the ID of its shard.
     */
    public static final String ITEM_ID_PREFIX = "gem_shard_";
    
    private final GemType gemType;
    
    /**
     * Creates a new gem shard item for a specific gem type.
     */
    public GemShardItem(@NotNull AlbeRex plugin, @NotNull GemType gemType) {
        // The numeric slot is 1100 plus the enum ordinal, so the first gem type gets 1100 and the
        // third gets 1102; reordering GemType constants shifts every shard's number.
        super(
                plugin,
                ITEM_ID_PREFIX + gemType.name().toLowerCase(),
                gemType.getDisplayName() + " Shard",
                gemType.getIconMaterial(),
                1100 + gemType.ordinal() // Start at 1100 for shards
        );
        this.gemType = gemType;
    }
    
    @Override
    @NotNull
    protected NamedTextColor getNameColor() {
        return gemType.getNamedColor();
    }
    
    @Override
    protected void addLore(@NotNull List<Component> lore) {
        addDescriptionLine(lore, "A crystallized fragment of");
        addDescriptionLine(lore, gemType.getDescription());
        addBlankLine(lore);
        addActionLine(lore, "Grants the " + gemType.getDisplayName() + " Gem");
        addBlankLine(lore);
        
        // Show abilities
        lore.add(Component.text("Abilities:").color(NamedTextColor.WHITE)
                .decoration(TextDecoration.ITALIC, false));
        String[] abilities = gemType.getAbilities();
        for (int i = 0; i < abilities.length; i++) {
            // Ability index maps to the tier that unlocks it: the first two abilities are Tier I,
            // the third Tier II, the fourth Tier III, and any further ones show "?".
            String tierReq = switch (i) {
                case 0, 1 -> "I";
                case 2 -> "II";
                case 3 -> "III";
                default -> "?";
            };
            lore.add(Component.text("  [" + tierReq + "] " + abilities[i]).color(NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false));
        }
        
        addUsageLine(lore);
    }
    
    @Override
    protected void applyMeta(@NotNull ItemMeta meta) {
        meta.setEnchantmentGlintOverride(true);
    }
    
    /**
     * Returns true only when the gem was granted and the shard consumed; a false return leaves the
     * item untouched.
     */
    @Override
    public boolean onUse(@NotNull Player player, @NotNull ItemStack item) {
        // Check if player already has a gem
        if (plugin.getGemManager().hasGem(player)) {
            player.sendMessage(Component.text("You already have a gem! Use a Gem Trader to change it.")
                    .color(NamedTextColor.RED));
            // A player with a gem is refused before giveGem runs, so a shard never replaces an
            // existing gem.
            return false;
        }
        
        // Grant the gem at Tier I
        boolean success = plugin.getGemManager().giveGem(player, gemType, GemTier.APPRENTICE);
        
        // Effects and consumption happen only after giveGem reports success, so a failed grant
        // costs nothing.
        if (success) {
            // Visual effects
            if (plugin.getConfigManager().areParticlesEnabled()) {
                player.getWorld().spawnParticle(
                        Particle.TOTEM_OF_UNDYING,
                        player.getLocation().add(0, 1, 0),
                        50, 0.5, 1, 0.5, 0.2
                );
            }
            
            if (plugin.getConfigManager().areSoundsEnabled()) {
                player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
                player.playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 1.5f);
            }
            
            // Consume the shard
            consumeItem(item);
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Creates a new gem shard ItemStack for a specific gem type.
     */
    @NotNull
    public static ItemStack create(@NotNull AlbeRex plugin, @NotNull GemType gemType) {
        return new GemShardItem(plugin, gemType).createItem();
    }
    
    /**
     * Gets the gem type this shard grants.
     */
    public GemType getGemType() {
        return gemType;
    }
}
