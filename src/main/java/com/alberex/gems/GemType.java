package com.alberex.gems;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.jetbrains.annotations.NotNull;

/**
 * Enum representing all available gem types in the game.
 * Each gem type has unique abilities and visual properties.
 */
public enum GemType {
    
    ASTRA("Astra", "Master of shadows and daggers", TextColor.color(170, 0, 170), NamedTextColor.DARK_PURPLE, 
        Material.HEART_OF_THE_SEA, new String[]{"Dagger Throw", "Invisibility", "Phase", "Shadow Step"}),
    
    FIRE("Fire", "Harness the power of flames", TextColor.color(255, 85, 85), NamedTextColor.RED, 
        Material.BLAZE_POWDER, new String[]{"Fireball", "Crisp", "Blaze Aura", "Inferno"}),
    
    FLUX("Flux", "Control electrical energy", TextColor.color(255, 255, 85), NamedTextColor.YELLOW, 
        Material.LIGHTNING_ROD, new String[]{"Flashbang", "Flux Beam", "Ground", "Kinetic Burst"}),
    
    LIFE("Life", "Manipulate health and vitality", TextColor.color(85, 255, 85), NamedTextColor.GREEN, 
        Material.GLISTERING_MELON_SLICE, new String[]{"Health Share", "Heart Lock", "Regeneration", "Lifesteal"}),
    
    PUFF("Puff", "Master of air and mobility", TextColor.color(255, 255, 255), NamedTextColor.WHITE, 
        Material.FEATHER, new String[]{"Double Jump", "Cloud Dash", "Updraft", "Feather Fall"}),
    
    SPEED("Speed", "Lightning fast reflexes", TextColor.color(85, 255, 255), NamedTextColor.AQUA, 
        Material.SUGAR, new String[]{"Lightning Strike", "Speed Boost", "Dash", "Time Slow"}),
    
    STRENGTH("Strength", "Raw power and tracking", TextColor.color(255, 170, 0), NamedTextColor.GOLD, 
        Material.BLAZE_ROD, new String[]{"Bounty Tracker", "Nullify", "Power Strike", "Iron Skin"}),
    
    WEALTH("Wealth", "Virtual storage and protection", TextColor.color(255, 255, 85), NamedTextColor.YELLOW, 
        Material.GOLD_INGOT, new String[]{"Virtual Pocket", "Item Lock", "Fortune", "Midas Touch"});
    
    private final String displayName;
    private final String description;
    private final TextColor primaryColor;
    private final NamedTextColor namedColor;
    private final Material iconMaterial;
    private final String[] abilities;
    
    GemType(String displayName, String description, TextColor primaryColor, NamedTextColor namedColor, 
           Material iconMaterial, String[] abilities) {
        this.displayName = displayName;
        this.description = description;
        this.primaryColor = primaryColor;
        this.namedColor = namedColor;
        this.iconMaterial = iconMaterial;
        this.abilities = abilities;
    }
    
    /**
     * Gets the display name of this gem type.
     * @return The display name
     */
    @NotNull
    public String getDisplayName() {
        return displayName;
    }
    
    /**
     * Gets the description of this gem type.
     * @return The description
     */
    @NotNull
    public String getDescription() {
        return description;
    }
    
    /**
     * Gets the primary color of this gem type.
     * @return The primary color
     */
    @NotNull
    public TextColor getPrimaryColor() {
        return primaryColor;
    }
    
    /**
     * Gets the named color.
     * @return The named color
     */
    @NotNull
    public NamedTextColor getNamedColor() {
        return namedColor;
    }
    
    /**
     * Gets the icon material for GUI display.
     * @return The icon material
     */
    @NotNull
    public Material getIconMaterial() {
        return iconMaterial;
    }
    
    /**
     * Gets the abilities for this gem type.
     * @return Array of ability names
     */
    @NotNull
    public String[] getAbilities() {
        return abilities.clone();
    }
    
    /**
     * Gets an ability name by index.
     * @param index The ability index (0-3)
     * @return The ability name or "Unknown" if invalid
     */
    @NotNull
    public String getAbility(int index) {
        // Out-of-range indexes give "Unknown" instead of throwing; a negative index does too.
        if (index >= 0 && index < abilities.length) {
            return abilities[index];
        }
        return "Unknown";
    }
    
    /**
     * Gets the display name as a styled component.
     * @return Styled display name component
     */
    @NotNull
    public Component getDisplayComponent() {
        return Component.text(displayName + " Gem")
                       .color(primaryColor)
                       .decoration(TextDecoration.BOLD, true);
    }
    
    /**
     * Gets the display name with tier as a styled component.
     * @param tier The gem tier (1-3)
     * @return Styled display name component
     */
    @NotNull
    public Component getDisplayComponent(int tier) {
        // Only tiers 1 to 3 get a roman-numeral suffix; any other value shows just the plain name.
        String tierSuffix = switch (tier) {
            case 1 -> " [I]";
            case 2 -> " [II]";
            case 3 -> " [III]";
            default -> "";
        };
        
        return Component.text(displayName + " Gem" + tierSuffix)
                       .color(primaryColor)
                       .decoration(TextDecoration.BOLD, true);
    }
    
    /**
     * Gets the number of unlocked abilities for this gem at a given tier.
     * @param tier The gem tier (1-3)
     * @return Number of unlocked abilities
     */
    public int getUnlockedAbilities(int tier) {
        // Each tier unlocks one more ability in array order. Tier 2 unlocks indexes 0 to 2, and an
        // unknown tier unlocks none.
        return switch (tier) {
            case 1 -> 2; // Tier 1: 2 abilities
            case 2 -> 3; // Tier 2: 3 abilities
            case 3 -> 4; // Tier 3: 4 abilities
            default -> 0;
        };
    }
    
    /**
     * Checks if an ability is unlocked at the given tier.
     * @param abilityIndex The ability index (0-3)
     * @param tier The gem tier (1-3)
     * @return true if unlocked
     */
    public boolean isAbilityUnlocked(int abilityIndex, int tier) {
        // There is no lower bound, so a negative index counts as unlocked for every valid tier.
        return abilityIndex < getUnlockedAbilities(tier);
    }
    
    /**
     * Gets a GemType by name (case-insensitive).
     * @param name The gem type name
     * @return The GemType
     * @throws IllegalArgumentException if no gem type matches the name
     */
    @NotNull
    public static GemType fromName(@NotNull String name) {
        for (GemType type : values()) {
            // Accepts either the constant name or the display name; the two differ only in case
            // for every current type.
            if (type.name().equalsIgnoreCase(name) || type.displayName.equalsIgnoreCase(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown gem type: " + name);
    }
    
    /**
     * Gets a random GemType.
     * @return A random GemType
     */
    @NotNull
    public static GemType random() {
        GemType[] types = values();
        // Math.random() is below 1.0, so the index stays within 0 to length-1, with eight types
        // giving 0 to 7.
        return types[(int) (Math.random() * types.length)];
    }
    
    /**
     * Gets a random GemType excluding the given type.
     * @param exclude Type to exclude
     * @return A random GemType excluding the specified type
     */
    @NotNull
    public static GemType randomExcluding(@NotNull GemType exclude) {
        GemType[] types = values();
        GemType result;
        // Rejection sampling: this needs at least two constants, or it would never exit. With
        // eight types, each draw hits the excluded one with probability 1/8.
        do {
            result = types[(int) (Math.random() * types.length)];
        } while (result == exclude);
        return result;
    }
}
