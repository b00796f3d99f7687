package com.alberex.listeners;

import com.alberex.AlbeRex;
import com.alberex.data.PlayerData;
import com.alberex.gems.Gem;
import com.alberex.gems.GemType;
import com.alberex.gems.impl.FireGem;
import com.alberex.gems.impl.FluxGem;
import com.alberex.utils.PDCUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Player interaction listener.
 * Handles player inputs:
 * - Left-click (normal, sneak, charge release)
 * - Right-click (normal, sneak, Flux ability cycling)
 * - F-key (swap hands / charge release)
 * - Sneak release (cancel / release charge in keybind mode)
 * - Shift-drop (toggle abilities)
 * - Hotbar slot change (cancel charging)
 * 
 * Respects config options for keybinds and world restrictions.
 */
public class PlayerInteractionListener implements Listener {
    
    private final AlbeRex plugin;
    private final Map<UUID, Long> lastShiftRightClick;
    private final Map<UUID, Long> lastClickTime;
    
    // Click debounce: minimum time between click processing (ms)
    private static final long CLICK_DEBOUNCE = 150;
    
    public PlayerInteractionListener(@NotNull AlbeRex plugin) {
        this.plugin = plugin;
        this.lastShiftRightClick = new HashMap<>();
        this.lastClickTime = new HashMap<>();
    }
    
