/*
 * Implements the wealth gem for one player. It keeps a pocket inventory whose size grows with tier
 * and is saved to a per-player YAML file, and a set of locked inventory slots saved as a comma
 * list in the player's persistent data. Two timed effects, fortune boost and Midas touch, are
 * driven by Bukkit scheduler tasks, and passive multipliers are read by outside callers. Click
 * handlers and the four nested Ability classes call the same private methods and share the active
 * flags. onInitialize must run before the pocket is used; onCleanup saves both stores and cancels
 * running tasks.
 */
package com.alberex.gems.impl;

import com.alberex.AlbeRex;
import com.alberex.gems.Gem;
import com.alberex.gems.GemType;
import com.alberex.gems.abilities.Ability;
import com.alberex.gui.menus.PocketsGui;
import com.alberex.utils.ComponentUtils;
import com.alberex.utils.LocationUtils;
import com.alberex.utils.PDCUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;

/**
 * Gem of Wealth.
 * Your fortune knows no bounds.
 *
 * Abilities:
 * - Left-click: Toggle item lock (Tier 1)
 * - Right-click: Open virtual pocket (Tier 1)
 * - Shift + Left: Midas Touch - convert items in range (Tier 3)
 * - Shift + Right: Fortune Boost - temporary increased drops (Tier 2)
 *
 * Passives:
 * - Fortune (Tier 1+): Chance for double/triple drops [Tier 3: triple]
 * - Miser: Reduced item loss on death
 * - Greed: Bonus XP from mobs
 */
public class WealthGem extends Gem {

    /**
     * Replaced by a new, resized inventory in openVirtualPocket when the tier changes, so callers
     * should fetch it through getVirtualPocket each time rather than keep an old reference.
     */
    private Inventory virtualPocket;
    private static final String POCKET_TITLE = "Virtual Pocket";
    /**
     * Player inventory slot indexes, not items: a lock stays with the slot if its item is moved
     * away. Written to persistent data by saveLockedSlots after every change.
     */
    private final Set<Integer> lockedSlots = new HashSet<>();
    private static final int POCKET_SLOTS_PER_TIER = 9;

    /**
     * Shared by onPassiveTick, getFortuneChance and the nested FortuneBoostAbility; it is set true
     * before the end task is scheduled and cleared in endFortuneBoost or onCleanup.
     */
    private boolean fortuneBoostActive = false;
    private BukkitTask fortuneBoostTask;
    private boolean midasActive = false;
    private BukkitTask midasTask;

    /**
     * Counts procs from getFortuneMultiplier for as long as this gem object lives; this class
     * never saves it.
     */
    private int fortuneProcs = 0;
    /**
     * Per-tier rates: each of these three is multiplied by getTierNumber, so tier 2 gives a 0.3
     * fortune chance, 0.4 miser reduction and 0.2 greed bonus.
     */
    private static final double FORTUNE_CHANCE = 0.15;
    private static final double MISER_REDUCTION = 0.2;
    private static final double GREED_XP_BONUS = 0.1;
    /**
     * Both durations are in server ticks; fortune adds 40 ticks per tier on top of this base.
     */
    private static final int FORTUNE_BOOST_DURATION = 200;
    private static final double MIDAS_RADIUS = 5;
    private static final int MIDAS_DURATION = 100;

    /**
     * Values are counted in gold nuggets per item; convertNearbyItems multiplies by stack size and
     * turns each 9 nuggets into one ingot.
     */
    private static final Map<Material, Integer> MIDAS_VALUES = new HashMap<>();
    static {
        MIDAS_VALUES.put(Material.COBBLESTONE, 1);
        MIDAS_VALUES.put(Material.DIRT, 1);
        MIDAS_VALUES.put(Material.GRAVEL, 1);
        MIDAS_VALUES.put(Material.SAND, 1);
        MIDAS_VALUES.put(Material.IRON_INGOT, 2);
        MIDAS_VALUES.put(Material.COPPER_INGOT, 2);
        MIDAS_VALUES.put(Material.COAL, 1);
        MIDAS_VALUES.put(Material.REDSTONE, 1);
        MIDAS_VALUES.put(Material.LAPIS_LAZULI, 2);
        MIDAS_VALUES.put(Material.DIAMOND, 5);
        MIDAS_VALUES.put(Material.EMERALD, 4);
        MIDAS_VALUES.put(Material.NETHERITE_INGOT, 10);
    }

