/*
 * Gives a player the Puff gem's air-mobility kit. A passive routine tracks whether the player is
 * airborne and applies feather fall, sneak gliding and air particles. Click handlers route to
 * double jump, cloud dash, updraft and tornado. updateAirState writes isInAir and canDoubleJump
 * and the click handlers read them, so right-click behaviour depends on the last passive tick.
 * Cloud dash and tornado each run a repeating scheduler task; each end method clears the active
 * flag, cancels the task and then starts the cooldown, and the four nested Ability subclasses call
 * the same execute methods the clicks use.
 */
package com.alberex.gems.impl;

import com.alberex.AlbeRex;
import com.alberex.gems.Gem;
import com.alberex.gems.GemType;
import com.alberex.gems.abilities.Ability;
import com.alberex.utils.LocationUtils;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

/**
 * Puff Gem - Flight and aerial mobility specialist
 * 
 * Passive Abilities:
 * - Double Jump: Jump once more in mid-air
 * - Feather Fall: Slow falling after a second in the air
 * - Glide: Sneak in the air to glide
 * 
 * Active Abilities:
 * - Left Click: Updraft (launch yourself and entities upward)
 * - Right Click: Double Jump in the air, Cloud Dash on the ground
 * - Shift + Right Click: Cloud Dash (dash forward leaving cloud trail)
 * - Shift + Left Click: Tornado (create a tornado that sucks in entities) - Tier 3
 */
public class PuffGem extends Gem {

    /**
     * Reset to true only on landing in updateAirState and cleared by a double jump, so one extra
     * jump is allowed per stretch of air time.
     */
    private boolean canDoubleJump = true;
    private boolean isInAir = false;
    /**
     * Counts consecutive passive ticks off the ground; feather fall waits until it exceeds 20, and
     * landing resets it to 0.
     */
    private int airTicks = 0;
    /**
     * Position captured at initialization and again at each landing.
     */
    private Location lastGroundLocation;
    
    // Cloud Dash state
    private boolean isDashing = false;
    /**
     * Repeating task driving the current dash; endCloudDash cancels it and sets it back to null.
     */
    private BukkitTask dashTask;
    /**
     * Velocity applied to the player on every dash tick, fixed when the dash starts, so turning
     * mid-dash doesn't steer it.
     */
    private Vector dashDirection;
    
    // Glide state
    private boolean isGliding = false;
    
    // Tornado state
    private boolean tornadoActive = false;
    /**
     * Repeating task driving the current tornado; endTornado cancels it and sets it back to null.
     */
    private BukkitTask tornadoTask;
    /**
     * Centre of the tornado; starts at the caster's position and is moved in place each tick by
     * the tornado task.
     */
    private Location tornadoLocation;

    // Ability constants
    private static final double DOUBLE_JUMP_POWER = 0.8;
    /**
     * Length of the dash velocity vector set each tick, applied after the direction is normalized.
     */
    private static final double CLOUD_DASH_SPEED = 1.5;
    /**
     * Base dash length; each tier adds 3 ticks.
     */
    private static final int CLOUD_DASH_DURATION = 10; // ticks
    private static final double UPDRAFT_POWER = 1.5;
    /**
     * Base radius; each tier adds one block.
     */
    private static final double UPDRAFT_RADIUS = 5.0;
    private static final double TORNADO_RADIUS = 4.0;
    /**
     * Damage per hit before getDamageMultiplier, dealt every 10 ticks to each entity in range.
     */
    private static final double TORNADO_DAMAGE = 2.0;
    private static final int TORNADO_DURATION = 100; // 5 seconds

    public PuffGem(@NotNull AlbeRex plugin, @NotNull Player player) {
        super(plugin, player, GemType.PUFF);
    }

    @Override
    protected void onInitialize() {
        // Seeds the ground location so it is set before the first landing.
        lastGroundLocation = player.getLocation();
    }

