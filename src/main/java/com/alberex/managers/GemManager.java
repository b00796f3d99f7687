package com.alberex.managers;

import com.alberex.AlbeRex;
import com.alberex.data.GemTier;
import com.alberex.data.PlayerData;
import com.alberex.gems.Gem;
import com.alberex.gems.GemType;
import com.alberex.gems.impl.AstraGem;
import com.alberex.gems.impl.FireGem;
import com.alberex.gems.impl.FluxGem;
import com.alberex.gems.impl.LifeGem;
import com.alberex.gems.impl.PuffGem;
import com.alberex.gems.impl.SpeedGem;
import com.alberex.gems.impl.StrengthGem;
import com.alberex.gems.impl.WealthGem;

import java.util.Arrays;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives, changes and removes gems. Every change goes to the player's cached PlayerData, is saved,
 * and the active gem is swapped through AlbeRex.setActiveGem. Callers send their own messages.
 */
public class GemManager {

    private final AlbeRex plugin;

    public GemManager(@NotNull AlbeRex plugin) {
        this.plugin = plugin;
    }

    /** A new gem of the type's class, not yet initialized. */
    @Nullable
    public Gem createGem(@Nullable GemType type, @NotNull Player player) {
        // A null type, as for a player without a gem, gives no gem.
        if (type == null) {
            return null;
        }
        // A switch expression over the enum with no default: a new GemType without a case here
        // will not compile.
        return switch (type) {
            case ASTRA -> new AstraGem(plugin, player);
            case FIRE -> new FireGem(plugin, player);
            case FLUX -> new FluxGem(plugin, player);
            case LIFE -> new LifeGem(plugin, player);
            case PUFF -> new PuffGem(plugin, player);
            case SPEED -> new SpeedGem(plugin, player);
            case STRENGTH -> new StrengthGem(plugin, player);
            case WEALTH -> new WealthGem(plugin, player);
        };
    }

    public boolean hasGem(@NotNull Player player) {
        PlayerData data = plugin.getPlayerData(player);
        return data != null && data.hasGem();
    }

    @Nullable
    public GemType getGemType(@NotNull Player player) {
        PlayerData data = plugin.getPlayerData(player);
        return data != null ? data.getGemType() : null;
    }

    /** A fresh gem at APPRENTICE, as the menus and shards grant it. */
    public boolean giveGem(@NotNull Player player, @NotNull GemType type) {
        return giveGem(player, type, GemTier.APPRENTICE);
    }

    public boolean giveGem(@NotNull Player player, @NotNull GemType type, @NotNull GemTier tier) {
        PlayerData data = plugin.getPlayerData(player);
        // A disabled type is refused before any data changes.
        if (data == null || !plugin.getConfigManager().isGemEnabled(type)) {
            return false;
        }
        data.setGemType(type);
        data.setGemTier(tier);
        return apply(player, data);
    }

    public boolean removeGem(@NotNull Player player) {
        PlayerData data = plugin.getPlayerData(player);
        if (data == null || !data.hasGem()) {
            return false;
        }
        // Only the type is cleared. The tier is left in the data as it was.
        data.setGemType(null);
        data.save(player);
        plugin.setActiveGem(player, null);
        return true;
    }

    /** Only the type changes; tier and energy stay. */
    public boolean changeGemType(@NotNull Player player, @NotNull GemType type) {
        PlayerData data = plugin.getPlayerData(player);
        if (data == null || !data.hasGem() || !plugin.getConfigManager().isGemEnabled(type)) {
            return false;
        }
        data.setGemType(type);
        return apply(player, data);
    }

    /** One tier up; false at MASTER. */
    public boolean upgradeGem(@NotNull Player player) {
        PlayerData data = plugin.getPlayerData(player);
        // upgrade() changes the data only when a higher tier exists. On false nothing is saved or
        // swapped.
        if (data == null || !data.hasGem() || !data.upgrade()) {
            return false;
        }
        return apply(player, data);
    }

    /** A different random type that is enabled, on the same cached PlayerData; tier and energy stay. */
    public boolean rerollGemType(@NotNull Player player) {
        PlayerData data = plugin.getPlayerData(player);
        if (data == null || !data.hasGem()) {
            return false;
        }
        GemType old = data.getGemType();
        // Without this check, the loop below would never end when no other type is enabled.
        if (Arrays.stream(GemType.values()).noneMatch(t -> t != old && plugin.getConfigManager().isGemEnabled(t))) {
            return false;
        }
        do {
            // Restored before each draw, so every draw starts from the original type rather than
            // from a disabled one drawn before.
            data.setGemType(old);
            data.rerollGemType();
        } while (!plugin.getConfigManager().isGemEnabled(data.getGemType()));
        return apply(player, data);
    }

    /** Saves the data and replaces the active gem with a fresh one of the stored type. */
    private boolean apply(@NotNull Player player, @NotNull PlayerData data) {
        // Saved first, then the active gem is swapped for a new instance. Any state held by the
        // old gem object is not carried over.
        data.save(player);
        plugin.setActiveGem(player, createGem(data.getGemType(), player));
        plugin.debug(player.getName() + " now has " + data.getGemType() + " " + data.getGemTier());
        return true;
    }
}
