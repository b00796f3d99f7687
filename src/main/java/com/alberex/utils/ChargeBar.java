package com.alberex.utils;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * A boss bar that shows one player the charge of an ability. The percent may run past 100
 * (Flux overcharges to 200): the bar stays full and the title shows the number.
 */
public class ChargeBar {

    private final Player player;
    /**
     * One bar for the whole life of the ChargeBar; show and hide reuse it.
     */
    private final BossBar bar = BossBar.bossBar(Component.empty(), 0f, BossBar.Color.YELLOW, BossBar.Overlay.PROGRESS);
    private String title = "";

    public ChargeBar(@NotNull Player player) {
        this.player = player;
    }

    /** Shows the bar empty, under the given ('&'-coded) title. */
    public void show(@NotNull String title) {
        this.title = title;
        // Resets progress and colour left from an earlier charge before the bar appears.
        update(0, false);
        player.showBossBar(bar);
    }

    /** Progress is percent / 100, kept within 0..1; an overcharged bar turns red. */
    public void update(double percent, boolean overcharged) {
        // For example, percent 150 gives progress 1.0 and the title "150%", and a negative percent
        // gives 0. The title truncates, so 99.9 shows as 99%.
        bar.progress((float) Math.max(0.0, Math.min(1.0, percent / 100.0)));
        bar.color(overcharged ? BossBar.Color.RED : BossBar.Color.YELLOW);
        bar.name(ComponentUtils.colorize(title)
                .append(Component.text(" " + (int) percent + "%")
                        .color(overcharged ? NamedTextColor.GOLD : NamedTextColor.YELLOW)));
    }

    /** Safe to call when the bar is not shown. */
    public void hide() {
        player.hideBossBar(bar);
    }
}
