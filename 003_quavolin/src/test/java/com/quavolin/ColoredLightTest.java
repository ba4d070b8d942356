package com.quavolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.client.coloredlight.ColoredLightConfig;
import com.quavolin.client.coloredlight.ColoredLightConfigManager;
import com.quavolin.client.coloredlight.ColoredLightRenderer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each frame's START_MAIN finds the nearest lights and keeps those in view for the terrain shader's uniforms.
// The uniforms themselves are raw GL calls (no GL context here): the test reads the lights handed to them.
class ColoredLightTest {
    @TempDir
    static Path gameDir;
    static ClientLevel level;

    @BeforeAll
    static void start() {
        ShineHost.start(gameDir);
        ColoredLightConfig config = ColoredLightConfigManager.get();
        config.enabled = true;
        config.scanRadius = 64;
        ColoredLightConfig.BlockLight torch = new ColoredLightConfig.BlockLight();
        // Works out to r 1.0, g 128/255, b 0, which the assertion on the first light checks.
        torch.color = 0xFF8000;
        torch.radius = 1.0D;
        torch.intensity = 2.0D;
        config.blockLights.put("minecraft:torch", torch);
        ColoredLightConfigManager.setAndSave(config);
        level = ShineHost.join();
    }

    /** The lights the next Sodium or vanilla terrain upload hands to its uniforms: {x, y, z, radius, r, g, b, intensity}. */
    private static List<double[]> uploaded() throws ReflectiveOperationException {
        // The list and its entries are private, so they are read by reflection, one accessor per
        // field.
        Field field = ColoredLightRenderer.class.getDeclaredField("UPLOAD_LIGHTS");
        field.setAccessible(true);
        List<double[]> out = new ArrayList<>();
        for (Object light : (List<?>) field.get(null)) {
            double[] values = new double[8];
            String[] names = {"x", "y", "z", "radius", "r", "g", "b", "intensity"};
            for (int i = 0; i < names.length; i++) {
                Method accessor = light.getClass().getDeclaredMethod(names[i]);
                accessor.setAccessible(true);
                values[i] = ((Number) accessor.invoke(light)).doubleValue();
            }
            out.add(values);
        }
        return out;
    }

    private static List<double[]> renderUntilScanned() throws ReflectiveOperationException {
        // Enough frames for the scan to have covered the placed torches.
        for (int frame = 0; frame < 500; frame++) {
            ShineHost.frame();
        }
        return uploaded();
    }

    @Test
    void theNearest64LightsInViewAreUploaded() throws ReflectiveOperationException {
        // Ten torches right behind the player, who looks south (+z); seventy ahead, one more block away each.
        for (int i = 0; i < 10; i++) {
            level.setBlock(new BlockPos(i - 5, 64, -6), Blocks.TORCH.defaultBlockState(), 3);
        }
        for (int i = 0; i < 70; i++) {
            level.setBlock(new BlockPos(0, 64, 4 + i), Blocks.TORCH.defaultBlockState(), 3);
        }
        // A wall torch at (2, 64, 5) is uploaded at block centre (2.5, 5.5).
        level.setBlock(new BlockPos(2, 64, 5), Blocks.WALL_TORCH.defaultBlockState(), 3);

        List<double[]> lights = renderUntilScanned();
        // 64 nearest: the ten behind, the wall torch, 53 ahead; the ten behind are out of view.
        assertEquals(54, lights.size());
        // Every uploaded light lies ahead of the player. The torches behind sit at z -6 (centre
        // -5.5).
        assertTrue(lights.stream().allMatch(light -> light[2] > 3.0D));
        assertTrue(lights.stream().anyMatch(light -> light[0] == 2.5D && light[2] == 5.5D));
        // The 53 nearest torches ahead are at z 4 to 56, so the farthest centre is 4.5 + 52 =
        // 56.5.
        assertEquals(4.5D + 52, lights.stream().mapToDouble(light -> light[2]).max().orElseThrow());
        double[] first = lights.getFirst();
        // The green channel is rounded to whole 1/255 steps before comparing, since the stored
        // value need not be exact.
        assertEquals(List.of(1.0D, 1.0D, 128 / 255.0D, 0.0D, 2.0D),
                List.of(first[3], first[4], Math.rint(first[5] * 255) / 255.0D, first[6], first[7]));
    }
}
