// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * A concrete class here; Paper's Player is an interface.
 */
public class Player extends HumanEntity implements CommandSender {
    private final String name;
    private boolean online = true, op, sneaking, sprinting, flying, allowFlight;
    private int foodLevel = 20, level, totalExperience;
    private float exp;
    private final Set<NamespacedKey> recipes = new LinkedHashSet<>();
    private final Set<BossBar> bossBars = new LinkedHashSet<>();
    private final List<String> received = new ArrayList<>();

    public Player(String name, UUID uuid, Location location) {
        super(location, uuid);
        this.name = name;
    }

    public void restore(Player saved) {
        copyState(saved);
        setGameMode(saved.getGameMode());
        ItemStack[] contents = saved.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) getInventory().setItem(i, contents[i] == null ? null : contents[i].clone());
        getInventory().setHeldItemSlot(saved.getInventory().getHeldItemSlot());
        op = saved.op;
        flying = saved.flying && getAllowFlight();
        foodLevel = saved.foodLevel;
        exp = saved.exp;
        level = saved.level;
        totalExperience = saved.totalExperience;
        recipes.addAll(saved.recipes);
    }

    @Override public String getName() { return name; }
    @Override public double getEyeHeight() { return sneaking ? 1.27 : 1.62; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    @Override public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    /**
     * Every permission is granted exactly when the player is op; Paper resolves permission
     * attachments and each permission's default.
     */
    @Override public boolean hasPermission(String permission) { return op; }

    private static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }
    /**
     * Messages are recorded as plain text, echoed to the server output and dropped while offline;
     * Paper sends them to the client instead.
     */
    private void deliver(String line) {
        if (!online) return;
        received.add(line);
        getServer().getOutput().accept("[" + name + "] " + line);
    }
    public List<String> getReceived() { return received; }
    @Override public void sendMessage(String text) { sendMessage(LegacyComponentSerializer.legacySection().deserialize(text)); }
    @Override public void sendMessage(Component message) { deliver(plain(message)); }
    @Override public void sendActionBar(Component message) { deliver("(action bar) " + plain(message)); }
    @Override public void showTitle(Title title) {
        String sub = plain(title.subtitle());
        deliver("(title) " + plain(title.title()) + (sub.isEmpty() ? "" : " | " + sub));
    }
    @Override public void showBossBar(BossBar bar) {
        if (bossBars.add(bar)) deliver("(boss bar) " + plain(bar.name()));
    }
    @Override public void hideBossBar(BossBar bar) { bossBars.remove(bar); }
    /**
     * Both are no-ops here, where Paper sends the sound or block change to the client.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) { }
    public void sendBlockChange(Location location, BlockData data) { }

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int food) { foodLevel = food; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isFlying() { return flying; }
    public void setFlying(boolean flying) { this.flying = flying; }
    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean allow) { allowFlight = allow; if (!allow) flying = false; }
    /**
     * No PlayerGameModeChangeEvent is fired, unlike Paper.
     */
    @Override public void setGameMode(GameMode mode) {
        super.setGameMode(mode);
        setAllowFlight(mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR);
    }
    @Override protected boolean canBeHurtBy(DamageCause cause) {
        GameMode mode = getGameMode();
        return super.canBeHurtBy(cause) && (mode == GameMode.SURVIVAL || mode == GameMode.ADVENTURE || cause == DamageCause.VOID || cause == DamageCause.KILL);
    }

    public float getExp() { return exp; }
    public void setExp(float exp) { this.exp = exp; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public int getTotalExperience() { return totalExperience; }
    public int getExpToLevel() { return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2; }
    public void giveExp(int amount) {
        exp += (float) amount / getExpToLevel();
        totalExperience = Math.max(0, totalExperience + amount);
        while (exp < 0 && level > 0) {
            float points = exp * getExpToLevel();
            level--;
            exp = 1 + points / getExpToLevel();
        }
        if (exp < 0) exp = 0;
        while (exp >= 1) {
            float points = (exp - 1) * getExpToLevel();
            level++;
            exp = points / getExpToLevel();
        }
    }

    public boolean discoverRecipe(NamespacedKey key) { return recipes.add(key); }
    public int discoverRecipes(Collection<NamespacedKey> keys) { return (int) keys.stream().filter(recipes::add).count(); }
    public boolean undiscoverRecipe(NamespacedKey key) { return recipes.remove(key); }
    public boolean hasDiscoveredRecipe(NamespacedKey key) { return recipes.contains(key); }

    @Override protected void changedWorld(World from) { getServer().getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from)); }

    @Override protected void die() {
        setDead(true);
        closeInventory();
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : getInventory().getContents()) if (item != null) drops.add(item);
        Player killer = getKiller();
        String text = killer != null && killer != this ? name + " was slain by " + killer.getName() : name + " died";
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops, Component.text(text));
        getServer().getPluginManager().callEvent(event);
        // Inventory, levels and effects are always cleared; in Paper a death-event listener can
        // keep inventory and levels.
        getInventory().clear();
        dropAll(event.getDrops());
        level = 0;
        exp = 0;
        totalExperience = 0;
        clearEffects();
        setFireTicks(0);
        setVelocity(new Vector());
        if (event.deathMessage() != null) getServer().broadcast(event.deathMessage());
    }

    public void respawn() {
        if (!isDead() || !online) return;
        setDead(false);
        setHealth(getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue());
        foodLevel = 20;
        setKiller(null);
        // Respawn is always at the first world's spawn before listeners run; Paper starts from the
        // player's bed or anchor when one is set.
        PlayerRespawnEvent event = new PlayerRespawnEvent(this, getServer().getWorlds().get(0).getSpawnLocation());
        getServer().getPluginManager().callEvent(event);
        teleport(event.getRespawnLocation());
    }
}
