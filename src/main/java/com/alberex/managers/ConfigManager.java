/*
 * Loads the plugin's main config plus messages.yml, cooldowns.yml and recipes.yml from the data
 * folder, copying bundled defaults for any file that does not exist yet, and serves typed settings
 * from them. On every load or reload, loadAllConfigs rebinds all four configurations and then
 * cacheCommonValues fills fields and flat maps (feedback switches, dotted-path cooldowns and
 * message strings). Those cached values change only on the next load, while most other getters
 * read the live main config on each call. Message lookups combine with the feedback switches: the
 * same dotted path both selects the text in messages.yml and decides whether it is sent at all.
 */
package com.alberex.managers;

import com.alberex.AlbeRex;
import com.alberex.data.PlayerData;
import com.alberex.gems.GemType;
import com.alberex.utils.ComponentUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages all configuration files for the plugin.
 * Uses caching for performance optimization.
 */
public class ConfigManager {
    
    /**
     * Supplies the data folder, bundled resources, the main config object and the logging used
     * here.
     */
    private final AlbeRex plugin;
    
    /**
     * Rebound on every load; mainConfig is the plugin's own object from getConfig, the other three
     * are parsed fresh from their files.
     */
    private FileConfiguration mainConfig;
    private FileConfiguration messagesConfig;
    private FileConfiguration cooldownsConfig;
    private FileConfiguration recipesConfig;
    
    /**
     * Set on each load to fixed names inside the plugin's data folder.
     */
    private File messagesFile;
    private File cooldownsFile;
    private File recipesFile;
    
    // Cached values for performance
    private boolean debugEnabled;
    /**
     * These cached settings are refreshed only by cacheCommonValues, so changing mainConfig in
     * memory does not reach them until the next load.
     */
    private int saveInterval;
    private String prefix;
    private String chargeDisplayType;
    private boolean saveXP;
    private int chargeUpdateInterval;
    
    // Feedback settings cache
    private boolean feedbackMasterEnabled;
    /**
     * Rebuilt on each load; keys are dotted paths with underscores, such as "ability.on_cooldown",
     * even where the config key they read uses hyphens ("feedback.ability.on-cooldown").
     */
    private Map<String, Boolean> feedbackSettings;
    
    // Control settings cache
    private boolean commandOnlyAbilities;
    private boolean abilityToggleKeybindEnabled;
    private boolean keybindsEnabled;
    
    // Mode system settings
    private boolean clickModeEnabled;
    
    // Physical gem death behavior
    private String physicalGemDeathBehavior;
    
    // Cached maps for frequently accessed values
    private final Map<String, Double> cooldownCache = new HashMap<>();
    /**
     * Both maps hold flattened leaves keyed by full dotted path, such as
     * "global.ability_global_cooldown"; each is cleared and refilled on every load, so a key
     * removed from its file disappears after a reload.
     */
    private final Map<String, String> messageCache = new HashMap<>();
    
    public ConfigManager(@NotNull AlbeRex plugin) {
        this.plugin = plugin;
        // Loading runs at construction, so every getter works as soon as the manager exists; the
        // plugin's data folder must already be usable at that point.
        loadAllConfigs();
    }
    
    // ==================== CONFIG LOADING ====================
    
    public void loadAllConfigs() {
        // Writes the bundled config.yml only when none exists, then takes the plugin's in-memory
        // copy as mainConfig.
        plugin.saveDefaultConfig();
        mainConfig = plugin.getConfig();
        
        // Load messages.yml
        messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            // Copying only when the file is absent keeps a server owner's edited file instead of
            // replacing it with the bundled one.
            plugin.saveResource("messages.yml", false);
        }
        // A file that fails to parse yields an empty configuration, so every lookup against it
        // falls back to its coded default.
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
        
        // Load cooldowns.yml
        cooldownsFile = new File(plugin.getDataFolder(), "cooldowns.yml");
        if (!cooldownsFile.exists()) {
            plugin.saveResource("cooldowns.yml", false);
        }
        cooldownsConfig = YamlConfiguration.loadConfiguration(cooldownsFile);
        
        // Load recipes.yml
        recipesFile = new File(plugin.getDataFolder(), "recipes.yml");
        if (!recipesFile.exists()) {
            plugin.saveResource("recipes.yml", false);
        }
        recipesConfig = YamlConfiguration.loadConfiguration(recipesFile);
        
