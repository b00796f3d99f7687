package com.alberex.gems.impl;

import com.alberex.AlbeRex;
import com.alberex.gems.Gem;
import com.alberex.gems.GemType;
import com.alberex.gems.abilities.Ability;
import com.alberex.utils.ChargeBar;
import com.alberex.utils.LocationUtils;

import java.util.Collection;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.Material;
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
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

/**
 * Strength gem - Focuses on power and destructive abilities
 * <p>
 * Passive abilities:
 * - Titan: Constant Strength effect (Strength II from tier 2)
 * - Armor piercing and amplified knockback on melee hits
 *
 * Active abilities:
 * - Right-click: Power Strike (charge, then spent on the next melee hit)
 * - Shift + Left-click: Nullify (remove enemy buffs, apply weakness)
 * - Shift + Right-click: Iron Skin (tier 3, temporary damage resistance)
 */
public class StrengthGem extends Gem {

    private boolean powerStrikeCharged = false;
    private BukkitTask powerStrikeTask;
    private int powerStrikeChargeTime = 0;
    private ChargeBar chargeBar; // Boss bar for charging

    // Store player's original XP
    private float savedExp = 0f;
    private int savedLevel = 0;
    private String chargeDisplayType; // Store charge type at initialization

    private boolean ironSkinActive = false;
    private BukkitTask ironSkinTask;

    private int consecutiveHits = 0;
    private long lastHitTime = 0;

    // Titan passive values
    private static final double TITAN_DAMAGE_BONUS = 0.15; // 15% bonus damage
    private static final double ARMOR_PIERCE_PERCENT = 0.1;
    private static final double KNOCKBACK_MULTIPLIER = 1.3;

    // Power Strike values
    private static final int POWER_STRIKE_CHARGE_TIME = 60; // ticks (3 seconds)
    private static final double POWER_STRIKE_DAMAGE = 4.0;

    // Iron Skin values
    private static final int IRON_SKIN_DURATION = 100; // ticks (5 seconds)

    // Nullify values
    private static final double NULLIFY_RADIUS = 8.0;

    public StrengthGem(@NotNull AlbeRex plugin, @NotNull Player player) {
        super(plugin, player, GemType.STRENGTH);
    }

    @Override
    protected void onInitialize() {
        // Get charge display type from config
        this.chargeDisplayType = config.getChargeDisplayType();

        // If using BOSS_BAR, initialize it
        if ("BOSS_BAR".equals(chargeDisplayType)) {
            chargeBar = new ChargeBar(player);
        }

        // Apply constant passive effect
        applyTitanPassive();
    }

    @Override
    protected void registerAbilities() {
        // Read cooldowns from config
        double nullifyCooldown = config.getGemCooldown(GemType.STRENGTH, "nullify");
        double powerStrikeCooldown = config.getGemCooldown(GemType.STRENGTH, "power_strike");
        double ironSkinCooldown = config.getGemCooldown(GemType.STRENGTH, "iron_skin");

        // Tier 1 and 2 abilities
        registerAbility(new NullifyAbility(this, nullifyCooldown));
        registerAbility(new PowerStrikeAbility(this, powerStrikeCooldown));

        // Tier 3 abilities
        registerAbility(new IronSkinAbility(this, ironSkinCooldown));
    }

    @Override
    protected void onPassiveTick() {
        // Update passive effects every 100 ticks (5 seconds) to reduce spam
        if (tickCounter % 100 == 0) {
            applyTitanPassive();
        }

        // Power strike aura
        if (powerStrikeCharged && tickCounter % 5 == 0) {
            spawnPowerStrikeParticles();
        }

        // Iron skin visual
        if (ironSkinActive && tickCounter % 10 == 0) {
            spawnIronSkinParticles();
        }

        // Reset consecutive hits after 3 seconds of no combat
        if (System.currentTimeMillis() - lastHitTime > 3000 && consecutiveHits > 0) {
            consecutiveHits = 0;
        }
    }

