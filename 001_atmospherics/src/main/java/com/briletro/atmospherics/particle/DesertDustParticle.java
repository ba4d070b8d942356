/*
 * Client-side dust particle used for three dust layers: clear top, clear ground and storm. The
 * Factory holds a sprite set, a fallback RGB value and a layer. Each particle it builds reads that
 * layer's static tuning and a weather profile once, in its constructor, to fix its lifetime, size,
 * alpha, spin, render distance and a biome-based color. Every tick then aims the horizontal motion
 * along the sampled dry wind field at the spawn speed and adds a sine wobble. It also recomputes
 * alpha from the fade ramps, the camera distance and, for storm dust only, camera shelter.
 */
package com.briletro.atmospherics.particle;

import com.briletro.atmospherics.util.VoxyCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.phys.Vec3;

public final class DesertDustParticle extends SingleQuadParticle
{
    /**
     * Each fade ramp takes this share of the lifetime, but never less than MIN_FADE_TICKS, so
     * short-lived particles do not pop. For example, 40 ticks × 0.35 = 14, which is raised to 16.
     */
    private static final float FADE_PORTION = 0.35F;
    private static final float MIN_FADE_TICKS = 16.0F;

    /**
     * Lifetime chosen at spawn; tick derives both fade ramps from it.
     */
    private final int activeLifetime;
    private final float baseSize;
    /**
     * Random phase in [0, 2π), so particles spawned together do not wobble in step.
     */
    private final float driftPhase;
    private final float baseAlpha;
    /**
     * Horizontal speed at spawn; tick keeps this magnitude and takes only the direction from the
     * wind field.
     */
    private final float baseWindSpeed;
    private final boolean stormLayer;
    private final float angularVelocity;
    /**
     * Scale for camera-distance fading and removal; see resolveRenderDistance and distanceFade.
     */
    private final float renderDistance;

    private DesertDustParticle(
        ClientLevel level,
        double x,
        double y,
        double z,
        double velocityX,
        double velocityY,
        double velocityZ,
        SpriteSet spriteSet,
        int fallbackColor,
        DesertDustLayer dustLayer
    )
    {
        super(level, x, y, z, velocityX, velocityY, velocityZ, spriteSet.get(0, 1));
        // Collision and gravity are off; tick sets the vertical motion itself.
        this.hasPhysics = false;
        this.gravity = 0.0F;

        // Alpha and lifetime weather multipliers apply only to storm dust, while the weather size
        // multiplier applies to every layer.
        Tuning tuning = tuningFor(dustLayer);
        boolean stormLayer = dustLayer == DesertDustLayer.STORM;
        this.stormLayer = stormLayer;
        float weatherSizeMult = weatherSizeMultiplier(level);
        float weatherAlphaMult = stormLayer ? SandstormWeatherTuning.profile(level).alphaMult : 1.0F;
        float weatherLifetimeMult = stormLayer ? SandstormWeatherTuning.profile(level).lifetimeMult : 1.0F;
        // Math.max keeps the span non-negative if min exceeds max, and nextInt(span + 1) makes
        // both ends inclusive. The defaults 50 to 90 give a span of 40 and lifetimes of 50 to 90
        // before the weather multiplier. The result is never below 4 ticks.
        int lifetimeSpan = Math.max(0, tuning.lifetimeMax() - tuning.lifetimeMin());
        int rawLifetime = tuning.lifetimeMin() + (lifetimeSpan > 0 ? this.random.nextInt(lifetimeSpan + 1) : 0);
        this.activeLifetime = Math.max(4, Math.round(rawLifetime * weatherLifetimeMult));
        this.lifetime = this.activeLifetime;

        float sizeSpan = Math.max(0.0F, tuning.sizeMax() - tuning.sizeMin());
        float rawSize = tuning.sizeMin() + this.random.nextFloat() * sizeSpan;
        // Storm dust gets an extra size factor of 0.92 to 1.08; clear layers use the tuning range
        // alone.
        float sizeTierMult = stormLayer ? 0.92F + this.random.nextFloat() * 0.16F : 1.0F;
        this.baseSize = rawSize * sizeTierMult * weatherSizeMult;
        this.quadSize = this.baseSize;
        this.driftPhase = this.random.nextFloat() * (float) (Math.PI * 2.0);
        // Alpha jitter: storm dust gets 94–100% of the tuned alpha, clear dust 85–100%.
        this.baseAlpha = tuning.alpha() * weatherAlphaMult
            * (stormLayer ? 0.94F + this.random.nextFloat() * 0.06F : 0.85F + this.random.nextFloat() * 0.15F);

        // The 0.001 floor keeps the wind-driven step from collapsing to zero when the spawn
        // velocity has no horizontal part.
        this.baseWindSpeed = Math.max(0.001F, (float) Math.sqrt(velocityX * velocityX + velocityZ * velocityZ));
        this.renderDistance = resolveRenderDistance(dustLayer, level);
        this.xd = velocityX;
        this.yd = velocityY;
        this.zd = velocityZ;
        // Random starting roll; oRoll is set to match, so the first frame does not interpolate a
        // spin.
        this.roll = this.random.nextFloat() * (float) (Math.PI * 2.0);
        this.oRoll = this.roll;
        float spinSign = this.random.nextBoolean() ? 1.0F : -1.0F;
        // Storm dust always spins the same way at 0.03 rad per tick; clear dust picks a random
        // direction and a rate of 0.01 to 0.04.
        if (stormLayer)
        {
            this.angularVelocity = 0.03F;
        }
        else
        {
            this.angularVelocity = spinSign * (0.01F + this.random.nextFloat() * 0.03F);
        }

        int colorRgb = resolveBiomeColor(level, x, y, z, fallbackColor, dustLayer);
        float red = ((colorRgb >> 16) & 0xFF) / 255.0F;
        float green = ((colorRgb >> 8) & 0xFF) / 255.0F;
        float blue = (colorRgb & 0xFF) / 255.0F;
        // Each channel is scaled by a random brightness: 0.82–1.14 for storm dust, 0.9–1.08 for
        // clear dust. A positive warm shift adds to red and dims blue, and green drops by a
        // quarter of the shift's size either way. Every channel is clamped to [0, 1].
        float colorJitter = this.stormLayer ? 0.82F + this.random.nextFloat() * 0.32F : 0.9F + this.random.nextFloat() * 0.18F;
        float warmthShift = this.stormLayer ? (this.random.nextFloat() - 0.5F) * 0.08F : (this.random.nextFloat() - 0.5F) * 0.04F;
        red = Mth.clamp(red * colorJitter + Math.max(0.0F, warmthShift), 0.0F, 1.0F);
        green = Mth.clamp(green * (colorJitter - Math.abs(warmthShift) * 0.25F), 0.0F, 1.0F);
        blue = Mth.clamp(blue * (colorJitter - Math.max(0.0F, warmthShift) * 0.85F), 0.0F, 1.0F);
        this.setColor(red, green, blue);
        // The particle starts invisible; tick sets the real alpha, so it fades in from zero.
        this.setAlpha(0.0F);
        this.setSprite(spriteSet.get(0, 1));
    }

