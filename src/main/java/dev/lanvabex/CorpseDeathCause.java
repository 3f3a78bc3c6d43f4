/*
 * Names how a corpse died, with lookups that fall back to UNKNOWN and a flag marking the causes
 * treated as bloody.
 */
package dev.lanvabex;

public enum CorpseDeathCause {
    UNKNOWN,
    MELEE,
    PROJECTILE,
    FIRE,
    FREEZE,
    DROWN,
    POISON,
    FALL,
    CRUSH,
    EXPLOSION,
    MAGIC,
    STARVATION,
    LIGHTNING,
    DECAPITATED;

    public static CorpseDeathCause fromId(int id) {
        // Ids are declaration positions, so reordering the constants changes what existing ids map
        // to.
        return id >= 0 && id < values().length ? values()[id] : UNKNOWN;
    }

    public static CorpseDeathCause fromName(String name) {
        if (name == null) return UNKNOWN;
        try {
            return valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return UNKNOWN;
        }
    }

    public boolean bloody() {
        return switch (this) {
            case MELEE, PROJECTILE, FALL, CRUSH, EXPLOSION, DECAPITATED -> true;
            default -> false;
        };
    }
}
