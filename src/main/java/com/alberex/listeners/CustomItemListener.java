package com.alberex.listeners;

import com.alberex.AlbeRex;
import com.alberex.data.PlayerData;
import com.alberex.items.CustomItem;
import com.alberex.items.ReparationPedestal;
import com.alberex.utils.PDCUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Listener for custom item interactions.
 *
 * Handles:
 * - Right-clicking custom items
 * - Physical gem placement prevention
 * - Pedestal interaction/destruction (via barrier collision block)
 */
public class CustomItemListener implements Listener {

    private final AlbeRex plugin;

    public CustomItemListener(@NotNull AlbeRex plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onCustomItemUse(PlayerInteractEvent event) {
        // Ignore off-hand
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        // Only handle right-click actions
        if (event.getAction() != Action.RIGHT_CLICK_AIR &&
                event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Player player = event.getPlayer();
        // The item comes from the main hand, matching the hand filter above, rather than from
        // event.getItem().
        ItemStack item = player.getInventory().getItemInMainHand();

        // Check if holding an item
        if (item == null || item.getType() == Material.AIR) {
            return;
        }

        // If player is in click mode and holding their physical gem, don't register as custom item
        PlayerData data = plugin.getPlayerData(player);
        // In click mode the player's own physical gem is handled elsewhere; letting it through
        // here would also run it as a custom item.
        if (data != null && data.isClickMode()) {
            String gemPDC = PDCUtils.getString(item, "physical_gem");
            // Compared without case against the enum name, so the stored tag may use either case.
            if (gemPDC != null && data.getGemType() != null &&
                gemPDC.equalsIgnoreCase(data.getGemType().name())) {
                plugin.debug("CustomItemListener: skipping physical gem in click mode for " + player.getName());
                return;
            }
        }

        // Check if it's a custom item
        CustomItem customItem = plugin.getItemManager().getItemFromStack(item);
        if (customItem != null) {
            plugin.debug("Custom item detected: " + customItem.getItemId());

            // Special handling for items that use right-click to place blocks
            if (customItem instanceof ReparationPedestal) {
                // Don't cancel - allow vanilla block placement
                // The BlockPlaceEvent handler will process it
                plugin.debug("Pedestal item - allowing placement");
                return;
            }

            // Cancel vanilla interaction for all other custom items
            event.setCancelled(true);

            // Handle the custom item use
            plugin.getItemManager().handleItemUse(player, item);
        }
    }

    /**
     * Runs at HIGH with ignoreCancelled, so a cancel here also causes onPedestalPlace at the same
     * priority to skip, depending on listener order.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPhysicalGemPlace(BlockPlaceEvent event) {
        ItemStack item = event.getItemInHand();
        if (item == null || !item.hasItemMeta()) {
            return;
        }

        // Check if this is a physical gem
        String gemType = PDCUtils.getString(item, "physical_gem");
        // Any stack tagged as a physical gem is blocked, whatever its gem type.
        if (gemType != null) {
            // Prevent placing physical gems
            event.setCancelled(true);
            event.getPlayer().sendMessage(
                    Component.text("You cannot place physical gems!")
                            .color(NamedTextColor.RED)
            );
            plugin.debug("Prevented physical gem placement: " + gemType);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPedestalPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItemInHand();
        Block block = event.getBlockPlaced();

        // Only process if placing a lodestone
        if (block.getType() != Material.LODESTONE) {
            return;
        }

        // Check if the item being placed is a pedestal
        if (item == null || !item.hasItemMeta()) {
            return;
        }

        String itemType = PDCUtils.getCustomItemType(item.getItemMeta());
        if (!"reparation_pedestal".equals(itemType)) {
            return;
        }

        plugin.debug("Pedestal placement detected at " + block.getLocation());

        // The block was already placed by vanilla mechanics, now set it up
        ReparationPedestal.onPlace(plugin, block, player);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPedestalBlockInteract(PlayerInteractEvent event) {
        // Only handle block interactions
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        // Ignore missing block and off-hand
        if (event.getClickedBlock() == null) {
            return;
        }
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        Block block = event.getClickedBlock();
        Player player = event.getPlayer();

        // Only process if clicking on a BARRIER block
        if (block.getType() != Material.BARRIER) {
            return;
        }

        // Check if this barrier is part of a pedestal
        if (ReparationPedestal.isPedestal(block.getLocation())) {
            // Allow placing the pedestal item adjacent to barrier blocks
            ItemStack heldItem = player.getInventory().getItemInMainHand();
            // Returning without cancelling lets vanilla place the held pedestal against the
            // barrier; any other held item falls through to the pedestal interaction.
            if (heldItem != null && heldItem.getType() == Material.LODESTONE &&
                heldItem.hasItemMeta()) {
                String itemType = PDCUtils.getCustomItemType(heldItem.getItemMeta());
                if ("reparation_pedestal".equals(itemType)) {
                    plugin.debug("Player holding pedestal - allowing adjacent placement");
                    return; // Let vanilla place the pedestal item
                }
            }

            // Cancel all other interactions with pedestal barrier blocks
            event.setCancelled(true);

            plugin.debug("Player interacting with pedestal (barrier block)");

            // Handle the interaction
            ReparationPedestal.onInteract(plugin, block, player);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPedestalArmorStandInteract(PlayerInteractAtEntityEvent event) {
        // Only handle main hand (prevent double-firing)
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        Entity entity = event.getRightClicked();
        if (!(entity instanceof ArmorStand stand)) {
            return;
        }

        // Check if this armor stand is a pedestal display item
        if (!ReparationPedestal.isPedestalStand(stand)) {
            return;
        }

        // Cancel the event to prevent armor stand interaction
        event.setCancelled(true);

        // Get the pedestal block
        Location blockLoc = ReparationPedestal.getPedestalLocationFromStand(stand);
        if (blockLoc == null) {
            return;
        }

        // A null location stops here, since onInteract needs a block.
        Block block = blockLoc.getBlock();

        plugin.debug("Player interacting with pedestal (armor stand)");
        ReparationPedestal.onInteract(plugin, block, event.getPlayer());
    }

    /**
     * Runs alongside the at-entity handler above; both filter to the main hand and call
     * onInteract, so one click may fire both.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPedestalEntityInteract(PlayerInteractEntityEvent event) {
        // Only handle main hand (prevent double-firing)
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        Entity entity = event.getRightClicked();
        if (!(entity instanceof ArmorStand stand)) {
            return;
        }

        // Check if this armor stand is a pedestal display item
        if (!ReparationPedestal.isPedestalStand(stand)) {
            return;
        }

        // Cancel the event to prevent armor stand interaction
        event.setCancelled(true);

        // Get the pedestal block
        Location blockLoc = ReparationPedestal.getPedestalLocationFromStand(stand);
        if (blockLoc == null) {
            return;
        }

        Block block = blockLoc.getBlock();

        plugin.debug("Player interacting with pedestal (entity interact)");
        ReparationPedestal.onInteract(plugin, block, event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onArmorStandManipulate(PlayerArmorStandManipulateEvent event) {
        ArmorStand stand = event.getRightClicked();

        // Check if this is a pedestal armor stand
        if (ReparationPedestal.isPedestalStand(stand)) {
            // Cancel the event to prevent item manipulation
            event.setCancelled(true);
            plugin.debug("Prevented armor stand manipulation on pedestal");
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onArmorStandDamage(EntityDamageByEntityEvent event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof ArmorStand stand)) {
            return;
        }

        // Check if this armor stand is a pedestal display item
        if (!ReparationPedestal.isPedestalStand(stand)) {
            return;
        }

        // Cancel all damage to the pedestal display item
        event.setCancelled(true);

        // Check if damager is a player
        if (!(event.getDamager() instanceof Player player)) {
            return;
        }

        // Require shift+attack to break pedestal
        if (!player.isSneaking()) {
            player.sendMessage(
                    Component.text("Hold Shift and attack to break the pedestal.")
                            .color(NamedTextColor.YELLOW)
            );
            return;
        }

        // Get the pedestal block
        Location blockLoc = ReparationPedestal.getPedestalLocationFromStand(stand);
        if (blockLoc == null) {
            return;
        }

        // Break the pedestal
        if (ReparationPedestal.isPedestal(blockLoc)) {
            plugin.debug("Player shift+attacked pedestal - breaking");
            ReparationPedestal.onBreak(plugin, blockLoc, player);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPedestalBreak(BlockBreakEvent event) {
        Block block = event.getBlock();

        // Check if breaking a pedestal barrier block (e.g., in creative mode)
        if (block.getType() == Material.BARRIER &&
            ReparationPedestal.isPedestal(block.getLocation())) {

            plugin.debug("Pedestal barrier broken (creative mode) at " + block.getLocation());

            // Cancel normal drops
            event.setDropItems(false);

            // Remove pedestal
            ReparationPedestal.onBreak(plugin, block.getLocation(), event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPedestalLeftClick(PlayerInteractEvent event) {
        // Only handle left-click (block hit)
        if (event.getAction() != Action.LEFT_CLICK_BLOCK) {
            return;
        }

        // Ignore missing block and off-hand
        if (event.getClickedBlock() == null) {
            return;
        }
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        Block block = event.getClickedBlock();
        Player player = event.getPlayer();

        // Check if this barrier is part of a pedestal
        if (block.getType() == Material.BARRIER &&
            ReparationPedestal.isPedestal(block.getLocation())) {

            // Allow breaking if player is sneaking (shift + left-click)
            if (player.isSneaking()) {
                // Cancel the interaction to prevent continuous breaking
                event.setCancelled(true);

                plugin.debug("Player shift+left-clicked pedestal barrier - breaking");

                // Break the pedestal
                ReparationPedestal.onBreak(plugin, block.getLocation(), player);
            }
        }
    }
}
