package com.alberex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class EnableTest extends ServerTest {

    @Test
    void enablingWritesDefaultsAndRegistersRecipesAndDisablingSaves() {
        for (String name : new String[] {"config.yml", "messages.yml", "cooldowns.yml", "recipes.yml"}) {
            assertTrue(new File(plugin.getDataFolder(), name).isFile(), name);
        }
        // Nine recipes come from the default recipes.yml; this count changes with the defaults.
        assertEquals(9, server.getRecipes().size());
        Player alice = join("Alice");
        File data = new File(plugin.getDataFolder(), "playerdata/" + alice.getUniqueId() + ".yml");
        // Deleting the file first shows that disabling writes player data back.
        data.delete();
        plugin.disable();
        assertTrue(data.isFile());
    }
}
