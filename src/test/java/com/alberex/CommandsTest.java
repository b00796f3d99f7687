package com.alberex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alberex.api.BlissAPI;
import com.alberex.data.GemTier;
import com.alberex.data.PlayerData;
import com.alberex.gems.GemType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Issue 6 jobs 2-8 and 23: joining, /bliss, /blissadmin and BlissAPI, then the error paths they rest on. */
class CommandsTest extends ServerTest {

    /** Long enough for the shard spin animation (about 130 ticks) and its closing delay. */
    private static final int SPIN = 300;

    /**
     * Per-player data file, named by UUID under playerdata; tests delete or read it to see when
     * the plugin writes it.
     */
    private File dataFile(Player p) {
        return new File(plugin.getDataFolder(), "playerdata/" + p.getUniqueId() + ".yml");
    }

    /**
     * First line of the open view as the test server renders it, which holds the quoted title; ""
     * when the render has no lines.
     */
    private String title(Player p) {
        return act.gui(p.getName()).lines().findFirst().orElse("");
    }

    @Test
    void firstJoinGetsRandomGemAndFileRejoinWelcomesBackQuitSaves() {
        Player alice = join("Alice");
        GemType gem = plugin.getPlayerData(alice).getGemType();
        assertTrue(said(alice).contains("You received the " + gem.getDisplayName() + " Gem!"), said(alice));
        assertEquals(gem.name(), YamlConfiguration.loadConfiguration(dataFile(alice)).getString("gem.type"));

        // Deleting the file before quitting proves that quitting writes the data again, not only
        // the first join.
        assertTrue(dataFile(alice).delete());
        act.quit("Alice");
        assertEquals(gem.name(), YamlConfiguration.loadConfiguration(dataFile(alice)).getString("gem.type"));

        // Rejoining must load the gem saved at quit, so the player is welcomed back and no new
        // random gem is rolled.
        Player again = join("Alice");
        assertTrue(said(again).contains("Welcome back! Your " + gem.getDisplayName() + " Gem is ready."), said(again));
        assertFalse(said(again).contains("You received"));
        assertEquals(gem, plugin.getPlayerData(again).getGemType());
    }

    @Test
    void infoShowsGemTierEnergyAndAbilities() {
        Player alice = joinWith("Alice", "speed");
        act.command("Alice", "bliss info");
        List<String> got = lines(alice);
        assertTrue(got.contains("Gem: Speed Gem [I] Pristine"), said(alice));
        // Energy 5 out of 10 shows as five filled and five empty cells in the bar.
        assertTrue(got.contains("Energy: 5/10 [█████░░░░░]"), said(alice));
        assertTrue(got.contains("Mode: ENGRAVED") && got.contains("Abilities: ON"), said(alice));
        assertTrue(got.contains(" - Speed Boost [Tier 1] ready"), said(alice));
        assertTrue(got.contains(" - Dash [Tier 2, locked] ready"), said(alice));
    }

    @Test
    void selectOpensMenuForGemlessPlayerAndClickGivesGemAfterSpin() throws IOException {
        // In choose mode joining gives no gem, which is the only way to reach the selection menu.
        config("gem-assignment.mode", "choose");
        Player alice = join("Alice");
        assertFalse(plugin.getGemManager().hasGem(alice));
        // Closes any view left open after joining, so the title check sees the menu opened by the
        // command.
        act.close("Alice");
        act.command("Alice", "bliss select");
        assertTrue(title(alice).contains("\"Select Your Gem\""), title(alice));

        act.guiclick("Alice", 15); // Speed, the sixth gem
        assertFalse(plugin.getGemManager().hasGem(alice), "given only once the spin ends");
        String frame = "", last = "";
        // Stops at the first frame showing a lime pane and keeps the frame before it in last; SPIN
        // bounds the loop so a spin that never ends fails instead of hanging.
        for (int t = 0; t < SPIN && !frame.contains("LIME_STAINED_GLASS_PANE"); t++) {
            last = frame;
            act.waitTicks(1);
            frame = act.gui("Alice");
        }
        // The spin ends as the chosen gem, one slot right of the centre in the frame before, reaches it.
        assertTrue(last.contains("14: SUGAR") && !last.contains("GRAY_STAINED_GLASS_PANE"), last);
        // The gem is given only after the closing delay, so wait again before checking.
        act.waitTicks(SPIN);
        assertEquals(GemType.SPEED, plugin.getGemManager().getGemType(alice));
        assertTrue(said(alice).contains("(title) Speed Gem | Your gem has been chosen!"), said(alice));

        act.command("Alice", "bliss select");
        assertTrue(said(alice).contains("You already have a gem!"));
    }

