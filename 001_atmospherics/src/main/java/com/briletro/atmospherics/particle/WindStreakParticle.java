/*
 * Renders a single camera-facing wind streak quad that drifts at a constant horizontal velocity,
 * fades in and out along a sine curve, and steps through its sprite set over its life. The Factory
 * moves each new particle onto a random ring 40 to 69 blocks from the requested point, raises it
 * by 0 to 28 blocks, and gives it the factory's fixed lifetime. A lifetime of 40 or less marks the
 * storm variant, which animates its sprites twice as fast. Drawing uses an additive-blend layer
 * built once at class load through reflection, and falls back to the translucent layer if
 * reflection fails.
 */
package com.briletro.atmospherics.particle;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.joml.Quaternionf;

public final class WindStreakParticle extends SingleQuadParticle {
    private static final float BASE_SCALE = 50.5F;
    private static final float QUAD_SCALE_FACTOR = 0.1F;
    /**
     * Peak alpha; both fade factors are at most 1, so visible alpha never exceeds 0.3.
     */
    private static final float BASE_ALPHA = 0.3F;
    /**
     * Fade length as a share of lifetime, floored by MIN_FADE_TICKS: lifetime 80 fades over 44
     * ticks, while lifetime 20 fades over 18.
     */
    private static final float FADE_PORTION = 0.55F;
    private static final float MIN_FADE_TICKS = 18.0F;
    /**
     * Keeps only the X and W components of the camera rotation and renormalizes them, giving a
     * rotation about the X axis alone.
     */
    private static final SingleQuadParticle.FacingCameraMode LOOKAT_X = (rotation, camera, partialTick) -> {
        Quaternionf cameraRotation = camera.rotation();
        rotation.set(cameraRotation.x, 0.0F, 0.0F, cameraRotation.w).normalize();
    };
    /**
     * Adds source colour weighted by source alpha onto the destination, so overlapping streaks
     * brighten rather than cover each other.
     */
    private static final BlendFunction ADDITIVE_BLEND = new BlendFunction(SourceFactor.SRC_ALPHA, DestFactor.ONE);
    /**
     * Built once during class initialization and shared by every streak.
     */
    private static final SingleQuadParticle.Layer ADDITIVE_LAYER = createAdditiveLayer();

    private final SpriteSet spriteSet;
    /**
     * Horizontal velocity captured at spawn and reapplied every tick, so any change that move
     * makes to xd or zd does not carry over.
     */
    private final double driftX;
    private final double driftZ;
    /**
     * True for lifetimes of 40 ticks or less; it doubles the sprite animation rate in tick.
     */
    private final boolean stormVariant;

    private WindStreakParticle(
        ClientLevel level,
        double x,
        double y,
        double z,
        double velocityX,
        double velocityY,
        double velocityZ,
        SpriteSet spriteSet,
        int lifetime
    ) {
        super(level, x, y, z, velocityX, velocityY, velocityZ, spriteSet.get(0, 1));
        this.spriteSet = spriteSet;
        this.hasPhysics = true;
        this.gravity = 0.0F;
        this.friction = 1.0F;
        this.lifetime = lifetime;
        // Fixed at spawn and returned unchanged by getQuadSize, so the quad never scales over its
        // life.
        this.quadSize = 5.05F;
        this.driftX = velocityX;
        this.driftZ = velocityZ;
        this.stormVariant = lifetime <= 40;
        // Starts invisible; tick raises alpha along the fade-in curve.
        this.setAlpha(0.0F);
        this.setColor(1.0F, 1.0F, 1.0F);
        this.setParticleSpeed(velocityX, velocityY, velocityZ);
        this.setSprite(this.spriteSet.get(0, 1));
    }

    @Override
    public void tick() {
        // Previous position is saved before moving so rendering can interpolate between the old
        // and new positions.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;

        // Post-increment means the particle moves on ticks with age 0 through lifetime - 1 and is
        // removed on the following tick.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }

        // Y motion is forced to zero each tick, so streaks travel only horizontally.
        this.xd = this.driftX;
        this.yd = 0.0;
        this.zd = this.driftZ;
        this.move(this.xd, this.yd, this.zd);

        // Example with lifetime 80: fadeTicks is 44; at age 22, eased = sin(pi/4) ≈ 0.71, tail
        // clamps to 1, and alpha ≈ 0.21.
        float fadeTicks = Math.max(MIN_FADE_TICKS, this.lifetime * FADE_PORTION);
        float eased = sineEase(Mth.clamp(this.age / fadeTicks, 0.0F, 1.0F));
        // When lifetime is under twice fadeTicks, the two fades overlap: with lifetime 20 at age
        // 10, both factors are ≈ 0.77 and alpha peaks near 0.18.
        float tail = sineEase(Mth.clamp((this.lifetime - this.age) / fadeTicks, 0.0F, 1.0F));
        this.setAlpha(BASE_ALPHA * eased * tail);
        // The storm variant reaches its last frame at half its life and holds it; with lifetime 40
        // at age 10, it asks for frame 20 of 20.
        int spriteAge = this.stormVariant ? this.age * 2 : this.age;
        int spriteLifetime = this.stormVariant ? Math.max(1, this.lifetime / 2) : this.lifetime;
        this.setSprite(this.spriteSet.get(Math.min(spriteAge, spriteLifetime), Math.max(1, spriteLifetime)));
    }

