/*
 * Runs a five-row trading screen that lets a player swap their gem for a different type through
 * the gem manager's changeGemType. initialize() picks one of three views: a no-gem notice, a list
 * of the other gem types, or a confirmation screen. The choice depends on two fields, selectedGem
 * and confirmMode. Clicking an option or the random button sets both fields and calls refresh(),
 * and cancel clears them. Confirming closes the menu and runs a spin animation whose callback
 * performs the change and plays a success or error sound.
 */
package com.alberex.gui.menus;

import com.alberex.AlbeRex;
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
 * Gem Trader GUI for trading gems while preserving tier and energy.
 */
public class TraderMenu extends GuiHolder {

    /**
     * The gem the player picked. An option or random click sets it, cancel clears it, and
     * showConfirmation and executeTrade read it.
     */
    private GemType selectedGem = null;
    /**
     * initialize() shows the confirmation view only when this is true and selectedGem is non-null.
     */
    private boolean confirmMode = false;

    public TraderMenu(@NotNull AlbeRex plugin, @NotNull Player player) {
        // Five rows give slots 0 to 44, so 22 is the centre, 40 bottom centre and 44 the
        // bottom-right corner.
        super(plugin, player, "&6&lGem Trader", 5);
    }

    @Override
    protected void initialize() {
        PlayerData data = plugin.getPlayerData(player);
        // Checked before the view choice, so the no-gem notice wins even when a selection is
        // pending.
        if (data == null || !data.hasGem()) {
            showNoGemMessage();
            return;
        }

        if (confirmMode && selectedGem != null) {
            showConfirmation();
        } else {
            showMainMenu(data);
        }
    }

    private void showMainMenu(@NotNull PlayerData data) {
        // Border
        fillBorder(Material.ORANGE_STAINED_GLASS_PANE);

        // Current gem info (center top)
        GemType currentGem = data.getGemType();
        setItem(4, createCurrentGemDisplay(data));

        // Arrow pointing down
        ItemStack arrow = createItem(Material.ARROW,
            Component.text("↓ TRADE ↓").color(NamedTextColor.GOLD),
            List.of(Component.text("Your tier and energy").color(NamedTextColor.GRAY),
                   Component.text("will be preserved!").color(NamedTextColor.GRAY)));
        setItem(22, arrow);

        // Gem options
        int[] gemSlots = {28, 29, 30, 31, 32, 33, 34};
        // Counts filled slots separately from the loop, because skipping the current gem would
        // otherwise leave an empty slot.
        int slotIndex = 0;

        for (GemType gem : GemType.values()) {
            if (gem == currentGem) continue; // Can't trade for same gem

            // With eight gem types, the seven other than the current one exactly fill slots 28 to
            // 34. Any further types are left out.
            if (slotIndex >= gemSlots.length) break;

            ItemStack gemItem = createTradeOption(gem);
            int slot = gemSlots[slotIndex++];

            setItem(slot, gemItem, event -> {
                // initialize() reads these fields to pick the confirmation view, so they are set
                // before refresh().
                selectedGem = gem;
                confirmMode = true;
                playClickSound();
                refresh();
            });
        }

        // Random trade option
        ItemStack randomItem = createItem(Material.ENDER_EYE,
            Component.text("Random Trade").color(NamedTextColor.LIGHT_PURPLE),
            List.of(
                Component.text("Trade for a random gem").color(NamedTextColor.GRAY),
                Component.text("(Cannot be the same type)").color(NamedTextColor.DARK_GRAY),
                Component.empty(),
                Component.text("Click to trade!").color(NamedTextColor.YELLOW)
            ));
        ItemMeta randomMeta = randomItem.getItemMeta();
        if (randomMeta != null) {
            randomMeta.setEnchantmentGlintOverride(true);
            randomItem.setItemMeta(randomMeta);
        }
        setItem(40, randomItem, event -> {
            // Rolled on click and shown on the confirmation screen, so the player sees which type
            // came up before confirming. The current gem is passed in to be excluded.
            selectedGem = GemType.randomExcluding(currentGem);
            confirmMode = true;
            playClickSound();
            refresh();
        });

        // Close button
        setItem(44, createCloseButton(), event -> {
            playClickSound();
            close();
        });
    }

