package com.alberex.gems.impl;

import com.alberex.AlbeRex;
import com.alberex.gems.Gem;
import com.alberex.gems.GemType;
import com.alberex.gems.abilities.Ability;
import com.alberex.utils.ChargeBar;
import com.alberex.utils.LocationUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

/**
 * Flux Gem implementation - A mobile electrical bruiser.
 *
 * Innate Abilities:
 * - Flow State: Moving/fighting builds speed (up to 5 stacks)
 * - Tireless: Removes weakness, slowness, and hunger
 *
 * Charge Cycle:
 * - 0-3 seconds: Normal charge (0-100%)
 * - 3-5 seconds: Overcharge (100-200%)
 * - After 5 seconds: Charge stays at 200%
 * - 20% threshold: Below 20% charge causes "interrupted" - no effect
 *
 * Charged Abilities:
 * - Flashbang: Blind/confuse enemies in radius
 * - Flux Beam: Damaging electrical beam (scales with charge)
 * - Ground: Freeze enemy in place (longer at overcharge)
 * - Kinetic Burst: Radial knockback with sonic boom particles
 *
 * Controls:
 * - Right-Click: Start charging the selected ability
 * - Shift+Right-Click while charging: Cycle through abilities
 * - Right-Click Release: Execute ability at current charge level
 *
 * - Conduction: Teleport to copper or a lightning rod (Shift+Left-Click, 5s cooldown)
 * - Shocking Chance: 15% chance on arrow hit to stun target
 */
public class FluxGem extends Gem {

    private BukkitTask chargeTask;
    private boolean isCharging = false;
    private long chargeStartTime = 0;

    // Charge cycle selection
    private int selectedAbility = 0; // 0=Flashbang, 1=Flux Beam, 2=Ground, 3=Kinetic Burst
    private ChargeBar chargeBar;

    // Saved player XP state for restoration
    private float savedExp = 0;
    private int savedLevel = 0;
    private String chargeDisplayType;

    // Flow State tracking
    private int flowStateLevel = 0; // 0 to 5
    private long lastMoveTime = 0;
    private Location lastLocation = null;
    private int combatTicks = 0; // Passive checks until combat state expires

    // Conduction cooldown
    private long lastConductionTime = 0;

    // Charge constants
    private static final double CHARGE_TIME = 3.0; // Normal charge up to 3 seconds
    private static final double OVERCHARGE_TIME = 2.0; // Overcharge from 3-5 seconds (200% total)
    private static final double FLOW_STATE_DECAY_TIME = 2.0; // Seconds idle before Flow State resets
    private static final int MAX_FLOW_STATE = 5;

    // Shocking chance constants
    private static final double SHOCKING_CHANCE = 0.15; // 15%

    // Conduction range
    private static final double CONDUCTION_RANGE = 20.0;

    // Copper materials usable for conduction
    private static final Set<Material> COPPER_BLOCKS = Set.of(
            Material.COPPER_BLOCK,
            Material.EXPOSED_COPPER, Material.WEATHERED_COPPER, Material.OXIDIZED_COPPER,
            Material.CUT_COPPER, Material.EXPOSED_CUT_COPPER, Material.WEATHERED_CUT_COPPER, Material.OXIDIZED_CUT_COPPER,
            Material.WAXED_COPPER_BLOCK, Material.WAXED_EXPOSED_COPPER, Material.WAXED_WEATHERED_COPPER, Material.WAXED_OXIDIZED_COPPER,
            Material.LIGHTNING_ROD
    );

    public FluxGem(@NotNull AlbeRex plugin, @NotNull Player player) {
        super(plugin, player, GemType.FLUX);
    }

    @Override
    protected void onInitialize() {
        // Initialize location tracking
        lastLocation = player.getLocation();
        lastMoveTime = System.currentTimeMillis();

        // Get display type from config
        chargeDisplayType = config.getChargeDisplayType();

        // Initialize charge bar if using BOSS_BAR mode
        if ("BOSS_BAR".equals(chargeDisplayType)) {
            chargeBar = new ChargeBar(player);
        }

        // Apply Tireless effects immediately
        applyTirelessImmunity();
    }

