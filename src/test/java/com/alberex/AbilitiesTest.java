/*
 * Integration tests that drive a simulated server through the Actions helper act: each test joins
 * players with a gem, then clicks, sneaks, runs commands, deals damage or teleports, waits ticks,
 * and checks potion effects, health, energy, inventory or chat lines. The helper gem() joins and
 * deops a player so that cooldowns and energy apply, and click() turns a short script such as "R
 * sR ~ L" into pauses, sneaks and clicks. The parameterized cast test takes its gems, scripts,
 * mobs and expected effects from casts(). Config changes are made before the player joins.
 */
package com.alberex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import com.alberex.data.GemTier;
import com.alberex.gems.GemType;
import com.alberex.gems.impl.FluxGem;
import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;
import standin.Actions;

/** Issue 6 jobs 9-13, 18 and 20: abilities cast by clicks, toggles, passives, energy and disabled worlds. */
class AbilitiesTest extends ServerTest {

    /** The visible effect a cast leaves on the caster, the mob spawned in front of it, or its inventory. */
    interface Effect {
        /**
         * May act before judging, as the life row does by dealing damage and waiting two ticks;
         * returns true once the effect is visible.
         */
        boolean seen(Actions act, Player caster, LivingEntity mob);
    }

    /** Per gem (legacy clicks, tier I): the clicks that cast a tier-1 ability, the mob in front, the effect. */
    static Stream<Arguments> casts() {
        // Each row holds the gem name, a click script read by click(), the mob type spawned in
        // front of the caster, and the Effect that proves the cast.
        return Stream.of(
                arguments("astra", "R", "ZOMBIE", (Effect) (a, p, mob) -> p.hasPotionEffect(PotionEffectType.INVISIBILITY)),
                arguments("fire", "sL", "SQUID", (Effect) (a, p, mob) -> mob.getHealth() < 20 && mob.getFireTicks() > 0),
                arguments("flux", "R sR ~ L", "ZOMBIE", (Effect) (a, p, mob) -> mob.getHealth() < 20), // Flux Beam at eye level
                arguments("life", "sR", "ZOMBIE", (Effect) (a, p, mob) -> {
                    a.damage(p.getName(), "MAGIC", 6); // Heart Lock puts the health back on the next ticks
                    a.waitTicks(2);
                    return p.getHealth() == 20;
                }),
                arguments("puff", "sR", "ZOMBIE", (Effect) (a, p, mob) -> p.getVelocity().getZ() > 1), // Cloud Dash
                arguments("speed", "L", "ZOMBIE", (Effect) (a, p, mob) -> mob.getHealth() < 20), // Lightning Strike
                arguments("strength", "sL", "ZOMBIE", (Effect) (a, p, mob) -> mob.hasPotionEffect(PotionEffectType.WEAKNESS)),
                arguments("wealth", "L", "ZOMBIE", (Effect) (a, p, mob) -> a.inv(p.getName()).contains("LOCKED")));
    }

    /**
     * The display name shows the gem and its script, for example "flux: R sR ~ L".
     */
    @ParameterizedTest(name = "{0}: {1}")
    @MethodSource("casts")
    void eachGemCastsAnAbilityByTheClickItBindsItTo(String gem, String clicks, String mobType, Effect effect) {
        Player alice = gem("Alice", gem);
        // Gives each caster a diamond; the wealth row then checks act.inv for LOCKED.
        act.give("Alice", "DIAMOND", 1);
        LivingEntity mob = act.spawn(mobType, "Alice");
        click("Alice", clicks);
        // Eleven ticks give delayed effects time to land; on failure the message dumps the
        // caster's chat, status and nearby entities.
        act.waitTicks(11);
        assertTrue(effect.seen(act, alice, mob), () -> said(alice) + "\n" + act.status("Alice") + "\n" + act.entities());
    }

    @Test
    void clickModeCastsTheBoundAbilityWithTheGemInHand() {
        Player alice = gem("Alice", "speed");
        act.command("Alice", "bliss gamemode CLICK_MODE");
        // Slot 1 holds no gem and slot 0 does, so the first right click must do nothing and the
        // second must cast.
        act.held("Alice", 1);
        click("Alice", "R");
        assertFalse(alice.hasPotionEffect(PotionEffectType.JUMP_BOOST), "no gem in hand, no cast");
        act.held("Alice", 0);
        click("Alice", "R");
        // RIGHT_CLICK is bound to ability 2, Speed Boost; legacy mode would have dashed instead.
        assertTrue(alice.hasPotionEffect(PotionEffectType.JUMP_BOOST), () -> said(alice));
        // Z still at 0.5 shows that no dash moved the player.
        assertEquals(0.5, alice.getLocation().getZ());
    }

