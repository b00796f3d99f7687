// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.attribute;

import org.bukkit.entity.LivingEntity;

public class AttributeInstance {
    private final LivingEntity owner;
    private final Attribute attribute;
    private double baseValue;

    public AttributeInstance(LivingEntity owner, Attribute attribute) {
        this.owner = owner; this.attribute = attribute; this.baseValue = attribute.getDefaultValue();
    }

    public Attribute getAttribute() { return attribute; }
    public double getBaseValue() { return baseValue; }
    public double getDefaultValue() { return attribute.getDefaultValue(); }
    /**
     * Here this is just the base value; Paper's applies the attribute's modifiers.
     */
    public double getValue() { return baseValue; }
    public void setBaseValue(double value) {
        baseValue = value;
        if (attribute == Attribute.MAX_HEALTH && owner.getHealth() > value) owner.setHealth(value);
    }
}
