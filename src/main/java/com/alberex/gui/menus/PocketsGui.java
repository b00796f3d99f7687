/*
 * Menu over a Wealth gem's virtual pocket, split into a control bar, a 36-slot storage area
 * mirroring pocket slots shifted by 9, and a bottom bar showing the player's locked inventory
 * items. The player's tier (1 without data) sets storage to 9 × tier slots and the lock limit to 3
 * × tier; storage slots past that get barrier markers. Edit mode turns clicks on the player's own
 * inventory into lock and unlock toggles. Each refresh and close first copies the storage area
 * back into the pocket, skipping barrier markers, and closing also saves the pocket.
 */
package com.alberex.gui.menus;

import com.alberex.AlbeRex;
import com.alberex.data.PlayerData;
import com.alberex.gems.impl.WealthGem;
import com.alberex.gui.GuiHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

/**
 * GUI for the Wealth Gem's Virtual Pocket (Wealth GUI).
 */
public class PocketsGui extends GuiHolder {
    
    private final WealthGem wealthGem;
    /**
     * Toggled from slot 0; while on, clicks on the player's own inventory lock or unlock slots
     * instead of moving items.
     */
    private boolean editMode = false;
    
    public PocketsGui(@NotNull AlbeRex plugin, @NotNull Player player, @NotNull WealthGem wealthGem) {
        // Six rows give 54 slots: 0-8 control bar, 9-44 storage, 45-53 locked-items bar.
        super(plugin, player, "&6&lVirtual Pocket", 6);
        this.wealthGem = wealthGem;
        this.allowPlayerInventoryClick = true;
        this.allowItemTake = true;
        this.allowItemPlace = true;
    }
    
    @Override
    protected void initialize() {
        setupControlBar();
        setupStorageArea();
        setupLockedItemsBar();
    }
    
    /**
     * Slots 0-8: Control bar.
     */
    private void setupControlBar() {
        // Background
        for (int i = 0; i < 9; i++) {
            setItem(i, createFiller(Material.YELLOW_STAINED_GLASS_PANE));
        }
        
        PlayerData data = plugin.getPlayerData(player);
        // Tier 2, for example, gives 18 storage slots and 6 locks.
        int tier = data != null ? data.getTierNumber() : 1;
        int slots = 9 * tier;
        int maxLocks = 3 * tier;
        // Counts locks as stored, whether or not the locked inventory slot still holds an item.
        int usedLocks = wealthGem.getLockedSlots().size();
        
        // Info
        List<Component> infoLore = new ArrayList<>();
        infoLore.add(Component.text("Storage: " + slots + " slots").color(NamedTextColor.GRAY)
            .decoration(TextDecoration.ITALIC, false));
        infoLore.add(Component.text("Locked Items: " + usedLocks + "/" + maxLocks).color(NamedTextColor.GRAY)
            .decoration(TextDecoration.ITALIC, false));
        infoLore.add(Component.empty());
        infoLore.add(Component.text("Fortune Procs: " + wealthGem.getFortuneProcs()).color(NamedTextColor.GOLD)
            .decoration(TextDecoration.ITALIC, false));
        if (wealthGem.isFortuneBoostActive()) {
            infoLore.add(Component.text("⚡ Fortune Boost ACTIVE").color(NamedTextColor.GREEN)
                .decoration(TextDecoration.ITALIC, false));
        }
        
        ItemStack infoItem = createItem(Material.GOLD_INGOT,
            Component.text("Pocket Info").color(NamedTextColor.GOLD),
            infoLore);
        setItem(4, infoItem);
        
        // Edit mode toggle
        ItemStack editItem = createItem(
            editMode ? Material.LIME_DYE : Material.GRAY_DYE,
            Component.text(editMode ? "Edit Mode: ON" : "Edit Mode: OFF")
                .color(editMode ? NamedTextColor.GREEN : NamedTextColor.GRAY),
            List.of(
                Component.text("Click to toggle edit mode").color(NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false),
                Component.text("In edit mode, click items").color(NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false),
                Component.text("in your inventory to lock them").color(NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false)
            )
        );
        // Flipping the flag and refreshing rebuilds the menu so the dye and text follow the new
        // state; refresh first writes the storage area back to the pocket, so placed items survive
        // the toggle.
        setItem(0, editItem, event -> {
            editMode = !editMode;
            playClickSound();
            refresh();
        });
        
        // Close
        setItem(8, createCloseButton(), event -> {
            playClickSound();
            close();
        });
    }
    
    /**
     * Slots 9-44: Main storage area.
     */
    private void setupStorageArea() {
        Inventory pocket = wealthGem.getVirtualPocket();
        PlayerData data = plugin.getPlayerData(player);
        int tier = data != null ? data.getTierNumber() : 1;
        int maxSlots = 9 * tier;
        
        // GUI slot 9 + i mirrors pocket slot i; the loop stops at 36 even for tiers above 4, and
        // slots past the pocket's own size stay empty.
        for (int i = 0; i < Math.min(36, maxSlots); i++) {
            int guiSlot = 9 + i;
            int pocketSlot = i;
            
            if (pocketSlot < pocket.getSize()) {
                ItemStack item = pocket.getItem(pocketSlot);
                if (item != null) {
                    setItem(guiSlot, item);
                }
            }
        }
        
        // Fill locked slots based on tier
        for (int i = maxSlots; i < 36; i++) {
            int guiSlot = 9 + i;
            if (guiSlot < 45) {
                setItem(guiSlot, createItem(Material.BARRIER,
                    Component.text("Locked").color(NamedTextColor.RED),
                    List.of(
                        Component.text("Upgrade to Tier " + ((i / 9) + 1)).color(NamedTextColor.GRAY)
                            .decoration(TextDecoration.ITALIC, false),
                        Component.text("to unlock this slot").color(NamedTextColor.GRAY)
                            .decoration(TextDecoration.ITALIC, false)
                    )));
            }
        }
    }
    