    @Override
    protected void registerAbilities() {
        // Get cooldowns from config
        double doubleJumpCooldown = config.getGemCooldown(GemType.PUFF, "double_jump");
        double cloudDashCooldown = config.getGemCooldown(GemType.PUFF, "cloud_dash");
        double updraftCooldown = config.getGemCooldown(GemType.PUFF, "updraft");
        double tornadoCooldown = config.getGemCooldown(GemType.PUFF, "tornado");
        
        registerAbility(new DoubleJumpAbility(this, doubleJumpCooldown));
        registerAbility(new CloudDashAbility(this, cloudDashCooldown));
        registerAbility(new UpdraftAbility(this, updraftCooldown));
        registerAbility(new TornadoAbility(this, tornadoCooldown));
    }

    @Override
    protected void onPassiveTick() {
        // Update air state
        updateAirState();
        
        // Feather Fall (active after 1 second in air)
        if (isInAir && airTicks > 20) {
            // Only after more than 20 ticks of continuous air time, so ordinary jumps are not
            // slowed.
            applyFeatherFall();
        }
        
        // Glide while sneaking in the air
        updateGlide();
        
        // Cloud Dash effect
        if (isDashing) {
            tickCloudDash();
        }
        
        // Tornado effect
        if (tornadoActive) {
            tickTornado();
        }
        
        // Particle effects while in air
        if (isInAir && tickCounter % 5 == 0 && config.areParticlesEnabled()) {
            // Runs on every fifth value of the shared counter while airborne, and only if
            // particles are enabled in config.
            spawnAirParticles();
        }
    }
    
