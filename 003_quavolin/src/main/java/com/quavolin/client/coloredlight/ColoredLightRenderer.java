/*
 * Finds blocks that the active colored-light config maps to a light, keeps up to 64 of them
 * nearest the camera, and feeds them to terrain shader programs as three uniforms. Each frame
 * updateVisibleLights decides whether to start a scan, advances it under a position and time
 * budget, publishes results into ACTIVE_LIGHTS, and then narrows those to frustum-visible lights
 * in UPLOAD_LIGHTS. The upload methods run afterward per shader program (and per region on the
 * Sodium path), read UPLOAD_LIGHTS with the camera captured at that refresh, and skip GL calls
 * when a one-entry cache shows the same data was sent last. All state is static and shared, and
 * the block-change, chunk-load and config hooks only set flags or patch ACTIVE_LIGHTS for the next
 * frame to act on.
 */
package com.quavolin.client.coloredlight;

import com.quavolin.BloomMod;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelTerrainRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL20;

public final class ColoredLightRenderer {
    /**
     * Ticks between rescans when no lights are active, compared against the game time of the last
     * scan.
     */
    private static final int IDLE_RESCAN_INTERVAL_TICKS = 200;
    /**
     * Minimum spacing in ticks between scans triggered by chunk loads and between level-load
     * retries; startScan sets nextChunkLoadRescanGameTime this far ahead.
     */
    private static final int CHUNK_LOAD_RESCAN_INTERVAL_TICKS = 20;
    /**
     * How many ticks after entering a level empty scans keep being retried, covering chunks that
     * arrive after the first scan.
     */
    private static final int LEVEL_LOAD_RETRY_WINDOW_TICKS = 200;
    /**
     * Manhattan distance in blocks the camera must move from the last scan origin, or a running
     * scan's origin, before a new scan is wanted.
     */
    private static final int RESCAN_CAMERA_MOVE_BLOCKS = 16;
    /**
     * A configured scanRadius at or above this value lets the scan reach the full render distance
     * instead of stopping at scanRadius.
     */
    private static final int LEGACY_MAX_SCAN_RADIUS = 96;
    /**
     * Number of consecutive completed scans a previously active, in-range light may go unfound
     * before it is dropped.
     */
    private static final int MISSING_SCAN_RETENTION = 2;
    /**
     * Factor applied to the squared distance of lights that were already active when sorting, so
     * they rank as if closer and win near-ties against newcomers.
     */
    private static final double ACTIVE_LIGHT_DISTANCE_BIAS = 0.80;
    /**
     * Caps block positions examined per frame; with the time cap below, one scan may span many
     * frames.
     */
    private static final int MAX_SCAN_POSITIONS_PER_FRAME = 2048;
    /**
     * 250 microseconds of scan work per frame.
     */
    private static final long MAX_SCAN_NANOS_PER_FRAME = 250_000L;
    /**
     * Upper bound on lights kept per scan, in ACTIVE_LIGHTS and in each upload; it also sizes the
     * GL buffers.
     */
    private static final int MAX_SCAN_FOUND_LIGHTS = 64;

    /**
     * Lights currently in effect, sorted nearest-first with the bias and never longer than
     * MAX_SCAN_FOUND_LIGHTS after publishLights.
     */
    private static final List<ActiveLight> ACTIVE_LIGHTS = new ArrayList<>(MAX_SCAN_FOUND_LIGHTS);
    /**
     * Subset of ACTIVE_LIGHTS chosen for the current frame's frustum; the upload methods read only
     * this list.
     */
    private static final List<ActiveLight> UPLOAD_LIGHTS = new ArrayList<>(MAX_SCAN_FOUND_LIGHTS);
    /**
     * Per block key, how many completed scans in a row have missed a light that was still active;
     * see publishStableLights.
     */
    private static final Map<String, Integer> MISSING_SCAN_COUNTS = new HashMap<>();
    /**
     * Uniform locations per GL program id, filled on first use and kept for the life of the class.
     */
    private static final Map<Integer, UniformLocations> UNIFORM_LOCATIONS = new HashMap<>();
    /**
     * Hashed keys of region cells overlapped by any upload light's influence box; rebuilt lazily.
     */
    private static final Set<Long> SODIUM_LIT_REGION_KEYS = new HashSet<>();
    /**
     * Direct buffers reused on every upload, four floats per light: camera-relative xyz plus
     * radius in the first, intensity-scaled rgb plus 1/radius in the second.
     */
    private static final FloatBuffer POS_RADIUS_BUFFER = BufferUtils.createFloatBuffer(MAX_SCAN_FOUND_LIGHTS * 4);
    private static final FloatBuffer COLOR_BUFFER = BufferUtils.createFloatBuffer(MAX_SCAN_FOUND_LIGHTS * 4);
    /**
     * Start value and multiplier for the xor-then-multiply hashes used for upload signatures and
     * region keys.
     */
    private static final long UPLOAD_SIGNATURE_OFFSET = 0xcbf29ce484222325L;
    private static final long UPLOAD_SIGNATURE_PRIME = 0x100000001b3L;

    /**
     * Long.MIN_VALUE marks that no scan has run yet.
     */
    private static long lastScanGameTime = Long.MIN_VALUE;
    private static BlockPos lastScanCameraBlock = BlockPos.ZERO;
    private static ClientLevel lastLevel;
    private static long nextChunkLoadRescanGameTime = Long.MIN_VALUE;
    private static long levelLoadRetryUntilGameTime = Long.MIN_VALUE;
    /**
     * The scan in progress, or null; it lives across frames until processScanBudget reports
     * completion or a new scan replaces it.
     */
    private static ScanJob scanJob;
    /**
     * Set when a full rescan must start on the next frame regardless of other triggers; starts
     * true so the first frame scans.
     */
    private static boolean dirty = true;
    private static boolean chunkLoadDirty;
    /**
     * Set while a running scan has gone stale; when that scan ends its results are not published
     * and dirty is raised instead.
     */
    private static boolean rescanQueued;
    private static boolean loggedSodiumUpload;
    private static boolean loggedVanillaUpload;
    /**
     * Frustum handed in by the terrain renderer; when non-null it takes priority over any other
     * frustum source.
     */
    private static Frustum currentTerrainFrustum;
    /**
     * Camera captured in refreshUploadLights, so uploads later in the frame measure relative
     * positions from the same point used to select UPLOAD_LIGHTS.
     */
    private static Vec3 uploadCamera;
    /**
     * One-entry record of the last uniform upload (program, count, light signature, camera);
     * sameUniformUpload compares against it to skip repeated GL calls.
     */
    private static boolean cachedUniformUploadValid;
    private static int cachedUniformProgramId;
    private static int cachedUniformCount;
    private static long cachedUniformSignature;
    private static double cachedUniformCameraX;
    private static double cachedUniformCameraY;
    private static double cachedUniformCameraZ;
    private static int currentSodiumProgramId;
    /**
     * Fast path in front of UNIFORM_LOCATIONS for the program used on the previous call.
     */
    private static int cachedUniformLocationsProgramId;
    private static UniformLocations cachedUniformLocations;
    /**
     * Raised whenever UPLOAD_LIGHTS is rebuilt, so the region key set is recomputed on the next
     * region query.
     */
    private static boolean sodiumLitRegionCacheDirty = true;
    /**
     * Region dimensions the key set was built for; a change forces a rebuild.
     */
    private static int sodiumRegionWidthBlocks;
    private static int sodiumRegionHeightBlocks;
    private static int sodiumRegionLengthBlocks;

