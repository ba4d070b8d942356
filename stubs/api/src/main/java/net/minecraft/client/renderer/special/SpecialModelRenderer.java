// Stand-in for Minecraft's SpecialModelRenderer: only what the mods call.
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.function.Consumer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3fc;

public interface SpecialModelRenderer<T> {
	void submit(T argument, PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, boolean foilActive, int outlineColor);

	void getExtents(Consumer<Vector3fc> consumer);

	T extractArgument(ItemStack stack);
}
