package com.alberex.data;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.jetbrains.annotations.NotNull;

/**
 * Energy states based on gem energy (0-10).
 * 
 * Energy Mapping:
 * - Broken: 0 energy (no abilities, no passive)
 * - Ruined: 1 energy (no passive)
 * - Shattered: 2 energy
 * - Cracked: 3 energy
 * - Scratched: 4 energy
 * - Pristine: 5 energy (starting value)
 * - Pristine +1: 6 energy
 * - Pristine +2: 7 energy
 * - Pristine +3: 8 energy
 * - Pristine +4: 9 energy
 * - Pristine +5: 10 energy (max)
 */
public enum EnergyState {

    // Energy 0: Broken
    BROKEN(0, "Broken", TextColor.color(0x55, 0x55, 0x55), NamedTextColor.DARK_GRAY,
           0.0, false, true, true),
    
    // Energy 1: Ruined
    RUINED(1, "Ruined", TextColor.color(0xAA, 0x00, 0x00), NamedTextColor.DARK_RED,
           0.5, false, true, false),
    
    // Energy 2: Shattered
    SHATTERED(2, "Shattered", TextColor.color(0xFF, 0x55, 0x55), NamedTextColor.RED,
              0.7, false, false, false),
    
    // Energy 3: Cracked
    CRACKED(3, "Cracked", TextColor.color(0xFF, 0xAA, 0x00), NamedTextColor.GOLD,
            0.8, false, false, false),
    
    // Energy 4: Scratched
    SCRATCHED(4, "Scratched", TextColor.color(0xFF, 0xFF, 0x55), NamedTextColor.YELLOW,
              0.9, false, false, false),
    
    // Energy 5: Pristine (starting value)
    PRISTINE(5, "Pristine", TextColor.color(0x55, 0xFF, 0x55), NamedTextColor.GREEN,
             1.0, false, false, false),
    
    // Energy 6: Pristine +1
    PRISTINE_1(6, "Pristine +1", TextColor.color(0x55, 0xFF, 0x55), NamedTextColor.GREEN,
               1.1, false, false, false),
    
    // Energy 7: Pristine +2
    PRISTINE_2(7, "Pristine +2", TextColor.color(0x55, 0xFF, 0xFF), NamedTextColor.AQUA,
               1.2, false, false, false),
    
    // Energy 8: Pristine +3
    PRISTINE_3(8, "Pristine +3", TextColor.color(0x55, 0xFF, 0xFF), NamedTextColor.AQUA,
               1.3, false, false, false),
    
    // Energy 9: Pristine +4
    PRISTINE_4(9, "Pristine +4", TextColor.color(0xFF, 0x55, 0xFF), NamedTextColor.LIGHT_PURPLE,
               1.4, true, false, false),
    
    // Energy 10: Pristine +5 (Max)
    PRISTINE_5(10, "Pristine +5", TextColor.color(0xFF, 0x55, 0xFF), NamedTextColor.LIGHT_PURPLE,
               1.5, true, false, false);

    /**
     * Fields are fixed per constant; the constructor order must match the argument order of every
     * constant above, since three trailing booleans are easy to transpose.
     */
    private final int energyValue;
    private final String displayName;
    private final TextColor color;
    private final NamedTextColor namedColor;
    private final double multiplier;
    private final boolean glowEffect;
    private final boolean passivesDisabled;
    private final boolean abilitiesDisabled;

    /**
     * The color and namedColor pair is given per constant so callers can use either the exact
     * shade or the nearest named color; both are set together and never derived from each other.
     */
    EnergyState(int energyValue, String displayName, TextColor color, NamedTextColor namedColor,
                double multiplier, boolean glowEffect,
                boolean passivesDisabled, boolean abilitiesDisabled) {
        this.energyValue = energyValue;
        this.displayName = displayName;
        this.color = color;
        this.namedColor = namedColor;
        this.multiplier = multiplier;
        this.glowEffect = glowEffect;
        this.passivesDisabled = passivesDisabled;
        this.abilitiesDisabled = abilitiesDisabled;
    }

