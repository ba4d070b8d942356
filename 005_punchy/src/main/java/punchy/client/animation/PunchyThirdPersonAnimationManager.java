/*
 * Mirrors the first-person clip onto a separate third-person pose handler. Each tick, unless a
 * manually started clip is still playing, it reads the first-person handler's clip and looks up a
 * third-person clip of the same name in the map filled by loadAnimations. It restarts playback
 * only when that source changes, then advances the third-person handler.
 */
package punchy.client.animation;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.HumanoidArm;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.io.PunchyThirdPersonAnimationLoader;

public class PunchyThirdPersonAnimationManager {

    public static final PoseHandler POSE_HANDLER = new PoseHandler();
    /**
     * Replaced wholesale by loadAnimations; resolveClip looks names up here after trimming them.
     */
    private static final Map<String, AnimationClip> ALL_CLIPS = new HashMap<>();
    /**
     * Name of the first-person clip last mirrored; null makes the next sync start playback again.
     */
    private static String lastSourceClip = null;
    /**
     * Set by playManual; while that clip plays, mirroring from first person is skipped.
     */
    private static String manualClipName = null;

    public static void loadAnimations(ResourceManager manager) {
        ALL_CLIPS.clear();
        // Current playback is told to stop before the map is refilled with the new clips.
        POSE_HANDLER.stopImmediateWithBlendOut();
        ALL_CLIPS.putAll(PunchyThirdPersonAnimationLoader.loadAll(manager));
    }

    public static AnimationClip resolveClip(String name) {
        if (name == null || name.isBlank()) return null;
        return ALL_CLIPS.get(name.trim());
    }

    public static void tick(Minecraft client) {
        if (client == null) return;

        if (!isManualPlaying()) {
            syncWithFirstPerson(client);
        }
        // Advances by a fixed 0.05 step scaled by the first-person manager's ANIMATION_SPEED, so
        // both views share one speed setting.
        POSE_HANDLER.tick(0.05f, PunchyAnimationManager.ANIMATION_SPEED);

        // Once the manual clip has finished or been replaced, its name is dropped so the next tick
        // resumes mirroring.
        if (manualClipName != null && !isManualPlaying()) {
            manualClipName = null;
        }
    }

    private static void syncWithFirstPerson(Minecraft client) {
        if (client == null) return;

        AnimationClip source = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        boolean playing = PunchyAnimationManager.POSE_HANDLER.isPlaying();
        if (!playing || source == null) {
            if (POSE_HANDLER.isPlaying()) {
                POSE_HANDLER.stopImmediateWithBlendOut();
            }
            lastSourceClip = null;
            return;
        }

        String sourceName = source.getName();
        AnimationClip target = resolveClip(sourceName);
        if (target == null) {
            if (POSE_HANDLER.isPlaying()) {
                POSE_HANDLER.stopImmediateWithBlendOut();
            }
            lastSourceClip = null;
            return;
        }

        // Restarts when nothing was mirrored yet, the source name changed, or the handler moved
        // off the target or stopped; otherwise the running clip continues untouched.
        if (lastSourceClip == null || !lastSourceClip.equals(sourceName) || POSE_HANDLER.getCurrentClip() != target || !POSE_HANDLER.isPlaying()) {
            HumanoidArm arm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
            POSE_HANDLER.setActiveArm(arm);
            POSE_HANDLER.setLooping(PunchyAnimationManager.POSE_HANDLER.isForceLooping());
            float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(source);
            boolean hold = target.isHoldOnLastFrame();
            POSE_HANDLER.play(target, speedMultiplier, true, hold);
            lastSourceClip = sourceName;
        }
    }

    public static void playManual(String name) {
        AnimationClip target = resolveClip(name);
        if (target == null) {
            return;
        }
        manualClipName = target.getName();
        // Clears any arm left over from mirroring.
        POSE_HANDLER.setActiveArm(null);
        POSE_HANDLER.setLooping(target.isLoop());
        POSE_HANDLER.play(target, 1.0f, true, target.isHoldOnLastFrame());
    }

    private static boolean isManualPlaying() {
        if (manualClipName == null) return false;
        AnimationClip current = POSE_HANDLER.getCurrentClip();
        return POSE_HANDLER.isPlaying() && current != null && manualClipName.equals(current.getName());
    }
}
