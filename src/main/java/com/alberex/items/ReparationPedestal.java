package com.alberex.items;

import com.alberex.AlbeRex;
import com.alberex.data.PlayerData;
import com.alberex.utils.LocationUtils;
import com.alberex.utils.PDCUtils;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.CustomModelData;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reparation Pedestal - Custom block that repairs the gem.
 * Players can place this block in the world.
 * When interacted with by a player with a gem, it restores energy.
 * 
 * Implementation:
 * - Uses Lodestone block with barrier + armor stand for custom model (ID 1010)
 * - Costs Diamonds per use (from config)
 * - Has cooldown per interaction (from config)
 * - Particle effect: beam toward player
 */
public class ReparationPedestal extends CustomItem {
    
    /**
     * Pedestal state lives in static maps keyed by block Location, so every pedestal is shared
     * across all instances of this class and is tracked only while the server runs.
     */
    public static final String ITEM_ID = "reparation_pedestal";
    
    // NamespacedKey for pedestal armor stands
    public static final NamespacedKey PEDESTAL_STAND_KEY = new NamespacedKey("alberex", "pedestal_stand");
    
    // Track pedestal cooldowns (location -> last use timestamp)
    private static final Map<Location, Long> pedestalCooldowns = new HashMap<>();
    
    // Track pedestal locations to armor stand UUIDs
    private static final Map<Location, UUID> pedestalArmorStands = new HashMap<>();
    
    // File for saving pedestal locations
    private static File pedestalFile;
    /**
     * Stays null until initialize runs; save, load and location persistence all return early while
     * it is null.
     */
    private static FileConfiguration pedestalConfig;
    private static AlbeRex pluginInstance;
    
    public ReparationPedestal(@NotNull AlbeRex plugin) {
        super(plugin, ITEM_ID, "Reparation Pedestal", Material.LODESTONE, 1010);
    }
    
    @Override
    @NotNull
    protected NamedTextColor getNameColor() {
        return NamedTextColor.AQUA;
    }
    
    @Override
    protected void addLore(@NotNull List<Component> lore) {
        addDescriptionLine(lore, "An ancient pedestal infused");
        addDescriptionLine(lore, "with restorative power.");
        
        addBlankLine(lore);
        
        addActionLine(lore, "Place to create a repair station");
        
        addBlankLine(lore);
        
        addDescriptionLine(lore, "Players can interact with it");
        addDescriptionLine(lore, "to repair broken gems.");
        
        addBlankLine(lore);
        
        // Cost info
        lore.add(Component.text("Cost: " + plugin.getConfigManager().getPedestalRepairCost() + 
                " Diamonds")
                .color(NamedTextColor.RED)
                .decoration(TextDecoration.ITALIC, false));
        
        addBlankLine(lore);
        lore.add(Component.text("Shift + Left-Click to break")
                .color(NamedTextColor.DARK_GRAY)
                .decoration(TextDecoration.ITALIC, true));
    }
    
    @Override
    protected void applyMeta(@NotNull ItemMeta meta) {
        // Enchanted glint
        meta.setEnchantmentGlintOverride(true);
    }
    
    /**
     * Pedestals are placed as blocks, not used in inventory.
     */
    @Override
    public boolean onUse(@NotNull Player player, @NotNull ItemStack item) {
        player.sendMessage(Component.text("Place this block to create a Reparation Pedestal!")
                .color(NamedTextColor.YELLOW));
        return false;
    }
    
    // =========================================================================
    // Pedestal Management (Block + Armor Stand)
    // =========================================================================
    
    /**
     * Initialize the pedestal system. Should be called on plugin enable.
     */
    public static void initialize(@NotNull AlbeRex plugin) {
        // Kept for later use, since every other method here takes the plugin as a parameter
        // instead of reading this field.
        pluginInstance = plugin;
        pedestalFile = new File(plugin.getDataFolder(), "pedestals.yml");
        
        if (!pedestalFile.exists()) {
            try {
                // On failure the error is logged and loading still goes ahead, so the pedestal
                // list simply starts empty.
                pedestalFile.createNewFile();
            } catch (IOException e) {
                plugin.logError("Failed to create pedestals.yml", e);
            }
        }
        
        // This must be set before loadPedestals, which returns at once while the config is null.
        pedestalConfig = YamlConfiguration.loadConfiguration(pedestalFile);
        
        loadPedestals(plugin);
    }
    
