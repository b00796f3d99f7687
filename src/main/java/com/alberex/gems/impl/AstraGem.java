/*
 * Runs a Bukkit player's Astra gem: a passive loop plus four click-bound abilities built on
 * stealth, thrown daggers and movement. The base class's click handlers call throwDagger,
 * activateInvisibility, shadowStep and activatePhase, and the registered Ability wrappers call the
 * same methods, so both paths share one set of flags, tasks and cooldown keys. onPassiveTick keeps
 * night vision and the sneak cloak current and ends timed invisibility and phasing by wall-clock
 * time, while scheduler tasks end them by tick count, whichever comes first. Damage and projectile
 * events apply backstab scaling, poison from tracked daggers and the breaking of invisibility, and
 * onCleanup cancels tasks and strips effects.
 */
package com.alberex.gems.impl;

import com.alberex.AlbeRex;
import com.alberex.gems.Gem;
import com.alberex.gems.GemType;
import com.alberex.gems.abilities.Ability;
import com.alberex.utils.LocationUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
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
 * Astra Gem
 * <p>
 * Passive: Night vision, Backstab damage, Poison daggers, Shadow cloak while sneaking
 * <p>
 * Abilities:
 * - Left Click: Throw dagger with critical hit
 * - Right Click: Temporary invisibility
 * - Shift+Left Click: Teleport behind an enemy (Tier 3)
 * - Shift+Right Click: Phase through blocks (Tier 2)
 */
public class AstraGem extends Gem {

    // Ability state
    private boolean isInvisible = false;
    /**
     * Handle of the scheduled auto-end task; deactivateInvisibility cancels it and nulls it so it
     * cannot fire after an early end.
     */
    private BukkitTask invisibilityTask;
    /**
     * Wall-clock end time in milliseconds, polled by tickInvisibility as a second way to end the
     * effect besides invisibilityTask.
     */
    private long invisibilityEndTime = 0;

    private boolean isPhasing = false;
    private BukkitTask phaseTask;
    private long phaseEndTime = 0;
    private Set<Material> originalBlockStates = new HashSet<>();

    // Tracked projectiles
    private final Set<UUID> activeDaggers = new HashSet<>();

    // Shadow cloak state
    private boolean isCloaked = false;

    // Constants
    private static final double BACKSTAB_MULTIPLIER = 1.6;
    /**
     * Damage is multiplied by getDamageMultiplier when the arrow spawns; speed scales the unit
     * look vector, giving 2 blocks per tick.
     */
    private static final double DAGGER_DAMAGE = 6.0;
    private static final double DAGGER_SPEED = 2.0;
    /**
     * Base length only; activateInvisibility adds 40 ticks per tier.
     */
    private static final int INVISIBILITY_DURATION = 100; // ticks (5 seconds)
    /**
     * Base length only; activatePhase adds 10 ticks per tier.
     */
    private static final int PHASE_DURATION = 40; // ticks (2 seconds)
    /**
     * Maximum distance handed to LocationUtils.getTargetEntity when picking a Shadow Step target.
     */
    private static final double SHADOW_STEP_RANGE = 15.0;

    public AstraGem(@NotNull AlbeRex plugin, @NotNull Player player) {
        super(plugin, player, GemType.ASTRA);
    }

    @Override
    protected void onInitialize() {
        // Applied once at start so the player does not wait for the first periodic refresh.
        applyNightVision();
    }

    @Override
    protected void registerAbilities() {
        // These keys are the same strings later passed to checkCooldown and setCooldown, so a
        // change here must be matched there.
        double daggerCooldown = config.getGemCooldown(GemType.ASTRA, "dagger_throw");
        double invisibilityCooldown = config.getGemCooldown(GemType.ASTRA, "invisibility");
        double phaseCooldown = config.getGemCooldown(GemType.ASTRA, "phase");
        double shadowStepCooldown = config.getGemCooldown(GemType.ASTRA, "shadow_step");

        registerAbility(new DaggerThrowAbility(this, daggerCooldown));
        registerAbility(new InvisibilityAbility(this, invisibilityCooldown));
        registerAbility(new PhaseAbility(this, phaseCooldown));
        registerAbility(new ShadowStepAbility(this, shadowStepCooldown));
    }

