/*
 * Builds a corpse visual from a living entity's quadruped model by snapshotting its six part trees
 * into meshes and fitting each mesh onto a rig. The rig is derived from the packet's width and
 * height. capture reads the part fields by reflection and saves every reachable part's state
 * before resetting it and the three model flags. It then applies the baby pose stacks, snapshots
 * head, body and four legs against one shared vertex budget, and hands the meshes to createVisual,
 * which computes the bindings and joints. A finally block puts every saved value back, whichever
 * way capture exits, so the live model is left as it was found.
 */
package dev.lanvabex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.lanvabex.network.SpawnCorpsePacket;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.AgeableListModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.QuadrupedModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Quadruped model capture, including a defensive subset of the vanilla baby transforms. */
public final class QuadrupedAppearanceCapture {
  /**
   * Starting value of the vertex budget; the same one-element array holding it is passed to all
   * six snapshot calls, so whatever count one part leaves there is what the next part starts from.
   */
  private static final int MAX_CAPTURED_VERTICES = 50_000;
  private static final float ENTITY_MODEL_BASE_HEIGHT = 1.501F;
  /**
   * Each field is looked up once at class load; a lookup that fails stays null and makes
   * reflectionReady reject every later capture.
   */
  private static final Field HEAD =
      find(QuadrupedModel.class, "head", "f_103492_");
  private static final Field BODY =
      find(QuadrupedModel.class, "body", "f_103493_");
  private static final Field RIGHT_HIND =
      find(QuadrupedModel.class, "rightHindLeg", "f_170852_");
  private static final Field LEFT_HIND =
      find(QuadrupedModel.class, "leftHindLeg", "f_170853_");
  private static final Field RIGHT_FRONT =
      find(QuadrupedModel.class, "rightFrontLeg", "f_170854_");
  private static final Field LEFT_FRONT =
      find(QuadrupedModel.class, "leftFrontLeg", "f_170855_");
  private static final Field SCALE_HEAD =
      find(AgeableListModel.class, "scaleHead", "f_102007_");
  private static final Field BABY_HEAD_SCALE =
      find(AgeableListModel.class, "babyHeadScale", "f_102010_");
  private static final Field BABY_BODY_SCALE =
      find(AgeableListModel.class, "babyBodyScale", "f_102011_");
  private static final Field BODY_Y_OFFSET =
      find(AgeableListModel.class, "bodyYOffset", "f_102012_");
  private static final Field BABY_Y_HEAD_OFFSET =
      find(AgeableListModel.class, "babyYHeadOffset", "f_170338_");
  private static final Field BABY_Z_HEAD_OFFSET =
      find(AgeableListModel.class, "babyZHeadOffset", "f_170339_");

  private QuadrupedAppearanceCapture() {
  }

