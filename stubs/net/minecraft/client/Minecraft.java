// Stand-in for the game's (or its loader's) net.minecraft.client.Minecraft, for corpsebound's build and runs.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The client: one instance, made by the host. No window or render loop: the host calls tick() (which picks the
 * crosshair target and ends with one frame), sets the partial tick, opens screens and feeds key clicks; everything
 * runs on one thread.
 */
public class Minecraft {
    private static Minecraft instance;
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public MultiPlayerGameMode f_91072_;
    public Screen f_91080_;
    public HitResult f_91077_;
    public final Options f_91066_ = new Options();
    public final GameRenderer f_91063_ = new GameRenderer();
    public final ParticleEngine f_91061_ = new ParticleEngine();
    private final User user;
    private final Font font = new Font();
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = ResourceManager.ofClasspath("assets");
    private final List<ResourceManagerReloadListener> reloadListeners = new ArrayList<>();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final LevelRenderer levelRenderer = new LevelRenderer();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final ModelManager modelManager = new ModelManager();
    private ClientPacketListener connection;
    private float partialTick;
    private boolean paused;
    /** The GUI's scaled size, which screens are opened with. */
    public int guiWidth = 427;
    public int guiHeight = 240;

    public Minecraft(User user) {
        this.user = user;
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    /** Client start on a mod's bus: key mappings, particle providers and reload listeners, then a resource load. */
    public void registerClientExtensions(IEventBus modBus) {
        modBus.post(new RegisterKeyMappingsEvent(f_91066_));
        modBus.post(new RegisterParticleProvidersEvent(f_91061_));
        modBus.post(new RegisterClientReloadListenersEvent(reloadListeners));
        reloadResources();
    }

    /** A resource load: the entity renderers are made again, then the reload listeners run. */
    public void reloadResources() {
        entityRenderDispatcher.createRenderers(entityModels);
        for (ResourceManagerReloadListener listener : reloadListeners) {
            listener.m_6213_(resourceManager);
        }
    }

    /** Joins a level as the given player: the connection's tab list starts with that player. */
    public void login(ClientLevel level, LocalPlayer player) {
        f_91073_ = level;
        f_91074_ = player;
        f_91072_ = new MultiPlayerGameMode(this);
        connection = new ClientPacketListener();
        connection.addPlayer(player.m_36316_());
        f_91061_.setLevel(level);
        level.m_7967_(player);
    }

    /** Leaves the level: LoggingOut is posted first, then the screen, level, player and connection are dropped. */
    public void disconnect() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        m_91152_(null);
        f_91073_ = null;
        f_91074_ = null;
        f_91072_ = null;
        f_91077_ = null;
        connection = null;
        f_91061_.setLevel(null);
    }

    /** One client tick: START, the level and its entities, the interaction keys, particles, END. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (!paused) {
            if (f_91073_ != null) {
                f_91073_.tick();
            }
            sendPosition();
            pick();
            if (f_91080_ == null && f_91074_ != null) {
                handleKeybinds();
            }
            f_91061_.tick();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        if (f_91073_ != null && f_91074_ != null) {
            levelRenderer.renderLevel(this, partialTick);
        }
    }

    /**
     * The crosshair target: along the player's look, the nearest of the first block within block reach and the
     * pickable entities (not spectators) within entity reach; a miss when there is neither.
     */
    private void pick() {
        f_91077_ = null;
        if (f_91073_ == null || f_91074_ == null) return;
        Vec3 eye = f_91074_.m_20299_(1.0F), look = f_91074_.m_20252_(1.0F);
        double blockReach = f_91074_.m_21133_(ForgeMod.BLOCK_REACH.get());
        double entityReach = f_91074_.m_21133_(ForgeMod.ENTITY_REACH.get());
        HitResult hit = f_91073_.m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(blockReach)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, f_91074_));
        double nearest = hit.m_6662_() == HitResult.Type.MISS ? Double.MAX_VALUE : eye.m_82557_(hit.m_82450_());
        Vec3 end = eye.m_82549_(look.m_82490_(entityReach));
        for (Entity entity : f_91073_.m_6249_(f_91074_, new AABB(eye, end).m_82400_(1.0), e -> !e.m_5833_() && e.m_6087_())) {
            Vec3 point = entity.m_20191_().m_82400_(entity.m_6143_()).m_82371_(eye, end).orElse(null);
            if (point != null && eye.m_82557_(point) < nearest) {
                nearest = eye.m_82557_(point);
                hit = new EntityHitResult(entity, point);
            }
        }
        f_91077_ = hit;
    }

    /** What the last frame drew. */
    public LevelRenderer levelRenderer() {
        return levelRenderer;
    }

    /** The local player's movement reaches its player on the integrated server, as the move packets would. */
    private void sendPosition() {
        MinecraftServer server = m_91092_();
        ServerPlayer mirror = server == null || f_91074_ == null ? null : server.m_6846_().m_11259_(f_91074_.m_20148_());
        if (mirror != null) {
            mirror.moveTo(f_91074_.m_20185_(), f_91074_.m_20186_(), f_91074_.m_20189_(), f_91074_.m_146908_(), f_91074_.getXRot());
        }
    }

    /** Each queued attack, use or pick-block click is offered to InputEvent.InteractionKeyMappingTriggered. */
    private void handleKeybinds() {
        while (f_91066_.keyAttack.m_90859_()) {
            MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, InteractionHand.MAIN_HAND));
        }
        while (f_91066_.keyUse.m_90859_()) {
            for (InteractionHand hand : InteractionHand.values()) {
                if (MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, hand))) {
                    break;
                }
            }
        }
        while (f_91066_.keyPickItem.m_90859_()) {
            MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(2, InteractionHand.MAIN_HAND));
        }
    }

    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        f_91080_ = screen;
        if (old != null && old != screen) {
            old.removed();
        }
        if (screen != null) {
            screen.init(this, guiWidth, guiHeight);
        }
    }

    public void execute(Runnable task) {
        task.run();
    }

    public float m_91296_() {
        return partialTick;
    }

    public boolean m_91104_() {
        return paused;
    }

    /** The integrated server runs in this JVM whenever there is one. */
    public boolean m_91090_() {
        return ServerLifecycleHooks.getCurrentServer() != null;
    }

    public MinecraftServer m_91092_() {
        return ServerLifecycleHooks.getCurrentServer();
    }

    public Overlay m_91265_() {
        return null;
    }

    public User m_91094_() {
        return user;
    }

    public Font font() {
        return font;
    }

    public ClientPacketListener m_91403_() {
        return connection;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher m_167982_() {
        return blockEntityRenderDispatcher;
    }

    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public EntityModelSet m_167973_() {
        return entityModels;
    }

    public ModelManager m_91304_() {
        return modelManager;
    }
}
