// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.entity;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.SimpleInventory;

/**
 * An abstract class here; in Paper HumanEntity is an interface.
 */
public abstract class HumanEntity extends LivingEntity implements InventoryHolder {
    private final PlayerInventory inventory = new PlayerInventory(this);
    private InventoryView craftingView, openView;
    private GameMode gameMode = GameMode.SURVIVAL;

    protected HumanEntity(Location location, UUID uuid) { super(location, uuid); }

    @Override public PlayerInventory getInventory() { return inventory; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }

    public InventoryView getOpenInventory() {
        if (openView != null) return openView;
        if (craftingView == null) {
            Component title = Component.text("Crafting");
            craftingView = new InventoryView(new SimpleInventory(this, 5, title, InventoryType.CRAFTING), inventory, this, title);
        }
        return craftingView;
    }

    public InventoryView openInventory(Inventory top) {
        closeInventory();
        InventoryView view = new InventoryView(top, inventory, this, top.title());
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        openView = view;
        top.getViewers().add(this);
        return view;
    }

    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) return;
        openView = null;
        view.getTopInventory().getViewers().remove(this);
        getServer().getPluginManager().callEvent(new InventoryCloseEvent(view));
        ItemStack cursor = view.getCursor();
        view.setCursor(null);
        if (cursor != null) inventory.addItem(cursor).values().forEach(left -> getWorld().dropItemNaturally(getLocation(), left));
    }
}