    public WealthGem(@NotNull AlbeRex plugin, @NotNull Player player) {
        super(plugin, player, GemType.WEALTH);
    }

    @Override
    protected void onInitialize() {
        // Create virtual pocket
        int size = Math.min(54, POCKET_SLOTS_PER_TIER * getTierNumber());
        // Nine slots per tier capped at 54, so tier 1 gives 9 slots and tier 3 gives 27. The
        // pocket must exist before loadVirtualPocket runs, because that method checks every saved
        // slot against its size.
        virtualPocket = Bukkit.createInventory(null, size,
                ComponentUtils.colorize("&6Virtual Pocket"));

        // Load locked slots
        loadLockedSlots();

        // Load virtual pocket contents from persistent file
        loadVirtualPocket();
    }

    @Override
    protected void registerAbilities() {
        // Get cooldowns from config
        double itemLockCooldown = config.getGemCooldown(GemType.WEALTH, "item_lock");
        double fortuneCooldown = config.getGemCooldown(GemType.WEALTH, "fortune_trigger");
        double midasCooldown = config.getGemCooldown(GemType.WEALTH, "midas");

        // Virtual Pocket - Tier 1 (right-click)
        registerAbility(new VirtualPocketAbility(this));

        // Item Lock - Tier 1 (left-click)
        registerAbility(new ItemLockAbility(this, itemLockCooldown));

        // Fortune Boost - Tier 2 (shift + right-click)
        registerAbility(new FortuneBoostAbility(this, fortuneCooldown));

        // Midas Touch - Tier 3 (shift + left-click)
        registerAbility(new MidasTouchAbility(this, midasCooldown));
    }

    @Override
    protected void onPassiveTick() {
        // Spawn gold particles when fortune is active
        if (fortuneBoostActive && tickCounter % 10 == 0) {
            // Runs on every tenth value of tickCounter, not every call, to keep the particle count
            // down.
            spawnFortuneParticles();
        }

        // Handle Midas Touch conversion tick
        if (midasActive) {
            tickMidas();
        }

        // Show fortune stats (every 10 seconds)
        if (tickCounter % 200 == 0 && canUsePassives() && fortuneProcs > 0) {
            // Only shown once at least one proc has happened, so players who never proc get no
            // action bar message.
            player.sendActionBar(
                    Component.text("Fortune procs this session: " + fortuneProcs)
                            .color(NamedTextColor.GOLD));
        }
    }

    /**
     * Returns the player's pocket file, creating the pocket directory if needed.
     */
    private File getPlayerPocketFile() {
        // Files live under playerdata/pockets in the plugin data folder and are keyed by UUID, so
        // a name change keeps the same pocket.
        File folder = new File(this.plugin.getDataFolder(), "playerdata/pockets");
        if (!folder.exists()) folder.mkdirs();
        return new File(folder, this.player.getUniqueId().toString() + "_pocket.yml");
    }

    /**
     * Load persisted virtual pocket contents for this player (if any).
     */
    private void loadVirtualPocket() {
        File f = getPlayerPocketFile();
        if (!f.exists()) {
            plugin.debug("No pocket file found for " + player.getName() + " \u2014 starting with empty pocket.");
            return;
        }

        // Keys in the pocket section are slot indexes written as strings by saveVirtualPocket.
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(f);
        ConfigurationSection sec = cfg.getConfigurationSection("pocket");
        if (sec == null) {
            plugin.debug("Pocket section missing in file for " + player.getName());
            return;
        }

        int loaded = 0;
        for (String k : sec.getKeys(false)) {
            try {
                // A negative slot with an item matches neither branch below, so that item is
                // neither loaded nor returned.
                int slot = Integer.parseInt(k);
                ItemStack item = sec.getItemStack(k);
                // Slots at or beyond the current pocket size, as in a file saved at a higher tier,
                // go back to the player, or drop at their feet. Keys that are not numbers are
                // skipped by the catch below.
                if (item != null && slot >= 0 && slot < this.virtualPocket.getSize()) {
                    this.virtualPocket.setItem(slot, item);
                    loaded++;
                } else if (item != null && slot >= 0) {
                    plugin.getItemManager().giveOrDrop(player, item);
                }
            } catch (NumberFormatException ignored) {}
        }
        plugin.debug("Loaded " + loaded + " items into virtual pocket for " + player.getName());
    }

