package com.alberex.gems.impl;

import com.alberex.AlbeRex;
import com.alberex.gems.Gem;
import com.alberex.gems.GemType;
import com.alberex.gems.abilities.Ability;
import com.alberex.utils.LocationUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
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
 * Speed Gem - Swift and powerful.
 * 
 * Passive:
 * - Swift: Constant speed effect
 * - Quick reflexes: Haste boost
 * - Momentum: Gets faster when moving continuously
 * 
 * Click:
 * - Left click: Fast lightning strike at target location
 * - Right click: Instant short-range dash
 * - Shift + Left: Time slow aura (Tier 3+)
 * - Shift + Right: Speed burst (massive temporary speed)
 */
public class SpeedGem extends Gem {

    // Momentum tracking
    private int momentumLevel = 0;
    private int momentumTicks = 0;
    private Location lastLocation;
    private static final int MAX_MOMENTUM = 5;
    private static final int MOMENTUM_GAIN_INTERVAL = 40; // 2 seconds
    private static final double MOMENTUM_DECAY_DISTANCE = 1.0; // movement below this lets momentum decay

    // Speed boost state
    private boolean speedBoostActive = false;
    private BukkitTask speedBoostTask;

    // Time slow state
    private boolean timeSlowActive = false;
    private BukkitTask timeSlowTask;
    private final Set<UUID> slowedEntities = new HashSet<>();

    // Dash cooldown and charge system
    private long lastDashTime = 0;
    private int dashCharges = 2; // Max dash charges
    private long dashRechargeStart = 0; // When charge recharge started
    private static final long DASH_RECHARGE_TIME = 3000; // 3 seconds per charge

    // Constants
    private static final int SPEED_BOOST_DURATION = 100;
    private static final int SPEED_BOOST_LEVEL = 3;
    private static final double DASH_DISTANCE = 8.0;
    private static final double LIGHTNING_DAMAGE = 8.0;
    private static final double TIME_SLOW_RADIUS = 10.0;
    private static final int TIME_SLOW_DURATION = 100;

    /**
     * Creates a new Speed Gem for a player.
     *
     * @param plugin The plugin instance
     * @param player The owning player
     */
    public SpeedGem(@NotNull AlbeRex plugin, @NotNull Player player) {
        super(plugin, player, GemType.SPEED);
    }

    @Override
    protected void onInitialize() {
        // Initialize last location for momentum tracking
        lastLocation = player.getLocation();
        // Both dash charges are refilled on initialize; the hard-coded 2 also serves as the cap in
        // updateDashCharges and executeDash.
        dashCharges = 2; // Full charges on initialize
        
        // Give initial speed effect
        applySwiftPassive();
    }

    @Override
    protected void registerAbilities() {
        // Get cooldowns from config
        double lightningCooldown = config.getGemCooldown(GemType.SPEED, "lightning_strike");
        double speedBoostCooldown = config.getGemCooldown(GemType.SPEED, "speed_boost");
        double timeSlowCooldown = config.getGemCooldown(GemType.SPEED, "time_slow");

        registerAbility(new LightningStrikeAbility(this, lightningCooldown));
        registerAbility(new SpeedBoostAbility(this, speedBoostCooldown));
        registerAbility(new DashAbility(this)); // Dash has its own charge system
        registerAbility(new TimeSlowAbility(this, timeSlowCooldown));
    }

    @Override
    protected void onPassiveTick() {
        // Apply persistent Swift effect (longer duration for passive)
        if (tickCounter % 60 == 0) { // Every 3 seconds
            applySwiftPassive();
        }

        // Apply quick reflexes
        if (tickCounter % 100 == 0) { // Every 5 seconds
            applyQuickReflexes();
        }

        // Update momentum
        updateMomentum();

        // Recharge dash charges
        updateDashCharges();

        // Spawn speed particles when boosted
        if (speedBoostActive && tickCounter % 3 == 0) {
            spawnSpeedParticles();
        }

        // Tick time slow effect
        if (timeSlowActive) {
            tickTimeSlow();
        }
    }

