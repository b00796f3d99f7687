// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/**
 * A concrete class here; Paper's Item is an interface.
 */
public class Item extends Entity {
    private ItemStack itemStack;
    private int pickupDelay = 10, age;
    private boolean unlimitedLifetime;

    public Item(Location location) { super(location); }

    public ItemStack getItemStack() { return itemStack; }
    public void setItemStack(ItemStack stack) { itemStack = stack; }
    public void setPickupDelay(int delay) { pickupDelay = delay; }
    public void setUnlimitedLifetime(boolean unlimited) { unlimitedLifetime = unlimited; }
    @Override public double getWidth() { return 0.25; }
    @Override public double getHeight() { return 0.25; }

    @Override public void tick() {
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
        if (++age >= 6000 && !unlimitedLifetime) remove();
    }
}
