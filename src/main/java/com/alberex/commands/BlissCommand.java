/*
 * Handles the player command: help, a status readout of gem, energy, mode and each ability's tier
 * and cooldown, first gem selection, activating an ability by name, viewing or changing the gem
 * mode, and opening the trader. Console senders are refused before dispatch, so every handler
 * works with a Player. Ability names may contain spaces, so both execution and completion rebuild
 * the name by joining the arguments after the subcommand. Gem state comes from the plugin's cached
 * PlayerData or the GemManager; only the mode path writes it back and saves.
 */
package com.alberex.commands;

import com.alberex.AlbeRex;
import com.alberex.data.PlayerData;
import com.alberex.gems.abilities.Ability;
import com.alberex.gui.menus.TraderMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * /bliss: gem info, first gem selection, abilities by name, gem mode and the Gem Trader.
 */
public class BlissCommand implements TabExecutor {

    /**
     * Offered for the first argument by tab completion; "help" is listed although running with no
     * arguments already shows it.
     */
    private static final List<String> SUBCOMMANDS = List.of("help", "info", "select", "use", "gamemode", "trade");

    private final AlbeRex plugin;

    public BlissCommand(@NotNull AlbeRex plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
                             @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("/bliss is for players.").color(NamedTextColor.RED));
            return true;
        }
        // No arguments map to "help", so default only runs when args[0] exists and can be echoed
        // safely.
        switch (args.length == 0 ? "help" : args[0].toLowerCase()) {
            case "help" -> sendHelp(player);
            case "info" -> sendInfo(player);
            case "select" -> select(player);
            case "use" -> use(player, args);
            case "gamemode" -> gamemode(player, args);
            case "trade" -> new TraderMenu(plugin, player).open();
            default -> {
                player.sendMessage(Component.text("Unknown subcommand: " + args[0]).color(NamedTextColor.RED));
                sendHelp(player);
            }
        }
        return true;
    }

    private void sendHelp(@NotNull Player player) {
        player.sendMessage(Component.text("AlbeRex commands:").color(NamedTextColor.AQUA));
        helpLine(player, "/bliss info", "your gem, energy, mode and abilities");
        helpLine(player, "/bliss select", "choose your first gem");
        helpLine(player, "/bliss use <ability>", "activate an ability");
        helpLine(player, "/bliss gamemode [ENGRAVED|PHYSICAL|CLICK_MODE]", "show or change your gem mode");
        helpLine(player, "/bliss trade", "open the Gem Trader");
    }

    private void helpLine(@NotNull Player player, @NotNull String usage, @NotNull String text) {
        player.sendMessage(Component.text(usage).color(NamedTextColor.YELLOW)
                .append(Component.text(" - " + text).color(NamedTextColor.GRAY)));
    }

    private void sendInfo(@NotNull Player player) {
        PlayerData data = plugin.getPlayerData(player);
        // A player whose data is not cached yet gets the same "no gem" message as one without a
        // gem.
        if (data == null || !data.hasGem()) {
            player.sendMessage(plugin.getConfigManager().getMessage("gem.no_gem"));
            return;
        }
        player.sendMessage(Component.text("Gem: ").color(NamedTextColor.GRAY).append(data.getGemInfoComponent()));
        player.sendMessage(Component.text("Energy: " + data.getEnergy() + "/" + PlayerData.MAX_ENERGY + " ")
                .color(NamedTextColor.GRAY).append(data.getEnergyBarComponent()));
        player.sendMessage(Component.text("Mode: ").color(NamedTextColor.GRAY)
                .append(Component.text(data.getGamemode().name()).color(NamedTextColor.WHITE)));
        player.sendMessage(Component.text("Abilities: ").color(NamedTextColor.GRAY)
                .append(data.areAbilitiesToggledOn()
                        ? Component.text("ON").color(NamedTextColor.GREEN)
                        : Component.text("OFF").color(NamedTextColor.RED)));
        // Locked abilities are shown dark grey with "locked" in the tier tag. A remaining cooldown
        // above zero is printed to one decimal, e.g. 3.25 becomes "3.3s cooldown"; zero or less
        // prints "ready".
        for (Ability ability : plugin.getAbilityManager().getAbilities(player)) {
            boolean unlocked = ability.isTierUnlocked();
            double cooldown = ability.getRemainingCooldown();
            player.sendMessage(Component.text(" - " + ability.getName() + " ")
                    .color(unlocked ? NamedTextColor.WHITE : NamedTextColor.DARK_GRAY)
                    .append(Component.text("[Tier " + ability.getRequiredTier() + (unlocked ? "]" : ", locked]"))
                            .color(unlocked ? NamedTextColor.GREEN : NamedTextColor.RED))
                    .append(cooldown > 0
                            ? Component.text(String.format(" %.1fs cooldown", cooldown)).color(NamedTextColor.YELLOW)
                            : Component.text(" ready").color(NamedTextColor.GREEN)));
        }
    }

    private void select(@NotNull Player player) {
        // Selection is only for a first gem; holders are pointed to the trader, and GuiManager
        // opens the shard menu in SELECT mode.
        if (plugin.getGemManager().hasGem(player)) {
            player.sendMessage(Component.text("You already have a gem! Use a Gem Trader to change it.")
                    .color(NamedTextColor.RED));
            return;
        }
        plugin.getGuiManager().openShardMenu(player);
    }

    private void use(@NotNull Player player, @NotNull String[] args) {
        if (!plugin.getGemManager().hasGem(player)) {
            player.sendMessage(plugin.getConfigManager().getMessage("gem.no_gem"));
            return;
        }
        // The name is every argument after "use", joined by spaces: "/bliss use fire ball" gives
        // "fire ball". With only "use", copyOfRange(args, 1, 1) is empty, so the name is "".
        String name = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        // Looking the name up first lets an empty or unknown name list the player's abilities
        // instead of calling tryExecuteAbility.
        if (name.isEmpty() || plugin.getAbilityManager().getAbility(player, name) == null) {
            player.sendMessage(Component.text(name.isEmpty() ? "Usage: /bliss use <ability>" : "Unknown ability: " + name)
                    .color(NamedTextColor.RED));
            player.sendMessage(Component.text("Abilities: " + String.join(", ", abilityNames(player)))
                    .color(NamedTextColor.GRAY));
            return;
        }
        plugin.getAbilityManager().tryExecuteAbility(player, name);
    }

    private void gamemode(@NotNull Player player, @NotNull String[] args) {
        PlayerData data = plugin.getPlayerData(player);
        if (data == null || !data.hasGem()) {
            player.sendMessage(plugin.getConfigManager().getMessage("gem.no_gem"));
            return;
        }
        // Without a mode argument the current mode is shown, even when mode selection is disabled
        // in config.
        if (args.length < 2) {
            player.sendMessage(Component.text("Your gem mode: ").color(NamedTextColor.GRAY)
                    .append(Component.text(data.getGamemode().name()).color(NamedTextColor.WHITE)));
            return;
        }
        if (!plugin.getConfigManager().isGamemodeSelectionEnabled()) {
            player.sendMessage(Component.text("Gem mode selection is disabled.").color(NamedTextColor.RED));
            return;
        }
        PlayerData.GemGamemode mode;
        try {
            // Upper-casing makes "physical" match PHYSICAL; any other word throws
            // IllegalArgumentException and is reported with the valid names.
            mode = PlayerData.GemGamemode.valueOf(args[1].toUpperCase());
        } catch (IllegalArgumentException e) {
            player.sendMessage(Component.text("Unknown mode: " + args[1] + " (ENGRAVED, PHYSICAL or CLICK_MODE)")
                    .color(NamedTextColor.RED));
            return;
        }
        // CLICK_MODE has its own config switch on top of the general selection switch checked
        // above.
        if (mode == PlayerData.GemGamemode.CLICK_MODE && !plugin.getConfigManager().isClickModeEnabled()) {
            player.sendMessage(Component.text("Click mode is disabled.").color(NamedTextColor.RED));
            return;
        }
        // The mode is stored and saved before the item check below, so the change persists even if
        // no gem item is given.
        data.setGamemode(mode);
        data.save(player);
        player.sendMessage(Component.text("Gem mode set to " + mode.name() + ".").color(NamedTextColor.GREEN));
        // PHYSICAL and CLICK_MODE need a gem item held in the offhand; one is given only when the
        // player lacks it, so switching between those two modes never gives a second copy.
        if (mode != PlayerData.GemGamemode.ENGRAVED && !plugin.getItemManager().hasPhysicalGem(player, data.getGemType())) {
            plugin.getItemManager().givePhysicalGem(player, data.getGemType());
            player.sendMessage(Component.text("You received your physical gem. Place it in your OFFHAND to use abilities.")
                    .color(NamedTextColor.YELLOW));
        }
    }

    @NotNull
    private List<String> abilityNames(@NotNull Player player) {
        return plugin.getAbilityManager().getAbilities(player).stream().map(Ability::getName).collect(Collectors.toList());
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
                                      @NotNull String[] args) {
        // Console senders get no suggestions, matching onCommand's refusal of them.
        if (!(sender instanceof Player player)) {
            return new ArrayList<>();
        }
        if (args.length == 1) {
            return filter(SUBCOMMANDS, args[0]);
        }
        if (args[0].equalsIgnoreCase("use")) {
            String typed = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            // Names have spaces, so only the words still being typed are offered.
            int done = typed.length() - args[args.length - 1].length();
            // Example: args ["use", "fire", "b"] give typed "fire b" and done 6 - 1 = 5; a name
            // "Fire Ball" matches the prefix ignoring case, and substring(5) offers "Ball", the
            // part replacing the last word.
            return filter(abilityNames(player), typed).stream().map(n -> n.substring(done)).collect(Collectors.toList());
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("gamemode")) {
            // Enum names are offered upper case but matched ignoring case, as valueOf in gamemode
            // also accepts lower case.
            return filter(Arrays.stream(PlayerData.GemGamemode.values()).map(Enum::name).toList(), args[1]);
        }
        return new ArrayList<>();
    }

    @NotNull
    private static List<String> filter(@NotNull Collection<String> options, @NotNull String prefix) {
        // Unlike the admin command's filter this keeps the options' order instead of sorting, so
        // abilities appear in the order getAbilities returns.
        return options.stream().filter(o -> o.toLowerCase().startsWith(prefix.toLowerCase())).collect(Collectors.toList());
    }
}
