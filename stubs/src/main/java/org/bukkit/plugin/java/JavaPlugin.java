// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.Yaml;

/** A plug-in loaded from the plugin.yml on the class path, with its data folder under the server's plugins/. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File configFile;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    /** Reads plugin.yml, creates its main class and registers its commands with the server; not yet enabled. */
    public static JavaPlugin load(Server server) {
        Map<?, ?> yml;
        try (InputStream in = JavaPlugin.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("plugin.yml is not on the class path");
            yml = new Yaml().load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read plugin.yml", e);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yml);
        JavaPlugin plugin;
        try {
            plugin = Class.forName(description.getMain(), true, JavaPlugin.class.getClassLoader())
                    .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Cannot create the main class " + description.getMain(), e);
        }
        plugin.server = server;
        plugin.description = description;
        // The data folder sits under the world container here; the real server takes its plugins
        // folder from its own setting, which need not lie under the world container.
        plugin.dataFolder = new File(new File(server.getWorldContainer(), "plugins"), description.getName());
        plugin.configFile = new File(plugin.dataFolder, "config.yml");
        plugin.logger = Logger.getAnonymousLogger();
        plugin.logger.setUseParentHandlers(false);
        plugin.logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel().getName() + ": ";
                server.getOutput().accept("[" + description.getName() + "] " + level + record.getMessage());
                // Stack traces go to standard error here, not through the server output that
                // carries the message line.
                if (record.getThrown() != null) record.getThrown().printStackTrace();
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        if (yml.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((name, props) -> {
                PluginCommand command = new PluginCommand(String.valueOf(name).toLowerCase(Locale.ROOT), plugin);
                // Only aliases, permission, permission-message and usage are read; a description
                // given in plugin.yml is ignored here, while Bukkit sets it on the command.
                if (props instanceof Map<?, ?> p) {
                    Object aliases = p.get("aliases");
                    command.setAliases(aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                            : aliases == null ? List.of() : List.of(aliases.toString()));
                    command.setPermission(p.get("permission") instanceof String s ? s : null);
                    command.setPermissionMessage(p.get("permission-message") instanceof String s ? s : null);
                    command.setUsage(p.get("usage") instanceof String s ? s : null);
                }
                plugin.commands.put(command.getName(), command);
                server.registerCommand(command);
            });
        }
        return plugin;
    }

    /** Calls onEnable; a plug-in whose onEnable throws is logged and disabled again. */
    public void enable() {
        if (enabled) return;
        logger.info("Enabling " + description.getFullName());
        enabled = true;
        try {
            onEnable();
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + description.getFullName(), e);
            disable();
        }
    }

    /** Calls onDisable, then cancels the plug-in's tasks and unregisters its listeners. */
    public void disable() {
        if (!enabled) return;
        logger.info("Disabling " + description.getFullName());
        enabled = false;
        try {
            onDisable();
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + description.getFullName(), e);
        }
        server.getScheduler().cancelTasks(this);
        server.getPluginManager().unregisterAll(this);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() {
        return description.getName();
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Server getServer() {
        return server;
    }

    public PluginCommand getCommand(String name) {
        // Only declared names are looked up, so an alias gives null here, while Bukkit resolves
        // the name through the server's command map.
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public InputStream getResource(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    /** Copies a bundled resource into the data folder; an existing file is kept unless replace is set. */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        String path = resourcePath.replace('\\', '/');
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // Unlike Bukkit, the bundled config.yml is not attached as defaults, so keys missing from
        // the file on disk read as absent.
        config = YamlConfiguration.loadConfiguration(configFile);
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }
}
