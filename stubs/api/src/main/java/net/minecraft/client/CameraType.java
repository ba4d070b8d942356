// Stand-in for Minecraft's CameraType: only what the mods call.
package net.minecraft.client;

public enum CameraType {
	FIRST_PERSON(true, false),
	THIRD_PERSON_BACK(false, false),
	THIRD_PERSON_FRONT(false, true);

	private final boolean firstPerson;

	CameraType(boolean firstPerson, boolean mirrored) {
		this.firstPerson = firstPerson;
	}

	public boolean isFirstPerson() {
		return firstPerson;
	}
}
