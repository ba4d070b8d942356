// Stand-in for Minecraft's PackRepository: only what the mods call.
package net.minecraft.server.packs.repository;

public class PackRepository {
	private final java.util.List<String> selected = new java.util.ArrayList<>();

	/** The ids of the packs in use, in order. */
	public void setSelected(java.util.Collection<String> ids) {
		selected.clear();
		selected.addAll(ids);
	}

	public java.util.Collection<String> getSelectedIds() {
		return java.util.List.copyOf(selected);
	}
}