    @Override
    protected void onPassiveTick() {
        // Refresh night vision every 100 passive ticks
        if (tickCounter % 100 == 0) {
            // The effect lasts 400 ticks and is reapplied whenever tickCounter is a multiple of
            // 100.
            applyNightVision();
        }

        // Shadow cloak while sneaking
        updateShadowCloak();

        // Handle invisibility timer
        if (isInvisible) {
            // Runs alongside the scheduled task; whichever reaches the end first calls
            // deactivateInvisibility, which clears the flag so the other does nothing.
            tickInvisibility();
        }

        // Handle phase mode
        if (isPhasing) {
            tickPhase();
        }

        // Shadow particles while cloaked
        if (isCloaked && tickCounter % 5 == 0 && config.areParticlesEnabled()) {
            // Limited to every fifth tickCounter value to keep the smoke light.
            spawnShadowParticles();
        }
    }

    private void applyNightVision() {
        // Arguments are 400 ticks, amplifier 0, no ambient flag, no particles, icon shown.
        player.addPotionEffect(new PotionEffect(
                PotionEffectType.NIGHT_VISION,
                400, 0, false, false, true
        ));
    }

    private void updateShadowCloak() {
        // The cloak is also denied when canUsePassives is false, even while sneaking.
        boolean shouldCloak = player.isSneaking() && canUsePassives();

        // Acts only on a change of state, so the 40-tick invisibility is added once when sneaking
        // starts; releasing sneak just clears the flag and lets that effect run out.
        if (shouldCloak != isCloaked) {
            isCloaked = shouldCloak;

            if (isCloaked) {
                // Apply invisibility while sneaking
                player.addPotionEffect(new PotionEffect(
                        PotionEffectType.INVISIBILITY,
                        40, 0, false, false, false
                ));
            }
        }
    }

    private void spawnShadowParticles() {
        // Raised one block so the smoke sits around the torso rather than at the feet.
        Location loc = player.getLocation().add(0, 1, 0);
        player.getWorld().spawnParticle(
                Particle.SMOKE, loc, 3, 0.3, 0.5, 0.3, 0.01
        );
    }

    // ==================== Passive: Backstab ====================

    /**
     * Calculates backstab damage multiplier based on angle to target.
     */
    private double getBackstabMultiplier(LivingEntity target) {
        // Returning exactly 1.0 is the signal onHitEntity uses to skip the bonus, sound and
        // particles.
        if (!canUsePassives()) {
            return 1.0;
        }

        // Check if player is behind target
        // If both entities share a position the difference is a zero vector; normalizing it gives
        // no direction to compare against.
        Vector toTarget = target.getLocation().toVector()
                .subtract(player.getLocation().toVector())
                .normalize();

        // Get target's facing
        Vector targetFacing = target.getLocation().getDirection();

        // Dot product to check if we're behind
        double dot = targetFacing.dot(toTarget);

        // If dot > 0.5, we're behind the target (within ~60 degree cone)
        if (dot > 0.5) {
            // Example: attacker directly behind, dot 1.0, with a damage multiplier of 1.0, gives
            // 1.6, so a 10-damage hit becomes 16.
            return BACKSTAB_MULTIPLIER * getDamageMultiplier();
        }

        // Side or front hits, dot 0.5 or below, keep normal damage.
        return 1.0;
    }

    // ==================== Ability Activation ====================

    @Override
    protected boolean onLeftClick() {
        // Each click handler returns the chosen ability's success flag straight to the base class.
        return throwDagger();
    }

    @Override
    protected boolean onRightClick() {
        return activateInvisibility();
    }

    @Override
    protected boolean onShiftLeftClick() {
        return shadowStep();
    }

    @Override
    protected boolean onShiftRightClick() {
        return activatePhase();
    }

    // ==================== Ability 1: Dagger Throw ====================

