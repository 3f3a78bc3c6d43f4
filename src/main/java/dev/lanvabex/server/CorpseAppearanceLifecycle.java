/*
 * Sets and advances how a corpse looks. classify picks a death cause from the damage. capture
 * builds the first visual state at decay stage 0, with the cause plus flesh and blood flags.
 * update later raises the decay stage from the corpse's age and server settings. It marks each
 * change for saving and sends it to clients through the corpse manager.
 */
package dev.lanvabex.server;

import dev.lanvabex.CorpseDeathCause;
import dev.lanvabex.CorpseVisualState;
import dev.lanvabex.compat.IronBloodCorpseBloodCompat;
import dev.lanvabex.config.ServerConfig;

import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.ModList;

final class CorpseAppearanceLifecycle {
    /**
     * Checks run in a fixed order and the first match wins. Decapitation beats any damage,
     * fire-tagged damage beats the specific types below it, and explosion and projectile tags are
     * tested only after the fall and crush types.
     */
    static CorpseDeathCause classify(DamageSource damage, boolean decapitated) {
        if (decapitated) return CorpseDeathCause.DECAPITATED;
        if (damage == null) return CorpseDeathCause.UNKNOWN;
        if (damage.m_269533_(DamageTypeTags.f_268745_)) return CorpseDeathCause.FIRE;
        if (damage.m_276093_(DamageTypes.f_268450_)) return CorpseDeathCause.LIGHTNING;
        if (damage.m_276093_(DamageTypes.f_268444_)) return CorpseDeathCause.FREEZE;
        if (damage.m_276093_(DamageTypes.f_268722_)) return CorpseDeathCause.DROWN;
        if (damage.m_276093_(DamageTypes.f_268441_)) return CorpseDeathCause.STARVATION;
        if (damage.m_276093_(DamageTypes.f_268671_) || damage.m_276093_(DamageTypes.f_268576_)) {
            return CorpseDeathCause.FALL;
        }
        if (damage.m_276093_(DamageTypes.f_268612_) || damage.m_276093_(DamageTypes.f_268613_)
                || damage.m_276093_(DamageTypes.f_268659_)
                || damage.m_276093_(DamageTypes.f_268526_) || damage.m_276093_(DamageTypes.f_268669_)) {
            return CorpseDeathCause.CRUSH;
        }
        if (damage.m_269533_(DamageTypeTags.f_268415_)) return CorpseDeathCause.EXPLOSION;
        if (damage.m_269533_(DamageTypeTags.f_268524_)) return CorpseDeathCause.PROJECTILE;
        if (damage.m_276093_(DamageTypes.f_268493_) || damage.m_276093_(DamageTypes.f_268656_)
                || damage.m_19385_().toLowerCase(Locale.ROOT).contains("poison")) {
            return CorpseDeathCause.POISON;
        }
        if (damage.m_276093_(DamageTypes.f_268515_) || damage.m_276093_(DamageTypes.f_268530_)
                || damage.m_276093_(DamageTypes.f_268482_)) {
            return CorpseDeathCause.MAGIC;
        }
        // Any damage left over counts as melee when the causing entity is living, and as unknown
        // otherwise.
        return damage.m_7639_() instanceof LivingEntity
                ? CorpseDeathCause.MELEE : CorpseDeathCause.UNKNOWN;
    }

    static void capture(ServerCorpseRecord corpse, LivingEntity source, DamageSource damage) {
        CorpseBiologyState.Kind kind = corpse.biology().kind;
        boolean flesh = kind == CorpseBiologyState.Kind.HUMAN
                || kind == CorpseBiologyState.Kind.ANIMAL
                || kind == CorpseBiologyState.Kind.ROTTEN;
        boolean external = ModList.get().isLoaded("iron_and_blood");
        // Without the external blood mod, every flesh kind bleeds. With it loaded, its own check
        // on the dying entity decides, and the no_corpse_blood tag below overrides both.
        boolean blood = flesh && (!external || IronBloodCorpseBloodCompat.canBleed(source));
        if (source.m_6095_().m_204039_(TagKey.m_203882_(Registries.f_256939_,
                ResourceLocation.fromNamespaceAndPath("corpsebound", "no_corpse_blood")))) {
            blood = false;
        }
        CorpseDeathCause cause = classify(damage, corpse.spawnPacket().headDetached());
        // A corpse that cannot burn never shows the fire cause.
        if (cause == CorpseDeathCause.FIRE && !corpse.canBurn()) cause = CorpseDeathCause.UNKNOWN;
        // Flag bits: 1 = flesh, 2 = blood, 4 = external blood mod present.
        corpse.setVisualState(new CorpseVisualState(0, cause,
                (flesh ? 1 : 0)
                        | (blood ? 2 : 0)
                        | (external ? 4 : 0)));
    }

    static void update(MinecraftServer server, ServerCorpseRecord corpse, long now) {
        CorpseVisualState old = corpse.visualState();
        // Only active flesh corpses that are not preserved, ashed, buried or being buried keep
        // decaying.
        if (!old.flesh() || corpse.preserved() || corpse.ashed() || corpse.fullyBuried()
                || corpse.burialInProgress() || !corpse.isActive()) return;
        // Both delays are in ticks. For example, five fresh decay minutes give 5 * 60 * 20 = 6000.
        long rotAt = corpse.biology().kind == CorpseBiologyState.Kind.ROTTEN
                ? ServerConfig.ROTTEN_FLY_DELAY_SECONDS.get() * 20L
                : ServerConfig.FRESH_DECAY_MINUTES.get() * 60L * 20L;
        long bonesAt = ServerConfig.SURFACE_SKELETON_TICKS.get();
        // Age is clamped to zero if the clock reads earlier than the creation time. Stage 4 is
        // kept for skeletonized corpses, so the computed stage is capped at 3.
        int stage = corpse.skeletonized() ? 4 : Math.min(3, CorpseDecayProgress.stage(
                Math.max(0L, now - corpse.creationGameTime()), rotAt, bonesAt,
                ServerConfig.DECAY_DISCOLOR_FRACTION.get(), ServerConfig.DECAY_DRY_FRACTION.get()));
        // The stage only rises. An unchanged stage returns before any save mark or packet.
        if (stage <= old.decayStage()) return;
        corpse.setVisualState(new CorpseVisualState(stage, old.cause(), old.flags()));
        ServerCorpseManager.markPersistentDirty(server, corpse.corpseId());
        ServerCorpseManager.sendBiologyState(server, corpse);
    }
}