    /**
     * Prevent placing blocks from Flux Gem physical items.
     * Placing blocks directly resets client-side visuals.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onBlockPlace(@NotNull BlockPlaceEvent event) {
        // Only prevent Lightning Rod placement
        if (event.getBlockPlaced().getType() != Material.LIGHTNING_ROD) {
            return;
        }
        
        Player player = event.getPlayer();
        
        // Check if the item in hand is a Flux Gem
        EquipmentSlot hand = event.getHand();
        // The held item is read from the hand the event names, so an offhand placement checks the
        // offhand item.
        ItemStack item = hand == EquipmentSlot.OFF_HAND ? 
                player.getInventory().getItemInOffHand() : 
                player.getInventory().getItemInMainHand();
        
        if (!item.hasItemMeta()) {
            return;
        }
        
        String pdc = PDCUtils.getString(item, "physical_gem");
        if (pdc != null && pdc.equalsIgnoreCase(GemType.FLUX.name())) {
            // This is a Flux Gem - cancel the placement
            event.setCancelled(true);
            
            // Resend the real block states on the next tick so the client doesn't desync
            final Location placedLoc = event.getBlockPlaced().getLocation();
            
            // Block updates are sent one tick later, after the cancelled placement has finished,
            // so the client's ghost block gets replaced. The clicked block and its six neighbors
            // are sent.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // Send block data to the player so they see the correct state
                player.sendBlockChange(placedLoc, placedLoc.getBlock().getBlockData());
                // Send adjacent blocks too
                player.sendBlockChange(placedLoc.clone().add(0, 1, 0), 
                    placedLoc.clone().add(0, 1, 0).getBlock().getBlockData());
                player.sendBlockChange(placedLoc.clone().add(0, -1, 0), 
                    placedLoc.clone().add(0, -1, 0).getBlock().getBlockData());
                player.sendBlockChange(placedLoc.clone().add(1, 0, 0), 
                    placedLoc.clone().add(1, 0, 0).getBlock().getBlockData());
                player.sendBlockChange(placedLoc.clone().add(-1, 0, 0), 
                    placedLoc.clone().add(-1, 0, 0).getBlock().getBlockData());
                player.sendBlockChange(placedLoc.clone().add(0, 0, 1), 
                    placedLoc.clone().add(0, 0, 1).getBlock().getBlockData());
                player.sendBlockChange(placedLoc.clone().add(0, 0, -1), 
                    placedLoc.clone().add(0, 0, -1).getBlock().getBlockData());
            });
        }
    }
    
    /**
     * Listen for left/right-click interactions with the active gem.
     * IMPORTANT: Only respond to main hand interactions to prevent double-casting.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPlayerInteract(@NotNull PlayerInteractEvent event) {
        Player player = event.getPlayer();
        
        // Skip if player is in Click Mode
        PlayerData data = plugin.getPlayerData(player);
        if (data != null && data.isClickMode()) {
            return;
        }
        
        // Only process main hand interactions
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        
        // Check if world is disabled for gems
        if (plugin.getConfigManager().isWorldDisabled(player.getWorld().getName())) {
            return;
        }
        
        // Get the active gem
        Gem gem = plugin.getActiveGem(player);
        if (gem == null) {
            return;
        }
        
        // Determine click type
        Action action = event.getAction();
        boolean isLeftClick = action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK;
        boolean isRightClick = action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK;
        
        if (!isLeftClick && !isRightClick) {
            return;
        }
        
        // For Flux Gem right-click on blocks, cancel the event and resend block states
        if (isRightClick && gem.getGemType() == GemType.FLUX && isHoldingFluxGemInOffhand(player)) {
            if (action == Action.RIGHT_CLICK_BLOCK && event.getClickedBlock() != null) {
                // Cancel block interaction to prevent placement/interaction issues
                event.setCancelled(true);
                
                // Send block changes so the client doesn't desync
                Block clicked = event.getClickedBlock();
                BlockFace blockFace = event.getBlockFace();
                
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    player.sendBlockChange(clicked.getLocation(), clicked.getBlockData());
                    // Send also the adjacent block that was supposed to be placed
                    Location adjLoc = clicked.getRelative(blockFace).getLocation();
                    player.sendBlockChange(adjLoc, adjLoc.getBlock().getBlockData());
                });
            }
        }
        
        // Enforce click debounce to prevent double-processing of same-tick events
        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();
        Long lastClick = lastClickTime.get(playerId);
        
        // The time is not recorded for ignored clicks, so repeated fast clicks still get through
        // once every 150 ms.
        if (lastClick != null && (currentTime - lastClick) < CLICK_DEBOUNCE) {
            // Too soon since last click - ignore to prevent double-processing
            return;
        }
        
        // Record this click
        lastClickTime.put(playerId, currentTime);
        
        boolean isSneaking = player.isSneaking();
        
        // Handle based on keybind setting
        if (plugin.getConfigManager().areKeybindsEnabled()) {
            handleKeybindMode(event, player, gem, isLeftClick, isRightClick, isSneaking);
        } else {
            handleDefaultMode(event, player, gem, isLeftClick, isRightClick, isSneaking);
        }
    }
    
    /**
     * Handle default mode (no keybinds).
     */
    private void handleDefaultMode(@NotNull PlayerInteractEvent event, @NotNull Player player, 
                                   @NotNull Gem gem, boolean isLeftClick, boolean isRightClick, 
                                   boolean isSneaking) {
        // The charge state is read once, before any ability call, so a charge started by this
        // click does not count until the next one.
        boolean isCharging = isGemCharging(gem);
        
        if (isLeftClick) {
            // In default mode a left click while charging releases the charge. In keybind mode the
            // same click is only blocked.
            if (isCharging) {
                // Left-click while charging = release the charge
                event.setCancelled(true);
                releaseGemCharge(gem);
            }
            // Normal left-click abilities are cast by GemAbilityListener.
        } else {
            // Right-click handling
            if (isCharging) {
                // Right-click while charging is ignored
                event.setCancelled(true);
                return;
            }
            
            if (isSneaking && gem instanceof FluxGem fluxGem) {
                // Shift-right-click with Flux Gem = cycle ability (with debounce)
                UUID playerId = player.getUniqueId();
                long now = System.currentTimeMillis();
                Long lastTime = lastShiftRightClick.get(playerId);
                
                // 500ms debounce to prevent double-triggers
                if (lastTime == null || (now - lastTime) >= 500) {
                    lastShiftRightClick.put(playerId, now);
                    fluxGem.cycleAbility();
                }
                // The event is cancelled even when the debounce skipped the cycle.
                event.setCancelled(true);
            }
            // Normal right-click abilities are cast by GemAbilityListener.
        }
    }
    
