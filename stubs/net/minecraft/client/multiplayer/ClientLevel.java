// Stand-in for the game's (or its loader's) net.minecraft.client.multiplayer.ClientLevel, for corpsebound's build and runs.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The client's copy of a level: its entities (the players among them) tick with Minecraft's tick. Besides what the
 * host adds, it holds a copy of each server entity near the player, as the game's entity tracking sends them.
 */
public class ClientLevel extends net.minecraft.world.level.Level {
    /** The copies of server entities, by the server entity's id (which the copy shares). */
    private final Map<Integer, Entity> copies = new HashMap<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /**
     * The server level's entity tracking towards the local client, run when the server adds an entity and after each
     * of its ticks: entities within the view distance of the client's player get a copy (same id and UUID), copies
     * follow their entity, and copies of entities the server removed or that left the range go.
     */
    public static void track(ServerLevel source) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft == null || minecraft.f_91074_ == null ? null : minecraft.f_91073_;
        if (level == null || !level.m_46472_().equals(source.m_46472_())) return;
        ServerPlayer viewer = source.m_7654_().m_6846_().m_11259_(minecraft.f_91074_.m_20148_());
        if (viewer == null || viewer.m_9236_() != source) return;
        double range = source.m_7654_().m_6846_().m_11312_() * 16.0;
        for (Entity entity : source.getAllEntities()) {
            if (entity == viewer || entity.m_213877_() || !inRange(entity, viewer, range)) continue;
            Entity copy = level.copies.get(entity.m_19879_());
            if (copy == null) {
                copy = entity instanceof ServerPlayer player ? new RemotePlayer(level, player.m_36316_())
                        : entity.m_6095_().m_20615_(level);
                if (copy == null) continue;
                copy.m_20234_(entity.m_19879_());
                copy.m_20084_(entity.m_20148_());
                copy.moveTo(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), entity.getXRot());
                if (copy instanceof ItemEntity item) item.m_32045_(((ItemEntity) entity).m_32055_().m_41777_());
                level.copies.put(entity.m_19879_(), copy);
                follow(copy, entity);
                level.m_7967_(copy);
            } else {
                follow(copy, entity);
            }
        }
        for (Iterator<Entity> it = level.copies.values().iterator(); it.hasNext(); ) {
            Entity copy = it.next();
            Entity entity = source.m_6815_(copy.m_19879_());
            if (entity == null || entity.m_213877_() || !inRange(entity, viewer, range)) {
                it.remove();
                copy.remove(Entity.RemovalReason.DISCARDED);
                level.removeEntity(copy);
            }
        }
    }

    /** Within the view distance of the viewer, column-wise. */
    private static boolean inRange(Entity entity, Entity viewer, double range) {
        return Math.abs(entity.m_20185_() - viewer.m_20185_()) <= range && Math.abs(entity.m_20189_() - viewer.m_20189_()) <= range;
    }

    /** What the tracking sends of an entity: position, rotation, pose and flags, synched data, health, equipment, death. */
    private static void follow(Entity copy, Entity entity) {
        copy.m_6034_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
        copy.m_146922_(entity.m_146908_());
        copy.m_146926_(entity.getXRot());
        if (copy.getPose() != entity.getPose()) copy.setPose(entity.getPose());
        copy.m_6842_(entity.m_20145_());
        copy.setShiftKeyDown(entity.m_6144_());
        copy.setRemainingFireTicks(entity.getRemainingFireTicks());
        copy.setCustomName(entity.getCustomName());
        if (entity.m_20088_().m_252804_() != null) copy.m_20088_().m_135356_(entity.m_20088_().m_252804_());
        if (copy instanceof LivingEntity living && entity instanceof LivingEntity source) {
            living.f_20883_ = source.f_20883_;
            living.m_5616_(source.yHeadRot);
            living.setHealth(source.m_21223_());
            living.deathTime = source.deathTime;
            living.hurtTime = source.hurtTime;
            if (living instanceof Mob mob) mob.setBaby(source.m_6162_());
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (!ItemStack.m_41728_(living.m_6844_(slot), source.m_6844_(slot))) {
                    living.m_8061_(slot, source.m_6844_(slot).m_41777_());
                }
            }
        }
    }
}
