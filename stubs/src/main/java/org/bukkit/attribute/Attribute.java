// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH(20), ARMOR(0), ATTACK_SPEED(4);

    private final double defaultValue;

    Attribute(double defaultValue) { this.defaultValue = defaultValue; }
    public double getDefaultValue() { return defaultValue; }
}
