// Stand-in for Fabric Loader's ModMetadata: the id and name read from fabric.mod.json.
package net.fabricmc.loader.api.metadata;

public class ModMetadata {
	private final String id;
	private final String name;

	public ModMetadata(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