    @Test
    void useCastsAbilityAndCommandOnlyClickOnlyHints() throws IOException {
        Player alice = joinWith("Alice", "speed");
        act.command("Alice", "bliss use Speed Boost");
        assertTrue(alice.hasPotionEffect(PotionEffectType.SPEED));
        assertTrue(said(alice).contains("Used Speed Boost!"), said(alice));

        // config takes key and value pairs: clicks now only hint at the command, and the world
        // "arena" is disabled.
        config("controls.command-only-mode", true, "disabled_worlds", List.of("arena"));
        Player bob = joinWith("Bob", "astra");
        act.click("Bob", false, null, false); // right click would be Invisibility
        assertTrue(said(bob).contains("Use /bliss use <ability> to activate abilities"), said(bob));
        // In a disabled world even the command path must refuse, with neither the effect nor the
        // "Used" message.
        act.world("Bob", "arena");
        act.command("Bob", "bliss use Invisibility");
        assertTrue(said(bob).contains("Gems are disabled in this world."), said(bob));
        assertFalse(bob.hasPotionEffect(PotionEffectType.INVISIBILITY));
        assertFalse(said(bob).contains("Used "), said(bob));
    }

    @Test
    void gamemodePhysicalGivesPhysicalGemOnce() {
        Player alice = joinWith("Alice", "speed");
        act.command("Alice", "bliss gamemode PHYSICAL");
        assertEquals(PlayerData.GemGamemode.PHYSICAL, plugin.getPlayerData(alice).getGamemode());
        assertTrue(act.inv("Alice").contains("SUGAR x1 \"Speed Gem\""), act.inv("Alice"));
        assertTrue(act.inv("Alice").contains("alberex:physical_gem=SPEED"), act.inv("Alice"));

        act.command("Alice", "bliss gamemode CLICK_MODE"); // already carries one: no second item
        // Pieces after splitting minus one is the number of physical gem tags, so exactly one
        // item.
        assertEquals(1, act.inv("Alice").split("physical_gem=").length - 1, act.inv("Alice"));
    }

    @Test
    void tradeChangesTypeAndKeepsTierAndEnergy() {
        Player alice = joinWith("Alice", "speed");
        act.command(null, "blissadmin giveitem Alice gem_upgrader");
        act.click("Alice", false, null, false);
        act.command(null, "blissadmin giveitem Alice energy_bottle_1");
        act.click("Alice", false, null, false);
        assertFalse(said(alice).contains("Dash"), "using the last item casts nothing: " + said(alice));
        PlayerData data = plugin.getPlayerData(alice);
        assertEquals(GemTier.ADEPT, data.getGemTier());
        assertEquals(6, data.getEnergy());

        act.command("Alice", "bliss trade");
        assertTrue(title(alice).contains("\"Gem Trader\""), title(alice));
        act.guiclick("Alice", 28); // Astra, the first gem other than Speed
        assertTrue(act.gui("Alice").contains("\"New: Astra Gem\""), act.gui("Alice"));
        act.guiclick("Alice", 30); // Confirm
        // The traded gem is also given only once the spin has finished.
        act.waitTicks(SPIN);
        data = plugin.getPlayerData(alice);
        assertEquals(GemType.ASTRA, data.getGemType());
        assertEquals(GemTier.ADEPT, data.getGemTier());
        assertEquals(6, data.getEnergy());
    }

