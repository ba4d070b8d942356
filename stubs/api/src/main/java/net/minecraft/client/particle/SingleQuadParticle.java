// Stand-in for Minecraft's SingleQuadParticle: a particle drawn as one picture facing the camera; colour, alpha, size and picture are kept.
package net.minecraft.client.particle;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import org.joml.Quaternionf;

public abstract class SingleQuadParticle extends Particle {
	protected float quadSize = 0.1F;
	protected float rCol = 1.0F;
	protected float gCol = 1.0F;
	protected float bCol = 1.0F;
	protected float alpha = 1.0F;
	protected TextureAtlasSprite sprite;

	protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, TextureAtlasSprite sprite) {
		super(level, x, y, z, xSpeed, ySpeed, zSpeed);
		this.sprite = sprite;
	}

	public void setColor(float red, float green, float blue) {
		this.rCol = red;
		this.gCol = green;
		this.bCol = blue;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	public void setSprite(TextureAtlasSprite sprite) {
		this.sprite = sprite;
	}

	public float getQuadSize(float partialTick) {
		return quadSize;
	}

	public FacingCameraMode getFacingCameraMode() {
		return FacingCameraMode.LOOKAT_XYZ;
	}

	protected abstract Layer getLayer();

	@Override
	public ParticleRenderType getGroup() {
		return ParticleRenderType.SINGLE_QUADS;
	}

	/** Turns the quad to face the camera. */
	@FunctionalInterface
	public interface FacingCameraMode {
		FacingCameraMode LOOKAT_XYZ = (rotation, camera, partialTick) -> rotation.set(camera.rotation());

		void setRotation(Quaternionf rotation, Camera camera, float partialTick);
	}

	/** Where the quad is drawn: translucent or not, from which atlas, with which pipeline. */
	public record Layer(boolean translucent, Identifier textureAtlasLocation, RenderPipeline pipeline) {
		public static final Layer TRANSLUCENT = new Layer(true, TextureAtlas.LOCATION_PARTICLES, RenderPipeline.builder().build());
	}
}
