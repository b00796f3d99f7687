// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.block;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return world.getTypeAt(x, y, z); }
    public void setType(Material type) { world.setTypeAt(x, y, z, type); }
    /**
     * applyPhysics is ignored; Paper skips physics updates when it is false.
     */
    public void setType(Material type, boolean applyPhysics) { setType(type); }
    public BlockData getBlockData() { return new BlockData(getType()); }
    public boolean isEmpty() { return getType() == Material.AIR; }
    public boolean isSolid() { return getType().isSolid(); }
    public boolean isPassable() { return !getType().isSolid(); }
    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
    public Block getRelative(BlockFace face) { return getRelative(face, 1); }
    public Block getRelative(BlockFace face, int n) { return getRelative(face.getModX() * n, face.getModY() * n, face.getModZ() * n); }
    public Collection<ItemStack> getDrops() {
        List<ItemStack> drops = new ArrayList<>();
        Material type = getType();
        if (type.isItem()) drops.add(new ItemStack(type));
        return drops;
    }
    /**
     * The tool is ignored; Paper's drops depend on the tool used.
     */
    public Collection<ItemStack> getDrops(ItemStack tool) { return getDrops(); }

    @Override public boolean equals(Object o) { return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return Objects.hash(world.getName(), x, y, z); }
    @Override public String toString() { return "Block[" + world.getName() + " " + x + "," + y + "," + z + " " + getType() + "]"; }
}
