// Stand-in for Minecraft's UniformValue: only what the mods call.
package net.minecraft.client.renderer;

import org.joml.Vector4f;

public interface UniformValue {
	record Vec4Uniform(Vector4f value) implements UniformValue {
	}
}