    private ColoredLightRenderer() {
    }

    /**
     * Forces a full rescan on the next updateVisibleLights call; an in-progress scan is replaced.
     */
    public static void markDirty() {
        dirty = true;
    }

    /**
     * Drops all scan progress, miss counts, region keys and the upload record, and forces a rescan
     * so new block mappings and radii take effect; the next upload then sends uniforms even if the
     * lights hash the same.
     */
    public static void onConfigChanged() {
        dirty = true;
        chunkLoadDirty = true;
        rescanQueued = false;
        scanJob = null;
        lastScanGameTime = Long.MIN_VALUE;
        MISSING_SCAN_COUNTS.clear();
        SODIUM_LIT_REGION_KEYS.clear();
        sodiumLitRegionCacheDirty = true;
        invalidateUniformUploadCache();
    }

    /**
     * Only flags the change; the scan it triggers is rate-limited to one per
     * CHUNK_LOAD_RESCAN_INTERVAL_TICKS in updateVisibleLights.
     */
    public static void onChunkLoaded() {
        chunkLoadDirty = true;
    }

    public static void setCurrentTerrainFrustum(Frustum frustum) {
        currentTerrainFrustum = frustum;
    }

    public static void setCurrentSodiumProgramId(int programId) {
        currentSodiumProgramId = programId;
    }

    public static int currentSodiumProgramId() {
        return currentSodiumProgramId;
    }

    /**
     * Patches ACTIVE_LIGHTS at once so a placed or broken light shows up this frame without
     * waiting for a scan, then marks dirty so a full scan follows. A change between two states
     * with no light returns without touching anything.
     */
    public static void onBlockChanged(BlockPos pos, BlockState oldState, BlockState newState) {
        ColoredLightConfig config = ColoredLightConfigManager.active();
        ColoredLightConfig.BlockLight oldLight = config.lightForState(oldState);
        ColoredLightConfig.BlockLight newLight = config.lightForState(newState);

        if (oldLight == null && newLight == null) {
            return;
        }

        // Any light at this position is removed first, so a broken light disappears even when
        // lights are disabled or the camera is unavailable.
        ACTIVE_LIGHTS.removeIf(light -> light.matchesBlock(pos));
        if (config.enabled && newLight != null) {
            Vec3 camera = currentCameraPosition();
            if (camera != null) {
                // publishLights re-sorts and trims to 64, so a new far light may be cut right
                // away; refreshUploadLights with a null context falls back to the stored or
                // main-camera frustum.
                addOrReplaceLight(ACTIVE_LIGHTS, createActiveLight(pos, newLight));
                publishLights(ACTIVE_LIGHTS, camera);
                refreshUploadLights(null, camera);
            }
        }
        markDirty();
    }

