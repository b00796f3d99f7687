// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.SimpleInventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File folder;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler(this::getCurrentTick);
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private Consumer<String> output = System.out::println;
    private long currentTick;

    public Server(File folder) {
        this.folder = folder;
        createWorld("world");
        Bukkit.setServer(this);
    }

    public File getWorldContainer() { return folder; }
    public Consumer<String> getOutput() { return output; }
    public void setOutput(Consumer<String> output) { this.output = output; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public long getCurrentTick() { return currentTick; }

    /**
     * Time moves only when a caller invokes tick(); each call runs due scheduler tasks and then
     * each world, whereas a real server ticks itself.
     */
    public synchronized void tick() {
        currentTick++;
        scheduler.tick(currentTick);
        for (World world : getWorlds()) world.tick();
    }

    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    public World getWorld(String name) { return worlds.get(name.toLowerCase(Locale.ROOT)); }
    public World createWorld(String name) { return worlds.computeIfAbsent(name.toLowerCase(Locale.ROOT), n -> new World(this, name)); }

    public Collection<Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    public Player getPlayer(UUID id) { return players.get(id); }
    public Player getPlayerExact(String name) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String prefix = name.toLowerCase(Locale.ROOT);
        // Returns the first prefix match in join order, unlike Paper, which picks the online
        // player whose name length is closest to the given name.
        return players.values().stream().filter(p -> p.getName().toLowerCase(Locale.ROOT).startsWith(prefix)).findFirst().orElse(null);
    }
    public void addPlayer(Player player) {
        players.put(player.getUniqueId(), player);
        player.getWorld().addEntity(player);
    }
    public void removePlayer(Player player) {
        players.remove(player.getUniqueId());
        player.setOnline(false);
        player.getWorld().removeEntity(player);
    }
    public Entity getEntity(UUID id) {
        for (World world : worlds.values()) {
            Entity e = world.getEntity(id);
            if (e != null) return e;
        }
        return null;
    }

    public int broadcast(Component message) {
        getOnlinePlayers().forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
        return players.size();
    }

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new SimpleInventory(holder, size, title, InventoryType.CHEST);
    }

    public boolean addRecipe(Recipe recipe) {
        if (recipe == null || recipes.containsKey(recipe.getKey())) return false;
        recipes.put(recipe.getKey(), recipe);
        return true;
    }
    public boolean removeRecipe(NamespacedKey key) { return recipes.remove(key) != null; }
    public List<Recipe> getRecipes() { return new ArrayList<>(recipes.values()); }

    public void registerCommand(PluginCommand command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
        for (String alias : command.getAliases()) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
    }
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.strip().split(" ", -1);
        // Only commands added through registerCommand are found here, whereas a real server also
        // dispatches vanilla and other commands.
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.stripLeading().split(" ", -1);
        if (words.length == 1) {
            String prefix = words[0].toLowerCase(Locale.ROOT);
            return commands.keySet().stream().filter(k -> k.startsWith(prefix)).sorted().toList();
        }
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null || command.getPermission() != null && !sender.hasPermission(command.getPermission())) return List.of();
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
