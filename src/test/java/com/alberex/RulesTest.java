package com.alberex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import com.alberex.data.EnergyState;
import com.alberex.data.GemTier;
import com.alberex.data.PlayerData;
import com.alberex.gems.GemType;
import com.alberex.gems.abilities.CooldownHandler;
import com.alberex.managers.AbilityManager.ChargeState;
import com.alberex.managers.ConfigManager;
import com.alberex.utils.ComponentUtils;

import net.kyori.adventure.text.format.TextDecoration;

/** The rules the jobs rest on: energy states, tiers, cooldowns, charge, messages and loading player data. */
class RulesTest extends ServerTest {

    @Test
    void energyStatesFollowTheirThresholds() {
        // The index is the energy: 0 gives 0.0 and 1 gives 0.5, then 0.7 at 2 rising by 0.1 to 1.5
        // at 10, so 5 is the neutral 1.0.
        double[] multipliers = {0.0, 0.5, 0.7, 0.8, 0.9, 1.0, 1.1, 1.2, 1.3, 1.4, 1.5};
        // There is one state for each energy from 0 to 10, so each state reports back the energy
        // it came from.
        for (int e = 0; e <= 10; e++) {
            EnergyState s = EnergyState.fromEnergy(e);
            assertEquals(e, s.getEnergyValue());
            assertEquals(multipliers[e], s.getMultiplier(), 1e-9, s.name());
            assertEquals(e == 0, s.areAbilitiesDisabled(), s.name());
            assertEquals(e <= 1, s.arePassivesDisabled(), s.name());
            assertEquals(e >= 9, s.hasGlowEffect(), s.name());
            assertEquals(e >= 5, s.isPositive(), s.name());
            assertEquals(e < 5, s.isNegative(), s.name());
            assertEquals(e <= 1, s.isCritical(), s.name());
            // Only energy 0 (BROKEN) is shown struck through.
            assertEquals(e == 0, s.getDisplayComponent().hasDecoration(TextDecoration.STRIKETHROUGH), s.name());
        }
        // Energy outside 0..10 maps to the nearest end instead of failing.
        assertEquals(EnergyState.BROKEN, EnergyState.fromEnergy(-3));
        assertEquals(EnergyState.PRISTINE_5, EnergyState.fromEnergy(42));
        // Stepping up or down stops at the ends instead of wrapping.
        assertEquals(EnergyState.PRISTINE_5, EnergyState.PRISTINE_5.getHigherState());
        assertEquals(EnergyState.BROKEN, EnergyState.BROKEN.getLowerState());
        assertEquals(EnergyState.SCRATCHED, EnergyState.PRISTINE.getLowerState());
        assertEquals(EnergyState.PRISTINE_1, EnergyState.PRISTINE.getHigherState());
        // PRISTINE is energy 5, so five of the ten blocks are full.
        assertEquals("[█████░░░░░]", ComponentUtils.toPlainText(EnergyState.PRISTINE.getEnergyBar()));
    }

    @Test
    void playerEnergyIsClampedAndItsStateFollows() throws IOException {
        // A newly given gem starts at energy 5.
        Player alice = joinWith("Alice", "FIRE");
        PlayerData data = plugin.getPlayerData(alice);
        assertEquals(5, data.getEnergy());
        assertEquals(EnergyState.PRISTINE, data.getEnergyState());
        // addEnergy returns the clamped total: 5 + 7 = 12 is stored as 10.
        assertEquals(10, data.addEnergy(7));
        assertEquals(EnergyState.PRISTINE_5, data.getEnergyState());
        assertTrue(data.shouldGlow());
        // 10 - 20 = -10 is stored as 0.
        assertEquals(0, data.removeEnergy(20));
        assertEquals(EnergyState.BROKEN, data.getEnergyState());
        assertTrue(data.areAbilitiesDisabled());
        assertFalse(data.canUseGem());
        data.setEnergy(1);
        assertEquals(EnergyState.RUINED, data.getEnergyState());
        assertTrue(data.arePassivesDisabled());
        assertFalse(data.areAbilitiesDisabled());
        // setEnergy clamps too, so a negative value gives 0.
        data.setEnergy(-7);
        assertEquals(0, data.getEnergy());

        // A saved file out of range loads clamped: energy to 0..10, an unknown tier to Tier I.
        act.quit("Alice");
        File file = dataFile(alice);
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        yml.set("energy", 99);
        yml.set("gem.tier", 7);
        yml.save(file);
        PlayerData back = plugin.getPlayerData(join("Alice"));
        assertEquals(10, back.getEnergy());
        assertEquals(EnergyState.PRISTINE_5, back.getEnergyState());
        assertEquals(GemTier.APPRENTICE, back.getGemTier());
    }