    private static void saveConfig() {
        if (pedestalConfig == null || pedestalFile == null) return;
        try {
            pedestalConfig.save(pedestalFile);
        } catch (IOException e) {
            // A failed save only prints a stack trace, so the file can lag behind the in-memory
            // maps until the next successful save.
            e.printStackTrace();
        }
    }
    
    /**
     * Load saved pedestal locations and spawn their armor stands.
     */
    public static void loadPedestals(@NotNull AlbeRex plugin) {
        if (pedestalConfig == null) return;
        
        // Entries are "world,x,y,z" strings. An entry whose world is not loaded deserializes to
        // null and is skipped, so it stays in the file rather than being pruned.
        List<String> savedPedestals = pedestalConfig.getStringList("pedestals");
        int loaded = 0;
        
        for (String locString : savedPedestals) {
            Location loc = deserializeLocation(locString);
            // A placed pedestal is turned into a BARRIER, so any other block type at a saved spot
            // means it was removed while untracked.
            if (loc != null && loc.getBlock().getType() == Material.BARRIER) {
                // Block exists, just ensure armor stand exists too
                pedestalCooldowns.put(loc, 0L);
                
                // This reuses an armor stand that survived a restart, since stands are persistent,
                // so a second one is not spawned on top of it.
                ArmorStand stand = findArmorStand(loc);
                if (stand == null) {
                    stand = createArmorStand(plugin, loc);
                }
                if (stand != null) {
                    pedestalArmorStands.put(loc, stand.getUniqueId());
                }
                
                startAmbientParticles(plugin, loc);
                loaded++;
            } else if (loc != null) {
                // Block is gone, remove from config
                removePedestalLocation(loc);
            }
        }
        
        // This counts only pedestals whose barrier was still present; pruned and unreadable
        // entries are not included.
        plugin.logInfo("&7Loaded " + loaded + " pedestals.");
    }
    