    @Override
    protected void registerAbilities() {
        // Register abilities for the ability system
        registerAbility(new FlashbangAbility(this, config.getGemCooldown(GemType.FLUX, "flashbang")));
        registerAbility(new FluxBeamAbility(this, config.getGemCooldown(GemType.FLUX, "flux_beam")));
        registerAbility(new GroundAbility(this, config.getGemCooldown(GemType.FLUX, "ground")));
        registerAbility(new KineticBurstAbility(this, config.getGemCooldown(GemType.FLUX, "kinetic_burst")));
    }

    @Override
    protected void onPassiveTick() {
        // The passive work runs on every 5th tick, so the Flow State timing below counts in 5-tick
        // steps. The nested %20 check therefore fires on every 4th of these runs.
        if (tickCounter % 5 != 0) return; // Only check every 5 ticks

        // Update Flow State
        updateFlowState();

        // Apply Tireless immunity (check periodically)
        if (tickCounter % 20 == 0) {
            applyTirelessImmunity();
        }

        // Update charge visual if charging
        if (isCharging) {
            updateChargeVisual();
        }
    }

    // === FLOW STATE ===

    private void updateFlowState() {
        Location currentLoc = player.getLocation();
        long currentTime = System.currentTimeMillis();

        // Check if moving
        boolean isMoving = false;
        if (lastLocation != null) {
            double distance = LocationUtils.getHorizontalDistance(lastLocation, currentLoc);
            // Moving means more than 0.1 blocks horizontally since the last update, 5 ticks ago,
            // so purely vertical motion does not count.
            isMoving = distance > 0.1;
        }

        // Check combat state
        boolean inCombat = combatTicks > 0;
        if (combatTicks > 0) {
            // The counter drops once per Flow State update (every 5 ticks). The 60 set by the hit
            // handlers therefore keeps combat active for about 60 * 5 = 300 ticks, roughly 15 s.
            combatTicks--;
        }

        if (isMoving || inCombat) {
            // Reset decay timer and increase stack
            lastMoveTime = currentTime;
            // One stack is gained per qualifying update, so 0 to 5 stacks takes about 25 ticks.
            // The 40-tick potions are renewed on every qualifying update, at 5 stacks too.
            if (flowStateLevel < MAX_FLOW_STATE) {
                flowStateLevel++;
            }
            applyFlowStateEffects();
        } else {
            // Check if 2 seconds have passed without moving/combat
            double timeSinceMove = (currentTime - lastMoveTime) / 1000.0;
            // Decay needs more than 2 s since the last move or combat update. It drops the stacks
            // straight to 0, not one at a time.
            if (timeSinceMove > FLOW_STATE_DECAY_TIME && flowStateLevel > 0) {
                flowStateLevel = 0;
                removeFlowStateEffects();
            }
        }

        // The location is cloned so later add() calls on the player's location cannot shift this
        // baseline.
        lastLocation = currentLoc.clone();
    }

    private void applyFlowStateEffects() {
        if (flowStateLevel <= 0) return;

        // Stacks 1, 2 and 3+ map to amplifiers 0, 1 and 2, shown as Speed I, II and III.
        int speedLevel = Math.min(flowStateLevel - 1, 2); // Max Speed 3
        // Haste is applied only from stack 3. The amplifier is capped at 1, shown as Haste II.
        int hasteLevel = Math.min(flowStateLevel - 1, 1); // Max Haste 2 at level 3

        // Apply or refresh speed
        if (speedLevel >= 0) {
            player.addPotionEffect(new PotionEffect(
                    PotionEffectType.SPEED, 40, speedLevel, false, false, true));
        }

        // Haste at level 3+
        if (hasteLevel >= 0 && flowStateLevel >= 3) {
            player.addPotionEffect(new PotionEffect(
                    PotionEffectType.HASTE, 40, hasteLevel, false, false, true));
        }

        // Sparks at level 5 (Unstoppable Flow)
        if (flowStateLevel == MAX_FLOW_STATE && tickCounter % 10 == 0) {
            if (config.areParticlesEnabled()) {
                player.getWorld().spawnParticle(Particle.ELECTRIC_SPARK,
                        player.getLocation().add(0, 1, 0), 5, 0.3, 0.5, 0.3, 0.02);
            }
        }
    }

    private void removeFlowStateEffects() {
        // Speed and Haste will expire naturally, just stop refreshing
    }

    // === TIRELESS IMMUNITY ===

