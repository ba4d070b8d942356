// Stand-in for Minecraft's DirectStateAccess: only what the mods call.
package com.mojang.blaze3d.opengl;

public class DirectStateAccess {
}