    /**
     * Save the current virtual pocket contents to the player's pocket file.
     */
    public void saveVirtualPocket() {
        File f = getPlayerPocketFile();
        // A fresh configuration is built each time and saved over the file, so slots emptied since
        // the last save disappear from it.
        YamlConfiguration cfg = new YamlConfiguration();
        ConfigurationSection sec = cfg.createSection("pocket");

        int saved = 0;
        for (int i = 0; i < this.virtualPocket.getSize(); i++) {
            ItemStack it = this.virtualPocket.getItem(i);
            // Empty and air slots are left out, so only occupied slots get keys.
            if (it != null && it.getType() != Material.AIR) {
                sec.set(String.valueOf(i), it);
                saved++;
            }
        }

        try {
            cfg.save(f);
            plugin.debug("Saved " + saved + " items from virtual pocket for " + player.getName());
        } catch (IOException e) {
            plugin.logError("Failed to save virtual pocket for " + player.getName(), e);
        }
    }

    private void loadLockedSlots() {
        // Cleared first so that loading twice replaces the set instead of merging old and stored
        // indexes.
        lockedSlots.clear();

        // Load from PDC
        String locked = PDCUtils.getString(player, "locked_slots");
        if (locked != null && !locked.isEmpty()) {
            for (String slot : locked.split(",")) {
                try {
                    lockedSlots.add(Integer.parseInt(slot.trim()));
                } catch (NumberFormatException ignored) {}
            }
        }
    }

    private void saveLockedSlots() {
        if (lockedSlots.isEmpty()) {
            PDCUtils.remove(player, "locked_slots");
        } else {
            // Joins the indexes with commas, for example slots 2 and 5 become "2,5"; the order
            // follows HashSet iteration, which loadLockedSlots does not depend on.
            StringBuilder sb = new StringBuilder();
            for (Integer slot : lockedSlots) {
                if (sb.length() > 0) sb.append(",");
                sb.append(slot);
            }
            PDCUtils.setString(player, "locked_slots", sb.toString());
        }
    }