    private void applyTirelessImmunity() {
        // Remove any existing negative effects
        player.removePotionEffect(PotionEffectType.WEAKNESS);
        player.removePotionEffect(PotionEffectType.SLOWNESS);
        player.removePotionEffect(PotionEffectType.HUNGER);

        // Note: these are not blocked, only removed periodically
    }

    // === CHARGE VISUAL ===

    private void updateChargeVisual() {
        if (!isCharging) return;

        double elapsed = (System.currentTimeMillis() - chargeStartTime) / 1000.0;
        double chargePercent;
        boolean overcharged;

        // Both bounds are inclusive at the lower end: at exactly 3.0 s the charge reads 100% and
        // counts as overcharged, and from 5.0 s on it is pinned at 200%.
        if (elapsed >= CHARGE_TIME + OVERCHARGE_TIME) {
            // Past overcharge window - at max
            chargePercent = 200.0;
            overcharged = true;
        } else if (elapsed >= CHARGE_TIME) {
            // In overcharge phase
            double overchargeElapsed = elapsed - CHARGE_TIME;
            chargePercent = 100.0 + (overchargeElapsed / OVERCHARGE_TIME) * 100.0;
            overcharged = true;
        } else {
            // Normal charge phase
            chargePercent = (elapsed / CHARGE_TIME) * 100.0;
            overcharged = false;
        }

        // Update visual based on configured display type
        switch (chargeDisplayType) {
            case "BOSS_BAR" -> {
                if (chargeBar != null) {
                    chargeBar.update(chargePercent, overcharged);
                }
            }
            case "XP_BAR" -> updateXPBar(chargePercent, overcharged);
            case "ACTION_BAR" -> updateActionBar(chargePercent, overcharged);
        }

        // Charging sound and sparks at 100%
        if (chargePercent >= 100) {
            if (tickCounter % 10 == 0 && config.areSoundsEnabled()) {
                player.playSound(player.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 0.3f, 2.0f);
            }
            if (tickCounter % 5 == 0 && config.areParticlesEnabled()) {
                player.getWorld().spawnParticle(Particle.ELECTRIC_SPARK,
                        player.getLocation().add(0, 1, 0), 10, 0.5, 0.5, 0.5, 0.1);
            }
        }
    }

    private void updateXPBar(double chargePercent, boolean overcharged) {
        // Convert to 0-1 range for XP bar
        // For overcharge, we'll pulse the bar
        float xpProgress;
        if (chargePercent <= 100) {
            xpProgress = (float) (chargePercent / 100.0);
        } else {
            // Overcharge: pulse between 0.8 and 1.0
            xpProgress = 0.8f + (float) (Math.sin(System.currentTimeMillis() / 100.0) * 0.1 + 0.1);
        }

        // The result is clamped to [0, 0.999]. The level shows the whole charge percent (0 to
        // 200), so the player's real XP must be restored from savedExp and savedLevel afterwards.
        player.setExp(Math.min(0.999f, Math.max(0, xpProgress)));
        player.setLevel((int) chargePercent);
    }

    private void updateActionBar(double chargePercent, boolean overcharged) {
        Component message;

        if (overcharged) {
            message = Component.text("⚡ OVERCHARGED! " + (int) chargePercent + "% ⚡")
                    .color(NamedTextColor.GOLD);
        } else {
            message = Component.text("Charging: " + (int) chargePercent + "%")
                    .color(NamedTextColor.YELLOW);
        }

        player.sendActionBar(message);
    }

    // === INPUT HANDLING ===

    @Override
    protected boolean onLeftClick() {
        // Regular left-click does nothing; cycling is done with shift-right-click while charging
        return false;
    }

    @Override
    protected boolean onRightClick() {
        if (!canUseAbilities()) {
            player.sendMessage(config.getMessage("ability.not_enough_energy"));
            return false;
        }

        // Start charge
        if (isCharging) {
            // Already charging
            return true;
        }

        startCharging();
        return true;
    }

    @Override
    protected boolean onShiftLeftClick() {
        return tryConduction();
    }

    @Override
    protected boolean onShiftRightClick() {
        if (isCharging) {
            cycleAbility();
            return true;
        }
        return false;
    }

