/*
 * Holds one player's gem state (type, tier, energy, gamemode and ability toggle) and persists it
 * in two places: a YAML file per UUID under the plugin's playerdata folder and the player's
 * persistent data container. load prefers the file; when none exists it reads the container and
 * writes a file from it. Energy is clamped to 0–10 on every write, and each change recomputes the
 * cached EnergyState, which supplies the multiplier, the glow and the disabled-ability checks.
 * Setters raise a dirty flag that save and savePDCOnly clear, while saveFileOnly leaves it set.
 */
package com.alberex.data;

import com.alberex.AlbeRex;
import com.alberex.gems.GemType;
import com.alberex.utils.PDCUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents player-specific gem data.
 * Tracks gem type, tier, energy state, gamemode, and ability toggle.
 *
 * Storage strategy (dual):
 *   - PRIMARY:   <plugin data folder>/playerdata/<uuid>.yml
 *   - SECONDARY: PersistentDataContainer
 */
public class PlayerData {

    // ========== GEMMODE ENUM ==========
    public enum GemGamemode {
        /**
         * ENGRAVED is also the last-resort default when neither the stored nor the configured
         * gamemode name parses.
         */
        ENGRAVED,
        PHYSICAL,
        CLICK_MODE
    }

    // ========== IDENTITY ==========
    private final UUID playerUUID;
    /**
     * Captured at load time; saveToFile writes the live player name instead, so the file follows
     * renames even though this field does not.
     */
    private final String playerName;

    // ========== GEM DATA ==========
    private GemType gemType;
    /**
     * The constructor and both loaders only assign non-null tiers, since they use APPRENTICE or
     * fromNumberSafe.
     */
    private GemTier gemTier;
    /**
     * Kept within MIN_ENERGY..MAX_ENERGY by clampEnergy on every write; energyState must be
     * refreshed whenever this changes.
     */
    private int energy;

    // ========== ABILITY TOGGLE ==========
    private boolean abilitiesToggled = true;

    // ========== GAMEMODE ==========
    private GemGamemode gamemode = GemGamemode.ENGRAVED;

    // ========== CACHED STATE ==========
    private EnergyState energyState;

    // ========== DIRTY FLAG ==========
    private boolean dirty = false;

    // ========== CONSTANTS ==========
    public static final int DEFAULT_ENERGY = 5;
    /**
     * These bounds are shared with EnergyState, whose fromEnergy, getEnergyBar, isMaximum and
     * isMinimum all read them.
     */
    public static final int MIN_ENERGY = 0;
    public static final int MAX_ENERGY = 10;

    // ========== CONSTRUCTOR ==========

    private PlayerData(@NotNull UUID playerUUID, @NotNull String playerName) {
        // Defaults for a new player: no gem, Apprentice tier and energy 5 (Pristine); the loaders
        // then overwrite whatever storage holds.
        this.playerUUID = playerUUID;
        this.playerName = playerName;
        this.gemType = null;
        this.gemTier = GemTier.APPRENTICE;
        this.energy = DEFAULT_ENERGY;
        this.energyState = EnergyState.fromEnergy(DEFAULT_ENERGY);
    }

    // ========== FILE I/O ==========

    @NotNull
    private static File getDataFolder() {
        // The folder is created whenever it is missing, so countSavedPlayers and the file lookups
        // work before any player has been saved.
        File folder = new File(AlbeRex.getInstance().getDataFolder(), "playerdata");
        if (!folder.exists()) folder.mkdirs();
        return folder;
    }

    @NotNull
    private static File getPlayerFile(@NotNull UUID uuid) {
        // The file name is the UUID plus ".yml", so a rename keeps using the same file.
        return new File(getDataFolder(), uuid + ".yml");
    }

