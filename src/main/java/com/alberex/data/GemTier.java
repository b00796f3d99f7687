/*
 * Defines the three ordered gem tiers, each carrying its number, Roman numeral, colours, how many
 * ability slots it opens and a damage multiplier. getNextTier and getPreviousTier walk the fixed
 * order Apprentice, Adept, Master and return null past either end, while canUpgrade is false only
 * for the top tier. fromNumber rejects anything but 1 to 3, whereas fromNumberSafe maps every
 * unknown number to Apprentice.
 */
package com.alberex.data;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents the three gem tiers in Ultimate Bliss.
 * Each tier unlocks more abilities.
 */
public enum GemTier {

    /**
     * Baseline tier: two ability slots, so indices 0 and 1 pass isAbilityUnlocked, and a damage
     * multiplier of 1.0.
     */
    APPRENTICE(1, "Apprentice", "I", TextColor.color(0xAA, 0xAA, 0xAA), 
               NamedTextColor.GRAY, 2, 1.0),
    
    ADEPT(2, "Adept", "II", TextColor.color(0x55, 0xFF, 0xFF), 
          NamedTextColor.AQUA, 3, 1.25),
    
    MASTER(3, "Master", "III", TextColor.color(0xFF, 0x55, 0xFF), 
           NamedTextColor.LIGHT_PURPLE, 4, 1.5);

    private final int tierNumber;
    private final String displayName;
    private final String romanNumeral;
    private final TextColor color;
    private final NamedTextColor namedColor;
    /**
     * Count of open ability slots; isAbilityUnlocked treats indices 0 up to this count minus one
     * as open.
     */
    private final int abilitiesUnlocked;
    /**
     * PlayerData multiplies this with the energy-state multiplier, e.g. MASTER 1.5 × Pristine +5
     * 1.5 = 2.25.
     */
    private final double damageMultiplier;

    GemTier(int tierNumber, String displayName, String romanNumeral, 
            TextColor color, NamedTextColor namedColor, 
            int abilitiesUnlocked, double damageMultiplier) {
        this.tierNumber = tierNumber;
        this.displayName = displayName;
        this.romanNumeral = romanNumeral;
        this.color = color;
        this.namedColor = namedColor;
        this.abilitiesUnlocked = abilitiesUnlocked;
        this.damageMultiplier = damageMultiplier;
    }

    // ========== GETTERS ==========

    public int getTierNumber() {
        return tierNumber;
    }

    @NotNull
    public String getDisplayName() {
        return displayName;
    }

    @NotNull
    public String getRomanNumeral() {
        return romanNumeral;
    }

    @NotNull
    public TextColor getColor() {
        return color;
    }

    @NotNull
    public NamedTextColor getNamedColor() {
        return namedColor;
    }

    public int getAbilitiesUnlocked() {
        return abilitiesUnlocked;
    }

    public double getDamageMultiplier() {
        return damageMultiplier;
    }

    // ========== DISPLAY HELPERS ==========

    @NotNull
    public Component getDisplayComponent() {
        // Produces a label such as "[II] Adept"; bold is set explicitly to false so the label does
        // not inherit bold from a parent component it is appended to.
        return Component.text("[" + romanNumeral + "] " + displayName)
                .color(color)
                .decoration(TextDecoration.BOLD, false);
    }

    public boolean canUpgrade() {
        // Identity comparison is enough for enum constants; true for APPRENTICE and ADEPT.
        return this != MASTER;
    }

    @Nullable
    public GemTier getNextTier() {
        // The switch expression has no default, so it must cover every constant; adding a tier
        // without a case here fails to compile.
        return switch (this) {
            case APPRENTICE -> ADEPT;
            case ADEPT -> MASTER;
            case MASTER -> null;
        };
    }

    @Nullable
    public GemTier getPreviousTier() {
        return switch (this) {
            case APPRENTICE -> null;
            case ADEPT -> APPRENTICE;
            case MASTER -> ADEPT;
        };
    }

    public boolean isAbilityUnlocked(int abilityIndex) {
        // Negative indices are rejected as well; at ADEPT (3 slots) indices 0, 1 and 2 pass and 3
        // fails.
        return abilityIndex >= 0 && abilityIndex < abilitiesUnlocked;
    }

    // ========== FACTORY METHODS ==========

    @NotNull
    public static GemTier fromNumber(int tierNumber) {
        // Strict lookup for input that must be valid: 0 or 4 throws IllegalArgumentException.
        return switch (tierNumber) {
            case 1 -> APPRENTICE;
            case 2 -> ADEPT;
            case 3 -> MASTER;
            default -> throw new IllegalArgumentException("Invalid tier number: " + tierNumber);
        };
    }

    @NotNull
    public static GemTier fromNumberSafe(int tierNumber) {
        // Lenient lookup used when reading stored data: 1, 0, -5 and 99 all give APPRENTICE, so a
        // bad tier never stops a load.
        return switch (tierNumber) {
            case 2 -> ADEPT;
            case 3 -> MASTER;
            default -> APPRENTICE;
        };
    }
}
