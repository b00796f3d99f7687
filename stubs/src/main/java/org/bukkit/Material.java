// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit;

import java.util.Locale;
import org.bukkit.block.data.BlockData;

public enum Material {
    // kind: i = item only, s = solid block (and item), p = non-solid block with an item form,
    // f = non-solid block without an item form, c = solid block without an item form, a = air
    AIR('a'), AMETHYST_SHARD('i'), ANCIENT_DEBRIS('s'), ARROW('i'), BARRIER('s'), BLACK_STAINED_GLASS_PANE('s'),
    BLAZE_POWDER('i'), BLAZE_ROD('i'), BUBBLE_COLUMN('f'), CAULDRON('s'), CHEST('s'), COAL('i'), COBBLESTONE('s'),
    COPPER_BLOCK('s'), COPPER_INGOT('i'), CRAFTING_TABLE('s'), CUT_COPPER('s'), DIAMOND('i'), DIAMOND_BLOCK('s'), DIAMOND_PICKAXE('i', 1, 1561),
    DIRT('s'), ECHO_SHARD('i'), EMERALD('i'), EMERALD_BLOCK('s'), ENDER_EYE('i'), ENDER_PEARL('i', 16),
    EXPOSED_COPPER('s'), EXPOSED_CUT_COPPER('s'), FEATHER('i'), FIRE('f'), GLASS_BOTTLE('i'),
    GLISTERING_MELON_SLICE('i'), GLOWSTONE_DUST('i'), GOLD_INGOT('i'), GOLD_NUGGET('i'), GRAVEL('s'), GRAY_DYE('i'),
    GRAY_STAINED_GLASS_PANE('s'), HEART_OF_THE_SEA('i'), IRON_BARS('s'), IRON_BLOCK('s'), IRON_INGOT('i'),
    KELP('p'), KELP_PLANT('f'), LAPIS_LAZULI('i'), LAVA('f'), LIGHTNING_ROD('s'), LIME_CONCRETE('s'), LIME_DYE('i'),
    LIME_STAINED_GLASS_PANE('s'), LODESTONE('s'), NETHERITE_INGOT('i'), NETHERITE_SCRAP('i'), NETHER_GOLD_ORE('s'),
    NETHER_STAR('i'), OBSIDIAN('s'), ORANGE_STAINED_GLASS_PANE('s'), OXIDIZED_COPPER('s'), OXIDIZED_CUT_COPPER('s'),
    PAPER('i'), PRISMARINE_SHARD('i'), PURPLE_STAINED_GLASS_PANE('s'), REDSTONE('i'), REDSTONE_BLOCK('s'),
    RED_CONCRETE('s'), RED_STAINED_GLASS_PANE('s'), SAND('s'), SEAGRASS('p'), STONE('s'), SUGAR('i'),
    TALL_SEAGRASS('f'), WATER('f'), WATER_CAULDRON('c'), WAXED_COPPER_BLOCK('s'), WAXED_EXPOSED_COPPER('s'),
    WAXED_OXIDIZED_COPPER('s'), WAXED_WEATHERED_COPPER('s'), WEATHERED_COPPER('s'), WEATHERED_CUT_COPPER('s'),
    YELLOW_STAINED_GLASS_PANE('s');

    private final char kind;
    private final int maxStack;
    private final short maxDurability;

    Material(char kind) {
        this(kind, 64);
    }

    Material(char kind, int maxStack) {
        this(kind, maxStack, 0);
    }

    Material(char kind, int maxStack, int maxDurability) {
        this.kind = kind;
        this.maxStack = maxStack;
        this.maxDurability = (short) maxDurability;
    }

    /** Uses a tool can take before it breaks; 0 for items that take no damage. */
    public short getMaxDurability() {
        return maxDurability;
    }

    public boolean isAir() {
        return kind == 'a';
    }

    public boolean isBlock() {
        return kind != 'i';
    }

    public boolean isSolid() {
        return kind == 's' || kind == 'c';
    }

    public boolean isItem() {
        return kind == 'i' || kind == 's' || kind == 'p';
    }

    public BlockData createBlockData() {
        if (!isBlock()) {
            throw new IllegalArgumentException("Cannot create BlockData for non-block " + this);
        }
        return new BlockData(this);
    }

    public int getMaxStackSize() {
        return maxStack;
    }

    public static Material matchMaterial(String name) {
        // A null name gives null in this stub, unlike Bukkit, which rejects null with
        // IllegalArgumentException.
        if (name == null) {
            return null;
        }
        // Trims and lowercases before the prefix test, so " MINECRAFT:stone " resolves here, while
        // Bukkit neither trims nor strips an upper-case prefix.
        String n = name.trim().toLowerCase(Locale.ROOT);
        if (n.startsWith(NamespacedKey.MINECRAFT + ":")) {
            n = n.substring(NamespacedKey.MINECRAFT.length() + 1);
        }
        // Hyphens become underscores here, whereas Bukkit deletes hyphens and any other non-word
        // character, so "diamond-block" matches here but not there.
        n = n.replaceAll("\\s+", "_").replace('-', '_').toUpperCase(Locale.ROOT);
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
