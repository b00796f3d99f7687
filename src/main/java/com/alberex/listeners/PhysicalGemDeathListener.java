package com.alberex.listeners;

import com.alberex.AlbeRex;
import com.alberex.data.PlayerData;
import com.alberex.gems.GemType;
import com.alberex.utils.PDCUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles player death with physical gems.
 * On death the physical gem is taken out of the inventory and handled according
 * to the configured behavior (KEEP, DESTROY or DROP).
 * 
 * NOTE: Does NOT handle projectile collisions with gems (fireball, lightning, etc.)
 * 
 * Dropped physical gems are protected from damage.
 */
public class PhysicalGemDeathListener implements Listener {
    
    private final AlbeRex plugin;
    
    public PhysicalGemDeathListener(@NotNull AlbeRex plugin) {
        this.plugin = plugin;
    }
    
    /**
     * When a player dies, prevent physical gems from following normal item logic.
     * This INTERCEPTS the death event to manually handle physical gems based on config.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDeath(@NotNull PlayerDeathEvent event) {
        Player player = event.getEntity();
        PlayerData data = plugin.getPlayerData(player);
        
        if (data == null || !data.hasGem()) {
            return;
        }
        
        if (!data.isPhysicalMode()) {
            return;
        }
        
        // Get config option
        String deathBehavior = plugin.getConfigManager().getPhysicalGemDeathBehavior();
        
        // CRITICAL: Find and extract the physical gem FIRST
        ItemStack physicalGem = null;
        // -1 means no matching gem was found; 40 is used as the offhand marker here and is checked
        // again on respawn.
        int gemSlot = -1;
        
        // Check offhand first
        ItemStack offhand = player.getInventory().getItemInOffHand();
        // The offhand is searched first, so a gem there wins over one in the main inventory. Only
        // the first match is taken, and only one matching the player's current gem type.
        if (isPhysicalGem(offhand, data.getGemType())) {
            physicalGem = offhand.clone();
            gemSlot = 40; // Offhand slot
        } else {
            // Check inventory
            for (int i = 0; i < player.getInventory().getContents().length; i++) {
                ItemStack item = player.getInventory().getItem(i);
                if (isPhysicalGem(item, data.getGemType())) {
                    physicalGem = item.clone();
                    gemSlot = i;
                    break;
                }
            }
        }
        
        // Remove gem from inventory
        if (gemSlot == 40) {
            player.getInventory().setItemInOffHand(null);
        } else if (gemSlot >= 0) {
            player.getInventory().setItem(gemSlot, null);
        }
        
        // Any unknown or misspelled config value falls through to keep. A null config string would
        // throw here before any branch runs.
        switch (deathBehavior.toLowerCase()) {
            case "keep":
                // Mark physical gem as "keep" - don't drop it
                handleKeepOnDeath(event, player, physicalGem, gemSlot);
                break;
            case "destroy":
                // Remove the gem permanently
                handleDestroyOnDeath(event, player, data);
                break;
            case "drop":
                // Drop it on the ground
                handleDropOnDeath(event, player, data, physicalGem);
                break;
            default:
                // Default to keep
                handleKeepOnDeath(event, player, physicalGem, gemSlot);
                break;
        }
    }
    
    /**
     * Prevent physical gem from dropping AND store it for return on respawn.
     */
    private void handleKeepOnDeath(@NotNull PlayerDeathEvent event, @NotNull Player player,
                                   @Nullable ItemStack physicalGem, int gemSlot) {
        // If no gem found, return
        if (physicalGem == null) {
            return;
        }
        
        // CRITICAL: Remove the stored gem from the drop list; other physical gems drop as usual
        event.getDrops().remove(physicalGem);
        
        // Store the gem so we can return it on respawn
        ItemStack gemToGive = physicalGem.clone();
        
        // Mark for manual return on respawn with proper metadata
        // The slot stays as found (40 for offhand, -1 is not possible here because a gem was
        // found), so respawn can put the gem back where it was.
        player.setMetadata("bliss_keep_gem_slot", new FixedMetadataValue(plugin, gemSlot));
        player.setMetadata("bliss_keep_gem", 
            new FixedMetadataValue(plugin, gemToGive));
        
        plugin.debug("Physical gem marked for return on respawn: " + player.getName());
    }
    