    /**
     * Per-frame driver, run before that frame's uploads. With no level, camera or enabled lights,
     * all state is cleared, which also resets lastLevel so re-enabling starts like a fresh level.
     */
    public static void updateVisibleLights(LevelTerrainRenderContext context) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.gameRenderer == null || minecraft.gameRenderer.getMainCamera() == null) {
            clear();
            return;
        }

        ColoredLightConfig config = ColoredLightConfigManager.active();
        if (!config.enabled || config.blockLights.isEmpty()) {
            clear();
            return;
        }

        Vec3 camera = minecraft.gameRenderer.getMainCamera().position();
        BlockPos cameraBlock = BlockPos.containing(camera);
        long gameTime = level.getGameTime();

        // A level switch clears everything and opens the retry window from this game time.
        if (level != lastLevel) {
            resetForLevel(level, gameTime);
        }

        // These four triggers only apply when no scan is running.
        boolean cameraScanNeeded = scanJob == null && cameraBlock.distManhattan(lastScanCameraBlock) >= RESCAN_CAMERA_MOVE_BLOCKS;
        boolean idleScanNeeded = scanJob == null && ACTIVE_LIGHTS.isEmpty() && gameTime - lastScanGameTime >= IDLE_RESCAN_INTERVAL_TICKS;
        boolean chunkLoadScanNeeded = scanJob == null && chunkLoadDirty && gameTime >= nextChunkLoadRescanGameTime;
        // During the retry window after a level change, an empty result is retried every
        // CHUNK_LOAD_RESCAN_INTERVAL_TICKS, since startScan pushes nextChunkLoadRescanGameTime
        // forward each time.
        boolean levelLoadRetryNeeded = scanJob == null && ACTIVE_LIGHTS.isEmpty()
            && gameTime <= levelLoadRetryUntilGameTime
            && gameTime >= nextChunkLoadRescanGameTime;
        // A running scan whose origin is 16 or more blocks (Manhattan) from the camera is left to
        // finish but flagged; e.g. a scan started at (0,64,0) is outdated once the camera block
        // reaches (10,64,6).
        boolean activeScanOutdated = scanJob != null && cameraBlock.distManhattan(scanJob.cameraBlock) >= RESCAN_CAMERA_MOVE_BLOCKS;

        // dirty wins even over a running scan: startScan replaces scanJob and its partial results
        // are discarded.
        if (dirty) {
            startScan(minecraft, level, camera, cameraBlock, config, gameTime);
        } else if (cameraScanNeeded || idleScanNeeded || chunkLoadScanNeeded || levelLoadRetryNeeded) {
            startScan(minecraft, level, camera, cameraBlock, config, gameTime);
        } else if (activeScanOutdated) {
            rescanQueued = true;
        }
        // No scan this frame, but upload lights are still refreshed because the frustum and camera
        // change every frame.
        if (scanJob == null) {
            refreshUploadLights(context, camera);
            return;
        }
        // Work runs against the budget even on the frame the scan was started.
        boolean complete = processScanBudget(level, scanJob);
        if (complete) {
            // Completed results are only published if the scan still matches the camera; otherwise
            // the old ACTIVE_LIGHTS stay and dirty makes the next frame start over from the new
            // position.
            boolean completedScanIsOutdated = cameraBlock.distManhattan(scanJob.cameraBlock) >= RESCAN_CAMERA_MOVE_BLOCKS;
            if (!completedScanIsOutdated && !rescanQueued) {
                publishStableLights(scanJob, camera);
            }
            // Recorded even when results were discarded, so the camera and idle triggers measure
            // from this point.
            lastScanGameTime = gameTime;
            lastScanCameraBlock = cameraBlock.immutable();
            scanJob = null;
            dirty = completedScanIsOutdated || rescanQueued;
            rescanQueued = false;
        } else if (scanJob.foundChangedSincePublish && !activeScanOutdated && !rescanQueued) {
            publishPartialLights(scanJob, camera);
        }
        refreshUploadLights(context, camera);
    }

    /**
     * Uploads every upload light, with no region bounds filter.
     */
    public static void uploadSodiumUniforms(int programId) {
        uploadSodiumUniforms(programId, false, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Uploads only lights whose influence sphere (radius + 1) reaches the given box, so a region's
     * shader sees just its nearby lights.
     */
    public static void uploadSodiumUniformsForBounds(int programId, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        uploadSodiumUniforms(programId, true, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Sends UPLOAD_LIGHTS to a vanilla terrain program; glUniform calls target the currently bound
     * program, so that program must be in use. Programs without the count uniform get nothing.
     */
    public static void uploadVanillaTerrainUniforms(int programId) {
        if (programId == 0) {
            return;
        }

        UniformLocations uniforms = uniformLocations(programId);
        // glGetUniformLocation gives -1 when the program has no active uniform of that name.
        if (uniforms.count < 0) {
            return;
        }

        if (UPLOAD_LIGHTS.isEmpty()) {
            uploadEmptyUniformsIfNeeded(programId, uniforms);
            return;
        }

        // uploadCamera is null only before the first refresh or after clear.
        Vec3 camera = uploadCamera == null ? currentCameraPosition() : uploadCamera;
        if (camera == null) {
            uploadEmptyUniformsIfNeeded(programId, uniforms);
            return;
        }

        POS_RADIUS_BUFFER.clear();
        COLOR_BUFFER.clear();
        int count = 0;
        long signature = UPLOAD_SIGNATURE_OFFSET;

        // count advances with i, so this copies the first 64 upload lights in order; the signature
        // hashes each light's block position, radius, color and intensity.
        for (int i = 0; i < UPLOAD_LIGHTS.size() && count < MAX_SCAN_FOUND_LIGHTS; i++, count++) {
            ActiveLight light = UPLOAD_LIGHTS.get(i);
            signature = mixLightSignature(signature, light);
            // Subtracting in double before narrowing to float keeps small relative offsets precise
            // even at large world coordinates.
            POS_RADIUS_BUFFER.put((float) (light.x - camera.x))
                .put((float) (light.y - camera.y))
                .put((float) (light.z - camera.z))
                .put(light.radius);
            // Intensity is folded into the color and the fourth slot holds the reciprocal radius;
            // e.g. color 0xFF8000 with intensity 2 and radius 10 gives (2.0, ~1.004, 0.0, 0.1).
            COLOR_BUFFER.put(light.r * light.intensity)
                .put(light.g * light.intensity)
                .put(light.b * light.intensity)
                .put(1.0F / light.radius);
        }
        // flip sets the limit to the written length; LWJGL's glUniform4fv derives the element
        // count from the remaining floats, so exactly count lights are sent.
        POS_RADIUS_BUFFER.flip();
        COLOR_BUFFER.flip();

        // Same program, same light data and the exact same camera position mean the uniforms
        // already hold these values.
        if (sameUniformUpload(programId, count, signature, camera)) {
            return;
        }

        // The count is written even when the array uniforms are absent, and array uploads are
        // skipped when there are no lights.
        GL20.glUniform1i(uniforms.count, count);
        if (count <= 0) {
            cacheUniformUpload(programId, count, signature, camera);
            return;
        }
        if (uniforms.posRadius >= 0) {
            GL20.glUniform4fv(uniforms.posRadius, POS_RADIUS_BUFFER);
        }
        if (uniforms.color >= 0) {
            GL20.glUniform4fv(uniforms.color, COLOR_BUFFER);
        }
        cacheUniformUpload(programId, count, signature, camera);
        // Logs once per class lifetime, on the first non-empty upload.
        if (!loggedVanillaUpload) {
            BloomMod.LOGGER.debug("Shine colored lighting uploaded {} active light(s) to vanilla terrain shader.", count);
            loggedVanillaUpload = true;
        }
    }

    /**
     * Lets the caller skip a per-region upload. True when the region overlaps some upload light's
     * influence box, or when the program's last upload was not the empty state, so the region
     * still needs its count reset. Region sizes must be positive for the division below.
     */
    public static boolean shouldUploadSodiumUniformsForRegion(int programId, int originX, int originY, int originZ, int widthBlocks, int heightBlocks, int lengthBlocks) {
        if (programId == 0) {
            return false;
        }
        if (UPLOAD_LIGHTS.isEmpty()) {
            // Compares against the empty-state record that uploadEmptyUniformsIfNeeded writes
            // (count 0, signature 0).
            return !sameUniformUpload(programId, 0, 0L, null);
        }

        rebuildSodiumLitRegionCacheIfNeeded(widthBlocks, heightBlocks, lengthBlocks);
        // floorDiv keeps negative origins in the right cell: origin -17 with width 16 gives region
        // -2, where plain division would give -1.
        int regionX = Math.floorDiv(originX, widthBlocks);
        int regionY = Math.floorDiv(originY, heightBlocks);
        int regionZ = Math.floorDiv(originZ, lengthBlocks);
        if (SODIUM_LIT_REGION_KEYS.contains(sodiumRegionKey(regionX, regionY, regionZ))) {
            return true;
        }

        return !sameUniformUpload(programId, 0, 0L, null);
    }

    /**
     * Shared body of the two public Sodium uploads; it differs from the vanilla upload only by the
     * optional bounds filter, which makes count and signature cover just the lights that pass it.
     */
    private static void uploadSodiumUniforms(int programId, boolean hasBounds, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (programId == 0) {
            return;
        }

        UniformLocations uniforms = uniformLocations(programId);
        if (uniforms.count < 0) {
            return;
        }

        if (UPLOAD_LIGHTS.isEmpty()) {
            uploadEmptyUniformsIfNeeded(programId, uniforms);
            return;
        }

        Vec3 camera = uploadCamera == null ? currentCameraPosition() : uploadCamera;
        if (camera == null) {
            uploadEmptyUniformsIfNeeded(programId, uniforms);
            return;
        }

        POS_RADIUS_BUFFER.clear();
        COLOR_BUFFER.clear();
        int count = 0;
        long signature = UPLOAD_SIGNATURE_OFFSET;
        // count only advances for lights that pass the filter, so up to 64 passing lights are
        // packed densely.
        for (int i = 0; i < UPLOAD_LIGHTS.size() && count < MAX_SCAN_FOUND_LIGHTS; i++) {
            ActiveLight light = UPLOAD_LIGHTS.get(i);
            if (hasBounds && !light.intersectsBounds(minX, minY, minZ, maxX, maxY, maxZ)) {
                continue;
            }
            signature = mixLightSignature(signature, light);
            POS_RADIUS_BUFFER.put((float) (light.x - camera.x))
                .put((float) (light.y - camera.y))
                .put((float) (light.z - camera.z))
                .put(light.radius);
            COLOR_BUFFER.put(light.r * light.intensity)
                .put(light.g * light.intensity)
                .put(light.b * light.intensity)
                .put(1.0F / light.radius);
            count++;
        }
        POS_RADIUS_BUFFER.flip();
        COLOR_BUFFER.flip();

        if (sameUniformUpload(programId, count, signature, camera)) {
            return;
        }

        GL20.glUniform1i(uniforms.count, count);
        // With bounds, every light can be filtered out; the count uniform is then set to 0 and
        // recorded.
        if (count <= 0) {
            cacheUniformUpload(programId, count, signature, camera);
            return;
        }
        if (uniforms.posRadius >= 0) {
            GL20.glUniform4fv(uniforms.posRadius, POS_RADIUS_BUFFER);
        }
        if (uniforms.color >= 0) {
            GL20.glUniform4fv(uniforms.color, COLOR_BUFFER);
        }
        cacheUniformUpload(programId, count, signature, camera);
        if (!loggedSodiumUpload) {
            BloomMod.LOGGER.debug("Shine colored lighting uploaded {} active light(s) to Sodium terrain shader.", count);
            loggedSodiumUpload = true;
        }
    }

    /**
     * Rebuilds UPLOAD_LIGHTS from ACTIVE_LIGHTS for this frame and records the camera they are
     * measured from; any rebuild invalidates the region key set.
     */
    private static void refreshUploadLights(LevelTerrainRenderContext context, Vec3 camera) {
        uploadCamera = camera;
        UPLOAD_LIGHTS.clear();
        sodiumLitRegionCacheDirty = true;
        if (ACTIVE_LIGHTS.isEmpty()) {
            return;
        }

        // Without a frustum every active light is uploaded, up to 64.
        Frustum frustum = currentFrustum(context);
        if (frustum == null) {
            copyActiveLightsForUpload();
            return;
        }

        for (ActiveLight light : ACTIVE_LIGHTS) {
            // Culling uses the light's influence box rather than its block, so a light just off
            // screen still counts when its glow reaches visible terrain.
            if (frustum.isVisible(light.influenceAabb())) {
                UPLOAD_LIGHTS.add(light);
            }
        }
    }

    private static void copyActiveLightsForUpload() {
        for (int i = 0; i < Math.min(ACTIVE_LIGHTS.size(), MAX_SCAN_FOUND_LIGHTS); i++) {
            UPLOAD_LIGHTS.add(ACTIVE_LIGHTS.get(i));
        }
    }

    /**
     * Picks the frustum in priority order: one set by setCurrentTerrainFrustum, the render
     * context's cull frustum, then the main camera's captured frustum; null when none is
     * available.
     */
    private static Frustum currentFrustum(LevelTerrainRenderContext context) {
        if (currentTerrainFrustum != null) {
            return currentTerrainFrustum;
        }
        if (context != null && context.levelState().cameraRenderState != null) {
            return context.levelState().cameraRenderState.cullFrustum;
        }
        return Minecraft.getInstance().gameRenderer != null && Minecraft.getInstance().gameRenderer.getMainCamera() != null
            ? Minecraft.getInstance().gameRenderer.getMainCamera().getCapturedFrustum()
            : null;
    }

    /**
     * Builds a new ScanJob and resets the trigger bookkeeping. Radius example: scanRadius 32,
     * largest enabled light radius 14.2 and render distance 12 chunks (192 blocks) give max(32,
     * 15) = 32, then min(32, 192) = 32; with scanRadius 96 it becomes max(96, 192) = 192.
     */
    private static void startScan(Minecraft minecraft, ClientLevel level, Vec3 camera, BlockPos cameraBlock, ColoredLightConfig config, long gameTime) {
        int radius = Math.max(config.scanRadius, (int) Math.ceil(maxConfiguredRadius(config.blockLights)));
        int renderDistanceBlocks = effectiveRenderDistanceBlocks(minecraft);
        if (config.scanRadius >= LEGACY_MAX_SCAN_RADIUS) {
            radius = Math.max(radius, renderDistanceBlocks);
        }
        radius = Math.min(radius, renderDistanceBlocks);
        // Final clamp to 8..512 blocks bounds the candidate area and keeps radius squared within
        // int range (512 * 512 = 262144).
        radius = Math.max(8, Math.min(512, radius));
        // Candidate sections are collected in one pass here, before any budgeted block work
        // starts.
        Map<Block, ColoredLightConfig.BlockLight> blockLightsByBlock = buildActiveBlockLightMap(config);
        scanJob = new ScanJob(
            camera,
            cameraBlock.immutable(),
            config,
            radius,
            gameTime,
            collectCandidateSections(level, camera, cameraBlock, radius, blockLightsByBlock),
            blockLightsByBlock
        );
        lastScanGameTime = gameTime;
        lastScanCameraBlock = cameraBlock.immutable();
        dirty = false;
        chunkLoadDirty = false;
        // Even a scan started for another reason postpones the next chunk-load or retry scan by
        // CHUNK_LOAD_RESCAN_INTERVAL_TICKS.
        nextChunkLoadRescanGameTime = gameTime + CHUNK_LOAD_RESCAN_INTERVAL_TICKS;
        rescanQueued = false;
    }

    /**
     * Advances the job through its sorted candidate sections until the per-frame position or time
     * budget runs out, returning true once the job is done. Progress inside a section is kept in
     * the job, so the next call resumes at the same block.
     */
    private static boolean processScanBudget(ClientLevel level, ScanJob job) {
        long deadline = System.nanoTime() + MAX_SCAN_NANOS_PER_FRAME;
        int visited = 0;
        ClientChunkCache chunkSource = level.getChunkSource();
        while (job.sectionIndex < job.sections.size()) {
            SectionCandidate candidate = job.sections.get(job.sectionIndex);
            // Sections are sorted by nearest distance, so once 64 lights are held and the next
            // section's nearest point is farther than the farthest held light, no remaining
            // section can supply a closer one and the scan ends early.
            if (job.found.size() >= MAX_SCAN_FOUND_LIGHTS && candidate.distanceSqr > job.farthestFoundDistanceSqr) {
                return true;
            }
            // Chunks can unload between frames; a missing chunk or out-of-range index skips the
            // candidate and drops any half-done section state.
            LevelChunk chunk = chunkSource.getChunk(candidate.chunkX, candidate.chunkZ, ChunkStatus.FULL, false);
            if (chunk == null) {
                job.sectionScanActive = false;
                job.sectionIndex++;
                continue;
            }

            LevelChunkSection[] sections = chunk.getSections();
            if (candidate.sectionIndex < 0 || candidate.sectionIndex >= sections.length) {
                job.sectionScanActive = false;
                job.sectionIndex++;
                continue;
            }

            // Section bounds are set up only on the first visit; resumed frames continue from the
            // saved cursor.
            if (!job.sectionScanActive) {
                beginSectionScan(job, chunk, candidate.sectionIndex);
            }

            LevelChunkSection section = sections[candidate.sectionIndex];
            if (section == null) {
                job.sectionScanActive = false;
                job.sectionIndex++;
                continue;
            }

            // The remaining budget is what this frame has left after earlier sections.
            visited += scanSectionBudget(job, section, MAX_SCAN_POSITIONS_PER_FRAME - visited, deadline);
            // Still active means the budget ran out mid-section; sectionIndex stays put so the
            // next frame resumes there.
            if (job.sectionScanActive) {
                return false;
            }

            job.sectionIndex++;
            if (visited >= MAX_SCAN_POSITIONS_PER_FRAME || System.nanoTime() >= deadline) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lists sections near the camera that may hold a configured light block, nearest first. The
     * chunk grid spans ceil(radius / 16) chunks each way, e.g. radius 32 gives 2 and a 5 x 5 grid;
     * columns, then sections, whose nearest point lies beyond the radius are dropped.
     */
    private static List<SectionCandidate> collectCandidateSections(ClientLevel level, Vec3 camera, BlockPos cameraBlock, int radius, Map<Block, ColoredLightConfig.BlockLight> blockLightsByBlock) {
        ClientChunkCache chunkSource = level.getChunkSource();
        int cameraChunkX = cameraBlock.getX() >> 4;
        int cameraChunkZ = cameraBlock.getZ() >> 4;
        int chunkRadius = Math.max(1, (int) Math.ceil(radius / 16.0));
        int radiusSqr = radius * radius;
        List<SectionCandidate> sections = new ArrayList<>();

        for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
            for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
                int chunkX = cameraChunkX + dx;
                int chunkZ = cameraChunkZ + dz;
                LevelChunk chunk = chunkSource.getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
                if (chunk == null) {
                    continue;
                }

                // Distance to the whole chunk column, from the level's minimum height to its top,
                // is a cheap filter before checking sections one by one.
                double distanceSqr = minDistanceToAabbSqr(
                    camera.x,
                    camera.y,
                    camera.z,
                    chunkX << 4,
                    level.getMinY(),
                    chunkZ << 4,
                    (chunkX << 4) + 16,
                    level.getMinY() + level.getHeight(),
                    (chunkZ << 4) + 16
                );
                if (distanceSqr > radiusSqr) {
                    continue;
                }

                LevelChunkSection[] chunkSections = chunk.getSections();
                for (int sectionIndex = 0; sectionIndex < chunkSections.length; sectionIndex++) {
                    LevelChunkSection section = chunkSections[sectionIndex];
                    // maybeHas checks the section's block states without visiting each block, so
                    // sections with no mapped block are skipped before any per-block work.
                    if (section == null || section.hasOnlyAir() || !section.maybeHas(state -> blockLightsByBlock.containsKey(state.getBlock()))) {
                        continue;
                    }
                    double sectionDistanceSqr = sectionDistanceToCameraSqr(camera, chunk, sectionIndex);
                    if (sectionDistanceSqr <= radiusSqr) {
                        sections.add(new SectionCandidate(chunkX, chunkZ, sectionIndex, sectionDistanceSqr));
                    }
                }
            }
        }

        sections.sort(Comparator.comparingDouble(SectionCandidate::distanceSqr));
        return sections;
    }

    /**
     * Squared distance from the camera to the 16-block cube of one section, using the section's
     * world Y derived from its index.
     */
    private static double sectionDistanceToCameraSqr(Vec3 camera, LevelChunk chunk, int sectionIndex) {
        ChunkPos chunkPos = chunk.getPos();
        int sectionY = chunk.getSectionYFromSectionIndex(sectionIndex);
        return minDistanceToAabbSqr(
            camera.x,
            camera.y,
            camera.z,
            chunkPos.getMinBlockX(),
            sectionY << 4,
            chunkPos.getMinBlockZ(),
            chunkPos.getMinBlockX() + 16,
            (sectionY << 4) + 16,
            chunkPos.getMinBlockZ() + 16
        );
    }

    /**
     * Clamps the cube camera ± radius into the section's local 0..15 range and resets the cursor
     * to its low corner. E.g. camera x 100.3, radius 8, section base x 96: floor(92.3) - 96 = -4
     * clamps to 0 and floor(108.3) - 96 = 12, so local x runs 0..12.
     */
    private static void beginSectionScan(ScanJob job, LevelChunk chunk, int sectionIndex) {
        ChunkPos chunkPos = chunk.getPos();
        int baseX = chunkPos.getMinBlockX();
        int baseY = chunk.getSectionYFromSectionIndex(sectionIndex) << 4;
        int baseZ = chunkPos.getMinBlockZ();
        int minX = clampLocal((int) Math.floor(job.camera.x - job.radius) - baseX);
        int maxX = clampLocal((int) Math.floor(job.camera.x + job.radius) - baseX);
        int minY = clampLocal((int) Math.floor(job.camera.y - job.radius) - baseY);
        int maxY = clampLocal((int) Math.floor(job.camera.y + job.radius) - baseY);
        int minZ = clampLocal((int) Math.floor(job.camera.z - job.radius) - baseZ);
        int maxZ = clampLocal((int) Math.floor(job.camera.z + job.radius) - baseZ);

        job.sectionScanActive = true;
        job.activeSectionIndex = sectionIndex;
        job.activeBaseX = baseX;
        job.activeBaseY = baseY;
        job.activeBaseZ = baseZ;
        job.activeMinX = minX;
        job.activeMaxX = maxX;
        job.activeMinY = minY;
        job.activeMaxY = maxY;
        job.activeMinZ = minZ;
        job.activeMaxZ = maxZ;
        job.activeX = minX;
        job.activeY = minY;
        job.activeZ = minZ;
    }

    /**
     * Walks the section with x fastest, then z, then y, saving the cursor in the job so a later
     * call continues where this one stopped. Returns the positions examined, including those
     * rejected by the sphere test.
     */
    private static int scanSectionBudget(ScanJob job, LevelChunkSection section, int remainingBudget, long deadline) {
        int checked = 0;
        while (job.activeY <= job.activeMaxY) {
            while (job.activeZ <= job.activeMaxZ) {
                while (job.activeX <= job.activeMaxX) {
                    // The clock is read only every 64 positions, including the first, to limit
                    // nanoTime calls; the count limit is checked on every position.
                    if (checked >= remainingBudget || ((checked & 63) == 0 && System.nanoTime() >= deadline)) {
                        return checked;
                    }

                    // The cursor advances before the checks below, so a resumed scan does not
                    // revisit this position.
                    int x = job.activeX++;
                    int y = job.activeY;
                    int z = job.activeZ;
                    checked++;

                    int worldX = job.activeBaseX + x;
                    int worldY = job.activeBaseY + y;
                    int worldZ = job.activeBaseZ + z;

                    // Trims the cube from beginSectionScan to a sphere by block-center distance.
                    if (distanceToBlockCenterSqr(job.camera, worldX, worldY, worldZ) > job.radiusSqr) {
                        continue;
                    }

                    BlockState state = section.getBlockState(x, y, z);
                    ColoredLightConfig.BlockLight blockLight = job.blockLightsByBlock.get(state.getBlock());
                    if (blockLight != null) {
                        // The shared mutable cursor is only read by createActiveLight, which
                        // copies its coordinates into the new light.
                        job.cursor.set(worldX, worldY, worldZ);
                        addScanLight(job, createActiveLight(job.cursor, blockLight));
                    }
                }
                job.activeX = job.activeMinX;
                job.activeZ++;
            }
            job.activeZ = job.activeMinZ;
            job.activeY++;
        }
        // Reaching here means every position in the section's bounds was examined.
        job.sectionScanActive = false;
        return checked;
    }

    /**
     * Render distance in chunks times 16, at least 8; e.g. 12 chunks give 192 blocks.
     */
    private static int effectiveRenderDistanceBlocks(Minecraft minecraft) {
        if (minecraft == null || minecraft.options == null) {
            return 512;
        }
        return Math.max(8, minecraft.options.getEffectiveRenderDistance() * 16);
    }

    /**
     * Resolves configured block ids to blocks; entries with null parts or unregistered ids are
     * skipped.
     */
    private static Map<Block, ColoredLightConfig.BlockLight> buildActiveBlockLightMap(ColoredLightConfig config) {
        Map<Block, ColoredLightConfig.BlockLight> out = new HashMap<>();
        for (Map.Entry<String, ColoredLightConfig.BlockLight> entry : config.blockLights.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            Block block = blockById(entry.getKey());
            if (block != null) {
                out.put(block, entry.getValue());
            }
        }

        // A wall torch variant with no entry of its own borrows its standing torch's light when
        // that one is mapped.
        addFallbackBlockLight(out, "minecraft:wall_torch", "minecraft:torch");
        addFallbackBlockLight(out, "minecraft:soul_wall_torch", "minecraft:soul_torch");
        addFallbackBlockLight(out, "minecraft:redstone_wall_torch", "minecraft:redstone_torch");
        return out;
    }

    private static void addFallbackBlockLight(Map<Block, ColoredLightConfig.BlockLight> out, String targetId, String fallbackId) {
        Block target = blockById(targetId);
        Block fallback = blockById(fallbackId);
        if (target == null || fallback == null || out.containsKey(target)) {
            return;
        }
        ColoredLightConfig.BlockLight fallbackLight = out.get(fallback);
        if (fallbackLight != null) {
            out.put(target, fallbackLight);
        }
    }

    /**
     * Returns null for malformed ids and for ids missing from the block registry, so only
     * registered ids resolve to a block.
     */
    private static Block blockById(String id) {
        try {
            Identifier identifier = Identifier.parse(id);
            return BuiltInRegistries.BLOCK.containsKey(identifier)
                ? BuiltInRegistries.BLOCK.getValue(identifier)
                : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Clamps to a section-local coordinate, 0..15.
     */
    private static int clampLocal(int value) {
        return Math.max(0, Math.min(15, value));
    }

    /**
     * Squared distance from the camera to the center of block (x, y, z).
     */
    private static double distanceToBlockCenterSqr(Vec3 camera, int x, int y, int z) {
        double dx = (x + 0.5D) - camera.x;
        double dy = (y + 0.5D) - camera.y;
        double dz = (z + 0.5D) - camera.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Squared distance from a point to a box, zero when the point lies inside.
     */
    private static double minDistanceToAabbSqr(double x, double y, double z, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        double dx = axisDistanceToRange(x, minX, maxX);
        double dy = axisDistanceToRange(y, minY, maxY);
        double dz = axisDistanceToRange(z, minZ, maxZ);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Gap on one axis between a value and [min, max]; e.g. 20 against [0, 16] gives 4, and 8 gives
     * 0.
     */
    private static double axisDistanceToRange(double value, double min, double max) {
        if (value < min) {
            return min - value;
        }
        if (value > max) {
            return value - max;
        }
        return 0.0D;
    }

    /**
     * Publishes a finished scan: every found light, plus previously active lights the scan missed
     * that still lie within its radius, for up to MISSING_SCAN_RETENTION scans in a row. Example:
     * a light missed by three successive completed scans is kept after the first (count 1) and
     * second (count 2) and dropped on the third (3 > 2).
     */
    private static void publishStableLights(ScanJob job, Vec3 camera) {
        Set<String> foundKeys = new java.util.HashSet<>();
        for (ActiveLight light : job.found) {
            foundKeys.add(light.blockKey());
        }

        List<ActiveLight> combined = new ArrayList<>(job.found.size() + ACTIVE_LIGHTS.size());
        for (ActiveLight light : job.found) {
            // Being found resets the miss count.
            MISSING_SCAN_COUNTS.remove(light.blockKey());
            addOrReplaceLight(combined, light);
        }

        double radiusSqr = job.radiusSqr;
        for (ActiveLight light : ACTIVE_LIGHTS) {
            String key = light.blockKey();
            // Lights outside this scan's sphere are dropped at once rather than retained, since
            // this scan could not have seen them.
            if (foundKeys.contains(key) || camera.distanceToSqr(light.x, light.y, light.z) > radiusSqr) {
                MISSING_SCAN_COUNTS.remove(key);
                continue;
            }

            int missed = MISSING_SCAN_COUNTS.getOrDefault(key, 0) + 1;
            if (missed <= MISSING_SCAN_RETENTION) {
                MISSING_SCAN_COUNTS.put(key, missed);
                addOrReplaceLight(combined, light);
            } else {
                MISSING_SCAN_COUNTS.remove(key);
            }
        }

        publishLights(combined, camera);
    }

    /**
     * Mid-scan publish: found lights replace active ones at the same position, other active lights
     * stay, and miss counts are left alone.
     */
    private static void publishPartialLights(ScanJob job, Vec3 camera) {
        Set<String> foundKeys = new java.util.HashSet<>();
        List<ActiveLight> combined = new ArrayList<>(job.found.size() + ACTIVE_LIGHTS.size());
        for (ActiveLight light : job.found) {
            foundKeys.add(light.blockKey());
            addOrReplaceLight(combined, light);
        }
        for (ActiveLight light : ACTIVE_LIGHTS) {
            if (!foundKeys.contains(light.blockKey())) {
                addOrReplaceLight(combined, light);
            }
        }
        publishLights(combined, camera);
        job.foundChangedSincePublish = false;
    }

    /**
     * Sorts by squared camera distance, scaled by ACTIVE_LIGHT_DISTANCE_BIAS for lights already
     * active, and keeps the first 64 as the new ACTIVE_LIGHTS. Example: an active light at 10
     * blocks scores 100 * 0.8 = 80 and ranks ahead of a new light at 9.5 blocks scoring 90.25.
     */
    private static void publishLights(List<ActiveLight> lights, Vec3 camera) {
        // ACTIVE_LIGHTS is cleared below, so when it is the input it is sorted through a copy;
        // other inputs are sorted in place.
        List<ActiveLight> sortedLights = lights == ACTIVE_LIGHTS ? new ArrayList<>(lights) : lights;
        Set<String> previousActive = new java.util.HashSet<>();
        for (ActiveLight light : ACTIVE_LIGHTS) {
            previousActive.add(light.blockKey());
        }
        sortedLights.sort(Comparator.comparingDouble(sortedLight -> {
            double distanceSqr = camera.distanceToSqr(sortedLight.x, sortedLight.y, sortedLight.z);
            return previousActive.contains(sortedLight.blockKey()) ? distanceSqr * ACTIVE_LIGHT_DISTANCE_BIAS : distanceSqr;
        }));
        ACTIVE_LIGHTS.clear();
        for (int i = 0; i < Math.min(sortedLights.size(), MAX_SCAN_FOUND_LIGHTS); i++) {
            ACTIVE_LIGHTS.add(sortedLights.get(i));
        }
    }

    /**
     * Keeps at most one light per block position; a later light for the same block overwrites the
     * earlier one in place, found by a linear search.
     */
    private static void addOrReplaceLight(List<ActiveLight> lights, ActiveLight replacement) {
        for (int i = 0; i < lights.size(); i++) {
            if (lights.get(i).sameBlock(replacement)) {
                lights.set(i, replacement);
                return;
            }
        }
        lights.add(replacement);
    }

    /**
     * Keeps the job's found list as the nearest MAX_SCAN_FOUND_LIGHTS lights. Until full it
     * appends and tracks the farthest; once full, a closer light replaces the farthest and the new
     * farthest is found by a full pass.
     */
    private static void addScanLight(ScanJob job, ActiveLight replacement) {
        double replacementDistanceSqr = scanLightDistanceSqr(job, replacement);
        if (job.found.size() < MAX_SCAN_FOUND_LIGHTS) {
            job.found.add(replacement);
            if (job.farthestFoundIndex < 0 || replacementDistanceSqr > job.farthestFoundDistanceSqr) {
                job.farthestFoundIndex = job.found.size() - 1;
                job.farthestFoundDistanceSqr = replacementDistanceSqr;
            }
            job.foundChangedSincePublish = true;
            return;
        }

        if (job.farthestFoundIndex >= 0 && replacementDistanceSqr < job.farthestFoundDistanceSqr) {
            job.found.set(job.farthestFoundIndex, replacement);
            recomputeFarthestScanLight(job);
            job.foundChangedSincePublish = true;
        }
    }

    /**
     * Linear pass over found for the light with the largest squared distance from the scan camera;
     * leaves -1 and 0 when found is empty.
     */
    private static void recomputeFarthestScanLight(ScanJob job) {
        int farthestIndex = -1;
        double farthestDistanceSqr = 0.0D;
        for (int i = 0; i < job.found.size(); i++) {
            double distanceSqr = scanLightDistanceSqr(job, job.found.get(i));
            if (farthestIndex < 0 || distanceSqr > farthestDistanceSqr) {
                farthestIndex = i;
                farthestDistanceSqr = distanceSqr;
            }
        }
        job.farthestFoundIndex = farthestIndex;
        job.farthestFoundDistanceSqr = farthestDistanceSqr;
    }

    /**
     * Measured from the scan's own camera, not the live one, so ordering stays consistent across
     * the job's frames.
     */
    private static double scanLightDistanceSqr(ScanJob job, ActiveLight light) {
        return job.camera.distanceToSqr(light.x, light.y, light.z);
    }

    /**
     * The light is centered in its block; radius and intensity are narrowed to float.
     */
    private static ActiveLight createActiveLight(BlockPos pos, ColoredLightConfig.BlockLight blockLight) {
        float[] rgb = unpackRgb(blockLight.color);
        return new ActiveLight(
            pos.getX(),
            pos.getY(),
            pos.getZ(),
            pos.getX() + 0.5D,
            pos.getY() + 0.5D,
            pos.getZ() + 0.5D,
            (float) blockLight.radius,
            rgb[0],
            rgb[1],
            rgb[2],
            (float) blockLight.intensity
        );
    }

    /**
     * null when the game renderer or main camera is not yet available.
     */
    private static Vec3 currentCameraPosition() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gameRenderer != null && minecraft.gameRenderer.getMainCamera() != null) {
            return minecraft.gameRenderer.getMainCamera().position();
        }
        return null;
    }

    /**
     * Largest radius among enabled configured lights, never below 1.
     */
    private static double maxConfiguredRadius(Map<String, ColoredLightConfig.BlockLight> lights) {
        double max = 1.0D;
        for (ColoredLightConfig.BlockLight light : lights.values()) {
            if (light != null && light.enabled) {
                max = Math.max(max, light.radius);
            }
        }
        return max;
    }

    /**
     * Splits 0xRRGGBB into 0..1 channels; e.g. 0xFF8000 gives (1.0, ~0.502, 0.0). Bits above the
     * low 24 are ignored.
     */
    private static float[] unpackRgb(int rgb) {
        return new float[] {
            ((rgb >> 16) & 0xFF) / 255.0F,
            ((rgb >> 8) & 0xFF) / 255.0F,
            (rgb & 0xFF) / 255.0F
        };
    }

    /**
     * Returns to the idle state with dirty false, so nothing rescans until updateVisibleLights
     * sees a level and resets for it, or a hook sets a flag.
     */
    private static void clear() {
        ACTIVE_LIGHTS.clear();
        UPLOAD_LIGHTS.clear();
        MISSING_SCAN_COUNTS.clear();
        scanJob = null;
        lastScanGameTime = Long.MIN_VALUE;
        lastScanCameraBlock = BlockPos.ZERO;
        lastLevel = null;
        dirty = false;
        chunkLoadDirty = false;
        rescanQueued = false;
        nextChunkLoadRescanGameTime = Long.MIN_VALUE;
        levelLoadRetryUntilGameTime = Long.MIN_VALUE;
        SODIUM_LIT_REGION_KEYS.clear();
        sodiumLitRegionCacheDirty = true;
        uploadCamera = null;
        currentSodiumProgramId = 0;
        invalidateUniformUploadCache();
    }

    /**
     * Starts fresh for a new level and arms an immediate scan plus a retry window lasting
     * LEVEL_LOAD_RETRY_WINDOW_TICKS.
     */
    private static void resetForLevel(ClientLevel level, long gameTime) {
        clear();
        lastLevel = level;
        dirty = true;
        chunkLoadDirty = true;
        nextChunkLoadRescanGameTime = gameTime;
        levelLoadRetryUntilGameTime = gameTime + LEVEL_LOAD_RETRY_WINDOW_TICKS;
    }

    /**
     * Sets the count uniform to 0 unless the record already holds the empty state for this
     * program; signature 0 tags that state.
     */
    private static void uploadEmptyUniformsIfNeeded(int programId, UniformLocations uniforms) {
        long signature = 0L;
        if (sameUniformUpload(programId, 0, signature, null)) {
            return;
        }
        GL20.glUniform1i(uniforms.count, 0);
        cacheUniformUpload(programId, 0, signature, null);
    }

    /**
     * For non-empty uploads the camera must match exactly, since positions are stored relative to
     * it; for count 0 the camera is not read and may be null.
     */
    private static boolean sameUniformUpload(int programId, int count, long signature, Vec3 camera) {
        if (!cachedUniformUploadValid
            || cachedUniformProgramId != programId
            || cachedUniformCount != count
            || cachedUniformSignature != signature) {
            return false;
        }
        if (count <= 0) {
            return true;
        }
        return cachedUniformCameraX == camera.x
            && cachedUniformCameraY == camera.y
            && cachedUniformCameraZ == camera.z;
    }

    /**
     * A null camera is stored as the origin.
     */
    private static void cacheUniformUpload(int programId, int count, long signature, Vec3 camera) {
        cachedUniformProgramId = programId;
        cachedUniformCount = count;
        cachedUniformSignature = signature;
        cachedUniformCameraX = camera == null ? 0.0D : camera.x;
        cachedUniformCameraY = camera == null ? 0.0D : camera.y;
        cachedUniformCameraZ = camera == null ? 0.0D : camera.z;
        cachedUniformUploadValid = true;
    }

    private static void invalidateUniformUploadCache() {
        cachedUniformUploadValid = false;
        cachedUniformProgramId = 0;
        cachedUniformCount = 0;
        cachedUniformSignature = 0L;
        cachedUniformCameraX = 0.0D;
        cachedUniformCameraY = 0.0D;
        cachedUniformCameraZ = 0.0D;
    }

    /**
     * Location lookups reach GL only once per program id.
     */
    private static UniformLocations uniformLocations(int programId) {
        if (cachedUniformLocationsProgramId == programId && cachedUniformLocations != null) {
            return cachedUniformLocations;
        }

        UniformLocations locations = UNIFORM_LOCATIONS.computeIfAbsent(programId, UniformLocations::new);
        cachedUniformLocationsProgramId = programId;
        cachedUniformLocations = locations;
        return locations;
    }

    /**
     * Recomputes the set of region cells touched by UPLOAD_LIGHTS, but only when the lights
     * changed or the region size differs from the last build; non-positive sizes leave the set as
     * it is. Example: a light centered at x 20.5 with radius 8 spans 11.5..29.5, which with width
     * 16 covers regions 0 and 1.
     */
    private static void rebuildSodiumLitRegionCacheIfNeeded(int widthBlocks, int heightBlocks, int lengthBlocks) {
        if (widthBlocks <= 0 || heightBlocks <= 0 || lengthBlocks <= 0) {
            return;
        }
        if (!sodiumLitRegionCacheDirty
            && sodiumRegionWidthBlocks == widthBlocks
            && sodiumRegionHeightBlocks == heightBlocks
            && sodiumRegionLengthBlocks == lengthBlocks) {
            return;
        }

        sodiumRegionWidthBlocks = widthBlocks;
        sodiumRegionHeightBlocks = heightBlocks;
        sodiumRegionLengthBlocks = lengthBlocks;
        SODIUM_LIT_REGION_KEYS.clear();

        for (ActiveLight light : UPLOAD_LIGHTS) {
            AABB aabb = light.influenceAabb();
            int minRegionX = regionIndex(aabb.minX, widthBlocks);
            int maxRegionX = regionIndex(aabb.maxX, widthBlocks);
            int minRegionY = regionIndex(aabb.minY, heightBlocks);
            int maxRegionY = regionIndex(aabb.maxY, heightBlocks);
            int minRegionZ = regionIndex(aabb.minZ, lengthBlocks);
            int maxRegionZ = regionIndex(aabb.maxZ, lengthBlocks);
            for (int regionY = minRegionY; regionY <= maxRegionY; regionY++) {
                for (int regionZ = minRegionZ; regionZ <= maxRegionZ; regionZ++) {
                    for (int regionX = minRegionX; regionX <= maxRegionX; regionX++) {
                        SODIUM_LIT_REGION_KEYS.add(sodiumRegionKey(regionX, regionY, regionZ));
                    }
                }
            }
        }
        sodiumLitRegionCacheDirty = false;
    }

    /**
     * Region cell of a world coordinate, flooring first so negatives round down.
     */
    private static int regionIndex(double coordinate, int size) {
        return Math.floorDiv((int) Math.floor(coordinate), size);
    }

    /**
     * Combines three region indices into one long key with the same xor-and-multiply steps as the
     * signatures.
     */
    private static long sodiumRegionKey(int regionX, int regionY, int regionZ) {
        long key = UPLOAD_SIGNATURE_OFFSET;
        key = (key ^ regionX) * UPLOAD_SIGNATURE_PRIME;
        key = (key ^ regionY) * UPLOAD_SIGNATURE_PRIME;
        key = (key ^ regionZ) * UPLOAD_SIGNATURE_PRIME;
        return key;
    }

    /**
     * Hashes everything the uploaded floats depend on except the camera, which sameUniformUpload
     * checks separately.
     */
    private static long mixLightSignature(long signature, ActiveLight light) {
        signature = mixSignature(signature, light.blockX);
        signature = mixSignature(signature, light.blockY);
        signature = mixSignature(signature, light.blockZ);
        signature = mixSignature(signature, light.radius);
        signature = mixSignature(signature, light.r);
        signature = mixSignature(signature, light.g);
        signature = mixSignature(signature, light.b);
        signature = mixSignature(signature, light.intensity);
        return signature;
    }

    /**
     * Masking to 32 bits stops negative values from sign-extending into the high bits before the
     * xor.
     */
    private static long mixSignature(long signature, int value) {
        signature ^= value & 0xffffffffL;
        return signature * UPLOAD_SIGNATURE_PRIME;
    }

    /**
     * Hashes a float by its bit pattern.
     */
    private static long mixSignature(long signature, float value) {
        return mixSignature(signature, Float.floatToIntBits(value));
    }

    /**
     * State of one scan spread over frames: fixed inputs from startScan, the sorted candidates,
     * the found lights, and a resumable cursor inside the current section.
     */
    private static final class ScanJob {
        private final Vec3 camera;
        private final BlockPos cameraBlock;
        private final ColoredLightConfig config;
        private final int radius;
        private final int radiusSqr;
        private final long startGameTime;
        private final List<SectionCandidate> sections;
        private final Map<Block, ColoredLightConfig.BlockLight> blockLightsByBlock;
        /**
         * Reused for each matched block so no position is allocated per hit.
         */
        private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        private final List<ActiveLight> found = new ArrayList<>(MAX_SCAN_FOUND_LIGHTS);
        /**
         * Index into sections of the candidate being scanned.
         */
        private int sectionIndex;
        /**
         * Index and squared distance of the farthest found light; -1 while found is empty.
         */
        private int farthestFoundIndex = -1;
        private double farthestFoundDistanceSqr;
        /**
         * Set when found gains or replaces a light, cleared by publishPartialLights.
         */
        private boolean foundChangedSincePublish;
        /**
         * True while a section has bounds set up and unvisited positions remain.
         */
        private boolean sectionScanActive;
        private int activeSectionIndex;
        private int activeBaseX;
        private int activeBaseY;
        private int activeBaseZ;
        /**
         * Section-local inclusive bounds, 0..15, from beginSectionScan.
         */
        private int activeMinX;
        private int activeMaxX;
        private int activeMinY;
        private int activeMaxY;
        private int activeMinZ;
        private int activeMaxZ;
        /**
         * Next position to visit, section-local.
         */
        private int activeX;
        private int activeY;
        private int activeZ;

        private ScanJob(Vec3 camera, BlockPos cameraBlock, ColoredLightConfig config, int radius, long startGameTime, List<SectionCandidate> sections, Map<Block, ColoredLightConfig.BlockLight> blockLightsByBlock) {
            this.camera = camera;
            this.cameraBlock = cameraBlock;
            this.config = config;
            this.radius = radius;
            // radius is at most 512 after startScan's clamp, so the square fits in an int.
            this.radiusSqr = radius * radius;
            this.startGameTime = startGameTime;
            this.sections = sections;
            this.blockLightsByBlock = blockLightsByBlock;
        }
    }

    /**
     * A section to scan, with the squared distance from the camera to its nearest point.
     */
    private record SectionCandidate(int chunkX, int chunkZ, int sectionIndex, double distanceSqr) {
    }

    /**
     * GL locations of the three light uniforms for one program; -1 for any the program lacks.
     */
    private record UniformLocations(int count, int posRadius, int color) {
        private UniformLocations(int programId) {
            this(
                GL20.glGetUniformLocation(programId, "u_ShineColoredLightCount"),
                GL20.glGetUniformLocation(programId, "u_ShineColoredLightPosRadius"),
                GL20.glGetUniformLocation(programId, "u_ShineColoredLightColor")
            );
        }
    }

    /**
     * One light at a block: its world center, radius, color and intensity, plus a precomputed
     * influence box and an "x,y,z" key used for identity across scans.
     */
    private record ActiveLight(
        int blockX,
        int blockY,
        int blockZ,
        double x,
        double y,
        double z,
        float radius,
        float r,
        float g,
        float b,
        float intensity,
        AABB aabb,
        String key
    ) {
        /**
         * Derives the influence box and block key once, so repeated culling and set lookups reuse
         * them.
         */
        private ActiveLight(int blockX, int blockY, int blockZ, double x, double y, double z, float radius, float r, float g, float b, float intensity) {
            this(blockX, blockY, blockZ, x, y, z, radius, r, g, b, intensity, createInfluenceAabb(x, y, z, radius), blockX + "," + blockY + "," + blockZ);
        }

        private boolean matchesBlock(BlockPos pos) {
            return blockX == pos.getX() && blockY == pos.getY() && blockZ == pos.getZ();
        }

        private boolean sameBlock(ActiveLight other) {
            return blockX == other.blockX && blockY == other.blockY && blockZ == other.blockZ;
        }

        private String blockKey() {
            return key;
        }

        private AABB influenceAabb() {
            return aabb;
        }

        /**
         * True when the sphere of radius + 1 around the light center touches the box.
         */
        private boolean intersectsBounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            double margin = radius + 1.0D;
            return minDistanceToAabbSqr(x, y, z, minX, minY, minZ, maxX, maxY, maxZ) <= margin * margin;
        }

        /**
         * Cube around the center with half-size radius + 1; e.g. radius 8 at x 20.5 spans
         * 11.5..29.5.
         */
        private static AABB createInfluenceAabb(double x, double y, double z, float radius) {
            double margin = radius + 1.0D;
            return new AABB(x - margin, y - margin, z - margin, x + margin, y + margin, z + margin);
        }
    }
}
