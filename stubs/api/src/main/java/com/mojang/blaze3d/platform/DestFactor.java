// Stand-in for Mojang's DestFactor: only what the mods call.
package com.mojang.blaze3d.platform;

public enum DestFactor {
	ONE,
	ONE_MINUS_SRC_ALPHA
}
