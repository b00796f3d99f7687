package com.alberex.utils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Location helpers for the gems. Every Location returned is a new object, so callers may change it.
 */
public final class LocationUtils {

    /** Heights tried by getSafeLocation, nearest first: a thick wall or deep pit gives no spot. */
    private static final int[] SAFE_OFFSETS = {0, 1, -1, 2, -2, 3};
    /** How far from the aim line an entity's middle may be and still count as targeted. */
    private static final double AIM_TOLERANCE = 1.0;

    private LocationUtils() {}

    /**
     * A spot near the location where feet and head are free: the location itself (as a copy) when
     * it already is, else the nearest free height above or below at block level; null if none.
     */
    @Nullable
    public static Location getSafeLocation(@Nullable Location loc) {
        if (loc == null || loc.getWorld() == null) return null;
        for (int dy : SAFE_OFFSETS) {
            // Cloned so the caller's location is never changed.
            Location candidate = loc.clone().add(0, dy, 0);
            // Both the feet block and the head block above must be free.
            if (isFree(candidate.getBlock()) && isFree(candidate.getBlock().getRelative(0, 1, 0))) {
                // At dy 0 the exact y is kept; other offsets snap to the block floor. For example,
                // y 64.7 with dy 1 gives 65.0.
                if (dy != 0) candidate.setY(candidate.getBlockY());
                return candidate;
            }
        }
        return null;
    }

    private static boolean isFree(@NotNull Block block) {
        // Lava has no collision and so counts as passable; it is ruled out by type.
        return block.isPassable() && block.getType() != Material.LAVA;
    }

    /** The centre of the top face of the block at the location. */
    @NotNull
    public static Location getBlockTop(@NotNull Location loc) {
        // For example, (10.3, 64.9, -2.2) lies in block (10, 64, -3) and gives (10.5, 65, -2.5).
        return loc.getBlock().getLocation().add(0.5, 1, 0.5);
    }

    /** The nearest living entity, other than the player, in the player's line of sight within range. */
    @Nullable
    public static LivingEntity getTargetEntity(@NotNull Player player, double range) {
        Location eye = player.getEyeLocation();
        // Normalized so the dot product below is a distance in blocks along the aim.
        Vector dir = eye.getDirection().normalize();
        LivingEntity best = null;
        // Starts at range so nothing beyond it counts, then drops to each hit so the nearest
        // entity wins.
        double bestAlong = range;
        // The search box is a cube; the along and off tests narrow it to the aim line.
        for (Entity entity : player.getWorld().getNearbyEntities(eye, range, range, range)) {
            if (!(entity instanceof LivingEntity living) || entity.equals(player)) continue;
            // Aim at the middle between feet and eyes.
            Vector middle = living.getLocation().toVector().add(living.getEyeLocation().toVector()).multiply(0.5);
            Vector toTarget = middle.subtract(eye.toVector());
            double along = toTarget.dot(dir);
            // Skips entities behind the eye (along < 0) and those farther than the best hit so
            // far.
            if (along < 0 || along > bestAlong) continue;
            // The perpendicular distance from the aim line.
            double off = toTarget.subtract(dir.clone().multiply(along)).length();
            // Line of sight is tested to the target's eyes, not to the aimed middle.
            if (off <= AIM_TOLERANCE && hasLineOfSight(player, living.getEyeLocation())) {
                best = living;
                bestAlong = along;
            }
        }
        return best;
    }

    @Nullable
    public static Block getTargetBlock(@NotNull Player player, double range) {
        RayTraceResult result = player.rayTraceBlocks(range);
        return result != null ? result.getHitBlock() : null;
    }

    /** True when no solid block stands between the player's eyes and the target. */
    public static boolean hasLineOfSight(@NotNull Player player, @NotNull Location target) {
        Location eye = player.getEyeLocation();
        // A target in another world, or with no world, is never in sight.
        if (target.getWorld() == null || !target.getWorld().equals(eye.getWorld())) return false;
        // Samples every quarter block along the line, starting at the eye.
        for (Location point : getLineLocations(eye, target, 0.25)) {
            if (!point.getBlock().isPassable()) return false;
        }
        return true;
    }

    /**
     * Living entities within the radius (a sphere), without the excluded player, measured to the
     * nearest point of the body between the feet and the entity's height.
     */
    @NotNull
    public static List<LivingEntity> getNearbyLivingEntities(@NotNull Location center, double radius,
                                                             @Nullable Player exclude) {
        List<LivingEntity> result = new ArrayList<>();
        // The centre must have a world.
        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, radius, radius)) {
            Location body = entity.getLocation();
            // Clamps the centre's y into the body's span. For example, a centre at y 70, feet at
            // 68 and height 1.95 measure at y 69.95, so a tall body whose feet lie outside the
            // sphere still counts.
            body.setY(Math.max(body.getY(), Math.min(center.getY(), body.getY() + entity.getHeight())));
            if (entity instanceof LivingEntity living && !entity.equals(exclude)
                    && body.distanceSquared(center) <= radius * radius) {
                result.add(living);
            }
        }
        return result;
    }

    /** Players within the radius, anyone standing at the centre included; the list may be changed. */
    @NotNull
    public static List<Player> getNearbyPlayers(@NotNull Location center, double radius) {
        List<Player> result = new ArrayList<>();
        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, radius, radius)) {
            // Measured to the feet, unlike getNearbyLivingEntities; a player exactly at the centre
            // is at distance 0 and included.
            if (entity instanceof Player p && p.getLocation().distanceSquared(center) <= radius * radius) {
                result.add(p);
            }
        }
        return result;
    }

    /** Points evenly spaced on a horizontal circle round the centre. */
    @NotNull
    public static List<Location> getCircleLocations(@NotNull Location center, double radius, int points) {
        List<Location> result = new ArrayList<>();
        for (int i = 0; i < points; i++) {
            // For example, radius 2 and 4 points give x,z offsets (2,0), (0,2), (-2,0), (0,-2); 0
            // points give an empty list.
            double angle = 2 * Math.PI * i / points;
            result.add(center.clone().add(radius * Math.cos(angle), 0, radius * Math.sin(angle)));
        }
        return result;
    }

    /** Points from start towards end, step apart, start included. */
    @NotNull
    public static List<Location> getLineLocations(@NotNull Location start, @NotNull Location end, double step) {
        List<Location> result = new ArrayList<>();
        Vector delta = end.toVector().subtract(start.toVector());
        double length = delta.length();
        // A zero step or zero length returns only the start, so the loop below cannot run forever.
        if (step <= 0 || length == 0) {
            result.add(start.clone());
            return result;
        }
        // Delta is scaled in place to one step. For example, length 1 with step 0.25 gives five
        // points, 0 through 1; when the length is not a multiple of step, the last point falls
        // short of end.
        Vector stepVector = delta.multiply(step / length);
        Location point = start.clone();
        for (double d = 0; d <= length; d += step) {
            result.add(point.clone());
            point.add(stepVector);
        }
        return result;
    }

    public static double getHorizontalDistance(@NotNull Location a, @NotNull Location b) {
        // Height difference is ignored.
        return Math.hypot(a.getX() - b.getX(), a.getZ() - b.getZ());
    }
}
