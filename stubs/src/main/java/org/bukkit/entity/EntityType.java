// Stand-in for the Paper server API, written from this plug-in's calls; not the real API.
package org.bukkit.entity;

/**
 * Only fourteen of Paper's entity types exist here, and COD maps to the general Fish class.
 */
public enum EntityType {
    PLAYER(Player.class), ARMOR_STAND(ArmorStand.class), ITEM(Item.class), ARROW(Arrow.class), FIREBALL(Fireball.class),
    LIGHTNING_BOLT(LightningStrike.class), ZOMBIE(Zombie.class), DROWNED(Drowned.class), TURTLE(Turtle.class),
    SQUID(Squid.class), GUARDIAN(Guardian.class), COD(Fish.class), DOLPHIN(Dolphin.class), AXOLOTL(Axolotl.class);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) { this.entityClass = entityClass; }

    public Class<? extends Entity> getEntityClass() { return entityClass; }
    public boolean isAlive() { return LivingEntity.class.isAssignableFrom(entityClass); }
    public boolean isSpawnable() { return this != PLAYER; }

    public static EntityType of(Class<?> type) {
        for (EntityType t : values()) if (t.entityClass == type) return t;
        for (EntityType t : values()) if (type.isAssignableFrom(t.entityClass)) return t;
        throw new IllegalArgumentException("No entity type for " + type.getSimpleName());
    }
}