  public static CapturedQuadrupedVisual capture(
      SpawnCorpsePacket packet, LivingEntity entity,
      LivingEntityRenderer<?, ?> renderer) {
    if (packet == null || entity == null || renderer == null) {
      return null;
    }
    EntityModel<?> rawModel;
    try {
      rawModel = renderer.m_7200_();
    } catch (RuntimeException unfinished) {
      return null;
    }
    if (!(rawModel instanceof QuadrupedModel<?> model)
        || !reflectionReady()) {
      return null;
    }

    // The three model flags are saved before the try so the finally block can always write them
    // back, even when capture returns early.
    boolean previousYoung = model.f_102610_;
    boolean previousRiding = model.f_102609_;
    float previousAttackTime = model.f_102608_;
    // Starts empty so that a failure before saveTrees runs makes restore in the finally block a
    // no-op.
    List<PartState> states = List.of();
    try {
      ModelPart head = part(HEAD, model);
      ModelPart body = part(BODY, model);
      ModelPart rightHind = part(RIGHT_HIND, model);
      ModelPart leftHind = part(LEFT_HIND, model);
      ModelPart rightFront = part(RIGHT_FRONT, model);
      ModelPart leftFront = part(LEFT_FRONT, model);
      ModelPart[] roots = {head, body, rightHind, leftHind, rightFront,
                            leftFront};
      // part returns null for a missing or non-ModelPart field, and this check turns that, a
      // hidden root or two fields sharing one instance into a plain null result.
      if (!allDistinctAndRenderable(roots)) {
        return null;
      }
      ResourceLocation texture =
          HumanoidAppearanceCapture.captureTexture(entity, renderer);
      if (texture == null) {
        return null;
      }
      // The render type is created eagerly, keeping any failure on this
      // best-effort path.
      RenderType renderType = model.m_103119_(texture);
      if (renderType == null) {
        return null;
      }

      // States are saved before neutralize changes anything; reversing these two calls would save
      // the already reset values and lose the live pose.
      states = saveTrees(roots);
      neutralize(states);
      model.f_102610_ = entity.m_6162_();
      model.f_102609_ = false;
      model.f_102608_ = 0.0F;
      // Reads the model's baby fields after the flags are set; a null means those fields held
      // unusable values and the capture gives up, with the finally block still restoring
      // everything.
      BabyTransform transform =
          babyTransform(model, entity.m_6162_());
      if (transform == null) {
        return null;
      }

      int[] remainingVertices = {MAX_CAPTURED_VERTICES};
      // The head takes the head pose stack and the body and all four legs take the body pose
      // stack, matching how babyTransform splits the two.
      ArticulatedPartMesh capturedHead =
          capturePart(head, transform.headPose(), remainingVertices);
      ArticulatedPartMesh capturedBody =
          capturePart(body, transform.bodyPose(), remainingVertices);
      ArticulatedPartMesh capturedLeftFront =
          capturePart(leftFront, transform.bodyPose(), remainingVertices);
      ArticulatedPartMesh capturedRightFront =
          capturePart(rightFront, transform.bodyPose(), remainingVertices);
      ArticulatedPartMesh capturedLeftHind =
          capturePart(leftHind, transform.bodyPose(), remainingVertices);
      ArticulatedPartMesh capturedRightHind =
          capturePart(rightHind, transform.bodyPose(), remainingVertices);
      // A part that produced no vertices, for example because the shared budget ran out before it,
      // aborts the whole visual.
      if (capturedHead.isEmpty() || capturedBody.isEmpty()
          || capturedLeftFront.isEmpty() || capturedRightFront.isEmpty()
          || capturedLeftHind.isEmpty() || capturedRightHind.isEmpty()) {
        return null;
      }
      float modelScale = LivingRendererScaleCapture.combined(
          entity, renderer, packet.visualScale());
      // The pivot array order is head, left front, right front, left hind, right hind, which is
      // the order createVisual reads indices 0 to 4 in.
      return createVisual(packet, texture, renderType, null, modelScale,
          capturedHead, capturedBody, capturedLeftFront,
          capturedRightFront, capturedLeftHind, capturedRightHind,
          new Vector3f[] {
              pivot(head, transform.headPose()),
              pivot(leftFront, transform.bodyPose()),
              pivot(rightFront, transform.bodyPose()),
              pivot(leftHind, transform.bodyPose()),
              pivot(rightHind, transform.bodyPose())});
    } catch (ReflectiveOperationException | LinkageError | RuntimeException unfinished) {
      return null;
    } finally {
      restore(states);
      model.f_102610_ = previousYoung;
      model.f_102609_ = previousRiding;
      model.f_102608_ = previousAttackTime;
    }
  }