    private void spawnFortuneParticles() {
        if (!this.config.areParticlesEnabled()) return;

        // Spawn gold/green particles around player
        this.player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, this.player.getLocation().add(0, 1.5, 0),
                3, 0.3, 0.3, 0.3, 0);
    }

    /**
     * Get the fortune chance for the current tier.
     */
    public double getFortuneChance() {
        // Tier 1 gives 0.15, or 0.45 while the boost runs; boosted tier 3 gives 1.35, so every
        // roll in getFortuneMultiplier succeeds.
        if (!canUsePassives()) return 0;
        double baseChance = FORTUNE_CHANCE * getTierNumber();
        if (fortuneBoostActive) {
            baseChance *= 3.0;
        }
        return baseChance;
    }

    /**
     * Check if a fortune proc occurs.
     * Returns multiplier (1, 2, or 3).
     */
    public int getFortuneMultiplier() {
        // Each call rolls once and counts a proc on success; at tier 3 a second roll turns 20% of
        // procs into triples, so about 0.45 × 0.2 = 9% of unboosted calls return 3.
        if (Math.random() < getFortuneChance()) {
            fortuneProcs++;

            // Fortune proc effect
            if (this.config.areParticlesEnabled()) {
                this.player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, this.player.getLocation().add(0, 2, 0),
                        10, 0.3, 0.3, 0.3, 0);
            }

            // Chance for triple at tier 3
            if (getTierNumber() >= 3 && Math.random() < 0.2) {
                return 3;
            }
            return 2;
        }
        return 1;
    }

    /**
     * Get the miser reduction chance.
     */
    public double getMiserReduction() {
        // Rises by 0.2 per tier, giving 0.6 at tier 3; it returns 0 whenever passives are
        // unavailable.
        if (!canUsePassives()) return 0;
        return MISER_REDUCTION * getTierNumber();
    }

    /**
     * Get the greed XP bonus multiplier.
     */
    public double getGreedXPBonus() {
        // Used by applyGreedBonus as a fraction of the base XP, 0.1 per tier.
        if (!canUsePassives()) return 0;
        return GREED_XP_BONUS * getTierNumber();
    }

    /**
     * The click hooks call the private actions directly, so these paths do not go through the
     * nested Ability objects.
     */
    @Override
    protected boolean onLeftClick() {
        // Primary ability: Toggle item lock
        return toggleItemLock();
    }

    @Override
    protected boolean onRightClick() {
        // Secondary ability: Open virtual pocket
        return openVirtualPocket();
    }

    @Override
    protected boolean onShiftLeftClick() {
        // Tier 3: Midas Touch
        return executeMidasTouch();
    }

    @Override
    protected boolean onShiftRightClick() {
        // Tier 2: Fortune Boost
        return executeFortuneBoost();
    }

    private boolean openVirtualPocket() {
        // Resize pocket based on tier
        int newSize = Math.min(54, POCKET_SLOTS_PER_TIER * getTierNumber());
        // Resizing happens when the pocket is opened, because the tier may have changed since
        // onInitialize built it. Growing keeps every item; shrinking copies the first newSize
        // slots.
        if (virtualPocket.getSize() != newSize) {
            Inventory newPocket = Bukkit.createInventory(null, newSize,
                    ComponentUtils.colorize("&6Virtual Pocket"));
            // Copy existing items
            for (int i = 0; i < Math.min(virtualPocket.getSize(), newSize); i++) {
                newPocket.setItem(i, virtualPocket.getItem(i));
            }
            // Items in slots the smaller pocket lacks go back to the player, or drop at their feet.
            for (int i = newSize; i < virtualPocket.getSize(); i++) {
                ItemStack item = virtualPocket.getItem(i);
                if (item != null) {
                    plugin.getItemManager().giveOrDrop(player, item);
                }
            }
            virtualPocket = newPocket;
        }

        // The GUI gets this gem, so it can reach the pocket that was just resized through
        // getVirtualPocket.
        new PocketsGui(plugin, player, this).open();

        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.BLOCK_ENDER_CHEST_OPEN, 0.5f, 1.2f);
        }

        player.sendMessage(config.getMessage("wealth.pocket_opened"));
        return true;
    }

    private boolean toggleItemLock() {
        // Get held item slot
        int slot = player.getInventory().getHeldItemSlot();
        // The held slot index is a hotbar slot, so locks made by this method always fall in the
        // hotbar range.
        ItemStack item = player.getInventory().getItem(slot);

        // An empty hand stops both locking and unlocking, so a locked slot whose item has gone can
        // only be freed through setSlotLocked.
        if (item == null || item.getType() == Material.AIR) {
            player.sendMessage(config.getMessageNoPrefix("ability.no_item_held"));
            return false;
        }

        if (lockedSlots.contains(slot)) {
            // Unlock
            lockedSlots.remove(slot);
            // Unlocking is allowed even when the set is over the current limit, for example after
            // a tier drop.
            removeItemLockIndicator(item);
            player.sendMessage(config.getMessage("wealth.item_unlocked"));

            if (config.areSoundsEnabled()) {
                player.playSound(player.getLocation(), Sound.BLOCK_IRON_DOOR_OPEN, 0.5f, 1.0f);
            }
        } else {
            // Check limit
            int maxLocks = 3 * getTierNumber();
            // The limit is three locks per tier, so tier 2 allows six; a seventh lock is refused
            // with the max value in the message.
            if (lockedSlots.size() >= maxLocks) {
                player.sendMessage(config.getMessageNoPrefix("ability.max_locks", "max", maxLocks));
                return false;
            }

            // Lock
            lockedSlots.add(slot);
            addItemLockIndicator(item);
            player.sendMessage(config.getMessage("wealth.item_locked"));

            if (config.areSoundsEnabled()) {
                player.playSound(player.getLocation(), Sound.BLOCK_IRON_DOOR_CLOSE, 0.5f, 1.0f);
            }
        }

        // Saved after every successful toggle so the persistent data always matches the set.
        saveLockedSlots();
        return true;
    }

    private void addItemLockIndicator(ItemStack item) {
        // Add lore indicator using Adventure Component API
        ItemMeta meta = item.getItemMeta();
        // Items without meta get no lore marker, but the slot is still locked by the caller.
        if (meta == null) return;

        List<Component> lore = meta.lore();
        if (lore == null) {
            lore = new ArrayList<>();
        }
        // Appends a blank separator line and then the marker; removeItemLockIndicator deletes both
        // again by the marker text and by trimming trailing blank lines.
        lore.add(Component.empty());
        lore.add(Component.text("\ud83d\udd12 LOCKED")
                .color(NamedTextColor.GOLD)
                .decoration(TextDecoration.ITALIC, false));
        meta.lore(lore);
        item.setItemMeta(meta);
    }

    private void removeItemLockIndicator(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        List<Component> lore = meta.lore();
        if (lore == null) return;

        // Remove the LOCKED line
        lore.removeIf(line -> {
            // Matches on plain text, so any lore line containing the word LOCKED or the escaped
            // symbol is removed, not only the line added by addItemLockIndicator.
            String text = ComponentUtils.toPlainText(line);
            return text.contains("LOCKED") || text.contains("\ud83d\udd12");
        });
        // Remove trailing empty lines
        while (!lore.isEmpty() && ComponentUtils.toPlainText(lore.get(lore.size() - 1)).isEmpty()) {
            lore.remove(lore.size() - 1);
        }

        // An empty lore list is stored as null, so an item with no other lore goes back to having
        // no lore at all.
        meta.lore(lore.isEmpty() ? null : lore);
        item.setItemMeta(meta);
    }

    /**
     * Check if a slot is locked.
     */
    public boolean isSlotLocked(int slot) {
        return lockedSlots.contains(slot);
    }

    /**
     * Locks or unlocks a slot in the gem's own set and saves it, as toggleItemLock does.
     */
    public void setSlotLocked(int slot, boolean locked) {
        // Unlike toggleItemLock, this applies no per-tier limit and adds or removes no lore
        // marker.
        if (locked) lockedSlots.add(slot); else lockedSlots.remove(slot);
        saveLockedSlots();
    }

    /**
     * Get list of locked slots for death keeping.
     */
    public Set<Integer> getLockedSlots() {
        // Returns a copy, so callers can change it without touching the gem's own set.
        return new HashSet<>(lockedSlots);
    }

    // ==========================================
    // Tier 2: Fortune Boost
    // ==========================================

    private boolean executeFortuneBoost() {
        // Tier 2 is checked here as well as by the ability's tier value, so the shift right-click
        // path, which skips the Ability object, is gated too.
        if (!isAbilityUnlocked(2)) {
            player.sendMessage(config.getMessageNoPrefix("ability.tier_required", "tier", 2));
            return false;
        }
        // A second activation during the boost returns false without a message and without
        // touching the end task.
        if (fortuneBoostActive) {
            return false;
        }

        // A true result from checkCooldown means the boost may not start, so the action fails
        // before any state changes.
        if (checkCooldown("fortune_boost")) {
            return false;
        }

        fortuneBoostActive = true;
        // 200 ticks plus 40 per tier, so tier 2 lasts 280 ticks, which is 14 seconds at 20 ticks
        // per second.
        int duration = FORTUNE_BOOST_DURATION + (getTierNumber() * 40);

        // Effects
        if (this.config.areParticlesEnabled()) {
            // Gold sparkle explosion
            this.player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, this.player.getLocation().add(0, 1, 0),
                    30, 0.5, 1, 0.5, 0);
        }

        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.5f);
        }

        player.sendMessage(config.getMessage("wealth.fortune"));

        // Schedule end
        fortuneBoostTask = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // Runs once after the duration. endFortuneBoost also cancels this same task, which has
            // no further effect because it has already run.
            endFortuneBoost();
        }, duration);

        return true;
    }

    private void endFortuneBoost() {
        // The flag is cleared first so getFortuneChance drops back to the normal rate at once,
        // even if the sound or cooldown step below fails.
        fortuneBoostActive = false;
        if (fortuneBoostTask != null) {
            fortuneBoostTask.cancel();
            fortuneBoostTask = null;
        }

        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.5f, 0.5f);
        }

        // The cooldown starts only when the boost ends, not when it is used, so the wait is
        // measured from the end of the effect.
        setCooldown("fortune_boost", config.getGemCooldown(GemType.WEALTH, "fortune"));
    }

    // ==========================================
    // Tier 3: Midas Touch
    // ==========================================

    private boolean executeMidasTouch() {
        // Midas checks its tier here itself, as Fortune Boost does.
        if (!isAbilityUnlocked(3)) {
            player.sendMessage(config.getMessageNoPrefix("ability.tier_required", "tier", 3));
            return false;
        }

        if (midasActive) {
            return false;
        }

        if (checkCooldown("midas_touch")) {
            return false;
        }

        // Set before the timer starts so a second shift left-click during the effect is refused at
        // the midasActive check above.
        midasActive = true;

        // Effects
        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.BLOCK_BELL_USE, 1.0f, 1.0f);
        }

        player.sendMessage(config.getMessage("wealth.midas"));

        // Start conversion tick
        final int[] ticks = {0};
        // The one-element array lets the lambda keep a changing tick count. The task runs every
        // tick from now on; conversion passes at ticks 0, 10, … 90 give ten passes before the stop
        // at tick 100.
        midasTask = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            // Stopping here also covers a player who logs out during the effect, so the timer
            // never outlives the effect.
            if (!player.isOnline() || ticks[0] >= MIDAS_DURATION) {
                endMidas();
                return;
            }

            // Convert items every 10 ticks
            if (ticks[0] % 10 == 0) {
                convertNearbyItems();
            }

            // Golden aura particles
            if (config.areParticlesEnabled() && ticks[0] % 5 == 0) {
                // Draws 12 points on a ring of radius 5 around the player. Location.add changes
                // each point in place, which is fine because the list is rebuilt every time.
                List<Location> circle = LocationUtils.getCircleLocations(player.getLocation(), MIDAS_RADIUS, 12);
                for (Location loc : circle) {
                    player.getWorld().spawnParticle(Particle.DUST,
                            loc.add(0, 0.5, 0), 1, 0, 0, 0, 0,
                            new Particle.DustOptions(Color.YELLOW, 1.0f));
                }
            }

            ticks[0]++;
        }, 0L, 1L);

        return true;
    }

    private void convertNearbyItems() {
        Location center = player.getLocation();

        // Get all items in range
        for (Entity entity : center.getWorld().getNearbyEntities(center, MIDAS_RADIUS, MIDAS_RADIUS, MIDAS_RADIUS)) {
            // getNearbyEntities searches a box extending 5 blocks along each axis, so corners
            // reach further than the drawn ring. Only dropped item entities are converted.
            if (entity instanceof Item itemEntity) {
                ItemStack item = itemEntity.getItemStack();
                Material type = item.getType();

                // Get conversion value
                Integer value = MIDAS_VALUES.get(type);
                // Name checks run in order, so any name containing STONE gets 1 before the ORE
                // test is reached; REDSTONE_ORE therefore gets 1, not 3. Gold nuggets match no
                // rule and are skipped, so the gold dropped here survives later passes.
                if (value == null) {
                    // Check if it's some kind of stone/ore
                    if (type.name().contains("STONE") || type.name().contains("COBBLE")) {
                        value = 1;
                    } else if (type.name().contains("ORE")) {
                        value = 3;
                    } else if (type.name().contains("INGOT") && type != Material.GOLD_INGOT) {
                        // Not gold ingots: Midas drops them, and a later pass would shrink them to
                        // nuggets.
                        value = 2;
                    } else {
                        continue;  // Don't convert unknown items
                    }
                }

                // Calculate gold amount
                int goldAmount = value * item.getAmount();

                // Convert to appropriate gold item
                Material goldType;
                int goldCount;
                // For example 20 diamonds give 100 nuggets, which become 100 / 9 = 11 ingots with
                // the remainder dropped; 4 cobblestone give 4 nuggets.
                if (goldAmount >= 9) {
                    goldType = Material.GOLD_INGOT;
                    goldCount = goldAmount / 9;
                } else {
                    goldType = Material.GOLD_NUGGET;
                    goldCount = goldAmount;
                }

                // Replace entity with gold
                Location itemLoc = itemEntity.getLocation();
                World itemWorld = itemEntity.getWorld();
                // Location and world are read before remove so the gold drops where the original
                // item lay.
                itemEntity.remove();

                // The count is capped at 64 per stack, so 64 netherite ingots (640 nuggets, 71
                // ingots) still yield 64 gold ingots.
                ItemStack goldItem = new ItemStack(goldType, Math.min(64, goldCount));
                itemWorld.dropItemNaturally(itemLoc, goldItem);

                // Conversion particles
                if (config.areParticlesEnabled()) {
                    itemWorld.spawnParticle(Particle.HAPPY_VILLAGER,
                            itemLoc, 10, 0.2, 0.2, 0.2, 0);
                }

                // Sound
                if (config.areSoundsEnabled()) {
                    player.playSound(itemLoc, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.3f, 1.5f);
                }
            }
        }
    }

    private void tickMidas() {
        // Already handled in scheduled task
    }

    private void endMidas() {
        // Mirrors endFortuneBoost: the flag is cleared and the task cancelled before the cooldown
        // is set, so the cooldown also counts from the end of the effect.
        midasActive = false;
        if (midasTask != null) {
            midasTask.cancel();
            midasTask = null;
        }

        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.BLOCK_BELL_RESONATE, 0.5f, 0.5f);
        }

        setCooldown("midas_touch", config.getGemCooldown(GemType.WEALTH, "midas"));
    }

    // ==========================================
    // Event Handlers
    // ==========================================

    /**
     * Apply Greed XP bonus.
     */
    public int applyGreedBonus(int originalXP) {
        if (!canUsePassives()) return originalXP;

        double bonus = getGreedXPBonus();
        // The bonus is truncated toward zero: 25 XP at tier 2 gives 5 more for 30 in total, while
        // 4 XP at tier 1 gives 0.4, which becomes 0, so no particles appear.
        int bonusXP = (int) (originalXP * bonus);

        if (bonusXP > 0 && config.areParticlesEnabled()) {
            player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER,
                    player.getLocation().add(0, 1.5, 0), 3, 0.2, 0.2, 0.2, 0);
        }

        return originalXP + bonusXP;
    }

    /**
     * Get list of items to keep on death (locked slots).
     */
    public List<ItemStack> getItemsToKeep() {
        // Clones are returned so later changes to the inventory do not change the kept list. The
        // order follows HashSet iteration.
        List<ItemStack> items = new ArrayList<>();
        for (Integer slot : lockedSlots) {
            ItemStack item = player.getInventory().getItem(slot);
            if (item != null && item.getType() != Material.AIR) {
                items.add(item.clone());
            }
        }
        return items;
    }

    /**
     * Clear locked items from drops.
     */
    public void clearLockedSlotsFromDrops(List<ItemStack> drops) {
        for (Integer slot : lockedSlots) {
            // Reads the live inventory, so this must run while it still holds the locked items; if
            // a slot is already empty, nothing is removed for it.
            ItemStack lockedItem = player.getInventory().getItem(slot);
            if (lockedItem != null) {
                // One drop equal to the locked item, amount included, is removed per locked slot,
                // so a like stack from an unlocked slot still drops.
                drops.remove(lockedItem);
            }
        }
    }

    @Override
    protected void onHitEntity(@NotNull EntityDamageByEntityEvent event) {
        // Wealth gem doesn't modify combat directly
    }

    @Override
    protected void onDamagedByEntity(@NotNull EntityDamageByEntityEvent event) {
        // No special damage handling
    }

    @Override
    protected void onProjectileHit(@NotNull ProjectileHitEvent event) {
        // No projectile effects
    }

    @Override
    protected void onCleanup() {
        // Both stores are saved before the effects are torn down, so persistence does not depend
        // on the task state.
        saveLockedSlots();
        saveVirtualPocket();

        // The flags are cleared and the tasks cancelled directly, without the sounds or cooldowns
        // that endFortuneBoost and endMidas add.
        if (fortuneBoostActive) {
            fortuneBoostActive = false;
            if (fortuneBoostTask != null) {
                fortuneBoostTask.cancel();
            }
        }
        if (midasActive) {
            midasActive = false;
            if (midasTask != null) {
                midasTask.cancel();
            }
        }
    }

    // ==========================================
    // Getters
    // ==========================================

    public Inventory getVirtualPocket() {
        // Returns whichever inventory is current, which changes after a resize in
        // openVirtualPocket.
        return virtualPocket;
    }

    public boolean isFortuneBoostActive() {
        return fortuneBoostActive;
    }

    public boolean isMidasActive() {
        return midasActive;
    }

    public int getFortuneProcs() {
        return fortuneProcs;
    }

    // ==========================================
    // Inner Ability Classes
    // ==========================================

    private static class VirtualPocketAbility extends Ability {
        public VirtualPocketAbility(Gem gem) {
            super(gem, "Virtual Pocket",
                    "Access a personal virtual inventory",
                    1, false, 0);
        }

        @Override
        protected boolean onActivate() {
            // Each nested ability forwards to the matching private method of the outer gem and
            // returns false when it is attached to a different gem type.
            if (this.gem instanceof WealthGem wealthGem) {
                return wealthGem.openVirtualPocket();
            }
            return false;
        }

        @Override
        protected void onDeactivate() {}

        @Override
        protected void onTick() {}
    }

    private static class ItemLockAbility extends Ability {
        public ItemLockAbility(Gem gem, double cooldown) {
            super(gem, "Item Lock",
                    "Lock items to prevent dropping on death",
                    1, false, cooldown);
        }

        @Override
        protected boolean onActivate() {
            if (this.gem instanceof WealthGem wealthGem) {
                return wealthGem.toggleItemLock();
            }
            return false;
        }

        @Override
        protected void onDeactivate() {}

        @Override
        protected void onTick() {}
    }

    private static class FortuneBoostAbility extends Ability {
        public FortuneBoostAbility(Gem gem, double cooldown) {
            super(gem, "Fortune Boost",
                    "Temporary increased drop rates",
                    2, false, cooldown);
        }

        @Override
        protected boolean onActivate() {
            if (this.gem instanceof WealthGem wealthGem) {
                return wealthGem.executeFortuneBoost();
            }
            return false;
        }

        @Override
        protected void onDeactivate() {
            // The active check keeps endFortuneBoost from running when nothing is active, since it
            // would otherwise start a cooldown for an effect that never ran. Nested classes may
            // read the outer class's private fields.
            if (this.gem instanceof WealthGem wealthGem && wealthGem.fortuneBoostActive) {
                wealthGem.endFortuneBoost();
            }
        }

        @Override
        protected void onTick() {}
    }

    private static class MidasTouchAbility extends Ability {
        public MidasTouchAbility(Gem gem, double cooldown) {
            super(gem, "Midas Touch",
                    "Convert nearby items to gold",
                    3, false, cooldown);
        }

        @Override
        protected boolean onActivate() {
            if (this.gem instanceof WealthGem wealthGem) {
                return wealthGem.executeMidasTouch();
            }
            return false;
        }

        @Override
        protected void onDeactivate() {
            // Same guard as for fortune boost: endMidas runs only when the effect is active, so
            // deactivating an idle ability starts no cooldown.
            if (this.gem instanceof WealthGem wealthGem && wealthGem.midasActive) {
                wealthGem.endMidas();
            }
        }

        @Override
        protected void onTick() {}
    }
}
