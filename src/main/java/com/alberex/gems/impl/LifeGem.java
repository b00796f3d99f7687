/*
 * Gives a player's Life gem its passive healing and four health abilities. Each passive tick
 * counts toward natural regeneration and re-holds an active Heart Lock. On multiples of
 * tickCounter it also draws aura particles, refreshes the Life Sense action bar and re-applies the
 * max-health bonus. The click handlers and the four nested Ability classes reach the same private
 * methods, which check tier and cooldown, change health or potion effects, and show feedback.
 * Heart Lock and Lifesteal Aura share state between their activate method, a scheduled end task,
 * the passive tick and cleanup, and each one's cooldown starts only when it ends.
 */
package com.alberex.gems.impl;

import com.alberex.AlbeRex;
import com.alberex.gems.Gem;
import com.alberex.gems.GemType;
import com.alberex.gems.abilities.Ability;
import com.alberex.utils.LocationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;

/**
 * Life Gem - Heart/Health manipulation.
 *
 * Playstyle: Sustain, tankiness, healing utility
 *
 * Passives:
 * - Natural regeneration
 * - Life Sense
 * - Vitality
 *
 * Abilities:
 * - Left-Click: Lifesteal Aura (toggle)
 * - Right-Click: Health Share
 * - Shift+Left: Regeneration Burst
 * - Shift+Right: Heart Lock (toggle)
 */
public class LifeGem extends Gem {

    // State tracking
    private boolean heartLockActive = false;
    /**
     * Health captured at activation; tickHeartLock raises the player back to it but never lowers
     * them, so healing above it is kept.
     */
    private double lockedHealth = 0;
    private BukkitTask heartLockTask;
    /**
     * Wall-clock end of the lock in milliseconds, checked on each passive tick alongside the
     * scheduled task, so the lock ends at whichever comes first; at 50 ms per tick both aim at the
     * same moment, and a lagging server makes the clock check fire first.
     */
    private long heartLockEndTime = 0;

    private boolean lifestealAuraActive = false;
    /**
     * Pending end task for the aura; deactivateLifestealAura cancels and clears it so a manual
     * toggle-off does not let it fire later.
     */
    private BukkitTask lifestealAuraTask;

    /**
     * Counts passive ticks since the last natural heal and is reset to 0 each time it reaches
     * REGEN_INTERVAL.
     */
    private int regenTicks = 0;
    private final Map<UUID, Long> sharedWith = new HashMap<>();

    // Ability constants
    private static final double REGEN_AMOUNT = 0.5; // quarter heart per interval
    /**
     * Measured in passive-tick calls: with REGEN_AMOUNT 0.5, this heals 0.5 health every 40 calls.
     */
    private static final int REGEN_INTERVAL = 40; // 2 seconds
    private static final double HEALTH_SHARE_PERCENT = 0.25;
    private static final double HEALTH_SHARE_RADIUS = 10.0;
    /**
     * Base Heart Lock length in ticks, before the 20 ticks added per tier.
     */
    private static final int HEART_LOCK_DURATION = 100; // 5 seconds
    private static final double LIFESTEAL_PERCENT = 0.2;
    /**
     * Health points added per tier to the base max of 20: tier 3 gives 20 + 12 = 32, or 16 hearts.
     */
    private static final double VITALITY_BONUS = 4.0; // 2 extra hearts per tier

    public LifeGem(@NotNull AlbeRex plugin, @NotNull Player player) {
        super(plugin, player, GemType.LIFE);
    }

    @Override
    protected void onInitialize() {
        // Apply vitality bonus
        applyVitalityBonus();
    }