    private void updateAirState() {
        // Landing work runs once, on the first grounded tick after being airborne; staying on the
        // ground does nothing.
        boolean onGround = player.isOnGround();
        if (onGround) {
            if (isInAir) {
                // Just landed
                isInAir = false;
                airTicks = 0;
                canDoubleJump = true;
                lastGroundLocation = player.getLocation();
                
                // Landing effect
                if (config.areParticlesEnabled()) {
                    player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation(), 8, 0.3, 0.1, 0.3, 0.05);
                }
            }
        } else {
            // Any tick off the ground counts, jumps and falls alike, so airTicks grows from the
            // moment the feet leave the block.
            isInAir = true;
            airTicks++;
        }
    }
    
    private void applyFeatherFall() {
        if (!canUsePassives()) return;
        
        // Reduce fall speed
        Vector velocity = player.getVelocity();
        // Only a fall faster than 0.5 blocks per tick triggers it; the 5-tick slow falling is
        // renewed on each passive tick that still sees that speed, so it lapses soon after the
        // fall slows.
        if (velocity.getY() < -0.5) {
            // Apply a short slow falling effect
            player.addPotionEffect(new PotionEffect(
                PotionEffectType.SLOW_FALLING, 5, 0, false, false, false));
        }
    }
    
    private void updateGlide() {
        // Gliding needs all three conditions: airborne, sneaking and passives allowed.
        boolean shouldGlide = isInAir && player.isSneaking() && canUsePassives();
        
        // The flap sound plays only on the change into gliding, not on every tick.
        if (shouldGlide != isGliding) {
            isGliding = shouldGlide;
            if (isGliding && config.areSoundsEnabled()) {
                player.playSound(player.getLocation(), Sound.ENTITY_PHANTOM_FLAP, 0.3f, 1.5f);
            }
        }
        
        if (isGliding) {
            Vector velocity = player.getVelocity();
            
            // Reduce falling speed
            if (velocity.getY() < -0.2) {
                // Caps descent at 0.2 downward; upward or slower motion is left alone.
                velocity.setY(-0.2);
            }
            
            // Allow horizontal movement control
            Vector forward = player.getLocation().getDirection().multiply(0.1);
            // Zeroing Y keeps the look-direction push horizontal. The vector is not renormalized,
            // so the push shrinks as the player looks further up or down.
            forward.setY(0);
            velocity.add(forward);
            
            // Cap horizontal speed
            double horizontalSpeed = Math.sqrt(velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ());
            // Rescales X and Z to length 0.8 while keeping their heading; for example (0.9, 0.9)
            // has speed about 1.273 and becomes about (0.566, 0.566).
            if (horizontalSpeed > 0.8) {
                velocity.setX(velocity.getX() / horizontalSpeed * 0.8);
                velocity.setZ(velocity.getZ() / horizontalSpeed * 0.8);
            }
            
            // Written back on each gliding tick, so the clamp and the forward push repeat for as
            // long as gliding lasts.
            player.setVelocity(velocity);
            
            // Glide particles
            if (tickCounter % 3 == 0 && config.areParticlesEnabled()) {
                player.getWorld().spawnParticle(Particle.CLOUD, 
                    player.getLocation().add(0, 0.5, 0), 2, 0.2, 0.1, 0.2, 0);
            }
        }
    }
    
    private void spawnAirParticles() {
        Location loc = player.getLocation().add(0, 1, 0);
        player.getWorld().spawnParticle(Particle.CLOUD, loc, 1, 0.3, 0.3, 0.3, 0.01);
    }

    @Override
    protected boolean onLeftClick() {
        // Updraft on left click
        return executeUpdraft();
    }

    @Override
    protected boolean onRightClick() {
        // Double jump if in air, cloud dash if on ground
        if (isInAir && canDoubleJump) {
            return executeDoubleJump();
        } else if (!isInAir) {
            // On the ground right-click dashes; in the air with the double jump already spent it
            // falls through and returns false without dashing.
            return executeCloudDash();
        }
        return false;
    }

    @Override
    protected boolean onShiftLeftClick() {
        // Tornado (Tier 3)
        return executeTornado();
    }

    @Override
    protected boolean onShiftRightClick() {
        // Cloud Dash
        return executeCloudDash();
    }

    boolean executeDoubleJump() {
        // Repeats the click handler's checks, so the Ability route can neither jump on the ground
        // nor jump twice in one stretch of air time.
        if (!canDoubleJump || !isInAir) {
            return false;
        }

        // Check cooldown
        if (checkCooldown("double_jump")) {
            return false;
        }

        // Perform double jump
        canDoubleJump = false;
        
        Vector velocity = player.getVelocity();
        double jumpPower = DOUBLE_JUMP_POWER + (getTierNumber() * 0.1); // Slightly stronger with tier
        
        // Add upward velocity while preserving horizontal
        Vector direction = player.getLocation().getDirection();
        // Removes pitch so the forward push stays horizontal. Looking straight up or down leaves a
        // tiny horizontal part (cos 90 degrees is not exactly 0), which normalize scales to the yaw.
        direction.setY(0).normalize().multiply(0.3);
        
        // Y is replaced, not added, so a falling player still gets the full jump power; at tier 3
        // that is 0.8 + 0.3 = 1.1 upward.
        velocity.setY(jumpPower);
        // Adds a 0.3 horizontal push in the facing direction on top of the existing horizontal
        // momentum.
        velocity.add(direction);
        player.setVelocity(velocity);
        
        // Effects
        if (config.areParticlesEnabled()) {
            player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation(), 15, 0.3, 0.1, 0.3, 0.1);
            player.getWorld().spawnParticle(Particle.POOF, player.getLocation(), 10, 0.2, 0.1, 0.2, 0.05);
        }
        
        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.ENTITY_BAT_TAKEOFF, 1.0f, 1.2f);
        }
        
        player.sendMessage(config.getMessage("puff.double_jump"));
        // The cooldown starts only after a successful jump; a failed guard above leaves it
        // untouched.
        setCooldown("double_jump");
        
        return true;
    }

    boolean executeCloudDash() {
        // Refuses a second, overlapping dash task while one is running.
        if (isDashing) {
            return false;
        }

        // Check cooldown
        if (checkCooldown("cloud_dash")) {
            return false;
        }

        // Start cloud dash
        isDashing = true;
        dashDirection = player.getLocation().getDirection().normalize();
        dashDirection.setY(Math.max(-0.2, Math.min(0.3, dashDirection.getY()))); // Limit vertical
        // Vertical is clamped to between -0.2 and 0.3 and then renormalized; a look direction of
        // (0.6, 0.8, 0) becomes (0.6, 0.3, 0), about (0.894, 0.447, 0) after normalizing, then
        // about (1.34, 0.67, 0) at speed 1.5.
        dashDirection.normalize().multiply(CLOUD_DASH_SPEED);
        
        // Effects
        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.ENTITY_PHANTOM_FLAP, 1.0f, 1.0f);
        }
        
        player.sendMessage(config.getMessage("puff.cloud_dash"));
        
        // The single-element array lets the anonymous task count down a value set in this method;
        // at tier 2 the dash lasts 10 + 6 = 16 ticks.
        final int[] ticksRemaining = {CLOUD_DASH_DURATION + (getTierNumber() * 3)};
        
        // Delay 0 and period 1: the first push happens right away and then once per tick.
        dashTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Ends on logout as well as on timeout; the run that finds zero ticks left applies
                // no velocity, so a 16-tick dash pushes 16 times.
                if (!player.isOnline() || ticksRemaining[0] <= 0) {
                    endCloudDash();
                    cancel();
                    return;
                }

                // Apply dash velocity
                player.setVelocity(dashDirection);
                
                // Spawn cloud trail
                if (config.areParticlesEnabled()) {
                    player.getWorld().spawnParticle(Particle.CLOUD, 
                        player.getLocation().add(0, 1, 0), 5, 0.2, 0.3, 0.2, 0.02);
                }
                
                // Damage entities in path
                List<LivingEntity> nearby = LocationUtils.getNearbyLivingEntities(
                    player.getLocation(), 1.5, player);
                for (LivingEntity entity : nearby) {
                    // Every entity within 1.5 blocks is hit on each dash tick it stays in range,
                    // so one target can take several hits in a single dash.
                    entity.damage(3.0 * getDamageMultiplier(), player);
                    // Cloning keeps the shared dash vector unchanged; the knockback is half the
                    // dash velocity.
                    entity.setVelocity(dashDirection.clone().multiply(0.5));
                }
                
                ticksRemaining[0]--;
            }
        }.runTaskTimer(plugin, 0L, 1L);
        
        return true;
    }
    
    private void tickCloudDash() {
        // Handled by dash task
    }
    
    void endCloudDash() {
        // Clearing the flag lets executeCloudDash start a new dash once the cooldown allows.
        isDashing = false;
        if (dashTask != null) {
            dashTask.cancel();
            dashTask = null;
        }
        
        // End effect
        if (config.areParticlesEnabled()) {
            player.getWorld().spawnParticle(Particle.CLOUD, 
                player.getLocation().add(0, 1, 0), 15, 0.5, 0.5, 0.5, 0.1);
        }
        
        // The cooldown starts at the end of the dash, so the dash's own length comes before the
        // cooldown period.
        setCooldown("cloud_dash");
    }

    boolean executeUpdraft() {
        // Updraft needs tier 2; below that the player gets the tier message and nothing else
        // happens.
        if (!isAbilityUnlocked(2)) {
            player.sendMessage(config.getMessageNoPrefix("ability.tier_required", "tier", 2));
            return false;
        }
        // Check cooldown
        if (checkCooldown("updraft")) {
            return false;
        }

        // Captured before the launch, so the entity search and the particle rings use the spot
        // where the player stood.
        Location center = player.getLocation();
        // At tier 2 this gives a radius of 7 blocks and a power of 1.9.
        double radius = UPDRAFT_RADIUS + getTierNumber();
        double power = UPDRAFT_POWER + (getTierNumber() * 0.2);
        
        // Launch player upward
        Vector upward = new Vector(0, power, 0);
        player.setVelocity(upward);
        
        // Launch nearby entities
        List<LivingEntity> nearby = LocationUtils.getNearbyLivingEntities(center, radius, player);
        for (LivingEntity entity : nearby) {
            // Players get 80 percent of the lift (1.52 at tier 2) and no damage; other living
            // entities get the full lift plus 4 damage scaled by the multiplier.
            if (entity instanceof Player) {
                // Push players upward
                entity.setVelocity(upward.clone().multiply(0.8));
            } else {
                // Launch mobs
                entity.setVelocity(upward);
                entity.damage(4.0 * getDamageMultiplier(), player);
            }
        }
        
        // Effects
        if (config.areParticlesEnabled()) {
            // Rising particle effect
            for (double y = 0; y < 5; y += 0.5) {
                // Copied on each pass because the lambda needs an effectively final value.
                final double yOffset = y;
                // Schedules ten rings for y = 0 to 4.5, each y * 2 ticks later (0 to 9 ticks), so
                // the rings rise over time; each ring's radius shrinks to radius * (1 - y/10),
                // which is 0.55 of the radius at the top.
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    // Cloning stops each ring's height offset from moving the shared center used
                    // by the other rings.
                    for (Location loc : LocationUtils.getCircleLocations(
                        center.clone().add(0, yOffset, 0), radius * (1 - yOffset/10), 12)) {
                        player.getWorld().spawnParticle(Particle.CLOUD, loc, 2, 0.1, 0.2, 0.1, 0.05);
                    }
                }, (long)(y * 2));
            }
        }
        
        if (config.areSoundsEnabled()) {
            player.getWorld().playSound(center, Sound.ENTITY_PHANTOM_FLAP, 2.0f, 0.5f);
            player.getWorld().playSound(center, Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1.0f, 1.0f);
        }
        
        player.sendMessage(config.getMessage("puff.updraft"));
        setCooldown("updraft");
        
        return true;
    }

    boolean executeTornado() {
        // Tornado needs tier 3.
        if (!isAbilityUnlocked(3)) {
            player.sendMessage(config.getMessageNoPrefix("ability.tier_required", "tier", 3));
            return false;
        }

        // Only one tornado per gem; a second cast while one runs is refused before any cooldown
        // check.
        if (tornadoActive) {
            return false;
        }

        // Check cooldown
        if (checkCooldown("tornado")) {
            return false;
        }

        // Start tornado
        tornadoActive = true;
        // getLocation returns a new Location, so the task can move tornadoLocation without moving
        // the player.
        tornadoLocation = player.getLocation();
        
        // Effects
        if (config.areSoundsEnabled()) {
            player.getWorld().playSound(tornadoLocation, Sound.ENTITY_ENDER_DRAGON_FLAP, 2.0f, 0.5f);
        }
        
        player.sendMessage(config.getMessage("puff.tornado"));
        
        final int[] ticks = {0};
        
        tornadoTask = new BukkitRunnable() {
            // Spiral phase, kept as a field of the task so it carries over from one run to the
            // next.
            private double angle = 0;
            
            @Override
            public void run() {
                // Stops after 100 counted runs, or when the caster logs out.
                if (!player.isOnline() || ticks[0] >= TORNADO_DURATION) {
                    endTornado();
                    cancel();
                    return;
                }

                // Move tornado slowly in player's direction
                Vector move = player.getLocation().getDirection().setY(0).normalize().multiply(0.1);
                // Drifts 0.1 blocks per tick along the caster's current horizontal facing, up to
                // about 10 blocks over the full run, so the tornado follows where the caster
                // looks.
                tornadoLocation.add(move);
                
                // Spiral particle effect
                if (config.areParticlesEnabled()) {
                    // Places twelve points from y = 0 to 5.5. The radius narrows with height, from
                    // 4 at the base to about 2.17 at y = 5.5, and adding y to the angle twists the
                    // points into a spiral.
                    for (double y = 0; y < 6; y += 0.5) {
                        double radius = TORNADO_RADIUS * (1 - y/12);
                        double x = Math.cos(angle + y) * radius;
                        double z = Math.sin(angle + y) * radius;
                        Location particleLoc = tornadoLocation.clone().add(x, y, z);
                        
                        player.getWorld().spawnParticle(Particle.CLOUD, particleLoc, 1, 0.1, 0.1, 0.1, 0);
                        player.getWorld().spawnParticle(Particle.SWEEP_ATTACK, particleLoc, 1, 0, 0, 0, 0);
                    }
                    
                    // Advances only when particles are enabled; the spin push below reads this
                    // angle too.
                    angle += 0.3;
                }
                
                // Suck in and damage entities
                List<LivingEntity> nearby = LocationUtils.getNearbyLivingEntities(
                    tornadoLocation, TORNADO_RADIUS, player);
                
                for (LivingEntity entity : nearby) {
                    // Pull toward center
                    Vector pull = tornadoLocation.toVector().subtract(entity.getLocation().toVector())
                        .normalize().multiply(0.3);
                    // Y is set after normalizing, so each tick adds up to 0.3 toward the centre
                    // horizontally plus 0.2 upward to the entity's current velocity.
                    pull.setY(0.2); // Slight upward pull
                    entity.setVelocity(entity.getVelocity().add(pull));
                    
                    // Damage periodically
                    if (ticks[0] % 10 == 0) {
                        // The counter passes the check at 0, 10 and so on up to 90, so an entity
                        // that stays in range for the whole run takes 10 hits.
                        entity.damage(TORNADO_DAMAGE * getDamageMultiplier(), player);
                    }
                    
                    // Spin effect
                    double spinAngle = angle + entity.getEntityId();
                    double spinRadius = 1.5;
                    double spinX = Math.cos(spinAngle) * spinRadius * 0.1;
                    double spinZ = Math.sin(spinAngle) * spinRadius * 0.1;
                    entity.setVelocity(entity.getVelocity().add(new Vector(spinX, 0, spinZ)));
                }
                
                // Sound effect
                if (ticks[0] % 20 == 0 && config.areSoundsEnabled()) {
                    player.getWorld().playSound(tornadoLocation, Sound.ENTITY_PHANTOM_FLAP, 1.0f, 0.8f);
                }
                
                ticks[0]++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
        
        return true;
    }
    
    private void tickTornado() {
        // Handled by tornado task
    }
    
    void endTornado() {
        // Clearing the flag lets executeTornado start a new tornado once the cooldown allows.
        tornadoActive = false;
        if (tornadoTask != null) {
            tornadoTask.cancel();
            tornadoTask = null;
        }
        
        // End effect
        if (config.areParticlesEnabled() && tornadoLocation != null) {
            // tornadoLocation.add moves the stored centre up 3 blocks, so the sound below plays at
            // that raised point.
            player.getWorld().spawnParticle(Particle.CLOUD, tornadoLocation.add(0, 3, 0), 50, 2.0, 2.0, 2.0, 0.2);
        }
        if (config.areSoundsEnabled() && tornadoLocation != null) {
            player.getWorld().playSound(tornadoLocation, Sound.ENTITY_GENERIC_EXPLODE, 0.5f, 1.5f);
        }
        
        // The cooldown begins once the tornado ends, whether by timeout, logout or ability
        // deactivation.
        setCooldown("tornado");
    }

    @Override
    protected void onHitEntity(@NotNull EntityDamageByEntityEvent event) {
        // No specific hit effects for Puff
    }

    @Override
    protected void onDamagedByEntity(@NotNull EntityDamageByEntityEvent event) {
        // Runs a tick later so the knockback from this hit has already been applied before it is
        // scaled; the 0.6 factor also scales any other velocity the player has at that moment.
        if (canUsePassives()) {
            // Reduce knockback by 40% when hit
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                // Skips players who logged out during the one-tick delay.
                if (player.isOnline()) {
                    Vector velocity = player.getVelocity();
                    velocity.multiply(0.6); // Keep 60% of knockback
                    player.setVelocity(velocity);
                }
            }, 1L);
        }
    }

    @Override
    protected void onProjectileHit(@NotNull ProjectileHitEvent event) {
        // No specific projectile effects for Puff
    }

    @Override
    protected void onCleanup() {
        // Cancels running tasks directly instead of going through endCloudDash and endTornado, so
        // cleanup plays no end effects and sets no cooldown.
        if (isDashing) {
            isDashing = false;
            if (dashTask != null) dashTask.cancel();
        }
        if (tornadoActive) {
            tornadoActive = false;
            if (tornadoTask != null) tornadoTask.cancel();
        }
    }

    /**
     * Checks if player should be protected from fall damage
     */
    public boolean shouldCancelFallDamage() {
        // Protection depends only on canUsePassives, with no check on fall height or air state.
        return canUsePassives();
    }
    
    /**
     * Gets whether player is in air
     */
    public boolean isInAir() {
        return isInAir;
    }
    
    /**
     * Gets whether double jump is available
     */
    public boolean canDoubleJump() {
        return canDoubleJump;
    }
    
    /**
     * Gets whether cloud dash is active
     */
    public boolean isDashing() {
        return isDashing;
    }
    
    /**
     * Gets whether gliding
     */
    public boolean isGliding() {
        return isGliding;
    }
    
    /**
     * Gets whether tornado is active
     */
    public boolean isTornadoActive() {
        return tornadoActive;
    }

    // === Ability Classes ===
    
    private static class DoubleJumpAbility extends Ability {
        /**
         * The typed reference lets onActivate call PuffGem's execute methods directly; the three
         * other ability classes below hold the same field.
         */
        private final PuffGem puffGem;
        
        public DoubleJumpAbility(PuffGem gem, double cooldown) {
            super(gem, "Double Jump", "Perform a second jump in mid-air", 1, false, cooldown);
            this.puffGem = gem;
        }
        
        @Override
        protected boolean onActivate() {
            // Delegates, so activation through the ability system passes the same guards and
            // cooldown as a click.
            return puffGem.executeDoubleJump();
        }
        
        @Override
        protected void onDeactivate() {
            // Nothing to clean up
        }
        
        @Override
        protected void onTick() {
            // Passive checks handled by PuffGem
        }
    }
    
    private static class CloudDashAbility extends Ability {
        private final PuffGem puffGem;
        
        public CloudDashAbility(PuffGem gem, double cooldown) {
            super(gem, "Cloud Dash", "Dash forward leaving a cloud trail", 1, false, cooldown);
            this.puffGem = gem;
        }
        
        @Override
        protected boolean onActivate() {
            return puffGem.executeCloudDash();
        }
        
        @Override
        protected void onDeactivate() {
            // Dash cleanup handled by PuffGem
            if (puffGem.isDashing()) {
                // Ending through endCloudDash also starts the dash cooldown.
                puffGem.endCloudDash();
            }
        }
        
        @Override
        protected void onTick() {
            // Dash update handled by PuffGem
        }
    }
    
    private static class UpdraftAbility extends Ability {
        private final PuffGem puffGem;
        
        public UpdraftAbility(PuffGem gem, double cooldown) {
            super(gem, "Updraft", "Launch yourself and nearby entities upward", 2, false, cooldown);
            this.puffGem = gem;
        }
        
        @Override
        protected boolean onActivate() {
            // Delegates to the same method as left click, including the tier 2 check.
            return puffGem.executeUpdraft();
        }
        
        @Override
        protected void onDeactivate() {
            // No persistent effects
        }
        
        @Override
        protected void onTick() {
            // Passive handled by PuffGem
        }
    }
    
    private static class TornadoAbility extends Ability {
        private final PuffGem puffGem;
        
        public TornadoAbility(PuffGem gem, double cooldown) {
            super(gem, "Tornado", "Create a damaging tornado", 3, false, cooldown);
            this.puffGem = gem;
        }
        
        @Override
        protected boolean onActivate() {
            return puffGem.executeTornado();
        }
        
        @Override
        protected void onDeactivate() {
            // Tornado cleanup handled by PuffGem
            if (puffGem.isTornadoActive()) {
                // Only ends a running tornado, and ending it also starts its cooldown.
                puffGem.endTornado();
            }
        }
        
        @Override
        protected void onTick() {
            // Tornado update handled by PuffGem
        }
    }
}
