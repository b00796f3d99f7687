package com.alberex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import standin.Actions;

/**
 * Enables AlbeRex in the stand-in server in a temporary folder and drives it with the console's actions.
 */
public abstract class ServerTest {

    @TempDir
    protected Path dir;
    protected Server server;
    protected AlbeRex plugin;
    protected Actions act;

    @BeforeEach
    void startServer() {
        server = new Server(dir.toFile());
        // Server output is discarded. Tests read what players received instead.
        server.setOutput(line -> { });
        // This is set before loading, since the plug-in reaches the server through Bukkit's static
        // methods while enabling.
        Bukkit.setServer(server);
        plugin = (AlbeRex) JavaPlugin.load(server);
        plugin.enable();
        act = new Actions(server);
    }

    @AfterEach
    void stopServer() {
        // A test may already have disabled the plug-in.
        if (plugin.isEnabled()) plugin.disable();
    }

    /** Sets config.yml paths (pairs of path and value) on disk, then reloads the plug-in as /blissadmin reload does. */
    protected void config(Object... pathsAndValues) throws IOException {
        File file = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        // Arguments alternate path and value. An odd count throws on the last path, and a
        // non-String path throws ClassCastException.
        for (int i = 0; i < pathsAndValues.length; i += 2) yml.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        yml.save(file);
        plugin.reload();
    }

    /** Joins a player and lets the join tasks run. */
    protected Player join(String name) {
        Player player = act.join(name);
        act.waitTicks(40);
        return player;
    }

    /** Joins an op who is then given the gem through /blissadmin give. */
    protected Player joinWith(String name, String gem) {
        Player player = join(name);
        act.op(name);
        act.command(null, "blissadmin give " + name + " " + gem);
        // Drops the messages from giving the gem, so said() shows only what follows.
        player.getReceived().clear();
        return player;
    }

    /** Everything the player has received so far, one line each. */
    protected static String said(Player player) {
        return String.join("\n", player.getReceived());
    }

    protected static List<String> lines(Player player) {
        return player.getReceived();
    }

    /** Abilities ignore clicks closer than 150 ms apart, measured on the wall clock. */
    protected static void pause() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
