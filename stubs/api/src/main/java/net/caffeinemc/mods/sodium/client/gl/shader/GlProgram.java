// Stand-in for Sodium's GlProgram: only what the mods call. The builder keeps the fragment outputs bound by name.
package net.caffeinemc.mods.sodium.client.gl.shader;

import java.util.LinkedHashMap;
import java.util.Map;

public class GlProgram {
	private final Map<String, Integer> fragmentData;

	private GlProgram(Map<String, Integer> fragmentData) {
		this.fragmentData = Map.copyOf(fragmentData);
	}

	public static Builder builder(String name) {
		return new Builder(name);
	}

	public Map<String, Integer> fragmentData() {
		return fragmentData;
	}

	public static class Builder {
		private final Map<String, Integer> fragmentData = new LinkedHashMap<>();

		public Builder(String name) {
		}

		public Builder bindFragmentData(String name, int index) {
			fragmentData.put(name, index);
			return this;
		}

		public GlProgram build() {
			return new GlProgram(fragmentData);
		}
	}
}
