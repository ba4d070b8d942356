// Stand-in for Minecraft's CompareOp: only what the mods call.
package com.mojang.blaze3d.platform;

public enum CompareOp {
	LESS_THAN_OR_EQUAL
}
