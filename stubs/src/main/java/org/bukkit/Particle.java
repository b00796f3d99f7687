// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit;

public enum Particle {
    BLOCK, CLOUD, CRIT, DAMAGE_INDICATOR, DUST, ELECTRIC_SPARK, ENCHANT, END_ROD, EXPLOSION, EXPLOSION_EMITTER,
    FIREWORK, FLAME, HAPPY_VILLAGER, HEART, LAVA, POOF, PORTAL, SMOKE, SNOWFLAKE, SONIC_BOOM, SOUL, SWEEP_ATTACK,
    TOTEM_OF_UNDYING, WITCH;

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) { this.color = color; this.size = size; }
        public Color getColor() { return color; }
        public float getSize() { return size; }
    }
}
