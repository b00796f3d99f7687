/*
 * Builds a three-row chest menu that shows one clickable icon per gem type and hands the chosen
 * gem to a target player. The mode sets the title and the extras. SELECT adds a random-gem button
 * and TRADE adds a display of the current gem. TRADE swaps the gem type through the gem manager,
 * while the other modes grant a new gem at APPRENTICE tier. A click closes the menu, then either
 * starts a spin animation whose callback grants the gem or grants it at once, depending on
 * spinOnSelect.
 */
package com.alberex.gui.menus;

import com.alberex.AlbeRex;
import com.alberex.data.GemTier;
import com.alberex.data.PlayerData;
import com.alberex.gems.GemType;
import com.alberex.gui.GuiHolder;
import com.alberex.gui.animations.ShardSpinAnimation;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

/**
 * GUI for selecting and receiving gems.
 * Used for initial gem selection, trading, and admin commands.
 */
public class ShardMenu extends GuiHolder {

    public enum Mode {
        /** New player selecting their first gem */
        SELECT,
        /** Existing player trading gem type */
        TRADE,
        /** Admin giving gem to another player */
        ADMIN_GIVE
    }

    private final Mode mode;
    /**
     * Player who receives the gem. The inherited player is the one viewing and clicking, and gets
     * the messages and sounds. The three-argument constructor makes both the same player.
     */
    private final Player target;
    /**
     * Starts true for SELECT and TRADE and false for ADMIN_GIVE. noSpin() can clear it, and
     * onGemSelect reads it at click time, so clearing it counts only if it happens before a gem is
     * clicked.
     */
    private boolean spinOnSelect;

    // Gem icon slots
    private static final int[] GEM_SLOTS = {10, 11, 12, 13, 14, 15, 16, 19};

    public ShardMenu(
        @NotNull AlbeRex plugin,
        @NotNull Player player,
        @NotNull Mode mode
    ) {
        this(plugin, player, mode, player);
    }

    public ShardMenu(
        @NotNull AlbeRex plugin,
        @NotNull Player player,
        @NotNull Mode mode,
        @NotNull Player target
    ) {
        // Three rows give slots 0 to 26, so 4 is top centre, 22 bottom centre and 26 the
        // bottom-right corner used by the close button.
        super(plugin, player, getTitle(mode), 3);
        this.mode = mode;
        this.target = target;
        this.spinOnSelect = mode == Mode.SELECT || mode == Mode.TRADE;
    }

    /**
     * The switch expression covers every Mode constant with no default, so adding a constant
     * without a case here stops the code from compiling.
     */
    private static String getTitle(Mode mode) {
        return switch (mode) {
            case SELECT -> "&5&lSelect Your Gem";
            case TRADE -> "&6&lTrade Your Gem";
            case ADMIN_GIVE -> "&c&lAdmin: Give Gem";
        };
    }

    @Override
    protected void initialize() {
        // Border
        fillBorder(Material.PURPLE_STAINED_GLASS_PANE);

        // Add gem icons
        GemType[] gems = GemType.values();
        // Stops at whichever runs out first. With more than eight gem types, every type after the
        // eighth gets no icon.
        for (int i = 0; i < gems.length && i < GEM_SLOTS.length; i++) {
            GemType gem = gems[i];
            int slot = GEM_SLOTS[i];

            // gem is a fresh local on each pass, so each click handler keeps its own type.
            setItem(slot, createGemItem(gem), event -> onGemSelect(gem));
        }

        // Random button
        if (mode == Mode.SELECT) {
            ItemStack randomItem = createItem(
                Material.ENDER_EYE,
                Component.text("Random Gem").color(NamedTextColor.LIGHT_PURPLE),
                List.of(
                    Component.text("Let fate decide your path!").color(NamedTextColor.GRAY),
                    Component.empty(),
                    Component.text("Click to receive a random gem").color(NamedTextColor.YELLOW)
                )
            );
            // Add enchant glow
            ItemMeta meta = randomItem.getItemMeta();
            if (meta != null) {
                meta.setEnchantmentGlintOverride(true);
                randomItem.setItemMeta(meta);
            }
            // GemType.random() runs inside the handler, so the gem is picked on each click, not
            // when the menu is built.
            setItem(22, randomItem, event -> onGemSelect(GemType.random()));
        }

        // Close button
        setItem(26, createCloseButton(), event -> {
            playClickSound();
            close();
        });

        // Current gem display for trade mode
        if (mode == Mode.TRADE) {
            // Looks up the target rather than the viewer. Nothing is placed in slot 4 when there
            // is no data or no gem.
            PlayerData data = plugin.getPlayerData(target);
            if (data != null && data.hasGem()) {
                setItem(4, createCurrentGemItem(data));
            }
        }
    }

