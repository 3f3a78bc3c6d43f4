/*
 * Runs one scripted scene end to end and prints what the mod's own classes report at each stage: a
 * zombie dies and is looted, a second player dies, the server restarts from its saved data, and a
 * clear command runs. Each stage is headed by step() and moves time forward with tick(), which
 * advances the client and then the server once per round, so packets and corpse physics progress
 * together. startServer and join lay the same stone floor on the server world and on the client's
 * own level, so both sides see corpses resting on the same ground. One client object and one
 * profile are kept across the restart, so the player rejoins with the same id.
 */
package dev.lanvabex.example;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.BufferBuilder.Vertex;

import dev.lanvabex.client.ClientCorpseManager;
import dev.lanvabex.client.CorpseKeyMappings;
import dev.lanvabex.client.physics.SimulatedCorpse;
import dev.lanvabex.config.ClientConfig;
import dev.lanvabex.server.CorpseMenu;
import dev.lanvabex.server.ServerCorpseManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

/**
 * The host's part, played by the stand-in game in stubs/: loads the mod, starts an integrated server with a client,
 * and plays one scene through the game's events. Every result printed is what the mod's own classes hold.
 */
public final class CorpseScene {
    /**
     * Root of everything the run writes; main wipes it first, so the restart later in the scene
     * can only read what this run saved.
     */
    private static final Path RUN = Path.of("target", "run");