    /**
     * Destroy the physical gem permanently.
     */
    private void handleDestroyOnDeath(@NotNull PlayerDeathEvent event, @NotNull Player player,
                                     @NotNull PlayerData data) {
        // CRITICAL: Remove from drops so it doesn't drop
        event.getDrops().removeIf(item -> isPhysicalGem(item, data.getGemType()));
        
        // Send destruction message
        player.sendMessage(Component.text("Your physical gem was destroyed on death!")
                .color(NamedTextColor.DARK_RED));
        player.sendMessage(Component.text("Use /bliss gamemode PHYSICAL to get a new one.")
                .color(NamedTextColor.YELLOW));
        
        plugin.debug("Physical gem destroyed for " + player.getName());
    }
    
    /**
     * Drop the gem on the ground at the player's death location.
     * If configured, the dropped gem is invulnerable and never despawns.
     */
    private void handleDropOnDeath(@NotNull PlayerDeathEvent event, @NotNull Player player,
                                   @NotNull PlayerData data, @Nullable ItemStack physicalGem) {
        // CRITICAL: Remove from drops so it doesn't double-drop
        event.getDrops().remove(physicalGem);
        
        // Drop the gem
        if (physicalGem == null) {
            physicalGem = plugin.getItemManager().createPhysicalGemItem(data.getGemType());
        }
        
        Item droppedGem = player.getWorld().dropItemNaturally(
                player.getLocation(),
                physicalGem
        );
        
        // Make physical gem invulnerable if configured (can't be destroyed by fire, explosion, etc.)
        if (plugin.getConfigManager().arePhysicalGemsInvulnerable()) {
            droppedGem.setInvulnerable(true);
        }
        
        // Make gem never despawn if configured
        if (plugin.getConfigManager().doPhysicalGemsNeverDespawn()) {
            // The extra metadata marks the entity as never despawning for other code that reads
            // it; it does not change despawn behavior itself.
            droppedGem.setUnlimitedLifetime(true); // Never despawns
            droppedGem.setMetadata("physical_gem_nodespawn", new FixedMetadataValue(plugin, true));
        }
        
        // Tag the drop with the owner's UUID
        droppedGem.setMetadata("physical_gem_drop", new FixedMetadataValue(plugin, player.getUniqueId().toString()));
        droppedGem.customName(Component.text(player.getName() + "'s Gem")
                .color(data.getGemType().getPrimaryColor()));
        droppedGem.setCustomNameVisible(true);
        
        player.sendMessage(Component.text("Your gem has dropped! Pick it up to reclaim it.")
                .color(NamedTextColor.YELLOW));
        
        plugin.debug("Dropped physical gem for " + player.getName());
    }
    
    /**
     * When a player respawns with a kept physical gem, add it back to their inventory.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerRespawn(@NotNull PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        
        // Check if they have a kept gem waiting
        if (!player.hasMetadata("bliss_keep_gem")) {
            return;
        }
        
        try {
            // Get the stored gem and slot
            ItemStack gem = (ItemStack) player.getMetadata("bliss_keep_gem").get(0).value();
            int slot = (Integer) player.getMetadata("bliss_keep_gem_slot").get(0).value();
            
            if (gem != null) {
                // Add it back to their inventory in the same slot, one tick after respawn
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    if (slot == 40) {
                        // Offhand slot
                        player.getInventory().setItemInOffHand(gem);
                    } else if (slot >= 0) {
                        // Same inventory slot as before
                        player.getInventory().setItem(slot, gem);
                    } else {
                        // Fallback - add if no slot stored
                        player.getInventory().addItem(gem);
                    }
                    
                    player.sendMessage(Component.text("Your gem was protected from death (Soulbound)")
                            .color(NamedTextColor.GREEN));
                }, 1L);
            }
        } catch (Exception e) {
            plugin.logError("Error returning gem on respawn", e);
        } finally {
            // ALWAYS clean up metadata
            player.removeMetadata("bliss_keep_gem", plugin);
            player.removeMetadata("bliss_keep_gem_slot", plugin);
        }
    }
    
    /**
     * Prevent physical gems from taking damage when dropped on ground.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onItemDamage(@NotNull EntityDamageEvent event) {
        // Any damage to a dropped tagged gem is cancelled, whatever the invulnerable setting or
        // owner.
        if (event.getEntity() instanceof Item item) {
            ItemStack stack = item.getItemStack();
            
            if (PDCUtils.isPhysicalGem(stack)) {
                event.setCancelled(true);
            }
        }
    }
    
    /**
     * Check if an item is the specific physical gem for the expected type.
     */
    private boolean isPhysicalGem(@Nullable ItemStack item, @NotNull GemType expectedType) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        // Must have the physical_gem PDC with the expected type
        String gemType = PDCUtils.getString(item, "physical_gem");
        return gemType != null && gemType.equalsIgnoreCase(expectedType.name());
    }
}
