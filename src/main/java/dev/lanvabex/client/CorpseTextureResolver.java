/*
 * Builds the client-side CorpseAppearance for a SpawnCorpsePacket. It looks up the source entity
 * by the packet's entity id and keeps it only if its m_20148_() equals the packet's profileId.
 * Player corpses take their skin and slim-arm flag from a live client player, then from the
 * connection's player info, then from the default skin for that id. Layer visibility comes from
 * PlayerCorpseSkin. Other kinds use the texture the entity's current renderer reports, falling
 * back to fixed vanilla textures picked by entity type path. Player textures then pass through
 * CorpseVisualData.install and VisualHealthCorpseCompat.resolve. Equipment items come straight
 * from the packet.
 */
package dev.lanvabex.client;

import com.mojang.authlib.GameProfile;

import dev.lanvabex.CorpseKind;
import dev.lanvabex.client.render.HumanoidAppearanceCapture;
import dev.lanvabex.client.render.VisualHealthCorpseCompat;
import dev.lanvabex.compat.CorpseVisualData;
import dev.lanvabex.network.SpawnCorpsePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;

public final class CorpseTextureResolver {

    /**
     * These fixed textures are used only when rendererTexture returns null, for example when the
     * source mob is no longer loaded.
     */
    private static final ResourceLocation ZOMBIE = minecraft("textures/entity/zombie/zombie.png");
    private static final ResourceLocation HUSK = minecraft("textures/entity/zombie/husk.png");
    private static final ResourceLocation DROWNED = minecraft("textures/entity/zombie/drowned.png");
    private static final ResourceLocation ZOMBIE_VILLAGER = minecraft("textures/entity/zombie_villager/zombie_villager.png");
    private static final ResourceLocation SKELETON = minecraft("textures/entity/skeleton/skeleton.png");
    private static final ResourceLocation STRAY = minecraft("textures/entity/skeleton/stray.png");
    private static final ResourceLocation WITHER_SKELETON =
            minecraft("textures/entity/skeleton/wither_skeleton.png");
    /**
     * The last fallback, used for corpse kinds other than player, skeleton and zombie when no
     * renderer texture is available.
     */
    private static final ResourceLocation NEUTRAL_FALLBACK =
            minecraft("textures/block/white_concrete.png");

    private CorpseTextureResolver() {}