    /**
     * Load player data from file, or from PDC if no file exists.
     * Migration: if no file exists, reads from PDC and writes it to a file.
     */
    @NotNull
    public static PlayerData load(@NotNull Player player) {
        // Starting from defaults means that any key absent from storage keeps its default value.
        PlayerData data = new PlayerData(player.getUniqueId(), player.getName());
        File file = getPlayerFile(player.getUniqueId());

        // The file wins when it is present; the container is read only when there is no file.
        if (file.exists()) {
            // Normal path: load from file
            data.loadFromFile(file, player);
        } else {
            // No file yet: load from PDC and write the file
            data.loadFromPDC(player);
            // The dirty flag is set before the file is written, and saveToFile does not clear it,
            // so the object still reports unsaved changes after migration.
            data.dirty = true;
            data.saveToFile(player);
            AlbeRex.getInstance().logInfo(
                    "Migrated PDC data → file for " + player.getName());
        }

        AlbeRex.getInstance().debug("Loaded data for " + player.getName()
                + ": Gem=" + data.gemType + ", Tier=" + data.gemTier
                + ", Energy=" + data.energy + ", Gamemode=" + data.gamemode
                + ", AbilitiesToggled=" + data.abilitiesToggled);

        return data;
    }

    /** Load from the YAML file. */
    private void loadFromFile(@NotNull File file, @NotNull Player player) {
        // loadConfiguration yields an empty config for content it cannot parse, and every lookup
        // below then falls back to its default.
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);

        // Log a name change since the last save
        String savedName = cfg.getString("name", player.getName());
        // A name mismatch is only logged; the stored name is not used further, and the next save
        // writes the current one.
        if (!savedName.equals(player.getName())) {
            AlbeRex.getInstance().logInfo(
                    "Player " + savedName + " renamed to " + player.getName());
        }

        // Gem type
        String gemTypeStr = cfg.getString("gem.type", null);
        // The name is upper-cased before matching GemType constants, so case does not matter; an
        // unknown name is logged and leaves the player without a gem rather than aborting the
        // load.
        if (gemTypeStr != null && !gemTypeStr.isEmpty()) {
            try {
                gemType = GemType.valueOf(gemTypeStr.toUpperCase());
            } catch (IllegalArgumentException e) {
                AlbeRex.getInstance().logWarning(
                        "Invalid gem type in file for " + player.getName() + ": " + gemTypeStr);
                gemType = null;
            }
        }

        // Tier (default 1 = APPRENTICE)
        int tierNum = cfg.getInt("gem.tier", 1);
        // For example, a hand-edited tier of 7 loads as APPRENTICE.
        gemTier = GemTier.fromNumberSafe(tierNum);

        // Energy (default 5)
        energy = clampEnergy(cfg.getInt("energy", DEFAULT_ENERGY));
        // For example, a stored 15 becomes 10 (Pristine +5) and -3 becomes 0 (Broken).
        energyState = EnergyState.fromEnergy(energy);

        // Abilities
        abilitiesToggled = cfg.getBoolean("abilities_toggled", true);