  /**
   * Returns null if the packet, texture, render type or any mesh is null, or if the packet's size
   * or modelScale cannot form a rig; overlayRenderType may be null, as capture passes it. pivots
   * must hold at least five entries in the order capture builds them.
   */
  static CapturedQuadrupedVisual createVisual(
      SpawnCorpsePacket packet, ResourceLocation texture, RenderType renderType,
      RenderType overlayRenderType, float modelScale,
      ArticulatedPartMesh head, ArticulatedPartMesh body,
      ArticulatedPartMesh leftFront, ArticulatedPartMesh rightFront,
      ArticulatedPartMesh leftHind, ArticulatedPartMesh rightHind,
      Vector3f[] pivots) {
    if (packet == null || texture == null || renderType == null
        || head == null || body == null || leftFront == null
        || rightFront == null || leftHind == null || rightHind == null) {
      return null;
    }
    RigBindings bindings = createBindings(packet, modelScale, head, body,
        leftFront, rightFront, leftHind, rightHind);
    if (bindings == null) {
      return null;
    }
    return new CapturedQuadrupedVisual(texture, renderType,
        overlayRenderType, modelScale, head, body, leftFront, rightFront,
        leftHind, rightHind, bindings.head(), bindings.body(),
        bindings.leftFront(), bindings.rightFront(), bindings.leftHind(),
        bindings.rightHind(), List.of(
            joint(head, body, bindings.body(), pivots[0], modelScale),
            joint(leftFront, body, bindings.body(), pivots[1], modelScale),
            joint(rightFront, body, bindings.body(), pivots[2], modelScale),
            joint(leftHind, body, bindings.body(), pivots[3], modelScale),
            joint(rightHind, body, bindings.body(), pivots[4], modelScale)));
  }

  /**
   * The part's three pivot fields are divided by 16, the same divisor babyTransform applies to its
   * offsets, and then carried through the pose stack's current matrix.
   */
  static Vector3f pivot(ModelPart part, PoseStack pose) {
    return pose.m_85850_().m_252922_().transformPosition(new Vector3f(
        part.f_104200_ / 16.0F, part.f_104201_ / 16.0F,
        part.f_104202_ / 16.0F));
  }

  /**
   * socket places the pivot relative to the body mesh's centre, scaled and then shifted by the
   * body binding's offset; localPivot is the same pivot relative to this mesh's own centre. For a
   * pivot at (0, 0.5, 0.4), a body centre at (0, 0.4, 0), scale 2 and a zero body offset, socket
   * is (0, 0.2, 0.8).
   */
  static CapturedQuadrupedVisual.JointBinding joint(
      ArticulatedPartMesh mesh, ArticulatedPartMesh body,
      CapturedQuadrupedVisual.PartBinding bodyBinding, Vector3f pivot,
      float modelScale) {
    Vector3f socket = new Vector3f(pivot)
        .sub(body.centerX(), body.middleY(), body.centerZ()).mul(modelScale)
        .add(bodyBinding.offsetX(), bodyBinding.offsetY(),
            bodyBinding.offsetZ());
    Vector3f localPivot = new Vector3f(pivot)
        .sub(mesh.centerX(), mesh.middleY(), mesh.centerZ()).mul(modelScale);
    return new CapturedQuadrupedVisual.JointBinding(socket.x, socket.y,
        socket.z, localPivot.x, localPivot.y, localPivot.z);
  }

  static BabyTransform babyTransform(AgeableListModel<?> model, boolean baby)
      throws ReflectiveOperationException {
    PoseStack headPose = new PoseStack();
    PoseStack bodyPose = new PoseStack();
    // Adults get two fresh PoseStacks that have had nothing applied to them.
    if (!baby) {
      return new BabyTransform(headPose, bodyPose);
    }
    boolean scaleHead = SCALE_HEAD.getBoolean(model);
    float headScale = BABY_HEAD_SCALE.getFloat(model);
    float bodyScale = BABY_BODY_SCALE.getFloat(model);
    float headY = BABY_Y_HEAD_OFFSET.getFloat(model);
    float headZ = BABY_Z_HEAD_OFFSET.getFloat(model);
    float bodyY = BODY_Y_OFFSET.getFloat(model);
    // Non-finite values and zero or negative scales are rejected before they are used as divisors.
    if (!Float.isFinite(headScale) || !Float.isFinite(bodyScale)
        || !Float.isFinite(headY) || !Float.isFinite(headZ)
        || !Float.isFinite(bodyY) || headScale <= 0.0F
        || bodyScale <= 0.0F) {
      return null;
    }
    if (scaleHead) {
      // With babyHeadScale 2 this gives 0.75 on each axis, and a head Y offset of 16 becomes 1.0
      // in the following call.
      float scale = 1.5F / headScale;
      headPose.m_85841_(scale, scale, scale);
    }
    headPose.m_252880_(0.0F, headY / 16.0F, headZ / 16.0F);
    // The body pose is always scaled for babies, while the head is scaled only when the scaleHead
    // field is true.
    float scale = 1.0F / bodyScale;
    bodyPose.m_85841_(scale, scale, scale);
    bodyPose.m_252880_(0.0F, bodyY / 16.0F, 0.0F);
    return new BabyTransform(headPose, bodyPose);
  }

