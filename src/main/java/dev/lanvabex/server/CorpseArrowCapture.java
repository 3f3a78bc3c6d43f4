/*
 * Records where arrows hit living entities so the arrows can be shown on the corpse. impact stores
 * the victim, the impact point and the tick on the arrow. damaged runs when that arrow's damage
 * lands on the same victim in the same tick. It stores the hit on the victim relative to the body,
 * keeps it for a minute and caps the list at 32. transfer turns those hits back into world
 * positions when the corpse is made, then clears them.
 */
package dev.lanvabex.server;

import dev.lanvabex.CorpseArrow;
import dev.lanvabex.config.CorpseSpawnPolicy;
import dev.lanvabex.server.physics.ServerCorpsePhysics;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.SpectralArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class CorpseArrowCapture {
    private static final String HITS = "CorpseboundArrowHits";
    private static final String IMPACT = "CorpseboundArrowImpact";

    private CorpseArrowCapture() {
    }

    /**
     * Lowest priority lets other handlers cancel first, and the cancel check then skips impacts
     * that will not happen. Client-side worlds, tridents, non-living targets and blacklisted
     * entities are ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void impact(ProjectileImpactEvent event) {
        if (event.getEntity().m_9236_().f_46443_ || event.isCanceled()
                || !(event.getProjectile() instanceof AbstractArrow arrow)
                || arrow instanceof ThrownTrident
                || !(event.getRayTraceResult() instanceof EntityHitResult hit)
                || !(hit.m_82443_() instanceof LivingEntity living)
                || CorpseSpawnPolicy.blacklisted(living)) {
            return;
        }
        CompoundTag t = new CompoundTag();
        t.m_128362_("Victim", living.m_20148_());
        Vec3 from = arrow.m_20182_();
        Vec3 to = from.m_82549_(arrow.m_20184_());
        // The segment from the arrow's position to that position plus its velocity is clipped
        // against the victim's box grown by 0.02, then by 0.3. If both miss, the hit location is
        // used.
        Vec3 p = living.m_20191_().m_82400_(0.02).m_82371_(from, to)
                .or(() -> living.m_20191_().m_82400_(0.3).m_82371_(from, to))
                .orElse(hit.m_82450_());
        t.m_128347_("X", p.f_82479_);
        t.m_128347_("Y", p.f_82480_);
        t.m_128347_("Z", p.f_82481_);
        t.m_128356_("Tick", living.m_9236_().m_46467_());
        arrow.getPersistentData().m_128365_(IMPACT, t);
    }

    public static void damaged(LivingDamageEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0.0F
                || event.getEntity().m_9236_().f_46443_
                || !(event.getSource().m_7640_() instanceof AbstractArrow arrow)
                || arrow instanceof ThrownTrident) {
            return;
        }
        LivingEntity living = event.getEntity();
        if (CorpseSpawnPolicy.blacklisted(living)) return;
        long now = living.m_9236_().m_46467_();
        CompoundTag t = arrow.getPersistentData().m_128469_(IMPACT);
        // Only damage on the stored victim in the same game tick as the impact counts, so an old
        // impact record left on the arrow never matches later damage.
        if (!t.m_128403_("Victim") || !living.m_20148_().equals(t.m_128342_("Victim"))
                || t.m_128454_("Tick") != now) {
            return;
        }
        ListTag hits = living.getPersistentData().m_128437_(HITS, 10);
        // Entries older than 1200 ticks are dropped first. The loop runs backwards so a removal
        // does not shift entries it has not yet visited.
        for (int i = hits.size() - 1; i >= 0; i--) {
            if (now - hits.m_128728_(i).m_128454_("Tick") > 20L * 60L) hits.remove(i);
        }
        for (Tag raw : hits) {
            // Each arrow is recorded at most once per entity, even if it deals damage again.
            if (((CompoundTag) raw).m_128342_("Id").equals(arrow.m_20148_())) return;
        }
        // Once 32 hits are stored, further hits are dropped.
        if (hits.size() >= 32) return;

        // Store the hit relative to the body so it can be re-placed on the corpse later.
        Vec3 point = new Vec3(t.m_128459_("X"), t.m_128459_("Y"), t.m_128459_("Z"))
                .m_82546_(living.m_20182_()).m_82524_((float) Math.toRadians(living.f_20883_));
        // The velocity is stored as a unit direction, rotated by the same body yaw as the point.
        Vec3 velocity = arrow.m_20184_().m_82541_()
                .m_82524_((float) Math.toRadians(living.f_20883_));
        CompoundTag h = new CompoundTag();
        h.m_128362_("Id", arrow.m_20148_());
        h.m_128356_("Tick", now);
        h.m_128347_("X", point.f_82479_);
        h.m_128347_("Y", point.f_82480_);
        h.m_128347_("Z", point.f_82481_);
        h.m_128347_("DX", velocity.f_82479_);
        h.m_128347_("DY", velocity.f_82480_);
        h.m_128347_("DZ", velocity.f_82481_);
        h.m_128379_("Spectral", arrow instanceof SpectralArrow);
        ItemStack item = CorpseArrowItems.recovery(arrow);
        h.m_128365_("Recovery", item.m_41739_(new CompoundTag()));
        hits.add(h);
        living.getPersistentData().m_128365_(HITS, hits);
    }

    static List<CorpseArrow> transfer(LivingEntity living, ServerCorpseRecord corpse) {
        List<CorpseArrow> result = new ArrayList<>();
        ListTag hits = living.getPersistentData().m_128437_(HITS, 10);
        if (hits.isEmpty()) return result;
        IntFunction<Vec3> points = ServerCorpsePhysics.arrowSourcePoints(corpse.spawnPacket());
        for (Tag raw : hits) {
            if (result.size() == 32) break;
            CompoundTag h = (CompoundTag) raw;
            // Hits older than 1200 ticks are skipped, and at most 32 arrows are returned.
            if (living.m_9236_().m_46467_() - h.m_128454_("Tick") > 20L * 60L) continue;
            try {
                // The capture transform is undone with the entity's current yaw and position, so a
                // body that has turned or moved since the hit still gets the arrow at the same
                // spot on it.
                Vec3 p = new Vec3(h.m_128459_("X"), h.m_128459_("Y"), h.m_128459_("Z"))
                        .m_82524_((float) Math.toRadians(-living.f_20883_)).m_82549_(living.m_20182_());
                Vec3 d = new Vec3(h.m_128459_("DX"), h.m_128459_("DY"), h.m_128459_("DZ"))
                        .m_82524_((float) Math.toRadians(-living.f_20883_));
                result.add(CorpseArrow.attach(h.m_128342_("Id"), p, d,
                        h.m_128471_("Spectral"),
                        ItemStack.m_41712_(h.m_128469_("Recovery")), points,
                        corpse.spawnPacket().headDetached()));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // The stored hits are removed even when some were skipped, so no hit is transferred twice.
        living.getPersistentData().m_128473_(HITS);
        return result;
    }
}