        // Gamemode
        String gamemodeStr = cfg.getString("gamemode", null);
        // Unlike the gem type, an empty string gets no special case here; it fails valueOf and
        // falls back to the configured default.
        if (gamemodeStr != null) {
            try {
                gamemode = GemGamemode.valueOf(gamemodeStr.toUpperCase());
            } catch (IllegalArgumentException e) {
                gamemode = resolveDefaultGamemode();
            }
        } else {
            gamemode = resolveDefaultGamemode();
        }
    }

    /** Fallback: load from PDC if file doesn't exist. */
    private void loadFromPDC(@NotNull Player player) {
        // Mirrors loadFromFile key by key, using flat underscored keys in place of the file's
        // dotted paths.
        String gemTypeStr = PDCUtils.getString(player, "gem_type");
        if (gemTypeStr != null && !gemTypeStr.isEmpty()) {
            try {
                gemType = GemType.valueOf(gemTypeStr.toUpperCase());
            } catch (IllegalArgumentException e) {
                AlbeRex.getInstance().logWarning(
                        "Invalid gem type in PDC for " + player.getName() + ": " + gemTypeStr);
                gemType = null;
            }
        }
        int tierNum = PDCUtils.getInt(player, "gem_tier", 1);
        gemTier = GemTier.fromNumberSafe(tierNum);

        energy = clampEnergy(PDCUtils.getInt(player, "energy", DEFAULT_ENERGY));
        energyState = EnergyState.fromEnergy(energy);

        abilitiesToggled = PDCUtils.getBoolean(player, "abilities_toggled", true);

        String gamemodeStr = PDCUtils.getString(player, "gamemode");
        if (gamemodeStr != null) {
            try {
                gamemode = GemGamemode.valueOf(gamemodeStr.toUpperCase());
            } catch (IllegalArgumentException e) {
                gamemode = resolveDefaultGamemode();
            }
        } else {
            gamemode = resolveDefaultGamemode();
        }
    }

    /** Resolve default gamemode from config. */
    @NotNull
    private GemGamemode resolveDefaultGamemode() {
        // The configured name is matched case-insensitively, just like stored values; unrecognised
        // text falls back to ENGRAVED.
        String defaultMode = AlbeRex.getInstance().getConfigManager().getDefaultGamemode();
        try {
            return GemGamemode.valueOf(defaultMode.toUpperCase());
        } catch (IllegalArgumentException e) {
            return GemGamemode.ENGRAVED;
        }
    }

    // ========== SAVING ==========

    /** Save to file + PDC. Synchronous. */
    public void save(@NotNull Player player) {
        // The file is written first, then the container; dirty is cleared afterwards even if the
        // file write logged an IOException.
        saveToFile(player);
        saveToPDC(player);
        dirty = false;
    }

    /** Save to YAML file. */
    private void saveToFile(@NotNull Player player) {
        // A fresh config is built each time, so the file holds only the keys set below and any
        // other key previously in it is dropped.
        File file = getPlayerFile(playerUUID);
        YamlConfiguration cfg = new YamlConfiguration();

        cfg.set("uuid",             playerUUID.toString());
        cfg.set("name",             player.getName());
        // Epoch milliseconds at the moment of this save.
        cfg.set("last_seen",        System.currentTimeMillis());

        // Setting a Bukkit config key to null removes it, so a player without a gem has no
        // gem.type entry and loads back with a null gem.
        cfg.set("gem.type",         gemType != null ? gemType.name() : null);
        cfg.set("gem.tier",         gemTier.getTierNumber());

        cfg.set("energy",           energy);
        cfg.set("abilities_toggled", abilitiesToggled);
        cfg.set("gamemode",         gamemode.name());

        try {
            // An IOException is logged and not rethrown, so callers are not told the write failed.
            cfg.save(file);
        } catch (IOException e) {
            AlbeRex.getInstance().logError(
                    "Failed to save playerdata file for " + player.getName(), e);
        }
    }

    /** Save to PDC (secondary storage). */
    private void saveToPDC(@NotNull Player player) {
        // Removing the key, rather than writing an empty value, makes a gemless player read back
        // as absent in loadFromPDC.
        if (gemType != null) {
            PDCUtils.setString(player, "gem_type", gemType.name());
        } else {
            PDCUtils.remove(player, "gem_type");
        }
        PDCUtils.setInt(player,     "gem_tier",          gemTier.getTierNumber());
        PDCUtils.setInt(player,     "energy",            energy);
        PDCUtils.setBoolean(player, "abilities_toggled", abilitiesToggled);
        PDCUtils.setString(player,  "gamemode",          gamemode.name());
    }

    // ========== FILE MANAGEMENT UTILITIES ==========

    /** Delete a specific player's save file. */
    public static boolean deleteFile(@NotNull UUID uuid) {
        File file = getPlayerFile(uuid);
        // Returns false both when no file existed and when deletion failed; the container copy is
        // left in place, so the next load migrates from it.
        return file.exists() && file.delete();
    }

    /** Count total saved players. */
    public static int countSavedPlayers() {
        File folder = getDataFolder();
        // Counts every .yml name in the folder, which matches one file per saved UUID; list
        // returns null on an I/O error, and that is reported as 0.
        String[] files = folder.list((dir, name) -> name.endsWith(".yml"));
        return files != null ? files.length : 0;
    }

    // ========== GEM METHODS ==========

    public boolean hasGem() { return gemType != null; }

    @Nullable
    public GemType getGemType() { return gemType; }

    public void setGemType(@Nullable GemType gemType) {
        this.gemType = gemType;
        this.dirty = true;
    }

    public void setRandomGemType() {
        this.gemType = GemType.random();
        this.dirty = true;
    }

    public void rerollGemType() {
        this.gemType = gemType != null ? GemType.randomExcluding(gemType) : GemType.random();
        this.dirty = true;
    }

    @NotNull
    public GemTier getGemTier() { return gemTier; }
    public int getTierNumber() { return gemTier.getTierNumber(); }

    public void setGemTier(@NotNull GemTier tier) {
        this.gemTier = tier;
        this.dirty = true;
    }

    public void setGemTier(int tierNumber) {
        // Uses the same lenient mapping as loading, so out-of-range numbers become APPRENTICE
        // instead of throwing.
        this.gemTier = GemTier.fromNumberSafe(tierNumber);
        this.dirty = true;
    }

    public boolean canUpgrade() { return gemTier.canUpgrade(); }

    public boolean upgrade() {
        // At MASTER there is no next tier; the method returns false and leaves the dirty flag
        // untouched.
        GemTier next = gemTier.getNextTier();
        if (next != null) {
            this.gemTier = next;
            this.dirty = true;
            return true;
        }
        return false;
    }

    public boolean isAbilityUnlocked(int abilityIndex) {
        return gemTier.isAbilityUnlocked(abilityIndex);
    }

    // ========== ENERGY METHODS ==========

    public int getEnergy() { return energy; }

    @NotNull
    public EnergyState getEnergyState() { return energyState; }

    public void setEnergy(int energy) {
        // For example, setEnergy(12) stores 10 with state PRISTINE_5.
        this.energy = clampEnergy(energy);
        this.energyState = EnergyState.fromEnergy(this.energy);
        this.dirty = true;
    }

    /**
     * Returns the clamped result, not the change: at 10, addEnergy(3) returns 10 and still marks
     * the data dirty.
     */
    public int addEnergy(int amount) {
        int oldEnergy = energy;
        this.energy = clampEnergy(energy + amount);
        this.energyState = EnergyState.fromEnergy(this.energy);
        this.dirty = true;
        AlbeRex.getInstance().debug(playerName + " energy: " + oldEnergy + " -> " + energy);
        return energy;
    }

    /**
     * The amount is simply negated, so a negative value raises energy.
     */
    public int removeEnergy(int amount) { return addEnergy(-amount); }
    /**
     * Kills and deaths move energy by exactly one step; a death at 1 drops it to 0 (Broken), where
     * areAbilitiesDisabled becomes true.
     */
    public int addKillEnergy()          { return addEnergy(1); }
    public int removeDeathEnergy()      { return removeEnergy(1); }

    public void resetEnergy() { setEnergy(DEFAULT_ENERGY); }
    public void repair()      { setEnergy(DEFAULT_ENERGY); }
    public void fullCharge()  { setEnergy(MAX_ENERGY); }

    private static int clampEnergy(int energy) {
        return Math.max(MIN_ENERGY, Math.min(MAX_ENERGY, energy));
    }

    /**
     * These read the raw number: 0 corresponds to BROKEN, 1 to RUINED, and at least 5 matches
     * EnergyState.isPositive.
     */
    public boolean isBroken()      { return energy == 0; }
    public boolean isGemBroken()   { return energy == 0; }
    public boolean canUseGem()     { return energy > 0; }
    public boolean isRuined()      { return energy == 1; }
    public boolean isCritical()    { return energy <= 1; }
    public boolean isPristine()    { return energy >= 5; }
    public boolean isMaxEnergy()   { return energy == MAX_ENERGY; }
    public boolean isMinEnergy()   { return energy == MIN_ENERGY; }

    /**
     * Delegated to the cached state: abilities are off only at 0, passives at 0 and 1, and glow is
     * on at 9 and 10.
     */
    public boolean areAbilitiesDisabled() { return energyState.areAbilitiesDisabled(); }
    public boolean arePassivesDisabled()  { return energyState.arePassivesDisabled(); }
    public boolean shouldGlow()           { return energyState.hasGlowEffect(); }

    public double getEnergyMultiplier() { return energyState.getMultiplier(); }

    public double getCombinedMultiplier() {
        // For example, Adept at energy 3 gives 0.8 × 1.25 = 1.0.
        return getEnergyMultiplier() * gemTier.getDamageMultiplier();
    }

    // ========== VISUAL EFFECTS ==========

    public void applyVisuals(@NotNull Player player) {
        // Glowing is set in both directions, so dropping from 9 to 8 turns it off the next time
        // this is called.
        player.setGlowing(shouldGlow());
    }

    public void removeVisuals(@NotNull Player player) {
        player.setGlowing(false);
    }

    // ========== DISPLAY METHODS ==========

    @NotNull
    public Component getGemInfoComponent() {
        if (gemType == null) {
            return Component.text("No Gem").color(NamedTextColor.GRAY);
        }
        // Shows the gem label at the current tier number followed by the state name, which is
        // struck through when abilities are disabled.
        return gemType.getDisplayComponent(gemTier.getTierNumber())
                .append(Component.text(" "))
                .append(energyState.getDisplayComponent());
    }

    @NotNull
    public Component getEnergyBarComponent() { return energyState.getEnergyBar(); }

    // ========== ABILITY TOGGLE ==========

    public boolean areAbilitiesToggledOn() { return abilitiesToggled; }

    public void setAbilitiesToggled(boolean toggled) {
        this.abilitiesToggled = toggled;
        this.dirty = true;
    }

    public void toggleAbilities() {
        this.abilitiesToggled = !this.abilitiesToggled;
        this.dirty = true;
    }

    // ========== GAMEMODE ==========

    @NotNull
    public GemGamemode getGamemode() { return gamemode; }

    public void setGamemode(@NotNull GemGamemode gamemode) {
        this.gamemode = gamemode;
        this.dirty = true;
    }

    public boolean isEngravedMode()   { return gamemode == GemGamemode.ENGRAVED; }
    public boolean isPhysicalMode()   { return gamemode == GemGamemode.PHYSICAL; }
    public boolean isClickMode()      { return gamemode == GemGamemode.CLICK_MODE; }

    // ========== GETTERS ==========

    @NotNull public UUID   getPlayerUUID() { return playerUUID; }
    @NotNull public String getPlayerName() { return playerName; }
    /**
     * True after any setter or a migration, until save or savePDCOnly runs.
     */
    public boolean isDirty() { return dirty; }

    @Override
    public String toString() {
        return "PlayerData{player=" + playerName + ", gemType=" + gemType
                + ", gemTier=" + gemTier + ", energy=" + energy
                + ", gamemode=" + gamemode + ", abilitiesToggled=" + abilitiesToggled
                + ", state=" + energyState + "}";
    }

    // ========== PARTIAL SAVES ==========
    /** Save to the YAML file only; leaves the dirty flag unchanged. */
    public void saveFileOnly(@NotNull Player player) { saveToFile(player); }
    /** Save to PDC only and clear the dirty flag. */
    public void savePDCOnly(@NotNull Player player) { saveToPDC(player); this.dirty = false; }
}
