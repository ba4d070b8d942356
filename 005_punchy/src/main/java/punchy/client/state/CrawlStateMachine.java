/*
 * Plays a first-person crawl arm animation and applies the sampled arm pose to render matrices.
 * Each tick, tick() checks that there is a player, crawling is enabled in config, the camera is
 * first-person, the player is crawling and a clip named "crawl" resolves; if any check fails,
 * stopCrawlIfNeeded() tears everything down. While active, it loops that clip on the shared
 * SWIM_HANDLER with arm tracks suppressed and runs its own arm clock. applyToMatrix() then samples
 * the same clip for one arm bone, so it does nothing until tick() has set wasCrawling and
 * crawlArmClip.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.compat.CrawlCompat;
import punchy.config.PunchyConfig;

public class CrawlStateMachine {

    private static final String CRAWL_CLIP_NAME = "crawl";

    /**
     * Set only when tick() reaches its end; it gates both teardown and applyToMatrix().
     */
    private boolean wasCrawling;
    /**
     * A separate handler used only to sample poses, so sampling arms never touches SWIM_HANDLER's
     * playback state.
     */
    private final PoseHandler clipSampler;
    private AnimationClip crawlArmClip;
    /**
     * The arm clock in clip time. It is kept in [0, length) by the modulo in tick().
     */
    private float crawlArmTime;
    private float previousCrawlArmTime;

    public CrawlStateMachine() {
        this.clipSampler = new PoseHandler();
    }

    public void tick(Minecraft client) {
        if (client == null || client.player == null) {
            stopCrawlIfNeeded();
            return;
        }
        if (!PunchyConfig.enableCrawlAnimation()) {
            stopCrawlIfNeeded();
            return;
        }
        if (!client.options.getCameraType().isFirstPerson()) {
            stopCrawlIfNeeded();
            return;
        }

        LocalPlayer player = client.player;
        boolean crawling = CrawlCompat.isCrawling(player);
        if (!crawling) {
            stopCrawlIfNeeded();
            return;
        }

        AnimationClip clip = PunchyAnimationManager.resolveCustomClip(CRAWL_CLIP_NAME);
        if (clip == null) {
            stopCrawlIfNeeded();
            return;
        }

        // Entering the crawl restarts the arm clock from the start of the clip.
        if (!wasCrawling) {
            crawlArmTime = 0f;
            previousCrawlArmTime = 0f;
        }
        PoseHandler handler = PunchyAnimationManager.SWIM_HANDLER;
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);

        // Arms on the shared handler are muted because applyToMatrix() drives them instead;
        // stopCrawlIfNeeded() turns this back on.
        handler.setSuppressArmTracks(true);
        crawlArmClip = clip;
        // The old time is saved before it advances, so render frames can interpolate between
        // ticks. With length 1 and speed 1, a time of 0.98 becomes 0.03.
        previousCrawlArmTime = crawlArmTime;
        if (isMoving(client) && clip.getLength() > 0f) {
            crawlArmTime = (crawlArmTime + 0.05f * speedMultiplier) % clip.getLength();
        }
        handler.setLoopSpeedParams(1.0f, 0.0f);
        handler.setIgnoreDualHanded(false);
        handler.setActiveArm(null);
        handler.setLooping(true);
        handler.setFrozen(false);
        // When standing still, body playback pauses and the arm clock stops, so both freeze
        // together.
        handler.setPaused(!isMoving(client));
        // The clip restarts only when playback stopped or another clip took over, not on every
        // tick.
        if (!handler.isPlaying() || handler.getCurrentClip() != clip) {
            handler.play(clip, speedMultiplier, false, false);
        }
        wasCrawling = true;
    }

    private void stopCrawlIfNeeded() {
        if (!wasCrawling) {
            return;
        }

        PoseHandler handler = PunchyAnimationManager.SWIM_HANDLER;
        AnimationClip clip = handler.getCurrentClip();
        // Stops playback only if the crawl clip is still current, so another clip on the shared
        // handler is left running.
        if (clip != null && PunchyAnimationManager.isClipNamed(clip, CRAWL_CLIP_NAME)) {
            handler.setLooping(false);
            handler.setPaused(false);
            handler.setFrozen(false);
            handler.stopImmediateWithBlendOut();
        }

        wasCrawling = false;
        PunchyAnimationManager.SWIM_HANDLER.setSuppressArmTracks(false);
        crawlArmClip = null;
        crawlArmTime = 0f;
        previousCrawlArmTime = 0f;
    }

    public void applyToMatrix(Matrix4f matrix, float partialTicks, HumanoidArm arm) {
        if (!wasCrawling || crawlArmClip == null || matrix == null || arm == null) {
            return;
        }
        String bone = arm == HumanoidArm.LEFT ? "left_arm" : "right_arm";
        float time = interpolateLoopTime(crawlArmClip.getLength(), previousCrawlArmTime, crawlArmTime, partialTicks);
        PoseHandler.ExternalPose sampled = clipSampler.sampleClipPose(crawlArmClip, bone, time);
        if (sampled == null) {
            return;
        }
        ArmPose pose = ArmPose.from(sampled);
        // Post-multiplies translate, then Z, Y, X rotations, then scale onto the caller's matrix.
        matrix.mul(new Matrix4f()
                .translate(pose.position.x, pose.position.y, pose.position.z)
                .rotateZ(radians(pose.rotationDegrees.z))
                .rotateY(radians(pose.rotationDegrees.y))
                .rotateX(radians(pose.rotationDegrees.x))
                .scale(pose.scale));
    }

    private static float radians(float degrees) {
        return (float) Math.toRadians(degrees);
    }

    private static float interpolateLoopTime(float length, float previousTime, float currentTime, float partialTicks) {
        if (length <= 0f) {
            return currentTime;
        }
        // A wrapped clock is moved forward by one length so the lerp crosses the loop end. With
        // length 1, previous 0.98, current 0.03 and partial 0.5, the lerp gives 1.005, which the
        // modulo turns into 0.005.
        if (currentTime < previousTime) {
            currentTime += length;
        }
        return Mth.lerp(partialTicks, previousTime, currentTime) % length;
    }

    private record ArmPose(Vector3f position, Vector3f rotationDegrees, Vector3f scale) {
        private static ArmPose from(PoseHandler.ExternalPose pose) {
            // Legacy poses carry only a matrix. It is split into translation, scale and ZYX Euler
            // angles in degrees, which match the Z, Y, X rotation order in applyToMatrix().
            if (!pose.isLegacy()) {
                return new ArmPose(new Vector3f(pose.position()), new Vector3f(pose.rotationDegrees()), new Vector3f(pose.scale()));
            }
            Matrix4f transform = pose.legacyTransform();
            Vector3f rotation = transform.getUnnormalizedRotation(new Quaternionf()).normalize()
                    .getEulerAnglesZYX(new Vector3f())
                    .mul(Mth.RAD_TO_DEG);
            return new ArmPose(transform.getTranslation(new Vector3f()), rotation, transform.getScale(new Vector3f()));
        }
    }

    private boolean isMoving(Minecraft client) {
        if (client == null || client.options == null || client.player == null) {
            return false;
        }
        boolean forward = client.options.keyUp.isDown();
        boolean back = client.options.keyDown.isDown();
        boolean left = client.options.keyLeft.isDown();
        boolean right = client.options.keyRight.isDown();
        if (forward || back || left || right) {
            return true;
        }
        // With no movement key held, any input impulse above 0.001 on either axis still counts as
        // moving.
        return Math.abs(client.player.xxa) > 0.001f || Math.abs(client.player.zza) > 0.001f;
    }
}