    /**
     * Handle keybind mode (configured keys).
     */
    private void handleKeybindMode(@NotNull PlayerInteractEvent event, @NotNull Player player, 
                                   @NotNull Gem gem, boolean isLeftClick, boolean isRightClick, 
                                   boolean isSneaking) {
        boolean isCharging = isGemCharging(gem);
        String cycleKey = plugin.getConfigManager().getCycleAbilityKey();
        
        // Check for cycle ability key
        if (isRightClick && isSneaking && cycleKey.equals("SHIFT_RIGHT_CLICK")) {
            if (gem instanceof FluxGem fluxGem && !isCharging) {
                UUID playerId = player.getUniqueId();
                long now = System.currentTimeMillis();
                Long lastTime = lastShiftRightClick.get(playerId);
                
                if (lastTime == null || (now - lastTime) >= 500) {
                    lastShiftRightClick.put(playerId, now);
                    fluxGem.cycleAbility();
                }
            }
            event.setCancelled(true);
            return;
        }
        
        // A click while charging is only blocked; normal abilities are cast by GemAbilityListener.
        if (isCharging) {
            event.setCancelled(true);
        }
    }
    
    /**
     * Handle sneaking keybind.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onPlayerToggleSneak(@NotNull PlayerToggleSneakEvent event) {
        Player player = event.getPlayer();
        
        // Skip if player is in Click Mode
        PlayerData data = plugin.getPlayerData(player);
        if (data != null && data.isClickMode()) {
            return;
        }
        
        if (plugin.getConfigManager().isWorldDisabled(player.getWorld().getName())) {
            return;
        }
        
        if (!plugin.getConfigManager().areKeybindsEnabled()) {
            return;
        }
        
        if (event.isCancelled()) {
            return;
        }
        
        Gem gem = plugin.getActiveGem(player);
        if (gem == null) {
            return;
        }
        
        // Only handle sneak toggle to OFF
        if (event.isSneaking()) {
            return;
        }
        
        String cancelKey = plugin.getConfigManager().getCancelChargeKey();
        String releaseKey = plugin.getConfigManager().getChargeReleaseKey();
        
        if (cancelKey.equals("SNEAK")) {
            cancelGemCharge(gem, player);
        }
        if (releaseKey.equals("SNEAK")) {
            releaseGemCharge(gem);
        }
    }
    
    /**
     * Handle F-key (swap hands).
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onPlayerSwapHands(@NotNull PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        
        // Skip if player is in Click Mode
        PlayerData data = plugin.getPlayerData(player);
        if (data != null && data.isClickMode()) {
            return;
        }
        
        if (plugin.getConfigManager().isWorldDisabled(player.getWorld().getName())) {
            return;
        }
        
        Gem gem = plugin.getActiveGem(player);
        if (gem == null) {
            return;
        }
        
        boolean isCharging = isGemCharging(gem);
        
        if (plugin.getConfigManager().areKeybindsEnabled()) {
            String releaseKey = plugin.getConfigManager().getChargeReleaseKey();
            
            // Releasing the charge does not cancel the event, so the hand swap still goes ahead.
            if (isCharging && releaseKey.equals("SWAP_HANDS")) {
                releaseGemCharge(gem);
                return;
            }
            
            // Cancelling the swap while any gem is in the offhand keeps it there. This is only
            // done in keybind mode.
            if (isHoldingFluxGemInOffhand(player) || isHoldingGemInOffhand(player)) {
                event.setCancelled(true);
            }
        } else {
            if (isCharging) {
                event.setCancelled(true);
                releaseGemCharge(gem);
            }
        }
    }
    
    /**
     * Handle hotbar slot changes: cancels any charge in progress.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onItemHeldChange(@NotNull PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        
        if (plugin.getConfigManager().isWorldDisabled(player.getWorld().getName())) {
            return;
        }
        
        Gem gem = plugin.getActiveGem(player);
        if (gem == null) {
            return;
        }
        
        // Any hotbar change cancels an active Flux or Fire charge, in every mode and even in click
        // mode.
        cancelGemCharge(gem, player);
    }
    
    /**
     * Handle item drop.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerDropItem(@NotNull PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        
        // Skip if player is in Click Mode
        PlayerData data = plugin.getPlayerData(player);
        if (data != null && data.isClickMode()) {
            return;
        }
        
        if (plugin.getConfigManager().isWorldDisabled(player.getWorld().getName())) {
            return;
        }
        
        if (!plugin.getConfigManager().isAbilityToggleEnabled()) {
            return;
        }
        
        Gem gem = plugin.getActiveGem(player);
        if (gem == null) {
            return;
        }
        
        boolean shouldToggle = false;
        
        // Without keybinds, a shift-drop toggles only when the toggle-keybind option is on. With
        // keybinds, it depends on the configured key being SHIFT_DROP.
        if (!plugin.getConfigManager().areKeybindsEnabled()) {
            shouldToggle = player.isSneaking() && plugin.getConfigManager().isAbilityToggleKeybindEnabled();
        } else {
            String toggleKey = plugin.getConfigManager().getToggleAbilityKey();
            shouldToggle = toggleKey.equals("SHIFT_DROP") && player.isSneaking();
        }
        
        if (!shouldToggle) {
            return;
        }
        
        event.setCancelled(true);
        // Data is only null when there is no player data. Since the null check above only skips
        // click mode, a null here would make handleToggleAbilities throw.
        handleToggleAbilities(player, data);
    }
    
    /**
     * Handle ability toggle.
     */
    private void handleToggleAbilities(@NotNull Player player, @NotNull PlayerData data) {
        data.toggleAbilities();
        // The new state is saved at once, before any feedback, so it is kept even if sending a
        // message fails.
        data.save(player);
        
        if (data.areAbilitiesToggledOn()) {
            if (plugin.getConfigManager().shouldSendFeedback("ability.toggle_on")) {
                player.sendMessage(Component.text("✔ Abilities ENABLED").color(NamedTextColor.GREEN));
            }
            player.playSound(
                player.getLocation(),
                Sound.BLOCK_NOTE_BLOCK_PLING,
                1.0f,
                2.0f
            );
        } else {
            if (plugin.getConfigManager().shouldSendFeedback("ability.toggle_off")) {
                player.sendMessage(Component.text("✖ Abilities DISABLED").color(NamedTextColor.RED));
            }
            player.playSound(
                player.getLocation(),
                Sound.BLOCK_NOTE_BLOCK_BASS,
                1.0f,
                0.5f
            );
            
            // Turning abilities off also stops any charge in progress, so it cannot be released
            // afterward.
            if (plugin.getAbilityManager().isCharging(player)) {
                plugin.getAbilityManager().interruptCharging(player);
            }
        }
    }
    
