package com.alberex.gems.impl;

import com.alberex.AlbeRex;
import com.alberex.gems.Gem;
import com.alberex.gems.GemType;
import com.alberex.gems.abilities.Ability;
import com.alberex.utils.ChargeBar;
import com.alberex.utils.LocationUtils;

import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Axolotl;
import org.bukkit.entity.Dolphin;
import org.bukkit.entity.Drowned;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Fish;
import org.bukkit.entity.Guardian;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Squid;
import org.bukkit.entity.Turtle;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

/**
 * Fire gem implementation.
 * Fire-themed abilities including charged fireball and water interaction.
 * 
 * Right-click: Hold to charge fireball (2 sec max), release to fire
 * Shift+Left-click: Crisp - evaporate nearby water and damage water mobs
 * Shift+Right-click: Blaze Aura - surround the player with damaging flames
 */
public class FireGem extends Gem {
    
    // Charging state
    private boolean isCharging = false;
    /**
     * Wall-clock start of the current charge in milliseconds; charge percent comes from elapsed
     * real time, not from ticks, so server lag does not slow charging.
     */
    private long chargeStartTime = 0;
    /**
     * Repeating one-tick task that only cancels itself once the player is offline or charging has
     * stopped; all charge visuals run from onPassiveTick instead.
     */
    private BukkitTask chargeTask;
    /**
     * Set only when the display type is BOSS_BAR; every use checks it for null.
     */
    private ChargeBar chargeBar;
    
    // Saved XP state for charge display (restored after release or cancel)
    private float savedExp = 0;
    /**
     * Filled by startCharging only when XP saving is enabled or the boss bar is used, and written
     * back to the player when a charge shown on the XP bar ends.
     */
    private int savedLevel = 0;
    
    // Charge display type
    private String chargeDisplayType;
    
    // Blaze Aura state
    private boolean blazeAuraActive = false;
    /**
     * Pending one-shot task that ends the aura after its duration; it is cancelled when the aura
     * is switched off early, so a stale task cannot end a later aura.
     */
    private BukkitTask blazeAuraTask;
    /**
     * Counts aura ticks from activation so damage lands every 10th aura tick, whatever tickCounter
     * is.
     */
    private int blazeAuraTicks = 0;
    
    // Passive state
    private int heatAuraTicks = 0;
    
    // Constants
    private static final double CHARGE_TIME = 2.0; // Seconds to fully charge
    private static final double HEAT_AURA_RADIUS = 4.0;
    private static final double HEAT_AURA_DAMAGE = 1.0;
    /**
     * In ticks; onPassiveTick counts to this on its own counter, so the aura fires once every 40
     * calls.
     */
    private static final int HEAT_AURA_INTERVAL = 40; // 2 seconds
    
    /**
     * Blocks that Crisp replaces with air (a water cauldron is emptied); plants that only grow in
     * water count as water here.
     */
    private static final Set<Material> WATER_BLOCKS = Set.of(
        Material.WATER,
        Material.WATER_CAULDRON,
        Material.BUBBLE_COLUMN,
        Material.KELP,
        Material.KELP_PLANT,
        Material.SEAGRASS,
        Material.TALL_SEAGRASS
    );
    
    /**
     * Create a new fire gem.
     *
     * @param plugin The plugin instance
     * @param player The owning player
     */
    public FireGem(@NotNull AlbeRex plugin, @NotNull Player player) {
        super(plugin, player, GemType.FIRE);
    }
    
    @Override
    protected void onInitialize() {
        // Initialize charge display
        chargeDisplayType = config.getChargeDisplayType();
        // The boss bar is created once here; other display types reuse the player's XP bar or
        // action bar while charging.
        if ("BOSS_BAR".equals(chargeDisplayType)) {
            chargeBar = new ChargeBar(player);
        }
        
        // Apply fire resistance
        applyFireResistance();
    }
    
    @Override
    protected void registerAbilities() {
        registerAbility(new FireballAbility(this, config.getGemCooldown(GemType.FIRE, "fireball")));
        registerAbility(new CrispAbility(this, config.getGemCooldown(GemType.FIRE, "crisp")));
        registerAbility(new BlazeAuraAbility(this, config.getGemCooldown(GemType.FIRE, "blaze_aura")));
        registerAbility(new InfernoAbility(this, config.getGemCooldown(GemType.FIRE, "inferno")));
    }
    
