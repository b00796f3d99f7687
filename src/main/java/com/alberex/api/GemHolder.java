/*
 * Read-only view of one player's gem state: the player, gem type and tier, energy and its state,
 * the live gem, and whether abilities and passives may be used.
 */
package com.alberex.api;

import com.alberex.data.EnergyState;
import com.alberex.data.GemTier;
import com.alberex.gems.Gem;
import com.alberex.gems.GemType;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a player that can hold a gem
 */
public interface GemHolder {

    @NotNull
    Player getPlayer();

    boolean hasGem();

    @Nullable
    GemType getGemType();

    @NotNull
    GemTier getGemTier();

    int getEnergy();

    @NotNull
    EnergyState getEnergyState();

    @Nullable
    Gem getActiveGem();

    boolean canUseAbilities();

    boolean canUsePassives();
}
