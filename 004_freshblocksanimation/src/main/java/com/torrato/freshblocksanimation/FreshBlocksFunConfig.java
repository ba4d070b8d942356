/*
 * Holds the tunable settings for note block pulses and entity placement animations as one shared
 * static instance, saved as pretty-printed JSON with Gson. load reads the file, replaces INSTANCE,
 * validates it and writes it back. A missing, empty or unreadable file is replaced by defaults.
 * save always runs validate first, so the stored file carries the current version number and
 * clamped values. Transient fields are neither written nor read by Gson, so each load gives them
 * their initializer values, and migration steps that set them change only the in-memory instance.
 */
package com.torrato.freshblocksanimation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FreshBlocksFunConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved when the class initializes, so first touching this class also creates the mod's
     * config directories through FreshBlocksPaths.
     */
    private static final Path CONFIG_PATH = FreshBlocksPaths.funConfigFile();

    /**
     * Also the default when the JSON lacks this key, because Gson builds the object through the
     * no-arg constructor first, so such a file skips every migration step.
     */
    public int funConfigVersion = 5;
    public boolean enabled = true;

    public boolean noteBlockPulseEnabled = true;
    public long noteBlockPulseDurationMs = 650L;
    public long noteBlockClickCooldownMs = 140L;

    public boolean armorStandPlacementEnabled = true;
    public long entityPlacementDurationMs = 420L;
    public boolean directionalEntityPlacementAnimationEnabled = true;
    public double entityPlacementDirectionStrength = 0.45D;
    public double armorStandPlacementUpLift = 0.10D;

    public transient boolean minecartPlacementEnabled = false;
    public transient boolean hideRealEntityDuringPlacementAnimation = true;
    public transient boolean forceHideMinecartVariantsDuringPlacementAnimation = false;
    public transient boolean cancelRealEntityRenderDuringPlacementAnimation = false;
    public transient boolean armorStandPlacementUsePlayerViewDirection = true;

    /**
     * load assigns a new object here, so code should read INSTANCE each time rather than keep a
     * reference across a load.
     */
    public static FreshBlocksFunConfig INSTANCE = new FreshBlocksFunConfig();

    public static void load() {
        try {
            if (!Files.exists(CONFIG_PATH)) {
                save();
                return;
            }

            String json = Files.readString(CONFIG_PATH);
            // Gson returns null for empty content, which the next check turns into defaults.
            INSTANCE = GSON.fromJson(json, FreshBlocksFunConfig.class);

            if (INSTANCE == null) {
                INSTANCE = new FreshBlocksFunConfig();
            }

            INSTANCE.validate();
            save();
        } catch (Exception exception) {
            INSTANCE = new FreshBlocksFunConfig();
            save();
        }
    }

    public static void save() {
        try {
            INSTANCE.validate();
            if (!Files.exists(CONFIG_PATH.getParent())) {
                Files.createDirectories(CONFIG_PATH.getParent());
            }
            // Write failures are swallowed; the in-memory settings stay in effect either way.
            Files.writeString(CONFIG_PATH, GSON.toJson(INSTANCE));
        } catch (IOException ignored) {
        }
    }

    /**
     * The version steps run in order and each raises funConfigVersion, so a file at version 1
     * passes through steps 2, 3, 4 and 5 in one call. For example, version 1 with a pulse of 1200
     * ms is reset to 650 ms in step 2, and the later clamps keep it.
     */
    public void validate() {
        // Step-by-step migration of settings from older config versions
        if (funConfigVersion < 1) {
            funConfigVersion = 1;
        }

        if (funConfigVersion < 2) {
            if (noteBlockPulseDurationMs >= 900L) {
                noteBlockPulseDurationMs = 650L;
            }

            forceHideMinecartVariantsDuringPlacementAnimation = true;

            funConfigVersion = 2;
        }


        if (funConfigVersion < 3) {
            cancelRealEntityRenderDuringPlacementAnimation = true;
            directionalEntityPlacementAnimationEnabled = true;
            if (entityPlacementDirectionStrength <= 0.0D) {
                entityPlacementDirectionStrength = 0.45D;
            }

            funConfigVersion = 3;
        }

        // Steps 4 and 5 overwrite the flags that steps 2 and 3 set to true, so an old file ends
        // with the same flag values as a fresh default.
        if (funConfigVersion < 4) {
            minecartPlacementEnabled = false;
            forceHideMinecartVariantsDuringPlacementAnimation = false;
            cancelRealEntityRenderDuringPlacementAnimation = false;
            armorStandPlacementUsePlayerViewDirection = true;
            if (entityPlacementDirectionStrength <= 0.0D) {
                entityPlacementDirectionStrength = 0.45D;
            }
            if (armorStandPlacementUpLift <= 0.0D) {
                armorStandPlacementUpLift = 0.10D;
            }

            funConfigVersion = 4;
        }

        if (funConfigVersion < 5) {
            minecartPlacementEnabled = false;
            hideRealEntityDuringPlacementAnimation = true;
            forceHideMinecartVariantsDuringPlacementAnimation = false;
            cancelRealEntityRenderDuringPlacementAnimation = false;
            armorStandPlacementUsePlayerViewDirection = true;
            funConfigVersion = 5;
        }

        // Clamp values to their allowed ranges
        if (noteBlockPulseDurationMs < 120L) {
            noteBlockPulseDurationMs = 120L;
        }
        if (noteBlockPulseDurationMs > 3000L) {
            noteBlockPulseDurationMs = 3000L;
        }

        if (noteBlockClickCooldownMs < 50L) {
            noteBlockClickCooldownMs = 50L;
        }
        if (noteBlockClickCooldownMs > 1000L) {
            noteBlockClickCooldownMs = 1000L;
        }

        if (entityPlacementDurationMs < 120L) {
            entityPlacementDurationMs = 120L;
        }
        if (entityPlacementDurationMs > 2500L) {
            entityPlacementDurationMs = 2500L;
        }

        if (entityPlacementDirectionStrength < 0.0D) {
            entityPlacementDirectionStrength = 0.0D;
        }
        if (entityPlacementDirectionStrength > 2.0D) {
            entityPlacementDirectionStrength = 2.0D;
        }

        if (armorStandPlacementUpLift < 0.0D) {
            armorStandPlacementUpLift = 0.0D;
        }
        if (armorStandPlacementUpLift > 0.80D) {
            armorStandPlacementUpLift = 0.80D;
        }
    }
}
