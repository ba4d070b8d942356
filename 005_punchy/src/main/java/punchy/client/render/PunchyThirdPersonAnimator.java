/*
 * Retargets a Bedrock-style bone animation onto the vanilla player model, for the local player
 * only. Each call loads the geometry if needed, lets the pose handler pose the geometry bones,
 * then, for each of the six main limbs, takes the bone's animated world matrix relative to its
 * rest world matrix and multiplies that delta onto the vanilla part's own transform. The overlay
 * parts (hat, jacket, sleeves, pants) instead get their motion relative to their parent bone. The
 * result is stored on the part as an explicit transform through TransformablePart. Any part whose
 * bone chain carries no explicit transform, or lacks data, has that transform cleared so it
 * renders from its own fields.
 */
package punchy.client.render;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

import punchy.client.access.TransformablePart;
import punchy.client.animation.PunchyThirdPersonAnimationManager;
import punchy.client.model.SimpleBedrockGeoThirdPerson;

public final class PunchyThirdPersonAnimator {
  private static final String GEO_PATH = "geo/player_3_per.geo.json";

  private PunchyThirdPersonAnimator() {
  }

  public static void apply(AbstractClientPlayer player, PlayerModel model, float partialTicks) {
    if (player == null || model == null) {
      return;
    }
    Minecraft mc = Minecraft.getInstance();
    if (mc == null || mc.options == null) {
      return;
    }
    // Only the local player is animated; any other player's model has every explicit transform
    // cleared so it renders from its own part values.
    if (mc.player == null || !player.getUUID().equals(mc.player.getUUID())) {
      clearModel(model);
      return;
    }

    // Loading is retried on every call while the part map stays empty, and the model is cleared
    // each time until it fills.
    ensureGeoLoaded();
    Map<String, ModelPart> geoMap = SimpleBedrockGeoThirdPerson.loadedParts;
    if (geoMap.isEmpty()) {
      clearModel(model);
      return;
    }

    // The bones must be posed before the matrices below are built, since those read each geometry
    // part's explicit transform.
    PunchyThirdPersonAnimationManager.POSE_HANDLER.applyTransformations(geoMap, partialTicks);

    ModelPart geoHead = geoMap.get("head");
    ModelPart geoBody = geoMap.get("body");
    ModelPart geoLeftArm = geoMap.get("left_arm");
    ModelPart geoRightArm = geoMap.get("right_arm");
    ModelPart geoLeftLeg = geoMap.get("left_leg");
    ModelPart geoRightLeg = geoMap.get("right_leg");

    applyWorldPart("head", model.head, geoHead, geoMap);
    applyWorldPart("body", model.body, geoBody, geoMap);
    applyWorldPart("left_arm", model.leftArm, geoLeftArm, geoMap);
    applyWorldPart("right_arm", model.rightArm, geoRightArm, geoMap);
    applyWorldPart("left_leg", model.leftLeg, geoLeftLeg, geoMap);
    applyWorldPart("right_leg", model.rightLeg, geoRightLeg, geoMap);

    // Overlays are measured against their parent bone rather than in world space, so a sleeve that
    // moves rigidly with its arm gets an identity delta.
    applyLocalPart("hat", "head", model.hat, geoMap);
    applyLocalPart("jacket", "body", model.jacket, geoMap);
    applyLocalPart("left_sleeve", "left_arm", model.leftSleeve, geoMap);
    applyLocalPart("right_sleeve", "right_arm", model.rightSleeve, geoMap);
    applyLocalPart("left_pants", "left_leg", model.leftPants, geoMap);
    applyLocalPart("right_pants", "right_leg", model.rightPants, geoMap);
  }

  private static void ensureGeoLoaded() {
    if (!SimpleBedrockGeoThirdPerson.loadedParts.isEmpty()) {
      return;
    }
    Identifier geoId = Identifier.fromNamespaceAndPath("punchy", GEO_PATH);
    SimpleBedrockGeoThirdPerson.load(geoId);
  }

  /**
   * delta = restWorld⁻¹ · world is the bone's motion away from rest, expressed in its rest frame.
   * Multiplying it onto the vanilla matrix keeps the vanilla placement. If the animated world
   * matrix equals rest, delta is the identity and the part keeps exactly its own pose.
   */
  private static void applyWorldPart(String boneName,
                                     ModelPart target,
                                     ModelPart source,
                                     Map<String, ModelPart> geoMap) {
    if (target == null) {
      return;
    }
    // One-element array used as an out-parameter; buildWorldMatrix sets it true when any bone on
    // the chain has an explicit transform.
    boolean[] hasExplicit = new boolean[1];
    Matrix4f world = buildWorldMatrix(boneName, geoMap, new HashSet<>(), hasExplicit);
    Matrix4f restWorld = SimpleBedrockGeoThirdPerson.restWorldByName.get(boneName);
    if (world == null || restWorld == null || !hasExplicit[0]) {
      clearPart(target);
      return;
    }
    // restWorld is copied first because JOML's invert and mul change the matrix they are called
    // on, which would corrupt the cached rest matrix.
    Matrix4f delta = new Matrix4f(restWorld).invert().mul(world);
    Matrix4f base = getVanillaBaseMatrix(target);
    Matrix4f finalWorld = base.mul(delta);
    // Parts that don't implement TransformablePart are left untouched.
    if (target instanceof TransformablePart transformable) {
      transformable.punchy$setExplicitTransform(finalWorld);
    }
  }

