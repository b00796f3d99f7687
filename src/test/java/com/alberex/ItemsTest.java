package com.alberex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alberex.data.GemTier;
import com.alberex.data.PlayerData;
import com.alberex.gems.GemType;
import com.alberex.utils.PDCUtils;
import io.papermc.paper.datacomponent.DataComponentTypes;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.junit.jupiter.api.Test;

class ItemsTest extends ServerTest {

    /** Gives a custom item through /blissadmin giveitem and right-clicks with it in the main hand. */
    private void use(String name, String item) {
        // A null sender runs this as the console. The click acts on the held slot, so it uses the
        // new item only when the item lands there, as it does once earlier items were used up.
        act.command(null, "blissadmin giveitem " + name + " " + item);
        act.click(name, false, null, false);
    }

    /** A player with no gem: gem assignment is set to choose, so joining gives none. */
    private Player joinWithoutGem(String name) throws Exception {
        // Choose mode gives no gem on joining; the menu is closed and messages are cleared so
        // checks see only what comes after.
        config("gem-assignment.mode", "choose");
        Player player = join(name);
        act.close(name);
        player.getReceived().clear();
        return player;
    }

    private void rightClickSlot(String name, int slot) {
        act.held(name, slot);
        act.click(name, false, null, false);
    }

    private static boolean holds(Player p, String itemType) {
        return Arrays.stream(p.getInventory().getContents()).filter(Objects::nonNull)
                .anyMatch(i -> itemType.equals(PDCUtils.getCustomItemType(i.getItemMeta())));
    }

    private List<ItemStack> dropped() {
        // Counts only item entities in the first world, where every test acts.
        return server.getWorlds().get(0).getEntitiesByClass(Item.class).stream().map(Item::getItemStack).toList();
    }

    private Recipe recipe(String id) {
        return server.getRecipes().stream().filter(r -> r.getKey().getKey().equals(id)).findFirst().orElse(null);
    }

    /** Stops the server and starts a new one on the same folder, as a restart does. */
    private void restart() {
        // Disabling saves player data; the new server rereads config and recipes from the same
        // folder.
        plugin.disable();
        startServer();
    }

    @Test
    void eachCustomItemDoesWhatItsLoreSays() throws Exception {
        Player bob = joinWithoutGem("Bob");
        // A shard used without a gem gives that gem at Tier I.
        use("Bob", "gem_shard_puff");
        PlayerData data = plugin.getPlayerData(bob);
        assertEquals(GemType.PUFF, data.getGemType());
        assertEquals(GemTier.APPRENTICE, data.getGemTier());
        use("Bob", "gem_upgrader");
        assertEquals(GemTier.ADEPT, data.getGemTier());
        use("Bob", "gem_polisher");
        assertEquals(GemTier.MASTER, data.getGemTier());
        // Energy is read after the tier items so the trader check can show it is kept.
        int energy = data.getEnergy();
        use("Bob", "gem_trader");
        assertNotEquals(GemType.PUFF, data.getGemType());
        assertEquals(GemTier.MASTER, data.getGemTier());
        assertEquals(energy, data.getEnergy());
        // Energy goes from e to e + 2 with the bottle, then to e + 3 and e + 4 with each shard.
        use("Bob", "energy_bottle_2");
        assertEquals(energy + 2, data.getEnergy());
        use("Bob", "reparation_shard");
        assertEquals(energy + 3, data.getEnergy());
        use("Bob", "withdraw_shard");
        assertEquals(energy + 4, data.getEnergy());
        // Every item that worked must be used up, not left in the inventory.
        for (String id : List.of("gem_shard_puff", "gem_upgrader", "gem_polisher", "gem_trader", "energy_bottle_2",
                "reparation_shard", "withdraw_shard")) {
            assertFalse(holds(bob, id), id + " was not used up");
        }
    }

