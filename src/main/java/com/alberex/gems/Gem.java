package com.alberex.gems;

import com.alberex.AlbeRex;
import com.alberex.data.EnergyState;
import com.alberex.data.GemTier;
import com.alberex.data.PlayerData;
import com.alberex.gems.abilities.Ability;
import com.alberex.gems.abilities.CooldownHandler;
import com.alberex.managers.ConfigManager;
import com.alberex.utils.PDCUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for all gem types.
 * Abstract class providing common functionality and interface for gems.
 * Each gem type extends this class and implements its unique abilities.
 */
public abstract class Gem {
    
    protected final AlbeRex plugin;
    protected final ConfigManager config;
    protected final Player player;
    protected final GemType gemType;
    protected final CooldownHandler cooldownHandler;
    protected final List<Ability> abilities = new ArrayList<>();
    protected final Map<String, Ability> abilityMap = new HashMap<>();
    protected boolean initialized = false;
    protected boolean passivesEnabled = true;
    protected boolean abilitiesEnabled = true;
    protected int tickCounter = 0;
    
    /**
     * Creates a new Gem instance.
     * @param plugin The plugin instance
     * @param player The player who owns the gem
     * @param gemType The type of gem
     */
    protected Gem(@NotNull AlbeRex plugin, @NotNull Player player, @NotNull GemType gemType) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
        this.player = player;
        this.gemType = gemType;
        this.cooldownHandler = new CooldownHandler(plugin, player);
    }
    
    // ==================== LIFECYCLE METHODS ====================
    
    /**
     * Called when the gem is initialized, after its abilities are registered.
     * Override to set up gem-specific state.
     */
    protected abstract void onInitialize();
    
    /**
     * Called every tick for passive effects.
     * Override to implement passive abilities.
     */
    protected abstract void onPassiveTick();
    
    /**
     * Called when the player left-clicks with the gem active.
     * @return true if an ability was activated
     */
    protected abstract boolean onLeftClick();
    
    /**
     * Called when the player right-clicks with the gem active.
     * @return true if an ability was activated
     */
    protected abstract boolean onRightClick();
    
    /**
     * Called when the player shift+left-clicks with the gem active.
     * @return true if an ability was activated
     */
    protected abstract boolean onShiftLeftClick();
    
    /**
     * Called when the player shift+right-clicks with the gem active.
     * @return true if an ability was activated
     */
    protected abstract boolean onShiftRightClick();
    
    /**
     * Called when the player hits an entity while gem is active.
     * @param event The damage event
     */
    protected abstract void onHitEntity(@NotNull EntityDamageByEntityEvent event);
    
    /**
     * Called when the player is damaged by an entity while gem is active.
     * @param event The damage event
     */
    protected abstract void onDamagedByEntity(@NotNull EntityDamageByEntityEvent event);
    
    /**
     * Called on a projectile hit while gem is active.
     * @param event The projectile hit event
     */
    protected abstract void onProjectileHit(@NotNull ProjectileHitEvent event);
    
    /**
     * Called when the gem is cleaned up.
     * Override to clean up effects and state.
     */
    protected abstract void onCleanup();
    
    /**
     * Registers all abilities for this gem.
     * Called during initialization.
     */
    protected abstract void registerAbilities();
    
    // ==================== CORE LIFECYCLE ====================
    
    /**
     * Initializes the gem.
     */
    public final void initialize() {
        // Repeated calls are no-ops, so abilities are never registered twice into the list and
        // map.
        if (initialized) {
            return;
        }
        
        // Without player data the gem stays uninitialized; tick, click and combat handlers all
        // return early until initialize succeeds on a later call.
        PlayerData data = getPlayerData();
        if (data == null) {
            return;
        }
        
        // Check if passives or abilities are disabled by energy state
        EnergyState state = data.getEnergyState();
        // Seeds the enabled flags so the first updateStates pass compares against real values and
        // does not send a spurious state-change message.
        passivesEnabled = !state.arePassivesDisabled();
        abilitiesEnabled = !state.areAbilitiesDisabled();
        
        // Register abilities
        registerAbilities();
        
        // Gem-specific initialization
        onInitialize();
        
        // Set only after registerAbilities and onInitialize finish, so an exception in either
        // leaves the gem uninitialized and retryable.
        initialized = true;
        plugin.debug("Initialized " + gemType.name() + " gem for " + player.getName());
    }
    
    /**
     * Cleans up the gem.
     */
    public final void cleanup() {
        // Cleanup on an uninitialized gem does nothing, so onCleanup never runs without a matching
        // onInitialize.
        if (!initialized) {
            return;
        }
        
        // Clear all cooldowns
        cooldownHandler.clearAll();
        
        // Clean up abilities
        for (Ability ability : abilities) {
            ability.cleanup();
        }
        // Both collections are emptied so a later initialize can register abilities again without
        // duplicates.
        abilities.clear();
        abilityMap.clear();
        
        // Gem-specific cleanup
        onCleanup();
        
        // Reset so initialize can run again on the same instance.
        initialized = false;
        plugin.debug("Cleaned up " + gemType.name() + " gem for " + player.getName());
    }
    
    /**
     * Main tick method.
     * Handles passive effects and state updates.
     */
    public final void tick() {
        if (!initialized || !player.isOnline()) {
            return;
        }
        
        // Passives don't work in disabled worlds
        if (isInDisabledWorld()) {
            return;
        }
        
        // Update every 20 ticks
        tickCounter++;
        // At 20 ticks per second this runs once per second; energy and broken state changes are
        // picked up with up to that delay.
        if (tickCounter % 20 == 0) {
            updateStates();
        }
        
        // Don't run passives if gem is broken
        if (isGemBroken()) {
            // Show broken message occasionally
            if (tickCounter % 600 == 0) {
                showBrokenMessage();
            }
            return;
        }
        
        // Check if passives are disabled
        if (!passivesEnabled) {
            return;
        }
        
        // Check if abilities are toggled on
        if (!areAbilitiesToggledOn()) {
            return;
        }
        
        // Physical gem must be in offhand
        if (!hasPhysicalGemInOffhand()) {
            return;
        }
        
        // Run gem-specific passive tick
        onPassiveTick();
        
        // Run ability passive ticks
        for (Ability ability : abilities) {
            // Only passive abilities tick here; active ones run through the click handlers.
            if (ability.isPassive()) {
                ability.tick();
            }
        }
    }
    
    // ==================== STATE MANAGEMENT ====================
    
    /**
     * Updates gem state based on energy and other conditions.
     * Called every 20 ticks during tick().
     */
    private void updateStates() {
        PlayerData data = getPlayerData();
        if (data == null) {
            return;
        }
        
        // Check gem broken state
        boolean currentlyBroken = data.isGemBroken();
        // wasBroken tracks the last seen state so the broken and repaired hooks fire once per
        // transition, not every second.
        if (currentlyBroken && !wasBroken) {
            // Just broke
            onGemBroken();
            wasBroken = true;
        } else if (!currentlyBroken && wasBroken) {
            // Just repaired
            onGemRepaired();
            wasBroken = false;
        }
        
        // Check energy state
        EnergyState state = data.getEnergyState();
        boolean newPassivesEnabled = !state.arePassivesDisabled();
        boolean newAbilitiesEnabled = !state.areAbilitiesDisabled();
        
        // Only send message when state changes
        if (passivesEnabled != newPassivesEnabled) {
            passivesEnabled = newPassivesEnabled;
            // Suppressed while broken, since the broken notice already covers disabled passives.
            if (!passivesEnabled && !currentlyBroken) {
                if (config.shouldSendFeedback("ability.passives_disabled")) {
                    player.sendMessage(config.getMessage("ability.passives_disabled"));
                }
            }
        }
        
        if (abilitiesEnabled != newAbilitiesEnabled) {
            abilitiesEnabled = newAbilitiesEnabled;
            // Same suppression as passives: no energy message on top of the broken notice.
            if (!abilitiesEnabled && !currentlyBroken) {
                if (config.shouldSendFeedback("ability.not_enough_energy")) {
                    player.sendMessage(config.getMessage("ability.not_enough_energy"));
                }
            }
        }
    }
    
    /**
     * Starts false, so a gem already broken when first ticked still triggers onGemBroken on the
     * first update.
     */
    private boolean wasBroken = false;
    
    /**
     * Called when the gem breaks.
     * Sends prominent visual warning and disables all gem functions.
     */
    private void onGemBroken() {
        // When feedback is off for this key the whole method returns early, so effects are not
        // removed and cooldowns are not cleared either.
        if (!config.shouldSendFeedback("gem.broken")) {
            return;
        }
        
        // Send prominent broken message
        player.sendMessage(Component.empty());
        player.sendMessage(Component.text("▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬")
                .color(NamedTextColor.DARK_RED));
        player.sendMessage(Component.text("        ⚠ YOUR GEM HAS BROKEN! ⚠")
                .color(NamedTextColor.RED)
                .decorate(TextDecoration.BOLD));
        player.sendMessage(Component.empty());
        player.sendMessage(Component.text("  Your gem has shattered from lack of energy!")
                .color(NamedTextColor.GRAY));
        player.sendMessage(Component.text("  All abilities and passives are DISABLED.")
                .color(NamedTextColor.RED));
        player.sendMessage(Component.empty());
        player.sendMessage(Component.text("  ⚙ To repair your gem:")
                .color(NamedTextColor.YELLOW));
        player.sendMessage(Component.text("    • Find a Reparation Pedestal")
                .color(NamedTextColor.GRAY));
        player.sendMessage(Component.text("    • Use Reparation Shards")
                .color(NamedTextColor.GRAY));
        player.sendMessage(Component.text("    • Or use Energy Bottles")
                .color(NamedTextColor.GRAY));
        player.sendMessage(Component.empty());
        player.sendMessage(Component.text("▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬")
                .color(NamedTextColor.DARK_RED));
        player.sendMessage(Component.empty());
        
        // Sounds
        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 0.5f);
            player.playSound(player.getLocation(), Sound.BLOCK_GLASS_BREAK, 1.0f, 0.8f);
            player.playSound(player.getLocation(), Sound.ENTITY_WITHER_DEATH, 0.5f, 2.0f);
        }
        
        // Particles
        if (config.areParticlesEnabled()) {
            player.getWorld().spawnParticle(
                Particle.BLOCK,
                player.getLocation().add(0, 1, 0),
                50, 0.5, 0.5, 0.5, 0.1,
                Material.OBSIDIAN.createBlockData()
            );
        }
        
        // Remove common gem-related potion effects
        player.removePotionEffect(PotionEffectType.SPEED);
        player.removePotionEffect(PotionEffectType.JUMP_BOOST);
        player.removePotionEffect(PotionEffectType.STRENGTH);
        player.removePotionEffect(PotionEffectType.REGENERATION);
        
        // Clear all cooldowns
        cooldownHandler.clearAll();
        
        plugin.logInfo(player.getName() + "'s gem has BROKEN!");
    }
    
    /**
     * Called when the gem is repaired.
     */
    private void onGemRepaired() {
        // With feedback off, the repair gives no message, sound or particles.
        if (!config.shouldSendFeedback("gem.repaired")) {
            return;
        }
        
        player.sendMessage(Component.empty());
        player.sendMessage(Component.text("✦ Your gem has been repaired! ✦")
                .color(NamedTextColor.GREEN)
                .decorate(TextDecoration.BOLD));
        player.sendMessage(Component.text("Abilities are now available again.")
                .color(NamedTextColor.GRAY));
        player.sendMessage(Component.empty());
        
        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, 1.0f, 1.5f);
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.5f);
        }
        
        if (config.areParticlesEnabled()) {
            player.getWorld().spawnParticle(
                Particle.TOTEM_OF_UNDYING,
                player.getLocation().add(0, 1, 0),
                30, 0.5, 1.0, 0.5, 0.1
            );
        }
    }
    
    private long lastBrokenMessage = 0;
    
    /**
     * Shows the broken gem message periodically.
     */
    private void showBrokenMessage() {
        if (!config.shouldSendFeedback("gem.broken")) {
            return;
        }
        
        long now = System.currentTimeMillis();
        // Wall-clock limit of 30000 ms. Starting at 0 lets the first message through immediately.
        if (now - lastBrokenMessage < 30000) { // 30 second cooldown
            return;
        }
        lastBrokenMessage = now;
        
        player.sendMessage(Component.text("⚠ Your gem is BROKEN! Repair it at a Reparation Pedestal.")
                .color(NamedTextColor.RED));
    }
    
    // ==================== INPUT HANDLING ====================
    
    /**
     * Handles a left click.
     * Checks all requirements before calling gem-specific handlers.
     * @param isShift Whether shift is held
     */
    public final boolean handleLeftClick(boolean isShift) {
        // Checks run in a fixed order: broken, disabled world, toggle, offhand. Only the first
        // failing one reports to the player.
        if (!initialized || !player.isOnline()) {
            return false;
        }
        
        // Broken gems cannot activate abilities
        if (isGemBroken()) {
            // The broken check comes before the world check, so a broken gem in a disabled world
            // shows the broken error.
            showBrokenGemError();
            return false;
        }
        
        if (!checkCastRequirements()) {
            return false;
        }
        
        // Call gem-specific handler
        return isShift ? onShiftLeftClick() : onLeftClick();
    }
    
    /**
     * Handles a right click.
     * Checks all requirements before calling gem-specific handlers.
     * @param isShift Whether shift is held
     */
    public final boolean handleRightClick(boolean isShift) {
        // Mirrors handleLeftClick; keep both check sequences in step.
        if (!initialized || !player.isOnline()) {
            return false;
        }
        
        // Broken gems cannot activate abilities
        if (isGemBroken()) {
            showBrokenGemError();
            return false;
        }
        
        if (!checkCastRequirements()) {
            return false;
        }
        
        // Call gem-specific handler
        return isShift ? onShiftRightClick() : onRightClick();
    }
    
    /**
     * The disabled world, toggle and offhand checks that every cast makes, by click or by
     * /bliss use; only the first failing one reports to the player.
     * @return true when the cast may go ahead
     */
    public final boolean checkCastRequirements() {
        // Check if world is disabled
        if (isInDisabledWorld()) {
            if (config.shouldSendFeedback("general.disabled_world")) {
                player.sendMessage(config.getMessage("general.disabled_world"));
            }
            return false;
        }
        
        // Check if abilities are toggled off
        if (!areAbilitiesToggledOn()) {
            if (config.shouldSendFeedback("ability.toggle_off")) {
                player.sendMessage(Component.text("Abilities are toggled OFF! Use Shift+Q to enable.")
                        .color(NamedTextColor.RED));
            }
            return false;
        }
        
        // Check physical gem requirement (must be in offhand)
        if (!hasPhysicalGemInOffhand()) {
            if (config.shouldSendFeedback("misc.physical_gem_required")) {
                player.sendMessage(Component.text("You must hold your gem in your OFFHAND!")
                        .color(NamedTextColor.RED));
            }
            return false;
        }
        
        return true;
    }
    
    /**
     * Handles the player hitting an entity.
     * @param event The entity damage event
     */
    public final void handleHitEntity(@NotNull EntityDamageByEntityEvent event) {
        // Combat hooks skip the world, toggle and offhand checks that clicks enforce; only
        // initialization and broken state gate them.
        if (!initialized) return;
        
        if (isGemBroken()) {
            return;
        }
        
        onHitEntity(event);
    }
    
    /**
     * Handles being hit by entity.
     * @param event The entity damage event
     */
    public final void handleDamagedByEntity(@NotNull EntityDamageByEntityEvent event) {
        if (!initialized) return;
        
        if (isGemBroken()) {
            return;
        }
        
        onDamagedByEntity(event);
    }
    
    /**
     * Handles a projectile hit.
     * @param event The projectile hit event
     */
    public final void handleProjectileHit(@NotNull ProjectileHitEvent event) {
        if (!initialized) return;
        
        if (isGemBroken()) {
            return;
        }
        
        onProjectileHit(event);
    }
    
    /**
     * Shows the broken gem error message.
     */
    private void showBrokenGemError() {
        if (!config.shouldSendFeedback("gem.broken")) {
            return;
        }
        
        player.sendMessage(Component.text("✖ Your gem is BROKEN!")
                .color(NamedTextColor.DARK_RED)
                .decorate(TextDecoration.BOLD));
        player.sendMessage(Component.text("Repair it at a Reparation Pedestal to use abilities again.")
                .color(NamedTextColor.RED));
        
        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
        }
    }
    
    /**
     * Checks if the gem is broken.
     * 
     * @return true if gem is broken
     */
    protected boolean isGemBroken() {
        PlayerData data = getPlayerData();
        // Missing data counts as not broken, unlike areAbilitiesToggledOn, which treats missing
        // data as off.
        return data != null && data.isGemBroken();
    }
    
    /**
     * Checks if the player is in a world that has been disabled via config.
     * 
     * @return true if current world is disabled in config
     */
    protected boolean isInDisabledWorld() {
        String worldName = player.getWorld().getName();
        return config.isWorldDisabled(worldName);
    }
    
    /**
     * Checks if abilities are toggled on.
     * 
     * @return true if abilities are toggled on
     */
    protected boolean areAbilitiesToggledOn() {
        PlayerData data = getPlayerData();
        if (data == null) {
            return false;
        }
        return data.areAbilitiesToggledOn();
    }
    
    /**
     * Checks if player has physical gem in offhand.
     * 
     * @return true if physical gem is required and in offhand, or if mode doesn't require it
     */
    public boolean hasPhysicalGemInOffhand() {
        PlayerData data = getPlayerData();
        if (data == null) {
            // Missing data counts as having the gem, but tick and the click handlers still stop
            // earlier because the toggle check fails without data.
            return true;
        }
        
        if (data.isEngravedMode() || data.isClickMode()) {
            // Engraved and ClickMode always allow ability activation - no physical gem required
            return true;
        }
        
        // Physical Gem modes require gem in offhand
        ItemStack offhand = player.getInventory().getItemInOffHand();
        // An empty offhand fails before the PDC lookup.
        if (offhand.getType() == Material.AIR) {
            return false;
        }
        
        // Check if the offhand item is the correct gem type
        String itemGemType = PDCUtils.getString(offhand, "physical_gem");
        // Matches the enum constant name, such as "FIRE", ignoring case; the display name is not
        // accepted here.
        return itemGemType != null && itemGemType.equalsIgnoreCase(gemType.name());
    }
    
    // ==================== ABILITY MANAGEMENT ====================
    
    /**
     * Registers an ability.
     * @param ability The ability to register
     */
    protected void registerAbility(@NotNull Ability ability) {
        abilities.add(ability);
        // Keys are lowercased so getAbility lookups ignore case; a second ability with the same
        // name replaces the map entry but stays in the list.
        abilityMap.put(ability.getName().toLowerCase(), ability);
    }
    
    /**
     * Gets an ability by name.
     * @param name The ability name
     * @return The ability, or null if not found
     */
    @Nullable
    protected Ability getAbility(@NotNull String name) {
        return abilityMap.get(name.toLowerCase());
    }
    
    /**
     * Checks if an ability is unlocked based on gem tier.
     * @param abilityIndex The ability index (0-3)
     * @return true if ability is unlocked for current tier
     */
    protected boolean isAbilityUnlocked(int abilityIndex) {
        PlayerData data = getPlayerData();
        return data != null && data.isAbilityUnlocked(abilityIndex);
    }
    
    /**
     * Attempts to use an ability by name.
     * Checks cooldown, unlock status, and energy.
     * @param name The ability name
     * @return true if ability was activated
     */
    protected boolean tryUseAbility(@NotNull String name) {
        // Check if gem is broken
        if (isGemBroken()) {
            showBrokenGemError();
            return false;
        }
        
        // Check if abilities are enabled
        if (!abilitiesEnabled) {
            if (config.shouldSendFeedback("ability.not_enough_energy")) {
                player.sendMessage(config.getMessage("ability.not_enough_energy"));
            }
            return false;
        }
        
        Ability ability = getAbility(name);
        if (ability == null) {
            return false;
        }
        
        // Try to activate through ability's tryActivate (checks unlock and cooldown)
        return ability.tryActivate();
    }
    
    /**
     * Checks if on cooldown for an ability.
     * @param abilityName The ability name
     * @return true if on cooldown
     */
    protected boolean checkCooldown(@NotNull String abilityName) {
        if (cooldownHandler.isOnCooldown(abilityName)) {
            if (config.shouldSendFeedback("ability.on_cooldown")) {
                double remaining = cooldownHandler.getRemainingCooldown(abilityName);
                player.sendMessage(config.getMessage("ability.on_cooldown", 
                    "time", String.format("%.1f", remaining)));
            }
            return true;
        }
        return false;
    }
    
    /**
     * Sets a cooldown for an ability.
     * @param abilityName The ability name
     */
    protected void setCooldown(@NotNull String abilityName) {
        double cooldown = config.getGemCooldown(gemType, abilityName);
        cooldownHandler.setCooldown(abilityName, cooldown);
    }
    
    /**
     * Sets a cooldown with a custom duration.
     * @param abilityName The ability name
     * @param seconds The cooldown in seconds
     */
    protected void setCooldown(@NotNull String abilityName, double seconds) {
        cooldownHandler.setCooldown(abilityName, seconds);
    }
    
    // ==================== UTILITY METHODS ====================
    
    /**
     * Gets the player's data.
     * @return The player data
     */
    @Nullable
    protected PlayerData getPlayerData() {
        return plugin.getPlayerData(player);
    }
    
    /**
     * Gets the player's gem tier.
     * @return The gem tier
     */
    @NotNull
    protected GemTier getTier() {
        PlayerData data = getPlayerData();
        // Without data this defaults to APPRENTICE.
        return data != null ? data.getGemTier() : GemTier.APPRENTICE;
    }
    
    /**
     * Gets the current tier number.
     * @return The tier number
     */
    protected int getTierNumber() {
        return getTier().getTierNumber();
    }
    
    /**
     * Gets the damage multiplier to apply.
     * Broken gems deal no damage.
     * 
     * @return The combined multiplier (returns 0.0 if gem is broken)
     */
    protected double getDamageMultiplier() {
        // If gem is broken, multiplier is 0.0 (no damage)
        if (isGemBroken()) {
            // Zero is returned before data is read, so any damage scaled by it becomes nothing
            // while broken.
            return 0.0;
        }
        
        PlayerData data = getPlayerData();
        return data != null ? data.getCombinedMultiplier() : 1.0;
    }
    
    /**
     * Sends an ability used message.
     * @param abilityName The ability name
     */
    protected void sendAbilityMessage(@NotNull String abilityName) {
        if (config.shouldSendFeedback("ability.used")) {
            player.sendMessage(config.getMessage("ability.used", "ability", abilityName));
        }
    }
    
    /**
     * Checks if abilities can be activated (gem not broken, enabled).
     * @return true if abilities can be activated
     */
    protected boolean canUseAbilities() {
        return abilitiesEnabled && !isGemBroken();
    }
    
    /**
     * Checks if passives can activate (gem not broken, enabled).
     * @return true if passives can activate
     */
    protected boolean canUsePassives() {
        return passivesEnabled && !isGemBroken();
    }
    
    /**
     * Checks if admin bypass cooldown is active.
     * @return true if player bypasses cooldowns
     */
    protected boolean hasCooldownBypass() {
        return player.hasPermission("alberex.bypass.cooldown");
    }
    
    /**
     * Checks if admin bypass energy is active.
     * @return true if player bypasses energy requirements
     */
    protected boolean hasEnergyBypass() {
        return player.hasPermission("alberex.bypass.energy");
    }
    
    // ==================== GETTERS ====================
    
    @NotNull
    public Player getPlayer() {
        return player;
    }
    
    @NotNull
    public GemType getGemType() {
        return gemType;
    }
    
    @NotNull
    public CooldownHandler getCooldownHandler() {
        return cooldownHandler;
    }
    
    @NotNull
    public List<Ability> getAbilities() {
        // Returns a copy, so callers cannot change the registered list.
        return new ArrayList<>(abilities);
    }
    
    public boolean isInitialized() {
        return initialized;
    }
    
    public boolean arePassivesEnabled() {
        return passivesEnabled && !isGemBroken();
    }
    
    public boolean areAbilitiesEnabled() {
        return abilitiesEnabled && !isGemBroken();
    }
    
    // ==================== PUBLIC EVENT HANDLERS ====================
    
    /**
     * Public method to handle left click.
     * @return true if ability was activated
     */
    public boolean onLeftClickPublic() {
        return handleLeftClick(false);
    }
    
    /**
     * Public method to handle right click.
     * @return true if ability was activated
     */
    public boolean onRightClickPublic() {
        return handleRightClick(false);
    }
    
    /**
     * Public method to handle shift+left click.
     * @return true if ability was activated
     */
    public boolean onShiftLeftClickPublic() {
        return handleLeftClick(true);
    }
    
    /**
     * Public method to handle shift+right click.
     * @return true if ability was activated
     */
    public boolean onShiftRightClickPublic() {
        return handleRightClick(true);
    }
}