    @NotNull
    private ItemStack createGemItem(@NotNull GemType gem) {
        ItemStack item = new ItemStack(gem.getIconMaterial());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(gem.getDisplayComponent().decoration(TextDecoration.ITALIC, false));

            List<Component> lore = new ArrayList<>();
            lore.add(Component.text(gem.getDescription()).color(NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false));
            lore.add(Component.empty());
            lore.add(Component.text("Abilities:").color(NamedTextColor.WHITE).decoration(TextDecoration.ITALIC, false));

            String[] abilities = gem.getAbilities();
            for (int i = 0; i < abilities.length; i++) {
                // Maps ability position to a tier label: positions 0 and 1 both read [I], 2 reads
                // [II] and 3 reads [III]. A fifth ability at index 4 would read [?].
                String tierReq = switch (i) {
                    case 0, 1 -> "§7[I]";
                    case 2 -> "§b[II]";
                    case 3 -> "§d[III]";
                    default -> "§7[?]";
                };
                lore.add(Component.text("  " + tierReq + " " + abilities[i])
                    .color(NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false));
            }

            lore.add(Component.empty());
            lore.add(Component.text("Click to select!").color(NamedTextColor.YELLOW).decoration(TextDecoration.ITALIC, false));

            meta.lore(lore);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            meta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
            meta.setEnchantmentGlintOverride(true);
            item.setItemMeta(meta);
        }
        // Sits outside the meta check, so it runs whether or not the name and lore were set.
        plugin.getItemManager().applyGemTexture(item, gem);
        return item;
    }

    @NotNull
    private ItemStack createCurrentGemItem(@NotNull PlayerData data) {
        GemType gem = data.getGemType();
        // A null type gets a red barrier item instead of an icon and lore.
        if (gem == null) {
            return createItem(Material.BARRIER, "No Gem", NamedTextColor.RED);
        }

        ItemStack item = new ItemStack(gem.getIconMaterial());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text("Current Gem: ")
                .color(NamedTextColor.WHITE)
                .append(gem.getDisplayComponent())
                .decoration(TextDecoration.ITALIC, false));

            List<Component> lore = new ArrayList<>();
            lore.add(Component.text("Tier: " + data.getGemTier().getDisplayName())
                .color(data.getGemTier().getNamedColor())
                .decoration(TextDecoration.ITALIC, false));
            // Energy is shown against a fixed maximum of 10, and its colour comes from the energy
            // state rather than the number.
            lore.add(Component.text("Energy: " + data.getEnergy() + "/10")
                .color(data.getEnergyState().getNamedColor())
                .decoration(TextDecoration.ITALIC, false));
            lore.add(Component.empty());
            lore.add(Component.text("Select a new gem below to trade")
                .color(NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false));

            meta.lore(lore);
            meta.setEnchantmentGlintOverride(true);
            item.setItemMeta(meta);
        }
        plugin.getItemManager().applyGemTexture(item, gem);
        return item;
    }

    private void onGemSelect(@NotNull GemType gem) {
        playClickSound();
        // The menu closes before the same-type check, so a rejected trade leaves the player with
        // only the chat message and error sound.
        close();

        // For trade mode, check if it's different
        if (mode == Mode.TRADE) {
            PlayerData data = plugin.getPlayerData(target);
            // Missing data does not block the choice; with no PlayerData the selection falls
            // through to the grant.
            if (data != null && data.getGemType() == gem) {
                player.sendMessage(Component.text("You already have this gem type!")
                    .color(NamedTextColor.RED));
                playErrorSound();
                return;
            }
        }

        // Start spin animation or give directly
        if (spinOnSelect) {
            // The grant happens in the animation's completion callback, so the gem is handed over
            // only when the animation invokes it.
            ShardSpinAnimation animation = new ShardSpinAnimation(plugin, player, gem, () -> {
                giveGem(gem);
            });
            animation.start();
        } else {
            giveGem(gem);
        }
    }

    private void giveGem(@NotNull GemType gem) {
        boolean success;

        if (mode == Mode.TRADE) {
            // TRADE replaces the existing type, while SELECT and ADMIN_GIVE both grant a new gem
            // at APPRENTICE tier.
            success = plugin.getGemManager().changeGemType(target, gem);
        } else {
            success = plugin.getGemManager().giveGem(target, gem, GemTier.APPRENTICE);
        }

        if (success) {
            playSuccessSound();
            // Reference comparison. The confirmation is sent only when the viewer and target are
            // different player objects, as when an admin gives a gem to someone else.
            if (player != target) {
                player.sendMessage(Component.text("Gave ")
                    .color(NamedTextColor.GREEN)
                    .append(gem.getDisplayComponent())
                    .append(Component.text(" to " + target.getName()).color(NamedTextColor.GREEN)));
            }
        } else {
            playErrorSound();
            player.sendMessage(Component.text("Failed to give gem!").color(NamedTextColor.RED));
        }
    }

    /**
     * Returns this so it can be chained onto the constructor, for example new ShardMenu(plugin, p,
     * Mode.SELECT).noSpin().
     */
    public ShardMenu noSpin() {
        this.spinOnSelect = false;
        return this;
    }
}
