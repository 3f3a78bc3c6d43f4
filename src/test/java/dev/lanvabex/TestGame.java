package dev.lanvabex;

import com.mojang.authlib.GameProfile;

import dev.lanvabex.client.ClientCorpseManager;
import dev.lanvabex.client.physics.SimulatedCorpse;
import dev.lanvabex.server.ServerCorpseManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.fml.ModLoader;

/**
 * The host's part for the tests, as the example plays it: the mod loaded once, then per test a fresh world with a stone
 * floor at y 63 and the client's player joined at (0.5, 64, 0.5).
 */
public final class TestGame implements AutoCloseable {
    private static final Path RUN = Path.of("target", "test-run");
    private static int worlds;
    /** An iron helmet under its vanilla id (the stand-in registers only the items the mod names). */
    public static final Item HELMET = Registry.register(BuiltInRegistries.f_257033_,
            ResourceLocation.fromNamespaceAndPath("minecraft", "iron_helmet"),
            new ArmorItem(() -> "iron", EquipmentSlot.HEAD, new Item.Properties().m_41487_(1)));

    static {
        deleteTree(RUN);
        ModLoader.loadMods(Dist.CLIENT, RUN);
    }

    public final Minecraft minecraft = Minecraft.m_91087_();
    public final Path worldDir = RUN.resolve("world" + ++worlds);
    public MinecraftServer server;
    public ServerLevel level;
    public ServerPlayer player;

    public TestGame() {
        start();
    }

    private void start() {
        server = new MinecraftServer(worldDir);
        server.start();
        level = server.m_129783_();
        ClientLevel clientLevel = new ClientLevel(Level.OVERWORLD);
        for (int x = -16; x <= 16; x++) {
            for (int z = -16; z <= 16; z++) {
                level.m_46597_(new BlockPos(x, 63, z), Blocks.STONE.m_49966_());
                clientLevel.m_46597_(new BlockPos(x, 63, z), Blocks.STONE.m_49966_());
            }
        }
        GameProfile profile = new GameProfile(minecraft.m_91094_().m_240411_(), "Player");
        LocalPlayer local = new LocalPlayer(minecraft, clientLevel, profile);
        local.moveTo(0.5, 64, 0.5, 0, 0);
        minecraft.login(clientLevel, local);
        player = new ServerPlayer(server, level, profile);
        player.moveTo(0.5, 64, 0.5, 0, 0);
        server.m_6846_().addPlayer(player, level);
    }

    /** Stops the server and starts it again from the same world directory. */
    public void restart() {
        close();
        start();
    }

    @Override
    public void close() {
        minecraft.disconnect();
        server.stop();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            minecraft.tick();
            server.tickServer();
        }
    }

    /** Places a block on the server and in the client's copy of the level. */
    public void setBlock(BlockPos pos, BlockState state) {
        level.m_46597_(pos, state);
        minecraft.f_91073_.m_46597_(pos, state);
    }

    /** The server's player breaks the block: BreakEvent first, then the block goes unless the event was cancelled. */
    public void breakBlock(BlockPos pos) {
        if (!MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), player))) {
            setBlock(pos, Blocks.f_50016_.m_49966_());
        }
    }

    public <T extends Entity> T spawn(EntityType<T> type, double x, double y, double z) {
        T entity = type.m_20615_(level);
        entity.moveTo(x, y, z, 0, 0);
        level.m_7967_(entity);
        return entity;
    }

    /** Kills the entity with a generic hit and returns the id of the corpse it left, or null. */
    public UUID kill(LivingEntity entity) {
        return kill(entity, new DamageSource(DamageTypes.GENERIC));
    }

    public UUID kill(LivingEntity entity, DamageSource source) {
        entity.m_6469_(source, 1000.0F);
        return ServerCorpseManager.findNewCorpseId(server, entity.m_20148_(), 200);
    }

    public SimulatedCorpse clientCorpse(UUID corpseId) {
        return ClientCorpseManager.corpses().stream().filter(c -> c.corpseId().equals(corpseId)).findFirst().orElse(null);
    }

    /** The client's player stands two blocks west of the target, on the floor, and looks at it. */
    public void lookAt(Vec3 target) {
        LocalPlayer local = minecraft.f_91074_;
        double dy = target.f_82480_ - (64 + local.getEyeHeight());
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, 2.0));
        local.moveTo(target.f_82479_ - 2.0, 64, target.f_82481_, -90.0F, pitch);
        player.moveTo(target.f_82479_ - 2.0, 64, target.f_82481_, -90.0F, pitch);
    }

    /** The player turns to the target (null: keeps its aim) and arrows leave its eye along its look at speed 3. */
    public Arrow shoot(Vec3 target, double damage, int count) {
        if (target != null) lookAt(target);
        Vec3 eye = player.m_146892_();
        Arrow arrow = null;
        for (int i = 0; i < count; i++) {
            arrow = new Arrow(level, eye.f_82479_, eye.f_82480_, eye.f_82481_);
            arrow.setOwner(player);
            arrow.setBaseDamage(damage);
            arrow.setDeltaMovement(player.m_20252_(1.0F).m_82490_(3.0));
            level.m_7967_(arrow);
        }
        tick(3);
        return arrow;
    }

    public void lookAtCorpse(UUID corpseId) {
        lookAt(clientCorpse(corpseId).interactionBounds(1.0F).m_82399_());
    }

    /** Puts the stack in the hand of the server's player and a copy in the client's, as the inventory sync would. */
    public void hold(InteractionHand hand, ItemStack stack) {
        player.setItemInHand(hand, stack);
        minecraft.f_91074_.setItemInHand(hand, stack.m_41777_());
    }

    private static void deleteTree(Path root) {
        if (!Files.exists(root)) return;
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) Files.delete(path);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