    @Test
    void clickModeChargeOutlastsTheOffhandCopyOfItsRightClick() {
        Player carol = gem("Carol", "flux");
        act.command("Carol", "bliss gamemode CLICK_MODE");
        act.setblock(0, 64, 3, "STONE", null);
        // Both events hit the same block; the second is flagged as the offhand's copy, and
        // charging must still be on after it, so the copy does not cancel the charge.
        act.click("Carol", false, new int[] {0, 64, 3}, false); // Flux Beam starts charging
        act.click("Carol", false, new int[] {0, 64, 3}, true); // the same click as the offhand's event
        assertTrue(((FluxGem) plugin.getActiveGem(carol)).isCharging(), () -> said(carol));
    }

    @Test
    void shiftDropTogglesAbilitiesOffAndOn() throws IOException {
        config("controls.ability-toggle-keybind", true);
        Player alice = gem("Alice", "astra");
        act.give("Alice", "DIAMOND", 1);
        shiftDrop("Alice");
        click("Alice", "R");
        assertFalse(alice.hasPotionEffect(PotionEffectType.INVISIBILITY));
        assertTrue(said(alice).contains("Abilities DISABLED"), () -> said(alice));
        // Two pauses keep the second toggle apart from the first.
        pause();
        pause();
        shiftDrop("Alice");
        click("Alice", "R");
        assertTrue(alice.hasPotionEffect(PotionEffectType.INVISIBILITY));
        assertTrue(said(alice).contains("Abilities ENABLED"), () -> said(alice));
        // The drop that toggles abilities is cancelled, so the diamond stays in the main hand.
        assertEquals(Material.DIAMOND, alice.getInventory().getItemInMainHand().getType(), "the drop was cancelled");
    }

    @Test
    void passivesRunOnTicks() {
        Player alice = gem("Alice", "astra");
        act.sneak("Alice", true);
        assertFalse(alice.hasPotionEffect(PotionEffectType.INVISIBILITY));
        // The cloak appears only after one tick passes, which shows the passive runs from the tick
        // loop and not from the sneak event.
        act.waitTicks(1);
        assertTrue(alice.hasPotionEffect(PotionEffectType.INVISIBILITY), "Astra's shadow cloak while sneaking");
        LivingEntity zombie = act.spawn("ZOMBIE", "Alice"); // faces away from Alice
        act.hit("Alice", zombie.toString(), 10);
        // A 10 hit alone would leave the zombie at 10 of 20; 4 means 16 damage in all from that
        // single hit.
        assertEquals(4, zombie.getHealth(), 1e-9, "the backstab passive applies once a hit");
    }

    @Test
    void pvpKillsMoveEnergyAndZeroBreaksTheGem() {
        Player alice = gem("Alice", "strength");
        Player bob = gem("Bob", "astra");
        act.kill("Bob", "Alice");
        // One kill moves one point of energy: killer 6, victim 4.
        assertEquals(6, plugin.getPlayerData(alice).getEnergy());
        assertEquals(4, plugin.getPlayerData(bob).getEnergy());
        // Four more kills, with a respawn before each, take the victim from 4 to 0.
        for (int i = 0; i < 4; i++) {
            act.respawn("Bob");
            act.kill("Bob", "Alice");
        }
        act.respawn("Bob");
        assertEquals(0, plugin.getPlayerData(bob).getEnergy());
        assertTrue(said(bob).contains("Your gem has BROKEN"), () -> said(bob));
        // Clears the received messages so the checks below only see what the failed casts said.
        bob.getReceived().clear();
        click("Bob", "R");
        act.command("Bob", "bliss use Invisibility");
        assertFalse(bob.hasPotionEffect(PotionEffectType.INVISIBILITY));
        assertTrue(said(bob).contains("Your gem is BROKEN"), () -> said(bob));
        assertTrue(said(bob).contains("doesn't have enough energy"), () -> said(bob));
    }

