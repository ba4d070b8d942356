// Stand-in for Minecraft's WeatherEffectRenderer: only what the mods' mixins target. The host does not tick it here.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.resources.Identifier;

public class WeatherEffectRenderer {
	private int rainSoundTime;

	/** Each client tick while it rains: now and then the rain sound, on the ground near the camera. */
	public void tickRainParticles(ClientLevel level, Camera camera, int ticks) {
		if (level.getRainLevel(1.0F) <= 0.0F || level.getRandom().nextInt(3) >= rainSoundTime++) {
			return;
		}
		rainSoundTime = 0;
		BlockPos cameraPos = camera.blockPosition();
		BlockPos rainPos = level.getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, cameraPos.offset(level.getRandom().nextInt(21) - 10, 0, level.getRandom().nextInt(21) - 10));
		level.playLocalSound(rainPos, SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("weather.rain")), SoundSource.WEATHER, 0.2F, 1.0F, false);
	}
}