    @Test
    void openingACraftingTableDiscoversTheRecipes() throws Exception {
        Player bob = joinWithoutGem("Bob");
        act.setblock(3, 64, 3, "CRAFTING_TABLE", null);
        NamespacedKey upgrader = new NamespacedKey(plugin, "upgrader");
        // Recipes are discovered only when a crafting table is opened, not on joining.
        assertFalse(bob.hasDiscoveredRecipe(upgrader));
        act.click("Bob", false, new int[] {3, 64, 3}, false);
        assertTrue(bob.hasDiscoveredRecipe(upgrader));
        assertTrue(bob.hasDiscoveredRecipe(new NamespacedKey(plugin, "energy_bottle_large")));
    }

    @Test
    void pedestalIsPlacedRepairsADamagedGemAndIsBroken() throws Exception {
        Player alice = joinWith("Alice", "fire");
        join("Bob");
        // Dying to Bob costs one energy, 5 to 4.
        act.kill("Alice", "Bob");
        act.respawn("Alice");
        PlayerData data = plugin.getPlayerData(alice);
        assertEquals(4, data.getEnergy());
        act.command(null, "blissadmin giveitem Alice reparation_pedestal");
        act.place("Alice", 2, 64, 2);
        // The pedestal appears two ticks later as a barrier block with one armor stand.
        act.waitTicks(2);
        assertEquals(Material.BARRIER, server.getWorlds().get(0).getBlockAt(2, 64, 2).getType());
        assertEquals(1, server.getWorlds().get(0).getEntitiesByClass(ArmorStand.class).size());
        // Five diamonds repair the gem from 4 to 9 energy and are all taken.
        act.give("Alice", "DIAMOND", 5);
        act.click("Alice", false, new int[] {2, 64, 2}, false);
        assertEquals(9, data.getEnergy());
        assertFalse(alice.getInventory().containsAtLeast(new ItemStack(Material.DIAMOND), 1));
        assertTrue(said(alice).contains("Your gem has been repaired!"));
        // Breaking removes the barrier and the stand and drops the pedestal as an item.
        act.breakBlock("Alice", 2, 64, 2);
        assertEquals(Material.AIR, server.getWorlds().get(0).getBlockAt(2, 64, 2).getType());
        assertTrue(server.getWorlds().get(0).getEntitiesByClass(ArmorStand.class).isEmpty());
        assertTrue(dropped().stream().anyMatch(i -> "reparation_pedestal".equals(PDCUtils.getCustomItemType(i.getItemMeta()))));
    }

    @Test
    void physicalGemOnDeathIsKeptDroppedOrDestroyed() throws Exception {
        // Each pass joins a new player named after the behavior. The extra Puff gem is not theirs
        // and always drops, so the ground holds 2 gems for "drop" and 1 otherwise.
        for (String behavior : List.of("keep", "drop", "destroy")) {
            config("gamemode.physical.death-behavior", behavior);
            Player p = joinWith(behavior, "fire");
            act.command(behavior, "bliss gamemode PHYSICAL");
            assertTrue(Arrays.stream(p.getInventory().getContents()).anyMatch(PDCUtils::isPhysicalGem), behavior);
            p.getInventory().addItem(plugin.getItemManager().createPhysicalGemItem(GemType.PUFF)); // not theirs: drops
            act.kill(behavior, null);
            act.respawn(behavior);
            act.waitTicks(2);
            boolean kept = Arrays.stream(p.getInventory().getContents()).anyMatch(PDCUtils::isPhysicalGem);
            long onGround = dropped().stream().filter(PDCUtils::isPhysicalGem).count();
            assertEquals(behavior.equals("keep"), kept, behavior);
            assertEquals(behavior.equals("drop") ? 2 : 1, onGround, behavior);
            // Removes dropped items so the next pass counts only its own.
            server.getWorlds().get(0).getEntitiesByClass(Item.class).forEach(Item::remove);
        }
    }

