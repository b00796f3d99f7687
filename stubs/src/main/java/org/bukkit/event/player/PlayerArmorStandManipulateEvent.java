// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerArmorStandManipulateEvent extends PlayerInteractEntityEvent {
    public PlayerArmorStandManipulateEvent(Player player, ArmorStand stand, EquipmentSlot hand) { super(player, stand, hand); }

    @Override public ArmorStand getRightClicked() { return (ArmorStand) clicked; }
}