    boolean throwDagger() {
        // A true result means the cooldown is still running; the throw is refused and no new
        // cooldown is set.
        if (checkCooldown("dagger_throw")) {
            return false;
        }

        // eyeLoc is shifted in place by the add in the spawn call, so both the arrow and the later
        // shoot sound sit one block ahead of the eyes.
        Location eyeLoc = player.getEyeLocation();
        Vector direction = eyeLoc.getDirection();

        // Create the dagger projectile
        Arrow dagger = player.getWorld().spawn(
                eyeLoc.add(direction.clone().multiply(1)),
                Arrow.class,
                arrow -> {
                    // The consumer configures the arrow before it enters the world, so it never
                    // exists without shooter, speed or damage set.
                    arrow.setShooter(player);
                    // direction is a unit vector; multiplying it in place is fine because the
                    // spawn offset used a clone.
                    arrow.setVelocity(direction.multiply(DAGGER_SPEED));
                    arrow.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
                    arrow.setDamage(DAGGER_DAMAGE * getDamageMultiplier());
                    arrow.setSilent(true);
                    // With gravity off the dagger flies in a straight line until it hits
                    // something.
                    arrow.setGravity(false);
                    arrow.setCritical(true);
                }
        );

        // Registering the UUID is what lets onProjectileHit recognise this arrow as a dagger and
        // poison its target.
        activeDaggers.add(dagger.getUniqueId());

        // Trail particles
        new BukkitRunnable() {
            // Counts runs of this trail task, independent of the gem's tickCounter.
            int ticks = 0;

            @Override
            public void run() {
                // Stops after 101 runs (ticks 0 to 100), on landing, or once the arrow is gone,
                // and drops the UUID so the tracking set does not keep it.
                if (!dagger.isValid() || dagger.isOnGround() || ticks > 100) {
                    activeDaggers.remove(dagger.getUniqueId());
                    cancel();
                    return;
                }

                if (config.areParticlesEnabled()) {
                    dagger.getWorld().spawnParticle(
                            Particle.CRIT, dagger.getLocation(),
                            2, 0.1, 0.1, 0.1, 0.0
                    );
                    dagger.getWorld().spawnParticle(
                            Particle.WITCH, dagger.getLocation(),
                            1, 0.0, 0.0, 0.0, 0.0
                    );
                }

                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);

        // Sound
        if (config.areSoundsEnabled()) {
            player.getWorld().playSound(eyeLoc, Sound.ENTITY_ARROW_SHOOT, 0.5f, 1.5f);
        }

        player.sendMessage(config.getMessage("astra.dagger_throw"));

        // The cooldown starts at the throw, not when the dagger lands.
        setCooldown("dagger_throw");
        return true;
    }

    // ==================== Ability 2: Invisibility ====================

    boolean activateInvisibility() {
        // A second use while active ends invisibility early and counts as success without touching
        // the cooldown check.
        if (isInvisible) {
            // Toggle off early
            deactivateInvisibility();
            return true;
        }

        if (checkCooldown("invisibility")) {
            return false;
        }

        isInvisible = true;

        // Duration scales with tier
        int duration = INVISIBILITY_DURATION + (getTierNumber() * 40);
        // Example: tier 2 gives 100 + 80 = 180 ticks, and 180 × 50 ms = 9000 ms from now.
        invisibilityEndTime = System.currentTimeMillis() + duration * 50L;

        // Apply invisibility effect
        player.addPotionEffect(new PotionEffect(
                PotionEffectType.INVISIBILITY,
                duration, 0, false, false, true
        ));

        // Sound and particles
        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.ENTITY_ILLUSIONER_CAST_SPELL, 1.0f, 1.0f);
        }

        if (config.areParticlesEnabled()) {
            player.getWorld().spawnParticle(
                    Particle.SMOKE, player.getLocation().add(0, 1, 0),
                    30, 0.5, 1.0, 0.5, 0.05
            );
        }

        player.sendMessage(config.getMessage("astra.invisibility"));

