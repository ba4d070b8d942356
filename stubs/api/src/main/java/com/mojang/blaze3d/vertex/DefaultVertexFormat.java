// Stand-in for Minecraft's DefaultVertexFormat: only what the mods call.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
	public static final VertexFormat BLOCK = new VertexFormat("BLOCK");
	public static final VertexFormat ENTITY = new VertexFormat("ENTITY");
	public static final VertexFormat PARTICLE = new VertexFormat("PARTICLE");
	public static final VertexFormat POSITION_COLOR = new VertexFormat("POSITION_COLOR");

	private DefaultVertexFormat() {
	}
}