    @Override
    public void tick()
    {
        // Post-increment means the check uses the age from before this tick, so a particle gets
        // exactly lifetime moving ticks before removal.
        if (this.age++ >= this.lifetime)
        {
            this.remove();
            return;
        }

        // The previous position and roll are saved before moving, so rendering can interpolate
        // between ticks.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.oRoll = this.roll;

        if (this.angularVelocity != 0.0F)
        {
            this.roll += this.angularVelocity;
        }

        float age = (float) this.age;
        double yWobble;
        double zWobble;
        // Storm dust sinks steadily, because its vertical step stays between -0.006 and -0.002.
        // Clear dust bobs ±0.004 around zero. Both layers add a small sideways wobble on z.
        if (this.stormLayer)
        {
            yWobble = -0.004D + 0.002D * Math.sin(0.03D * age + this.driftPhase);
            zWobble = 0.0015D * Math.sin(0.03D * age + this.driftPhase * 1.7D);
        }
        else
        {
            yWobble = 0.004D * Math.sin(0.06D * age + this.driftPhase);
            zWobble = 0.002D * Math.sin(0.05D * age + this.driftPhase * 1.7D);
        }
        Vec3 wind = DryWindField.wind(this.level, this.x, this.y, this.z);
        double windX = wind.x;
        double windZ = wind.z;
        double windLength = Math.sqrt(windX * windX + windZ * windZ);
        // Near-zero wind falls back to the diagonal +X/+Z direction, normalised by √2, so the
        // particle keeps moving.
        if (windLength < 0.0001D)
        {
            windX = 1.0D;
            windZ = 1.0D;
            windLength = Math.sqrt(2.0D);
        }
        // Direction comes from the wind and magnitude from the spawn speed, and thunder speeds
        // storm dust up by 15%. The z wobble is added after scaling.
        double stormBoost = this.stormLayer && this.level.isThundering() ? 1.15D : 1.0D;
        this.xd = windX / windLength * this.baseWindSpeed * stormBoost;
        this.zd = windZ / windLength * this.baseWindSpeed * stormBoost + zWobble;
        this.yd = yWobble;

        this.move(this.xd, this.yd, this.zd);

        if (this.onGround)
        {
            this.xd *= 0.82D;
            this.zd *= 0.82D;
        }

        // Example: a lifetime of 80 gives 28-tick ramps. At age 14, fadeIn is smootherStep(0.5) =
        // 0.5, and fadeOut stays at 1 until age 52.
        float fadeTicks = Math.max(MIN_FADE_TICKS, this.activeLifetime * FADE_PORTION);
        float fadeIn = smootherStep(Mth.clamp(age / fadeTicks, 0.0F, 1.0F));
        float fadeOut = smootherStep(Mth.clamp((this.activeLifetime - age) / fadeTicks, 0.0F, 1.0F));

        // Final alpha multiplies the base alpha by both ramps, the distance fade and, for storm
        // dust only, the shelter fade.
        float distanceFade = this.distanceFade();
        float shelterFade = this.stormLayer ? this.shelterFade() : 1.0F;
        // Size is reset to the spawn size every tick, so it never grows or shrinks.
        this.quadSize = this.baseSize;
        this.setAlpha(this.baseAlpha * fadeIn * fadeOut * distanceFade * shelterFade);
    }