  private static ArticulatedPartMesh capturePart(
      ModelPart part, PoseStack poseStack, int[] remainingVertices) {
    return ArticulatedPartMesh.snapshot(
        part, poseStack, remainingVertices);
  }

  private static RigBindings createBindings(
      SpawnCorpsePacket packet, float modelScale,
      ArticulatedPartMesh headMesh, ArticulatedPartMesh bodyMesh,
      ArticulatedPartMesh leftFrontMesh, ArticulatedPartMesh rightFrontMesh,
      ArticulatedPartMesh leftHindMesh, ArticulatedPartMesh rightHindMesh) {
    float width = packet.width();
    float height = packet.height();
    if (!Float.isFinite(width) || !Float.isFinite(height)
        || width <= 0.0F || height <= 0.0F
        || !Float.isFinite(modelScale) || modelScale <= 0.0F) {
      return null;
    }
    // The rig length is taken from the larger of two estimates: for width 0.9 and height 1.4 it is
    // max(1.44, 1.12) = 1.44, putting the pelvis at z = -0.5184 and the chest at z = 0.4032.
    float length = Math.max(width * 1.6F, height * 0.8F);
    Vector3f pelvis = point(0.0F, height * 0.67F, -0.36F * length);
    Vector3f chest = point(0.0F, height * 0.75F, 0.28F * length);
    Vector3f neck = point(0.0F, height * 0.82F, 0.4F * length);
    Vector3f head = point(0.0F, height * 0.88F, 0.56F * length);
    Vector3f leftShoulder = point(width * 0.32F, height * 0.59F, length * 0.22F);
    Vector3f leftWrist = point(width * 0.35F, height * 0.07F, length * 0.25F);
    Vector3f rightShoulder = point(-width * 0.32F, height * 0.59F, length * 0.22F);
    Vector3f rightWrist =
        point(-width * 0.35F, height * 0.07F, length * 0.25F);
    Vector3f leftHip = point(width * 0.3F, height * 0.51F, -0.28F * length);
    Vector3f leftAnkle =
        point(width * 0.33F, height * 0.07F, -0.31F * length);
    Vector3f rightHip = point(-width * 0.3F, height * 0.51F, -0.28F * length);
    Vector3f rightAnkle =
        point(-width * 0.33F, height * 0.07F, -0.31F * length);
    Vector3f chestFront = point(0.0F, height * 0.75F, 0.36F * length);

    // Spans right shoulder to left shoulder, 0.64 × width along X, and serves as the shared side
    // axis for every rotation built below.
    Vector3f lateral = new Vector3f(leftShoulder).sub(rightShoulder);
    // A null rotation means the lateral or forward vector was too short to define a frame, and the
    // whole rig is rejected.
    Quaternionf bodyRotation =
        polarRotation(lateral, new Vector3f(chest).sub(pelvis));
    Quaternionf headRotation =
        polarRotation(lateral, new Vector3f(head).sub(neck));
    if (bodyRotation == null || headRotation == null) {
      return null;
    }
    Vector3f torsoFront = new Vector3f(chestFront).sub(chest);
    return new RigBindings(
        bind(headMesh, head, headRotation, 1.0F, modelScale),
        bind(bodyMesh, midpoint(pelvis, chest), bodyRotation, 1.0F, modelScale),
        bindBone(leftFrontMesh, leftShoulder, leftWrist, lateral, torsoFront,
            modelScale),
        bindBone(rightFrontMesh, rightShoulder, rightWrist, lateral, torsoFront,
            modelScale),
        bindBone(leftHindMesh, leftHip, leftAnkle, lateral, torsoFront,
            modelScale),
        bindBone(rightHindMesh, rightHip, rightAnkle, lateral, torsoFront,
            modelScale));
  }