    // ========== GETTERS ==========

    public int getEnergyValue() {
        return energyValue;
    }

    @NotNull
    public String getDisplayName() {
        return displayName;
    }

    @NotNull
    public TextColor getColor() {
        return color;
    }

    @NotNull
    public NamedTextColor getNamedColor() {
        return namedColor;
    }

    public double getMultiplier() {
        return multiplier;
    }

    public boolean hasGlowEffect() {
        return glowEffect;
    }

    public boolean arePassivesDisabled() {
        return passivesDisabled;
    }

    public boolean areAbilitiesDisabled() {
        return abilitiesDisabled;
    }

    // ========== DISPLAY HELPERS ==========

    @NotNull
    public Component getDisplayComponent() {
        var component = Component.text(displayName).color(color);
        
        // Only BROKEN disables abilities, so only that state is struck through; RUINED disables
        // passives alone and renders plain.
        if (abilitiesDisabled) {
            return component.decoration(TextDecoration.STRIKETHROUGH, true);
        }
        
        return component;
    }

    /**
     * Returns an energy bar visualization.
     * Example Pristine (5): [█████░░░░░]
     */
    @NotNull
    public Component getEnergyBar() {
        StringBuilder bar = new StringBuilder();
        bar.append("[");
        
        // One filled block per energy point, out of 10
        for (int i = 0; i < PlayerData.MAX_ENERGY; i++) {
            if (i < energyValue) {
                bar.append("█");
            } else {
                bar.append("░");
            }
        }
        
        bar.append("]");
        return Component.text(bar.toString()).color(color);
    }

    /**
     * Check if this is a positive state (energy >= 5).
     */
    public boolean isPositive() {
        // isPositive and isNegative split at 5, so exactly one of them is true for every state;
        // PRISTINE counts as positive.
        return energyValue >= 5;
    }

    /**
     * Check if this is a negative state (energy < 5).
     */
    public boolean isNegative() {
        return energyValue < 5;
    }

    /**
     * Check if this is a critical state (energy <= 1).
     */
    public boolean isCritical() {
        return energyValue <= 1;
    }

    /**
     * Check if this is the maximum state.
     */
    public boolean isMaximum() {
        return energyValue == PlayerData.MAX_ENERGY;
    }

    /**
     * Check if this is the minimum state.
     */
    public boolean isMinimum() {
        return energyValue == PlayerData.MIN_ENERGY;
    }

    // ========== FACTORY METHODS ==========

    /**
     * Get energy state from energy value.
     * 
     * @param energy The energy value (0-10)
     * @return The corresponding energy state
     */
    @NotNull
    public static EnergyState fromEnergy(int energy) {
        // Out-of-range input is clamped rather than rejected: -3 maps to BROKEN and 42 maps to
        // PRISTINE_5.
        energy = Math.max(PlayerData.MIN_ENERGY, Math.min(PlayerData.MAX_ENERGY, energy));
        
        // This is a linear scan over 11 constants. It relies on each energyValue being unique and
        // covering 0-10, so after clamping the PRISTINE fallback is reached only if a value in
        // that range is missing.
        for (EnergyState state : values()) {
            if (state.energyValue == energy) {
                return state;
            }
        }
        
        return PRISTINE; // Default
    }

    /**
     * Get the next higher state.
     */
    @NotNull
    public EnergyState getHigherState() {
        // At the top and bottom, getHigherState and getLowerState return the same state instead of
        // wrapping, so repeated calls settle at PRISTINE_5 or BROKEN.
        if (energyValue >= PlayerData.MAX_ENERGY) {
            return this;
        }
        return fromEnergy(energyValue + 1);
    }

    /**
     * Get the next lower state.
     */
    @NotNull
    public EnergyState getLowerState() {
        if (energyValue <= PlayerData.MIN_ENERGY) {
            return this;
        }
        return fromEnergy(energyValue - 1);
    }
}
