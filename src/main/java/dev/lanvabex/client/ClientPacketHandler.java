/*
 * Routes each decoded packet to client-side state. The corpse packets are unpacked field by field
 * into ClientCorpseManager, CorpseFlies and CorpseVisualEffects calls, and a config-sync packet
 * goes into the matching Forge server config. The handlers are static and the class cannot be
 * instantiated, so all of them act on the shared static state of those managers. The carry-state
 * handler refreshes EpicFightCarryCompat after each change, so the first-person override follows
 * the updated carry state.
 */
package dev.lanvabex.client;

import dev.lanvabex.LanvaBex;
import dev.lanvabex.client.render.CorpseVisualEffects;
import dev.lanvabex.config.ServerConfig;
import dev.lanvabex.network.CorpseBiologyPacket;
import dev.lanvabex.network.CorpseBurialStatePacket;
import dev.lanvabex.network.CorpseCarryStatePacket;
import dev.lanvabex.network.CorpseEquipmentPacket;
import dev.lanvabex.network.CorpseHeadStatePacket;
import dev.lanvabex.network.CorpsePosePacket;
import dev.lanvabex.network.CorpseSkeletonStatePacket;
import dev.lanvabex.network.RemoveCorpsePacket;
import dev.lanvabex.network.ServerConfigSyncPacket;
import dev.lanvabex.network.SpawnCorpsePacket;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;

@OnlyIn(Dist.CLIENT)
public final class ClientPacketHandler {

    private ClientPacketHandler() {
    }

    /**
     * Applies the pushed TOML to the first SERVER-type config whose mod id is corpsebound and
     * whose spec is ServerConfig.SPEC, then stops; if nothing matches, the packet has no effect.
     */
    public static void handle(ServerConfigSyncPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Only remote servers push their config; the integrated server already shares it.
        if (!minecraft.m_91090_() && minecraft.m_91403_() != null) {
            // With no SERVER configs registered, getOrDefault yields an empty set and the loop
            // runs zero times.
            for (ModConfig config : ConfigTracker.INSTANCE.configSets()
                    .getOrDefault(ModConfig.Type.SERVER, Set.of())) {
                // Matching on the spec as well as the mod id picks out the one config built from
                // ServerConfig.SPEC.
                if ("corpsebound".equals(config.getModId())
                        && config.getSpec() == ServerConfig.SPEC) {
                    try {
                        config.acceptSyncedConfig(packet.toml());
                    } catch (RuntimeException e) {
                        LanvaBex.LOGGER.warn("Could not apply the server's Corpsebound config update", e);
                    }
                    // Returns after the first match, whether or not applying it succeeded.
                    return;
                }
            }
        }
    }

    public static void handle(SpawnCorpsePacket packet) {
        ClientCorpseManager.spawn(packet);
    }

    /**
     * One biology packet feeds three consumers, all keyed by corpseId: fly spawning, visual
     * appearance and the whole-harvest flag.
     */
    public static void handle(CorpseBiologyPacket packet) {
        CorpseFlies.setActive(packet.corpseId(), packet.spawnFlies());
        CorpseVisualEffects.update(packet.corpseId(), packet.appearance());
        ClientCorpseManager.setWholeHarvest(packet.corpseId(), packet.wholeHarvest());
    }

    public static void handle(CorpseEquipmentPacket packet) {
        ClientCorpseManager.updateEquipment(
                packet.corpseId(),
                packet.headItem(),
                packet.chestItem(),
                packet.legsItem(),
                packet.feetItem(),
                packet.mainHandItem(),
                packet.offhandItem()
        );
    }

    public static void handle(RemoveCorpsePacket packet) {
        ClientCorpseManager.discard(packet.corpseId());
    }

    public static void handle(CorpsePosePacket packet) {
        ClientCorpseManager.applyPose(packet);
    }

    public static void handle(CorpseHeadStatePacket packet) {
        ClientCorpseManager.updateHeadCollected(packet.corpseId(), packet.collected());
    }

    /**
     * The four skeleton-related fields are pushed as separate updates, in this order.
     */
    public static void handle(CorpseSkeletonStatePacket packet) {
        ClientCorpseManager.updateSkeletonized(packet.corpseId(), packet.skeletonized());
        ClientCorpseManager.updateAshed(packet.corpseId(), packet.ashed());
        ClientCorpseManager.updateBurning(packet.corpseId(), packet.burning());
        ClientCorpseManager.updateAshStage(packet.corpseId(), packet.ashStage());
    }

    /**
     * An inactive burial is passed on as a null block, while surfaceY and steps are forwarded
     * unchanged either way.
     */
    public static void handle(CorpseBurialStatePacket packet) {
        ClientCorpseManager.updateBurialState(
                packet.corpseId(),
                packet.active() ? packet.burialBlock() : null,
                packet.surfaceY(),
                packet.steps()
        );
    }

    public static void handle(CorpseCarryStatePacket packet) {
        // A reset clears every carry state at once and never reads carrierId or corpseId.
        if (packet.resetAll()) {
            ClientCorpseManager.clearCarryStates();
            EpicFightCarryCompat.updateFirstPersonOverride();
            return;
        }

        // An empty corpseId is passed to setCarriedCorpse as null.
        ClientCorpseManager.setCarriedCorpse(packet.carrierId(), packet.corpseId().orElse(null));
        EpicFightCarryCompat.updateFirstPersonOverride();
    }
}
