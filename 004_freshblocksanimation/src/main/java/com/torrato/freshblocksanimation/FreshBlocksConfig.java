/*
 * Holds the mod's settings as public fields, read and written as pretty-printed JSON at the path
 * from FreshBlocksPaths.configFile(). load reads the file into the shared INSTANCE and validates
 * it, then writes it back; a missing or unreadable file is replaced by defaults. validate first
 * runs the version migrations in ascending order and then clamps or normalizes every range and
 * mode string. save validates before each write, so the file on disk always holds migrated,
 * in-range values.
 */
package com.torrato.freshblocksanimation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FreshBlocksConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FreshBlocksPaths.configFile();

    public boolean enabled = true;
    public long durationMs = 120L;
    public int renderDistanceChunks = 8;

    /**
     * Placement animation effect.
     * The value is normalized through AnimationMode.fromId().
     */
    public String animationMode = "auto";

    /**
     * Config migration version. Bump this when default values need to be applied to old configs once.
     */
    public int configVersion = 9;

    public boolean twoHandsEnabled = true;

    public boolean throwPlacementEnabled = true;

    public double throwMinDistanceBlocks = 4.5;
    public double throwSpeedMultiplier = 1.0;

    public boolean breakShakeEnabled = true;
    public String breakAnimationMode = "particles"; // particles/default, off, experimental_display
    public long breakShakeDurationMs = 95L;
    public float breakShakeStrength = 0.03F;

    // Fun animations for selected blocks.
    public boolean slimeBounceEnabled = true;
    public long slimeBounceDurationMs = 260L;
    public boolean jukeboxPulseEnabled = true;
    public int jukeboxScanRadius = 10;

    // Furnace smoke particles.
    public boolean furnaceSmokeEnabled = true;
    public int furnaceSmokeScanRadius = 8;
    public int furnaceSmokeDensity = 1;

    // Anvil press animation.
    public boolean anvilPressEnabled = true;
    public long anvilPressDurationMs = 180L;
    public long anvilPressCooldownMs = 850L;

    // Particles shown on placement.
    public boolean placementParticlesEnabled = true;
    public String placementParticleMode = "mixed"; // block/smoke/mixed
    public int placementParticleDensity = 4;
    public double placementParticleSpread = 0.42;
    public double placementParticleSpeed = 0.018;

    /**
     * load replaces this reference instead of changing its fields, so a reference held before load
     * keeps the old values.
     */
    public static FreshBlocksConfig INSTANCE = new FreshBlocksConfig();

    public static void load() {
        try {
            // On first run INSTANCE still holds the field defaults, so save writes a complete
            // default file.
            if (!Files.exists(CONFIG_PATH)) {
                save();
                return;
            }

            String json = Files.readString(CONFIG_PATH);
            // Gson builds the object through the no-arg constructor, so fields missing from the
            // JSON keep their initializer values; a file without configVersion reads as 9 and
            // skips every migration.
            INSTANCE = GSON.fromJson(json, FreshBlocksConfig.class);

            // Gson returns null for empty JSON text, which would otherwise break the validate call
            // below.
            if (INSTANCE == null) {
                INSTANCE = new FreshBlocksConfig();
            }

            INSTANCE.validate();
            // Writing back persists migrated and clamped values and adds any fields the old file
            // lacked.
            save();
        } catch (Exception ignored) {
            INSTANCE = new FreshBlocksConfig();
            save();
        }
    }

    public static void save() {
        try {
            // Validating here clamps values set in code before they reach disk; running it twice
            // during load changes nothing, because configVersion is already 9 and the clamps give
            // the same result again.
            INSTANCE.validate();
            // The config directory may not exist yet on a fresh install, and writeString does not
            // create it.
            if (!Files.exists(CONFIG_PATH.getParent())) {
                Files.createDirectories(CONFIG_PATH.getParent());
            }
            Files.writeString(CONFIG_PATH, GSON.toJson(INSTANCE));
        } catch (IOException ignored) {
        }
    }

    public void validate() {
        // One-time migrations for configs saved with an older configVersion.
        if (configVersion < 2) {
            twoHandsEnabled = true;
            throwPlacementEnabled = true;
            throwMinDistanceBlocks = 4.5;
            throwSpeedMultiplier = 1.0;
            configVersion = 2;
        }
        if (configVersion < 3) {
            breakShakeEnabled = true;
            breakShakeDurationMs = 160L;
            breakShakeStrength = 0.03F;
            slimeBounceEnabled = true;
            slimeBounceDurationMs = 260L;
            jukeboxPulseEnabled = true;
            jukeboxScanRadius = 10;
            configVersion = 3;
        }
        if (configVersion < 4) {
            breakShakeDurationMs = 95L;
            configVersion = 4;
        }
        if (configVersion < 5) {
            breakAnimationMode = "particles";
            configVersion = 5;
        }
        if (configVersion < 6) {
            // Version 6 carries no value changes; the step only keeps the chain continuous.
            configVersion = 6;
        }
        if (configVersion < 7) {
            furnaceSmokeEnabled = true;
            furnaceSmokeScanRadius = 8;
            furnaceSmokeDensity = 1;
            configVersion = 7;
        }
        if (configVersion < 8) {
            // Math.min only lowers the radius: for a version-7 file, 12 becomes 8 and 5 stays 5.
            // Files older than 7 were already reset to 8 by the previous block.
            furnaceSmokeScanRadius = Math.min(furnaceSmokeScanRadius, 8);
            furnaceSmokeDensity = 1;
            anvilPressEnabled = true;
            anvilPressDurationMs = 180L;
            anvilPressCooldownMs = 850L;
            configVersion = 8;
        }

        if (configVersion < 9) {
            placementParticlesEnabled = true;
            placementParticleMode = "mixed";
            placementParticleDensity = 4;
            placementParticleSpread = 0.42;
            placementParticleSpeed = 0.018;
            configVersion = 9;
        }

        // These clamps run on every validate, whatever the version; for example, durationMs 30
        // becomes 50 and 5000 becomes 2000.
        if (durationMs < 50L) durationMs = 50L;
        if (durationMs > 2000L) durationMs = 2000L;
        if (renderDistanceChunks < 1) renderDistanceChunks = 1;
        if (renderDistanceChunks > 32) renderDistanceChunks = 32;

        if (throwMinDistanceBlocks < 1.0) throwMinDistanceBlocks = 1.0;
        if (throwMinDistanceBlocks > 6.0) throwMinDistanceBlocks = 6.0;
        if (throwSpeedMultiplier < 0.5) throwSpeedMultiplier = 0.5;
        if (throwSpeedMultiplier > 2.0) throwSpeedMultiplier = 2.0;
        // Null or blank falls back to "particles", lowercasing lets "OFF" match "off", and any
        // other unknown word also becomes "particles".
        if (breakAnimationMode == null || breakAnimationMode.isBlank()) breakAnimationMode = "particles";
        breakAnimationMode = breakAnimationMode.toLowerCase();
        if (!(breakAnimationMode.equals("off") || breakAnimationMode.equals("particles") || breakAnimationMode.equals("experimental_display"))) breakAnimationMode = "particles";
        if (breakShakeDurationMs < 60L) breakShakeDurationMs = 60L;
        if (breakShakeDurationMs > 800L) breakShakeDurationMs = 800L;
        if (breakShakeStrength < 0.0F) breakShakeStrength = 0.0F;
        if (breakShakeStrength > 0.12F) breakShakeStrength = 0.12F;
        if (slimeBounceDurationMs < 120L) slimeBounceDurationMs = 120L;
        if (slimeBounceDurationMs > 1000L) slimeBounceDurationMs = 1000L;
        if (jukeboxScanRadius < 2) jukeboxScanRadius = 2;
        if (jukeboxScanRadius > 24) jukeboxScanRadius = 24;
        if (furnaceSmokeScanRadius < 2) furnaceSmokeScanRadius = 2;
        if (furnaceSmokeScanRadius > 16) furnaceSmokeScanRadius = 16;
        if (furnaceSmokeDensity < 1) furnaceSmokeDensity = 1;
        if (furnaceSmokeDensity > 3) furnaceSmokeDensity = 3;
        if (anvilPressDurationMs < 80L) anvilPressDurationMs = 80L;
        if (anvilPressDurationMs > 600L) anvilPressDurationMs = 600L;
        if (anvilPressCooldownMs < 250L) anvilPressCooldownMs = 250L;
        if (anvilPressCooldownMs > 3000L) anvilPressCooldownMs = 3000L;

        // Internal auto modes are stored as plain "auto".
        AnimationMode mode = AnimationMode.fromId(animationMode);
        if (mode.isInternalAutoMode()) {
            animationMode = "auto";
        } else {
            animationMode = mode.id;
        }

        if (placementParticleMode == null || placementParticleMode.isBlank()) placementParticleMode = "mixed";
        placementParticleMode = placementParticleMode.toLowerCase();
        if (!(placementParticleMode.equals("block") || placementParticleMode.equals("smoke") || placementParticleMode.equals("mixed"))) placementParticleMode = "mixed";
        // Zero is a valid density, so it is the lower bound rather than one.
        if (placementParticleDensity < 0) placementParticleDensity = 0;
        if (placementParticleDensity > 24) placementParticleDensity = 24;
        if (placementParticleSpread < 0.05) placementParticleSpread = 0.05;
        if (placementParticleSpread > 1.25) placementParticleSpread = 1.25;
        if (placementParticleSpeed < 0.0) placementParticleSpeed = 0.0;
        if (placementParticleSpeed > 0.12) placementParticleSpeed = 0.12;
    }
}