    @Override
    protected void registerAbilities() {
        // Each value is handed to its matching Ability; the burst and aura methods read
        // "regeneration" and "lifesteal" again when they set their cooldowns under the names
        // regeneration_burst and lifesteal_aura.
        double healthShareCooldown = config.getGemCooldown(GemType.LIFE, "health_share");
        double heartLockCooldown = config.getGemCooldown(GemType.LIFE, "heart_lock");
        double regenerationCooldown = config.getGemCooldown(GemType.LIFE, "regeneration");
        double lifestealCooldown = config.getGemCooldown(GemType.LIFE, "lifesteal");

        registerAbility(new HealthShareAbility(this, healthShareCooldown));
        registerAbility(new HeartLockAbility(this, heartLockCooldown));
        registerAbility(new RegenerationBurstAbility(this, regenerationCooldown));
        registerAbility(new LifestealAuraAbility(this, lifestealCooldown));
    }

    // ==================== Passive System ====================

    @Override
    protected void onPassiveTick() {
        // Has its own counter, separate from tickCounter, so regeneration keeps a 40-call rhythm.
        regenTicks++;

        // Natural regeneration
        if (regenTicks >= REGEN_INTERVAL) {
            regenTicks = 0;
            applyNaturalRegeneration();
        }

        // Heart lock maintenance
        if (heartLockActive) {
            // Heart Lock is enforced by polling: damage taken since the previous tick is undone
            // here, and the lock's time limit is checked here too.
            tickHeartLock();
        }

        // Lifesteal aura particles
        if (lifestealAuraActive && tickCounter % 10 == 0) {
            spawnLifestealParticles();
        }

        // Life Sense every second
        if (tickCounter % 20 == 0) {
            updateLifeSense();
        }

        // Vitality aura check (every 5 seconds)
        if (tickCounter % 100 == 0) {
            // Re-applied periodically so that a max-health base reset by something else is raised
            // again, since applyVitalityBonus only ever raises it.
            applyVitalityBonus();
        }
    }