    private void showConfirmation() {
        PlayerData data = plugin.getPlayerData(player);
        // Without player data there is nothing to compare, so the menu closes instead of drawing
        // the confirmation.
        if (data == null) {
            close();
            return;
        }

        // Unlike the main view's border, this fills every slot not set below with grey panes.
        fillEmpty(Material.GRAY_STAINED_GLASS_PANE);

        // Old gem
        setItem(20, createCurrentGemDisplay(data));

        // Arrow to new
        ItemStack arrow = createItem(Material.ARROW,
            Component.text("→").color(NamedTextColor.GOLD),
            List.of());
        setItem(22, arrow);

        // New gem
        setItem(24, createNewGemDisplay(selectedGem));

        // Warning message
        ItemStack message = createItem(Material.PAPER,
            Component.text("⚠ Confirm Trade ⚠").color(NamedTextColor.YELLOW),
            List.of(
                Component.text("You are about to trade your").color(NamedTextColor.GRAY),
                Component.text(data.getGemType().getDisplayName()).color(data.getGemType().getNamedColor()),
                Component.text("for a").color(NamedTextColor.GRAY),
                Component.text(selectedGem.getDisplayName()).color(selectedGem.getNamedColor()),
                Component.empty(),
                Component.text("Tier and Energy preserved!").color(NamedTextColor.GREEN)
            ));
        setItem(13, message);

        // Confirm
        setItem(30, createConfirmButton(), event -> executeTrade());

        // Cancel
        setItem(32, createCancelButton(), event -> {
            // Clearing both fields sends initialize() back to the main list on refresh.
            selectedGem = null;
            confirmMode = false;
            playClickSound();
            refresh();
        });
    }

    private void showNoGemMessage() {
        fillEmpty(Material.RED_STAINED_GLASS_PANE);
        // No trade options are built in this view; only the notice and a close button at 40 are
        // placed.
        setItem(22, createItem(Material.BARRIER,
            Component.text("No Gem!").color(NamedTextColor.RED),
            List.of(
                Component.text("You don't have a gem to trade!").color(NamedTextColor.GRAY),
                Component.empty(),
                Component.text("Get a gem first using /bliss select").color(NamedTextColor.YELLOW)
            )));

        setItem(40, createCloseButton(), event -> {
            playClickSound();
            close();
        });
    }

    @NotNull
    private ItemStack createCurrentGemDisplay(@NotNull PlayerData data) {
        GemType gem = data.getGemType();
        // Has no null check on the type. Every caller runs from a view that initialize() shows
        // only after hasGem().
        ItemStack item = new ItemStack(gem.getIconMaterial());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text("Current: ")
                .color(NamedTextColor.WHITE)
                .append(gem.getDisplayComponent())
                .decoration(TextDecoration.ITALIC, false));

            List<Component> lore = new ArrayList<>();
            // Shows the tier as a Roman numeral, and energy is shown against a fixed maximum of 10
            // with its colour taken from the energy state.
            lore.add(Component.text("Tier: " + data.getGemTier().getRomanNumeral())
                .color(data.getGemTier().getNamedColor())
                .decoration(TextDecoration.ITALIC, false));
            lore.add(Component.text("Energy: " + data.getEnergy() + "/10")
                .color(data.getEnergyState().getNamedColor())
                .decoration(TextDecoration.ITALIC, false));

            meta.lore(lore);
            meta.setEnchantmentGlintOverride(true);
            item.setItemMeta(meta);
        }
        plugin.getItemManager().applyGemTexture(item, gem);
        return item;
    }

    @NotNull
    private ItemStack createTradeOption(@NotNull GemType gem) {
        ItemStack item = new ItemStack(gem.getIconMaterial());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(gem.getDisplayComponent().decoration(TextDecoration.ITALIC, false));

            List<Component> lore = new ArrayList<>();
            lore.add(Component.text(gem.getDescription())
                .color(NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false));
            lore.add(Component.empty());
            lore.add(Component.text("Click to select!")
                .color(NamedTextColor.YELLOW)
                .decoration(TextDecoration.ITALIC, false));

            meta.lore(lore);
            // Unlike the current and new gem displays, trade options get no enchantment glint.
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        plugin.getItemManager().applyGemTexture(item, gem);
        return item;
    }

    @NotNull
    private ItemStack createNewGemDisplay(@NotNull GemType gem) {
        ItemStack item = new ItemStack(gem.getIconMaterial());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text("New: ")
                .color(NamedTextColor.WHITE)
                .append(gem.getDisplayComponent())
                .decoration(TextDecoration.ITALIC, false));

            List<Component> lore = new ArrayList<>();
            lore.add(Component.text(gem.getDescription())
                .color(NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false));

            meta.lore(lore);
            meta.setEnchantmentGlintOverride(true);
            item.setItemMeta(meta);
        }
        plugin.getItemManager().applyGemTexture(item, gem);
        return item;
    }

    private void executeTrade() {
        // A confirm click with nothing chosen plays the error sound and returns, and the menu
        // stays open.
        if (selectedGem == null) {
            playErrorSound();
            return;
        }

        // Closes before the animation starts, so the trade screen is gone while it plays.
        close();

        ShardSpinAnimation animation = new ShardSpinAnimation(plugin, player, selectedGem, () -> {
            // Runs when the animation calls back. It reads selectedGem at that moment and changes
            // the viewer's own gem type.
            boolean success = plugin.getGemManager().changeGemType(player, selectedGem);
            if (success) {
                playSuccessSound();
            } else {
                playErrorSound();
                player.sendMessage(Component.text("Trade failed!").color(NamedTextColor.RED));
            }
        });
        animation.start();
    }
}
