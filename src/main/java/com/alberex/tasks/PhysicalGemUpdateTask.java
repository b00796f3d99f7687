package com.alberex.tasks;

import com.alberex.AlbeRex;
import com.alberex.data.PlayerData;
import com.alberex.utils.PDCUtils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs every 5 seconds. A physical gem item still tagged with another gem type than its holder's
 * (as after a trade or reroll) no longer counts for the holder, so for players in PHYSICAL or
 * CLICK_MODE it is replaced, in the same slot, by the item of their current type.
 */
public class PhysicalGemUpdateTask extends BukkitRunnable {

    private final AlbeRex plugin;

    public PhysicalGemUpdateTask(@NotNull AlbeRex plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            PlayerData data = plugin.getPlayerData(player);
            if (data == null || !data.hasGem() || data.isEngravedMode()) continue;

            // The enum name is compared with the item's tag ignoring case.
            String expected = data.getGemType().name();
            PlayerInventory inventory = player.getInventory();
            ItemStack[] contents = inventory.getContents();
            // Indices of getContents match setItem slots, so the replacement lands where the
            // outdated item was.
            for (int slot = 0; slot < contents.length; slot++) {
                ItemStack updated = updated(contents[slot], data, expected);
                if (updated != null) inventory.setItem(slot, updated);
            }
            // The offhand is checked through its own getter and setter.
            ItemStack offhand = updated(inventory.getItemInOffHand(), data, expected);
            if (offhand != null) inventory.setItemInOffHand(offhand);
        }
    }

    /** The replacement for an outdated physical gem, or null when the item needs none. */
    @Nullable
    private ItemStack updated(@Nullable ItemStack item, @NotNull PlayerData data, @NotNull String expected) {
        String tagged = PDCUtils.getString(item, "physical_gem");
        // An item with no physical_gem tag, or one already of the holder's type, needs no
        // replacement; this also covers null stacks.
        if (tagged == null || tagged.equalsIgnoreCase(expected)) return null;

        ItemStack replacement = plugin.getItemManager().createPhysicalGemItem(data.getGemType());
        // The stack size is kept, so a stack of 2 outdated gems becomes 2 current ones.
        replacement.setAmount(item.getAmount());
        plugin.debug("Updated physical gem of " + data.getPlayerName() + " from " + tagged + " to " + expected);
        return replacement;
    }
}
