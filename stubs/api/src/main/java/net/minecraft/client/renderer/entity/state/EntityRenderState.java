// Stand-in for Minecraft's EntityRenderState: only what the mods call. What is drawn of an entity, in plain fields.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;

public class EntityRenderState {
	public double x;
	public double y;
	public double z;
	public int lightCoords;
	public float shadowRadius;
	public final List<Object> shadowPieces = new ArrayList<>();
	public boolean displayFireAnimation;
	public float boundingBoxWidth;
	public float boundingBoxHeight;
	public int outlineColor;
}