    @Override
    protected void onPassiveTick() {
        // Refresh fire resistance periodically
        if (tickCounter % 100 == 0) {
            applyFireResistance();
        }
        
        // Ember trail particles while sprinting
        if (player.isSprinting() && tickCounter % 2 == 0) {
            spawnEmberTrail();
        }
        
        // Heat aura - damage nearby entities
        heatAuraTicks++;
        // Reset before applying damage, so the next pulse is always exactly one interval later.
        if (heatAuraTicks >= HEAT_AURA_INTERVAL) {
            heatAuraTicks = 0;
            applyHeatAura();
        }
        
        // Update charge visual if charging
        if (isCharging) {
            updateChargeVisual();
        }
        
        // Blaze aura tick
        if (blazeAuraActive) {
            tickBlazeAura();
        }
    }
    
    /**
     * Apply fire resistance effect.
     */
    private void applyFireResistance() {
        // Ambient false and particles false hide the swirl; the final true keeps the status icon
        // visible.
        player.addPotionEffect(new PotionEffect(
            PotionEffectType.FIRE_RESISTANCE,
            300, // 15 seconds
            0,
            false,
            false,
            true
        ));
    }
    
    /**
     * Spawn ember trail particles.
     */
    private void spawnEmberTrail() {
        if (!config.areParticlesEnabled()) return;
        
        Location loc = player.getLocation();
        player.getWorld().spawnParticle(
            Particle.FLAME,
            loc.add(0, 0.1, 0),
            3, 0.2, 0.05, 0.2, 0.01
        );
        
        player.getWorld().spawnParticle(
            Particle.LAVA,
            loc,
            1, 0.3, 0.1, 0.3, 0.0
        );
    }
    