        // Cache common values for performance
        cacheCommonValues();
        
        // Logged only after caching finishes, so it follows a complete load.
        plugin.logInfo("&7Configurations loaded successfully.");
    }
    
    /**
     * Must run after all four configurations are assigned, because the prefix and message cache
     * come from messagesConfig and the cooldown cache from cooldownsConfig.
     */
    private void cacheCommonValues() {
        // Basic settings
        debugEnabled = mainConfig.getBoolean("settings.debug", false);
        saveInterval = mainConfig.getInt("settings.save-interval", 300);
        // The prefix comes from messages.yml, not the main config, and is prepended to every
        // message built by getMessage.
        prefix = messagesConfig.getString("prefix", "&8[&bAlbeRex&8] ");
        
        // Charge display settings
        chargeDisplayType = mainConfig.getString("charge-display.type", "BOSS_BAR").toUpperCase();
        saveXP = mainConfig.getBoolean("charge-display.save-xp", true);
        chargeUpdateInterval = mainConfig.getInt("charge-display.update-interval", 1);
        
        // Control settings
        commandOnlyAbilities = mainConfig.getBoolean("controls.command-only-mode", false);
        // All three control flags default to false when their keys are absent.
        abilityToggleKeybindEnabled = mainConfig.getBoolean("controls.ability-toggle-keybind", false);
        keybindsEnabled = mainConfig.getBoolean("controls.keybinds-enabled", false);
        
        // Mode system settings
        clickModeEnabled = mainConfig.getBoolean("gamemode.click-mode.enabled", 
                mainConfig.getBoolean("controls.click-mode.enabled", true));
        
        // Physical gem death behavior
        physicalGemDeathBehavior = mainConfig.getString("gamemode.physical.death-behavior", "keep").toLowerCase();
        
        // Feedback settings
        cacheFeedbackSettings();
        
        // Cooldown cache
        cooldownCache.clear();
        // The empty path asks for the root of cooldowns.yml, and the empty prefix makes top-level
        // keys come out without a leading dot.
        ConfigurationSection cooldownSection = cooldownsConfig.getConfigurationSection("");
        if (cooldownSection != null) {
            cacheCooldownSection("", cooldownSection);
        }
        
        // Message cache
        messageCache.clear();
        // Same root walk as for cooldowns, producing the flat path-to-text map that getRawMessage
        // reads.
        ConfigurationSection messageSection = messagesConfig.getConfigurationSection("");
        if (messageSection != null) {
            cacheMessageSection("", messageSection);
        }
    }
    
    /**
     * Cache feedback settings for fast checking.
     */
    private void cacheFeedbackSettings() {
        // Master switch checked first in shouldSendFeedback; when false no per-message setting
        // matters.
        feedbackMasterEnabled = mainConfig.getBoolean("feedback.enabled", true);
        // A new map per load, so stale entries from a previous load cannot survive.
        feedbackSettings = new HashMap<>();
        
        // Ability feedback
        feedbackSettings.put("ability.used", mainConfig.getBoolean("feedback.ability.used", true));
        // Each entry defaults to true, so a missing config key leaves that feedback on.
        feedbackSettings.put("ability.on_cooldown", mainConfig.getBoolean("feedback.ability.on-cooldown", true));
        feedbackSettings.put("ability.not_enough_energy", mainConfig.getBoolean("feedback.ability.not-enough-energy", true));
        feedbackSettings.put("ability.passives_disabled", mainConfig.getBoolean("feedback.ability.passives-disabled", true));
        feedbackSettings.put("ability.charging", mainConfig.getBoolean("feedback.ability.charging", true));
        feedbackSettings.put("ability.overcharging", mainConfig.getBoolean("feedback.ability.overcharging", true));
        feedbackSettings.put("ability.charge_interrupted", mainConfig.getBoolean("feedback.ability.charge-interrupted", true));
        // "ability.toggle", "ability.toggle_on" and "ability.toggle_off" all read the single
        // feedback.ability.toggle key, so one config value governs all three.
        feedbackSettings.put("ability.toggle", mainConfig.getBoolean("feedback.ability.toggle", true));
        // Separate toggle on/off
        feedbackSettings.put("ability.toggle_on", mainConfig.getBoolean("feedback.ability.toggle", true));
        feedbackSettings.put("ability.toggle_off", mainConfig.getBoolean("feedback.ability.toggle", true));
        feedbackSettings.put("ability.tier_required", mainConfig.getBoolean("feedback.ability.tier-required", true));
        
        // Energy feedback
        feedbackSettings.put("energy.gained", mainConfig.getBoolean("feedback.energy.gained", true));
        feedbackSettings.put("energy.lost", mainConfig.getBoolean("feedback.energy.lost", true));
        feedbackSettings.put("energy.state_changed", mainConfig.getBoolean("feedback.energy.state-changed", true));
        feedbackSettings.put("energy.max_energy", mainConfig.getBoolean("feedback.energy.max-energy", true));
        
        // Gem feedback
        feedbackSettings.put("gem.received", mainConfig.getBoolean("feedback.gem.received", true));
        feedbackSettings.put("gem.changed", mainConfig.getBoolean("feedback.gem.changed", true));
        // Tier upgrade feedback
        feedbackSettings.put("gem.upgraded", mainConfig.getBoolean("feedback.gem.upgraded", true));
        feedbackSettings.put("gem.welcome_back", mainConfig.getBoolean("feedback.gem.welcome-back", true));
        feedbackSettings.put("gem.broken", mainConfig.getBoolean("feedback.gem.broken", true));
        feedbackSettings.put("gem.repaired", mainConfig.getBoolean("feedback.gem.repaired", true));
        
        // Combat feedback
        feedbackSettings.put("combat.lifesteal", mainConfig.getBoolean("feedback.combat.lifesteal", true));
        feedbackSettings.put("combat.status_effects", mainConfig.getBoolean("feedback.combat.status-effects", true));
        feedbackSettings.put("combat.special_attacks", mainConfig.getBoolean("feedback.combat.special-attacks", true));
        
        // Item feedback
        feedbackSettings.put("item.used", mainConfig.getBoolean("feedback.items.used", true));
        // Item entries read from the feedback.items section even though their cache keys start
        // with "item.".
        feedbackSettings.put("item.wrong_tier", mainConfig.getBoolean("feedback.items.wrong-tier", true));
        feedbackSettings.put("item.fortune", mainConfig.getBoolean("feedback.items.fortune", true));
        
        // General feedback
        feedbackSettings.put("general.disabled_world", mainConfig.getBoolean("feedback.misc.disabled-world", true));
        // Misc feedback
        feedbackSettings.put("misc.physical_gem_required", mainConfig.getBoolean("feedback.misc.physical-gem-required", true));
        // These keys mirror message paths under misc in messages.yml, letting sendMessageIfEnabled
        // gate those messages by the same path.
        feedbackSettings.put("misc.command_only_hint", mainConfig.getBoolean("feedback.misc.command-only-hint", true));
        feedbackSettings.put("ability.toggle_on", mainConfig.getBoolean("feedback.ability.toggle", true));
        feedbackSettings.put("ability.toggle_off", mainConfig.getBoolean("feedback.ability.toggle", true));
    }
    
    /**
     * Recursively flattens nested sections into cooldownCache: a section key extends the dotted
     * prefix and a leaf is stored under the full path.
     */
    private void cacheCooldownSection(@NotNull String prefix, @NotNull ConfigurationSection section) {
        for (String key : section.getKeys(false)) {
            // For example, key "fireball" inside prefix "fire" becomes "fire.fireball", while a
            // top-level key stays unchanged because the prefix is empty.
            String fullKey = prefix.isEmpty() ? key : prefix + "." + key;
            if (section.isConfigurationSection(key)) {
                cacheCooldownSection(fullKey, section.getConfigurationSection(key));
            } else {
                // Any non-section leaf is stored as a double; Bukkit's getDouble gives 0.0 for a
                // value that is not numeric, so such a leaf reads as a zero cooldown rather than
                // the 10.0 default.
                cooldownCache.put(fullKey, section.getDouble(key));
            }
        }
    }
    
    /**
     * Flattens messages.yml the same way as cacheCooldownSection, but stores only string leaves.
     */
    private void cacheMessageSection(@NotNull String prefix, @NotNull ConfigurationSection section) {
        for (String key : section.getKeys(false)) {
            String fullKey = prefix.isEmpty() ? key : prefix + "." + key;
            if (section.isConfigurationSection(key)) {
                cacheMessageSection(fullKey, section.getConfigurationSection(key));
            } else if (section.isString(key)) {
                // Lists, numbers and other non-string leaves are skipped, so asking for such a
                // path returns the "Missing message" text.
                messageCache.put(fullKey, section.getString(key));
            }
        }
    }
    
    // ==================== RELOAD SYSTEM ====================
    
    public void reload() {
        // The plugin's config must be reread from disk first; otherwise loadAllConfigs would bind
        // mainConfig to the stale in-memory copy.
        plugin.reloadConfig();
        loadAllConfigs();
        plugin.logInfo("&aConfigurations reloaded.");
    }
    
    public void saveConfig(@NotNull FileConfiguration config, @NotNull File file) {
        try {
            // Writes whatever object and file the caller passes; it is not tied to the four
            // configurations held here.
            config.save(file);
        } catch (IOException e) {
            // The failure is logged and swallowed, so callers get no signal that the save did not
            // happen.
            plugin.logError("Failed to save config: " + file.getName(), e);
        }
    }
    
    // ==================== GETTERS ====================
    
    public boolean isDebugEnabled() { return debugEnabled; }
    public int getSaveInterval() { return saveInterval; }
    /**
     * Raw text with color codes; it is colorized only as part of a full message.
     */
    @NotNull
    public String getPrefix() { return prefix; }
    
    // Feedback system settings
    public boolean isFeedbackEnabled() { return feedbackMasterEnabled; }
    
    /**
     * Lookup order: master switch, then the exact path, then the part before the first dot, then
     * true. "ability.used" returns its cached flag, while an unlisted "gem.lost" tries "gem" and,
     * finding no entry, returns true.
     */
    public boolean shouldSendFeedback(@NotNull String messagePath) {
        if (!feedbackMasterEnabled) return false;
        
        Boolean setting = feedbackSettings.get(messagePath);
        if (setting != null) return setting;
        
        // A path without a dot is used whole as its own category, for example "welcome" stays
        // "welcome".
        String category = messagePath.contains(".") 
                ? messagePath.substring(0, messagePath.indexOf('.')) : messagePath;
        setting = feedbackSettings.get(category);
        if (setting != null) return setting;
        
        // Unknown paths default to sending, so new messages appear without adding feedback keys.
        return true;
    }
    
    public boolean isFeedbackEnabled(@NotNull String category, @NotNull String type) {
        // Joins the parts with a dot, so ("energy", "gained") checks the same entry as
        // "energy.gained".
        return shouldSendFeedback(category + "." + type);
    }
    
    // Control settings
    public boolean isCommandOnlyAbilities() { return commandOnlyAbilities; }
    public boolean isAbilityToggleKeybindEnabled() { return abilityToggleKeybindEnabled; }
    public boolean areKeybindsEnabled() { return keybindsEnabled; }
    
    // ==================== MODE SYSTEM GETTERS ====================
    
    /**
     * Check if click mode is enabled.
     */
    public boolean isClickModeEnabled() { return clickModeEnabled; }
    
    /**
     * Get click mode button configurations for ability triggers.
     */
    @NotNull
    public String getClickModeAbility1Button() {
        // The gamemode.click-mode key wins; the controls.click-mode key is the fallback, then
        // "LEFT_CLICK", and the result is upper-cased so lower-case config values still match.
        // Unlike the cached flags, these values are read on every call.
        return mainConfig.getString("gamemode.click-mode.ability-1-button", 
                mainConfig.getString("controls.click-mode.ability-1-button", "LEFT_CLICK")).toUpperCase();
    }
    
    public boolean isClickModeAbility1RequiresShift() {
        return mainConfig.getBoolean("gamemode.click-mode.ability-1-shift", 
                mainConfig.getBoolean("controls.click-mode.ability-1-shift", false));
    }
    
    @NotNull
    public String getClickModeAbility2Button() {
        // Same two-level fallback as ability 1, ending at "RIGHT_CLICK".
        return mainConfig.getString("gamemode.click-mode.ability-2-button", 
                mainConfig.getString("controls.click-mode.ability-2-button", "RIGHT_CLICK")).toUpperCase();
    }
    
    public boolean isClickModeAbility2RequiresShift() {
        return mainConfig.getBoolean("gamemode.click-mode.ability-2-shift", 
                mainConfig.getBoolean("controls.click-mode.ability-2-shift", false));
    }
    
    @NotNull
    public String getClickModeAbility3Button() {
        return mainConfig.getString("gamemode.click-mode.ability-3-button", 
                mainConfig.getString("controls.click-mode.ability-3-button", "OFFHAND_RIGHT_CLICK")).toUpperCase();
    }
    
    public boolean isClickModeAbility3RequiresShift() {
        return mainConfig.getBoolean("gamemode.click-mode.ability-3-shift", 
                mainConfig.getBoolean("controls.click-mode.ability-3-shift", false));
    }
    
    @NotNull
    public String getClickModeAbility4Button() {
        return mainConfig.getString("gamemode.click-mode.ability-4-button", 
                mainConfig.getString("controls.click-mode.ability-4-button", "OFFHAND_LEFT_CLICK")).toUpperCase();
    }
    
    public boolean isClickModeAbility4RequiresShift() {
        return mainConfig.getBoolean("gamemode.click-mode.ability-4-shift", 
                mainConfig.getBoolean("controls.click-mode.ability-4-shift", false));
    }
    
    @NotNull
    public String getClickModeToggleKey() {
        // Same fallback chain, ending at "SHIFT_DROP"; upper-casing lets callers compare against
        // fixed upper-case names.
        return mainConfig.getString("gamemode.click-mode.toggle-key", 
                mainConfig.getString("controls.click-mode.toggle-key", "SHIFT_DROP")).toUpperCase();
    }
    
    // Keybind getters
    @NotNull
    public String getToggleAbilityKey() {
        // Keybind names are read live and upper-cased on each call, so compare them
        // case-insensitively or against upper-case constants.
        return mainConfig.getString("controls.keybinds.toggle-abilities", "SHIFT_DROP").toUpperCase();
    }
    
    @NotNull
    public String getChargeReleaseKey() {
        return mainConfig.getString("controls.keybinds.charge-release", "SWAP_HANDS").toUpperCase();
    }
    
    @NotNull
    public String getCycleAbilityKey() {
        return mainConfig.getString("controls.keybinds.cycle-ability", "SHIFT_RIGHT_CLICK").toUpperCase();
    }
    
    @NotNull
    public String getCancelChargeKey() {
        return mainConfig.getString("controls.keybinds.cancel-charge", "SNEAK").toUpperCase();
    }
    
    /**
     * Check if an action matches a configured keybind.
     */
    public boolean isKeybind(@NotNull String keybind, @NotNull String action) {
        // Case-insensitive equality only, so "shift_drop" matches "SHIFT_DROP"; there is no
        // parsing of combined keys.
        return keybind.equalsIgnoreCase(action);
    }
    
    // Charge display settings
    @NotNull
    public String getChargeDisplayType() { return chargeDisplayType; }
    public boolean shouldSaveXP() { return saveXP; }
    public int getChargeUpdateInterval() { return chargeUpdateInterval; }
    
    // Message getters
    @NotNull
    public String getRawMessage(@NotNull String path) {
        // Missing paths return a visible red placeholder naming the path instead of null, so
        // callers can always colorize the result.
        return messageCache.getOrDefault(path, "&cMissing message: " + path);
    }
    
    @NotNull
    public Component getMessage(@NotNull String path) {
        // The prefix is joined before colorizing so its color codes are turned into formatting
        // along with the message.
        return ComponentUtils.colorize(prefix + getRawMessage(path));
    }
    
    @NotNull
    public Component getMessage(@NotNull String path, @NotNull Object... replacements) {
        String raw = getRawMessage(path);
        // Placeholders are replaced in the message text only, before the prefix is added, so the
        // prefix is never altered by replacements.
        raw = ComponentUtils.replacePlaceholders(raw, replacements);
        return ComponentUtils.colorize(prefix + raw);
    }
    
    @NotNull
    public Component getMessageNoPrefix(@NotNull String path) {
        // Same lookup as getMessage without the prefix, for text shown outside chat lines that
        // should not carry the tag.
        return ComponentUtils.colorize(getRawMessage(path));
    }
    
    @NotNull
    public Component getMessageNoPrefix(@NotNull String path, @NotNull Object... replacements) {
        String raw = getRawMessage(path);
        raw = ComponentUtils.replacePlaceholders(raw, replacements);
        return ComponentUtils.colorize(raw);
    }
    
    @Nullable
    public Component getMessageIfEnabled(@NotNull String path) {
        // One path serves twice: as the feedback switch key and as the messages.yml path, so a
        // disabled path yields null even if its text exists.
        if (!shouldSendFeedback(path)) return null;
        return getMessage(path);
    }
    
    @Nullable
    public Component getMessageIfEnabled(@NotNull String path, @NotNull Object... replacements) {
        if (!shouldSendFeedback(path)) return null;
        return getMessage(path, replacements);
    }
    
    public void sendMessageIfEnabled(@NotNull Player player, @NotNull String path) {
        Component msg = getMessageIfEnabled(path);
        // A null message means feedback for that path is off, so nothing is sent.
        if (msg != null) {
            player.sendMessage(msg);
        }
    }
    
    public void sendMessageIfEnabled(@NotNull Player player, @NotNull String path, @NotNull Object... replacements) {
        Component msg = getMessageIfEnabled(path, replacements);
        if (msg != null) {
            player.sendMessage(msg);
        }
    }
    
    // Cooldown getters
    public double getCooldown(@NotNull String path) {
        // Unknown paths fall back to 10.0 rather than zero.
        return cooldownCache.getOrDefault(path, 10.0);
    }
    
    public double getGemCooldown(@NotNull GemType gemType, @NotNull String ability) {
        // The gem constant's name and the ability are lower-cased, and spaces in the ability
        // become underscores; for a constant NAME and ability "Fire Ball" the path is
        // "name.fire_ball".
        String path = gemType.name().toLowerCase() + "." + ability.toLowerCase().replace(" ", "_");
        return getCooldown(path);
    }
    
    public double getGlobalCooldown() {
        // Reads the global section of cooldowns.yml, with the same 10.0 fallback when absent.
        return getCooldown("global.ability_global_cooldown");
    }
    
    // Ability settings
    public boolean isAbilityToggleEnabled() {
        // From here on most getters read mainConfig on each call, so their values follow in-memory
        // changes without a reload.
        return mainConfig.getBoolean("abilities.enable-toggle", true);
    }
    
    /**
     * Both charge times use underscore keys under abilities; nothing here checks that the minimum
     * is below the maximum.
     */
    public int getMaxChargeTime() { return mainConfig.getInt("abilities.max_charge_time", 60); }
    public int getMinChargeTime() { return mainConfig.getInt("abilities.min_charge_time", 10); }
    public boolean disableAbilitiesWhenBroken() { return mainConfig.getBoolean("abilities.disable_when_broken", true); }
    
    // Energy settings
    public int getDefaultEnergy() { return mainConfig.getInt("energy.default", PlayerData.DEFAULT_ENERGY); }
    /**
     * Defaults come from PlayerData constants, so the config only needs these keys to override
     * them.
     */
    public int getMinEnergy() { return mainConfig.getInt("energy.min", PlayerData.MIN_ENERGY); }
    public int getMaxEnergy() { return mainConfig.getInt("energy.max", PlayerData.MAX_ENERGY); }
    public boolean isKillRewardEnabled() { return mainConfig.getBoolean("energy.kill-reward.enabled", true); }
    public boolean killRequiresVictimHasGem() { return mainConfig.getBoolean("energy.kill-reward.require-victim-has-gem", true); }
    public boolean killRequiresVictimNotBroken() { return mainConfig.getBoolean("energy.kill-reward.require-victim-not-broken", true); }
    public boolean isDeathPenaltyEnabled() { return mainConfig.getBoolean("energy.death-penalty.enabled", true); }
    public boolean deathPenaltyOnlyOnPvp() { return mainConfig.getBoolean("energy.death-penalty.only-pvp", true); }
    
    // Effect settings
    public boolean isGlowAtMaxEnergy() { return mainConfig.getBoolean("effects.glow_at_max_energy", true); }
    public boolean areParticlesEnabled() { return mainConfig.getBoolean("effects.particles_enabled", true); }
    public boolean areSoundsEnabled() { return mainConfig.getBoolean("effects.sounds_enabled", true); }
    
    // Gem settings
    public boolean isGemEnabled(@NotNull GemType gemType) {
        // The gem's config section is its constant name in lower case; an absent enabled key
        // leaves the gem enabled.
        return mainConfig.getBoolean("gems." + gemType.name().toLowerCase() + ".enabled", true);
    }
    
    @NotNull
    public String getGemDisplayName(@NotNull GemType gemType) {
        // Without a configured name the default is white text of the type's display name followed
        // by " Gem".
        return mainConfig.getString("gems." + gemType.name().toLowerCase() + ".display_name",
                "&f" + gemType.getDisplayName() + " Gem");
    }
    
    @NotNull
    public String getGemDescription(@NotNull GemType gemType) {
        return mainConfig.getString("gems." + gemType.name().toLowerCase() + ".description", gemType.getDescription());
    }
    
    // Tier settings
    @NotNull
    public String getTierName(int tier) {
        // Tier sections are keyed by the number itself, for example "tiers.2.name".
        return mainConfig.getString("tiers." + tier + ".name", "Unknown");
    }
    
    @NotNull
    public String getTierColor(int tier) {
        return mainConfig.getString("tiers." + tier + ".color", "&f");
    }
    
    public int getTierAbilitiesUnlocked(int tier) {
        // Without a configured count a tier unlocks tier + 1 abilities, so tier 2 defaults to 3.
        return mainConfig.getInt("tiers." + tier + ".abilities_unlocked", tier + 1);
    }
    
    /**
     * Each tier has its own hard-coded default: 1.0, 1.5 and 2.0.
     */
    public double getTier1DamageMultiplier() { return mainConfig.getDouble("tiers.1.damage_multiplier", 1.0); }
    public double getTier2DamageMultiplier() { return mainConfig.getDouble("tiers.2.damage_multiplier", 1.5); }
    public double getTier3DamageMultiplier() { return mainConfig.getDouble("tiers.3.damage_multiplier", 2.0); }
    
    // Pedestal settings
    public boolean isPedestalCraftingEnabled() { return mainConfig.getBoolean("pedestal.enable_crafting", true); }
    public int getPedestalRepairCost() { return mainConfig.getInt("pedestal.repair_cost", 5); }
    public int getPedestalEnergyRestored() { return mainConfig.getInt("pedestal.energy_restored", 5); }
    public int getPedestalCooldown() { return mainConfig.getInt("pedestal.cooldown", 300); }
    
    // Recipe settings
    public boolean isRecipeEnabled(@NotNull String recipe) {
        // Recipes are top-level sections of recipes.yml named by the caller; an absent enabled
        // flag leaves the recipe enabled.
        return recipesConfig.getBoolean(recipe + ".enabled", true);
    }
    
    @Nullable
    public ConfigurationSection getRecipeSection(@NotNull String recipe) {
        // Null when the recipe has no section at all.
        return recipesConfig.getConfigurationSection(recipe);
    }
    
    @NotNull
    public List<String> getRecipeShape(@NotNull String recipe) {
        // Bukkit returns an empty list, not null, when the shape key is missing.
        return recipesConfig.getStringList(recipe + ".shape");
    }
    
    @Nullable
    public ConfigurationSection getRecipeIngredients(@NotNull String recipe) {
        return recipesConfig.getConfigurationSection(recipe + ".ingredients");
    }
    
    // Combat settings
    public boolean isPvPEnabled() { return mainConfig.getBoolean("combat.pvp_enabled", true); }
    public boolean isPvEEnabled() { return mainConfig.getBoolean("combat.pve_enabled", true); }
    
    // Drop settings
    public double getGemShardDropChance() { return mainConfig.getDouble("drops.gem_shard_chance", 0.05); }
    /**
     * Chances are returned as written; no range check is applied here.
     */
    public double getReparationShardDropChance() { return mainConfig.getDouble("drops.reparation_shard_chance", 0.02); }
    public boolean doShardsDropFromMobs() { return mainConfig.getBoolean("drops.from_mobs", true); }
    public boolean doShardsDropFromPlayers() { return mainConfig.getBoolean("drops.from_players", true); }
    
    // GUI settings
    @NotNull
    public String getGemSelectionGuiTitle() {
        return mainConfig.getString("gui.gem_selection_title", "&c&lSelect Your Gem");
    }
    
    public int getGemSelectionGuiSize() {
        // Returned unchecked; a Bukkit inventory size must be a multiple of 9.
        return mainConfig.getInt("gui.gem_selection_size", 27);
    }
    
    // World settings
    @NotNull
    public List<String> getDisabledWorlds() {
        // Read from the main config on every call rather than cached.
        return mainConfig.getStringList("disabled_worlds");
    }
    
    public boolean isWorldDisabled(@NotNull String worldName) {
        // Exact, case-sensitive match against the listed world names.
        return getDisabledWorlds().contains(worldName);
    }
    
    // ==================== GAMEMODE GETTERS ====================
    
    /**
     * Get the default gamemode for gem usage.
     * @return the configured gamemode name in upper case, "ENGRAVED" if unset
     */
    @NotNull
    public String getDefaultGamemode() {
        // Upper-cased so callers compare against fixed upper-case names regardless of how the
        // config spells it.
        return mainConfig.getString("gamemode.default", "ENGRAVED").toUpperCase();
    }
    
    /**
     * Check if players can choose their gamemode.
     */
    public boolean isGamemodeSelectionEnabled() {
        return mainConfig.getBoolean("gamemode.enable-selection", true);
    }
    
    /**
     * Get the behavior of physical gems on death.
     * @return the configured behavior in lower case, "keep" if unset
     */
    @NotNull
    public String getPhysicalGemDeathBehavior() {
        // Cached in lower case, so "KEEP" and "keep" behave the same.
        return physicalGemDeathBehavior;
    }
    
    /**
     * Check if physical gems should be kept on death.
     */
    public boolean shouldKeepPhysicalGemOnDeath() {
        // These three checks are exclusive; a value other than keep, destroy or drop makes all
        // three false.
        return physicalGemDeathBehavior.equals("keep");
    }
    
    /**
     * Check if physical gems should be destroyed on death.
     */
    public boolean shouldDestroyPhysicalGemOnDeath() {
        return physicalGemDeathBehavior.equals("destroy");
    }
    
    /**
     * Check if physical gems should drop on death.
     */
    public boolean shouldDropPhysicalGemOnDeath() {
        return physicalGemDeathBehavior.equals("drop");
    }
    
    /**
     * Check if physical gems are invulnerable.
     */
    public boolean arePhysicalGemsInvulnerable() {
        // Physical gem flags are read live and default to true.
        return mainConfig.getBoolean("gamemode.physical.invulnerable", true);
    }
    
    /**
     * Check if physical gems never despawn.
     */
    public boolean doPhysicalGemsNeverDespawn() {
        return mainConfig.getBoolean("gamemode.physical.never-despawn", true);
    }
    
    // Gem assignment settings
    @NotNull
    public String getGemAssignmentMode() {
        // Lower-cased on each call; the two checks below compare against it.
        return mainConfig.getString("gem-assignment.mode", "random").toLowerCase();
    }
    
    public boolean isRandomGemAssignment() {
        // A mode other than random or choose makes both checks false.
        return getGemAssignmentMode().equals("random");
    }
    
    public boolean isChooseGemAssignment() {
        return getGemAssignmentMode().equals("choose");
    }
    
    // Raw config access
    @NotNull
    public FileConfiguration getMainConfig() { return mainConfig; }
    
    /**
     * The raw configuration getters return the live objects held here, so values set through them
     * bypass the cached fields until the next load.
     */
    @NotNull
    public FileConfiguration getMessagesConfig() { return messagesConfig; }
    
    @NotNull
    public FileConfiguration getCooldownsConfig() { return cooldownsConfig; }
    
    @NotNull
    public FileConfiguration getRecipesConfig() { return recipesConfig; }
    
    /**
     * Delegates straight to the main config with no caching; null when the path is absent.
     */
    @Nullable
    public Object get(@NotNull String path) { return mainConfig.get(path); }
    
    @Nullable
    public String getString(@NotNull String path) { return mainConfig.getString(path); }
    
    @NotNull
    public String getString(@NotNull String path, @NotNull String defaultValue) { return mainConfig.getString(path, defaultValue); }
    
    /**
     * The overloads without a default return Bukkit's own fallbacks: 0 for numbers and false for
     * booleans.
     */
    public int getInt(@NotNull String path) { return mainConfig.getInt(path); }
    public int getInt(@NotNull String path, int defaultValue) { return mainConfig.getInt(path, defaultValue); }
    public double getDouble(@NotNull String path) { return mainConfig.getDouble(path); }
    public double getDouble(@NotNull String path, double defaultValue) { return mainConfig.getDouble(path, defaultValue); }
    public boolean getBoolean(@NotNull String path) { return mainConfig.getBoolean(path); }
    public boolean getBoolean(@NotNull String path, boolean defaultValue) { return mainConfig.getBoolean(path, defaultValue); }
    
    @NotNull
    public List<String> getStringList(@NotNull String path) { return mainConfig.getStringList(path); }
    
    @Nullable
    public ConfigurationSection getConfigurationSection(@NotNull String path) {
        // Null when the path is absent or does not hold a section.
        return mainConfig.getConfigurationSection(path);
    }
}
