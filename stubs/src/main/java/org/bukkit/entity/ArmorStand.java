// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.Location;
import org.bukkit.inventory.EquipmentSlot;

public class ArmorStand extends LivingEntity {
    public enum LockType { ADDING_OR_CHANGING, REMOVING_OR_CHANGING, ADDING }

    private boolean visible = true, small, arms, basePlate = true, marker;
    private final Map<EquipmentSlot, Set<LockType>> locks = new EnumMap<>(EquipmentSlot.class);

    public ArmorStand(Location location) { super(location); }

    public void setVisible(boolean visible) { this.visible = visible; }
    public void setSmall(boolean small) { this.small = small; }
    public void setArms(boolean arms) { this.arms = arms; }
    public void setBasePlate(boolean basePlate) { this.basePlate = basePlate; }
    public boolean isMarker() { return marker; }
    public void setMarker(boolean marker) { this.marker = marker; }
    /**
     * Size ignores the marker flag; Paper gives a marker stand an almost zero hitbox.
     */
    @Override public double getWidth() { return small ? 0.25 : 0.5; }
    @Override public double getHeight() { return small ? 0.9875 : 1.975; }
    public void addEquipmentLock(EquipmentSlot slot, LockType type) { locks.computeIfAbsent(slot, s -> EnumSet.noneOf(LockType.class)).add(type); }
}