    @Test
    void tiersUnlockAbilitiesInOrder() {
        GemTier[] tiers = GemTier.values();
        assertEquals(3, tiers.length);
        for (GemTier t : tiers) {
            int n = t.getTierNumber();
            assertEquals(t, GemTier.fromNumber(n));
            assertEquals(n + 1, t.getAbilitiesUnlocked());
            assertTrue(t.isAbilityUnlocked(n), t.name());
            assertFalse(t.isAbilityUnlocked(n + 1), t.name());
            assertFalse(t.isAbilityUnlocked(-1), t.name());
            assertEquals(t != GemTier.MASTER, t.canUpgrade());
            for (GemType g : GemType.values()) {
                // GemType uses the same rule, with the ability index first and the tier second.
                assertEquals(n + 1, g.getUnlockedAbilities(n), g + " tier " + n);
                assertTrue(g.isAbilityUnlocked(n, n));
                assertFalse(g.isAbilityUnlocked(n + 1, n));
            }
        }
        assertEquals(GemTier.ADEPT, GemTier.APPRENTICE.getNextTier());
        assertEquals(GemTier.MASTER, GemTier.ADEPT.getNextTier());
        assertNull(GemTier.MASTER.getNextTier());
        assertEquals(1.0, GemTier.APPRENTICE.getDamageMultiplier());
        assertEquals(1.5, GemTier.MASTER.getDamageMultiplier());
        assertThrows(IllegalArgumentException.class, () -> GemTier.fromNumber(4));
        assertEquals(GemTier.APPRENTICE, GemTier.fromNumberSafe(0));
        assertEquals(GemTier.ADEPT, GemTier.fromNumberSafe(2));
        // A tier outside 1 to 3 unlocks nothing, whether it is below (0) or above (4).
        assertEquals(0, GemType.FIRE.getUnlockedAbilities(0));
        assertFalse(GemType.FIRE.isAbilityUnlocked(0, 4));

        for (GemType g : GemType.values()) assertEquals(4, g.getAbilities().length, g.name());
        assertEquals("Cloud Dash", GemType.PUFF.getAbility(1));
        // Index 4 is past the four abilities and gives "Unknown" rather than throwing.
        assertEquals("Unknown", GemType.PUFF.getAbility(4));
        // Names match regardless of case. An unknown name throws.
        assertEquals(GemType.FIRE, GemType.fromName("fire"));
        assertEquals(GemType.WEALTH, GemType.fromName("Wealth"));
        assertEquals(GemType.SPEED, GemType.fromName("SPEED"));
        assertThrows(IllegalArgumentException.class, () -> GemType.fromName("Earth"));
    }

    @Test
    void cooldownsRunOutAndShareOneEntryPerAbility() {
        Player alice = joinWith("Alice", "PUFF");
        CooldownHandler cd = plugin.getActiveGem(alice).getCooldownHandler();
        // Cooldowns left from giving the gem would skew the counts below.
        cd.clearAll();
        cd.setCooldown("Cloud Dash", 0);
        assertFalse(cd.isGlobalCooldownActive(), "zero duration starts no global cooldown");
        cd.setCooldown("Cloud Dash", 3);
        // "Cloud Dash" and "cloud_dash" name the same entry.
        assertTrue(cd.isOnCooldown("cloud_dash"));
        double left = cd.getRemainingCooldown("cloud_dash");
        // Time is read from the wall clock, so a little of the 3 s has already passed.
        assertTrue(left > 2.5 && left <= 3.0, "remaining " + left);
        assertTrue(cd.isGlobalCooldownActive());
        // Setting the same ability again replaces its entry, so the count stays 1.
        cd.setCooldown("cloud_dash", 8);
        assertTrue(cd.getRemainingCooldown("Cloud Dash") > 7.5);
        assertEquals(1, cd.getActiveCooldownCount());
        // A zero duration removes the entry.
        cd.setCooldown("Cloud Dash", 0);
        assertFalse(cd.isOnCooldown("cloud_dash"));
        assertEquals(0.0, cd.getRemainingCooldown("Cloud Dash"));
        assertEquals(0, cd.getActiveCooldownCount());

        cd.setCooldown("Updraft", 0.15);
        assertTrue(cd.isOnCooldown("updraft"));
        // The 200 ms pause outlasts the 0.15 s cooldown.
        pause();
        assertFalse(cd.isOnCooldown("Updraft"));
        assertEquals(0.0, cd.getRemainingCooldown("Updraft"));
    }