    @Test
    void aDisabledWorldBlocksAbilitiesUntilLeft() throws IOException {
        config("disabled_worlds", List.of("arena"));
        Player alice = gem("Alice", "astra");
        act.world("Alice", "arena");
        click("Alice", "R");
        assertFalse(alice.hasPotionEffect(PotionEffectType.INVISIBILITY));
        assertTrue(said(alice).contains("abilities are DISABLED in this world"), () -> said(alice));
        act.world("Alice", "world");
        click("Alice", "R");
        assertTrue(alice.hasPotionEffect(PotionEffectType.INVISIBILITY));
        assertTrue(said(alice).contains("abilities are now ACTIVE"), () -> said(alice));
    }

    @Test
    void puffIgnoresFallDamageAndFluxIgnoresSlowness() {
        Player puff = gem("Alice", "puff");
        act.damage("Alice", "FALL", 10);
        assertEquals(20, puff.getHealth());
        assertTrue(said(puff).contains("softened the fall"), () -> said(puff));
        // Moved to x 30 so the strike around the next player cannot reach the puff player.
        act.tp("Alice", 30, 64, 0.5, 0f, 0f); // out of the strike below
        Player flux = gem("Bob", "flux");
        gem("Carol", "speed");
        act.tp("Bob", 0.5, 64, 5.5, 0f, 0f);
        LivingEntity zombie = act.spawn("ZOMBIE", "Bob");
        // The zombie spawned in front of the flux player is the target, so both stand in the
        // strike's area; the flux player is hurt but not slowed.
        click("Carol", "L"); // Lightning Strike hurts and slows what stands around its target
        act.waitTicks(11);
        assertTrue(zombie.hasPotionEffect(PotionEffectType.SLOWNESS), act::entities);
        assertTrue(flux.getHealth() < 20, "Bob was struck too");
        assertFalse(flux.hasPotionEffect(PotionEffectType.SLOWNESS));
    }

    @Test
    void wrongTierAndCooldownStopACast() {
        Player alice = gem("Alice", "strength");
        act.spawn("ZOMBIE", "Alice");
        // Both the click and the command are refused, hence two "requires Tier 3" lines.
        click("Alice", "sR"); // Iron Skin is tier III
        act.command("Alice", "bliss use Iron Skin");
        assertFalse(alice.hasPotionEffect(PotionEffectType.RESISTANCE));
        assertEquals(2, lines(alice).stream().filter(l -> l.contains("requires Tier 3")).count(), () -> said(alice));
        // click() never releases sneak, so it is released here to make the next R a plain right
        // click.
        act.sneak("Alice", false);
        click("Alice", "R"); // Power Strike is tier II
        // No "Power Strike" text means the refusal came before any cast.
        assertTrue(said(alice).contains("requires Tier 2") && !said(alice).contains("Power Strike"), () -> said(alice));
        click("Alice", "sL sL"); // Nullify, then again while it cools down
        // Only one Nullify! line: the second sneak-left click hit the cooldown.
        assertEquals(1, lines(alice).stream().filter(l -> l.contains("Nullify!")).count(), () -> said(alice));
        assertTrue(said(alice).contains("on cooldown for"), () -> said(alice));

        Player bob = gem("Bob", "life");
        act.command(null, "blissadmin giveitem Bob gem_upgrader");
        // The first right click uses the upgrader, raising the gem to tier II before Regeneration
        // Burst is cast.
        click("Bob", "R sL"); // the upgrader, then Regeneration Burst at tier II
        act.command("Bob", "bliss info");
        assertTrue(lines(bob).stream().anyMatch(l -> l.matches(" - Regeneration Burst .* [0-9.]+s cooldown")), () -> said(bob));
    }

    @ParameterizedTest
    @ValueSource(strings = {"fire", "flux", "strength"})
    void aChargeShownOnTheActionBarLeavesTheXpAlone(String gem) throws IOException {
        // The charge goes to the action bar with save-xp off, so nothing may touch the experience
        // bar.
        config("charge-display.type", "ACTION_BAR", "charge-display.save-xp", false);
        Player alice = gem("Alice", gem);
        act.command(null, "blissadmin giveitem Alice gem_upgrader");
        LivingEntity zombie = act.spawn("ZOMBIE", "Alice");
        click("Alice", "R"); // the upgrader: Power Strike is tier II
        // 30 points of experience give level 3, the level the final check expects.
        act.xp("Alice", 30);
        click("Alice", "R");
        // The zombie's 3-damage hit interrupts the charge begun by the right click above.
        act.hit(zombie.toString(), "Alice", 3); // interrupts the charge
        click("Alice", "R L"); // Fire and Flux release a charge
        assertEquals(3, alice.getLevel(), () -> said(alice));
    }