    public static void main(String[] args) throws IOException {
        deleteTree(RUN);
        System.out.println("Loaded mods: " + ModLoader.loadMods(Dist.CLIENT, RUN));
        Minecraft minecraft = Minecraft.m_91087_();
        Path world = RUN.resolve("world");

        // The world path is kept so the same directory can be started again after the first server
        // stops.
        MinecraftServer server = startServer(world);
        ServerLevel level = server.m_129783_();
        // The profile's id comes from the client object, so the server player and the client's
        // LocalPlayer built in join share one id.
        GameProfile profile = new GameProfile(minecraft.m_91094_().m_240411_(), "Player");
        ServerPlayer player = join(server, minecraft, profile);

        step("A zombie holding rotten flesh dies next to the player");
        Zombie zombie = EntityType.ZOMBIE.m_20615_(level);
        zombie.moveTo(2.5, 66, 0.5, 0, 0);
        zombie.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42583_, 3));
        level.m_7967_(zombie);
        // 100 damage is far above a zombie's health, so this one hit kills it and fires the death
        // event that makes the corpse; the player is both the direct and the causing entity of the
        // source.
        zombie.m_6469_(new DamageSource(DamageTypes.PLAYER_ATTACK, player, player), 100.0F);
        // The id found here is the key every later step uses to look the corpse up on the server
        // and on the client.
        UUID zombieCorpse = ServerCorpseManager.findNewCorpseId(server, zombie.m_20148_(), 200);
        System.out.println("  server corpse " + zombieCorpse + " at " + ServerCorpseManager.findCorpseAnchor(server, zombieCorpse));

        step("The server ticks for five seconds");
        // 100 ticks is five seconds at the game's 20 ticks per second, long enough for the corpse
        // to settle before its anchor is printed again.
        tick(server, minecraft, 100);
        System.out.println("  server corpse now rests at " + ServerCorpseManager.findCorpseAnchor(server, zombieCorpse));
        printClientCorpses();
        printDrawn(minecraft, zombieCorpse);

        step("The player looks at the corpse and presses the open key");
        // open returns null when no corpse screen appeared, and the looting below is then skipped.
        CorpseMenu menu = open(server, minecraft, zombieCorpse);
        if (menu != null) {
            int taken = firstFilledSlot(menu);
            // QUICK_MOVE with button 0 is a shift-click, which moves the whole stack out of the
            // corpse slot; the server player's inventory is printed next to show where it arrived.
            minecraft.f_91072_.handleInventoryMouseClick(menu.f_38840_, taken, 0, ClickType.QUICK_MOVE, minecraft.f_91074_);
            System.out.println("  took slot " + taken + "; the player's inventory holds " + player.m_150109_().items.stream()
                    .filter(stack -> !stack.m_41619_()).toList());
            minecraft.m_91152_(null);
        }

        step("A second player carrying items dies");
        ServerPlayer other = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Other"));
        other.moveTo(-2.5, 64, 0.5, 0, 0);
        // The second player is added straight to the player list with no client of its own, so
        // only the server sees it.
        server.m_6846_().addPlayer(other, level);
        other.m_150109_().m_36054_(new ItemStack(Items.f_42500_, 5));
        other.m_150109_().m_36054_(new ItemStack(Items.f_42454_, 2));
        // A generic source has no attacker, and 100 damage is well above a player's 20 health.
        other.m_6469_(new DamageSource(DamageTypes.GENERIC), 100.0F);
        UUID playerCorpse = ServerCorpseManager.findNewCorpseId(server, other.m_20148_(), 200);
        // 40 ticks, two seconds, before the player corpse's anchor is read.
        tick(server, minecraft, 40);
        System.out.println("  player corpse " + playerCorpse + " at " + ServerCorpseManager.findCorpseAnchor(server, playerCorpse));

        step("The server stops and starts again from its saved data");
        // The client disconnects before the server stops; the new server then starts over the same
        // world path and must rebuild both corpses from the data the first one saved.
        minecraft.disconnect();
        server.stop();
        server = startServer(world);
        // join builds a fresh client level and LocalPlayer, so after this point the client's
        // corpse list holds only what the new server sends.
        player = join(server, minecraft, profile);
        tick(server, minecraft, 20);
        System.out.println("  zombie corpse after restart at " + ServerCorpseManager.findCorpseAnchor(server, zombieCorpse));
        System.out.println("  player corpse after restart at " + ServerCorpseManager.findCorpseAnchor(server, playerCorpse));
        printClientCorpses();
        // Opening here only prints the restored corpse's slots, so the screen is closed straight
        // away.
        if (open(server, minecraft, playerCorpse) != null) minecraft.m_91152_(null);

        step("/corpsebound clear runs");
        CommandSourceStack source = server.createCommandSourceStack();
        // The command's int result and the success messages the source collected are both printed.
        int result = server.runCommand(source, "/corpsebound clear 64");
        System.out.println("  result " + result + ", reported: " + source.successes().stream().map(c -> c.getString()).toList());
        // One more round lets the removal reach the client before its corpse list is printed.
        tick(server, minecraft, 1);
        printClientCorpses();
        minecraft.disconnect();
        server.stop();
    }

    /**
     * Starts a server over the given world directory, then places stone at y 63 for every x and z
     * from -16 to 16, a 33 by 33 floor, so entities placed at y 64 stand on it.
     */
    private static MinecraftServer startServer(Path world) {
        MinecraftServer server = new MinecraftServer(world);
        server.start();
        for (int x = -16; x <= 16; x++) {
            for (int z = -16; z <= 16; z++) {
                server.m_129783_().m_46597_(new BlockPos(x, 63, z), Blocks.STONE.m_49966_());
            }
        }
        return server;
    }

    /**
     * Both the server player and the client's LocalPlayer start at 0.5, 64, 0.5, just above the
     * floor; the client logs in with its own level before the server adds the player to its list.
     */
    private static ServerPlayer join(MinecraftServer server, Minecraft minecraft, GameProfile profile) {
        ServerLevel level = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, level, profile);
        player.moveTo(0.5, 64, 0.5, 0, 0);
        // The client's copy of the world gets the same floor, as chunk data would bring it.
        ClientLevel clientLevel = new ClientLevel(Level.OVERWORLD);
        for (int x = -16; x <= 16; x++) {
            for (int z = -16; z <= 16; z++) {
                clientLevel.m_46597_(new BlockPos(x, 63, z), Blocks.STONE.m_49966_());
            }
        }
        LocalPlayer local = new LocalPlayer(minecraft, clientLevel, profile);
        local.moveTo(0.5, 64, 0.5, 0, 0);
        minecraft.login(clientLevel, local);
        server.m_6846_().addPlayer(player, level);
        return player;
    }

    /**
     * Each round ticks the client before the server; a count of zero does nothing.
     */
    private static void tick(MinecraftServer server, Minecraft minecraft, int ticks) {
        for (int i = 0; i < ticks; i++) {
            minecraft.tick();
            server.tickServer();
        }
    }

    /** Looks at the client's copy of the corpse, presses the open key and prints the slots the corpse screen shows. */
    private static CorpseMenu open(MinecraftServer server, Minecraft minecraft, UUID corpseId) {
        // If no client corpse has this id, the player keeps its current view and the key press may
        // open nothing.
        for (SimulatedCorpse corpse : ClientCorpseManager.corpses()) {
            if (corpse.corpseId().equals(corpseId)) lookAt(minecraft.f_91074_, corpse.interactionBounds(1.0F).m_82399_());
        }
        CorpseKeyMappings.OPEN_LOOT.click();
        // One round of ticks gives the key press time to be handled before the current screen is
        // checked.
        tick(server, minecraft, 1);
        if (!(minecraft.f_91080_ instanceof AbstractContainerScreen<?> screen) || !(screen.getMenu() instanceof CorpseMenu menu)) {
            System.out.println("  no corpse screen opened");
            return null;
        }
        System.out.println("  the corpse screen shows:");
        // The last 36 slots of a container menu are the player's inventory and hotbar, so only the
        // corpse's own slots are printed.
        for (int slot = 0; slot < menu.f_38839_.size() - 36; slot++) {
            ItemStack stack = menu.f_38839_.get(slot).m_7993_();
            if (!stack.m_41619_()) System.out.println("    slot " + slot + ": " + stack);
        }
        return menu;
    }

    /** Stands two blocks short of the target on its x axis and turns to face it. */
    private static void lookAt(LocalPlayer local, Vec3 target) {
        // The player always stands at y 64 on the floor. Example: a target at 3, 64.5, 1 puts the
        // player at 1, 64, 1 with dx 2 and dz 0, so yaw is atan2(-2, 0), -90 degrees, and with an
        // eye height of 1.62 dy is -1.12, giving a pitch of about 29 degrees, looking down.
        double x = target.f_82479_ - 2.0, z = target.f_82481_;
        double dx = target.f_82479_ - x, dy = target.f_82480_ - (64 + local.getEyeHeight()), dz = target.f_82481_ - z;
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        local.moveTo(x, 64, z, yaw, pitch);
    }

    /**
     * Returns the first of slots 0 to 53 whose m_6657_ check passes, or 0 when none does.
     */
    private static int firstFilledSlot(CorpseMenu menu) {
        for (int slot = 0; slot < 54; slot++) {
            if (menu.f_38839_.get(slot).m_6657_()) return slot;
        }
        return 0;
    }

    private static void printClientCorpses() {
        System.out.println("  the client knows " + ClientCorpseManager.corpses().size() + " corpse(s)");
        for (SimulatedCorpse corpse : ClientCorpseManager.corpses()) {
            System.out.println("    " + corpse.corpseId() + " at " + corpse.interactionBounds(1.0F).m_82399_());
        }
    }

    /** What the client's last frame drew after the entities, where the corpse is the only one: its vertices and bounds. */
    private static void printDrawn(Minecraft minecraft, UUID corpseId) {
        // Drawn vertices are treated as relative to the camera, so the camera position is added
        // back to each one before it is tested against the corpse's render bounds widened by
        // m_82400_(0.25).
        for (SimulatedCorpse corpse : ClientCorpseManager.corpses()) {
            if (!corpse.corpseId().equals(corpseId)) continue;
            Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
            AABB bounds = corpse.bodyRenderBounds(0.0F).m_82400_(0.25);
            List<Vertex> drawn = minecraft.levelRenderer().drawnAfterEntities();
            long inside = drawn.stream().filter(v -> bounds.m_82390_(new Vec3(v.x() + camera.f_82479_,
                    v.y() + camera.f_82480_, v.z() + camera.f_82481_))).count();
            System.out.println("  look captured from the dying zombie: " + (corpse.appearance().capturedVisual() != null));
            System.out.println("  render style " + ClientConfig.RENDER_STYLE.get() + ": the last frame drew " + drawn.size()
                    + " vertices for the corpse, " + inside + " of them within its bounds " + bounds);
        }
    }

    private static void step(String title) {
        System.out.println();
        System.out.println("== " + title);
    }

    /**
     * Paths are deleted in reverse sorted order, so each directory's children go before the
     * directory itself; a missing root is left alone.
     */
    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) Files.delete(path);
        }
    }
}