    /**
     * Slots 45-53: Locked items holding zone.
     */
    private void setupLockedItemsBar() {
        // Background
        for (int i = 45; i < 54; i++) {
            setItem(i, createFiller(Material.RED_STAINED_GLASS_PANE));
        }
        
        // Label
        setItem(45, createItem(Material.IRON_BARS,
            Component.text("Locked Items").color(NamedTextColor.RED),
            List.of(Component.text("Items here are kept on death").color(NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false))));
        
        // Show locked items from player inventory
        Set<Integer> lockedSlots = wealthGem.getLockedSlots();
        // Locked items fill slots 46 to 52 in the set's iteration order, so at most seven are
        // shown; further locks and locks on empty slots get no display slot, and slot 53 keeps its
        // pane.
        int displaySlot = 46;
        
        for (Integer slot : lockedSlots) {
            if (displaySlot >= 53) break;
            
            ItemStack item = player.getInventory().getItem(slot);
            if (item != null && item.getType() != Material.AIR) {
                // The clone carries the extra lore so the real inventory item is not changed.
                ItemStack display = item.clone();
                ItemMeta meta = display.getItemMeta();
                if (meta != null) {
                    List<Component> lore = meta.lore();
                    if (lore == null) lore = new ArrayList<>();
                    lore.add(Component.empty());
                    lore.add(Component.text("🔒 LOCKED - Slot " + slot).color(NamedTextColor.RED)
                        .decoration(TextDecoration.ITALIC, false));
                    lore.add(Component.text("Click to unlock").color(NamedTextColor.GRAY)
                        .decoration(TextDecoration.ITALIC, false));
                    meta.lore(lore);
                    display.setItemMeta(meta);
                }
                
                final int lockedSlot = slot;
                setItem(displaySlot, display, event -> {
                    // Unlocking from this bar works only in edit mode; outside it the click does
                    // nothing here.
                    if (editMode) {
                        wealthGem.setSlotLocked(lockedSlot, false);
                        playClickSound();
                        player.sendMessage(Component.text("Item unlocked!").color(NamedTextColor.GREEN));
                        refresh();
                    }
                });
                
                displaySlot++;
            }
        }
    }
    
    @Override
    public void handleClick(@NotNull InventoryClickEvent event) {
        // Check if clicking player inventory in edit mode
        if (editMode && event.getClickedInventory() == player.getInventory()) {
            // Cancelled so the clicked item stays put while its slot is toggled.
            event.setCancelled(true);
            
            // The stored lock key is this index within the player's inventory, as given by the
            // click event.
            int slot = event.getSlot();
            ItemStack item = event.getCurrentItem();
            
            // Clicks on empty slots are swallowed without toggling anything.
            if (item != null && item.getType() != Material.AIR) {
                Set<Integer> locked = wealthGem.getLockedSlots();
                PlayerData data = plugin.getPlayerData(player);
                // The default of 3 matches the tier-1 fallback used elsewhere.
                int maxLocks = data != null ? 3 * data.getTierNumber() : 3;
                
                // Unlocking is always allowed; locking needs the count below the limit, so at tier
                // 1 a fourth lock is refused.
                if (locked.contains(slot)) {
                    // Unlock
                    wealthGem.setSlotLocked(slot, false);
                    player.sendMessage(Component.text("Item unlocked!").color(NamedTextColor.GREEN));
                } else if (locked.size() < maxLocks) {
                    // Lock
                    wealthGem.setSlotLocked(slot, true);
                    player.sendMessage(Component.text("Item locked!").color(NamedTextColor.RED));
                } else {
                    player.sendMessage(Component.text("Maximum locked items reached! (" + maxLocks + ")").color(NamedTextColor.RED));
                    playErrorSound();
                }
                
                // Runs on every branch, so a refused lock plays both the error and the click
                // sound, and the menu is rebuilt to show the change.
                playClickSound();
                refresh();
            }
            return;
        }
        
        // Every other click falls through to GuiHolder's handling.
        super.handleClick(event);
    }
    
    /**
     * The screen is rebuilt from the pocket, so the storage area is written back first and items
     * put in before an edit-mode toggle are kept.
     */
    @Override
    protected void refresh() {
        storeInPocket();
        super.refresh();
    }
    
    @Override
    protected void onClose(@NotNull InventoryCloseEvent event) {
        // The screen is copied into the pocket before saving so the save includes what was moved
        // in or out while the menu was open.
        storeInPocket();
        wealthGem.saveVirtualPocket();
        
        if (plugin.getConfigManager().areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.BLOCK_ENDER_CHEST_CLOSE, 0.5f, 1.2f);
        }
    }
    
    private void storeInPocket() {
        // Save storage area back to virtual pocket
        Inventory pocket = wealthGem.getVirtualPocket();
        
        // GUI slots 9-44 map back to pocket slots 0-35, limited to the pocket's size. An empty GUI
        // slot writes null and clears that pocket slot, while barrier items are never copied, so
        // tier markers stay out of the pocket and the pocket slot under a marker keeps its
        // contents.
        for (int i = 9; i < 45; i++) {
            int pocketSlot = i - 9;
            if (pocketSlot < pocket.getSize()) {
                ItemStack item = inventory.getItem(i);
                // Don't save locked slot markers
                if (item == null || item.getType() != Material.BARRIER) {
                    pocket.setItem(pocketSlot, item);
                }
            }
        }
    }
}