    /**
     * Apply heat aura damage to nearby entities.
     */
    private void applyHeatAura() {
        // Heat aura is a passive; the sprint trail and fire resistance above are not behind this
        // check.
        if (!canUsePassives()) return;
        
        Location loc = player.getLocation();
        List<LivingEntity> nearby = LocationUtils.getNearbyLivingEntities(loc, HEAT_AURA_RADIUS, player);
        
        for (LivingEntity entity : nearby) {
            // Don't damage creative/spectator players
            if (entity instanceof Player p) {
                if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) {
                    continue;
                }
            }
            
            // The player is passed as the damager so the hit counts as player damage.
            entity.damage(HEAT_AURA_DAMAGE * getDamageMultiplier(), player);
            entity.setFireTicks(20); // 1 second
            
            if (config.areParticlesEnabled()) {
                entity.getWorld().spawnParticle(
                    Particle.FLAME,
                    entity.getLocation().add(0, 1, 0),
                    5, 0.3, 0.5, 0.3, 0.02
                );
            }
        }
    }
    
    /**
     * Update charge visual (particles, boss bar, etc).
     */
    private void updateChargeVisual() {
        // Guard for callers other than onPassiveTick, which already checks isCharging.
        if (!isCharging) return;
        
        double elapsed = (System.currentTimeMillis() - chargeStartTime) / 1000.0;
        // Clamped at 100; holding longer than CHARGE_TIME adds nothing, and the display switches
        // to its overcharged state at exactly 100.
        double chargePercent = Math.min(100.0, (elapsed / CHARGE_TIME) * 100.0);
        boolean overcharged = chargePercent >= 100.0;
        
        // Update charge display based on display type
        switch (chargeDisplayType) {
            case "BOSS_BAR" -> {
                if (chargeBar != null) {
                    chargeBar.update(chargePercent, overcharged);
                }
            }
            case "XP_BAR" -> updateXPBar(chargePercent);
            case "ACTION_BAR" -> updateActionBar(chargePercent);
        }
        
        // Spawn charging particles
        if (tickCounter % 5 == 0 && config.areParticlesEnabled()) {
            // Circle grows from 0.5 blocks at 0% to 1.0 block at 100%.
            double radius = 0.5 + (chargePercent / 100.0) * 0.5;
            List<Location> circle = LocationUtils.getCircleLocations(
                player.getLocation().add(0, 1, 0),
                radius,
                8
            );
            
            for (Location loc : circle) {
                player.getWorld().spawnParticle(
                    Particle.FLAME,
                    loc,
                    1, 0, 0, 0, 0
                );
            }
        }
        
        // Play charging sound at intervals
        if (tickCounter % 10 == 0 && config.areSoundsEnabled()) {
            // Pitch rises from 0.5 at 0% to 1.5 at 100%; 50% gives 1.0.
            float pitch = 0.5f + (float)(chargePercent / 100.0) * 1.0f;
            player.playSound(
                player.getLocation(),
                Sound.BLOCK_FIRE_AMBIENT,
                0.5f,
                pitch
            );
        }
    }
    
    /**
     * Update XP bar to show charge.
     * Progress is scaled to stay just below a full bar; the level shows the percentage.
     */
    private void updateXPBar(double chargePercent) {
        // Scaled by 0.999 so 100% gives 0.999, keeping the value below 1.0 so the bar never shows
        // as full.
        float progress = (float)(chargePercent / 100.0) * 0.999f;
        player.setExp(progress);
        // The level number shows the whole percent, e.g. 73.6% shows level 73.
        player.setLevel((int)chargePercent);
    }
    
    /**
     * Update action bar with charge percentage.
     */
    private void updateActionBar(double chargePercent) {
        String bar = "Charging Fireball: " + (int)chargePercent + "%";
        player.sendActionBar(Component.text(bar).color(NamedTextColor.RED));
    }

    @Override
    protected boolean onLeftClick() {
        // Plain left-click does nothing; Shift+left-click is Crisp
        return false;
    }

    @Override
    protected boolean onRightClick() {
        if (!canUseAbilities()) {
            player.sendMessage(config.getMessage("ability.not_enough_energy"));
            return false;
        }

        // Start charging fireball on right-click press
        if (isCharging) return true;

        // Check cooldown before charging
        if (checkCooldown("fireball")) {
            return false;
        }

        startCharging();
        return true;
    }

    @Override
    protected boolean onShiftLeftClick() {
        // Shift+left-click: Crisp (evaporate water and damage water mobs)
        return executeCrisp();
    }

    @Override
    protected boolean onShiftRightClick() {
        // Shift+right-click: Toggle blaze aura
        return toggleBlazeAura();
    }
    
    /**
     * Start charging the fireball.
     */
    public void startCharging() {
        isCharging = true;
        chargeStartTime = System.currentTimeMillis();
        
        // Save current XP state before overwriting for charge display
        if (config.shouldSaveXP() || "BOSS_BAR".equals(chargeDisplayType)) {
            savedExp = player.getExp();
            savedLevel = player.getLevel();
        }
        
        // Initialize charge bar
        if ("BOSS_BAR".equals(chargeDisplayType) && chargeBar != null) {
            chargeBar.show("Fireball");
        }
        
        if (config.areSoundsEnabled()) {
            player.playSound(
                player.getLocation(),
                Sound.ENTITY_BLAZE_AMBIENT,
                0.5f,
                1.0f
            );
        }
        
        // Start charge task
        chargeTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!player.isOnline() || !isCharging) {
                    cancel();
                    return;
                }
                
                // Visual updates happen in onPassiveTick
            }
        }.runTaskTimer(plugin, 0, 1);
    }
    
    /**
     * Start charging the fireball in click mode.
     */
    public boolean startFireballChargeClickMode() {
        if (!canUseAbilities()) {
            player.sendMessage(config.getMessage("ability.not_enough_energy"));
            return false;
        }

        // Same gate as onRightClick, used when charging starts from a click instead of a held
        // button.
        if (isCharging) return true;

        if (checkCooldown("fireball")) {
            return false;
        }

        startCharging();
        return true;
    }
    
    /**
     * Release the charged fireball.
     */
    public void releaseFireball() {
        if (!isCharging) return;
        
        // Calculate charge amount
        double elapsed = (System.currentTimeMillis() - chargeStartTime) / 1000.0;
        // Measured before isCharging is cleared, using the same formula as the display, so the
        // shot matches what was shown.
        double chargePercent = Math.min(100.0, (elapsed / CHARGE_TIME) * 100.0);
        
        // Reset charging state
        isCharging = false;
        // The task is cancelled and dropped before anything else so it cannot keep running after
        // release.
        if (chargeTask != null) {
            chargeTask.cancel();
            chargeTask = null;
        }
        
        // Restore XP bar state
        if ("BOSS_BAR".equals(chargeDisplayType) && chargeBar != null) {
            chargeBar.hide();
        } else if ("XP_BAR".equals(chargeDisplayType)) {
            player.setExp(savedExp);
            player.setLevel(savedLevel);
        }
        
        // Don't fire if barely charged
        if (chargePercent < 20) {
            player.sendMessage(config.getMessage("ability.charge_interrupted"));
            return;
        }
        
        // Launch fireball
        launchFireball(chargePercent);
        
        // Set cooldown
        setCooldown("fireball");
    }
    
    /**
     * Cancel the current charge without releasing.
     */
    private void cancelCharge() {
        // Same cleanup as release but never launches and never sets the cooldown.
        isCharging = false;
        if (chargeTask != null) {
            chargeTask.cancel();
            chargeTask = null;
        }
        
        // Restore XP bar state
        if ("BOSS_BAR".equals(chargeDisplayType) && chargeBar != null) {
            chargeBar.hide();
        } else if ("XP_BAR".equals(chargeDisplayType)) {
            player.setExp(savedExp);
            player.setLevel(savedLevel);
        }
        
        player.sendMessage(config.getMessage("ability.charge_interrupted"));
        
        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.BLOCK_FIRE_EXTINGUISH, 0.5f, 1.0f);
        }
    }
    
    /**
     * Public method to cancel charge.
     */
    public void cancelChargePublic() {
        // Exposes cancelCharge to other classes without making the private method visible.
        cancelCharge();
    }
    
    /**
     * Launch a fireball projectile.
     */
    private void launchFireball(double chargePercent) {
        Location eyeLoc = player.getEyeLocation();
        Vector direction = eyeLoc.getDirection();
        
        Fireball fireball = player.getWorld().spawn(
            eyeLoc.add(direction.clone().multiply(1.5)),
            Fireball.class,
            fb -> {
                fb.setShooter(player);
                fb.setDirection(direction);
                // Yield grows from 1.0 to 3.0 with charge; at 20% it is 1.4, at 50% it is 2.0.
                fb.setYield((float)(1.0 + (chargePercent / 100.0) * 2.0)); // Larger explosion for more charge
                fb.setIsIncendiary(true);
            }
        );
        
        // Set velocity based on charge
        fireball.setVelocity(direction.multiply(1.0 + (chargePercent / 100.0) * 0.5));
        
        // Store charge percent on the projectile
        fireball.setMetadata("fire_gem_charge", new FixedMetadataValue(plugin, chargePercent));
        
        if (config.areSoundsEnabled()) {
            player.getWorld().playSound(
                eyeLoc,
                Sound.ENTITY_BLAZE_SHOOT,
                1.0f,
                0.8f
            );
        }
        
        if (config.areParticlesEnabled()) {
            player.getWorld().spawnParticle(
                Particle.FLAME,
                eyeLoc,
                20, 0.3, 0.3, 0.3, 0.1
            );
        }
        
        player.sendMessage(config.getMessage("fire.fireball"));
    }
    
    /**
     * Execute Crisp ability - evaporate water and damage.
     */
    private boolean executeCrisp() {
        // No energy check here, unlike the fireball; only the cooldown gates Crisp.
        if (checkCooldown("crisp")) {
            return false;
        }
        
        // Radius grows by 2 per tier; tier 1 gives 7 blocks.
        double radius = 5 + (getTierNumber() * 2);
        Location center = player.getLocation();
        
        // Evaporate water
        for (int x = (int) -radius; x <= radius; x++) {
            for (int y = (int) -radius; y <= radius; y++) {
                for (int z = (int) -radius; z <= radius; z++) {
                    Location loc = center.clone().add(x, y, z);
                    if (loc.distanceSquared(center) > radius * radius) continue;
                    
                    Block block = loc.getBlock();
                    if (WATER_BLOCKS.contains(block.getType())) {
                        // Evaporate with particles
                        if (config.areParticlesEnabled()) {
                            block.getWorld().spawnParticle(
                                Particle.CLOUD,
                                block.getLocation().add(0.5, 0.5, 0.5),
                                5, 0.3, 0.3, 0.3, 0.05
                            );
                        }
                        
                        block.setType(block.getType() == Material.WATER_CAULDRON ? Material.CAULDRON : Material.AIR);
                    }
                }
            }
        }
        
        // Damage water mobs
        List<LivingEntity> entities = LocationUtils.getNearbyLivingEntities(center, radius, player);
        // Uses the same radius as the block sweep, so mobs and water are cleared over the same
        // area.
        for (LivingEntity entity : entities) {
            if (isWaterMob(entity)) {
                entity.damage(8.0 * getDamageMultiplier(), player);
                entity.setFireTicks(100); // 5 seconds
                
                if (config.areParticlesEnabled()) {
                    entity.getWorld().spawnParticle(
                        Particle.CLOUD,
                        entity.getLocation().add(0, 1, 0),
                        20, 0.5, 1.0, 0.5, 0.1
                    );
                }
            }
        }
        
        if (config.areSoundsEnabled()) {
            player.getWorld().playSound(center, Sound.BLOCK_FIRE_EXTINGUISH, 2.0f, 0.5f);
            player.getWorld().playSound(center, Sound.BLOCK_LAVA_EXTINGUISH, 1.0f, 1.0f);
        }
        
        if (config.areParticlesEnabled()) {
            // Spawn expanding fire ring
            for (int i = 0; i < 3; i++) {
                final int ring = i + 1;
                // Three rings 3 ticks apart, with radii 2, 4 and 6, give an expanding effect.
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    List<Location> ringLocs = LocationUtils.getCircleLocations(
                        center.clone().add(0, 0.5, 0),
                        ring * 2,
                        16
                    );
                    for (Location loc : ringLocs) {
                        player.getWorld().spawnParticle(Particle.FLAME, loc, 2, 0.1, 0.1, 0.1, 0.02);
                    }
                }, i * 3L);
            }
        }
        
        player.sendMessage(config.getMessage("fire.crisp"));
        
        setCooldown("crisp");
        return true;
    }
    
    /**
     * Toggle blaze aura.
     */
    private boolean toggleBlazeAura() {
        if (!isAbilityUnlocked(2)) {
            player.sendMessage(config.getMessageNoPrefix("ability.tier_required", "tier", 2));
            return false;
        }
        // A second use while active switches it off; that early stop also starts the cooldown.
        if (blazeAuraActive) {
            deactivateBlazeAura();
            return true;
        }
        
        if (checkCooldown("blaze_aura")) {
            return false;
        }
        
        activateBlazeAura();
        return true;
    }
    
    /**
     * Activate blaze aura - surround the player with damaging flames.
     */
    private void activateBlazeAura() {
        blazeAuraActive = true;
        blazeAuraTicks = 0;
        // Tier 1 gives 140 ticks (7 seconds); each tier adds 40 ticks.
        int duration = 100 + (getTierNumber() * 40); // Ticks, longer with higher tier
        
        player.sendMessage(config.getMessage("fire.blaze_aura"));
        
        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.ENTITY_BLAZE_AMBIENT, 1.0f, 1.0f);
        }
        
        // Schedule deactivation
        blazeAuraTask = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // Checked again because the aura may have been switched off before this task runs.
            if (blazeAuraActive) {
                deactivateBlazeAura();
            }
        }, duration);
    }
    
    /**
     * Deactivate blaze aura.
     */
    void deactivateBlazeAura() {
        blazeAuraActive = false;
        blazeAuraTicks = 0;
        
        if (blazeAuraTask != null) {
            blazeAuraTask.cancel();
            blazeAuraTask = null;
        }
        
        if (config.areSoundsEnabled()) {
            player.playSound(player.getLocation(), Sound.BLOCK_FIRE_EXTINGUISH, 0.5f, 1.0f);
        }
        
        // Cooldown starts when the aura ends, not when it begins, so the full duration is never
        // counted against it.
        setCooldown("blaze_aura");
    }
    
    /**
     * Tick blaze aura - create fire effect around the player and damage nearby entities.
     */
    private void tickBlazeAura() {
        blazeAuraTicks++;
        
        Location center = player.getLocation().add(0, 1, 0);
        // Fixed radius; unlike Crisp it does not grow with tier.
        double radius = 3.0;
        
        // Create fire particles around the player
        if (tickCounter % 2 == 0 && config.areParticlesEnabled()) {
            List<Location> ring = LocationUtils.getCircleLocations(center, radius, 12);
            for (Location loc : ring) {
                player.getWorld().spawnParticle(Particle.FLAME, loc, 1, 0.1, 0.2, 0.1, 0.02);
            }
            
            // Extra particles near player
            player.getWorld().spawnParticle(Particle.FLAME, center, 3, 0.2, 0.5, 0.2, 0.05);
        }
        
        // Damage nearby entities every 10 ticks
        if (blazeAuraTicks % 10 == 0) {
            List<LivingEntity> targets = LocationUtils.getNearbyLivingEntities(center, radius, player);
            for (LivingEntity target : targets) {
                if (target instanceof Player p) {
                    if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) {
                        continue;
                    }
                }
                
                target.damage(2.0 * getDamageMultiplier(), player);
                target.setFireTicks(40); // 2 seconds
            }
        }
    }
    
    /**
     * Execute Inferno ability (Tier 3) - massive fire explosion.
     */
    private boolean executeInferno() {
        // Requires tier 3; checked before the cooldown so a locked ability reports the tier
        // message instead.
        if (!isAbilityUnlocked(3)) {
            player.sendMessage(config.getMessageNoPrefix("ability.tier_required", "tier", 3));
            return false;
        }
        
        if (checkCooldown("inferno")) {
            return false;
        }
        
        Location center = player.getLocation();
        double radius = 10.0;
        
        // Explosion effect without power or block damage
        player.getWorld().createExplosion(center, 0F, false, false);
        
        // Set fire to blocks in radius
        for (int x = (int) -radius; x <= radius; x++) {
            for (int z = (int) -radius; z <= radius; z++) {
                Location loc = center.clone().add(x, 0, z);
                if (loc.distanceSquared(center) > radius * radius) continue;
                
                // Fire is placed on the top surface of each column, not at the player's height, so
                // it lands on the ground even when the player stands above it.
                Block ground = loc.getWorld().getHighestBlockAt(loc);
                Block above = ground.getRelative(0, 1, 0);
                
                // Only placed on solid ground with free air above, so liquids and existing blocks
                // are left alone.
                if (above.getType() == Material.AIR && ground.getType().isSolid()) {
                    above.setType(Material.FIRE);
                }
            }
        }
        
        // Damage all entities in radius
        List<LivingEntity> targets = LocationUtils.getNearbyLivingEntities(center, radius, player);
        for (LivingEntity target : targets) {
            target.damage(15.0 * getDamageMultiplier(), player);
            target.setFireTicks(200); // 10 seconds
            
            // Knockback
            Vector knockback = target.getLocation().toVector()
                .subtract(center.toVector())
                .normalize()
                .multiply(1.5)
                .setY(0.5);
            target.setVelocity(knockback);
        }
        
        if (config.areParticlesEnabled()) {
            player.getWorld().spawnParticle(
                Particle.EXPLOSION_EMITTER,
                center,
                5, 2, 2, 2, 0
            );
            player.getWorld().spawnParticle(
                Particle.FLAME,
                center,
                200, 5, 3, 5, 0.2
            );
            player.getWorld().spawnParticle(
                Particle.LAVA,
                center,
                50, 5, 2, 5, 0
            );
        }
        
        if (config.areSoundsEnabled()) {
            player.getWorld().playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 2.0f, 0.5f);
            player.getWorld().playSound(center, Sound.ENTITY_BLAZE_DEATH, 2.0f, 0.5f);
        }
        
        player.sendMessage(config.getMessage("fire.inferno"));
        
        setCooldown("inferno");
        return true;
    }
    
    /**
     * Check if entity is a water-dwelling mob.
     */
    private boolean isWaterMob(LivingEntity entity) {
        // These types are the targets of Crisp's 8 damage; other mobs in range are ignored.
        return entity instanceof Fish 
            || entity instanceof Squid
            || entity instanceof Dolphin
            || entity instanceof Turtle
            || entity instanceof Axolotl
            || entity instanceof Guardian
            || entity instanceof Drowned;
    }
    
    @Override
    protected void onHitEntity(@NotNull EntityDamageByEntityEvent event) {
        // Apply fire to hit entity
        if (event.getEntity() instanceof LivingEntity target) {
            target.setFireTicks(60); // 3 seconds of fire
        }
    }
    
    @Override
    protected void onDamagedByEntity(@NotNull EntityDamageByEntityEvent event) {
        // Being hit interrupts charging
        if (isCharging && event.getFinalDamage() > 1.0) {
            cancelCharge();
        }
    }
    
    @Override
    protected void onProjectileHit(@NotNull ProjectileHitEvent event) {
    }
    
    @Override
    protected void onCleanup() {
        // Remembered before the flag is cleared so XP is only restored when a charge was in
        // progress.
        boolean wasCharging = isCharging;
        
        // Stop charging
        if (isCharging) {
            isCharging = false;
            if (chargeTask != null) {
                chargeTask.cancel();
            }
        }
        
        // Restore XP bar state
        if ("BOSS_BAR".equals(chargeDisplayType) && chargeBar != null) {
            chargeBar.hide();
        } else if (wasCharging && "XP_BAR".equals(chargeDisplayType)) {
            player.setExp(savedExp);
            player.setLevel(savedLevel);
        }
        
        // Stop blaze aura
        if (blazeAuraActive) {
            blazeAuraActive = false;
            if (blazeAuraTask != null) {
                blazeAuraTask.cancel();
            }
        }
    }
    
    /**
     * Called when right-click is released to trigger fireball.
     */
    public void onRightClickRelease() {
        if (isCharging) {
            releaseFireball();
        }
    }
    
    /**
     * Check if fireball is currently charging.
     */
    public boolean isCharging() {
        return isCharging;
    }
    
    /**
     * Check if blaze aura is active.
     */
    public boolean isBlazeAuraActive() {
        return blazeAuraActive;
    }
    
    // ========== Abilities ==========
    
    private static class FireballAbility extends Ability {
        public FireballAbility(Gem gem, double cooldown) {
            // Charging and release run through FireGem directly; activating this ability only
            // reports success.
            super(gem, "Fireball", "Launch an explosive fireball", 1, false, cooldown);
        }
        
        @Override
        protected boolean onActivate() {
            // Charging is handled via startCharging() and releaseFireball()
            return true;
        }
        
        @Override
        protected void onDeactivate() {
            // No action needed
        }
        
        @Override
        protected void onTick() {
            // Charging is handled by FireGem
        }
    }
    
    private static class CrispAbility extends Ability {
        public CrispAbility(Gem gem, double cooldown) {
            super(gem, "Crisp", "Evaporate water in an area", 1, false, cooldown);
        }
        
        @Override
        protected boolean onActivate() {
            // Returns false when the gem is not a FireGem or Crisp is on cooldown.
            return gem instanceof FireGem fg && fg.executeCrisp();
        }
        
        @Override
        protected void onDeactivate() {
            // Nothing to clean up
        }
        
        @Override
        protected void onTick() {
            // No ticking needed
        }
    }
    
    private static class BlazeAuraAbility extends Ability {
        public BlazeAuraAbility(Gem gem, double cooldown) {
            super(gem, "Blaze Aura", "Surround yourself in flames", 2, false, cooldown);
        }
        
        @Override
        protected boolean onActivate() {
            // Activation toggles, so activating while the aura is on switches it off.
            return gem instanceof FireGem fg && fg.toggleBlazeAura();
        }
        
        @Override
        protected void onDeactivate() {
            // Deactivates only when the aura is running, to avoid setting a cooldown for an aura
            // that is already off.
            if (gem instanceof FireGem fg && fg.blazeAuraActive) {
                fg.deactivateBlazeAura();
            }
        }
        
        @Override
        protected void onTick() {
            // Handled by FireGem
        }
    }
    
    private static class InfernoAbility extends Ability {
        public InfernoAbility(Gem gem, double cooldown) {
            super(gem, "Inferno", "Create a massive fire explosion", 3, false, cooldown);
        }
        
        @Override
        protected boolean onActivate() {
            return gem instanceof FireGem fg && fg.executeInferno();
        }
        
        @Override
        protected void onDeactivate() {
            // Nothing to clean up
        }
        
        @Override
        protected void onTick() {
            // No ticking needed
        }
    }
}