        // Schedule auto-deactivation
        invisibilityTask = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // Guard so a run after an earlier end does not deactivate twice and restart the
            // cooldown.
            if (isInvisible) {
                deactivateInvisibility();
            }
        }, duration);

        return true;
    }

    /**
     * Shared by the toggle, both timers, the damage handlers and InvisibilityAbility; it also
     * removes any other invisibility effect on the player, such as one from the cloak.
     */
    void deactivateInvisibility() {
        isInvisible = false;

        // Null when no timed invisibility is pending; nulling afterwards keeps a later call from
        // cancelling a stale task.
        if (invisibilityTask != null) {
            invisibilityTask.cancel();
            invisibilityTask = null;
        }

        // Remove invisibility
        player.removePotionEffect(PotionEffectType.INVISIBILITY);

        // Sound
        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.ENTITY_ILLUSIONER_MIRROR_MOVE, 0.5f, 1.0f);
        }

        if (config.areParticlesEnabled()) {
            player.getWorld().spawnParticle(
                    Particle.SMOKE, player.getLocation().add(0, 1, 0),
                    20, 0.5, 1.0, 0.5, 0.05
            );
        }

        // The cooldown starts when invisibility ends, so time spent invisible does not count
        // toward it.
        setCooldown("invisibility");
    }

    private void tickInvisibility() {
        // Wall-clock check, so it ends on time even if scheduler ticks run slow.
        if (System.currentTimeMillis() >= invisibilityEndTime) {
            deactivateInvisibility();
        }
    }

    // ==================== Ability 3: Phase (Tier 2+) ====================

    boolean activatePhase() {
        // The tier check comes before the toggle, so a player below tier 2 can neither start nor
        // stop phasing here.
        if (!isAbilityUnlocked(2)) {
            player.sendMessage(config.getMessageNoPrefix("ability.tier_required", "tier", 2));
            return false;
        }

        if (isPhasing) {
            // Toggle off
            deactivatePhase();
            return true;
        }

        if (checkCooldown("phase")) {
            return false;
        }

        isPhasing = true;

        // Duration based on tier
        int duration = PHASE_DURATION + (getTierNumber() * 10);
        // Example: tier 3 gives 40 + 30 = 70 ticks, and 70 × 50 ms = 3500 ms.
        phaseEndTime = System.currentTimeMillis() + duration * 50L;

        // Apply resistance while phasing
        player.addPotionEffect(new PotionEffect(
                PotionEffectType.RESISTANCE,
                duration, 255, false, false, false
        ));

        // Sound and particles
        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.5f, 1.5f);
        }

        if (config.areParticlesEnabled()) {
            player.getWorld().spawnParticle(
                    Particle.PORTAL, player.getLocation().add(0, 1, 0),
                    30, 0.5, 1.0, 0.5, 0.5
            );
        }

        player.sendMessage(config.getMessage("astra.phase"));

        // Phasing logic - check for blocks and phase through
        phaseTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Cancels itself once phasing is off or the player has left, even if
                // deactivatePhase did not cancel it.
                if (!isPhasing || !player.isOnline()) {
                    cancel();
                    return;
                }

                Location loc = player.getLocation();
                // Probes half a block ahead along the full look vector, pitch included.
                Vector direction = loc.getDirection().normalize().multiply(0.5);
                // Cloned so loc stays the player's current spot for the teleport offset below.
                Location ahead = loc.clone().add(direction);

                // Check if solid block ahead
                if (!ahead.getBlock().isPassable()) {
                    // Phase through by teleporting forward
                    Location newLoc = loc.clone().add(direction.multiply(2));
                    // direction was doubled in place to 1.0, so newLoc is one block ahead of the
                    // player; LocationUtils picks a standable spot near it.
                    Location safe = LocationUtils.getSafeLocation(newLoc);
                    // A null result means no usable spot was found, and the player stays where
                    // they are this tick.
                    if (safe != null) {
                        // Preserve look direction
                        safe.setYaw(loc.getYaw());
                        safe.setPitch(loc.getPitch());
                        player.teleport(safe);
                    }
                }

                // Phase particles
                if (config.areParticlesEnabled() && tickCounter % 3 == 0) {
                    // tickCounter is the gem's passive counter, not a count of this task's runs.
                    player.getWorld().spawnParticle(
                            Particle.PORTAL, player.getLocation().add(0, 1, 0),
                            5, 0.3, 0.5, 0.3, 0.1
                    );
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);

        // Schedule auto-deactivation
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // Guard so the timer does nothing when phasing already ended by toggle, poll or
            // cleanup.
            if (isPhasing) {
                deactivatePhase();
            }
        }, duration);

        return true;
    }

    /**
     * Shared by the toggle, the two timers and PhaseAbility; it ends the effect, settles the
     * player on a safe spot and starts the cooldown.
     */
    void deactivatePhase() {
        isPhasing = false;

        if (phaseTask != null) {
            phaseTask.cancel();
            phaseTask = null;
        }

        // Remove resistance
        player.removePotionEffect(PotionEffectType.RESISTANCE);

        // Ensure we're not stuck in a block
        Location safe = LocationUtils.getSafeLocation(player.getLocation());
        // Teleports only when the safe spot differs from where the player stands, carrying over
        // yaw and pitch.
        if (safe != null && !safe.equals(player.getLocation())) {
            safe.setYaw(player.getLocation().getYaw());
            safe.setPitch(player.getLocation().getPitch());
            player.teleport(safe);
        }

        // Sound
        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.5f, 0.8f);
        }

        // As with invisibility, the phase cooldown counts from the end of the effect.
        setCooldown("phase");
    }

    private void tickPhase() {
        // Wall-clock fallback matching the scheduled end of phasing.
        if (System.currentTimeMillis() >= phaseEndTime) {
            deactivatePhase();
        }
    }

    // ==================== Ability 4: Shadow Step (Tier 3+) ====================

    boolean shadowStep() {
        // Requires tier 3; the refusal message names the tier through the "tier" placeholder.
        if (!isAbilityUnlocked(3)) {
            player.sendMessage(config.getMessageNoPrefix("ability.tier_required", "tier", 3));
            return false;
        }

        // Checked before targeting, so a player on cooldown gets no no-target message.
        if (checkCooldown("shadow_step")) {
            return false;
        }

        // Find target
        LivingEntity target = LocationUtils.getTargetEntity(player, SHADOW_STEP_RANGE);

        // No entity within 15 blocks: the step fails and no cooldown is set.
        if (target == null) {
            player.sendMessage(config.getMessageNoPrefix("ability.no_target"));
            return false;
        }

        // Calculate position behind target
        Vector behindDirection = target.getLocation().getDirection().multiply(-1.5);
        // behindDirection is the target's facing times -1.5, so the point is 1.5 blocks behind
        // along its look vector.
        Location behindLoc = target.getLocation().add(behindDirection);
        // Height is reset to the target's feet so a target looking up or down does not lift or
        // sink the point.
        behindLoc.setY(target.getLocation().getY());

        // Find safe location
        Location safeLoc = LocationUtils.getSafeLocation(behindLoc);
        if (safeLoc == null) {
            // Fallback: multiply(0.5) halves behindDirection in place to 0.75 blocks back along
            // the full facing, without the height reset.
            safeLoc = target.getLocation().add(behindDirection.multiply(0.5));
        }

        // Face the target
        Vector toTarget = target.getLocation().toVector().subtract(safeLoc.toVector());
        // setDirection sets yaw and pitch so the player arrives looking at the target's feet
        // position.
        safeLoc.setDirection(toTarget);

        // Shadow particles at origin
        if (config.areParticlesEnabled()) {
            player.getWorld().spawnParticle(
                    Particle.SMOKE, player.getLocation().add(0, 1, 0),
                    30, 0.5, 1.0, 0.5, 0.1
            );
        }

        // Teleport
        player.teleport(safeLoc);

        // Shadow particles at destination
        if (config.areParticlesEnabled()) {
            // add shifts safeLoc in place, so these particles and the sound below sit one block
            // above the landing spot.
            player.getWorld().spawnParticle(
                    Particle.SMOKE, safeLoc.add(0, 1, 0),
                    30, 0.5, 1.0, 0.5, 0.1
            );
        }

        // Sound
        if (config.areSoundsEnabled()) {
            player.playSound(safeLoc, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.2f);
        }

        // Grant brief invisibility after teleport
        player.addPotionEffect(new PotionEffect(
                PotionEffectType.INVISIBILITY,
                20, 0, false, false, false
        ));

        // The 20-tick invisibility added above leaves isInvisible unset, so the damage handlers do
        // not clear it.
        player.sendMessage(config.getMessage("astra.shadow_step"));
        setCooldown("shadow_step");

        return true;
    }

    // ==================== Event Handlers ====================

    @Override
    protected void onHitEntity(@NotNull EntityDamageByEntityEvent event) {
        // Non-living victims get no backstab and do not break invisibility.
        if (!(event.getEntity() instanceof LivingEntity target)) {
            return;
        }

        // Apply backstab damage
        double multiplier = getBackstabMultiplier(target);
        // Any value other than exactly 1.0 counts as a backstab and scales the event's damage.
        if (multiplier != 1.0) {
            event.setDamage(event.getDamage() * multiplier);

            if (config.areParticlesEnabled()) {
                target.getWorld().spawnParticle(
                        Particle.CRIT, target.getLocation().add(0, 1.5, 0),
                        15, 0.3, 0.3, 0.3, 0.1
                );
            }

            if (config.areSoundsEnabled()) {
                player.playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 1.0f, 1.2f);
            }
        }

        // Break invisibility when dealing damage
        if (isInvisible) {
            // Landing a hit always ends timed invisibility, which also starts its cooldown.
            deactivateInvisibility();
        }
    }

    @Override
    protected void onDamagedByEntity(@NotNull EntityDamageByEntityEvent event) {
        // Break invisibility when taking damage
        if (isInvisible) {
            // Taking damage from an entity ends timed invisibility the same way.
            deactivateInvisibility();
        }
    }

    @Override
    protected void onProjectileHit(@NotNull ProjectileHitEvent event) {
        // Only arrows registered by throwDagger are handled; removal keeps each dagger from being
        // handled twice.
        if (activeDaggers.contains(event.getEntity().getUniqueId())) {
            activeDaggers.remove(event.getEntity().getUniqueId());

            // Hits on blocks only untrack the dagger; a living target gets 60 ticks of poison at
            // amplifier 0.
            if (event.getHitEntity() instanceof LivingEntity target) {
                // Apply poison on hit
                target.addPotionEffect(new PotionEffect(
                        PotionEffectType.POISON,
                        60, 0, false, false, true
                ));

                if (config.areParticlesEnabled()) {
                    target.getWorld().spawnParticle(
                            Particle.WITCH, target.getLocation().add(0, 1, 0),
                            10, 0.3, 0.5, 0.3, 0.05
                    );
                }
            }
        }
    }

    @Override
    protected void onCleanup() {
        // Remove invisibility
        if (isInvisible) {
            // Unlike deactivateInvisibility, this sets no cooldown and plays no sound or
            // particles.
            isInvisible = false;
            if (invisibilityTask != null) {
                invisibilityTask.cancel();
            }
            player.removePotionEffect(PotionEffectType.INVISIBILITY);
        }

        // Stop phasing
        if (isPhasing) {
            // Unlike deactivatePhase, this neither moves the player to a safe spot nor sets a
            // cooldown.
            isPhasing = false;
            if (phaseTask != null) {
                phaseTask.cancel();
            }
            player.removePotionEffect(PotionEffectType.RESISTANCE);
        }

        // Forgets tracked daggers, so a dagger still in flight no longer poisons what it hits.
        activeDaggers.clear();
    }

    // ==================== Public Accessors ====================

    public boolean isInvisible() {
        // Read by InvisibilityAbility to decide whether deactivation is needed.
        return isInvisible;
    }

    public boolean isPhasing() {
        return isPhasing;
    }

    // ==================== Inner Classes ====================

    private static class DaggerThrowAbility extends Ability {
        /**
         * Each wrapper holds the typed gem so onActivate can call the gem's package-private
         * ability methods.
         */
        private final AstraGem astraGem;

        public DaggerThrowAbility(AstraGem gem, double cooldown) {
            // The 1 here, like the 2 and 3 in the other wrappers, matches the tier each ability's
            // method checks.
            super(gem, "Dagger Throw", "Throw a poisoned dagger", 1, false, cooldown);
            this.astraGem = gem;
        }

        @Override
        protected boolean onActivate() {
            // Delegates fully, so cooldown and messages come from throwDagger.
            return astraGem.throwDagger();
        }

        @Override
        protected void onDeactivate() {
        }

        @Override
        protected void onTick() {
        }
    }

    private static class InvisibilityAbility extends Ability {
        private final AstraGem astraGem;

        public InvisibilityAbility(AstraGem gem, double cooldown) {
            super(gem, "Invisibility", "Become invisible", 1, false, cooldown);
            this.astraGem = gem;
        }

        @Override
        protected boolean onActivate() {
            return astraGem.activateInvisibility();
        }

        @Override
        protected void onDeactivate() {
            // Checks the flag first so a deactivation while not invisible does not start a
            // cooldown.
            if (astraGem.isInvisible()) {
                astraGem.deactivateInvisibility();
            }
        }

        @Override
        protected void onTick() {
        }
    }

    private static class PhaseAbility extends Ability {
        private final AstraGem astraGem;

        public PhaseAbility(AstraGem gem, double cooldown) {
            super(gem, "Phase", "Walk through walls", 2, false, cooldown);
            this.astraGem = gem;
        }

        @Override
        protected boolean onActivate() {
            return astraGem.activatePhase();
        }

        @Override
        protected void onDeactivate() {
            // Same guard as above: no phase cooldown is set unless phasing is actually running.
            if (astraGem.isPhasing()) {
                astraGem.deactivatePhase();
            }
        }

        @Override
        protected void onTick() {
        }
    }

    private static class ShadowStepAbility extends Ability {
        private final AstraGem astraGem;

        public ShadowStepAbility(AstraGem gem, double cooldown) {
            super(gem, "Shadow Step", "Teleport behind a target", 3, false, cooldown);
            this.astraGem = gem;
        }

        @Override
        protected boolean onActivate() {
            // Tier, cooldown and target checks all happen inside shadowStep.
            return astraGem.shadowStep();
        }

        @Override
        protected void onDeactivate() {
        }

        @Override
        protected void onTick() {
        }
    }
}
