// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.potion;

public final class PotionEffect {
    public static final int INFINITE_DURATION = -1;
    private final PotionEffectType type;
    private final int duration, amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) { this(type, duration, amplifier, false, true, true); }
    /**
     * The ambient, particles and icon flags are ignored here; Bukkit's PotionEffect keeps and
     * reports them.
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        this.type = type; this.duration = duration; this.amplifier = amplifier;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isInfinite() { return duration == INFINITE_DURATION; }
    public PotionEffect withDuration(int ticks) { return new PotionEffect(type, ticks, amplifier); }
    @Override public String toString() { return type.name() + " " + (amplifier + 1) + " (" + (isInfinite() ? "infinite" : duration + " ticks") + ")"; }
}
