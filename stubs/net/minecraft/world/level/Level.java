// Stand-in for the game's (or its loader's) net.minecraft.world.level.Level, for corpsebound's build and runs.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

// Holds block states per position (air where none was set), block entities and entities; all chunks count as
// loaded unless the host unloads one.
public abstract class Level implements net.minecraft.world.level.BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    /**
     * Every dimension gets these overworld bounds here, while in the game they come from the
     * dimension type, so the nether spans 0 to 256.
     */
    private static final int MIN_Y = -64, HEIGHT = 384;
    private static final RegistryAccess REGISTRIES = new RegistryAccess() {
    };

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final GameRules gameRules = new GameRules();
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Set<Long> unloadedChunks = new HashSet<>();
    private long gameTime;
    private long dayTime;
    private boolean raining;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", path));
    }

    // The server this level belongs to; none on the client.
    public MinecraftServer m_7654_() {
        return null;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public boolean m_5776_() {
        return f_46443_;
    }

    public RandomSource m_213780_() {
        return f_46441_;
    }

    public GameRules m_46469_() {
        return gameRules;
    }

    public long m_46467_() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    @Override
    public int m_141928_() {
        return HEIGHT;
    }

    @Override
    public int m_141937_() {
        return MIN_Y;
    }

    public boolean m_46805_(BlockPos pos) {
        return pos.m_123342_() >= MIN_Y && pos.m_123342_() < MIN_Y + HEIGHT
                && !unloadedChunks.contains(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
    }

    public void setChunkLoaded(int chunkX, int chunkZ, boolean loaded) {
        if (loaded) unloadedChunks.remove(ChunkPos.m_45589_(chunkX, chunkZ));
        else unloadedChunks.add(ChunkPos.m_45589_(chunkX, chunkZ));
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        // Positions outside the build height also give plain air here, while the game returns void
        // air there.
        return blocks.getOrDefault(pos.m_121878_(), Blocks.f_50016_.m_49966_());
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos.m_121878_());
    }

    public boolean m_46859_(BlockPos pos) {
        return m_8055_(pos).m_60795_();
    }

    // Sets the state; a changed block drops its block entity and gets the new block's one.
    public boolean m_46597_(BlockPos pos, BlockState state) {
        long key = pos.m_121878_();
        BlockState old = m_8055_(pos);
        if (state.m_60795_()) blocks.remove(key);
        else blocks.put(key, state);
        BlockEntity entity = blockEntities.get(key);
        if (entity != null && old.m_60734_() == state.m_60734_()) {
            entity.setBlockState(state);
        } else {
            blockEntities.remove(key);
            entity = state.m_60734_().newBlockEntity(pos, state);
            if (entity != null) blockEntities.put(key, entity);
        }
        // Always reports a change here, even for an unchanged state or a position outside the
        // build height, where the game returns false; no neighbours are updated either.
        return true;
    }

    public boolean isRaining() {
        return raining;
    }

    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    // Rain falls on the position while it rains and no solid block or fluid stands there or above it.
    public boolean m_46758_(BlockPos pos) {
        // Ignores the biome, while the game also requires the biome's precipitation at the
        // position to be rain, not snow or none.
        if (!raining) return false;
        for (BlockPos at = pos; at.m_123342_() < MIN_Y + HEIGHT; at = at.m_7494_()) {
            BlockState state = m_8055_(at);
            if (!state.m_60812_(this, at).m_83281_() || !state.m_60819_().m_76178_()) return false;
        }
        return true;
    }

    // Adds the entity unless a listener cancels its EntityJoinLevelEvent.
    public boolean m_7967_(Entity entity) {
        entity.setLevel(this);
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entities.put(entity.m_19879_(), entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.m_19879_());
    }

    public Entity m_6815_(int id) {
        return entities.get(id);
    }

    public Entity getEntity(UUID id) {
        for (Entity entity : entities.values())
            if (entity.m_20148_().equals(id)) return entity;
        return null;
    }

    public Player m_46003_(UUID id) {
        return getEntity(id) instanceof Player player ? player : null;
    }

    public Collection<Entity> getAllEntities() {
        return entities.values();
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values())
            if (type.isInstance(entity) && entity.m_20191_().m_82381_(area) && filter.test(type.cast(entity)))
                found.add(type.cast(entity));
        return found;
    }

    public List<Entity> m_6249_(Entity except, AABB area, Predicate<? super Entity> filter) {
        return m_6443_(Entity.class, area, entity -> entity != except && filter.test(entity));
    }

    /**
     * Plays and sends nothing here, while a server level in the game broadcasts the sound to
     * nearby players.
     */
    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /**
     * Sends nothing here, while a server level in the game broadcasts the level event.
     */
    public void m_46796_(int type, BlockPos pos, int data) {
    }

    public RecipeManager m_7465_() {
        return RecipeManager.INSTANCE;
    }

    public RegistryAccess m_9598_() {
        return REGISTRIES;
    }

    // One game tick: time advances, block entities and entities tick, removed entities are dropped.
    public void tick() {
        gameTime++;
        // Day time always advances here, while the game's server skips it when doDaylightCycle is
        // off.
        dayTime++;
        new ArrayList<>(blockEntities.values()).forEach(BlockEntity::tick);
        for (Entity entity : new ArrayList<>(entities.values()))
            if (!entity.m_213877_()) entity.m_8119_();
        entities.values().removeIf(Entity::m_213877_);
    }
}