    private void applyVitalityBonus() {
        if (!canUsePassives()) return;

        // Example: tier 2 gives a bonus of 8, so targetMax is 28.
        double bonusHealth = VITALITY_BONUS * getTierNumber();
        double baseMax = 20.0;
        double targetMax = baseMax + bonusHealth;

        // Null-checked because getAttribute can return null.
        AttributeInstance maxHealthAttr = player.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealthAttr != null) {
            double currentMax = maxHealthAttr.getBaseValue();
            // Raises only: a base already at or above the target is left as it is.
            if (currentMax < targetMax) {
                maxHealthAttr.setBaseValue(targetMax);
            }
        }
    }

    private void removeVitalityBonus() {
        AttributeInstance maxHealthAttr = player.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealthAttr != null) {
            // Resets the base to plain 20 regardless of any other change made to it while the gem
            // was held.
            maxHealthAttr.setBaseValue(20.0);
        }

        // Cap current health to new max
        if (player.getHealth() > 20.0) {
            player.setHealth(20.0);
        }
    }

    private void applyNaturalRegeneration() {
        if (!canUsePassives()) return;

        // getValue includes attribute modifiers, unlike the base value that the vitality bonus
        // sets.
        double maxHealth = player.getAttribute(Attribute.MAX_HEALTH).getValue();
        double currentHealth = player.getHealth();

        if (currentHealth < maxHealth) {
            // Example: with max 28 and health 21 this gives 21.5, and since 21 is below 26 a heart
            // particle shows.
            double newHealth = Math.min(maxHealth, currentHealth + REGEN_AMOUNT);
            player.setHealth(newHealth);

            // Subtle regen particles when actually healing
            if (config.areParticlesEnabled() && currentHealth < maxHealth - 2) {
                player.getWorld().spawnParticle(
                        Particle.HEART,
                        player.getLocation().add(0, 2.2, 0),
                        1,
                        0.2, 0.1, 0.2,
                        0
                );
            }
        }
    }

    private void updateLifeSense() {
        if (!canUsePassives()) return;

        List<Player> nearbyPlayers = LocationUtils.getNearbyPlayers(player.getLocation(), 15);
        // The caller is dropped so Life Sense reports only other players.
        nearbyPlayers.remove(player);

        if (nearbyPlayers.isEmpty()) return;

        // Find lowest health percentage player
        Player lowestPlayer = null;
        // Starting at 1.0 with a strict comparison means full-health players are never picked, and
        // ties keep the first one found.
        double lowestPercent = 1.0;

        for (Player nearby : nearbyPlayers) {
            double maxHealth = nearby.getAttribute(Attribute.MAX_HEALTH).getValue();
            double percent = nearby.getHealth() / maxHealth;

            if (percent < lowestPercent) {
                lowestPercent = percent;
                lowestPlayer = nearby;
            }
        }

        // Show hearts indicator if someone is below 50%
        if (lowestPlayer != null && lowestPercent < 0.5) {
            // Example: 7 of 20 health is 35%, so three hearts show in gold; below 25% they turn
            // red, and at least one heart is drawn even under 2 health.
            int hearts = (int)(lowestPlayer.getHealth() / 2);
            player.sendActionBar(
                    Component.text("⚠ " + lowestPlayer.getName() + ": ")
                            .color(NamedTextColor.YELLOW)
                            .append(Component.text("❤".repeat(Math.max(1, hearts)))
                            .color(lowestPercent < 0.25
                                    ? NamedTextColor.RED
                                    : NamedTextColor.GOLD))
            );
        }
    }

    private void spawnLifestealParticles() {
        if (!config.areParticlesEnabled()) return;

        Location loc = player.getLocation().add(0, 1, 0);
        // Eight points on a 1.5-block ring one block above the player's location.
        for (Location point : LocationUtils.getCircleLocations(loc, 1.5, 8)) {
            player.getWorld().spawnParticle(
                    Particle.DAMAGE_INDICATOR,
                    point,
                    1,
                    0, 0.2, 0,
                    0
            );
        }
    }

    // ==================== Active Abilities ====================

    @Override
    protected boolean onLeftClick() {
        // Below tier 3 left-click fails silently; the tier message inside toggleLifestealAura is
        // reached only through LifestealAuraAbility.
        if (isAbilityUnlocked(3)) {
            return toggleLifestealAura();
        }
        return false;
    }

    @Override
    protected boolean onRightClick() {
        // No tier check here or on shift-right-click; regenerationBurst checks its own tier.
        return healthShare();
    }

    @Override
    protected boolean onShiftLeftClick() {
        return regenerationBurst();
    }

    @Override
    protected boolean onShiftRightClick() {
        return toggleHeartLock();
    }

    private boolean healthShare() {
        // A true result from checkCooldown aborts, and the cooldown is set only at the end, after
        // a successful share.
        if (checkCooldown("health_share")) return false;

        List<Player> nearbyPlayers = LocationUtils.getNearbyPlayers(player.getLocation(), HEALTH_SHARE_RADIUS);
        nearbyPlayers.remove(player);

        if (nearbyPlayers.isEmpty()) {
            player.sendMessage(config.getMessageNoPrefix("ability.no_allies_nearby"));
            return false;
        }

        // Get players who are below 75% health
        List<Player> needsHealing = new ArrayList<>();
        for (Player nearby : nearbyPlayers) {
            double maxHealth = nearby.getAttribute(Attribute.MAX_HEALTH).getValue();
            if (nearby.getHealth() < maxHealth * 0.75) {
                needsHealing.add(nearby);
            }
        }

        if (needsHealing.isEmpty()) {
            // Fallback: if every ally is at or above 75%, the share is split among all of them.
            needsHealing = nearbyPlayers; // Heal anyone if nobody needs it
        }

        // Calculate health to share
        double shareAmount = player.getHealth() * HEALTH_SHARE_PERCENT;
        // Example: a caster at 20 health shares 5, split over two allies as 2.5 each.
        double healPerPlayer = shareAmount / needsHealing.size();

        // Don't cut self too low
        if (player.getHealth() - shareAmount < 4) {
            shareAmount = player.getHealth() - 4;
            healPerPlayer = shareAmount / needsHealing.size();
        }

        if (shareAmount <= 0) {
            player.sendMessage(config.getMessageNoPrefix("ability.not_enough_health"));
            return false;
        }

        // Apply sharing
        player.setHealth(player.getHealth() - shareAmount);

        for (Player ally : needsHealing) {
            double maxHealth = ally.getAttribute(Attribute.MAX_HEALTH).getValue();
            double newHealth = Math.min(maxHealth, ally.getHealth() + healPerPlayer);
            ally.setHealth(newHealth);

            // Link particles
            drawHealthBeam(player.getLocation().add(0, 1, 0), ally.getLocation().add(0, 1, 0));

            // The amount is divided by 2 to show it in hearts.
            ally.sendMessage(config.getMessage("life.received_health",
                    "player", player.getName(),
                    "amount", String.format("%.1f", healPerPlayer / 2)
            ));
        }

        if (config.areParticlesEnabled()) {
            player.getWorld().spawnParticle(
                    Particle.HEART,
                    player.getLocation().add(0, 2, 0),
                    10,
                    0.5, 0.5, 0.5,
                    0
            );
        }

        if (config.areSoundsEnabled()) {
            player.getWorld().playSound(player.getLocation(), Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1.0f, 1.5f);
        }

        player.sendMessage(config.getMessage("life.health_share"));

        setCooldown("health_share");
        return true;
    }

    private void drawHealthBeam(Location start, Location end) {
        if (!config.areParticlesEnabled()) return;

        List<Location> points = LocationUtils.getLineLocations(start, end, 0.5);
        for (Location point : points) {
            player.getWorld().spawnParticle(
                    Particle.HEART,
                    point,
                    1,
                    0.1, 0.1, 0.1,
                    0
            );
        }
    }

    private boolean toggleHeartLock() {
        // A second use ends the lock early with no cooldown check; the cooldown then starts from
        // deactivateHeartLock.
        if (heartLockActive) {
            deactivateHeartLock();
            return true;
        }

        if (checkCooldown("heart_lock")) return false;

        // Activate heart lock
        heartLockActive = true;
        lockedHealth = player.getHealth();

        // Duration scales with tier
        int duration = HEART_LOCK_DURATION + (getTierNumber() * 20);
        // Example: tier 2 gives 100 + 40 = 140 ticks, which is 7000 ms at 50 ms per tick.
        heartLockEndTime = System.currentTimeMillis() + (duration * 50L);

        if (config.areParticlesEnabled()) {
            player.getWorld().spawnParticle(
                    Particle.ENCHANT,
                    player.getLocation().add(0, 1, 0),
                    30,
                    0.5, 1.0, 0.5,
                    0.5
            );
        }

        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 1.0f);
        }

        player.sendMessage(config.getMessage("life.heart_lock",
                "hearts", String.format("%.1f", lockedHealth / 2)
        ));

        // Schedule deactivation
        heartLockTask = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // This guard stops a second deactivation if the lock already ended by toggle or clock,
            // which would otherwise replay the sound and restart the cooldown.
            if (heartLockActive) {
                deactivateHeartLock();
            }
        }, duration);

        return true;
    }

    private void deactivateHeartLock() {
        heartLockActive = false;
        if (heartLockTask != null) {
            // Cancelled so the scheduled end cannot fire after a manual or clock-based end.
            heartLockTask.cancel();
            heartLockTask = null;
        }

        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 0.5f, 1.0f);
        }

        // Start cooldown when the lock ends
        setCooldown("heart_lock");
    }

    private void tickHeartLock() {
        // Clock-based end; the early return means health is not restored on the tick the lock
        // ends.
        if (System.currentTimeMillis() >= heartLockEndTime) {
            deactivateHeartLock();
            return;
        }

        // Lock health - reset damage
        if (player.getHealth() < lockedHealth) {
            player.setHealth(lockedHealth);
        }

        // Particles
        if (tickCounter % 10 == 0 && config.areParticlesEnabled()) {
            player.getWorld().spawnParticle(
                    Particle.ENCHANT,
                    player.getLocation().add(0, 1, 0),
                    5,
                    0.3, 0.5, 0.3,
                    0.1
            );
        }
    }

    private boolean regenerationBurst() {
        // Tier 2 is checked here because shift-left-click reaches this method with no tier check
        // of its own.
        if (!isAbilityUnlocked(2)) {
            player.sendMessage(config.getMessageNoPrefix("ability.tier_required", "tier", 2));
            return false;
        }
        if (checkCooldown("regeneration_burst")) return false;

        // Apply strong regeneration
        int duration = 100 + (getTierNumber() * 20); // Duration scales with tier
        // Example: tier 3 gives 160 ticks of Regeneration at amplifier 2, which is level III;
        // Absorption stays at amplifier 1 for every tier.
        int amplifier = getTierNumber() - 1; // Amplifier scales with tier

        player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, duration, amplifier, false, true, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, duration, 1, false, true, true));

        if (config.areParticlesEnabled()) {
            player.getWorld().spawnParticle(
                    Particle.HEART,
                    player.getLocation().add(0, 1.5, 0),
                    20,
                    0.5, 0.5, 0.5,
                    0.1
            );
            player.getWorld().spawnParticle(
                    Particle.HAPPY_VILLAGER,
                    player.getLocation().add(0, 1, 0),
                    15,
                    0.5, 1.0, 0.5,
                    0
            );
        }

        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.5f);
        }

        player.sendMessage(config.getMessage("life.regeneration"));

        // The name "regeneration_burst" is what checkCooldown looks up above, while the length
        // comes from the "regeneration" config key.
        setCooldown("regeneration_burst", config.getGemCooldown(GemType.LIFE, "regeneration"));
        return true;
    }

    private boolean toggleLifestealAura() {
        if (!isAbilityUnlocked(3)) {
            player.sendMessage(config.getMessageNoPrefix("ability.tier_required", "tier", 3));
            return false;
        }

        // Toggle off if already active
        if (lifestealAuraActive) {
            deactivateLifestealAura();
            return true;
        }

        if (checkCooldown("lifesteal_aura")) return false;

        lifestealAuraActive = true;
        // Fixed length in ticks, not scaled by tier.
        int duration = 200; // 10 seconds

        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.3f, 1.5f);
        }

        player.sendMessage(config.getMessage("life.lifesteal"));

        // Schedule end
        lifestealAuraTask = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (lifestealAuraActive) {
                deactivateLifestealAura();
            }
        }, duration);

        return true;
    }

    private void deactivateLifestealAura() {
        // As with Heart Lock, the lifesteal_aura cooldown starts when the aura ends, whether by
        // toggle, timer or the ability's onDeactivate.
        lifestealAuraActive = false;
        if (lifestealAuraTask != null) {
            lifestealAuraTask.cancel();
            lifestealAuraTask = null;
        }

        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.5f, 0.5f);
        }

        // Start cooldown when the aura ends
        setCooldown("lifesteal_aura", config.getGemCooldown(GemType.LIFE, "lifesteal"));
    }

    // ==================== Combat Hooks ====================

    @Override
    protected void onHitEntity(@NotNull EntityDamageByEntityEvent event) {
        // Non-living targets are ignored even while the aura is active.
        if (!(event.getEntity() instanceof LivingEntity target)) return;

        // Lifesteal aura effect
        if (lifestealAuraActive) {
            double damage = event.getFinalDamage();
            // Example: 10 final damage at multiplier 1.0 heals 2 health, reported as 1.0 hearts,
            // and the heal is capped at the caster's max.
            double healAmount = damage * LIFESTEAL_PERCENT * getDamageMultiplier();

            double maxHealth = player.getAttribute(Attribute.MAX_HEALTH).getValue();
            double newHealth = Math.min(maxHealth, player.getHealth() + healAmount);
            player.setHealth(newHealth);

            // Lifesteal particles on the target
            if (config.areParticlesEnabled()) {
                player.getWorld().spawnParticle(
                        Particle.DAMAGE_INDICATOR,
                        target.getLocation().add(0, 1, 0),
                        5,
                        0.2, 0.3, 0.2,
                        0
                );
            }

            // Sent on every qualifying hit.
            player.sendMessage(config.getMessage("life.lifesteal_amount",
                    "amount", String.format("%.1f", healAmount / 2)
            ));
        }
    }

    @Override
    protected void onDamagedByEntity(@NotNull EntityDamageByEntityEvent event) {
        // Heart Lock damage is undone in tickHeartLock via health reset
    }

    @Override
    protected void onProjectileHit(@NotNull ProjectileHitEvent event) {
        // Life gem has no special projectile mechanics
    }

    // ==================== Cleanup ====================

    @Override
    protected void onCleanup() {
        // Remove vitality bonus
        removeVitalityBonus();

        // Deactivate toggles
        if (heartLockActive) {
            // Flags are cleared and tasks cancelled directly instead of through the deactivate
            // methods, so cleanup plays no sound and sets no cooldown.
            heartLockActive = false;
            if (heartLockTask != null) {
                heartLockTask.cancel();
            }
        }

        if (lifestealAuraActive) {
            lifestealAuraActive = false;
            if (lifestealAuraTask != null) {
                lifestealAuraTask.cancel();
            }
        }
    }

    // ==================== Getters ====================

    public boolean isHeartLockActive() { return heartLockActive; }
    public boolean isLifestealAuraActive() { return lifestealAuraActive; }
    public double getLockedHealth() { return lockedHealth; }

    // ==================== Ability Classes ====================

    private static class HealthShareAbility extends Ability {
        public HealthShareAbility(Gem gem, double cooldown) {
            // Each wrapper delegates to the same private method as the matching click handler, so
            // tier, cooldown and feedback rules are shared.
            super(gem, "Health Share", "Share health with nearby allies", 1, false, cooldown);
        }

        @Override
        protected boolean onActivate() {
            // The instanceof guard makes activation report false if this wrapper holds a gem of
            // another type.
            if (gem instanceof LifeGem lifeGem) {
                return lifeGem.healthShare();
            }
            return false;
        }

        @Override
        protected void onDeactivate() {}

        @Override
        protected void onTick() {}
    }

    private static class HeartLockAbility extends Ability {
        public HeartLockAbility(Gem gem, double cooldown) {
            super(gem, "Heart Lock", "Lock health at current value", 1, false, cooldown);
        }

        @Override
        protected boolean onActivate() {
            if (gem instanceof LifeGem lifeGem) {
                return lifeGem.toggleHeartLock();
            }
            return false;
        }

        @Override
        protected void onDeactivate() {
            // Only ends a lock that is running, so deactivating an idle ability does not start a
            // cooldown.
            if (gem instanceof LifeGem lifeGem && lifeGem.heartLockActive) {
                lifeGem.deactivateHeartLock();
            }
        }

        @Override
        protected void onTick() {}
    }

    private static class RegenerationBurstAbility extends Ability {
        public RegenerationBurstAbility(Gem gem, double cooldown) {
            super(gem, "Regeneration Burst", "Massive heal over time", 2, false, cooldown);
        }

        @Override
        protected boolean onActivate() {
            if (gem instanceof LifeGem lifeGem) {
                return lifeGem.regenerationBurst();
            }
            return false;
        }

        @Override
        protected void onDeactivate() {}

        @Override
        protected void onTick() {}
    }

    private static class LifestealAuraAbility extends Ability {
        public LifestealAuraAbility(Gem gem, double cooldown) {
            super(gem, "Lifesteal Aura", "Steal health on attacks", 3, false, cooldown);
        }

        @Override
        protected boolean onActivate() {
            if (gem instanceof LifeGem lifeGem) {
                return lifeGem.toggleLifestealAura();
            }
            return false;
        }

        @Override
        protected void onDeactivate() {
            // Only ends an aura that is running, so deactivating an idle ability does not start
            // the lifesteal_aura cooldown.
            if (gem instanceof LifeGem lifeGem && lifeGem.lifestealAuraActive) {
                lifeGem.deactivateLifestealAura();
            }
        }

        @Override
        protected void onTick() {}
    }
}
