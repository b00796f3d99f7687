/*
 * Runs a slot-machine style reveal of a gem chosen in advance, inside a 27-slot chest inventory.
 * The constructor builds a random strip of gems that ends with the target and three trailing gems.
 * start() draws the frame, opens the inventory and schedules a per-tick task that moves an offset
 * along the strip, slowing as it nears the end, and redraws seven middle-row slots on each move.
 * When the offset reaches its end, complete() shows the target in the centre with sounds,
 * particles and a title, then closes the inventory two seconds later and runs the optional
 * callback. The object passes itself to Bukkit as the holder of the inventory it creates.
 */
package com.alberex.gui.animations;

import com.alberex.AlbeRex;
import com.alberex.gems.GemType;
import com.alberex.utils.ComponentUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Animation for the Gem Shard spinning effect.
 * Creates a slot-machine style roulette with gem icons.
 */
public class ShardSpinAnimation implements InventoryHolder {
    
    private final AlbeRex plugin;
    private final Player player;
    private final GemType targetGem;
    private final Runnable onComplete;
    
    /**
     * Created in start(), so getInventory only has a value once start() has run.
     */
    private Inventory inventory;
    /**
     * Null until start(); the public cancel() checks for that before stopping it.
     */
    private BukkitRunnable animationTask;
    
    // Animation state
    private int currentTick = 0;
    /**
     * Only scales the tick sound's pitch, from 1.0 at tick 0 to 1.5 at tick 60; when the spin ends
     * is decided by currentOffset, not by this count.
     */
    private int totalTicks = 60; // ~3 seconds
    /**
     * Index in spinOrder of the entry shown in the leftmost display slot; the centre slot shows
     * the entry three places later.
     */
    private int currentOffset = 0;
    private List<GemType> spinOrder;
    
    // Slot positions (center row)
    private static final int[] DISPLAY_SLOTS = {10, 11, 12, 13, 14, 15, 16};
    private static final int SPIN_SLOTS = DISPLAY_SLOTS.length;
    
    // Center slot for final selection
    private static final int CENTER_SLOT = 13;
    
    public ShardSpinAnimation(@NotNull AlbeRex plugin, @NotNull Player player, 
                               @NotNull GemType targetGem, @Nullable Runnable onComplete) {
        this.plugin = plugin;
        this.player = player;
        this.targetGem = targetGem;
        this.onComplete = onComplete;
        
        // Create spin order (random gems + target)
        createSpinOrder();
    }
    
    /**
     * Builds 30 to 39 random gems, then the target, then three more, so the target sits at index
     * size - 4. When the seven-slot window stops at offset size - 7, its fourth entry, shown in
     * slot 13, is the target. With 30 random gems the list has 34 entries, the spin stops at
     * offset 27 and the centre shows index 30.
     */
    private void createSpinOrder() {
        spinOrder = new ArrayList<>();
        GemType[] allGems = GemType.values();
        Random random = new Random();
        
        // Add random gems for spinning effect
        int spinCount = 30 + random.nextInt(10);
        for (int i = 0; i < spinCount; i++) {
            // Picks may repeat and may include the target gem itself.
            spinOrder.add(allGems[random.nextInt(allGems.length)]);
        }
        
        // Add target gem at the end
        spinOrder.add(targetGem);
        
        // Add a few more for smooth ending
        for (int i = 0; i < 3; i++) {
            spinOrder.add(allGems[random.nextInt(allGems.length)]);
        }
    }
    
    /**
     * Start the animation.
     */
    public void start() {
        // Create inventory
        inventory = Bukkit.createInventory(this, 27, ComponentUtils.colorize("&5&l✦ Gem Selection ✦"));
        
        // Fill with glass
        ItemStack glass = createGlass(Material.BLACK_STAINED_GLASS_PANE);
        // All 27 slots are covered first, so side slots 9 and 17 stay black, and the display row
        // stays black until the first move.
        for (int i = 0; i < 27; i++) {
            inventory.setItem(i, glass);
        }
        
        // Add border
        int[] border = {0, 1, 2, 3, 4, 5, 6, 7, 8, 18, 19, 20, 21, 22, 23, 24, 25, 26};
        // Top and bottom rows become purple, leaving only the middle row black.
        for (int slot : border) {
            inventory.setItem(slot, createGlass(Material.PURPLE_STAINED_GLASS_PANE));
        }
        
        // Center indicator
        inventory.setItem(4, createSelectionIndicator());
        inventory.setItem(22, createSelectionIndicator());
        
        // Open inventory
        player.openInventory(inventory);
        
        // Start animation
        animationTask = new BukkitRunnable() {
            @Override
            public void run() {
                // If the player leaves, the timer stops without calling complete(), so onComplete
                // is not run; this cancel() is the runnable's own.
                if (!player.isOnline()) {
                    cancel();
                    return;
                }
                
                currentTick++;
                
                // Calculate spin speed (slows down towards the end)
                int ticksPerMove = calculateTicksPerMove();
                
                // A move happens only on ticks divisible by the current interval, so the window
                // advances every tick early on and every eighth tick near the end.
                if (currentTick % ticksPerMove == 0) {
                    currentOffset++;
                    updateDisplay();
                    
                    // Sound
                    if (plugin.getConfigManager().areSoundsEnabled()) {
                        float pitch = 1.0f + (currentTick / (float)totalTicks) * 0.5f;
                        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 0.5f, pitch);
                    }
                }
                
                // Check if finished
                if (currentOffset >= spinOrder.size() - SPIN_SLOTS) {
                    complete();
                    cancel();
                }
            }
        };
        