    public static CorpseAppearance resolve(SpawnCorpsePacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        Entity entity = level == null ? null : level.m_6815_(packet.entityId());
        // Another entity found under the same id is discarded, so its texture is never sampled for
        // this corpse.
        if (entity != null && !packet.profileId().equals(entity.m_20148_())) {
            entity = null;
        }
        ResourceLocation texture;
        // Defaults are wide arms with every layer shown. Non-player kinds keep these values.
        boolean slimArms = false;
        boolean jacketVisible = true;
        boolean leftSleeveVisible = true;
        boolean rightSleeveVisible = true;
        boolean leftPantsLegVisible = true;
        boolean rightPantsLegVisible = true;
        boolean hatVisible = true;
        if (packet.kind() == CorpseKind.PLAYER) {
            // Match the source player's skin and slim/wide model.
            if (!(entity instanceof AbstractClientPlayer) && level != null) {
                entity = level.m_46003_(packet.profileId());
            }
            if (entity instanceof AbstractClientPlayer player) {
                texture = player.m_108560_();
                // Any model name other than "slim", including null, gives wide arms.
                slimArms = "slim".equals(player.m_108564_());
            } else {
                ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
                PlayerInfo info = connection == null ? null : connection.m_104949_(packet.profileId());
                // If there is no connection or no entry for the profileId, the skin and model type
                // come from DefaultPlayerSkin keyed by that id.
                texture = info == null ? DefaultPlayerSkin.m_118627_(packet.profileId())
                        : info.m_105337_();
                slimArms = "slim".equals(info == null ? DefaultPlayerSkin.m_118629_(packet.profileId())
                        : info.m_105336_());
            }
            // A null sourcePlayer makes PlayerCorpseSkin show every layer on another player's
            // corpse.
            Player sourcePlayer = entity instanceof Player p ? p : null;
            jacketVisible = PlayerCorpseSkin.shown(packet.profileId(), sourcePlayer, PlayerModelPart.JACKET);
            leftSleeveVisible = PlayerCorpseSkin.shown(
                    packet.profileId(), sourcePlayer, PlayerModelPart.LEFT_SLEEVE);
            rightSleeveVisible = PlayerCorpseSkin.shown(
                    packet.profileId(), sourcePlayer, PlayerModelPart.RIGHT_SLEEVE);
            leftPantsLegVisible = PlayerCorpseSkin.shown(
                    packet.profileId(), sourcePlayer, PlayerModelPart.LEFT_PANTS_LEG);
            rightPantsLegVisible = PlayerCorpseSkin.shown(
                    packet.profileId(), sourcePlayer, PlayerModelPart.RIGHT_PANTS_LEG);
            hatVisible = PlayerCorpseSkin.shown(
                    packet.profileId(), sourcePlayer, PlayerModelPart.HAT);
        } else if (packet.kind() == CorpseKind.SKELETON) {
            String path = packet.entityType().m_135815_();
            texture = rendererTexture(entity);
            if (texture == null) {
                // For example, with the entity gone and the type path "stray", the result is
                // STRAY. Any unmatched path gives the plain skeleton texture.
                texture = path.equals("wither_skeleton") ? WITHER_SKELETON
                        : path.equals("stray") ? STRAY : SKELETON;
            }
        } else if (packet.kind() == CorpseKind.ZOMBIE) {
            String path = packet.entityType().m_135815_();
            texture = rendererTexture(entity);
            if (texture == null) {
                // Checks husk, drowned and zombie_villager in that order. Any other path gives the
                // plain zombie texture.
                texture = path.equals("husk") ? HUSK
                        : path.equals("drowned") ? DROWNED
                        : path.equals("zombie_villager") ? ZOMBIE_VILLAGER
                        : ZOMBIE;
            }
        } else {
            texture = rendererTexture(entity);
            if (texture == null) texture = NEUTRAL_FALLBACK;
        }
        // Without a level, this step is skipped and the texture chosen above is used as is.
        if (packet.kind() == CorpseKind.PLAYER && level != null) {
            // Without a live player, a temporary RemotePlayer with the profileId and the name
            // "Corpse" carries the visual data instead.
            Player visualPlayer = entity instanceof Player p
                    ? p
                    : new RemotePlayer(level, new GameProfile(packet.profileId(), "Corpse"));
            // install is given the packet's visual entity data and corpse id before resolve
            // receives the same player object.
            CorpseVisualData.install(visualPlayer, packet.visualEntityData(), packet.corpseId());
            texture = VisualHealthCorpseCompat.resolve(visualPlayer, texture);
        }
        // The source entity is passed only if it is a LivingEntity. The last three components are
        // always null here.
        return new CorpseAppearance(
                texture, slimArms, packet.mainArmLeft(),
                jacketVisible, leftSleeveVisible, rightSleeveVisible,
                leftPantsLegVisible, rightPantsLegVisible, hatVisible,
                entity instanceof LivingEntity living ? living : null,
                packet.headItem(), packet.chestItem(), packet.legsItem(), packet.feetItem(),
                packet.mainHandItem(), packet.offhandItem(), null, null, null);
    }

    /**
     * Returns null for a missing or non-living entity, a non-living renderer, or any
     * RuntimeException during lookup or capture. Callers then use their fallback texture.
     */
    private static ResourceLocation rendererTexture(Entity entity) {
        if (!(entity instanceof LivingEntity living)) return null;
        try {
            var renderer = Minecraft.m_91087_().m_91290_().m_114382_(living);
            return renderer instanceof LivingEntityRenderer<?, ?> livingRenderer
                    ? HumanoidAppearanceCapture.captureTexture(living, livingRenderer)
                    : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static ResourceLocation minecraft(String path) {
        return ResourceLocation.fromNamespaceAndPath("minecraft", path);
    }
}