    /**
     * Applies the Swift passive effect.
     * Scales with gem tier.
     */
    private void applySwiftPassive() {
        if (!canUsePassives()) {
            return;
        }

        // Amplifier is zero-based, so tier 1 gives amplifier 0 (Speed I). The 200-tick duration
        // outlasts the 60-tick refresh, so the effect never lapses while passives are usable.
        int speedLevel = getTierNumber() - 1; // Tier 1 = Speed I
        player.addPotionEffect(new PotionEffect(
            PotionEffectType.SPEED,
            200, // 10 seconds
            speedLevel,
            false,
            false,
            true
        ));
    }

    /**
     * Applies the Quick Reflexes passive effect.
     */
    private void applyQuickReflexes() {
        if (!canUsePassives()) {
            return;
        }

        // Only applied when the player has an attack speed attribute
        AttributeInstance attackSpeed = player.getAttribute(Attribute.ATTACK_SPEED);
        if (attackSpeed != null) {
            // Applied as a Haste effect scaled by tier
            player.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, 200, getTierNumber() - 1, false, false, true));
        }
    }

    /**
     * Updates momentum based on movement.
     */
    private void updateMomentum() {
        if (!canUsePassives()) {
            momentumLevel = 0;
            return;
        }

        Location currentLoc = player.getLocation();
        
        if (lastLocation != null) {
            double distance = LocationUtils.getHorizontalDistance(lastLocation, currentLoc);
            
            if (player.isSprinting() && distance > 0.1) {
                // Moving and sprinting - gain momentum
                momentumTicks++;
                
                // One level is gained every MOMENTUM_GAIN_INTERVAL (40) sprinting ticks, capped at
                // MAX_MOMENTUM. Reaching level 5 therefore takes 5 x 40 = 200 ticks of continuous
                // sprinting.
                if (momentumTicks >= MOMENTUM_GAIN_INTERVAL && momentumLevel < MAX_MOMENTUM) {
                    momentumLevel++;
                    momentumTicks = 0;
                    applyMomentumBonus();
                    
                    if (config.areSoundsEnabled()) {
                        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 
                            0.5f, 1.0f + (momentumLevel * 0.1f));
                    }
                } else if (momentumTicks >= MOMENTUM_GAIN_INTERVAL) {
                    // At MAX_MOMENTUM the 100-tick bonus is renewed each interval while the sprint
                    // goes on, so it does not run out.
                    momentumTicks = 0;
                    applyMomentumBonus();
                }
            } else if (distance < MOMENTUM_DECAY_DISTANCE && momentumLevel > 0) {
                // Not moving - decay momentum slowly
                if (tickCounter % 40 == 0) { // Every 2 seconds
                    momentumLevel--;
                    momentumTicks = 0;
                }
            }
        }
        
        // Stored as a clone so that later changes to the returned location cannot move the
        // reference point used for the next distance check.
        lastLocation = currentLoc.clone();

        // Visual particles at max momentum
        if (momentumLevel == MAX_MOMENTUM && tickCounter % 5 == 0 && config.areParticlesEnabled()) {
            player.getWorld().spawnParticle(Particle.ELECTRIC_SPARK,
                player.getLocation().add(0, 0.5, 0), 3, 0.2, 0.1, 0.2, 0.1);
        }
    }

    /**
     * Applies momentum bonus (stacked speed effect).
     */
    private void applyMomentumBonus() {
        if (momentumLevel > 0) {
            player.addPotionEffect(new PotionEffect(
                PotionEffectType.SPEED,
                100, // 5 seconds
                getTierNumber() - 1 + momentumLevel, // Base + momentum bonus
                false,
                false,
                false
            ));
        }
    }

    /**
     * Updates dash charge recharge.
     */
    private void updateDashCharges() {
        if (dashCharges >= 2) {
            return; // Already full
        }

        long currentTime = System.currentTimeMillis();
        
        // Start recharge timer if not running
        if (dashRechargeStart == 0) {
            // The first tick with a missing charge only starts the timer, so a charge comes back
            // no sooner than DASH_RECHARGE_TIME after this tick.
            dashRechargeStart = currentTime;
            return;
        }
        
        // Check if recharge time has passed
        if (currentTime - dashRechargeStart >= DASH_RECHARGE_TIME) {
            dashCharges = Math.min(2, dashCharges + 1);
            // Restart the timer only while charges are still missing; at full charges it is reset
            // to 0 so that the next dash starts a fresh 3 second wait.
            dashRechargeStart = dashCharges < 2 ? currentTime : 0;
            
            if (config.areSoundsEnabled()) {
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 
                    0.5f, 1.5f);
            }
            
            player.sendActionBar(Component.text("Dash charges: " + dashCharges + "/2")
                .color(NamedTextColor.AQUA));
        }
    }

    /**
     * Spawns speed particles around the player.
     */
    private void spawnSpeedParticles() {
        if (!config.areParticlesEnabled()) return;
        
        player.getWorld().spawnParticle(Particle.CLOUD,
            player.getLocation().add(0, 0.5, 0),
            3, 0.2, 0.2, 0.2, 0.05);
    }

    @Override
    protected boolean onLeftClick() {
        return executeLightningStrike();
    }

    @Override
    protected boolean onRightClick() {
        return executeDash();
    }

    @Override
    protected boolean onShiftLeftClick() {
        return executeTimeSlow();
    }

    @Override
    protected boolean onShiftRightClick() {
        return executeSpeedBoost();
    }

    /**
     * Executes Lightning Strike ability.
     * Strikes a location with lightning.
     * 
     * @return true if successful
     */
    private boolean executeLightningStrike() {
        // A true result from checkCooldown means the ability is still cooling down.
        if (checkCooldown("lightning_strike")) return false;

        // Find target location
        Location targetLoc = null;
        
        // Target the block being looked at first
        RayTraceResult blockResult = 
            player.rayTraceBlocks(30.0);
        if (blockResult != null && blockResult.getHitBlock() != null) {
            // Offset to the block centre, one block up, so the strike lands on top of the targeted
            // block.
            targetLoc = blockResult.getHitBlock().getLocation().add(0.5, 1, 0.5);
        }
        
        // If entity in the way, target that
        LivingEntity targetEntity = LocationUtils.getTargetEntity(player, 30.0);
        // An entity found within 30 blocks overrides the block hit, even if the block is nearer.
        if (targetEntity != null) {
            targetLoc = targetEntity.getLocation();
        }
        
        // Fallback to looking direction
        if (targetLoc == null) {
            targetLoc = player.getLocation().add(
                player.getLocation().getDirection().multiply(10));
        }

        // Warning particles
        if (config.areParticlesEnabled()) {
            player.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, 
                targetLoc.clone().add(0, 5, 0), 30, 0.5, 2, 0.5, 0.1);
        }

        // Delayed strike
        final Location finalStrikeLoc = targetLoc;
        // The strike location is fixed now, but damage is dealt 10 ticks later, so targets can
        // move out of the 3-block radius during the warning.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // Strike lightning
            player.getWorld().strikeLightningEffect(finalStrikeLoc);

            // Damage nearby entities
            List<LivingEntity> nearby = LocationUtils.getNearbyLivingEntities(finalStrikeLoc, 3.0, player);
            for (LivingEntity entity : nearby) {
                double damage = LIGHTNING_DAMAGE * getDamageMultiplier();
                
                // Extra damage near the center
                if (entity.getLocation().distance(finalStrikeLoc) < 1.0) {
                    damage *= 1.5;
                }
                
                entity.damage(damage, player);
                entity.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 20, 2, false, false, true));
            }

            // Visual effects
            if (config.areParticlesEnabled()) {
                player.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, 
                    finalStrikeLoc, 50, 1, 1, 1, 0.2);
            }
        }, 10L); // 0.5 second delay

        // Sound
        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.5f, 1.5f);
        }

        player.sendMessage(config.getMessage("speed.lightning_strike"));
        
        // Set cooldown
        setCooldown("lightning_strike");

        return true;
    }

    /**
     * Executes Speed Burst ability.
     * Gives massive speed boost regardless of momentum.
     * 
     * @return true if successful
     */
    private boolean executeSpeedBoost() {
        // A burst already in progress blocks reactivation until the scheduled end resets the flag.
        if (speedBoostActive) return false;
        if (checkCooldown("speed_boost")) return false;

        speedBoostActive = true;

        // Calculate duration and level based on tier
        int duration = SPEED_BOOST_DURATION + (getTierNumber() * 20);
        int level = SPEED_BOOST_LEVEL + (getTierNumber() - 1);

        // Apply speed and jump boost
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, duration, level, false, true, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, duration, 1, false, false, true));

        // Visual effects
        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.ENTITY_ILLUSIONER_PREPARE_MIRROR, 1.0f, 1.5f);
        }

        if (config.areParticlesEnabled()) {
            player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation().add(0, 1, 0), 30, 0.5, 0.5, 0.5, 0.2);
        }

        player.sendMessage(config.getMessage("speed.speed_boost"));

        // Schedule end
        speedBoostTask = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            speedBoostActive = false;
            // The cooldown starts only when the burst ends, not when it is activated. Cancelling
            // the task in onCleanup skips this call.
            setCooldown("speed_boost");

            // End effect
            if (config.areSoundsEnabled()) {
                player.playSound(player.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 0.5f, 1.0f);
            }
        }, duration);

        return true;
    }

    /**
     * Executes Dash ability.
     * Instant short-range teleport in looked direction.
     * Uses charge system: 2 max charges, recharge over time.
     * 
     * @return true if successful
     */
    private boolean executeDash() {
        if (!isAbilityUnlocked(2)) {
            player.sendMessage(config.getMessageNoPrefix("ability.tier_required", "tier", 2));
            return false;
        }
        if (dashCharges <= 0) {
            player.sendMessage(config.getMessageNoPrefix("ability.no_charges"));
            return false;
        }

        dashCharges--;
        // Starting the timer only when it is idle means a second dash during a running recharge
        // does not reset progress on the charge already recharging.
        if (dashRechargeStart == 0) {
            dashRechargeStart = System.currentTimeMillis();
        }
        lastDashTime = System.currentTimeMillis();

        Vector direction = player.getLocation().getDirection().normalize();
        double distance = DASH_DISTANCE + getTierNumber(); // Scale with tier

        Location startLoc = player.getLocation();
        Location endLoc = startLoc.clone();

        // Check for obstacles
        for (double d = 0.5; d <= distance; d += 0.5) {
            Location checkLoc = startLoc.clone().add(direction.clone().multiply(d));
            if (!checkLoc.getBlock().isPassable()) {
                break; // Hit a wall
            }
            endLoc = checkLoc;
        }

        // Find safe landing spot
        Location safeEnd = LocationUtils.getSafeLocation(endLoc);
        if (safeEnd == null) {
            safeEnd = endLoc; // Use whatever we have
        }

        // Preserve looking direction
        safeEnd.setYaw(startLoc.getYaw());
        safeEnd.setPitch(startLoc.getPitch());

        // Visual trail
        if (config.areParticlesEnabled()) {
            // startLoc.add changes startLoc itself, so from here on startLoc is 1 block higher;
            // the start sound below plays at that raised point.
            List<Location> trail = LocationUtils.getLineLocations(startLoc.add(0, 1, 0), safeEnd.clone().add(0, 1, 0), 0.3);
            for (Location loc : trail) {
                player.getWorld().spawnParticle(Particle.CLOUD, loc, 2, 0.1, 0.1, 0.1, 0);
            }
        }

        // Teleport
        player.teleport(safeEnd);
        // A short damage immunity window after the teleport.
        player.setNoDamageTicks(10);

        // Impact effect
        if (config.areParticlesEnabled()) {
            // safeEnd.add changes the location that was already used for the teleport, so the end
            // sound below plays 1 block above the landing spot.
            player.getWorld().spawnParticle(Particle.CLOUD, safeEnd.add(0, 1, 0), 15, 0.3, 0.5, 0.3, 0.1);
        }

        // Sound
        if (config.areSoundsEnabled()) {
            player.playSound(startLoc, Sound.ENTITY_ENDERMAN_TELEPORT, 0.5f, 1.5f);
            player.playSound(safeEnd, Sound.ENTITY_ENDERMAN_TELEPORT, 0.5f, 1.2f);
        }

        player.sendMessage(config.getMessage("speed.dash"));
        player.sendActionBar(Component.text("Dash charges: " + dashCharges + "/2")
            .color(NamedTextColor.AQUA));

        return true;
    }

    /**
     * Executes Time Slow ability.
     * Creates an aura that slows nearby enemies dramatically.
     * 
     * @return true if successful
     */
    private boolean executeTimeSlow() {
        // Require tier 3+
        if (!isAbilityUnlocked(3)) {
            player.sendMessage(config.getMessageNoPrefix("ability.tier_required", "tier", 3));
            return false;
        }

        if (timeSlowActive) return false;
        if (checkCooldown("time_slow")) return false;

        timeSlowActive = true;
        // Cleared at the start so that effect removal in endTimeSlow covers only entities from
        // this activation.
        slowedEntities.clear();

        // Sound
        if (config.areSoundsEnabled()) {
            player.getWorld().playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 0.5f);
        }

        // Visual - expanding ring
        if (config.areParticlesEnabled()) {
            for (int i = 0; i < 3; i++) {
                final int ring = i;
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    // Each ring is 2 blocks smaller and 3 ticks later (radius 10, 8, 6 at 0, 3 and
                    // 6 ticks), centred on where the player is when the ring fires.
                    List<Location> circle = LocationUtils.getCircleLocations(player.getLocation(), TIME_SLOW_RADIUS - (ring * 2), 20);
                    for (Location loc : circle) {
                        player.getWorld().spawnParticle(Particle.END_ROD, loc.add(0, 0.5, 0), 1, 0, 0.5, 0, 0.02);
                    }
                }, ring * 3L);
            }
        }

        player.sendMessage(config.getMessage("speed.time_slow"));

        // Slow effect ticker - mutable state must be captured as array/final locals
        final int[] ticks = {0};
        timeSlowTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Checked before doing any work, so the tick that reaches TIME_SLOW_DURATION (100)
                // only cleans up; slowing happens on ticks 0 to 99. endTimeSlow already cancels
                // timeSlowTask, and cancel() here also stops this runnable.
                if (!player.isOnline() || ticks[0] >= TIME_SLOW_DURATION) {
                    endTimeSlow();
                    cancel();
                    return;
                }

                // Slow nearby entities
                List<LivingEntity> nearby = LocationUtils.getNearbyLivingEntities(player.getLocation(), TIME_SLOW_RADIUS, player);
                for (LivingEntity entity : nearby) {
                    UUID entityId = entity.getUniqueId();
                    slowedEntities.add(entityId);

                    // Apply strong slow
                    entity.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 5, 3, false, false, false));
                    entity.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, 5, 2, false, false, false));

                    // Particle on slowed entities
                    if (config.areParticlesEnabled() && ticks[0] % 5 == 0) {
                        entity.getWorld().spawnParticle(Particle.END_ROD, entity.getLocation().add(0, 1, 0),
                            3, 0.3, 0.5, 0.3, 0.01);
                    }
                }

                // Stop tracking entities that are gone, in another world than the player, or left
                // range; distance throws across worlds.
                slowedEntities.removeIf(uuid -> {
                    Entity entity = plugin.getServer().getEntity(uuid);
                    if (entity == null || !entity.getWorld().equals(player.getWorld())) return true;
                    return entity.getLocation().distance(player.getLocation()) > TIME_SLOW_RADIUS;
                });

                // Give player speed boost
                player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 5, 2, false, false, false));

                ticks[0]++;
            }
        }.runTaskTimer(plugin, 0L, 1L);

        return true;
    }

    /**
     * Tick method for time slow (called from onPassiveTick).
     */
    private void tickTimeSlow() {
        // Time slow is handled in its own runnable
    }

    /**
     * Ends the time slow effect.
     */
    private void endTimeSlow() {
        timeSlowActive = false;
        
        if (timeSlowTask != null) {
            timeSlowTask.cancel();
            timeSlowTask = null;
        }

        // Remove slow effects from all affected entities
        for (UUID uuid : slowedEntities) {
            Entity entity = plugin.getServer().getEntity(uuid);
            if (entity instanceof LivingEntity le) {
                le.removePotionEffect(PotionEffectType.SLOWNESS);
                le.removePotionEffect(PotionEffectType.MINING_FATIGUE);
            }
        }
        slowedEntities.clear();

        // Sound
        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 0.5f, 1.5f);
        }

        // Start cooldown
        setCooldown("time_slow");
    }

    @Override
    protected void onHitEntity(@NotNull EntityDamageByEntityEvent event) {
        // Bonus damage based on momentum
        if (momentumLevel > 0 && canUsePassives()) {
            // +10% per level. For example, momentum 5 multiplies damage by 1.5.
            double bonus = 1.0 + (momentumLevel * 0.1); // +10% per momentum level
            event.setDamage(event.getDamage() * bonus);
        }
    }

    @Override
    protected void onDamagedByEntity(@NotNull EntityDamageByEntityEvent event) {
        // Taking damage resets momentum
        if (momentumLevel > 0) {
            momentumLevel = 0;
            momentumTicks = 0;
        }
    }

    @Override
    protected void onProjectileHit(@NotNull ProjectileHitEvent event) {
        // No projectile behavior for the speed gem
    }

    @Override
    protected void onCleanup() {
        if (speedBoostActive) {
            speedBoostActive = false;
            if (speedBoostTask != null) {
                speedBoostTask.cancel();
            }
        }

        if (timeSlowActive) {
            // Also cancels the ticker and starts the time slow cooldown.
            endTimeSlow();
        }

        momentumLevel = 0;
    }

    /**
     * Gets the current momentum level.
     * 
     * @return The momentum level (0-5)
     */
    public int getMomentumLevel() {
        return momentumLevel;
    }

    /**
     * Gets the current dash charges.
     * 
     * @return The number of available dash charges
     */
    public int getDashCharges() {
        return dashCharges;
    }

    /**
     * Checks if speed burst is active.
     * 
     * @return true if burst is active
     */
    public boolean isSpeedBoostActive() {
        return speedBoostActive;
    }

    /**
     * Checks if time slow is active.
     * 
     * @return true if active
     */
    public boolean isTimeSlowActive() {
        return timeSlowActive;
    }

    // ==================== Ability Implementations ====================

    private static class LightningStrikeAbility extends Ability {
        public LightningStrikeAbility(Gem gem, double baseCooldown) {
            super(gem, "Lightning Strike", "Call down lightning on a target", 
                  1, false, baseCooldown);
        }

        @Override
        protected boolean onActivate() {
            if (gem instanceof SpeedGem speedGem) {
                return speedGem.executeLightningStrike();
            }
            return false;
        }

        @Override protected void onDeactivate() {}
        @Override protected void onTick() {}
    }

    private static class SpeedBoostAbility extends Ability {
        public SpeedBoostAbility(Gem gem, double baseCooldown) {
            super(gem, "Speed Boost", "Temporary massive speed increase", 
                  1, false, baseCooldown);
        }

        @Override
        protected boolean onActivate() {
            if (gem instanceof SpeedGem speedGem) {
                return speedGem.executeSpeedBoost();
            }
            return false;
        }

        @Override protected void onDeactivate() {}
        @Override protected void onTick() {}
    }

    private static class DashAbility extends Ability {
        public DashAbility(Gem gem) {
            super(gem, "Dash", "Instant short-range teleport", 
                  2, false, 0); // Cooldown handled by charge system
        }

        @Override
        protected boolean onActivate() {
            if (gem instanceof SpeedGem speedGem) {
                return speedGem.executeDash();
            }
            return false;
        }

        @Override protected void onDeactivate() {}
        @Override protected void onTick() {}
    }

    private static class TimeSlowAbility extends Ability {
        public TimeSlowAbility(Gem gem, double baseCooldown) {
            super(gem, "Time Slow", "Slow down time for nearby enemies", 
                  3, false, baseCooldown);
        }

        @Override
        protected boolean onActivate() {
            if (gem instanceof SpeedGem speedGem) {
                return speedGem.executeTimeSlow();
            }
            return false;
        }

        @Override
        protected void onDeactivate() {
            // Only ends an active slow, so a deactivate call while idle does not start the
            // cooldown.
            if (gem instanceof SpeedGem speedGem && speedGem.timeSlowActive) {
                speedGem.endTimeSlow();
            }
        }

        @Override protected void onTick() {}
    }
}