    @Override
    public ParticleRenderType getGroup()
    {
        return ParticleRenderType.SINGLE_QUADS;
    }

    @Override
    protected SingleQuadParticle.Layer getLayer()
    {
        return SingleQuadParticle.Layer.TRANSLUCENT;
    }

    /**
     * Returns the stored size without partial-tick interpolation.
     */
    @Override
    public float getQuadSize(float partialTick)
    {
        return this.quadSize;
    }

    private static float weatherSizeMultiplier(ClientLevel level)
    {
        return SandstormWeatherTuning.profile(level).sizeMult;
    }

    /**
     * Alpha stays full up to 72% of renderDistance, falls smoothly to zero at 118%, and the
     * particle is removed at 132% or more. Between 118% and 132% it stays alive but invisible.
     * With clear-top defaults, renderDistance is 43.2, so fading starts near 31.1, reaches zero
     * near 51.0 and removal comes past about 57.0. If there is no client, renderer or camera,
     * there is no fade.
     */
    private float distanceFade()
    {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.gameRenderer == null || client.gameRenderer.getMainCamera() == null)
        {
            return 1.0F;
        }

        Vec3 cameraPos = client.gameRenderer.getMainCamera().position();
        float distance = (float) cameraPos.distanceTo(new Vec3(this.x, this.y, this.z));
        float fadeStart = this.renderDistance * 0.72F;
        float fadeEnd = this.renderDistance * 1.18F;
        float killDistance = this.renderDistance * 1.32F;

        if (distance >= killDistance)
        {
            this.remove();
            return 0.0F;
        }

        if (distance <= fadeStart)
        {
            return 1.0F;
        }