  /**
   * restLength is never zero when createBindings calls this, since each shoulder or hip sits
   * higher than its wrist or ankle whenever height is positive.
   */
  private static CapturedQuadrupedVisual.PartBinding bindBone(
      ArticulatedPartMesh mesh, Vector3f first, Vector3f second,
      Vector3f lateral, Vector3f front, float modelScale) {
    float restLength = new Vector3f(second).sub(first).length();
    Vector3f direction = new Vector3f(second).sub(first)
        .div(restLength);
    Quaternionf rotation =
        CorpseRenderer.boneRotation(direction, lateral, front);
    return bind(mesh, midpoint(first, second), rotation, restLength,
        modelScale);
  }

  /**
   * The mesh centre has its Y measured down from ENTITY_MODEL_BASE_HEIGHT and its Z negated, then
   * it is scaled. Its offset from the rest anchor is rotated by the inverse rest rotation so it is
   * expressed in the bone's own frame. For a centre Y of 0.5 and scale 1, desired Y is 1.001.
   */
  private static CapturedQuadrupedVisual.PartBinding bind(
      ArticulatedPartMesh mesh, Vector3f restAnchor, Quaternionf restRotation,
      float restLength, float modelScale) {
    Vector3f desiredCenter =
        new Vector3f(mesh.centerX(), ENTITY_MODEL_BASE_HEIGHT - mesh.middleY(),
            -mesh.centerZ()).mul(modelScale);
    Vector3f localOffset = desiredCenter.sub(restAnchor)
        .rotate(new Quaternionf(restRotation).conjugate());
    return new CapturedQuadrupedVisual.PartBinding(
        localOffset.x, localOffset.y, localOffset.z, restLength);
  }

  /**
   * Builds an orthonormal frame: lateral is normalized, its component is removed from forward, and
   * down is their cross product. Any vector whose squared length falls under 1e-8 yields null
   * instead of a NaN-filled rotation.
   */
  private static Quaternionf polarRotation(
      Vector3f lateralSource, Vector3f forwardSource) {
    Vector3f lateral = new Vector3f(lateralSource);
    Vector3f forward = new Vector3f(forwardSource);
    if (lateral.lengthSquared() < 1.0e-8F
        || forward.lengthSquared() < 1.0e-8F) {
      return null;
    }
    lateral.normalize();
    forward.fma(-forward.dot(lateral), lateral);
    if (forward.lengthSquared() < 1.0e-8F) {
      return null;
    }
    forward.normalize();
    Vector3f down = new Vector3f(lateral).cross(forward).normalize();
    return CorpseRenderer.boneRotation(down, lateral, forward);
  }

  private static Vector3f midpoint(Vector3f first, Vector3f second) {
    return new Vector3f(first).add(second).mul(0.5F);
  }

  private static Vector3f point(float lateral, float up, float forward) {
    return new Vector3f(lateral, up, forward);
  }

  /**
   * The identity map makes a part reachable from more than one root get saved once, so restore
   * never replays two copies of one part.
   */
  static List<PartState> saveTrees(ModelPart[] roots) {
    Map<ModelPart, Boolean> seen = new IdentityHashMap<>();
    List<PartState> result = new ArrayList<>();
    for (ModelPart root : roots) {
      root.m_171331_().forEach(part -> {
        if (seen.put(part, Boolean.TRUE) == null) {
          result.add(PartState.capture(part));
        }
      });
    }
    return result;
  }

