// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.util.Vector;

public class AbstractArrow extends Projectile {
    public enum PickupStatus { DISALLOWED, ALLOWED, CREATIVE_ONLY }

    private double damage = 2.0;
    private boolean critical, inBlock;
    private PickupStatus pickupStatus = PickupStatus.ALLOWED;

    public AbstractArrow(Location location) { super(location); }

    public double getDamage() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }
    public boolean isCritical() { return critical; }
    public void setCritical(boolean critical) { this.critical = critical; }
    public void setPickupStatus(PickupStatus status) { pickupStatus = status; }
    @Override public boolean isOnGround() { return inBlock; }
    /**
     * Impact damage is the flat damage value; Paper scales it by the arrow's speed.
     */
    @Override protected double getImpactDamage() { return damage; }

    @Override protected void afterHit(LivingEntity target, Block block) {
        if (target != null) {
            remove();
            return;
        }
        inBlock = true;
        setVelocity(new Vector());
    }
}