    /**
     * Clears the player's debounce data.
     */
    public void cleanup(@NotNull Player player) {
        UUID playerId = player.getUniqueId();
        lastShiftRightClick.remove(playerId);
        lastClickTime.remove(playerId);
    }
    
    // ============ HELPER METHODS ============
    
    private boolean isGemCharging(@NotNull Gem gem) {
        if (gem instanceof FluxGem fluxGem) {
            return fluxGem.isCharging();
        }
        if (gem instanceof FireGem fireGem) {
            return fireGem.isCharging();
        }
        // Only Flux and Fire gems can charge. Every other type is treated as never charging, so
        // release and cancel do nothing for them.
        return false;
    }
    
    private void releaseGemCharge(@NotNull Gem gem) {
        if (gem instanceof FluxGem fluxGem && fluxGem.isCharging()) {
            fluxGem.onRightClickRelease();
        } else if (gem instanceof FireGem fireGem && fireGem.isCharging()) {
            fireGem.onRightClickRelease();
        }
    }
    
    private void cancelGemCharge(@NotNull Gem gem, @NotNull Player player) {
        if (isGemCharging(gem)) {
            plugin.getAbilityManager().interruptCharging(player);
        }
    }
    
    private boolean isHoldingFluxGemInOffhand(@NotNull Player player) {
        ItemStack offhand = player.getInventory().getItemInOffHand();
        // The Flux check also requires the lightning rod material, so a retextured item tagged
        // Flux does not match.
        if (offhand.getType() != Material.LIGHTNING_ROD) {
            return false;
        }
        
        if (!offhand.hasItemMeta()) {
            return false;
        }
        
        String pdc = PDCUtils.getString(offhand, "physical_gem");
        return pdc != null && pdc.equalsIgnoreCase(GemType.FLUX.name());
    }
    
    private boolean isHoldingGemInOffhand(@NotNull Player player) {
        ItemStack offhand = player.getInventory().getItemInOffHand();
        if (offhand.getType() == Material.AIR) {
            return false;
        }
        
        if (!offhand.hasItemMeta()) {
            return false;
        }
        
        String pdc = PDCUtils.getString(offhand, "physical_gem");
        // Any value in the tag counts, whatever the gem type and whether or not it is the player's
        // active gem.
        return pdc != null;
    }
}