  private static void applyLocalPart(String boneName,
                                     String parentBone,
                                     ModelPart target,
                                     Map<String, ModelPart> geoMap) {
    if (target == null) {
      return;
    }
    boolean[] hasExplicit = new boolean[1];
    Matrix4f localDelta = buildLocalDeltaMatrix(boneName, parentBone, geoMap, hasExplicit);
    if (localDelta == null || !hasExplicit[0]) {
      clearPart(target);
      return;
    }
    Matrix4f base = getVanillaBaseMatrix(target);
    Matrix4f finalLocal = base.mul(localDelta);
    if (target instanceof TransformablePart transformable) {
      transformable.punchy$setExplicitTransform(finalLocal);
    }
  }

  /**
   * Returns a copy so later in-place JOML operations cannot alter the matrix stored on the part.
   */
  private static Matrix4f getExplicitTransform(ModelPart part) {
    if (part == null) {
      return null;
    }
    if (part instanceof TransformablePart transformable) {
      Matrix4f explicit = transformable.punchy$getExplicitTransform();
      if (explicit != null) {
        return new Matrix4f(explicit);
      }
    }
    return null;
  }

  /**
   * Recurses up parentByName, composing world = parentWorld · local. The visited set stops a
   * cyclic parent chain: a repeated bone yields null and the chain is treated as rooted there. A
   * missing parent part does the same. The hasExplicit flag is only ever set to true, so it
   * accumulates over the whole chain.
   */
  private static Matrix4f buildWorldMatrix(String boneName,
                                           Map<String, ModelPart> geoMap,
                                           java.util.Set<String> visited,
                                           boolean[] hasExplicit) {
    if (boneName == null || geoMap == null || visited.contains(boneName)) {
      return null;
    }
    visited.add(boneName);
    ModelPart part = geoMap.get(boneName);
    if (part == null) {
      return null;
    }
    Matrix4f local = getLocalMatrix(part, hasExplicit);
    String parent = SimpleBedrockGeoThirdPerson.parentByName.get(boneName);
    if (parent == null) {
      return local;
    }
    Matrix4f parentWorld = buildWorldMatrix(parent, geoMap, visited, hasExplicit);
    if (parentWorld == null) {
      return local;
    }
    return parentWorld.mul(local, new Matrix4f());
  }

  /**
   * Compares the child-in-parent transform while animated (parentWorld⁻¹ · childWorld) with the
   * same at rest, returning localRest⁻¹ · localAnim. The flag is overwritten, not accumulated, and
   * counts an explicit transform on either chain. It is written before the null check, so it
   * reflects the chains even when null is returned.
   */
  private static Matrix4f buildLocalDeltaMatrix(String boneName,
                                                String parentBone,
                                                Map<String, ModelPart> geoMap,
                                                boolean[] hasExplicit) {
    if (boneName == null || parentBone == null || geoMap == null) {
      return null;
    }
    boolean[] childExplicit = new boolean[1];
    boolean[] parentExplicit = new boolean[1];
    Matrix4f childWorld = buildWorldMatrix(boneName, geoMap, new java.util.HashSet<>(), childExplicit);
    Matrix4f parentWorld = buildWorldMatrix(parentBone, geoMap, new java.util.HashSet<>(), parentExplicit);
    Matrix4f childRest = SimpleBedrockGeoThirdPerson.restWorldByName.get(boneName);
    Matrix4f parentRest = SimpleBedrockGeoThirdPerson.restWorldByName.get(parentBone);

    boolean explicit = childExplicit[0] || parentExplicit[0];
    if (hasExplicit != null) {
      hasExplicit[0] = explicit;
    }
    if (childWorld == null || parentWorld == null || childRest == null || parentRest == null) {
      return null;
    }
    Matrix4f localAnim = new Matrix4f(parentWorld).invert().mul(childWorld);
    Matrix4f localRest = new Matrix4f(parentRest).invert().mul(childRest);
    return new Matrix4f(localRest).invert().mul(localAnim);
  }

  /**
   * An explicit transform takes precedence over the part's fields. The fallback uses the same
   * translate, Z, Y, X, scale order as getVanillaBaseMatrix.
   */
  private static Matrix4f getLocalMatrix(ModelPart part, boolean[] hasExplicit) {
    Matrix4f explicit = getExplicitTransform(part);
    if (explicit != null) {
      if (hasExplicit != null) {
        hasExplicit[0] = true;
      }
      return new Matrix4f(explicit);
    }
    return new Matrix4f()
        .translate(part.x, part.y, part.z)
        .rotateZ(part.zRot)
        .rotateY(part.yRot)
        .rotateX(part.xRot)
        .scale(part.xScale, part.yScale, part.zScale);
  }

  /**
   * Built fresh from the part's fields on each call, so callers may mutate the result. It expects
   * a non-null part; both internal callers check target first.
   */
  public static Matrix4f getVanillaBaseMatrix(ModelPart part) {
    return new Matrix4f()
        .translate(part.x, part.y, part.z)
        .rotateZ(part.zRot)
        .rotateY(part.yRot)
        .rotateX(part.xRot)
        .scale(part.xScale, part.yScale, part.zScale);
  }

  private static void clearPart(ModelPart part) {
    if (part != null && part instanceof TransformablePart transformable) {
      transformable.punchy$setExplicitTransform(null);
    }
  }

  /**
   * Clears the same twelve parts that apply may set.
   */
  private static void clearModel(PlayerModel model) {
    if (model == null) {
      return;
    }
    clearPart(model.head);
    clearPart(model.body);
    clearPart(model.leftArm);
    clearPart(model.rightArm);
    clearPart(model.leftLeg);
    clearPart(model.rightLeg);
    clearPart(model.hat);
    clearPart(model.jacket);
    clearPart(model.leftSleeve);
    clearPart(model.rightSleeve);
    clearPart(model.leftPants);
    clearPart(model.rightPants);
  }
}
