/*
 * Routes Bukkit damage, projectile, death, respawn, targeting and potion events to the player's
 * active gem and to the energy manager. Each handler first finds the relevant player, looks up
 * that player's active gem through the plugin, and returns early when the gem is missing or of the
 * wrong kind. Death and respawn share state through player metadata: locked Wealth items are
 * stored under a key on death and read back on respawn, so the respawn step relies on the death
 * step having run first. Energy penalties and kill rewards are decided on death from config
 * switches and each player's data.
 */
package com.alberex.listeners;

import com.alberex.AlbeRex;
import com.alberex.data.PlayerData;
import com.alberex.gems.Gem;
import com.alberex.gems.GemType;
import com.alberex.gems.impl.PuffGem;
import com.alberex.gems.impl.WealthGem;
import com.alberex.managers.ConfigManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Particle;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.NotNull;

/**
 * Handles entity-related events for gem abilities and energy.
 */
public class EntityListener implements Listener {

    /**
     * The only dependency; it supplies active gems, player data, config, the energy manager and
     * the scheduler used for delayed tasks.
     */
    private final AlbeRex plugin;

    public EntityListener(@NotNull AlbeRex plugin) {
        this.plugin = plugin;
    }

    // =========================================================================
    // Damage handling
    // =========================================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;

        Gem gem = plugin.getActiveGem(player);
        if (gem == null) return;