    /**
     * Register a newly placed pedestal block and spawn its armor stand.
     */
    public static void onPlace(@NotNull AlbeRex plugin, @NotNull Block block, @NotNull Player player) {
        // Registration and saving happen right away, but the barrier and armor stand only appear
        // one tick later, so isPedestal is already true while the block is still a lodestone.
        Location loc = block.getLocation();
        
        // Schedule the block change + armor stand spawn on the next tick.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Convert the placed block to a barrier
            block.setType(Material.BARRIER);
            
            // Create armor stand with custom model data
            ArmorStand stand = createArmorStand(plugin, loc);
            if (stand != null) {
                pedestalArmorStands.put(loc, stand.getUniqueId());
                plugin.debug("Armor stand created at " + loc);
            }
        });
        
        // Register the pedestal
        pedestalCooldowns.put(loc, 0L);
        savePedestalLocation(loc);
        
        // Spawn effects
        if (plugin.getConfigManager().areParticlesEnabled()) {
            block.getWorld().spawnParticle(Particle.ENCHANT,
                    loc.clone().add(0.5, 1.5, 0.5),
                    30, 0.3, 0.5, 0.3, 1.0);
        }
        
        if (plugin.getConfigManager().areSoundsEnabled()) {
            player.playSound(loc, Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 1.0f);
        }
        
        player.sendMessage(Component.text("✦ Reparation Pedestal placed!")
                .color(NamedTextColor.GREEN));
        player.sendMessage(Component.text("Shift + Left-Click to break it.")
                .color(NamedTextColor.GRAY));
        
        // Start ambient particle effect
        Bukkit.getScheduler().runTaskLater(plugin, () -> startAmbientParticles(plugin, loc), 5L);
    }
    
    /**
     * Creates the display ItemStack for the armor stand helmet slot.
     */
    @NotNull
    private static ItemStack createDisplayItem(@NotNull AlbeRex plugin) {
        ItemStack item = new ItemStack(Material.LODESTONE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text("Reparation Pedestal")
                    .color(NamedTextColor.AQUA)
                    .decoration(TextDecoration.ITALIC, false));
            // These tags sit on the helmet display item only, not on the dropped pedestal item.
            PDCUtils.setBoolean(meta, "custom_item", true);
            PDCUtils.setString(meta, "item_type", ITEM_ID);
            item.setItemMeta(meta);
        }
        
        // Set custom model data via item component
        CustomModelData cmd = CustomModelData.customModelData()
                .addString(ITEM_ID)
                .build();
        // The model is chosen by the string ITEM_ID, not by the numeric id 1010 passed to the
        // constructor.
        item.setData(DataComponentTypes.CUSTOM_MODEL_DATA, cmd);
        
        return item;
    }
    
    // =========================================================================
    // Armor Stand Lifecycle
    // =========================================================================
    
    /**
     * Create an invisible armor stand with custom model data at the pedestal location.
     */
    @Nullable
    private static ArmorStand createArmorStand(@NotNull AlbeRex plugin, @NotNull Location loc) {
        // The stand is centered on the block, so the helmet model sits over the barrier.
        // getPedestalLocationFromStand floors this back to block coordinates.
        Location standLoc = loc.clone().add(0.5, 0, 0.5);
        
        ArmorStand stand = (ArmorStand) loc.getWorld().spawnEntity(standLoc, EntityType.ARMOR_STAND);
        stand.setVisible(false);
        stand.setGravity(false);
        // The stand is left vulnerable and non-marker, so it can be hit and interacted with.
        // Whatever happens then is up to the calling event handlers.
        stand.setInvulnerable(false);
        stand.setMarker(false);
        stand.setSmall(false);
        stand.setBasePlate(false);
        stand.setArms(false);
        stand.setSilent(true);
        // The stand is persistent so it survives chunk unloads and restarts, which lets
        // loadPedestals find it again instead of spawning a duplicate.
        stand.setPersistent(true);
        stand.setCanPickupItems(false);
        stand.setCollidable(false);
        
        // Tag it so we can identify our pedestal armor stands
        stand.getPersistentDataContainer().set(PEDESTAL_STAND_KEY,
                PersistentDataType.BYTE, (byte) 1);
        
        // Equip the custom-model item in the helmet slot
        stand.getEquipment().setHelmet(createDisplayItem(plugin));
        
        // Lock all equipment slots to prevent removal
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Locking every slot against removal and change stops players from taking the helmet
            // off a stand they can interact with.
            stand.addEquipmentLock(slot, ArmorStand.LockType.REMOVING_OR_CHANGING);
        }
        
        return stand;
    }
    
    /**
     * Find an existing pedestal armor stand near the given location.
     */
    @Nullable
    private static ArmorStand findArmorStand(@NotNull Location loc) {
        Location searchLoc = loc.clone().add(0.5, 0, 0.5);
        // Search for the tagged pedestal armor stand standing on the pedestal's own block
        for (org.bukkit.entity.Entity entity : loc.getWorld().getNearbyEntities(searchLoc, 1.0, 2.0, 1.0)) {
            if (entity instanceof ArmorStand stand &&
                stand.getPersistentDataContainer().has(PEDESTAL_STAND_KEY, PersistentDataType.BYTE) &&
                stand.getLocation().getBlock().equals(loc.getBlock())) {
                return stand;
            }
        }
        return null;
    }
    
    /**
     * Remove the armor stand for a pedestal at the given location.
     */
    private static void removeArmorStand(@NotNull Location loc) {
        // Try by tracked UUID first
        UUID standUUID = pedestalArmorStands.remove(loc);
        if (standUUID != null) {
            // This returns null if the stand's chunk is not loaded, and the code then falls back
            // to the nearby search.
            org.bukkit.entity.Entity entity = Bukkit.getEntity(standUUID);
            if (entity != null) {
                entity.remove();
                return;
            }
        }
        
        // Fallback: search nearby
        ArmorStand stand = findArmorStand(loc);
        if (stand != null) {
            stand.remove();
        }
    }
    
    /**
     * Handle a player interacting with a registered pedestal block.
     * Returns false if the block is not a pedestal.
     */
    public static boolean onInteract(@NotNull AlbeRex plugin, @NotNull Block block, @NotNull Player player) {
        Location loc = block.getLocation();
        
        if (!isPedestal(loc)) {
            return false;
        }
        
        // A sneaking right-click is treated as handled so it never triggers a repair; breaking is
        // expected through a left-click.
        if (player.isSneaking()) {
            player.sendMessage(Component.text("Use Shift + Left-Click (attack) to break the pedestal.")
                .color(NamedTextColor.YELLOW));
            return true;
        }
        
        PlayerData data = plugin.getPlayerData(player);
        
        // Check if player has a gem
        if (data == null || !data.hasGem()) {
            player.sendMessage(plugin.getConfigManager().getMessage("gem.no_gem"));
            return true;
        }
        
        // Check if gem is already pristine
        if (data.isPristine()) {
            player.sendMessage(Component.text("Your gem doesn't need repair!")
                    .color(NamedTextColor.YELLOW));
            return true;
        }
        
        // Check cooldown
        Long lastUse = pedestalCooldowns.get(loc);
        int cooldownSeconds = plugin.getConfigManager().getPedestalCooldown();
        
        // Worked example: with a 30 s cooldown and use 12,400 ms ago, the remaining time is
        // (30000−12400)/1000 = 17 s, truncated toward zero. A lastUse of 0 from placement or
        // loading never blocks use.
        if (lastUse != null && System.currentTimeMillis() - lastUse < cooldownSeconds * 1000L) {
            long remaining = (cooldownSeconds * 1000L - (System.currentTimeMillis() - lastUse)) / 1000;
            player.sendMessage(Component.text("This pedestal is recharging! (" + 
                    remaining + "s remaining)")
                    .color(NamedTextColor.RED));
            return true;
        }
        
        // Check if player has enough diamonds
        int cost = plugin.getConfigManager().getPedestalRepairCost();
        ItemStack payment = new ItemStack(Material.DIAMOND, cost);
        
        // Diamonds are paid before energy is added, and no refund is made if the repair adds
        // nothing.
        if (!player.getInventory().containsAtLeast(payment, cost)) {
            player.sendMessage(Component.text("You need " + cost + " Diamonds to repair your gem!")
                    .color(NamedTextColor.RED));
            return true;
        }
        
        // Consume diamonds
        player.getInventory().removeItem(payment);
        
        // Apply repair
        int energyRestored = plugin.getConfigManager().getPedestalEnergyRestored();
        plugin.getEnergyManager().addEnergy(player, energyRestored);
        
        // Set cooldown
        pedestalCooldowns.put(loc, System.currentTimeMillis());
        
        // Particle effect: beam toward player
        if (plugin.getConfigManager().areParticlesEnabled()) {
            Location pedestalTop = loc.clone().add(0.5, 1.5, 0.5);
            Location playerLoc = player.getLocation().add(0, 1, 0);
            
            // The points are taken once, so the beam aims at where the player stood when it was
            // used, not where they move afterward.
            List<Location> beamPoints = LocationUtils.getLineLocations(pedestalTop, playerLoc, 0.3);
            
            new BukkitRunnable() {
                int index = 0;
                
                @Override
                public void run() {
                    if (index >= beamPoints.size()) {
                        player.getWorld().spawnParticle(Particle.HEART, playerLoc, 
                                15, 0.5, 0.5, 0.5, 0);
                        player.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING,
                                playerLoc, 30, 0.5, 1, 0.5, 0.2);
                        cancel();
                        return;
                    }
                    
                    Location point = beamPoints.get(index);
                    player.getWorld().spawnParticle(Particle.ENCHANT, point, 5,
                            0.1, 0.1, 0.1, 0.5);
                    player.getWorld().spawnParticle(Particle.END_ROD, point, 2,
                            0.05, 0.05, 0.05, 0);
                    
                    // Stepping by 2 points of 0.3 spacing moves the beam about 0.6 blocks per
                    // tick; for example, 20 points finish in 10 ticks before the final burst.
                    index += 2;
                }
            }.runTaskTimer(plugin, 0L, 1L);
        }
        
        // Sounds
        if (plugin.getConfigManager().areSoundsEnabled()) {
            player.playSound(loc, Sound.BLOCK_BEACON_POWER_SELECT, 1.0f, 1.0f);
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.5f);
        }
        
        // Message
        player.sendMessage(plugin.getConfigManager().getMessage("energy.repaired"));
        // This reads energy after addEnergy, so it shows the new value.
        player.sendMessage(Component.text("Energy +" + energyRestored + " | Current: " + data.getEnergy())
                .color(NamedTextColor.GREEN));
        
        return true;
    }
    
    /**
     * Called when the pedestal barrier is broken by a player.
     * Removes the armor stand, cleans up data, and drops the item back.
     */
    public static void onBreak(@NotNull AlbeRex plugin, @NotNull Location loc, @NotNull Player player) {
        // Only registered locations are handled. The drop is made by code rather than by the
        // block, since the barrier has no lodestone drop.
        if (!isPedestal(loc)) return;
        
        // Remove armor stand
        removeArmorStand(loc);
        
        // Clean up data
        pedestalCooldowns.remove(loc);
        removePedestalLocation(loc);
        
        // Restore block to air
        Block block = loc.getBlock();
        block.setType(Material.AIR);
        
        // Drop the custom item back
        ItemStack dropItem = createDropItem(plugin);
        // A fresh pedestal item is dropped on every break, so breaking and replacing does not use
        // up the item.
        loc.getWorld().dropItemNaturally(loc.clone().add(0.5, 0.5, 0.5), dropItem);
        
        // Effects
        if (plugin.getConfigManager().areParticlesEnabled()) {
            loc.getWorld().spawnParticle(Particle.ENCHANT,
                    loc.clone().add(0.5, 0.5, 0.5), 20, 0.3, 0.3, 0.3, 0.5);
            loc.getWorld().spawnParticle(Particle.BLOCK,
                    loc.clone().add(0.5, 0.5, 0.5), 15, 0.3, 0.3, 0.3, 0,
                    Material.LODESTONE.createBlockData());
        }
        
        if (plugin.getConfigManager().areSoundsEnabled()) {
            player.playSound(loc, Sound.BLOCK_BEACON_DEACTIVATE, 1.0f, 1.0f);
            player.playSound(loc, Sound.BLOCK_STONE_BREAK, 1.0f, 0.8f);
        }
        
        player.sendMessage(Component.text("Reparation Pedestal broken.")
                .color(NamedTextColor.GRAY));
    }
    
    /**
     * Overload of onBreak that extracts location from Block.
     */
    public static void onBreak(@NotNull AlbeRex plugin, @NotNull Block block, @NotNull Player player) {
        onBreak(plugin, block.getLocation(), player);
    }
    
    /**
     * Create the custom item drop for the pedestal.
     */
    @NotNull
    private static ItemStack createDropItem(@NotNull AlbeRex plugin) {
        return new ReparationPedestal(plugin).createItem();
    }
    
    /**
     * Check if a location is a registered pedestal.
     */
    public static boolean isPedestal(@NotNull Location location) {
        // Location equality includes the world and the exact coordinates. Callers must pass
        // block-aligned locations, such as Block.getLocation(), to match the keys.
        return pedestalCooldowns.containsKey(location);
    }
    
    /**
     * Get the block location from an armor stand.
     */
    @Nullable
    public static Location getPedestalLocationFromStand(@NotNull ArmorStand stand) {
        // The armor stand spawns at blockLoc + 0.5, so we reverse it
        Location standLoc = stand.getLocation();
        Location blockLoc = new Location(standLoc.getWorld(),
                standLoc.getBlockX(), standLoc.getBlockY(), standLoc.getBlockZ());
        
        if (isPedestal(blockLoc)) {
            return blockLoc;
        }
        return null;
    }
    
    /**
     * Check if an armor stand is a pedestal armor stand.
     */
    public static boolean isPedestalStand(@NotNull ArmorStand stand) {
        return stand.getPersistentDataContainer().has(PEDESTAL_STAND_KEY, PersistentDataType.BYTE);
    }
    
    /**
     * Get all pedestal locations.
     */
    @NotNull
    public static Set<Location> getPedestals() {
        // A copy is returned, so callers cannot change the registry through it.
        return new HashSet<>(pedestalCooldowns.keySet());
    }
    
    /**
     * Clear all pedestals (also removes armor stands).
     */
    public static void clearAll() {
        // The key set is copied because removeArmorStand removes entries from pedestalArmorStands
        // while this loop runs. Saved file entries are left untouched.
        for (Location loc : new HashSet<>(pedestalArmorStands.keySet())) {
            removeArmorStand(loc);
        }
        pedestalCooldowns.clear();
        pedestalArmorStands.clear();
    }
    
    // =========================================================================
    // Persistence
    // =========================================================================
    
    private static void savePedestalLocation(@NotNull Location loc) {
        if (pedestalConfig == null) return;
        
        // The list is read fresh and deduplicated by its string form, so placing twice at the same
        // block saves it only once.
        List<String> pedestals = pedestalConfig.getStringList("pedestals");
        String locString = serializeLocation(loc);
        
        if (!pedestals.contains(locString)) {
            pedestals.add(locString);
            pedestalConfig.set("pedestals", pedestals);
            saveConfig();
        }
    }
    
    private static void removePedestalLocation(@NotNull Location loc) {
        if (pedestalConfig == null) return;
        
        List<String> pedestals = pedestalConfig.getStringList("pedestals");
        String locString = serializeLocation(loc);
        
        if (pedestals.remove(locString)) {
            pedestalConfig.set("pedestals", pedestals);
            saveConfig();
        }
    }
    
    private static String serializeLocation(@NotNull Location loc) {
        // Coordinates are stored as block integers, so fractional positions collapse to the block.
        // A world name containing a comma would fail the four-part check on load.
        return loc.getWorld().getName() + "," + 
               loc.getBlockX() + "," + 
               loc.getBlockY() + "," + 
               loc.getBlockZ();
    }
    
    @Nullable
    private static Location deserializeLocation(@NotNull String locString) {
        try {
            String[] parts = locString.split(",");
            if (parts.length != 4) return null;
            
            World world = Bukkit.getWorld(parts[0]);
            if (world == null) return null;
            
            int x = Integer.parseInt(parts[1]);
            int y = Integer.parseInt(parts[2]);
            int z = Integer.parseInt(parts[3]);
            
            return new Location(world, x, y, z);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Start ambient particle effect around a pedestal.
     */
    private static void startAmbientParticles(@NotNull AlbeRex plugin, @NotNull Location loc) {
        new BukkitRunnable() {
            double angle = 0;
            
            @Override
            public void run() {
                // The task stops for good once the pedestal is unregistered or its barrier is
                // gone; loadPedestals and onPlace start a new task each time.
                if (!isPedestal(loc) || loc.getBlock().getType() != Material.BARRIER) {
                    cancel();
                    return;
                }
                
                // When particles are turned off in config the task keeps running but does nothing,
                // so turning them back on resumes the spiral.
                if (!plugin.getConfigManager().areParticlesEnabled()) return;
                
                // Spawn a small spiral of particles
                Location center = loc.clone().add(0.5, 1.2, 0.5);
                double x = Math.cos(angle) * 0.5;
                double z = Math.sin(angle) * 0.5;
                
                loc.getWorld().spawnParticle(Particle.ENCHANT,
                        center.clone().add(x, 0, z),
                        1, 0, 0.1, 0, 0.5);
                
                // At 0.2 rad every 2 ticks, one full circle takes about 32 steps, or roughly 3.2
                // s.
                angle += 0.2;
                if (angle > Math.PI * 2) {
                    angle = 0;
                }
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }
}
