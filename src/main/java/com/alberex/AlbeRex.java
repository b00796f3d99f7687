/*
 * Plugin entry point that wires the whole system together. On enable it writes default config
 * files, builds the managers, points the public API at itself, registers listeners and commands,
 * starts repeating tasks, and finally loads data for players already online. Per-player state
 * lives in two UUID-keyed maps, cached stored data and the live gem object; loadPlayerData fills
 * both and unloadPlayerData empties them after saving, and other code reaches them through the
 * getters or the static instance. On disable, tasks stop first, then gems are cleaned up, then
 * data of online players is saved and the cache cleared.
 */
package com.alberex;

import com.alberex.api.BlissAPI;
import com.alberex.commands.BlissAdminCommand;
import com.alberex.commands.BlissCommand;
import com.alberex.data.PlayerData;
import com.alberex.gems.Gem;
import com.alberex.items.ReparationPedestal;
import com.alberex.listeners.CustomItemListener;
import com.alberex.listeners.EntityListener;
import com.alberex.listeners.GemAbilityListener;
import com.alberex.listeners.GuiListener;
import com.alberex.listeners.PhysicalGemDeathListener;
import com.alberex.listeners.PlayerInteractionListener;
import com.alberex.listeners.PlayerJoinLeaveListener;
import com.alberex.listeners.WealthGemListener;
import com.alberex.listeners.WorldChangeListener;
import com.alberex.managers.AbilityManager;
import com.alberex.managers.ConfigManager;
import com.alberex.managers.EnergyManager;
import com.alberex.managers.GemManager;
import com.alberex.managers.GuiManager;
import com.alberex.managers.ItemManager;
import com.alberex.tasks.AutoSaveTask;
import com.alberex.tasks.PassiveTickTask;
import com.alberex.tasks.PhysicalGemCheckTask;
import com.alberex.tasks.PhysicalGemUpdateTask;
import com.alberex.utils.ComponentUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AlbeRex extends JavaPlugin {

    /**
     * Set at the start of onEnable and cleared at the end of onDisable, so getInstance returns
     * null outside that window.
     */
    private static AlbeRex instance;

    private ConfigManager configManager;
    private GemManager gemManager;
    private EnergyManager energyManager;
    private AbilityManager abilityManager;
    private GuiManager guiManager;
    private ItemManager itemManager;

    // Player data cache
    private final Map<UUID, PlayerData> playerDataCache = new HashMap<>();

    // Active gems per player
    private final Map<UUID, Gem> activeGems = new HashMap<>();

    // Tasks
    private PassiveTickTask passiveTickTask;
    private AutoSaveTask autoSaveTask;
    /**
     * Only created when gamemode selection is enabled; otherwise it stays null, which stopTasks
     * checks for.
     */
    private PhysicalGemUpdateTask physicalGemUpdateTask;

    @Override
    public void onEnable() {
        instance = this;

        long startTime = System.currentTimeMillis();
        logInfo("&bStarting AlbeRex v" + getDescription().getVersion());

        // Save default config files
        saveDefaultConfigs();

        // Initialize managers
        initializeManagers();
        // Runs after initializeManagers because the API methods call getGemManager and
        // getEnergyManager, which would return null before the managers exist; loadOnlinePlayers
        // likewise comes last because loadPlayerData needs the gem and energy managers.
        BlissAPI.init(this);

        // Register listeners
        registerListeners();

        // Register commands
        registerCommands();

        // Start tasks
        startTasks();

        // Load players who are already online
        loadOnlinePlayers();

        long loadTime = System.currentTimeMillis() - startTime;
        logInfo("&aAlbeRex enabled successfully! (" + loadTime + "ms)");
    }

    @Override
    public void onDisable() {
        logInfo("&cDisabling AlbeRex...");

        // Stop tasks
        stopTasks();

        // Cleanup active gems
        cleanupAllGems();

        // Save all player data
        saveAllPlayerData();

        logInfo("&cAlbeRex disabled.");

        // Cleared only after saving, so code running during shutdown can still reach the plugin
        // through getInstance.
        instance = null;
    }

    /**
     * With false, saveResource leaves an existing file in place, and saveDefaultConfig also writes
     * config.yml only when it is missing, so edited files survive restarts.
     */
    private void saveDefaultConfigs() {
        saveDefaultConfig();
        saveResource("messages.yml", false);
        saveResource("cooldowns.yml", false);
        saveResource("recipes.yml", false);
    }

    private void initializeManagers() {
        logInfo("&7Initializing managers...");

        // Config manager
        this.configManager = new ConfigManager(this);

        // Energy manager
        this.energyManager = new EnergyManager(this);

        // Then gem manager
        this.gemManager = new GemManager(this);

        // Ability manager
        this.abilityManager = new AbilityManager(this);

        // GUI manager
        this.guiManager = new GuiManager(this);

        // Item manager
        this.itemManager = new ItemManager(this);
        // Recipes are registered only here; reload does not call this again.
        this.itemManager.registerRecipes();

        // Reparation pedestal
        ReparationPedestal.initialize(this);
    }

    /**
     * Each listener is registered with this plugin as owner, so Bukkit unregisters them when the
     * plugin is disabled.
     */
    private void registerListeners() {
        logInfo("&7Registering listeners...");

        getServer().getPluginManager().registerEvents(new PlayerJoinLeaveListener(this), this);
        getServer().getPluginManager().registerEvents(new EntityListener(this), this);
        getServer().getPluginManager().registerEvents(new GemAbilityListener(this), this);
        getServer().getPluginManager().registerEvents(new GuiListener(this), this);
        getServer().getPluginManager().registerEvents(new CustomItemListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerInteractionListener(this), this);
        getServer().getPluginManager().registerEvents(new PhysicalGemDeathListener(this), this);
        getServer().getPluginManager().registerEvents(new WorldChangeListener(this), this);
        getServer().getPluginManager().registerEvents(new WealthGemListener(this), this);
    }

    private void registerCommands() {
        logInfo("&7Registering commands...");

        // Bliss command
        PluginCommand blissCommand = getCommand("bliss");
        // getCommand returns null when the command is not declared in plugin.yml; that command is
        // then skipped without an error.
        if (blissCommand != null) {
            // One object serves as both executor and tab completer.
            BlissCommand executor = new BlissCommand(this);
            blissCommand.setExecutor(executor);
            blissCommand.setTabCompleter(executor);
        }

        // Bliss admin command
        PluginCommand adminCommand = getCommand("blissadmin");
        if (adminCommand != null) {
            BlissAdminCommand executor = new BlissAdminCommand(this);
            adminCommand.setExecutor(executor);
            adminCommand.setTabCompleter(executor);
        }
    }

    private void startTasks() {
        logInfo("&7Starting tasks...");

        // Passive tick task (runs every tick)
        passiveTickTask = new PassiveTickTask(this);
        // First run after 20 ticks (one second), then every tick.
        passiveTickTask.runTaskTimer(this, 20L, 1L);

        // Auto-save task
        int saveInterval = configManager.getSaveInterval();
        autoSaveTask = new AutoSaveTask(this);
        // The interval is read in seconds and multiplied by 20 as a long to get ticks, e.g. 300
        // seconds gives a 6000-tick delay and period.
        autoSaveTask.runTaskTimer(this, saveInterval * 20L, saveInterval * 20L);

        // Physical gem update task (every 5 seconds)
        if (configManager.isGamemodeSelectionEnabled()) {
            physicalGemUpdateTask = new PhysicalGemUpdateTask(this);
            physicalGemUpdateTask.runTaskTimer(this, 100L, 100L);
            logInfo("&7Physical gem update task started.");

            // Physical gem check every 30 seconds
            // 30 seconds = 600 ticks
            PhysicalGemCheckTask gemCheckTask = new PhysicalGemCheckTask(this);
            gemCheckTask.runTaskTimer(this, 600L, 600L);
        }
    }

    private void stopTasks() {
        // The null checks cover a disable after an enable that failed before startTasks, and the
        // physical gem task that may never have been created.
        if (passiveTickTask != null && !passiveTickTask.isCancelled()) {
            passiveTickTask.cancel();
        }
        if (autoSaveTask != null && !autoSaveTask.isCancelled()) {
            autoSaveTask.cancel();
        }
        if (physicalGemUpdateTask != null && !physicalGemUpdateTask.isCancelled()) {
            physicalGemUpdateTask.cancel();
        }
    }

    /**
     * Join events do not fire for players who were online before the plugin enabled, so they are
     * loaded here.
     */
    private void loadOnlinePlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            loadPlayerData(player);
        }
    }

    /**
     * Runs before saveAllPlayerData, so gems are torn down while their players' data is still
     * cached.
     */
    private void cleanupAllGems() {
        for (Gem gem : activeGems.values()) {
            if (gem != null) {
                gem.cleanup();
            }
        }
        activeGems.clear();
    }

    /**
     * save needs a Player, so only entries whose player is still online are written; the rest are
     * dropped by the clear.
     */
    private void saveAllPlayerData() {
        for (Map.Entry<UUID, PlayerData> entry : playerDataCache.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null && player.isOnline()) {
                entry.getValue().save(player);
            }
        }
        playerDataCache.clear();
    }

    // ==================== PLAYER DATA MANAGEMENT ====================

    public void loadPlayerData(@NotNull Player player) {
        // Any existing cache entry for this UUID is replaced by the freshly loaded data.
        UUID uuid = player.getUniqueId();

        // Load stored data
        PlayerData data = PlayerData.load(player);
        playerDataCache.put(uuid, data);

        // Create gem if player has one
        if (data.hasGem()) {
            // When createGem returns null, no gem is tracked for the player; energy visuals are
            // still updated below.
            Gem gem = gemManager.createGem(data.getGemType(), player);
            if (gem != null) {
                // The gem is put in the map before initialize runs, so it is already visible
                // through getActiveGem during initialization.
                activeGems.put(uuid, gem);
                gem.initialize();
            }
        }

        // Update energy visuals
        energyManager.updatePlayerVisuals(player, data);
    }

    /**
     * Cleans up the gem before saving, and saves only when the player had cached data.
     */
    public void unloadPlayerData(@NotNull Player player) {
        UUID uuid = player.getUniqueId();

        // Cleanup active gem
        Gem gem = activeGems.remove(uuid);
        if (gem != null) {
            gem.cleanup();
        }

        // Save and remove data
        PlayerData data = playerDataCache.remove(uuid);
        if (data != null) {
            data.save(player);
        }
    }

    /**
     * Returns null for players whose data has not been loaded or has already been unloaded.
     */
    @Nullable
    public PlayerData getPlayerData(@NotNull Player player) {
        return playerDataCache.get(player.getUniqueId());
    }

    @Nullable
    public PlayerData getPlayerData(@NotNull UUID uuid) {
        return playerDataCache.get(uuid);
    }

    @Nullable
    public Gem getActiveGem(@NotNull Player player) {
        return activeGems.get(player.getUniqueId());
    }

    @Nullable
    public Gem getActiveGem(@NotNull UUID uuid) {
        return activeGems.get(uuid);
    }

    /**
     * The previous gem is always cleaned up first; a null gem then just removes the entry. Passing
     * the gem that is already active cleans it up and initializes it again.
     */
    public void setActiveGem(@NotNull Player player, @Nullable Gem gem) {
        UUID uuid = player.getUniqueId();

        Gem oldGem = activeGems.get(uuid);
        if (oldGem != null) {
            oldGem.cleanup();
        }

        if (gem != null) {
            activeGems.put(uuid, gem);
            gem.initialize();
        } else {
            activeGems.remove(uuid);
        }
    }

    // ==================== UTILITIES ====================

    public void logInfo(String message) {
        // Prefixes and colorizes the message and sends it to the console sender rather than to the
        // plugin logger.
        Bukkit.getConsoleSender().sendMessage(
                ComponentUtils.colorize("&8[&bAlbeRex&8] " + message)
        );
    }

    public void logWarning(String message) {
        // Unlike logInfo, this passes the message through ComponentUtils.stripColor and goes to
        // the plugin logger.
        getLogger().warning(ComponentUtils.stripColor(message));
    }

    public void logError(String message, Throwable throwable) {
        getLogger().log(Level.SEVERE, ComponentUtils.stripColor(message), throwable);
    }

    public void debug(String message) {
        // The null check lets debug be called before initializeManagers has run; it prints nothing
        // then.
        if (configManager != null && configManager.isDebugEnabled()) {
            logInfo("&7[DEBUG] " + message);
        }
    }

    /**
     * Re-reads config.yml, then each online player is unloaded (gem cleaned up, data saved) and
     * loaded again, so data and gems are rebuilt under the new settings; running tasks and recipes
     * are left as they are.
     */
    public void reload() {
        // Reload config
        reloadConfig();
        configManager.reload();

        // Reload player data for online players
        for (Player player : Bukkit.getOnlinePlayers()) {
            unloadPlayerData(player);
            loadPlayerData(player);
        }

        logInfo("&aPlugin reloaded successfully!");
    }

    // ==================== GETTERS ====================

    public static AlbeRex getInstance() {
        // Null before onEnable and after onDisable.
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public GemManager getGemManager() {
        return gemManager;
    }

    public EnergyManager getEnergyManager() {
        return energyManager;
    }

    public AbilityManager getAbilityManager() {
        return abilityManager;
    }

    public GuiManager getGuiManager() {
        return guiManager;
    }

    public ItemManager getItemManager() {
        return itemManager;
    }

    public Map<UUID, PlayerData> getPlayerDataCache() {
        // Returns the live map, so changes by callers alter the plugin's own cache directly.
        return playerDataCache;
    }

    public Map<UUID, Gem> getActiveGems() {
        // Also the live map; putting or removing here skips the cleanup and initialize calls that
        // setActiveGem makes.
        return activeGems;
    }
}
