// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.entity;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.util.Vector;

/**
 * A concrete class here; Paper's Projectile is an interface.
 */
public class Projectile extends Entity {
    private LivingEntity shooter;
    private final Set<Entity> passedThrough = new HashSet<>();

    public Projectile(Location location) { super(location); }

    public LivingEntity getShooter() { return shooter; }
    public void setShooter(LivingEntity shooter) { this.shooter = shooter; }
    @Override public double getWidth() { return 0.5; }
    @Override public double getHeight() { return 0.5; }
    protected double getImpactDamage() { return 0; }

    /**
     * Flies straight at constant speed, with no gravity or drag, while Paper's arrows slow and
     * fall each tick.
     */
    @Override public void tick() {
        super.tick();
        Vector velocity = getVelocity();
        double length = velocity.length();
        if (length == 0 || isOnGround()) return;
        int steps = (int) Math.ceil(length / 0.25);
        Vector step = velocity.multiply(1.0 / steps);
        for (int i = 0; i < steps && isValid(); i++) {
            Location next = getLocation().add(step);
            LivingEntity target = getWorld().getNearbyEntities(next, 0.5, 0.5, 0.5).stream()
                    .filter(e -> e instanceof LivingEntity && e != shooter && e.isValid() && !passedThrough.contains(e) && !(e instanceof ArmorStand s && s.isMarker()))
                    .map(e -> (LivingEntity) e)
                    .min(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(next))).orElse(null);
            if (next.getY() < getWorld().getMinHeight() - 64) {
                remove();
                return;
            }
            moveTo(next);
            if (target != null || next.getBlock().isSolid()) {
                Block block = target == null ? next.getBlock() : null;
                ProjectileHitEvent event = new ProjectileHitEvent(this, target, block);
                getServer().getPluginManager().callEvent(event);
                if (event.isCancelled()) {
                    if (target != null) passedThrough.add(target);
                    continue;
                }
                if (target != null && getImpactDamage() > 0) target.damage(getImpactDamage(), this, DamageCause.PROJECTILE);
                afterHit(target, block);
                return;
            }
        }
    }

    protected void afterHit(LivingEntity target, Block block) { remove(); }
}
