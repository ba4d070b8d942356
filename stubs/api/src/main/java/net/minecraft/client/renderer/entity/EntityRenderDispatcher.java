// Stand-in for Minecraft's EntityRenderDispatcher: only what the mods call. Entity renderers by entity type.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.FallingBlockRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.FallingBlockEntity;

public class EntityRenderDispatcher {
	public Options options;
	public Camera camera;
	/**
	 * Only falling blocks have a renderer in this stub, unlike Minecraft, which has one for each
	 * entity type that is drawn.
	 */
	private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>(Map.of(EntityType.FALLING_BLOCK, new FallingBlockRenderer()));
	private AvatarRenderer<AbstractClientPlayer> playerRenderer;

	public EntityRenderDispatcher() {
		this(null);
	}

	public EntityRenderDispatcher(Options options) {
		this.options = options;
	}

	@SuppressWarnings("unchecked")
	public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
		if (entity instanceof AbstractClientPlayer player) {
			return (EntityRenderer<? super T, ?>) (EntityRenderer<?, ?>) getPlayerRenderer(player);
		}
		return (EntityRenderer<? super T, ?>) renderers.get(entity.getType());
	}

	/** The player renderer, made on first use from the baked player layer. */
	public <T extends AbstractClientPlayer> AvatarRenderer<AbstractClientPlayer> getPlayerRenderer(T player) {
		// The player argument is ignored here, and one renderer built with slim false serves every
		// skin, unlike Minecraft, which picks the renderer by the skin's model.
		if (playerRenderer == null) {
			playerRenderer = new AvatarRenderer<>(new PlayerModel(Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.PLAYER), false));
		}
		return playerRenderer;
	}

	public void prepare(Camera camera, Entity crosshairEntity) {
		this.camera = camera;
	}

	/** What the entity is drawn with in a frame: its renderer's state where it keeps one, else a plain state. */
	@SuppressWarnings("unchecked")
	public <E extends Entity> EntityRenderState extractEntity(E entity, float partialTick) {
		EntityRenderer<? super E, EntityRenderState> renderer = (EntityRenderer<? super E, EntityRenderState>) getRenderer(entity);
		EntityRenderState state = renderer == null ? null : renderer.createRenderState(entity, partialTick);
		if (state != null) {
			return state;
		}
		return entity instanceof FallingBlockEntity ? new FallingBlockRenderState() : new EntityRenderState();
	}

	public <S extends EntityRenderState> void submit(S state, CameraRenderState camera, double x, double y, double z, PoseStack poseStack, SubmitNodeCollector collector) {
	}
}
