// Stand-in Paper server for running AlbeRex; not the real server.
package standin;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.CustomModelData;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.SimpleInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;

/** One method per console action; the console and the tests call these. */
public class Actions {
    private final Server server;
    private final Map<UUID, Player> saved = new HashMap<>();

    public Actions(Server server) { this.server = server; }

    private void out(String line) { server.getOutput().accept(line); }
    private <E extends Event> E call(E event) {
        server.getPluginManager().callEvent(event);
        return event;
    }
    private static String plain(Component c) { return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c); }
    private static String num(double d) { return String.format(Locale.ROOT, "%.2f", d); }
    private static String where(Location l) { return l.getWorld().getName() + " " + num(l.getX()) + " " + num(l.getY()) + " " + num(l.getZ()); }

    private Player player(String name) {
        Player p = name == null ? null : server.getPlayerExact(name);
        if (p == null) out("No player named " + name + " is online.");
        return p;
    }

    private Entity entity(String name) {
        Player p = server.getPlayerExact(name);
        if (p != null) return p;
        List<Entity> all = server.getWorlds().stream().flatMap(w -> w.getEntities().stream()).toList();
        for (Entity e : all) if (e.toString().equalsIgnoreCase(name) || e.getUniqueId().toString().equalsIgnoreCase(name)) return e;
        for (Entity e : all) if (!(e instanceof Player) && e.getName().equalsIgnoreCase(name)) return e;
        out("No player or entity named " + name + ".");
        return null;
    }

    private LivingEntity living(String name) {
        Entity e = entity(name);
        if (e != null && !(e instanceof LivingEntity)) out(e + " is not a living entity.");
        return e instanceof LivingEntity l ? l : null;
    }

    private static String describe(ItemStack item) {
        if (item == null || item.isEmpty()) return "empty";
        StringBuilder s = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) s.append(" \"").append(plain(meta.displayName())).append('"');
        if (meta != null && meta.hasLore()) s.append(" lore: [").append(meta.lore().stream().map(Actions::plain).collect(Collectors.joining(" | "))).append(']');
        if (meta != null && !meta.getPersistentDataContainer().isEmpty()) s.append(" data: ").append(meta.getPersistentDataContainer());
        CustomModelData model = item.getData(DataComponentTypes.CUSTOM_MODEL_DATA);
        if (model != null) s.append(" model: ").append(model.strings());
        Integer damage = item.getData(DataComponentTypes.DAMAGE);
        if (damage != null) s.append(" damage: ").append(damage);
        return s.toString();
    }

    public Player join(String name) {
        Player online = server.getPlayerExact(name);
        if (online != null) {
            out(name + " is already online.");
            return online;
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player p = new Player(name, id, server.getWorlds().get(0).getSpawnLocation());
        Player before = saved.remove(id);
        if (before != null) p.restore(before);
        server.addPlayer(p);
        PlayerJoinEvent event = call(new PlayerJoinEvent(p, Component.text(name + " joined the game", NamedTextColor.YELLOW)));
        if (event.joinMessage() != null) server.broadcast(event.joinMessage());
        return p;
    }

    public void quit(String name) {
        Player p = player(name);
        if (p == null) return;
        p.closeInventory();
        PlayerQuitEvent event = call(new PlayerQuitEvent(p, Component.text(p.getName() + " left the game", NamedTextColor.YELLOW)));
        server.removePlayer(p);
        // The quitting player's object is kept in memory for their next join, whereas the real
        // server writes player data to files.
        saved.put(p.getUniqueId(), p);
        if (event.quitMessage() != null) server.broadcast(event.quitMessage());
    }

    public void op(String name) {
        Player p = player(name);
        if (p == null) return;
        p.setOp(true);
        out("Made " + p.getName() + " a server operator");
    }

    public void deop(String name) {
        Player p = player(name);
        if (p == null) return;
        p.setOp(false);
        out("Made " + p.getName() + " no longer a server operator");
    }

    public void command(String name, String line) {
        CommandSender sender = name == null ? server.getConsoleSender() : player(name);
        if (sender != null) server.dispatchCommand(sender, line);
    }

    public List<String> tab(String name, String line) {
        CommandSender sender = name == null ? server.getConsoleSender() : player(name);
        return sender == null ? List.of() : server.tabComplete(sender, line);
    }

    public void click(String name, boolean left, int[] block, boolean offhand) {
        Player p = player(name);
        if (p == null) return;
        PlayerInventory inv = p.getInventory();
        ItemStack item = offhand ? inv.getItemInOffHand() : inv.getItemInMainHand();
        if (item.isEmpty()) item = null;
        Block clicked = block == null ? null : p.getWorld().getBlockAt(block[0], block[1], block[2]);
        Action action = left ? (clicked == null ? Action.LEFT_CLICK_AIR : Action.LEFT_CLICK_BLOCK) : (clicked == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK);
        PlayerInteractEvent event = call(new PlayerInteractEvent(p, action, item, clicked, clicked == null ? null : faceToward(clicked, p.getEyeLocation()), offhand ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND));
        // As the real server does, an uncancelled right-click on a crafting table opens a crafting grid.
        if (action == Action.RIGHT_CLICK_BLOCK && clicked.getType() == Material.CRAFTING_TABLE && !event.isCancelled() && !(p.isSneaking() && item != null)) {
            p.openInventory(new SimpleInventory(null, InventoryType.WORKBENCH.getDefaultSize(), Component.text("Crafting"), InventoryType.WORKBENCH));
        }
    }

    /**
     * The face is the one on the axis with the largest offset from the block's centre to the eye,
     * so an eye 0.5 above and 3 east of the centre gives EAST; the real server reports the face
     * the player's look actually hit.
     */
    private static BlockFace faceToward(Block block, Location eye) {
        double dx = eye.getX() - block.getX() - 0.5, dy = eye.getY() - block.getY() - 0.5, dz = eye.getZ() - block.getZ() - 0.5;
        if (Math.abs(dy) >= Math.abs(dx) && Math.abs(dy) >= Math.abs(dz)) return dy > 0 ? BlockFace.UP : BlockFace.DOWN;
        if (Math.abs(dx) >= Math.abs(dz)) return dx > 0 ? BlockFace.EAST : BlockFace.WEST;
        return dz > 0 ? BlockFace.SOUTH : BlockFace.NORTH;
    }

    public void sneak(String name, boolean on) {
        Player p = player(name);
        if (p != null && !call(new PlayerToggleSneakEvent(p, on)).isCancelled()) p.setSneaking(on);
    }

    public void sprint(String name, boolean on) {
        Player p = player(name);
        // No PlayerToggleSprintEvent is fired here, unlike the real server, which fires it when a
        // player starts or stops sprinting.
        if (p != null) p.setSprinting(on);
    }

    public void swap(String name) {
        Player p = player(name);
        if (p == null) return;
        PlayerInventory inv = p.getInventory();
        PlayerSwapHandItemsEvent event = call(new PlayerSwapHandItemsEvent(p, inv.getItemInOffHand(), inv.getItemInMainHand()));
        if (event.isCancelled()) return;
        inv.setItemInMainHand(event.getMainHandItem());
        inv.setItemInOffHand(event.getOffHandItem());
    }

    public void drop(String name) {
        Player p = player(name);
        if (p == null) return;
        PlayerInventory inv = p.getInventory();
        ItemStack held = inv.getItemInMainHand();
        if (held.isEmpty()) {
            out(p.getName() + " has nothing in hand to drop.");
            return;
        }
        ItemStack one = held.clone();
        one.setAmount(1);
        held.setAmount(held.getAmount() - 1);
        if (held.getAmount() <= 0) inv.setItemInMainHand(null);
        Item drop = p.getWorld().dropItem(p.getEyeLocation().add(0, -0.3, 0), one);
        drop.setPickupDelay(40);
        drop.setVelocity(p.getLocation().getDirection().multiply(0.3));
        if (call(new PlayerDropItemEvent(p, drop)).isCancelled()) {
            drop.remove();
            held.setAmount(held.getAmount() + 1);
            inv.setItemInMainHand(held);
        }
    }

    public void held(String name, int slot) {
        Player p = player(name);
        if (p == null) return;
        if (slot < 0 || slot > 8) {
            out("Hotbar slot must be 0-8.");
            return;
        }
        int previous = p.getInventory().getHeldItemSlot();
        if (!call(new PlayerItemHeldEvent(p, previous, slot)).isCancelled()) p.getInventory().setHeldItemSlot(slot);
    }

    public void give(String name, String material, int amount) {
        Player p = player(name);
        if (p == null) return;
        Material type = Material.matchMaterial(material);
        if (type == null || !type.isItem() || amount < 1) {
            out(type == null || !type.isItem() ? "Unknown item " + material + "." : "Amount must be at least 1.");
            return;
        }
        for (int left = amount; left > 0; left -= type.getMaxStackSize()) {
            ItemStack stack = new ItemStack(type, Math.min(left, type.getMaxStackSize()));
            p.getInventory().addItem(stack).values().forEach(rest -> p.getWorld().dropItem(p.getLocation(), rest));
        }
        out("Gave " + amount + " " + type + " to " + p.getName());
    }

    public String inv(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) return "No player named " + name + " is online.";
        StringBuilder s = new StringBuilder(p.getName() + "'s inventory (held slot " + p.getInventory().getHeldItemSlot() + "):");
        ItemStack[] contents = p.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) if (contents[i] != null) s.append("\n  ").append(i).append(": ").append(describe(contents[i]));
        return s.toString();
    }

    public String gui(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) return "No player named " + name + " is online.";
        InventoryView view = p.getOpenInventory();
        Inventory top = view.getTopInventory();
        StringBuilder s = new StringBuilder(p.getName() + " sees \"" + plain(view.title()) + "\" (" + top.getSize() + " slots, " + top.getType() + ")");
        for (int i = 0; i < top.getSize(); i++) if (top.getItem(i) != null) s.append("\n  ").append(i).append(": ").append(describe(top.getItem(i)));
        if (view.getCursor() != null) s.append("\n  cursor: ").append(describe(view.getCursor()));
        return s.toString();
    }

    public void guiclick(String name, int rawSlot) {
        Player p = player(name);
        if (p == null) return;
        InventoryView view = p.getOpenInventory();
        if (rawSlot < 0 || rawSlot >= view.countSlots()) {
            out("Slot " + rawSlot + " is outside the open view (0-" + (view.countSlots() - 1) + ").");
            return;
        }
        if (call(new InventoryClickEvent(view, rawSlot, ClickType.LEFT)).isCancelled()) {
            out(p.getName() + " clicked slot " + rawSlot + ": cancelled");
            return;
        }
        if (p.getOpenInventory() != view) return;
        // Every slot accepts the swap or merge here, including result and armour slots that the
        // real server restricts, and only a plain left click is simulated.
        ItemStack current = view.getItem(rawSlot), cursor = view.getCursor();
        if (current != null && cursor != null && current.isSimilar(cursor)) {
            int moved = Math.min(cursor.getAmount(), current.getMaxStackSize() - current.getAmount());
            current.setAmount(current.getAmount() + moved);
            cursor.setAmount(cursor.getAmount() - moved);
            view.setCursor(cursor.getAmount() > 0 ? cursor : null);
        } else {
            view.setItem(rawSlot, cursor);
            view.setCursor(current);
        }
        out(p.getName() + " clicked slot " + rawSlot + "; cursor: " + describe(view.getCursor()));
    }

    public void close(String name) {
        Player p = player(name);
        if (p != null) p.closeInventory();
    }

    private void reportDamage(LivingEntity victim, double before) {
        out(victim.getName() + ": health " + num(before) + " -> " + num(victim.getHealth()) + (victim.isDead() ? " (dead)" : ""));
    }

    public void hit(String attacker, String victim, double damage) {
        Entity source = entity(attacker);
        LivingEntity target = source == null ? null : living(victim);
        if (target == null) return;
        double before = target.getHealth();
        target.damage(damage, source, DamageCause.ENTITY_ATTACK);
        reportDamage(target, before);
    }

    public void damage(String name, String cause, double amount) {
        DamageCause type;
        try {
            type = DamageCause.valueOf(cause.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            out("Unknown damage cause " + cause + ". Causes: " + List.of(DamageCause.values()));
            return;
        }
        LivingEntity target = living(name);
        if (target == null) return;
        double before = target.getHealth();
        target.damage(amount, null, type);
        reportDamage(target, before);
    }

    public void kill(String victim, String killer) {
        LivingEntity target = living(victim);
        Player by = target == null || killer == null ? null : player(killer);
        if (target == null || killer != null && by == null) return;
        if (target.isDead()) {
            out(target.getName() + " is already dead.");
            return;
        }
        if (by != null) target.setKiller(by);
        target.setHealth(0);
        if (!(target instanceof Player)) out(target.getName() + " died" + (by == null ? "" : ", killed by " + by.getName()));
    }

    public void respawn(String name) {
        Player p = player(name);
        if (p == null) return;
        if (!p.isDead()) out(p.getName() + " is not dead.");
        else p.respawn();
    }

    public void xp(String name, int amount) {
        Player p = player(name);
        if (p == null) return;
        p.giveExp(call(new PlayerExpChangeEvent(p, amount)).getAmount());
        out(p.getName() + " has " + p.getTotalExperience() + " exp (level " + p.getLevel() + ")");
    }

    public LivingEntity spawn(String type, String near) {
        EntityType kind;
        try {
            kind = EntityType.valueOf(type.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            kind = null;
        }
        if (kind == null || !kind.isAlive() || !kind.isSpawnable()) {
            out("Cannot spawn " + type + ". Mobs: " + List.of(EntityType.values()).stream().filter(t -> t.isAlive() && t.isSpawnable()).toList());
            return null;
        }
        Player p = near == null ? null : player(near);
        if (near != null && p == null) return null;
        Location at = server.getWorlds().get(0).getSpawnLocation();
        if (p != null) {
            at = p.getLocation();
            at.add(at.getDirection().setY(0).normalize().multiply(2));
        }
        LivingEntity mob = (LivingEntity) at.getWorld().spawn(at, kind.getEntityClass());
        out("Spawned " + mob + " at " + where(mob.getLocation()));
        return mob;
    }

    public void tp(String name, double x, double y, double z, Float yaw, Float pitch) {
        Entity e = entity(name);
        if (e == null) return;
        Location from = e.getLocation();
        if (e.teleport(new Location(from.getWorld(), x, y, z, yaw != null ? yaw : from.getYaw(), pitch != null ? pitch : from.getPitch()))) {
            out("Teleported " + e.getName() + " to " + where(e.getLocation()));
        } else {
            out(e.getName() + " cannot be teleported now.");
        }
    }

    public void world(String name, String world) {
        Player p = player(name);
        if (p == null) return;
        World target = server.createWorld(world);
        if (p.getWorld() == target) out(p.getName() + " is already in " + target.getName() + ".");
        else if (p.teleport(target.getSpawnLocation())) out(p.getName() + " is now in " + target.getName());
    }

    public void setblock(int x, int y, int z, String material, String world) {
        Material type = Material.matchMaterial(material);
        if (type == null || !type.isBlock()) {
            out("Unknown block " + material + ".");
            return;
        }
        World w = world == null ? server.getWorlds().get(0) : server.createWorld(world);
        w.getBlockAt(x, y, z).setType(type);
        out("Set " + w.getName() + " " + x + " " + y + " " + z + " to " + type);
    }

    public void place(String name, int x, int y, int z) {
        Player p = player(name);
        if (p == null) return;
        ItemStack held = p.getInventory().getItemInMainHand();
        if (held.isEmpty() || !held.getType().isBlock()) {
            out(p.getName() + " is not holding a block.");
            return;
        }
        Block block = p.getWorld().getBlockAt(x, y, z);
        Material previous = block.getType();
        // Any block whose material is not solid is overwritten here, whereas the real server
        // places only into replaceable blocks such as air or short grass.
        if (previous.isSolid()) {
            out("The block at " + x + " " + y + " " + z + " is not free (" + previous + ").");
            return;
        }
        block.setType(held.getType());
        if (call(new BlockPlaceEvent(block, held, p, EquipmentSlot.HAND)).isCancelled()) {
            block.setType(previous);
            out(p.getName() + " could not place " + held.getType() + ": cancelled");
            return;
        }
        out(p.getName() + " placed " + block.getType() + " at " + x + " " + y + " " + z);
        if (p.getGameMode() == GameMode.CREATIVE) return;
        held.setAmount(held.getAmount() - 1);
        if (held.getAmount() <= 0) p.getInventory().setItemInMainHand(null);
    }

    public void breakBlock(String name, int x, int y, int z) {
        Player p = player(name);
        if (p == null) return;
        Block block = p.getWorld().getBlockAt(x, y, z);
        Material type = block.getType();
        if (type.isAir()) {
            out("There is no block at " + x + " " + y + " " + z + ".");
            return;
        }
        BlockBreakEvent event = call(new BlockBreakEvent(block, p));
        if (event.isCancelled()) {
            out(p.getName() + " could not break " + type + ": cancelled");
            return;
        }
        ItemStack tool = p.getInventory().getItemInMainHand();
        // Any item with durability takes the event's damage here and is never destroyed; the real
        // server spares tools on instantly broken blocks, costs swords two points, and breaks a
        // tool whose damage reaches its maximum.
        if (tool.getType().getMaxDurability() > 0 && p.getGameMode() != GameMode.CREATIVE) {
            PlayerItemDamageEvent damage = call(new PlayerItemDamageEvent(p, tool, 1));
            Integer before = tool.getData(DataComponentTypes.DAMAGE);
            if (!damage.isCancelled()) tool.setData(DataComponentTypes.DAMAGE, (before == null ? 0 : before) + damage.getDamage());
        }
        // The break event's experience is not dropped here, while the real server spawns orbs for
        // it.
        List<ItemStack> drops = event.isDropItems() && p.getGameMode() != GameMode.CREATIVE
                ? new ArrayList<>(block.getDrops(p.getInventory().getItemInMainHand())) : List.of();
        block.setType(Material.AIR);
        Location center = block.getLocation().add(0.5, 0.5, 0.5);
        drops.forEach(d -> p.getWorld().dropItemNaturally(center, d));
        out(p.getName() + " broke " + type + " at " + x + " " + y + " " + z);
    }

    public String status(String name) {
        Player online = server.getPlayerExact(name);
        Entity e = online != null ? online : entity(name);
        if (e == null) return "No player or entity named " + name + ".";
        StringBuilder s = new StringBuilder(e.getName() + ":");
        if (e instanceof LivingEntity l) {
            s.append(" health ").append(num(l.getHealth())).append('/').append(num(l.getAttribute(Attribute.MAX_HEALTH).getValue()));
            if (l.isDead()) s.append(" (dead)");
        }
        Location loc = e.getLocation();
        s.append(", at ").append(where(loc)).append(" yaw ").append(num(loc.getYaw())).append(" pitch ").append(num(loc.getPitch()));
        s.append(", world ").append(loc.getWorld().getName()).append(", velocity ").append(e.getVelocity());
        if (e instanceof LivingEntity l) {
            List<String> effects = l.getActivePotionEffects().stream().map(PotionEffect::toString).toList();
            s.append(", effects ").append(effects.isEmpty() ? "none" : String.join(", ", effects));
        }
        s.append(", glowing ").append(e.isGlowing()).append(", fire ticks ").append(e.getFireTicks());
        if (e instanceof Player p) {
            s.append(", game mode ").append(p.getGameMode()).append(", total exp ").append(p.getTotalExperience()).append(" (level ").append(p.getLevel())
                    .append(", ").append(Math.round(p.getExp() * 100)).append("%), food ").append(p.getFoodLevel()).append(", sneaking ").append(p.isSneaking())
                    .append(", flying ").append(p.isFlying()).append(", op ").append(p.isOp());
        }
        return s.toString();
    }

    public String entities() {
        List<String> lines = new ArrayList<>();
        for (World w : server.getWorlds()) {
            for (Entity e : w.getEntities()) {
                String extra = e instanceof LivingEntity l ? " health " + num(l.getHealth()) : e instanceof Item i ? " " + describe(i.getItemStack()) : "";
                lines.add("  " + e + " (" + e.getType() + ") at " + where(e.getLocation()) + extra);
            }
        }
        return lines.size() + " entities:" + (lines.isEmpty() ? "" : "\n" + String.join("\n", lines));
    }

    public String recipes() {
        List<Recipe> all = server.getRecipes();
        StringBuilder s = new StringBuilder(all.size() + " recipes:");
        for (Recipe r : all) s.append("\n  ").append(r.getKey()).append(" -> ").append(describe(r.getResult()));
        return s.toString();
    }

    public void waitTicks(int ticks) {
        for (int i = 0; i < ticks; i++) server.tick();
    }
}