    /**
     * Starts charging the currently selected ability.
     */
    public void startCharging() {
        // If already charging, do nothing
        if (isCharging) {
            return;
        }

        isCharging = true;
        chargeStartTime = System.currentTimeMillis();

        // Save current XP
        if (config.shouldSaveXP() || "BOSS_BAR".equals(chargeDisplayType)) {
            savedExp = player.getExp();
            savedLevel = player.getLevel();
        }

        // Show boss bar if enabled
        if ("BOSS_BAR".equals(chargeDisplayType) && chargeBar != null) {
            chargeBar.show("Flux Ability");
        }

        // Charging sound
        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.5f, 1.5f);
        }

        // Start charge update task
        chargeTask = new BukkitRunnable() {
            @Override
            public void run() {
                // The task does no charge work itself. It only ends once the player logs off or
                // charging stops, and the visual updates come from onPassiveTick.
                if (!player.isOnline() || !isCharging) {
                    cancel();
                    return;
                }
                // Charge continues until released or cancelled
                // Visual is updated in updateChargeVisual()
            }
        }.runTaskTimer(plugin, 0L, 1L);

        plugin.debug(player.getName() + " started charging Flux ability");
    }

    // === CHARGE SELECTION SYSTEM (Click-to-Charge) ===

    /**
     * Starts charging a specific Flux ability by index.
     *
     * @param abilityIndex the ability index (0=Flashbang, 1=Flux Beam, 2=Ground, 3=Kinetic Burst)
     * @return true if charging started or was already running
     */
    public boolean startFluxChargeClickMode(int abilityIndex) {
        if (!canUseAbilities()) {
            player.sendMessage(config.getMessage("ability.not_enough_energy"));
            return false;
        }

        // If a charge is already running, the requested index is ignored and the existing
        // selection is kept.
        if (isCharging) {
            return true;
        }

        selectedAbility = abilityIndex;
        startCharging();

        String abilityName = switch (abilityIndex) {
            case 0 -> "Flashbang";
            case 1 -> "Flux Beam";
            case 2 -> "Ground";
            case 3 -> "Kinetic Burst";
            default -> "Unknown";
        };

        player.sendActionBar(Component.text("Charging: " + abilityName)
                .color(NamedTextColor.YELLOW));

        return true;
    }

    /**
     * Releases the charge and executes the selected ability at the current charge level.
     */
    public void releaseCharge() {
        if (!isCharging) {
            return;
        }

        double elapsed = (System.currentTimeMillis() - chargeStartTime) / 1000.0;
        boolean overcharged;
        double chargePercent;

        // Any release at or after 3.0 s counts as overcharged, even at exactly 100%. This matches
        // updateChargeVisual, so the bar's colour agrees with the result.
        if (elapsed >= CHARGE_TIME) {
            overcharged = true;
            double overchargeElapsed = elapsed - CHARGE_TIME;
            // The overcharge portion is capped at +100, so releasing after 5 s yields exactly
            // 200%. Example: 4.0 s gives 100 + (1.0 / 2.0) * 100 = 150%.
            chargePercent = 100.0 + Math.min(100.0, (overchargeElapsed / OVERCHARGE_TIME) * 100.0);
        } else {
            overcharged = false;
            chargePercent = (elapsed / CHARGE_TIME) * 100.0;
        }

        // Cancel charge task
        isCharging = false;
        if (chargeTask != null) {
            chargeTask.cancel();
            chargeTask = null;
        }

        // Hide boss bar and restore XP
        if ("BOSS_BAR".equals(chargeDisplayType) && chargeBar != null) {
            chargeBar.hide();
        } else if ("XP_BAR".equals(chargeDisplayType)) {
            player.setExp(savedExp);
            player.setLevel(savedLevel);
        }

        // Execute chosen ability at current charge level
        executeChargedAbility(chargePercent, overcharged);

        plugin.debug(player.getName() + " released charge at " + String.format("%.1f", chargePercent) + "%");
    }

    /**
     * Cancels the charge and notifies the player that it was interrupted.
     */
    private void cancelCharge() {
        if (!isCharging) {
            return;
        }

        isCharging = false;
        if (chargeTask != null) {
            chargeTask.cancel();
            chargeTask = null;
        }

        if ("BOSS_BAR".equals(chargeDisplayType) && chargeBar != null) {
            chargeBar.hide();
        } else if ("XP_BAR".equals(chargeDisplayType)) {
            player.setExp(savedExp);
            player.setLevel(savedLevel);
        }

        player.sendMessage(config.getMessage("ability.charge_interrupted"));

        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 0.5f, 1.0f);
        }
    }

    /**
     * Cancels the current charge.
     * Can be called externally for cleanup.
     */
    public void cancelChargePublic() {
        cancelCharge();
    }

    private void executeChargedAbility(double chargePercent, boolean overcharged) {
        // Check if charge was too low (< 20% is "interrupted")
        if (chargePercent < 20) {
            player.sendMessage(config.getMessage("ability.charge_interrupted"));
            return;
        }

        // Execute the selected ability
        switch (selectedAbility) {
            case 0 -> executeFlashbang(chargePercent, overcharged);
            case 1 -> executeFluxBeam(chargePercent, overcharged);
            case 2 -> executeGround(chargePercent, overcharged);
            case 3 -> executeKineticBurst(chargePercent, overcharged);
        }
    }

    public void cycleAbility() {
        // This wraps 3 back to 0 across the four charged abilities.
        selectedAbility = (selectedAbility + 1) % 4;

        String abilityName = switch (selectedAbility) {
            case 0 -> "Flashbang";
            case 1 -> "Flux Beam";
            case 2 -> "Ground";
            case 3 -> "Kinetic Burst";
            default -> "Unknown";
        };

        player.sendActionBar(Component.text("Selected: " + abilityName)
                .color(NamedTextColor.YELLOW));

        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
        }
    }

    // === CHARGED ABILITY IMPLEMENTATIONS ===

    /**
     * Flashbang - Blinds and confuses enemies.
     * Effect scales with charge level.
     */
    void executeFlashbang(double chargePercent, boolean overcharged) {
        if (checkCooldown("flashbang")) return;

        // Base radius 5, scales to 10 at full charge
        double radius = 5.0 + (chargePercent / 100.0) * 5.0;
        // This is measured in ticks: 40 + chargePercent * 0.6. Example: 100% gives 100 ticks (5
        // s); 200% gives 160, then *1.5 = 240 ticks.
        int duration = (int) (40 + (chargePercent / 100.0) * 60); // 2-5 seconds

        // Overcharge bonus
        if (overcharged) {
            radius *= 1.5;
            duration = (int) (duration * 1.5);
        }

        Location loc = player.getLocation().add(0, 1, 0);

        // Visual effects
        player.getWorld().spawnParticle(Particle.END_ROD, loc, 30, 0.5, 0.5, 0.5, 0.3);
        player.getWorld().spawnParticle(Particle.END_ROD, loc, 50, 2, 2, 2, 0.5);

        if (config.areSoundsEnabled()) {
            player.getWorld().playSound(loc, Sound.ENTITY_FIREWORK_ROCKET_BLAST, 2.0f, 0.5f);
        }

        // Affect nearby entities
        List<LivingEntity> targets = LocationUtils.getNearbyLivingEntities(loc, radius, player);

        for (LivingEntity target : targets) {
            // Check line of sight
            if (!LocationUtils.hasLineOfSight(player, target.getEyeLocation())) {
                continue;
            }

            // Apply blindness and confusion
            target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, duration, 0));
            target.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, duration, 0));

            // Small damage
            target.damage(2.0 * getDamageMultiplier(), player);
        }

        player.sendMessage(config.getMessage("flux.flashbang"));
        setCooldown("flashbang");
    }

    /**
     * Flux Beam - Damaging electrical beam.
     * Damage scales with charge level.
     */
    void executeFluxBeam(double chargePercent, boolean overcharged) {
        if (checkCooldown("flux_beam")) return;

        // Base damage 4, scales to 12 at full charge
        double maxDistance = 30.0;
        // Example: 50% charge gives 4 + 4 = 8 base damage, and 200% gives 20, before the damage
        // multiplier.
        double baseDamage = 4.0 + (chargePercent / 100.0) * 8.0;

        double damage = baseDamage * getDamageMultiplier();

        // Fire the beam
        Location eyeLocation = player.getEyeLocation();
        Vector direction = eyeLocation.getDirection();

        List<Location> beamPoints = new ArrayList<>();
        Set<LivingEntity> hitEntities = new HashSet<>();

        // The beam is sampled every 0.5 blocks up to 30 blocks. Each sample checks entities within
        // 1 block, and the set keeps any entity from being hit twice.
        for (double d = 0; d < maxDistance; d += 0.5) {
            Location point = eyeLocation.clone().add(direction.clone().multiply(d));
            beamPoints.add(point);

            // Check for solid blocks
            Block block = point.getBlock();
            // Water is checked separately so the beam continues through it.
            if (!block.isPassable() && block.getType() != Material.WATER) {
                break;
            }

            // Check for entities
            for (LivingEntity entity : LocationUtils.getNearbyLivingEntities(point, 1.0, player)) {
                if (hitEntities.contains(entity)) {
                    continue;
                }

                hitEntities.add(entity);
                entity.damage(damage, player);

                // Hit effect
                entity.getWorld().spawnParticle(Particle.ELECTRIC_SPARK,
                        entity.getLocation().add(0, 1, 0), 20, 0.3, 0.5, 0.3, 0.1);

                // Overcharge: pierce through all targets
                if (!overcharged) {
                    break;
                }
            }

            if (!overcharged && !hitEntities.isEmpty()) {
                break;
            }
        }

        // Draw beam
        for (Location point : beamPoints) {
            player.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, point, 3, 0.1, 0.1, 0.1, 0);
        }

        if (config.areSoundsEnabled()) {
            player.getWorld().playSound(eyeLocation, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.5f, 2.0f);
        }

        player.sendMessage(config.getMessage("flux.flux_beam"));
        setCooldown("flux_beam");
    }

    /**
     * Ground - Freezes the targeted enemy in place.
     * Duration scales with charge level.
     */
    void executeGround(double chargePercent, boolean overcharged) {
        // Tier check - requires tier 2
        if (!isAbilityUnlocked(2)) {
            player.sendMessage(config.getMessageNoPrefix("ability.tier_required", "tier", 2));
            return;
        }

        if (checkCooldown("ground")) return;

        LivingEntity target = LocationUtils.getTargetEntity(player, 15.0);

        if (target == null) {
            player.sendMessage(config.getMessageNoPrefix("ability.no_target"));
            return;
        }

        // Duration: 2-5 seconds, +50% at overcharge
        int duration = (int) (40 + (chargePercent / 100.0) * 60);
        if (overcharged) {
            duration = (int) (duration * 1.5);
        }

        // Apply freeze effect (slowness, plus jump blocking at overcharge)
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, duration, 255, false, false, true));
        if (overcharged) {
            // At overcharge, Jump Boost amplifier 128 is added as well, with its icon hidden.
            target.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, duration, 128, false, false, false));
        }

        // Ice particles
        target.getWorld().spawnParticle(Particle.SNOWFLAKE,
                target.getLocation().add(0, 1, 0), 30, 0.5, 1.0, 0.5, 0.05);

        // Connection line
        Location start = player.getLocation().add(0, 1, 0);
        Location end = target.getLocation().add(0, 1, 0);
        drawLightningBetween(start, end);

        if (config.areSoundsEnabled()) {
            player.getWorld().playSound(target.getLocation(), Sound.BLOCK_GLASS_BREAK, 1.0f, 0.5f);
        }

        player.sendMessage(config.getMessage("flux.ground"));
        setCooldown("ground");
    }

    /**
     * Kinetic Burst - Radial knockback blast with sonic boom particles.
     * Effect scales with charge level.
     */
    void executeKineticBurst(double chargePercent, boolean overcharged) {
        if (checkCooldown("kinetic_burst")) return;

        // Base radius 4, knockback 1.0, scales with charge
        double radius = 4.0 + (chargePercent / 100.0) * 4.0;
        double knockbackStrength = 1.0 + (chargePercent / 100.0) * 1.5;

        // Overcharge bonus
        if (overcharged) {
            radius *= 1.3;
            knockbackStrength *= 1.5;
        }

        Location center = player.getLocation();

        // Expanding rings of sonic boom particles
        for (int i = 1; i <= 3; i++) {
            final int ring = i;
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                for (Location loc : LocationUtils.getCircleLocations(center, ring * 2, 20)) {
                    player.getWorld().spawnParticle(Particle.SONIC_BOOM, loc, 1, 0, 0, 0, 0);
                }
            }, (i - 1) * 2L);
        }

        if (config.areSoundsEnabled()) {
            player.getWorld().playSound(center, Sound.ENTITY_WARDEN_SONIC_BOOM, 1.0f, 1.5f);
        }

        // Apply knockback
        List<LivingEntity> targets = LocationUtils.getNearbyLivingEntities(center, radius, player);

        for (LivingEntity target : targets) {
            Vector knockback = target.getLocation().toVector()
                    .subtract(center.toVector())
                    .normalize()
                    .multiply(knockbackStrength)
                    .setY(0.5);

            target.setVelocity(knockback);

            // Small damage
            target.damage(3.0 * getDamageMultiplier(), player);
        }

        player.sendMessage(config.getMessage("flux.kinetic_burst"));
        setCooldown("kinetic_burst");
    }

    // === CONDUCTION ===

    private boolean tryConduction() {
        if (!player.isSneaking()) {
            return false;
        }

        // Conduction has a cooldown
        long cooldown = 5000; // 5 seconds
        if (System.currentTimeMillis() - lastConductionTime < cooldown) {
            return false;
        }

        // Find target block - check if looking at copper
        Block targetBlock = LocationUtils.getTargetBlock(player, CONDUCTION_RANGE);
        // The first lookup is retried with a block ray trace when it misses or hits a non-copper
        // block. Failing both, the ability returns false and no cooldown is started.
        if (targetBlock == null || !COPPER_BLOCKS.contains(targetBlock.getType())) {
            // Fall back to a block ray trace
            RayTraceResult result = player.rayTraceBlocks(CONDUCTION_RANGE);
            if (result != null && result.getHitBlock() != null) {
                Block hit = result.getHitBlock();
                if (COPPER_BLOCKS.contains(hit.getType())) {
                    targetBlock = hit;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        // Teleport to target
        Location teleportLoc = LocationUtils.getSafeLocation(LocationUtils.getBlockTop(targetBlock.getLocation()));
        // The fallback stands the player on the centre of the block's top face.
        if (teleportLoc == null) {
            teleportLoc = targetBlock.getLocation().add(0.5, 1, 0.5);
        }

        // Keep view direction
        teleportLoc.setYaw(player.getLocation().getYaw());
        teleportLoc.setPitch(player.getLocation().getPitch());

        // Connection particles before teleport
        Location startLoc = player.getLocation();
        // startLoc.add mutates the location from this single getLocation call, not the player.
        drawLightningBetween(startLoc.add(0, 1, 0), teleportLoc.clone().add(0, 1, 0));

        player.teleport(teleportLoc);

        // Arrival effects
        if (config.areSoundsEnabled()) {
            player.getWorld().playSound(teleportLoc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.5f, 1.5f);
        }

        if (config.areParticlesEnabled()) {
            player.getWorld().spawnParticle(Particle.ELECTRIC_SPARK,
                    teleportLoc.add(0, 1, 0), 30, 0.5, 1.0, 0.5, 0.1);
        }

        player.sendMessage(config.getMessage("flux.conduction"));
        // The cooldown is stamped only after a successful teleport, so failed attempts can be
        // retried at once.
        lastConductionTime = System.currentTimeMillis();
        return true;
    }

    private void drawLightningBetween(Location start, Location end) {
        List<Location> points = LocationUtils.getLineLocations(start, end, 0.3);
        for (Location point : points) {
            // Add some randomness for lightning effect
            double offsetX = (Math.random() - 0.5) * 0.3;
            double offsetY = (Math.random() - 0.5) * 0.3;
            double offsetZ = (Math.random() - 0.5) * 0.3;
            point.add(offsetX, offsetY, offsetZ);
            player.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, point, 1, 0, 0, 0, 0);
        }
    }

    // === EVENT HANDLERS ===

    @Override
    protected void onHitEntity(@NotNull EntityDamageByEntityEvent event) {
        // Track combat for Flow State
        combatTicks = 60;
    }

    @Override
    protected void onDamagedByEntity(@NotNull EntityDamageByEntityEvent event) {
        // Interrupt charging if damaged while charging
        if (isCharging && event.getFinalDamage() > 1.0) {
            cancelCharge();
        }

        // Track combat for Flow State
        combatTicks = 60;
    }

    @Override
    protected void onProjectileHit(@NotNull ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof Arrow)) return;

        if (event.getHitEntity() instanceof LivingEntity target) {
            // Shocking chance on bow hit
            if (Math.random() < SHOCKING_CHANCE) {
                applyShockingStun(target);
            }
        }
    }

    private void applyShockingStun(LivingEntity target) {
        // 1 second of Slowness 255 (full immobilization)
        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 20, 255, false, false, true));

        if (config.areParticlesEnabled()) {
            target.getWorld().spawnParticle(Particle.ELECTRIC_SPARK,
                    target.getLocation().add(0, 1, 0), 15, 0.3, 0.5, 0.3, 0.05);
        }

        if (config.areSoundsEnabled()) {
            target.getWorld().playSound(target.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_DEPLETE, 0.5f, 2.0f);
        }

        player.sendMessage(config.getMessage("flux.shocking_chance"));
    }

    // === CLEANUP ===

    @Override
    protected void onCleanup() {
        // Remembered before the flag is cleared so XP is only restored when a charge was in
        // progress.
        boolean wasCharging = isCharging;

        // Cancel any ongoing charge
        if (chargeTask != null) {
            chargeTask.cancel();
            chargeTask = null;
        }

        isCharging = false;

        // Restore XP if needed
        if ("BOSS_BAR".equals(chargeDisplayType) && chargeBar != null) {
            chargeBar.hide();
        } else if (wasCharging && "XP_BAR".equals(chargeDisplayType)) {
            player.setExp(savedExp);
            player.setLevel(savedLevel);
        }

        // Reset Flow State
        flowStateLevel = 0;
    }

    // === PUBLIC API ===

    /**
     * Call this when the player releases right-click.
     */
    public void onRightClickRelease() {
        if (isCharging) {
            releaseCharge();
        }
    }

    public boolean isCharging() {
        return isCharging;
    }

    public double getChargePercent() {
        // This matches the curve in updateChargeVisual and is capped at 200%.
        if (!isCharging) return 0;
        double elapsed = (System.currentTimeMillis() - chargeStartTime) / 1000.0;
        if (elapsed >= CHARGE_TIME + OVERCHARGE_TIME) {
            return 200.0;
        } else if (elapsed >= CHARGE_TIME) {
            double overchargeElapsed = elapsed - CHARGE_TIME;
            return 100.0 + (overchargeElapsed / OVERCHARGE_TIME) * 100.0;
        } else {
            return (elapsed / CHARGE_TIME) * 100.0;
        }
    }

    public int getFlowStateLevel() {
        return flowStateLevel;
    }

    public int getSelectedAbility() {
        return selectedAbility;
    }

    // === ABILITY INNER CLASSES (for Ability system) ===

    private static class FlashbangAbility extends Ability {
        public FlashbangAbility(FluxGem gem, double cooldownSeconds) {
            super(gem, "Flashbang", "Blinds and confuses nearby enemies", 1, false, cooldownSeconds);
        }

        @Override
        protected boolean onActivate() {
            // Activation through the Ability system does nothing. The real effect and cooldown
            // come from the charge release path, and these objects mainly carry name, tier and
            // cooldown.
            return true; // Handled by charge system
        }

        @Override
        protected void onDeactivate() {
        }

        @Override
        protected void onTick() {
        }
    }

    private static class FluxBeamAbility extends Ability {
        public FluxBeamAbility(FluxGem gem, double cooldownSeconds) {
            super(gem, "Flux Beam", "Fires a damaging electrical beam", 1, false, cooldownSeconds);
        }

        @Override
        protected boolean onActivate() {
            return true; // Handled by charge system
        }

        @Override
        protected void onDeactivate() {
        }

        @Override
        protected void onTick() {
        }
    }

    private static class GroundAbility extends Ability {
        public GroundAbility(FluxGem gem, double cooldownSeconds) {
            // This is the only Flux ability registered with tier 2, matching the check in
            // executeGround.
            super(gem, "Ground", "Freezes an enemy in place", 2, false, cooldownSeconds);
        }

        @Override
        protected boolean onActivate() {
            return true; // Handled by charge system
        }

        @Override
        protected void onDeactivate() {
        }

        @Override
        protected void onTick() {
        }
    }

    private static class KineticBurstAbility extends Ability {
        public KineticBurstAbility(FluxGem gem, double cooldownSeconds) {
            super(gem, "Kinetic Burst", "Radial knockback blast", 1, false, cooldownSeconds);
        }

        @Override
        protected boolean onActivate() {
            return true; // Handled by charge system
        }

        @Override
        protected void onDeactivate() {
        }

        @Override
        protected void onTick() {
        }
    }
}