    @Test
    void adminReloadGiveAndGiveItem() throws IOException {
        Player alice = joinWith("Alice", "speed");
        Player bob = join("Bob");

        // Edits config.yml on disk directly, so only the reload command can make the new value
        // take effect.
        File file = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        yml.set("gamemode.enable-selection", false);
        yml.save(file);
        act.command("Alice", "blissadmin reload");
        assertTrue(said(alice).contains("AlbeRex reloaded."));
        act.command("Alice", "bliss gamemode PHYSICAL");
        assertTrue(said(alice).contains("Gem mode selection is disabled."), said(alice));

        act.command("Alice", "blissadmin give Bob fire");
        assertEquals(GemType.FIRE, plugin.getGemManager().getGemType(bob));
        assertTrue(said(alice).contains("Gave Fire Gem to Bob"), said(alice));

        act.command("Alice", "blissadmin give Bob");
        assertTrue(title(alice).contains("\"Admin: Give Gem\""), title(alice));
        act.guiclick("Alice", 13); // Life, given at once
        assertEquals(GemType.LIFE, plugin.getGemManager().getGemType(bob));
        assertTrue(said(alice).contains("Gave Life Gem to Bob"), said(alice));

        // The trailing number is the amount: one stack of two.
        act.command("Alice", "blissadmin giveitem Bob gem_upgrader 2");
        assertTrue(act.inv("Bob").contains("AMETHYST_SHARD x2 \"Gem Upgrader\""), act.inv("Bob"));
    }

    @Test
    void apiAnswersAnotherPlugin() {
        Player alice = joinWith("Alice", "speed");
        assertTrue(BlissAPI.isAvailable());
        assertTrue(BlissAPI.hasGem(alice));
        assertEquals(GemType.SPEED, BlissAPI.getGemType(alice));
        assertEquals(5, BlissAPI.getEnergy(alice));

        assertTrue(BlissAPI.giveGem(alice, GemType.FIRE));
        act.command("Alice", "bliss info");
        assertTrue(lines(alice).contains("Gem: Fire Gem [I] Pristine"), said(alice));

        // Removing also clears the active gem; a second removal finds nothing and returns false.
        assertTrue(BlissAPI.removeGem(alice));
        assertFalse(BlissAPI.hasGem(alice));
        assertNull(BlissAPI.getGemType(alice));
        assertNull(plugin.getActiveGem(alice));
        assertFalse(BlissAPI.removeGem(alice));
    }

    @Test
    void gemlessPlayerIsToldNoGem() throws IOException {
        config("gem-assignment.mode", "choose");
        Player alice = join("Alice");
        // Drops the join messages so the list holds only the three replies.
        alice.getReceived().clear();
        for (String cmd : new String[] {"info", "use Speed Boost", "gamemode PHYSICAL"}) {
            act.command("Alice", "bliss " + cmd);
        }
        // Each of info, use and gamemode answers with the same single prefixed line.
        assertEquals(Collections.nCopies(3, "[AlbeRex] You don't have a gem!"), lines(alice));
        act.command("Alice", "bliss trade");
        assertTrue(act.gui("Alice").contains("\"No Gem!\""), act.gui("Alice"));
    }

    @Test
    void mistakesAnswerWithAMessage() {
        Player alice = joinWith("Alice", "speed");
        act.command("Alice", "bliss foo");
        act.command("Alice", "bliss use Nope");
        act.command("Alice", "blissadmin give Nobody fire");
        act.command("Alice", "blissadmin give Alice ruby");
        act.command("Alice", "blissadmin giveitem Alice nothing");
        String got = said(alice);
        assertTrue(got.contains("Unknown subcommand: foo\nAlbeRex commands:"), got);
        assertTrue(got.contains("Unknown ability: Nope\nAbilities: Lightning Strike, Speed Boost, Dash, Time Slow"), got);
        assertTrue(got.contains("Player not online: Nobody"), got);
        assertTrue(got.contains("Unknown gem: ruby") && got.contains("Unknown item: nothing"), got);
        // The failed give commands must leave Alice's gem unchanged.
        assertEquals(GemType.SPEED, plugin.getGemManager().getGemType(alice));

        List<String> console = new ArrayList<>();
        // Replies to a null sender go to the console output collected here.
        server.setOutput(console::add);
        act.command(null, "bliss info");
        assertTrue(console.contains("/bliss is for players."), console.toString());

        Player bob = join("Bob");
        // Bob's messages are cleared so the check sees only the refusal, which must also leave no
        // item in his inventory.
        bob.getReceived().clear();
        act.command("Bob", "blissadmin giveitem Bob gem_upgrader");
        assertTrue(said(bob).contains("do not have permission"), said(bob));
        assertFalse(act.inv("Bob").contains("Gem Upgrader"), act.inv("Bob"));
    }
}
