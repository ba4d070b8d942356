// Stand-in for Mojang's SourceFactor: only what the mods call.
package com.mojang.blaze3d.platform;

public enum SourceFactor {
	SRC_ALPHA
}