    /**
     * Apply Titan passive effect (constant Strength)
     */
    private void applyTitanPassive() {
        if (!canUsePassives()) {
            return;
        }

        // Apply Strength with 10 second duration (refreshed by the passive tick)
        // Strength I at tier 1, Strength II from tier 2 on
        int amplifier = Math.min(1, getTierNumber() - 1);
        // 200 ticks is twice the 100-tick refresh in onPassiveTick, so the effect is renewed
        // before it can lapse.
        player.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 200, amplifier, false, false, true));
    }

    /**
     * Spawn power strike particles
     */
    private void spawnPowerStrikeParticles() {
        if (!config.areParticlesEnabled()) {
            return;
        }

        Location loc = player.getLocation().add(0, 1, 0);
        player.getWorld().spawnParticle(Particle.CRIT, loc.add(player.getLocation().getDirection().multiply(0.5)),
                5, 0.2, 0.2, 0.2, 0.05);
        player.getWorld().spawnParticle(Particle.ENCHANT, player.getLocation().add(0, 1.5, 0),
                3, 0.3, 0.3, 0.3, 0.5);
    }

    /**
     * Spawn iron skin particles
     */
    private void spawnIronSkinParticles() {
        if (!config.areParticlesEnabled()) {
            return;
        }

        Location loc = player.getLocation().add(0, 1, 0);
        player.getWorld().spawnParticle(Particle.BLOCK, loc, 5, 0.4, 0.6, 0.4, 0,
                Material.IRON_BLOCK.createBlockData());
    }

    /**
     * Left Click: Release the power strike if it is charged
     */
    @Override
    protected boolean onLeftClick() {
        // If power strike is charged, release it
        if (powerStrikeCharged) {
            // releasePowerStrike always returns true, so left-clicking with a charge ready reports
            // a handled click; the charge itself is spent only in onHitEntity.
            return releasePowerStrike();
        }

        return false;
    }

    /**
     * Right Click: Start charging Power Strike
     */
    @Override
    protected boolean onRightClick() {
        // Try Power Strike with right-click
        return startPowerStrike();
    }

    /**
     * Shift Left Click: Nullify
     */
    @Override
    protected boolean onShiftLeftClick() {
        return executeNullify();
    }

    /**
     * Shift Right Click: Iron Skin (Tier 3)
     */
    @Override
    protected boolean onShiftRightClick() {
        return executeIronSkin();
    }

    // Ability: Nullify (Shift + Left Click) - Tier 1
    boolean executeNullify() {
        if (checkCooldown("nullify")) {
            return false;
        }

        // The radius grows by one block per tier, so tier 3 reaches 11 blocks.
        double radius = NULLIFY_RADIUS + getTierNumber();
        Location center = player.getLocation();
        List<LivingEntity> targets = LocationUtils.getNearbyLivingEntities(center, radius, player);

        int affected = 0;

        for (LivingEntity target : targets) {
            // Clear buffs (potion effects)
            Collection<PotionEffect> effects = target.getActivePotionEffects();
            for (PotionEffect effect : effects) {
                PotionEffectType type = effect.getType();

                // Only remove beneficial effects from enemies
                if (isBeneficialEffect(type)) {
                    target.removePotionEffect(type);
                    affected++;
                }
            }

            // Spawn particles on target
            if (config.areParticlesEnabled()) {
                target.getWorld().spawnParticle(Particle.WITCH, target.getLocation().add(0, 1, 0),
                        15, 0.3, 0.5, 0.3, 0.1);
            }

            // Apply weakness
            target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 40, 1, false, false, true));
        }

        // Create nullify area effect
        if (config.areParticlesEnabled()) {
            // Create expanding ring
            for (int i = 1; i <= 3; i++) {
                final int ring = i;
                // Rings at 2.5, 5 and 7.5 blocks appear at 0, 3 and 6 ticks. The center was
                // captured at cast time, so the rings do not follow the player.
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    for (Location loc : LocationUtils.getCircleLocations(center, ring * 2.5, 16)) {
                        player.getWorld().spawnParticle(Particle.WITCH, loc.add(0, 0.5, 0),
                                3, 0.1, 0.2, 0.1, 0.02);
                    }
                }, (ring - 1) * 3L);
            }
        }

        // Effects
        if (config.areSoundsEnabled()) {
            player.getWorld().playSound(center, Sound.ENTITY_EVOKER_CAST_SPELL, 1.0f, 0.8f);
        }

        // Customizable message
        player.sendMessage(config.getMessage("strength.nullify"));
        // The count printed is every entity in range, not only those that lost a buff.
        if (affected > 0) {
            player.sendMessage(Component.text(
                    "Nullified effects on " + targets.size() + " targets!")
                    .color(NamedTextColor.GOLD));
        }

        setCooldown("nullify");
        return true;
    }

    private boolean isBeneficialEffect(PotionEffectType type) {
        return type.equals(PotionEffectType.SPEED) ||
                type.equals(PotionEffectType.HASTE) ||
                type.equals(PotionEffectType.STRENGTH) ||
                type.equals(PotionEffectType.INSTANT_HEALTH) ||
                type.equals(PotionEffectType.JUMP_BOOST) ||
                type.equals(PotionEffectType.REGENERATION) ||
                type.equals(PotionEffectType.RESISTANCE) ||
                type.equals(PotionEffectType.FIRE_RESISTANCE) ||
                type.equals(PotionEffectType.WATER_BREATHING) ||
                type.equals(PotionEffectType.INVISIBILITY) ||
                type.equals(PotionEffectType.NIGHT_VISION) ||
                type.equals(PotionEffectType.ABSORPTION) ||
                type.equals(PotionEffectType.SATURATION) ||
                type.equals(PotionEffectType.SLOW_FALLING) ||
                type.equals(PotionEffectType.CONDUIT_POWER) ||
                type.equals(PotionEffectType.DOLPHINS_GRACE);
    }

    // Ability: Power Strike (Right Click) - Tier 2
    // Only starts charging; the charge is spent on the next melee hit
    boolean startPowerStrike() {
        if (!isAbilityUnlocked(2)) {
            player.sendMessage(config.getMessageNoPrefix("ability.tier_required", "tier", 2));
            return false;
        }
        // Refuses a second charge while one is charging or ready, so no second charge timer or
        // expiry timer is started.
        if (powerStrikeCharged || powerStrikeTask != null) {
            return false; // Already charging or charged
        }

        if (checkCooldown("power_strike")) {
            return false;
        }

        // Start charging
        powerStrikeChargeTime = 0;

        // Save player's original XP state
        if (config.shouldSaveXP() || "BOSS_BAR".equals(chargeDisplayType)) {
            this.savedExp = player.getExp();
            this.savedLevel = player.getLevel();
        }

        // Show boss bar if using BOSS_BAR type
        if ("BOSS_BAR".equals(chargeDisplayType) && chargeBar != null) {
            chargeBar.show("Power Strike");
        }

        // Sound effect for charging start
        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.5f, 1.5f);
        }

        // Runs every tick starting at once; the handle is kept so resetPowerStrike and
        // onDamagedByEntity can stop a charge in progress.
        powerStrikeTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Stops the timer for a player who left; the charged flag and saved XP stay as
                // they were.
                if (!player.isOnline()) {
                    cancel();
                    return;
                }

                powerStrikeChargeTime++;
                // Reaches exactly 1.0 after POWER_STRIKE_CHARGE_TIME runs; at one tick per run, 30
                // runs give 30 / 60 = 0.5.
                float progress = (float) powerStrikeChargeTime / POWER_STRIKE_CHARGE_TIME;

                // Update based on charge type (read from config)
                switch (chargeDisplayType) {
                    case "BOSS_BAR":
                        if (chargeBar != null) {
                            chargeBar.update(progress * 100, false);
                        }
                        break;

                    case "XP_BAR":
                        // Capped below 1.0 so the XP bar shows nearly full without reaching a
                        // whole level; the level number doubles as the percentage.
                        player.setExp(Math.min(0.999f, progress));
                        player.setLevel((int) (progress * 100));
                        break;

                    case "ACTION_BAR":
                        player.sendActionBar(Component.text(
                                        "Charging Power Strike: " + (int) (progress * 100) + "%")
                                .color(NamedTextColor.GOLD));
                        break;
                    // Other types don't show any visual feedback
                }

                // Particles (if enabled)
                if (config.areParticlesEnabled()) {
                    if (powerStrikeChargeTime % 5 == 0) { // Reduce spam
                        player.getWorld().spawnParticle(Particle.CRIT, player.getLocation().add(0, 1.5, 0),
                                5, 0.3, 0.3, 0.3, 0.05);
                    }
                }

                if (powerStrikeChargeTime >= POWER_STRIKE_CHARGE_TIME) {
                    // Fully charged
                    powerStrikeCharged = true;
                    cancel();

                    // Show the bar as full
                    if ("BOSS_BAR".equals(chargeDisplayType) && chargeBar != null) {
                        chargeBar.update(100, false);
                    } else if ("XP_BAR".equals(chargeDisplayType)) {
                        player.setExp(0.999f);
                        player.setLevel(100);
                    }

                    if (config.areSoundsEnabled()) {
                        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 2.0f);
                    }

                    player.sendActionBar(Component.text("⚔ POWER STRIKE READY! ⚔")
                            .color(NamedTextColor.RED));

                    // Auto-expire after 5 seconds
                    plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                        // Rechecked when the timer fires because the charge may already have been
                        // spent or reset; this delayed task is not stored, so resetPowerStrike
                        // cannot cancel it.
                        if (powerStrikeCharged) {
                            player.sendMessage(config.getMessageNoPrefix("ability.charge_expired"));
                            resetPowerStrike();
                        }
                    }, 100L); // 5 seconds
                }
            }
        }.runTaskTimer(plugin, 0, 1);

        return true; // Successfully started charging, but hasn't fired yet
    }

    /**
     * Release the power strike (only called when already charged)
     */
    private boolean releasePowerStrike() {
        return true;
    }

    void resetPowerStrike() {
        // Only restore XP if a charge was in progress or ready
        boolean wasCharging = powerStrikeCharged || powerStrikeTask != null;
        powerStrikeCharged = false;
        powerStrikeChargeTime = 0;
        if (powerStrikeTask != null) {
            powerStrikeTask.cancel();
            powerStrikeTask = null;
        }

        // Hide boss bar or restore XP
        if ("BOSS_BAR".equals(chargeDisplayType) && chargeBar != null) {
            chargeBar.hide();
        } else if (wasCharging && "XP_BAR".equals(chargeDisplayType)) {
            // Restore saved XP values
            player.setExp(savedExp);
            player.setLevel(savedLevel);
        }
    }

    // Ability: Iron Skin (Shift + Right Click) - Tier 3
    boolean executeIronSkin() {
        // Check tier requirement first
        if (!isAbilityUnlocked(3)) {
            player.sendMessage(config.getMessageNoPrefix("ability.tier_required",
                    "tier", 3));
            return false;
        }

        // Blocks recasting until endIronSkin clears the flag, which also stops the cooldown from
        // being reset.
        if (ironSkinActive) {
            return false;
        }

        if (checkCooldown("iron_skin")) {
            return false;
        }

        ironSkinActive = true;

        // Apply resistance and fire resistance
        int duration = IRON_SKIN_DURATION + (getTierNumber() * 20); // Scales with tier
        player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, duration, 2, false, true, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, duration, 0, false, false, true));

        // Slow effect
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, duration, 0, false, false, false));

        // Visual effects (if enabled)
        if (config.areParticlesEnabled()) {
            player.getWorld().spawnParticle(Particle.BLOCK, player.getLocation().add(0, 1, 0),
                    30, 0.5, 1, 0.5, 0, Material.IRON_BLOCK.createBlockData());
        }

        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_IRON, 1.0f, 0.8f);
            player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_PLACE, 0.5f, 1.0f);
        }

        // Customizable message
        player.sendMessage(config.getMessage("strength.iron_skin"));

        // End after duration
        ironSkinTask = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            endIronSkin();
        }, duration);

        return true;
    }

    void endIronSkin() {
        ironSkinActive = false;
        if (ironSkinTask != null) {
            ironSkinTask.cancel();
            ironSkinTask = null;
        }

        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_IRON, 0.5f, 1.2f);
        }

        // The cooldown starts when the skin ends, not when it is cast, so the effective gap is the
        // duration plus the configured cooldown.
        setCooldown("iron_skin");
    }

    // Helper methods
    private double calculateArmorPierce(double damage, LivingEntity target) {
        // Armor piercing is a passive effect, not ability
        if (!canUsePassives()) {
            return damage; // No passive bonuses
        }

        AttributeInstance armorAttr = target.getAttribute(Attribute.ARMOR);
        if (armorAttr == null) {
            return damage;
        }

        double armor = armorAttr.getValue();
        // Scales without a cap. Example at tier 3 against 20 armor: 0.1 * 3 = 0.3, 20 * 0.3 = 6
        // pierced armor, times 0.5 = 3 bonus damage.
        double piercePercent = ARMOR_PIERCE_PERCENT * getTierNumber(); // 10% per tier
        double piercedArmor = armor * piercePercent;
        double bonusDamage = piercedArmor * 0.5; // Convert to damage

        return damage + bonusDamage;
    }

    // Event handlers
    @Override
    protected void onHitEntity(@NotNull EntityDamageByEntityEvent event) {
        // Check if target is a living entity
        if (!(event.getEntity() instanceof LivingEntity target)) {
            return;
        }

        lastHitTime = System.currentTimeMillis();
        // Incremented before the power strike reads it, so the hit that spends the charge already
        // counts toward its own combo bonus.
        consecutiveHits++;

        // Armor piercing (passive)
        double newDamage = calculateArmorPierce(event.getDamage(), target);
        event.setDamage(newDamage);

        // Power strike
        if (powerStrikeCharged) {
            double powerDamage = POWER_STRIKE_DAMAGE * getDamageMultiplier();

            // Bonus for consecutive hits
            powerDamage += (consecutiveHits * 2);

            // Power damage lands after the armor-pierce bonus, so the added value is stacked on
            // the already raised damage. Example at multiplier 1.0 and consecutiveHits 3: 4.0 + 3
            // * 2 = 10 extra damage.
            event.setDamage(event.getDamage() + powerDamage);

            // Knockback away from the player
            Vector knockback = target.getLocation().toVector().subtract(player.getLocation().toVector())
                    .normalize()
                    .multiply(2.0)
                    .setY(0.5);

            // Apply knockback on next tick
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                target.setVelocity(knockback);
            }, 1L);

            // Visual (if enabled)
            if (config.areParticlesEnabled()) {
                target.getWorld().spawnParticle(Particle.EXPLOSION, target.getLocation().add(0, 1, 0),
                        1, 0, 0, 0, 0);
                target.getWorld().spawnParticle(Particle.CRIT, target.getLocation().add(0, 1, 0),
                        30, 0.5, 0.5, 0.5, 0.3);
            }

            if (config.areSoundsEnabled()) {
                player.getWorld().playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 2.0f, 0.5f);
                player.getWorld().playSound(target.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.5f, 1.5f);
            }

            // Customizable message
            player.sendMessage(config.getMessage("strength.power_strike"));

            // Reset after using it and start the cooldown
            resetPowerStrike();
            setCooldown("power_strike");
        }

        // Passive - amplify knockback on next tick
        if (canUsePassives()) {
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                // The target may have died or unloaded during the one-tick delay.
                if (target.isValid()) {
                    Vector velocity = target.getVelocity();
                    velocity.multiply(KNOCKBACK_MULTIPLIER);
                    target.setVelocity(velocity);
                }
            }, 1L);
        }
    }

    @Override
    protected void onDamagedByEntity(@NotNull EntityDamageByEntityEvent event) {
        // Reset combo when hit
        consecutiveHits = 0;

        // Cancel power strike when taking damage
        if (powerStrikeTask != null && !powerStrikeCharged) {
            resetPowerStrike();
            player.sendMessage(config.getMessage("ability.charge_interrupted"));
        }
    }

    @Override
    protected void onProjectileHit(@NotNull ProjectileHitEvent event) {
        // Strength gem doesn't handle projectiles
    }

    @Override
    protected void onCleanup() {
        resetPowerStrike();

        // Ends the skin quietly, without the sound or the cooldown that endIronSkin would add.
        if (ironSkinActive) {
            ironSkinActive = false;
            if (ironSkinTask != null) {
                ironSkinTask.cancel();
            }
        }
    }

    // Getters
    public boolean isPowerStrikeCharged() {
        return powerStrikeCharged;
    }

    public boolean isIronSkinActive() {
        return ironSkinActive;
    }

    public int getConsecutiveHits() {
        return consecutiveHits;
    }

    // Inner ability classes - simplified wrappers that call the execute methods
    private static class NullifyAbility extends Ability {
        private final StrengthGem strengthGem;
        public NullifyAbility(StrengthGem gem, double cooldown) {
            super(gem, "Nullify", "Remove potion effects from enemies", 1, false, cooldown);
            this.strengthGem = gem;
        }
        @Override
        protected boolean onActivate() {
            return strengthGem.executeNullify();
        }

        @Override
        protected void onDeactivate() {}
        @Override
        protected void onTick() {}
    }

    private static class PowerStrikeAbility extends Ability {
        private final StrengthGem strengthGem;
        public PowerStrikeAbility(StrengthGem gem, double cooldown) {
            super(gem, "Power Strike", "Charge a devastating melee attack", 2, false, cooldown);
            this.strengthGem = gem;
        }
        @Override
        protected boolean onActivate() {
            return strengthGem.startPowerStrike();
        }

        @Override
        protected void onDeactivate() {
            strengthGem.resetPowerStrike();
        }
        @Override
        protected void onTick() {}
    }

    private static class IronSkinAbility extends Ability {
        private final StrengthGem strengthGem;
        public IronSkinAbility(StrengthGem gem, double cooldown) {
            super(gem, "Iron Skin", "Temporary damage resistance", 3, false, cooldown);
            this.strengthGem = gem;
        }
        @Override
        protected boolean onActivate() {
            return strengthGem.executeIronSkin();
        }

        @Override
        protected void onDeactivate() {
            if (strengthGem.isIronSkinActive()) {
                strengthGem.endIronSkin();
            }
        }
        @Override
        protected void onTick() {}
    }
}