        // Puff — fall damage immunity
        if (event.getCause() == EntityDamageEvent.DamageCause.FALL
                && gem instanceof PuffGem puffGem) {
            // Cancelling at HIGH priority stops the fall damage from applying; the cloud particles
            // and the message appear only when the gem allows the cancel.
            if (puffGem.shouldCancelFallDamage()) {
                event.setCancelled(true);
                if (plugin.getConfigManager().areParticlesEnabled()) {
                    player.getWorld().spawnParticle(Particle.CLOUD,
                            player.getLocation(), 10, 0.3, 0.1, 0.3, 0.05);
                }
                player.sendMessage(plugin.getConfigManager().getMessage("puff.fall_immunity"));
            }
        }
    }

    /**
     * MONITOR with ignoreCancelled means this runs after the other handlers and only for hits that
     * were not cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();
        Entity damaged = event.getEntity();

        // Get the actual attacker (handles projectiles)
        Player attackerPlayer = null;
        if (damager instanceof Player p) {
            attackerPlayer = p;
        } else if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player p) {
            attackerPlayer = p;
        }

        // Notify attacker's gem of the hit
        if (attackerPlayer != null) {
            Gem gem = plugin.getActiveGem(attackerPlayer);
            // The attacker's gem is told only when the target is living, so hitting a non-living
            // entity such as an item frame does not trigger it.
            if (gem != null && damaged instanceof LivingEntity) {
                gem.handleHitEntity(event);
            }
        }

        // Notify defender's gem of damage received
        if (damaged instanceof Player defenderPlayer) {
            // One event can reach two gems; in PvP the attacker's gem is told first, then the
            // defender's.
            Gem gem = plugin.getActiveGem(defenderPlayer);
            if (gem != null) {
                gem.handleDamagedByEntity(event);
            }
        }
    }

    // =========================================================================
    // Projectile hit
    // =========================================================================

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onProjectileHit(ProjectileHitEvent event) {
        // Projectiles with no player shooter, such as those from dispensers or mobs, are ignored.
        if (!(event.getEntity().getShooter() instanceof Player player)) return;

        Gem gem = plugin.getActiveGem(player);
        if (gem != null) {
            gem.handleProjectileHit(event);
        }
    }

    // =========================================================================
    // Death handling
    // =========================================================================

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim   = event.getEntity();
        Player killer   = victim.getKiller();
        // PvP needs a player killer who is not the victim, so deaths from the environment and
        // self-kills count as non-PvP.
        boolean pvp     = killer != null && killer != victim;

        // Energy: death penalty on victim
        PlayerData victimData = plugin.getPlayerData(victim);
        ConfigManager cfg     = plugin.getConfigManager();

        if (cfg.isDeathPenaltyEnabled()) {
            // With only-on-PvP off, every death of a gem holder is penalized; with it on, only PvP
            // deaths are.
            boolean penalize = !cfg.deathPenaltyOnlyOnPvp() || pvp;
            if (penalize && victimData != null && victimData.hasGem()) {
                plugin.getEnergyManager().handleDeath(victim);
            }
        }

        // Energy: kill reward on killer
        if (cfg.isKillRewardEnabled() && pvp) {
            PlayerData killerData = plugin.getPlayerData(killer);
            if (killerData != null && killerData.hasGem()) {
                boolean requiresHasGem   = cfg.killRequiresVictimHasGem();
                boolean requiresNotBroken = cfg.killRequiresVictimNotBroken();
                // Each requirement passes when its switch is off; when it is on, missing victim
                // data fails it. For example, with not-broken required and a broken victim gem,
                // the reward is denied and the denial is logged.
                boolean gemCheck  = !requiresHasGem    || (victimData != null && victimData.hasGem());
                boolean brokenCheck = !requiresNotBroken || (victimData != null && !victimData.isBroken());

                if (gemCheck && brokenCheck) {
                    plugin.getEnergyManager().handleKill(killer);
                } else {
                    plugin.debug(killer.getName() + " kill reward denied — victim gem check failed");
                }
            }
        }

        // Wealth: handle item locking
        Gem victimGem = plugin.getActiveGem(victim);
        if (victimGem instanceof WealthGem wealthGem) {
            List<ItemStack> locked = wealthGem.getItemsToKeep();
            if (!locked.isEmpty()) {
                // Locked items are taken out of the drops so they are not both dropped on the
                // ground and given back on respawn. The metadata key must match the one read in
                // onPlayerRespawn.
                wealthGem.clearLockedSlotsFromDrops(event.getDrops());

                // Store locked items for restoration on respawn
                victim.setMetadata("bliss_locked_items",
                        new FixedMetadataValue(plugin, locked));
                victim.sendMessage(plugin.getConfigManager().getMessage(
                        "wealth.items_protected", "count", locked.size()));
            }
        }
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();

        // Restore locked items (Wealth)
        if (player.hasMetadata("bliss_locked_items")) {
            // The cast is unchecked, and any failure, such as an empty metadata list or a value of
            // another type, is swallowed; the metadata is still removed below.
            try {
                @SuppressWarnings("unchecked")
                List<ItemStack> locked = (List<ItemStack>)
                        player.getMetadata("bliss_locked_items").get(0).value();
                if (locked != null) {
                    // Items are given back five ticks after respawn rather than during the event.
                    plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                        for (ItemStack item : locked) {
                            player.getInventory().addItem(item);
                        }
                    }, 5L);
                }
            } catch (Exception ignored) {}

            // Removing the key outside the try means stored items are given back at most once,
            // even when reading them failed.
            player.removeMetadata("bliss_locked_items", plugin);
        }

        // Refresh visuals
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // This runs ten ticks after respawn, so it comes after the item restore scheduled at
            // five ticks.
            PlayerData data = plugin.getPlayerData(player);
            if (data != null) {
                plugin.getEnergyManager().updatePlayerVisuals(player, data);
            }
        }, 10L);
    }

    // =========================================================================
    // Wealth gem — entity death drop multiplier
    // =========================================================================

    @EventHandler(priority = EventPriority.NORMAL)
    public void onEntityDeath(EntityDeathEvent event) {
        // Player deaths are left to onPlayerDeath; only non-player entities killed by a player are
        // handled here.
        if (event.getEntity() instanceof Player) return;
        Player killer = event.getEntity().getKiller();
        if (killer == null) return;

        Gem gem = plugin.getActiveGem(killer);
        if (gem instanceof WealthGem wealthGem) {
            int multiplier = wealthGem.getFortuneMultiplier();
            if (multiplier > 1) {
                // Multiply the drop list
                List<ItemStack> originalDrops = new ArrayList<>(event.getDrops());
                for (ItemStack drop : originalDrops) {
                    for (int i = 1; i < multiplier; i++) {
                        event.getDrops().add(drop.clone());
                    }
                }
            }
        }
    }

    // =========================================================================
    // Astra gem — mob targeting
    // =========================================================================

    @EventHandler(priority = EventPriority.NORMAL)
    public void onEntityTarget(EntityTargetEvent event) {
        if (!(event.getTarget() instanceof Player player)) return;
        Gem gem = plugin.getActiveGem(player);
        if (gem == null) return;

        // Astra sneak + passive — 50% chance to cancel mob targeting
        if (gem.getGemType() == GemType.ASTRA && player.isSneaking() && gem.arePassivesEnabled()) {
            // Each targeting event rolls separately, so a mob that tries again can still target
            // the sneaking player.
            if (Math.random() < 0.5) {
                event.setCancelled(true);
            }
        }
    }

    // =========================================================================
    // Negative effect instant immunity (Flux gem passive)
    // =========================================================================

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPotionEffect(EntityPotionEffectEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        Gem gem = plugin.getActiveGem(player);
        if (gem == null || !gem.arePassivesEnabled()) return;

        if (gem.getGemType() == GemType.FLUX) {
            PotionEffectType type = event.getModifiedType();
            // Only these three effect types count as negative; all other effects pass through.
            boolean negative = type == PotionEffectType.WEAKNESS
                    || type == PotionEffectType.SLOWNESS
                    || type == PotionEffectType.HUNGER;
            // Only newly added effects are cancelled; changes to an effect the player already has
            // are not, because they arrive with a different action.
            if (negative && event.getAction() == EntityPotionEffectEvent.Action.ADDED) {
                // Flux: instant immunity — cancel the negative effect
                event.setCancelled(true);
            }
        }
    }
}
