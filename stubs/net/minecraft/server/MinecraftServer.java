// Stand-in for the game's (or its loader's) net.minecraft.server.MinecraftServer, for corpsebound's build and runs.
package net.minecraft.server;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

// A single-threaded server over the overworld, the nether and the end, kept in a world directory.
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final GameRules gameRules = new GameRules();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Commands commands = new Commands();
    private final ResourceManager resourceManager = ResourceManager.ofClasspath("data");
    private final Path worldDir;
    private int tickCount;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        // Only these three dimensions exist, while the game also creates any dimension a data pack
        // adds.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, worldDir.resolve("data")));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, worldDir.resolve("DIM-1").resolve("data")));
        levels.put(Level.END, new ServerLevel(this, Level.END, worldDir.resolve("DIM1").resolve("data")));
        loadLevelData();
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel m_129783_() {
        return levels.get(Level.OVERWORLD);
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public GameProfileCache m_129927_() {
        return profileCache;
    }

    public ResourceManager m_177941_() {
        return resourceManager;
    }

    public int m_129921_() {
        return tickCount;
    }

    // Work runs at once: the server and its callers share one thread.
    public void execute(Runnable task) {
        task.run();
    }

    /** The world's server configs are loaded and the commands registered before the first tick. */
    public void start() {
        ServerLifecycleHooks.setCurrentServer(this);
        ConfigTracker.INSTANCE.loadServerConfigs(worldDir);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
    }

    public void tickServer() {
        // No tick saves the world here, whereas the game's server also autosaves periodically from
        // its tick.
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        levels.values().forEach(ServerLevel::tick);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    public void saveAll() {
        levels.values().forEach(level -> level.m_8895_().save());
        saveLevelData();
    }

    /** The world's game time, day time and weather come back from level.dat, which every level shares. */
    private void loadLevelData() {
        File file = worldDir.resolve("level.dat").toFile();
        if (!file.exists()) return;
        try {
            CompoundTag data = NbtIo.readCompressed(file).m_128469_("Data");
            for (ServerLevel level : levels.values()) {
                level.setGameTime(data.m_128454_("Time"));
                level.setDayTime(data.m_128454_("DayTime"));
                level.setRaining(data.m_128471_("raining"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + file, e);
        }
    }

    private void saveLevelData() {
        CompoundTag data = new CompoundTag();
        data.m_128356_("Time", m_129783_().m_46467_());
        data.m_128356_("DayTime", m_129783_().getDayTime());
        data.m_128379_("raining", m_129783_().isRaining());
        CompoundTag root = new CompoundTag();
        root.m_128365_("Data", data);
        try {
            Files.createDirectories(worldDir);
            NbtIo.writeCompressed(root, worldDir.resolve("level.dat").toFile());
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save " + worldDir.resolve("level.dat"), e);
        }
    }

    /** ServerStoppingEvent, then every player leaves, the levels' data is saved and the server configs unload. */
    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        List.copyOf(playerList.m_11314_()).forEach(playerList::removePlayer);
        saveAll();
        ConfigTracker.INSTANCE.unloadConfigs(ModConfig.Type.SERVER);
        ServerLifecycleHooks.setCurrentServer(null);
    }

    // A source for the server itself: full permission, at the overworld's spawn.
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, m_129783_(), Vec3.m_82512_(m_129783_().m_220360_()), null, 4);
    }

    public int runCommand(CommandSourceStack source, String command) {
        return commands.performCommand(source, command);
    }
}
