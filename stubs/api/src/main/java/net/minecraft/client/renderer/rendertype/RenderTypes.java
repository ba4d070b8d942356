// Stand-in for Minecraft's RenderTypes: only what the mods call.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
	private RenderTypes() {
	}

	private static RenderType of(String name, Identifier texture) {
		// Every type here gets a null pipeline and only a texture, unlike Minecraft, where each
		// type has its own pipeline and settings.
		return RenderType.create(texture == null ? name : name + "[" + texture + "]", RenderSetup.builder(null).withTexture("Sampler0", texture).createRenderSetup());
	}

	public static RenderType entityTranslucent(Identifier texture) {
		return of("entity_translucent", texture);
	}

	public static RenderType entityTranslucentEmissive(Identifier texture) {
		return of("entity_translucent_emissive", texture);
	}

	public static RenderType entityCutout(Identifier texture) {
		return of("entity_cutout", texture);
	}

	public static RenderType armorCutoutNoCull(Identifier texture) {
		return of("armor_cutout_no_cull", texture);
	}

	public static RenderType armorEntityGlint() {
		return of("armor_entity_glint", null);
	}

	public static RenderType debugQuads() {
		return of("debug_quads", null);
	}

	public static RenderType debugFilledBox() {
		return of("debug_filled_box", null);
	}
}
