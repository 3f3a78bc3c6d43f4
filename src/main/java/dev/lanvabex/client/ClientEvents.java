/*
 * Client-side event handlers for the corpse mod, registered on the Forge bus. Each client tick
 * they advance the corpse manager, its compat helpers and flies, and handle queued loot-key
 * presses. During rendering they draw corpses after entities, let ClientCorpseManager take over or
 * capture dying-entity renders, and swap player arm poses and first-person hands while a corpse is
 * carried. Attack and use inputs are cast as a ray from the eye and turned into server packets
 * (open, carry, bury, ignite, harvest, head actions) in a fixed order of precedence. Block clicks
 * are suppressed while carrying, and logging out resets the shared state.
 */
package dev.lanvabex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.lanvabex.CorpseRigProfile;
import dev.lanvabex.ModItems;
import dev.lanvabex.client.render.CorpseArrowRenderer;
import dev.lanvabex.client.render.CorpseAshTextures;
import dev.lanvabex.client.render.CorpseBloodDecals;
import dev.lanvabex.client.render.CorpseRenderer;
import dev.lanvabex.client.render.CorpseTetherRenderer;
import dev.lanvabex.client.render.VisualHealthCorpseCompat;
import dev.lanvabex.config.ClientConfig;
import dev.lanvabex.config.ServerConfig;
import dev.lanvabex.network.BuryCorpsePacket;
import dev.lanvabex.network.CorpseUtilityPacket;
import dev.lanvabex.network.DetachedHeadActionPacket;
import dev.lanvabex.network.HarvestAshPacket;
import dev.lanvabex.network.IgniteCorpsePacket;
import dev.lanvabex.network.ModNetwork;
import dev.lanvabex.network.OpenCorpsePacket;
import dev.lanvabex.network.SetCorpseCarryPacket;
import dev.lanvabex.network.TakeCorpseHeadPacket;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "corpsebound", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientEvents {
    // Arm poses replaced while a player carries a corpse, restored after the player is rendered.
    private static final Map<PlayerModel<?>, SavedArmPoses> SAVED_ARM_POSES = new IdentityHashMap<>();
    /**
     * One pose object shared by both arms; the lambda picks the arm part from the side. The right
     * arm's second angle works out to -0.22 + -0.17 = -0.39 and the left arm's to 0.22 - 0.17 =
     * 0.05, so the arms are not mirrored exactly. The first angle is -1.3 and the third is 0 for
     * both.
     */
    private static final HumanoidModel.ArmPose CORPSE_CARRY_ARM_POSE = HumanoidModel.ArmPose.create(
            "LANVABEX_CORPSE_CARRY",
            true,
            (model, entity, arm) -> {
                ModelPart modelArm = arm == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
                modelArm.f_104203_ = -1.3F;
                modelArm.f_104204_ = (arm == HumanoidArm.RIGHT ? -0.22F : 0.22F) + -0.17F;
                modelArm.f_104205_ = 0.0F;
            });

    private ClientEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs only in the END phase, so it sees the state left by that tick's game update.
        if (event.phase == TickEvent.Phase.END) {
            Minecraft minecraft = Minecraft.m_91087_();
            EpicFightCarryCompat.updateFirstPersonOverride();
            // Reapplied on every tick while carrying, so anything that sets this flag back during
            // the tick is overridden again.
            if (minecraft.f_91074_ != null && ClientCorpseManager.isPlayerCarrying(minecraft.f_91074_.m_20148_())) {
                minecraft.f_91074_.m_6858_(false);
            }
            ClientCorpseManager.tick();
            VisualHealthCorpseCompat.tick();
            CorpseFlies.tick();
            // Calls openLootWithKey once for each time m_90859_ returns true, so several presses
            // queued in one tick each send their own request.
            while (CorpseKeyMappings.OPEN_LOOT.m_90859_()) {
                openLootWithKey(minecraft);
            }
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // beginFrame runs even when the mod is disabled, so the ash texture state still advances
        // once per frame.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            CorpseAshTextures.beginFrame();
        }
        // Corpses are drawn before blood decals, both in the AFTER_ENTITIES stage, using the
        // event's pose stack and frustum.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES && ClientConfig.ENABLED.get()) {
            CorpseRenderer.renderAll(event.getPoseStack(), event.getPartialTick(), event.getFrustum());
            CorpseBloodDecals.render(event.getPoseStack());
        }
    }

    /**
     * HIGHEST priority with receiveCanceled means the takeover decision runs first and runs even
     * when another handler has already cancelled the render. Cancelling here skips the normal
     * model render for the entity.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        if (!ClientConfig.ENABLED.get() || CorpseRigProfile.isFallbackDisabled(event.getEntity())) {
            return;
        }
        if (event.getEntity().m_21224_()) {
            // A corpse already marked ready always takes over. Otherwise takeover is attempted
            // only when the Epic Fight compat claims the death render, and it counts only if
            // takeOverDeathRender reports success.
            boolean takeover = ClientCorpseManager.isReady(event.getEntity());
            if (!takeover && EpicFightCarryCompat.controlsDeathRenderer(event.getEntity())) {
                takeover = ClientCorpseManager.takeOverDeathRender(event.getEntity(), event.getRenderer());
            }
            if (takeover) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Every living render that reaches Post hands its entity and renderer to the manager. Renders
     * cancelled in Pre get no Post, so entities taken over above are not captured again here.
     */
    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Post<?, ?> event) {
        ClientCorpseManager.capture(event.getEntity(), event.getRenderer());
    }

    /**
     * Restores poses left swapped by an earlier pass. If a Pre is cancelled after the swap, Post
     * never fires, and without this step the carry pose would stick to the shared model for other
     * players.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onRenderPlayerStart(RenderPlayerEvent.Pre event) {
        restoreArmPoses(((PlayerRenderer) event.getRenderer()).m_7200_());
    }

    /**
     * Runs at LOWEST priority, after other Pre handlers, so its pose swap is the last change made
     * to the model before rendering.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        if (!ClientCorpseManager.isPlayerCarrying(event.getEntity().m_20148_())) {
            return;
        }
        PlayerModel<?> model = ((PlayerRenderer) event.getRenderer()).m_7200_();
        // The model is shared across players drawn by the same renderer, hence the identity-keyed
        // save. A second put for the same model before a restore would overwrite the first saved
        // pair.
        SAVED_ARM_POSES.put(model, new SavedArmPoses(model.f_102815_, model.f_102816_));
        model.f_102815_ = CORPSE_CARRY_ARM_POSE;
        model.f_102816_ = CORPSE_CARRY_ARM_POSE;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderPlayer(RenderPlayerEvent.Post event) {
        restoreArmPoses(((PlayerRenderer) event.getRenderer()).m_7200_());
    }

    /**
     * remove makes the restore idempotent: the Pre-start and Post hooks may both call it, and only
     * the first call finds an entry.
     */
    private static void restoreArmPoses(PlayerModel<?> model) {
        SavedArmPoses saved = SAVED_ARM_POSES.remove(model);
        if (saved != null) {
            model.f_102815_ = saved.left();
            model.f_102816_ = saved.right();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // The custom hands are drawn only when the local player is carrying with both hand stacks
        // empty and the m_20145_ check false. In any other case vanilla hand rendering is left
        // alone.
        if (player == null
                || player.m_20145_()
                || !ClientCorpseManager.isPlayerCarrying(player.m_20148_())
                || !player.m_21205_().m_41619_()
                || !player.m_21206_().m_41619_()) {
            return;
        }
        // The off-hand pass is suppressed, because the main-hand pass below draws both arms.
        if (event.getHand() == InteractionHand.OFF_HAND) {
            event.setCanceled(true);
            return;
        }
        // If the renderer is not a PlayerRenderer, the off-hand pass is already cancelled but the
        // main-hand pass falls through to vanilla, so one arm still shows.
        if (!(minecraft.m_91290_().m_114382_(player) instanceof PlayerRenderer renderer)) {
            return;
        }

        // Both arms are drawn from the main-hand pass while carrying.
        event.setCanceled(true);
        PoseStack poseStack = event.getPoseStack();
        // Push and pop in try/finally keep the shared pose stack balanced even if an arm render
        // throws.
        poseStack.m_85836_();
        try {
            // Shared frame for both arms: a translate, then -85° and 90° rotations about two axes.
            // Each arm then adds its own mirrored offset.
            poseStack.m_252880_(-0.12F, -0.46F, -0.72F);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-85.0F));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(90.0F));
            renderCarryArm(renderer, player, event, HumanoidArm.RIGHT);
            renderCarryArm(renderer, player, event, HumanoidArm.LEFT);
        } finally {
            poseStack.m_85849_();
        }
    }

    private static void renderCarryArm(
            PlayerRenderer renderer, LocalPlayer player, RenderHandEvent event, HumanoidArm arm) {
        // side mirrors the per-arm transform. For the left arm, side is -1, so the roll becomes
        // +41° and the sideways shift becomes -0.3, while the other offsets stay the same.
        float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        try {
            poseStack.m_252781_(Axis.f_252436_.m_252977_(92.0F));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(45.0F));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(side * -41.0F));
            poseStack.m_252880_(side * 0.3F, -1.1F, 0.45F);
            if (arm == HumanoidArm.RIGHT) {
                renderer.m_117770_(poseStack, event.getMultiBufferSource(), event.getPackedLight(), player);
            } else {
                renderer.m_117813_(poseStack, event.getMultiBufferSource(), event.getPackedLight(), player);
            }
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * left holds the value read from f_102815_ and right the value from f_102816_, and
     * restoreArmPoses writes them back to the same fields.
     */
    private record SavedArmPoses(HumanoidModel.ArmPose left, HumanoidModel.ArmPose right) {
    }

    /**
     * Runs first and even on cancelled events, so carry handling always applies. The code then
     * returns early if another handler had cancelled the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Does nothing with no player, level or game mode, or while a screen is open.
        if (minecraft.f_91074_ == null
                || minecraft.f_91073_ == null
                || minecraft.f_91072_ == null
                || minecraft.f_91080_ != null) {
            return;
        }

        // The modifier state is read once, so every branch below sees the same value.
        boolean controlDown = Screen.m_96637_();
        UUID carriedCorpseId = ClientCorpseManager.carriedCorpseId();
        // While carrying, attack and pick-block do nothing and no swing is shown.
        if (carriedCorpseId != null && (event.isAttack() || event.isPickBlock())) {
            event.setCanceled(true);
            event.setSwingHand(false);
            return;
        }
        if (carriedCorpseId != null && event.isUseItem()) {
            // Use fires once per hand. Only the main-hand pass sends the drop request, so one
            // press sends one packet, and the off-hand pass is just swallowed.
            if (event.getHand() == InteractionHand.MAIN_HAND) {
                ModNetwork.CHANNEL.sendToServer(new SetCorpseCarryPacket(carriedCorpseId, false));
                event.setSwingHand(true);
            } else {
                event.setSwingHand(false);
            }
            event.setCanceled(true);
            return;
        }
        if (event.isCanceled()) {
            return;
        }
        // The head hit is tried before the ash harvest. Short-circuiting means at most one packet
        // is sent per attack.
        if (event.isAttack()
                && ClientConfig.ENABLED.get()
                && (tryHitDetachedHead(minecraft) || tryHarvestAsh(minecraft))) {
            event.setCanceled(true);
            event.setSwingHand(true);
            return;
        }
        if (!event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (!ClientConfig.ENABLED.get()) {
            return;
        }
        // Without the modifier, use-actions are tried in the order arrow pull, ignite, utility,
        // and the first one that succeeds consumes the event.
        if (!controlDown && CorpseArrowRenderer.tryPull(minecraft)) {
            event.setCanceled(true);
            event.setSwingHand(true);
            return;
        }
        if (!controlDown && tryIgniteCorpse(minecraft)) {
            event.setCanceled(true);
            event.setSwingHand(true);
            return;
        }
        if (!controlDown && tryCorpseUtility(minecraft)) {
            event.setCanceled(true);
            event.setSwingHand(true);
            return;
        }
        boolean handsEmpty = minecraft.f_91074_.m_21205_().m_41619_()
                && minecraft.f_91074_.m_21206_().m_41619_();
        // Modifier-use (carry pickup) needs both hands empty; otherwise the event is left to
        // vanilla.
        if (controlDown && !handsEmpty) {
            return;
        }
        // Holding the modifier disables burial, so shovelHand is null and the modifier branch
        // below decides.
        InteractionHand shovelHand = controlDown ? null : shovelHand(minecraft.f_91074_);
        // With items in hand and no shovel, corpse interaction happens only if the server config
        // allows it.
        if (!handsEmpty
                && shovelHand == null
                && !ServerConfig.ALLOW_HELD_ITEM_RIGHT_CLICK.get()) {
            return;
        }

        float partialTick = minecraft.m_91296_();
        Vec3 start = minecraft.f_91074_.m_20299_(partialTick);
        Vec3 direction = minecraft.f_91074_.m_20252_(partialTick);
        double reach = minecraft.f_91072_.m_105286_();
        // The ray runs from the eye along the view direction for the full block reach. It is
        // shortened to the vanilla hit point so corpses behind a block or entity are not picked.
        Vec3 end = start.m_82549_(direction.m_82490_(reach));
        HitResult vanillaHit = minecraft.f_91077_;
        if (vanillaHit != null
                && vanillaHit.m_6662_() != HitResult.Type.MISS) {
            Vec3 hitLocation = vanillaHit.m_82450_();
            // m_82557_ is compared against reach * reach. With a reach of 4.5, the hit point must
            // measure below 20.25 to clip the ray.
            if (start.m_82557_(hitLocation) < reach * reach) {
                end = hitLocation;
            }
        }

        // Shovel use searches with the burial-specific lookup. Every other use searches with the
        // general one, which can also return detached heads.
        ClientCorpseManager.InteractionTarget target = shovelHand != null
                ? ClientCorpseManager.findTargetedCorpseForBurial(start, end, partialTick)
                : ClientCorpseManager.findTargetedCorpse(start, end, partialTick);
        if (target == null) {
            return;
        }
        // A plain right-click on a body is accepted only for whole-harvest corpses or when the
        // loot input setting accepts right-click with the current Screen.m_96638_() state.
        if (!controlDown
                && shovelHand == null
                && !target.detachedHead()
                && !ClientCorpseManager.wholeHarvest(target.corpse().corpseId())
                && !ClientConfig.LOOT_INPUT.get().acceptsRightClick(Screen.m_96638_())) {
            return;
        }
        if (shovelHand != null) {
            if (target.detachedHead()) {
                ModNetwork.CHANNEL.sendToServer(new DetachedHeadActionPacket(
                        target.corpse().corpseId(), DetachedHeadActionPacket.Action.BURY, shovelHand));
            } else {
                ModNetwork.CHANNEL.sendToServer(new BuryCorpsePacket(
                        target.corpse().corpseId(), shovelHand));
            }
        } else if (target.detachedHead()) {
            // Taking a head needs both hands empty. Otherwise the event is not cancelled, and
            // vanilla handles the use.
            if (!handsEmpty) {
                return;
            }
            ModNetwork.CHANNEL.sendToServer(new TakeCorpseHeadPacket(target.corpse().corpseId()));
        } else if (controlDown) {
            ModNetwork.CHANNEL.sendToServer(new SetCorpseCarryPacket(target.corpse().corpseId(), true));
        } else {
            ModNetwork.CHANNEL.sendToServer(new OpenCorpsePacket(target.corpse().corpseId()));
        }
        event.setCanceled(true);
        // Burial sends its packet without a client-side swing; every other action swings.
        if (shovelHand != null) {
            event.setSwingHand(false);
        } else {
            event.setSwingHand(true);
        }
    }

    /**
     * Accepts a main-hand TAXIDERMY_KIT (preserve = true), Items.f_42655_, or an empty hand. Any
     * other item returns false so later checks can run.
     */
    private static boolean tryCorpseUtility(Minecraft minecraft) {
        ItemStack held = minecraft.f_91074_.m_21205_();
        boolean preserve = held.m_150930_(ModItems.TAXIDERMY_KIT.get());
        if (!preserve && !held.m_150930_(Items.f_42655_) && !held.m_41619_()) {
            return false;
        }

        float partial = minecraft.m_91296_();
        Vec3 start = minecraft.f_91074_.m_20299_(partial);
        Vec3 end = start.m_82549_(minecraft.f_91074_.m_20252_(partial)
                .m_82490_(minecraft.f_91072_.m_105286_()));
        // Clips the ray at the vanilla hit when it is closer than the ray end; this equals the
        // reach check in onInteractionKey. The same clipping appears in each helper below.
        if (minecraft.f_91077_ != null
                && minecraft.f_91077_.m_6662_() != HitResult.Type.MISS
                && start.m_82557_(minecraft.f_91077_.m_82450_()) < start.m_82557_(end)) {
            end = minecraft.f_91077_.m_82450_();
        }
        ClientCorpseManager.InteractionTarget target = ClientCorpseManager.findTargetedCorpseBody(start, end, partial);
        if (target == null) {
            return false;
        }
        // With an empty hand, the utility applies only to a corpse that CorpseTetherRenderer says
        // this player can untie.
        if (!preserve && held.m_41619_()
                && !CorpseTetherRenderer.canUntie(target.corpse().corpseId(), minecraft.f_91074_.m_20148_())) {
            return false;
        }
        ModNetwork.CHANNEL.sendToServer(new CorpseUtilityPacket(target.corpse().corpseId(), preserve));
        return true;
    }

    /**
     * Harvests only from ashed bodies. An unashed body returns false so the attack falls through
     * to vanilla.
     */
    private static boolean tryHarvestAsh(Minecraft minecraft) {
        float partial = minecraft.m_91296_();
        Vec3 start = minecraft.f_91074_.m_20299_(partial);
        Vec3 end = start.m_82549_(minecraft.f_91074_.m_20252_(partial)
                .m_82490_(minecraft.f_91072_.m_105286_()));
        HitResult hit = minecraft.f_91077_;
        if (hit != null
                && hit.m_6662_() != HitResult.Type.MISS
                && start.m_82557_(hit.m_82450_()) < start.m_82557_(end)) {
            end = hit.m_82450_();
        }
        ClientCorpseManager.InteractionTarget target = ClientCorpseManager.findTargetedCorpseBody(start, end, partial);
        if (target == null || !target.corpse().ashed()) {
            return false;
        }
        ModNetwork.CHANNEL.sendToServer(new HarvestAshPacket(target.corpse().corpseId()));
        return true;
    }

    private static boolean tryIgniteCorpse(Minecraft minecraft) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        // Checks the main hand first and falls back to the off hand only when the main hand is
        // empty. A non-matching main-hand item therefore blocks an off-hand match.
        ItemStack stack = minecraft.f_91074_.m_21205_();
        if (stack.m_41619_()) {
            hand = InteractionHand.OFF_HAND;
            stack = minecraft.f_91074_.m_21206_();
        }
        if (!stack.m_150930_(Items.f_42409_)
                && !stack.m_150930_(Items.f_42613_)) {
            return false;
        }
        float partial = minecraft.m_91296_();
        Vec3 start = minecraft.f_91074_.m_20299_(partial);
        Vec3 end = start.m_82549_(minecraft.f_91074_.m_20252_(partial)
                .m_82490_(minecraft.f_91072_.m_105286_()));
        HitResult hit = minecraft.f_91077_;
        if (hit != null
                && hit.m_6662_() != HitResult.Type.MISS
                && start.m_82557_(hit.m_82450_()) < start.m_82557_(end)) {
            end = hit.m_82450_();
        }
        ClientCorpseManager.InteractionTarget target = ClientCorpseManager.findTargetedCorpse(start, end, partial);
        if (target == null) {
            return false;
        }
        // The hand that held the item goes to the server with either action. Heads get the IGNITE
        // head action, and bodies get IgniteCorpsePacket.
        if (target.detachedHead()) {
            ModNetwork.CHANNEL.sendToServer(new DetachedHeadActionPacket(
                    target.corpse().corpseId(), DetachedHeadActionPacket.Action.IGNITE, hand));
        } else {
            ModNetwork.CHANNEL.sendToServer(new IgniteCorpsePacket(target.corpse().corpseId(), hand));
        }
        return true;
    }

    private static boolean tryHitDetachedHead(Minecraft minecraft) {
        float partial = minecraft.m_91296_();
        Vec3 start = minecraft.f_91074_.m_20299_(partial);
        Vec3 end = start.m_82549_(minecraft.f_91074_.m_20252_(partial)
                .m_82490_(minecraft.f_91072_.m_105286_()));
        HitResult hit = minecraft.f_91077_;
        if (hit != null
                && hit.m_6662_() != HitResult.Type.MISS
                && start.m_82557_(hit.m_82450_()) < start.m_82557_(end)) {
            end = hit.m_82450_();
        }
        ClientCorpseManager.InteractionTarget target = ClientCorpseManager.findTargetedCorpse(start, end, partial);
        // Returns false for bodies as well as misses, so a body does not consume the attack here;
        // tryHarvestAsh then gets its turn.
        if (target == null || !target.detachedHead()) {
            return false;
        }
        ModNetwork.CHANNEL.sendToServer(new DetachedHeadActionPacket(
                target.corpse().corpseId(), DetachedHeadActionPacket.Action.HIT, InteractionHand.MAIN_HAND));
        return true;
    }

    /**
     * Same guards as the interaction handler, plus the key does nothing while carrying or with the
     * mod disabled.
     */
    private static void openLootWithKey(Minecraft minecraft) {
        if (minecraft.f_91074_ == null
                || minecraft.f_91073_ == null
                || minecraft.f_91072_ == null
                || minecraft.f_91080_ != null
                || ClientCorpseManager.carriedCorpseId() != null
                || !ClientConfig.ENABLED.get()) {
            return;
        }
        float partialTick = minecraft.m_91296_();
        Vec3 start = minecraft.f_91074_.m_20299_(partialTick);
        Vec3 end = start.m_82549_(minecraft.f_91074_.m_20252_(partialTick).m_82490_(
                minecraft.f_91072_.m_105286_()));
        HitResult hit = minecraft.f_91077_;
        if (hit != null
                && hit.m_6662_() != HitResult.Type.MISS
                && start.m_82557_(hit.m_82450_()) < start.m_82557_(end)) {
            end = hit.m_82450_();
        }
        ClientCorpseManager.InteractionTarget target = ClientCorpseManager.findTargetedCorpse(start, end, partialTick);
        if (target == null) {
            return;
        }
        // A targeted head is taken only with both hands empty. With items held, the press does
        // nothing and never falls through to opening loot.
        if (target.detachedHead()) {
            if (minecraft.f_91074_.m_21205_().m_41619_()
                    && minecraft.f_91074_.m_21206_().m_41619_()) {
                ModNetwork.CHANNEL.sendToServer(new TakeCorpseHeadPacket(target.corpse().corpseId()));
            }
            return;
        }
        // Uses the two-argument constructor with true, unlike the one-argument form sent by
        // right-click.
        ModNetwork.CHANNEL.sendToServer(new OpenCorpsePacket(target.corpse().corpseId(), true));
    }

    /**
     * The off hand counts only when the main hand is empty. For example, a non-shovel item in the
     * main hand and a shovel in the off hand gives null, so no burial happens.
     */
    private static InteractionHand shovelHand(LocalPlayer player) {
        if (player.m_21205_().canPerformAction(ToolActions.SHOVEL_DIG)) {
            return InteractionHand.MAIN_HAND;
        }
        if (player.m_21205_().m_41619_() && player.m_21206_().canPerformAction(ToolActions.SHOVEL_DIG)) {
            return InteractionHand.OFF_HAND;
        }
        return null;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // While carrying, block use and item use on blocks are denied and the event is cancelled
        // with FAIL.
        if (ClientCorpseManager.isPlayerCarrying(event.getEntity().m_20148_())) {
            event.setUseBlock(Event.Result.DENY);
            event.setUseItem(Event.Result.DENY);
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // While carrying, left-clicking a block is cancelled, so nothing is mined or hit.
        if (ClientCorpseManager.isPlayerCarrying(event.getEntity().m_20148_())) {
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
        }
    }

    /**
     * Restores the compat first-person override and clears the manager, so carry and corpse state
     * do not carry over into the next session.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        EpicFightCarryCompat.restoreFirstPersonOverride();
        ClientCorpseManager.clear();
    }
}