    @Test
    void chargePercentRisesToOneHundredThenOverchargesToTwoHundred() {
        ChargeState fresh = new ChargeState(2, 4, "Fireball");
        assertTrue(fresh.getChargePercent() < 5);
        assertFalse(fresh.isFullyCharged());
        ChargeState instant = new ChargeState(0, 0, "Fireball");
        assertEquals(200.0, instant.getChargePercent());
        assertTrue(instant.isMaxOvercharge());

        // Percent is elapsed / charge time × 100 up to 100. After that it is 100 + (elapsed -
        // charge time) / overcharge time × 100, capped at 200. For (0.1, 2) after 0.2 s: 100 + 0.1
        // / 2 × 100 = 105.
        ChargeState charging = new ChargeState(2, 1, "Fireball");
        ChargeState over = new ChargeState(0.1, 2, "Fireball");
        ChargeState capped = new ChargeState(0.05, 0.05, "Fireball");
        pause(); // about 0.2 s pass
        double c = charging.getChargePercent();
        // The elapsed time is read after the percent, hence the 1.0 tolerance.
        assertEquals(charging.getElapsedSeconds() / 2 * 100, c, 1.0);
        // About 0.2 s of a 2 s charge is about 10%.
        assertTrue(c >= 10 && !charging.isFullyCharged(), "charging " + c);
        double o = over.getChargePercent();
        assertEquals(100 + (over.getElapsedSeconds() - 0.1) / 2 * 100, o, 1.0);
        assertTrue(o > 100 && over.isOvercharged() && !over.isMaxOvercharge(), "overcharging " + o);
        assertEquals(200.0, capped.getChargePercent());
    }

    @Test
    void messagesFillPlaceholdersWithOrWithoutThePrefix() throws IOException {
        ConfigManager cm = plugin.getConfigManager();
        // getMessage puts the "[AlbeRex] " prefix in front.
        assertEquals("[AlbeRex] Welcome back! Your Fire Gem is ready.", plain(cm.getMessage("gem.welcome_back", "gem", "Fire")));
        assertEquals("+1 Energy (6/10)", plain(cm.getMessageNoPrefix("energy.gained", "current", 6, "max", 10)));
        // A placeholder name with no value after it leaves its placeholder as written.
        assertEquals("[AlbeRex] Used {ability}!", plain(cm.getMessage("ability.used", "ability")));
        // A missing key still yields a message naming the key, not null.
        assertEquals("[AlbeRex] Missing message: gem.nope", plain(cm.getMessage("gem.nope")));
        assertEquals("Missing message: gem.nope", plain(cm.getMessageNoPrefix("gem.nope", "x", 1)));

        File file = new File(plugin.getDataFolder(), "messages.yml");
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        // "&6" and "&c" are colour codes, so plain text drops them.
        yml.set("prefix", "&6<Gems> ");
        yml.set("gem.no_gem", "&cNo gem, {player}.");
        yml.save(file);
        // A null sender runs the command as the console, which rereads messages.yml.
        act.command(null, "blissadmin reload");
        assertEquals("<Gems> No gem, Bob.", plain(cm.getMessage("gem.no_gem", "player", "Bob")));
    }

    @Test
    void dataLoadsFromThePersistentDataWhenTheFileIsGone() throws IOException {
        Player alice = joinWith("Alice", "FIRE");
        joinWith("Bob", "PUFF");
        // The kill leaves Alice at 6, one above the starting 5, so a restored 6 cannot come from
        // defaults.
        act.kill("Bob", "Alice");
        act.command("Alice", "bliss gamemode PHYSICAL");
        assertEquals(6, plugin.getPlayerData(alice).getEnergy());
        act.quit("Alice");
        File file = dataFile(alice);
        // With the file gone, the rejoin can only restore from the player's persistent data.
        assertTrue(file.delete());

        Player back = join("Alice");
        assertTrue(said(back).contains("Welcome back! Your Fire Gem is ready."), said(back));
        PlayerData data = plugin.getPlayerData(back);
        assertEquals(GemType.FIRE, data.getGemType());
        assertEquals(6, data.getEnergy());
        assertEquals(PlayerData.GemGamemode.PHYSICAL, data.getGamemode());
        // The rejoin writes the file again from the restored values.
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        assertEquals("FIRE", yml.getString("gem.type"));
        assertEquals(6, yml.getInt("energy"));
        assertEquals("PHYSICAL", yml.getString("gamemode"));
    }

    private File dataFile(Player player) {
        return new File(plugin.getDataFolder(), "playerdata/" + player.getUniqueId() + ".yml");
    }

    private static String plain(net.kyori.adventure.text.Component c) {
        return ComponentUtils.toPlainText(c);
    }
}