        animationTask.runTaskTimer(plugin, 0L, 1L);
    }
    
    /**
     * Maps progress, offset divided by the final offset, to an interval in ticks; the divisor is
     * at least 27 because the list holds at least 34 entries. With a final offset of 27, offset 13
     * gives 0.48 and one tick, offset 14 gives 0.52 and two, offset 26 gives 0.96 and eight.
     */
    private int calculateTicksPerMove() {
        // Start fast, slow down towards end
        float progress = (float)currentOffset / (spinOrder.size() - SPIN_SLOTS);
        
        if (progress < 0.5f) {
            return 1; // Fast
        } else if (progress < 0.7f) {
            return 2;
        } else if (progress < 0.85f) {
            return 3;
        } else if (progress < 0.95f) {
            return 5;
        } else {
            return 8; // Very slow at the end
        }
    }
    
    /**
     * Draws seven consecutive spinOrder entries starting at currentOffset into slots 10 to 16,
     * highlighting whichever lands in slot 13.
     */
    private void updateDisplay() {
        for (int i = 0; i < SPIN_SLOTS; i++) {
            int orderIndex = currentOffset + i;
            int displaySlot = DISPLAY_SLOTS[i];
            
            if (orderIndex >= 0 && orderIndex < spinOrder.size()) {
                GemType gem = spinOrder.get(orderIndex);
                inventory.setItem(displaySlot, createGemDisplay(gem, displaySlot == CENTER_SLOT));
            } else {
                inventory.setItem(displaySlot, createGlass(Material.GRAY_STAINED_GLASS_PANE));
            }
        }
    }
    
    /**
     * Redraws the row from targetGem directly rather than from spinOrder, with the other six slots
     * turned lime.
     */
    private void complete() {
        // Final reveal
        for (int i = 0; i < SPIN_SLOTS; i++) {
            int displaySlot = DISPLAY_SLOTS[i];
            if (displaySlot == CENTER_SLOT) {
                inventory.setItem(displaySlot, createGemDisplay(targetGem, true));
            } else {
                inventory.setItem(displaySlot, createGlass(Material.LIME_STAINED_GLASS_PANE));
            }
        }
        
        // Effects
        if (plugin.getConfigManager().areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);
        }
        
        if (plugin.getConfigManager().areParticlesEnabled()) {
            player.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, 
                player.getLocation().add(0, 1, 0), 50, 0.5, 1, 0.5, 0.2);
        }
        
        // Show title
        Title title = Title.title(
            targetGem.getDisplayComponent(),
            Component.text("Your gem has been chosen!").color(NamedTextColor.GRAY),
            Title.Times.times(Duration.ofMillis(250), Duration.ofSeconds(2), Duration.ofMillis(500))
        );
        player.showTitle(title);
        
        // Close after delay and trigger callback
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                player.closeInventory();
            }
            if (onComplete != null) {
                onComplete.run();
            }
        }, 40L); // 2 seconds
    }
    
    /**
     * Highlighted items get gold stars, bold text and a forced enchantment glint; others show just
     * the gem name without italics. The gem texture is applied after the meta has been stored on
     * the item.
     */
    @NotNull
    private ItemStack createGemDisplay(@NotNull GemType gem, boolean highlighted) {
        ItemStack item = new ItemStack(gem.getIconMaterial());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (highlighted) {
                meta.displayName(Component.text("★ ").color(NamedTextColor.GOLD)
                    .append(gem.getDisplayComponent())
                    .append(Component.text(" ★").color(NamedTextColor.GOLD))
                    .decoration(TextDecoration.ITALIC, false)
                    .decoration(TextDecoration.BOLD, true));
            } else {
                meta.displayName(gem.getDisplayComponent().decoration(TextDecoration.ITALIC, false));
            }
            meta.setEnchantmentGlintOverride(highlighted);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            meta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
            item.setItemMeta(meta);
        }
        
        // Apply the gem's texture
        plugin.getItemManager().applyGemTexture(item, gem);
        
        return item;
    }
    
    /**
     * A single-space name keeps the hover tooltip blank on filler panes.
     */
    @NotNull
    private ItemStack createGlass(@NotNull Material material) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text(" "));
            item.setItemMeta(meta);
        }
        return item;
    }
    
    @NotNull
    private ItemStack createSelectionIndicator() {
        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text("▼ Selected ▼").color(NamedTextColor.GREEN)
                .decoration(TextDecoration.ITALIC, false));
            item.setItemMeta(meta);
        }
        return item;
    }
    
    /**
     * Stops the timer if it was started and is still running; it neither closes the inventory nor
     * runs onComplete.
     */
    public void cancel() {
        if (animationTask != null && !animationTask.isCancelled()) {
            animationTask.cancel();
        }
    }
    
    /**
     * Returns the inventory created in start() with this object as its holder.
     */
    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }
}