  /**
   * After m_233569_ runs, the saved scale, visibility and skip-draw values are written back, so
   * any change from that call to those fields is undone and only the pose fields keep its effect.
   */
  static void neutralize(List<PartState> states) {
    for (PartState state : states) {
      state.part.m_233569_();
      state.part.f_233553_ = state.xScale;
      state.part.f_233554_ = state.yScale;
      state.part.f_233555_ = state.zScale;
      state.part.f_104207_ = state.visible;
      state.part.f_233556_ = state.skipDraw;
    }
  }

  static void restore(List<PartState> states) {
    for (PartState state : states) {
      try {
        // Each part is restored in its own try so one failing part cannot leave the rest of the
        // tree altered.
        state.restore();
      } catch (RuntimeException secondaryIsolation) {
        // Remaining independent original values still get a restoration pass.
      }
    }
  }

  /**
   * Fails on a null root, a root whose f_104207_ field is false, or the same instance appearing
   * twice; for example, head and body fields pointing at one part fail here.
   */
  static boolean allDistinctAndRenderable(ModelPart[] roots) {
    Map<ModelPart, Boolean> seen = new IdentityHashMap<>();
    for (ModelPart root : roots) {
      if (root == null || !root.f_104207_
          || seen.put(root, Boolean.TRUE) != null) {
        return false;
      }
    }
    return true;
  }

  private static ModelPart part(Field field, QuadrupedModel<?> model)
      throws IllegalAccessException {
    Object value = field.get(model);
    return value instanceof ModelPart part ? part : null;
  }

  private static boolean reflectionReady() {
    return HEAD != null && BODY != null && RIGHT_HIND != null
        && LEFT_HIND != null && RIGHT_FRONT != null && LEFT_FRONT != null
        && SCALE_HEAD != null && BABY_HEAD_SCALE != null
        && BABY_BODY_SCALE != null && BODY_Y_OFFSET != null
        && BABY_Y_HEAD_OFFSET != null && BABY_Z_HEAD_OFFSET != null;
  }

  /**
   * Tries the declared field name first, making it accessible, and falls back to Forge's
   * reflection helper with the second name; if that also fails, the result is null rather than an
   * exception.
   */
  private static Field find(Class<?> owner, String mappedName,
      String srgName) {
    try {
      Field field = owner.getDeclaredField(mappedName);
      field.setAccessible(true);
      return field;
    } catch (NoSuchFieldException development) {
      try {
        return ObfuscationReflectionHelper.findField(owner, srgName);
      } catch (RuntimeException production) {
        return null;
      }
    }
  }

  record BabyTransform(PoseStack headPose, PoseStack bodyPose) {
  }

  private record RigBindings(CapturedQuadrupedVisual.PartBinding head,
      CapturedQuadrupedVisual.PartBinding body,
      CapturedQuadrupedVisual.PartBinding leftFront,
      CapturedQuadrupedVisual.PartBinding rightFront,
      CapturedQuadrupedVisual.PartBinding leftHind,
      CapturedQuadrupedVisual.PartBinding rightHind) {
  }

  /**
   * Holds everything neutralize and restore touch on one part, so saving and restoring cover the
   * same fields.
   */
  record PartState(ModelPart part, PartPose pose, float xScale,
      float yScale, float zScale, boolean visible, boolean skipDraw) {
    static PartState capture(ModelPart part) {
      return new PartState(part, part.m_171308_(), part.f_233553_,
          part.f_233554_, part.f_233555_, part.f_104207_, part.f_233556_);
    }

    void restore() {
      part.m_171322_(pose);
      part.f_233553_ = xScale;
      part.f_233554_ = yScale;
      part.f_233555_ = zScale;
      part.f_104207_ = visible;
      part.f_233556_ = skipDraw;
    }
  }
}
