// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

// A player's equipment is its PlayerInventory; other entities keep their own slots here.
public class EntityEquipment {
    private final LivingEntity owner;
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);

    public EntityEquipment(LivingEntity owner) {
        this.owner = owner;
    }

    // Never null: an empty slot gives an AIR stack.
    public ItemStack getItem(EquipmentSlot slot) {
        if (owner instanceof Player player) {
            return player.getInventory().getItem(slot);
        }
        ItemStack item = items.get(slot);
        return item == null || item.isEmpty() ? new ItemStack(Material.AIR) : item;
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        if (owner instanceof Player player) {
            player.getInventory().setItem(slot, item);
        } else {
            items.put(slot, item);
        }
    }

    public ItemStack getItemInMainHand() {
        return getItem(EquipmentSlot.HAND);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(EquipmentSlot.HAND, item);
    }

    public ItemStack getItemInOffHand() {
        return getItem(EquipmentSlot.OFF_HAND);
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(EquipmentSlot.OFF_HAND, item);
    }

    public ItemStack getHelmet() {
        return getItem(EquipmentSlot.HEAD);
    }

    public void setHelmet(ItemStack item) {
        setItem(EquipmentSlot.HEAD, item);
    }

    public ItemStack[] getArmorContents() {
        return new ItemStack[] {getItem(EquipmentSlot.FEET), getItem(EquipmentSlot.LEGS),
                getItem(EquipmentSlot.CHEST), getItem(EquipmentSlot.HEAD)};
    }
}
