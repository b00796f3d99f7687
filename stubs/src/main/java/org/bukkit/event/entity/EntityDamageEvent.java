// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.event.entity;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    public enum DamageCause {
        CUSTOM, ENTITY_ATTACK(true), PROJECTILE(true), FALL, FIRE, FIRE_TICK, LAVA, DROWNING, LIGHTNING,
        BLOCK_EXPLOSION(true), ENTITY_EXPLOSION(true), MAGIC, POISON, STARVATION, VOID, KILL;

        private final boolean armor;

        DamageCause() { this(false); }
        DamageCause(boolean armor) { this.armor = armor; }
        public boolean isReducedByArmor() { return armor; }
    }

    private final DamageCause cause;
    private double damage;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }

    /**
     * Unlike Bukkit, which sums server-supplied damage modifiers, this stub derives armor and
     * Resistance reduction itself, ignoring toughness, enchantments, blocking and absorption; 10
     * damage against 10 armor gives 8.
     */
    public double getFinalDamage() {
        if (!(entity instanceof LivingEntity living)) return damage;
        double result = damage;
        if (cause.isReducedByArmor()) {
            double armor = living.getAttribute(Attribute.ARMOR).getValue();
            result *= 1 - Math.min(20, Math.max(armor / 5, armor - result / 2)) / 25;
        }
        PotionEffect resistance = living.getPotionEffect(PotionEffectType.RESISTANCE);
        if (resistance != null && cause != DamageCause.VOID && cause != DamageCause.KILL) {
            result *= Math.max(0, 1 - 0.2 * (resistance.getAmplifier() + 1));
        }
        return Math.max(0, result);
    }
}
