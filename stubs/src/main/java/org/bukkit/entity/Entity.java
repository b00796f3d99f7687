// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.persistence.SimplePersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * A concrete class here that keeps location, velocity, metadata and flags in its own fields; in
 * Paper, Entity is an interface implemented by the server.
 */
public class Entity implements PersistentDataHolder {
    private static final AtomicInteger IDS = new AtomicInteger(1);
    private final int entityId = IDS.getAndIncrement();
    private final UUID uuid;
    private Location location;
    private Vector velocity = new Vector();
    private boolean removed;
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();
    SimplePersistentDataContainer data = new SimplePersistentDataContainer();
    private Component customName;
    private boolean customNameVisible, glowing, invulnerable, silent, persistent, gravity = true;
    private int fireTicks;

    public Entity(Location location) { this(location, UUID.randomUUID()); }
    protected Entity(Location location, UUID uuid) { this.location = location.clone(); this.uuid = uuid; }

    public UUID getUniqueId() { return uuid; }
    public int getEntityId() { return entityId; }
    public EntityType getType() { return EntityType.of(getClass()); }
    public String getName() {
        if (customName != null) return PlainTextComponentSerializer.plainText().serialize(customName);
        String n = getType().name().toLowerCase().replace('_', ' ');
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }
    public Server getServer() { return getWorld().getServer(); }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    /**
     * Every entity is 0.6 by 1.8 unless a subclass overrides these, whereas Paper reports each
     * type's own bounding box.
     */
    public double getWidth() { return 0.6; }
    public double getHeight() { return 1.8; }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector velocity) { velocity.checkFinite(); this.velocity = velocity.clone(); }
    /**
     * Tests only whether the block just under the feet is solid; Paper reports the server's own
     * on-ground state.
     */
    public boolean isOnGround() {
        return getWorld().getBlockAt(location.getBlockX(), (int) Math.floor(location.getY() - 0.05), location.getBlockZ()).isSolid();
    }
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> list = new ArrayList<>(getWorld().getNearbyEntities(location, x, y, z));
        list.remove(this);
        return list;
    }

    /**
     * No teleport event is fired, even for players, unlike Paper, which fires PlayerTeleportEvent
     * when a player is teleported.
     */
    public boolean teleport(Location to) {
        if (!isValid() || to.getWorld() == null) return false;
        World from = getWorld();
        location = to.clone();
        if (from != to.getWorld()) {
            from.removeEntity(this);
            to.getWorld().addEntity(this);
            changedWorld(from);
        }
        return true;
    }
    public boolean teleport(Entity target) { return teleport(target.getLocation()); }
    protected void changedWorld(World from) { }
    protected void moveTo(Location to) { location = to.clone(); }
    public void remove() { removed = true; getWorld().removeEntity(this); }
    public boolean isValid() { return !removed && !isDead(); }
    public boolean isDead() { return removed; }

    public Component customName() { return customName; }
    public void customName(Component name) { customName = name; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public boolean isGlowing() { return glowing; }
    public void setGlowing(boolean glowing) { this.glowing = glowing; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int ticks) { fireTicks = Math.max(0, ticks); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> values = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        values.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        values.add(value);
    }
    public List<MetadataValue> getMetadata(String key) { return new ArrayList<>(metadata.getOrDefault(key, List.of())); }
    public boolean hasMetadata(String key) { return !metadata.getOrDefault(key, List.of()).isEmpty(); }
    public void removeMetadata(String key, Plugin plugin) {
        List<MetadataValue> values = metadata.get(key);
        if (values != null) values.removeIf(v -> v.getOwningPlugin() == plugin);
    }

    public void tick() { if (fireTicks > 0) fireTicks--; }

    @Override public String toString() { return getName() + "#" + entityId; }
}
