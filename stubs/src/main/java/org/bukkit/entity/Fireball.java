// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.util.Vector;

/**
 * A concrete class here; Paper's Fireball is an interface.
 */
public class Fireball extends Projectile {
    private Vector direction = new Vector();
    private float yield = 1;
    private boolean incendiary;

    public Fireball(Location location) { super(location); }

    public Vector getDirection() { return direction.clone(); }
    public void setDirection(Vector direction) {
        this.direction = direction.clone();
        setVelocity(direction.clone().normalize());
    }
    public void setYield(float yield) { this.yield = yield; }
    public void setIsIncendiary(boolean incendiary) { this.incendiary = incendiary; }
    @Override public double getWidth() { return 1; }
    @Override public double getHeight() { return 1; }
    @Override protected double getImpactDamage() { return 6; }

    @Override protected void afterHit(LivingEntity target, Block block) {
        remove();
        getWorld().createExplosion(getLocation(), yield, incendiary, true, this);
    }
}
