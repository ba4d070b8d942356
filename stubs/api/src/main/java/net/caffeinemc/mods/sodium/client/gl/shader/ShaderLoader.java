// Stand-in for Sodium's ShaderLoader: only what the mods call. Reads a shader's source from the resources.
package net.caffeinemc.mods.sodium.client.gl.shader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

public final class ShaderLoader {
	private ShaderLoader() {
	}

	/** The source of assets/<namespace>/shaders/<path>, or null where no pack has it. */
	public static String getShaderSource(Identifier name) {
		Resource resource = Minecraft.getInstance().getResourceManager()
				.getResource(Identifier.fromNamespaceAndPath(name.getNamespace(), "shaders/" + name.getPath())).orElse(null);
		if (resource == null) {
			return null;
		}
		try (InputStream in = resource.open()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