    @Override
    public ParticleRenderType getGroup() {
        // Grouped with ordinary single-quad particles; the additive blending comes from getLayer
        // instead.
        return ParticleRenderType.SINGLE_QUADS;
    }

    @Override
    protected SingleQuadParticle.Layer getLayer() {
        return ADDITIVE_LAYER;
    }

    @Override
    public SingleQuadParticle.FacingCameraMode getFacingCameraMode() {
        return LOOKAT_X;
    }

    /**
     * Ignores partialTick because the size never changes.
     */
    @Override
    public float getQuadSize(float partialTick) {
        return this.quadSize;
    }

    /**
     * Reads the private PARTICLE_SNIPPET field and calls the private register method of
     * RenderPipelines through reflection. The resulting pipeline reuses the vanilla particle
     * shaders with additive blending, a less-or-equal depth test without depth writes, and culling
     * enabled. Any reflective failure returns the translucent layer, so streaks still draw but
     * with normal blending.
     */
    private static SingleQuadParticle.Layer createAdditiveLayer() {
        try {
            Field particleSnippetField = RenderPipelines.class.getDeclaredField("PARTICLE_SNIPPET");
            particleSnippetField.setAccessible(true);
            RenderPipeline.Snippet particleSnippet = (RenderPipeline.Snippet) particleSnippetField.get(null);

            RenderPipeline pipeline = RenderPipeline.builder(particleSnippet)
                .withLocation(Identifier.fromNamespaceAndPath("atmospherics", "pipeline/wind_streak_additive"))
                .withSampler("Sampler0")
                .withSampler("Sampler2")
                .withVertexShader(Identifier.fromNamespaceAndPath("minecraft", "core/particle"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("minecraft", "core/particle"))
                .withVertexFormat(DefaultVertexFormat.PARTICLE, VertexFormat.Mode.QUADS)
                .withColorTargetState(new ColorTargetState(ADDITIVE_BLEND))
                .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
                .withCull(true)
                .build();

            Method register = RenderPipelines.class.getDeclaredMethod("register", RenderPipeline.class);
            register.setAccessible(true);
            RenderPipeline registeredPipeline = (RenderPipeline) register.invoke(null, pipeline);
            return new SingleQuadParticle.Layer(true, TextureAtlas.LOCATION_PARTICLES, registeredPipeline);
        } catch (ReflectiveOperationException ignored) {
            return SingleQuadParticle.Layer.TRANSLUCENT;
        }
    }

    /**
     * Maps 0..1 onto a quarter sine wave: 0 gives 0, 0.5 gives about 0.71, and 1 gives 1; it rises
     * fast at first and flattens near 1.
     */
    private static float sineEase(float value) {
        return (float) Math.sin(value * Math.PI * 0.5);
    }

    /**
     * Every particle this provider creates shares its sprite set and lifetime, so the lifetime
     * alone decides whether they are the storm variant.
     */
    public static final class Factory implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteSet;
        private final int lifetime;

        private Factory(SpriteSet spriteSet, int lifetime) {
            this.spriteSet = spriteSet;
            this.lifetime = lifetime;
        }

        public static Factory withLifetime(SpriteSet spriteSet, int lifetime) {
            return new Factory(spriteSet, lifetime);
        }

        @Override
        public Particle createParticle(
            SimpleParticleType parameters,
            ClientLevel level,
            double x,
            double y,
            double z,
            double velocityX,
            double velocityY,
            double velocityZ,
            RandomSource random
        ) {
            // The spawn point moves onto a random horizontal circle of radius 40 to 69 around the
            // requested x and z; distance 50 at angle 0 puts it 50 blocks toward +X.
            int distance = random.nextInt(30) + 40;
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Height rises by the sum of two 0..14 draws, giving 0 to 28 blocks, with values near
            // 14 most likely.
            double nudge = y + random.nextInt(15) + random.nextInt(15);
            double startX = (Math.cos(angle) * distance) + x;
            double startY = nudge;
            double startZ = (Math.sin(angle) * distance) + z;
            // Velocity passes through unchanged and becomes the particle's fixed drift.
            return new WindStreakParticle(level, startX, startY, startZ, velocityX, velocityY, velocityZ, this.spriteSet, this.lifetime);
        }
    }
}