        float fade = 1.0F - Mth.clamp((distance - fadeStart) / (fadeEnd - fadeStart), 0.0F, 1.0F);
        return smootherStep(fade);
    }

    /**
     * If the sky is visible from the camera block (eye height + 0.2) or the block above it, there
     * is no dimming. Otherwise alpha is scaled from 0.18 for dust at camera height up to 0.45 for
     * dust 8 or more blocks above or below. A 4-block gap gives 0.315.
     */
    private float shelterFade()
    {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.gameRenderer == null || client.gameRenderer.getMainCamera() == null)
        {
            return 1.0F;
        }

        Vec3 cameraPos = client.gameRenderer.getMainCamera().position();
        BlockPos camPos = BlockPos.containing(cameraPos.x, cameraPos.y + 0.2D, cameraPos.z);
        if (VoxyCompat.isSkyVisible(this.level, camPos) || VoxyCompat.isSkyVisible(this.level, camPos.above()))
        {
            return 1.0F;
        }

        float verticalGap = (float) Math.abs(this.y - cameraPos.y);
        return Mth.lerp(Mth.clamp(verticalGap / 8.0F, 0.0F, 1.0F), 0.18F, 0.45F);
    }

    /**
     * Quintic 6t⁵ − 15t⁴ + 10t³ maps 0 to 0, 0.5 to 0.5 and 1 to 1, with flat slopes at both ends.
     * Callers clamp the input to [0, 1].
     */
    private static float smootherStep(float value)
    {
        return value * value * value * (value * (value * 6.0F - 15.0F) + 10.0F);
    }

    /**
     * Reads the layer's static tuning at spawn, so later edits affect only new particles.
     */
    private static Tuning tuningFor(DesertDustLayer layer)
    {
        return switch (layer)
        {
            case CLEAR_TOP -> new Tuning(
                DesertDustTuning.lifetimeMin,
                DesertDustTuning.lifetimeMax,
                DesertDustTuning.sizeMin,
                DesertDustTuning.sizeMax,
                DesertDustTuning.alpha
            );
            case CLEAR_GROUND -> new Tuning(
                DesertDustGroundTuning.lifetimeMin,
                DesertDustGroundTuning.lifetimeMax,
                DesertDustGroundTuning.sizeMin,
                DesertDustGroundTuning.sizeMax,
                DesertDustGroundTuning.alpha
            );
            case STORM -> new Tuning(
                DesertSandstormTuning.lifetimeMin,
                DesertSandstormTuning.lifetimeMax,
                DesertSandstormTuning.sizeMin,
                DesertSandstormTuning.sizeMax,
                DesertSandstormTuning.alpha
            );
        };
    }

    /**
     * The layer radius is scaled up, with a floor per layer, and storm dust also uses the weather
     * distance multiplier. The clear-top default is 36 × 1.2 = 43.2.
     */
    private static float resolveRenderDistance(DesertDustLayer layer, ClientLevel level)
    {
        return switch (layer)
        {
            case CLEAR_TOP -> Math.max(32.0F, DesertDustTuning.radius * 1.2F);
            case CLEAR_GROUND -> Math.max(28.0F, DesertDustGroundTuning.radius * 1.15F);
            case STORM -> Math.max(52.0F, DesertSandstormTuning.radius * SandstormWeatherTuning.profile(level).distanceMult * 1.05F);
        };
    }

    /**
     * Uses the biome at the spawn block to pick a fixed RGB value per layer for desert, three
     * badlands biomes and three savanna biomes. Any other biome gets the factory's fallback value.
     */
    private static int resolveBiomeColor(ClientLevel level, double x, double y, double z, int fallbackColor, DesertDustLayer layer)
    {
        BlockPos pos = BlockPos.containing(x, y, z);
        Holder<Biome> biome = level.getBiome(pos);

        if (biome.is(Biomes.DESERT))
        {
            return switch (layer)
            {
                case CLEAR_TOP -> 0xD4BC8C;
                case CLEAR_GROUND -> 0xC7AA73;
                case STORM -> 0xC6A46B;
            };
        }

        if (biome.is(Biomes.BADLANDS))
        {
            return switch (layer)
            {
                case CLEAR_TOP -> 0xC98C67;
                case CLEAR_GROUND -> 0xB56F4D;
                case STORM -> 0xB86B45;
            };
        }

        if (biome.is(Biomes.ERODED_BADLANDS))
        {
            return switch (layer)
            {
                case CLEAR_TOP -> 0xD39A73;
                case CLEAR_GROUND -> 0xC1784F;
                case STORM -> 0xC87449;
            };
        }

        if (biome.is(Biomes.WOODED_BADLANDS))
        {
            return switch (layer)
            {
                case CLEAR_TOP -> 0xB78C62;
                case CLEAR_GROUND -> 0x9F734A;
                case STORM -> 0xA66B44;
            };
        }

        if (biome.is(Biomes.SAVANNA)
            || biome.is(Biomes.SAVANNA_PLATEAU)
            || biome.is(Biomes.WINDSWEPT_SAVANNA))
        {
            return switch (layer)
            {
                case CLEAR_TOP -> 0xC8B07A;
                case CLEAR_GROUND -> 0xB6955D;
                case STORM -> 0xBC995A;
            };
        }

        return fallbackColor;
    }

    /**
     * Per-layer spawn ranges copied from the static tuning classes.
     */
    private record Tuning(int lifetimeMin, int lifetimeMax, float sizeMin, float sizeMax, float alpha)
    {
    }

    /**
     * Bound to one sprite set, fallback color and layer. The type parameters and the random source
     * passed in are not used; the particle draws from its own random.
     */
    public static final class Factory implements ParticleProvider<SimpleParticleType>
    {
        private final SpriteSet spriteSet;
        private final int colorRgb;
        private final DesertDustLayer dustLayer;

        public Factory(SpriteSet spriteSet, int colorRgb, DesertDustLayer dustLayer)
        {
            this.spriteSet = spriteSet;
            this.colorRgb = colorRgb;
            this.dustLayer = dustLayer;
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
        )
        {
            return new DesertDustParticle(
                level,
                x,
                y,
                z,
                velocityX,
                velocityY,
                velocityZ,
                this.spriteSet,
                this.colorRgb,
                this.dustLayer
            );
        }
    }
}