    @Test
    void placingAndBreakingThatAnotherPluginCancelsMakeNoPedestalAndNoFortune() {
        // Another plugin's protection, cancelling at HIGHEST and NORMAL, before AlbeRex's MONITOR handlers.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.HIGHEST)
            public void place(BlockPlaceEvent event) { event.setCancelled(true); }
            @EventHandler
            public void breakBlock(BlockBreakEvent event) { event.setCancelled(true); }
        }, plugin);
        Player alice = joinWith("Alice", "wealth");
        act.command(null, "blissadmin giveitem Alice reparation_pedestal");
        act.place("Alice", 2, 64, 2);
        act.waitTicks(2);
        assertEquals(Material.AIR, server.getWorlds().get(0).getBlockAt(2, 64, 2).getType());
        assertTrue(server.getWorlds().get(0).getEntitiesByClass(ArmorStand.class).isEmpty());
        act.setblock(5, 64, 5, "STONE", null);
        // The cancelled break leaves the stone in place; all 100 attempts must drop nothing and
        // trigger no Fortune.
        for (int i = 0; i < 100; i++) act.breakBlock("Alice", 5, 64, 5);
        assertTrue(dropped().isEmpty(), () -> dropped().toString());
        assertFalse(said(alice).contains("Fortune!"), () -> said(alice));
    }

    @Test
    void wealthPassivesFortuneGreedMiserAndLockedItems() {
        Player alice = joinWith("Alice", "wealth");
        act.give("Alice", "DIAMOND_PICKAXE", 1);
        // After 100 breaks, Fortune must give more than 100 stone, and Miser must leave damage
        // between 1 and 99.
        int breaks = 100;
        for (int i = 0; i < breaks; i++) {
            act.setblock(5, 64, 5, "STONE", null);
            act.breakBlock("Alice", 5, 64, 5);
        }
        int stones = dropped().stream().filter(i -> i.getType() == Material.STONE).mapToInt(ItemStack::getAmount).sum();
        assertTrue(stones > breaks, "fortune gave no extra drops: " + stones);
        assertTrue(said(alice).contains("Fortune! Drops x2"));
        int damage = alice.getInventory().getItemInMainHand().getData(DataComponentTypes.DAMAGE);
        assertTrue(damage > 0 && damage < breaks, "Miser spared no durability: " + damage);
        act.xp("Alice", 100);
        // 100 experience given ends as 110 in total, 10 extra from the Wealth gem.
        assertEquals(110, alice.getTotalExperience());
        act.click("Alice", true, null, false); // locks the held pickaxe
        act.kill("Alice", null);
        act.respawn("Alice");
        // Locked items come back a few ticks after respawning, so wait before checking.
        act.waitTicks(6);
        assertEquals(Material.DIAMOND_PICKAXE, alice.getInventory().getItem(0).getType());
        assertTrue(dropped().stream().noneMatch(i -> i.getType() == Material.DIAMOND_PICKAXE));
        assertTrue(said(alice).contains("1 locked items were kept."));
    }

    @Test
    void autoSaveWritesChangedDataAtItsInterval() throws Exception {
        // The save interval is read at startup, hence the restart.
        config("settings.save-interval", 1);
        restart();
        Player alice = joinWith("Alice", "fire");
        File file = new File(plugin.getDataFolder(), "playerdata/" + alice.getUniqueId() + ".yml");
        use("Alice", "energy_bottle_1");
        // The used bottle raised energy to 6, but the file keeps 5 until the auto-save runs within
        // the next 20 ticks.
        assertEquals(5, YamlConfiguration.loadConfiguration(file).getInt("energy"));
        act.waitTicks(20);
        assertEquals(6, YamlConfiguration.loadConfiguration(file).getInt("energy"));
    }

    @Test
    void virtualPocketKeepsItemsAndLocksAcrossClosingAndRejoining() {
        joinWith("Alice", "wealth");
        act.give("Alice", "DIAMOND", 3);
        act.give("Alice", "GOLD_INGOT", 1);
        act.click("Alice", false, null, false);
        act.guiclick("Alice", 81); // hotbar slot 0 (diamonds) onto the cursor
        act.guiclick("Alice", 9); // into the pocket's first storage slot
        act.guiclick("Alice", 0); // edit mode on
        act.guiclick("Alice", 82); // locks hotbar slot 1 (gold)
        act.close("Alice");
        act.quit("Alice");
        join("Alice");
        pause();
        act.click("Alice", false, null, false);
        String gui = act.gui("Alice");
        assertTrue(gui.contains("9: DIAMOND x3"), gui);
        assertTrue(gui.contains("LOCKED - Slot 1"), gui);
    }

    @Test
    void aPocketCutByALowerTierGivesBackWhatNoLongerFits() {
        Player alice = joinWith("Alice", "wealth");
        plugin.getGemManager().giveGem(alice, GemType.WEALTH, GemTier.ADEPT);
        act.give("Alice", "DIAMOND", 2);
        act.click("Alice", false, null, false);
        act.guiclick("Alice", 81); // hotbar slot 0 onto the cursor
        act.guiclick("Alice", 18); // into pocket slot 9, a Tier II slot
        act.close("Alice");
        act.command(null, "blissadmin give Alice wealth"); // a new Tier I gem loads the saved pocket
        assertTrue(alice.getInventory().containsAtLeast(new ItemStack(Material.DIAMOND), 2), act.inv("Alice"));

        plugin.getGemManager().giveGem(alice, GemType.WEALTH, GemTier.ADEPT);
        act.give("Alice", "EMERALD", 2);
        pause();
        act.click("Alice", false, null, false);
        act.guiclick("Alice", 82); // hotbar slot 1
        act.guiclick("Alice", 18);
        act.close("Alice");
        plugin.getPlayerData(alice).setGemTier(GemTier.APPRENTICE); // the tier drops under the running gem
        pause();
        act.click("Alice", false, null, false);
        assertTrue(alice.getInventory().containsAtLeast(new ItemStack(Material.EMERALD), 2), act.inv("Alice"));
    }

    @Test
    void aLockedSlotKeepsOnlyItsOwnStackOnDeath() {
        Player alice = joinWith("Alice", "wealth");
        act.give("Alice", "DIAMOND", 64);
        act.give("Alice", "DIAMOND", 5); // a like stack in hotbar slot 1
        act.click("Alice", false, null, false);
        act.guiclick("Alice", 0); // edit mode on
        act.guiclick("Alice", 82); // locks hotbar slot 1
        act.close("Alice");
        act.kill("Alice", null);
        act.respawn("Alice");
        act.waitTicks(6);
        assertTrue(alice.getInventory().containsAtLeast(new ItemStack(Material.DIAMOND), 5), act.inv("Alice"));
        // Only the unlocked stack of 64 drops; the locked slot keeps its own 5.
        assertEquals(64, dropped().stream().filter(i -> i.getType() == Material.DIAMOND).mapToInt(ItemStack::getAmount).sum());
    }

    @Test
    void midasTurnsADropToGoldOnce() {
        Player alice = joinWith("Alice", "wealth");
        plugin.getGemManager().giveGem(alice, GemType.WEALTH, GemTier.MASTER);
        server.getWorlds().get(0).dropItem(alice.getLocation(), new ItemStack(Material.COBBLESTONE, 64));
        act.sneak("Alice", true);
        act.click("Alice", true, null, false); // Midas Touch, a pass every 10 ticks
        act.waitTicks(40);
        // The 64 cobblestone end as a single stack of 7 gold ingots; later passes must not convert
        // it again.
        assertEquals("[GOLD_INGOT x 7]", dropped().stream().map(i -> i.getType() + " x " + i.getAmount()).toList().toString());
    }

    @Test
    void itemsRefuseWithoutAGemOrAtTheWrongTierAndAreKept() throws Exception {
        Player bob = joinWithoutGem("Bob");
        // The four items fill hotbar slots 0 to 3 in this order, which rightClickSlot relies on.
        for (String id : List.of("gem_upgrader", "gem_polisher", "gem_shard_fire", "gem_shard_puff")) {
            act.command(null, "blissadmin giveitem Bob " + id);
        }
        // Slot 0 holds the upgrader, which is refused while Bob has no gem.
        act.click("Bob", false, null, false);
        assertTrue(said(bob).contains("You don't have a gem!"));
        rightClickSlot("Bob", 2);
        PlayerData data = plugin.getPlayerData(bob);
        assertEquals(GemType.FIRE, data.getGemType());
        rightClickSlot("Bob", 1);
        assertTrue(said(bob).contains("The Gem Polisher only works on a Tier II gem."));
        assertEquals(GemTier.APPRENTICE, data.getGemTier());
        // A second shard is refused once a gem is held.
        rightClickSlot("Bob", 3);
        assertTrue(said(bob).contains("You already have a gem!"));
        assertEquals(GemType.FIRE, data.getGemType());
        rightClickSlot("Bob", 0);
        assertEquals(GemTier.ADEPT, data.getGemTier());
        // A fresh upgrader on a Tier II gem is refused and the tier stays.
        use("Bob", "gem_upgrader");
        assertTrue(said(bob).contains("The Gem Upgrader only works on a Tier I gem."));
        assertEquals(GemTier.ADEPT, data.getGemTier());
        // Refused items must stay in the inventory.
        for (String id : List.of("gem_upgrader", "gem_polisher", "gem_shard_puff")) assertTrue(holds(bob, id), id);
    }

    @Test
    void recipesAreReadShapedShapelessAndWithCustomIngredients() throws Exception {
        ShapedRecipe upgrader = (ShapedRecipe) recipe("upgrader");
        assertEquals(List.of(" D ", "DAD", " D "), List.of(upgrader.getShape()));
        assertEquals("{D=DIAMOND, A=AMETHYST_SHARD}", upgrader.getChoiceMap().toString());
        assertEquals("gem_upgrader", PDCUtils.getCustomItemType(upgrader.getResult().getItemMeta()));
        ShapelessRecipe shard = (ShapelessRecipe) recipe("reparation_shard");
        assertEquals("[PRISMARINE_SHARD, DIAMOND, DIAMOND, GOLD_INGOT]", shard.getChoiceList().toString());

        File file = new File(plugin.getDataFolder(), "recipes.yml");
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        // A "custom:" ingredient names a custom item, and "3xDIAMOND" stands for three diamonds,
        // so the shapeless list grows to 1 + 3 = 4 choices.
        yml.set("upgrader.ingredients.A", "custom:withdraw_shard");
        yml.set("reparation_shard.ingredients_list", List.of("custom:energy_bottle_small", "3xDIAMOND"));
        yml.set("trader.enabled", false);
        yml.set("polisher.result.amount", 2);
        yml.save(file);
        // Recipes are read at startup, so the edits take effect only after a restart.
        restart();
        assertNull(recipe("trader"));
        assertEquals(2, recipe("polisher").getResult().getAmount());
        Player alice = join("Alice");
        act.command(null, "blissadmin giveitem Alice withdraw_shard");
        act.command(null, "blissadmin giveitem Alice energy_bottle_1");
        RecipeChoice a = ((ShapedRecipe) recipe("upgrader")).getChoiceMap().get('A');
        // Slot 0 holds the withdraw shard and slot 1 the energy bottle, in the order they were
        // given.
        assertTrue(a.test(alice.getInventory().getItem(0)));
        assertFalse(a.test(new ItemStack(Material.ECHO_SHARD)));
        List<RecipeChoice> choices = ((ShapelessRecipe) recipe("reparation_shard")).getChoiceList();
        assertEquals(4, choices.size());
        assertTrue(choices.get(0).test(alice.getInventory().getItem(1)));
        assertEquals("[DIAMOND, DIAMOND, DIAMOND]", choices.subList(1, 4).toString());
    }
}
