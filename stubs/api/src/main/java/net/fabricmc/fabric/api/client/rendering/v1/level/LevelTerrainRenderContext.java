// Stand-in for Fabric API's LevelTerrainRenderContext: only what the mods call. What a listener before the terrain is handed.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.minecraft.client.renderer.state.level.LevelRenderState;

public interface LevelTerrainRenderContext {
	LevelRenderState levelState();
}
