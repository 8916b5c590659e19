// Stand-in for the Paper server: a damage type with the entities that dealt and caused it.
package org.bukkit.damage;

import org.bukkit.entity.Entity;

public final class DamageSource {
    private final DamageType type;
    private final Entity directEntity;
    private final Entity causingEntity;

    private DamageSource(DamageType type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public static Builder builder(DamageType type) { return new Builder(type); }

    public DamageType getDamageType() { return type; }

    public Entity getDirectEntity() { return directEntity; }

    public Entity getCausingEntity() { return causingEntity; }

    public static final class Builder {
        private final DamageType type;
        private Entity direct;
        private Entity causing;

        private Builder(DamageType type) {
            this.type = type;
        }

        public Builder withDirectEntity(Entity entity) { this.direct = entity; return this; }

        public Builder withCausingEntity(Entity entity) { this.causing = entity; return this; }

        public DamageSource build() { return new DamageSource(type, direct, causing); }
    }
}
