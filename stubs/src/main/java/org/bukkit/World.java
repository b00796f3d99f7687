// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;

public class World {
    private static final int GROUND_LEVEL = 63;
    private record Pos(int x, int y, int z) { }

    private final Server server;
    private final String name;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<Pos, Material> blocks = new HashMap<>();
    private final Location spawn;

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
        this.spawn = new Location(this, 0.5, GROUND_LEVEL + 1, 0.5);
    }

    public String getName() { return name; }
    public Server getServer() { return server; }
    public Location getSpawnLocation() { return spawn.clone(); }
    /**
     * Fixed at -64 for every world here, while Paper gives each world the lowest height of its own
     * dimension.
     */
    public int getMinHeight() { return -64; }

    public List<Entity> getEntities() { return new ArrayList<>(entities.values()); }
    public <T extends Entity> List<T> getEntitiesByClass(Class<T> type) {
        return entities.values().stream().filter(type::isInstance).map(type::cast).toList();
    }
    public Collection<Entity> getNearbyEntities(Location at, double x, double y, double z) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : entities.values()) {
            Location l = e.getLocation();
            double w = e.getWidth() / 2;
            if (l.getX() - w <= at.getX() + x && l.getX() + w >= at.getX() - x && l.getZ() - w <= at.getZ() + z && l.getZ() + w >= at.getZ() - z
                    && l.getY() <= at.getY() + y && l.getY() + e.getHeight() >= at.getY() - y) found.add(e);
        }
        return found;
    }
    public void addEntity(Entity entity) { entities.put(entity.getUniqueId(), entity); }
    public void removeEntity(Entity entity) { entities.remove(entity.getUniqueId()); }
    public Entity getEntity(UUID id) { return entities.get(id); }

    public <T extends Entity> T spawn(Location location, Class<T> type) { return spawn(location, type, null); }
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup) {
        EntityType entityType = EntityType.of(type);
        if (!entityType.isSpawnable()) throw new IllegalArgumentException("Cannot spawn " + entityType);
        Location at = location.clone();
        at.setWorld(this);
        T entity;
        try {
            entity = type.cast(entityType.getEntityClass().getConstructor(Location.class).newInstance(at));
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e);
        }
        if (setup != null) setup.accept(entity);
        addEntity(entity);
        return entity;
    }
    public Entity spawnEntity(Location location, EntityType type) { return spawn(location, type.getEntityClass()); }

    public Item dropItem(Location location, ItemStack stack) {
        return spawn(location, Item.class, item -> item.setItemStack(stack));
    }
    /**
     * Drops at the exact location given; Paper adds a small random offset.
     */
    public Item dropItemNaturally(Location location, ItemStack stack) { return dropItem(location, stack); }

    /**
     * Blocks never set read as stone up to y 63 and air above it; Paper reads the world's actual
     * chunks.
     */
    public Material getTypeAt(int x, int y, int z) { return blocks.getOrDefault(new Pos(x, y, z), y <= GROUND_LEVEL && y >= getMinHeight() ? Material.STONE : Material.AIR); }
    public void setTypeAt(int x, int y, int z, Material type) { blocks.put(new Pos(x, y, z), type); }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Block getBlockAt(Location location) { return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ()); }
    public Block getHighestBlockAt(int x, int z) {
        int top = blocks.keySet().stream().filter(p -> p.x() == x && p.z() == z).mapToInt(Pos::y).max().orElse(GROUND_LEVEL);
        for (int y = Math.max(top, GROUND_LEVEL); y > getMinHeight(); y--) if (!getTypeAt(x, y, z).isAir()) return getBlockAt(x, y, z);
        return getBlockAt(x, getMinHeight(), z);
    }
    public Block getHighestBlockAt(Location location) { return getHighestBlockAt(location.getBlockX(), location.getBlockZ()); }

    public LightningStrike strikeLightningEffect(Location location) { return spawn(location, LightningStrike.class); }
    public LightningStrike strikeLightning(Location location) {
        LightningStrike bolt = strikeLightningEffect(location);
        for (Entity e : getNearbyEntities(location, 3, 3, 3)) {
            if (!(e instanceof LivingEntity living)) continue;
            living.damage(5, bolt, DamageCause.LIGHTNING);
            if (!living.isDead()) living.setFireTicks(Math.max(living.getFireTicks(), 160));
        }
        return bolt;
    }
    public boolean createExplosion(Location location, float power, boolean setFire, boolean breakBlocks) { return createExplosion(location, power, setFire, breakBlocks, null); }
    /**
     * Here breakBlocks is ignored, setFire only sets living entities alight, and the result is
     * always true; Paper breaks blocks, places fire and returns false when the explosion is
     * cancelled.
     */
    public boolean createExplosion(Location location, float power, boolean setFire, boolean breakBlocks, Entity source) {
        double radius = power * 2;
        for (Entity e : getNearbyEntities(location, radius, radius, radius)) {
            if (!(e instanceof LivingEntity living)) continue;
            double impact = 1 - e.getLocation().distance(location) / radius;
            if (impact <= 0) continue;
            double damage = (impact * impact + impact) / 2 * 7 * radius + 1;
            living.damage(damage, source, source == null ? DamageCause.BLOCK_EXPLOSION : DamageCause.ENTITY_EXPLOSION);
            if (setFire && !living.isDead()) living.setFireTicks(Math.max(living.getFireTicks(), 100));
        }
        return true;
    }

    /**
     * Particles and sounds do nothing here; Paper sends them to nearby players.
     */
    public void spawnParticle(Particle particle, Location location, int count, Object... options) { }
    public void playSound(Location location, Sound sound, float volume, float pitch) { }

    public void tick() {
        for (Entity e : getEntities()) if (e.isValid() || e instanceof Player p && p.isOnline()) e.tick();
    }

    @Override public String toString() { return name; }
}
