/*
 * Dispatches on the first argument to reload the plugin, grant a gem to an online player, or give
 * a custom item, and offers tab completion for each argument position. Both grant paths look up
 * the target with a case-insensitive scan of online players and stop with a red error message at
 * the first failed check. A gem grant with no gem name opens the shard menu in admin-give mode
 * when the sender is a player, while the console must name the gem. The command always returns
 * true, so its own help text replaces the server's usage message.
 */
package com.alberex.commands;

import com.alberex.AlbeRex;
import com.alberex.gems.GemType;
import com.alberex.gui.menus.ShardMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * /blissadmin: reload, give a gem, give a custom item. The permission alberex.admin is set on the
 * command in plugin.yml.
 */
public class BlissAdminCommand implements TabExecutor {

    /**
     * Only tab completion offers these; onCommand matches the same strings in its switch.
     */
    private static final List<String> SUBCOMMANDS = List.of("reload", "give", "giveitem");

    private final AlbeRex plugin;

    public BlissAdminCommand(@NotNull AlbeRex plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
                             @NotNull String[] args) {
        // No arguments map to the empty string, which reaches default and shows the help without
        // an "Unknown subcommand" line. Lower-casing lets "RELOAD" match.
        switch (args.length == 0 ? "" : args[0].toLowerCase()) {
            case "reload" -> {
                plugin.reload();
                sender.sendMessage(Component.text("AlbeRex reloaded.").color(NamedTextColor.GREEN));
            }
            case "give" -> give(sender, args);
            case "giveitem" -> giveItem(sender, args);
            default -> {
                if (args.length > 0) {
                    error(sender, "Unknown subcommand: " + args[0]);
                }
                sender.sendMessage(Component.text("AlbeRex admin commands:").color(NamedTextColor.AQUA));
                sender.sendMessage(Component.text("/blissadmin reload").color(NamedTextColor.YELLOW));
                sender.sendMessage(Component.text("/blissadmin give <player> [gem]").color(NamedTextColor.YELLOW));
                sender.sendMessage(Component.text("/blissadmin giveitem <player> <item id> [amount]").color(NamedTextColor.YELLOW));
            }
        }
        return true;
    }

    private void give(@NotNull CommandSender sender, @NotNull String[] args) {
        if (args.length < 2) {
            error(sender, "Usage: /blissadmin give <player> [gem]");
            return;
        }
        Player target = findPlayer(args[1]);
        if (target == null) {
            error(sender, "Player not online: " + args[1]);
            return;
        }
        // With just a player name, a player sender picks the gem in the menu, which receives the
        // target; the console has no inventory to open, so it is told to name a gem.
        if (args.length < 3) {
            // Without a gem name the admin picks one in the menu.
            if (sender instanceof Player admin) {
                new ShardMenu(plugin, admin, ShardMenu.Mode.ADMIN_GIVE, target).open();
            } else {
                error(sender, "Name a gem: /blissadmin give " + target.getName() + " <gem>");
            }
            return;
        }
        GemType type;
        try {
            // Unknown names throw IllegalArgumentException, which is caught here and reported
            // instead of failing the command.
            type = GemType.fromName(args[2]);
        } catch (IllegalArgumentException e) {
            error(sender, "Unknown gem: " + args[2]);
            return;
        }
        // giveGem grants at APPRENTICE tier and returns false when the target has no cached
        // PlayerData or the type is disabled in config, which is what the error text names.
        if (plugin.getGemManager().giveGem(target, type)) {
            sender.sendMessage(Component.text("Gave ").color(NamedTextColor.GREEN).append(type.getDisplayComponent())
                    .append(Component.text(" to " + target.getName()).color(NamedTextColor.GREEN)));
        } else {
            error(sender, "Could not give " + type.getDisplayName() + " Gem to " + target.getName()
                    + " (gem disabled or data not loaded).");
        }
    }

    private void giveItem(@NotNull CommandSender sender, @NotNull String[] args) {
        if (args.length < 3) {
            error(sender, "Usage: /blissadmin giveitem <player> <item id> [amount]");
            return;
        }
        Player target = findPlayer(args[1]);
        if (target == null) {
            error(sender, "Player not online: " + args[1]);
            return;
        }
        if (!plugin.getItemManager().hasCustomItem(args[2])) {
            error(sender, "Unknown item: " + args[2]);
            return;
        }
        // An absent amount means 1. A non-number, including one too large for an int such as
        // "99999999999", becomes 0, so it fails the same positive check as "0" or "-3"; "5" passes
        // as 5.
        int amount = 1;
        if (args.length > 3) {
            try {
                amount = Integer.parseInt(args[3]);
            } catch (NumberFormatException ignored) {
                amount = 0;
            }
            if (amount < 1) {
                error(sender, "Amount must be a positive number: " + args[3]);
                return;
            }
        }
        plugin.getItemManager().giveItem(target, args[2], amount);
        sender.sendMessage(Component.text("Gave " + amount + "x " + args[2] + " to " + target.getName())
                .color(NamedTextColor.GREEN));
    }

    private void error(@NotNull CommandSender sender, @NotNull String text) {
        sender.sendMessage(Component.text(text).color(NamedTextColor.RED));
    }

    @Nullable
    private Player findPlayer(@NotNull String name) {
        // Returns the first online player whose name equals the argument ignoring case, so "steve"
        // finds "Steve"; null when nobody matches.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
                                      @NotNull String[] args) {
        // Senders without the admin permission get no suggestions at all, not even the
        // subcommands.
        if (!sender.hasPermission("alberex.admin")) {
            return new ArrayList<>();
        }
        if (args.length == 1) {
            return filter(SUBCOMMANDS, args[0]);
        }
        // From the second argument on, only give and giveitem have completions; anything else
        // yields an empty list.
        boolean give = args[0].equalsIgnoreCase("give");
        if (!give && !args[0].equalsIgnoreCase("giveitem")) {
            return new ArrayList<>();
        }
        if (args.length == 2) {
            return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
        }
        if (args.length == 3) {
            // Third argument: lower-cased gem type names for give, registered custom item ids for
            // giveitem.
            return filter(give ? Arrays.stream(GemType.values()).map(t -> t.name().toLowerCase()).toList()
                    : plugin.getItemManager().getAllCustomItems().keySet(), args[2]);
        }
        return new ArrayList<>();
    }

    @NotNull
    private static List<String> filter(@NotNull Collection<String> options, @NotNull String prefix) {
        // Case-insensitive prefix match, then sorted; e.g. prefix "Gi" on the subcommands gives
        // [give, giveitem].
        return options.stream().filter(o -> o.toLowerCase().startsWith(prefix.toLowerCase())).sorted()
                .collect(Collectors.toList());
    }
}
