// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class EntityPotionEffectEvent extends EntityEvent implements Cancellable {
    public enum Action { ADDED, CHANGED, CLEARED, REMOVED }
    /**
     * Bukkit's Cause enum has many more values than these three, such as commands, food and
     * attacks.
     */
    public enum Cause { PLUGIN, EXPIRATION, DEATH }

    private final PotionEffect oldEffect, newEffect;
    private final Cause cause;
    private final Action action;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public EntityPotionEffectEvent(LivingEntity entity, PotionEffect oldEffect, PotionEffect newEffect, Cause cause, Action action) {
        super(entity);
        this.oldEffect = oldEffect;
        this.newEffect = newEffect;
        this.cause = cause;
        this.action = action;
    }

    public PotionEffectType getModifiedType() { return (newEffect != null ? newEffect : oldEffect).getType(); }
    public Cause getCause() { return cause; }
    public Action getAction() { return action; }
}
