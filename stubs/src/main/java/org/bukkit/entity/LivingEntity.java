// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * A concrete class here; Paper's LivingEntity is an interface.
 */
public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private double health = 20;
    private boolean dead, invisible, collidable = true, canPickupItems;
    private int noDamageTicks;
    private Player killer;
    private EntityEquipment equipment;

    public LivingEntity(Location location) { super(location); }
    protected LivingEntity(Location location, java.util.UUID uuid) { super(location, uuid); }

    public AttributeInstance getAttribute(Attribute attribute) { return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(this, a)); }
    public double getHealth() { return health; }
    public void setHealth(double health) {
        double max = getAttribute(Attribute.MAX_HEALTH).getValue();
        if (health < 0 || health > max) throw new IllegalArgumentException("Health value (" + health + ") must be between 0 and " + max);
        this.health = health;
        if (health <= 0 && !dead) die();
    }
    @Override public boolean isDead() { return dead || super.isDead(); }
    protected void setDead(boolean dead) { this.dead = dead; }
    public Player getKiller() { return killer; }
    public void setKiller(Player killer) { this.killer = killer; }
    public void setNoDamageTicks(int ticks) { noDamageTicks = ticks; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public void setCollidable(boolean collidable) { this.collidable = collidable; }
    public void setCanPickupItems(boolean pickup) { canPickupItems = pickup; }
    public EntityEquipment getEquipment() { return equipment == null ? equipment = new EntityEquipment(this) : equipment; }
    public double getEyeHeight() { return getHeight() * 0.85; }
    public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }

    public void damage(double amount) { damage(amount, null, DamageCause.CUSTOM); }
    public void damage(double amount, Entity source) { damage(amount, source, source instanceof Projectile ? DamageCause.PROJECTILE : DamageCause.ENTITY_ATTACK); }
    public void damage(double amount, Entity source, DamageCause cause) {
        // Damage ignores the no-damage ticks, whereas Paper limits repeat hits during that window.
        if (isDead() || !canBeHurtBy(cause)) return;
        EntityDamageEvent event = source == null ? new EntityDamageEvent(this, cause, amount) : new EntityDamageByEntityEvent(source, this, cause, amount);
        getServer().getPluginManager().callEvent(event);
        if (event.isCancelled() || isDead()) return;
        Entity attacker = source instanceof Projectile p ? p.getShooter() : source;
        if (attacker instanceof Player p && p != this) killer = p;
        double left = Math.max(0, health - event.getFinalDamage());
        setHealth(Math.min(left, getAttribute(Attribute.MAX_HEALTH).getValue()));
    }
    protected boolean canBeHurtBy(DamageCause cause) {
        if (cause == DamageCause.KILL || cause == DamageCause.VOID) return true;
        if (isInvulnerable()) return false;
        boolean fire = cause == DamageCause.FIRE || cause == DamageCause.FIRE_TICK || cause == DamageCause.LAVA;
        return !(fire && hasPotionEffect(PotionEffectType.FIRE_RESISTANCE));
    }

    protected void die() {
        dead = true;
        // Drops start empty, so nothing drops unless a listener adds items, unlike Paper, where
        // loot and equipment fill the list.
        EntityDeathEvent event = new EntityDeathEvent(this, new ArrayList<>());
        getServer().getPluginManager().callEvent(event);
        dropAll(event.getDrops());
        effects.clear();
        remove();
    }
    protected void dropAll(List<ItemStack> drops) {
        Location at = getLocation();
        for (ItemStack drop : drops) if (drop != null && drop.getAmount() > 0) getWorld().dropItemNaturally(at, drop);
    }

    /**
     * An existing effect of the same type is replaced outright; Paper merges them, keeping a
     * higher amplifier or longer duration.
     */
    public boolean addPotionEffect(PotionEffect effect) {
        PotionEffect old = effects.get(effect.getType());
        EntityPotionEffectEvent.Action action = old == null ? EntityPotionEffectEvent.Action.ADDED : EntityPotionEffectEvent.Action.CHANGED;
        if (!potionEvent(old, effect, EntityPotionEffectEvent.Cause.PLUGIN, action)) return false;
        if (effect.getType() == PotionEffectType.INSTANT_HEALTH) heal(4 << Math.min(effect.getAmplifier(), 8));
        else effects.put(effect.getType(), effect);
        return true;
    }
    public void removePotionEffect(PotionEffectType type) {
        PotionEffect old = effects.get(type);
        if (old != null && potionEvent(old, null, EntityPotionEffectEvent.Cause.PLUGIN, EntityPotionEffectEvent.Action.REMOVED)) effects.remove(type);
    }
    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
    protected void clearEffects() { effects.clear(); }
    private boolean potionEvent(PotionEffect old, PotionEffect now, EntityPotionEffectEvent.Cause cause, EntityPotionEffectEvent.Action action) {
        EntityPotionEffectEvent event = new EntityPotionEffectEvent(this, old, now, cause, action);
        getServer().getPluginManager().callEvent(event);
        return !event.isCancelled();
    }
    private void heal(double amount) {
        if (!isDead()) health = Math.min(getAttribute(Attribute.MAX_HEALTH).getValue(), health + amount);
    }

    @Override public void tick() {
        super.tick();
        if (isDead()) return;
        if (noDamageTicks > 0) noDamageTicks--;
        for (PotionEffect effect : new ArrayList<>(effects.values())) {
            int d = effect.getDuration(), amp = Math.min(effect.getAmplifier(), 5);
            if (effect.getType() == PotionEffectType.REGENERATION && d % Math.max(1, 50 >> amp) == 0) heal(1);
            if (effect.getType() == PotionEffectType.POISON && d % Math.max(1, 25 >> amp) == 0 && health > 1) damage(1, null, DamageCause.POISON);
            if (isDead() || effects.get(effect.getType()) != effect || effect.isInfinite()) continue;
            if (d > 1) effects.put(effect.getType(), effect.withDuration(d - 1));
            else if (potionEvent(effect, null, EntityPotionEffectEvent.Cause.EXPIRATION, EntityPotionEffectEvent.Action.REMOVED)) effects.remove(effect.getType());
        }
        if (getFireTicks() > 0 && getFireTicks() % 20 == 0 && !isDead()) damage(1, null, DamageCause.FIRE_TICK);
        double max = getAttribute(Attribute.MAX_HEALTH).getValue();
        if (health > max) health = max;
    }

    void copyState(LivingEntity from) {
        moveTo(from.getLocation());
        data = from.data.copy();
        setFireTicks(from.getFireTicks());
        from.attributes.forEach((a, i) -> getAttribute(a).setBaseValue(i.getBaseValue()));
        health = from.health;
        dead = from.dead;
        effects.putAll(from.effects);
    }

    public RayTraceResult rayTraceBlocks(double maxDistance) {
        Location eye = getEyeLocation();
        Vector dir = eye.getDirection();
        Block previous = eye.getBlock();
        // Samples points 0.05 blocks apart and treats every solid block as a full cube, so hits on
        // partial shapes and grazed corners can differ from Paper's exact ray trace.
        for (double d = 0; d <= maxDistance; d += 0.05) {
            Location at = eye.clone().add(dir.clone().multiply(d));
            Block block = at.getBlock();
            if (block.isSolid()) {
                BlockFace face = null;
                for (BlockFace f : BlockFace.values()) if (f != BlockFace.SELF && block.getRelative(f).equals(previous)) face = f;
                return new RayTraceResult(at.toVector(), block, face, null);
            }
            previous = block;
        }
        return null;
    }
    public boolean hasLineOfSight(Entity other) {
        Location eye = getEyeLocation();
        Location target = other instanceof LivingEntity l ? l.getEyeLocation() : other.getLocation();
        if (target.getWorld() != eye.getWorld()) return false;
        Vector step = target.toVector().subtract(eye.toVector());
        double length = step.length();
        step.normalize().multiply(0.1);
        // Steps 0.1 blocks at a time with no range limit, while Paper's check gives false beyond
        // 128 blocks.
        for (double d = 0; d < length; d += 0.1, eye.add(step)) if (eye.getBlock().isSolid()) return false;
        return true;
    }
}