    @Test
    void aGemLeftWhileNotChargingKeepsTheXp() throws IOException {
        config("charge-display.type", "XP_BAR");
        Player alice = gem("Alice", "flux");
        act.xp("Alice", 30);
        // Switching from flux to fire while no charge runs must leave the level at 3.
        act.command(null, "blissadmin give Alice fire");
        assertEquals(3, alice.getLevel());
    }

    @Test
    void aChargedFireballFliesAtMostOneAndAHalfBlocksATick() {
        Player alice = gem("Alice", "fire");
        // R starts the charge, ~ holds it, L releases the fireball.
        click("Alice", "R ~ L");
        assertTrue(alice.getWorld().getEntities().stream()
                .anyMatch(e -> e instanceof Fireball && e.getVelocity().length() <= 1.5), act::entities);
    }

    @Test
    void powerStrikeChargesOnceForTwoRightClicks() {
        Player alice = gem("Alice", "strength");
        act.command(null, "blissadmin giveitem Alice gem_upgrader");
        click("Alice", "R R R"); // the upgrader, then Power Strike and a right click while it charges
        // Waits less than a full charge, so a READY message would mean the extra right click made
        // the charge finish early.
        act.waitTicks(40); // a charge takes 60 ticks
        assertFalse(said(alice).contains("POWER STRIKE READY"), () -> said(alice));
    }

    @Test
    void fluxFlowStateLastsWhileMoving() {
        Player alice = gem("Alice", "flux");
        // Twenty teleports one block apart, five ticks each, keep the player moving for 100 ticks.
        for (int x = 1; x <= 20; x++) {
            act.tp("Alice", x, 64, 0.5, 0f, 0f);
            act.waitTicks(5);
        }
        assertTrue(alice.hasPotionEffect(PotionEffectType.SPEED), () -> act.status("Alice"));
    }

    @Test
    void maxMomentumKeepsItsSpeedWhileTheSprintGoesOn() {
        Player alice = gem("Alice", "speed");
        act.sprint("Alice", true);
        int best = -1;
        // One block per tick for 370 ticks while sprinting; the amplifier is only sampled after
        // tick 300, and best stays -1 if Speed is never seen there.
        for (int t = 1; t <= 370; t++) {
            act.tp("Alice", t + 0.5, 64, 0.5, null, null);
            act.waitTicks(1);
            PotionEffect speed = alice.getPotionEffect(PotionEffectType.SPEED);
            if (t > 300 && speed != null) best = Math.max(best, speed.getAmplifier());
        }
        assertEquals(5, best, "momentum V on Speed I, still there after the bonus that reached it ran out");
    }

    @Test
    void timeSlowEndsAndCoolsDownAfterAWorldChange() {
        Player alice = gem("Alice", "speed");
        // The master tier makes Time Slow castable.
        plugin.getGemManager().giveGem(alice, GemType.SPEED, GemTier.MASTER);
        act.spawn("ZOMBIE", "Alice");
        click("Alice", "sL"); // Time Slow
        act.waitTicks(5);
        // Changing world mid-effect must end Time Slow; after 110 more ticks the info command must
        // list its cooldown.
        act.world("Alice", "nether");
        act.waitTicks(110);
        act.command("Alice", "bliss info");
        assertTrue(lines(alice).stream().anyMatch(l -> l.matches(" - Time Slow .* [0-9.]+s cooldown")), () -> said(alice));
    }

    /** A non-op player with the given gem (ops bypass cooldowns and energy). */
    private Player gem(String name, String type) {
        Player player = joinWith(name, type);
        // Deopped because ops bypass cooldowns and energy.
        act.deop(name);
        return player;
    }

    /** Clicks in turn: L or R, with an s prefix while sneaking; ~ holds a charge for about a second. */
    private void click(String name, String clicks) {
        // Tokens are split on single spaces: L, R, sL, sR or ~.
        for (String c : clicks.split(" ")) {
            pause();
            if (c.equals("~")) {
                pause();
                pause();
                pause();
                continue;
            }
            // Sneak stays on after an s token, so later tokens in the same script click while
            // sneaking too.
            if (c.startsWith("s")) act.sneak(name, true);
            // A token ending in L is a left click, any other a right click; no target block, and
            // not the offhand's copy.
            act.click(name, c.endsWith("L"), null, false);
        }
    }

    private void shiftDrop(String name) {
        // Sneak, drop and unsneak in that order form the toggle keybind that the toggle test
        // enables.
        act.sneak(name, true);
        act.drop(name);
        act.sneak(name, false);
    }
}
