// Stand-in for Minecraft's LocalPlayer: the player this client plays.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends AbstractClientPlayer {
	/** The profile name the player signed in with. */
	public String profileName = "Player";

	public LocalPlayer(ClientLevel level) {
		super(level);
	}

	/** Drops the main-hand item (the whole stack when asked; stacks here hold one); false when the hand is empty. */
	public boolean drop(boolean fullStack) {
		if (getMainHandItem().isEmpty()) {
			return false;
		}
		setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY);
		return true;
	}

	public net.minecraft.network.chat.Component getName() {
		return net.minecraft.network.chat.Component.literal(profileName);
	}

	/** One game tick of the player: it ages, walks (sprints, jumps) by the movement keys held, and falls under gravity onto the ground. */
	public void tick() {
		tickCount++;
		Options keys = Minecraft.getInstance().options;
		zza = (keys.keyUp.isDown() ? 1.0F : 0.0F) - (keys.keyDown.isDown() ? 1.0F : 0.0F);
		xxa = (keys.keyLeft.isDown() ? 1.0F : 0.0F) - (keys.keyRight.isDown() ? 1.0F : 0.0F);
		setSprinting(zza > 0.0F && (isSprinting() || keys.keySprint.isDown()));
		// Blocks a tick along the facing: walking 4.3 blocks a second, sprinting 5.6; a diagonal no faster.
		double speed = (isSprinting() ? 0.28D : 0.215D) / Math.max(1.0D, Math.hypot(xxa, zza));
		double yaw = Math.toRadians(getYRot());
		double dx = (xxa * Math.cos(yaw) - zza * Math.sin(yaw)) * speed;
		double dz = (zza * Math.cos(yaw) + xxa * Math.sin(yaw)) * speed;
		double dy = onGround() && keys.keyJump.isDown() ? 0.42D : getDeltaMovement().y;
		Vec3 to = position().add(dx, dy, dz);
		// Going down onto a block stops on its top.
		BlockPos below = BlockPos.containing(to.x, Math.ceil(to.y) - 1.0D, to.z);
		setOnGround(dy <= 0.0D && !level().getBlockState(below).isAir());
		if (onGround()) {
			to = new Vec3(to.x, below.getY() + 1.0D, to.z);
			fallDistance = 0.0D;
		} else if (dy < 0.0D) {
			fallDistance -= dy;
		}
		setPos(to);
		// Gravity, then the air's drag, for the next tick.
		setDeltaMovement(dx, ((onGround() ? 0.0D : dy) - 0.08D) * 0.98D, dz);
	}
}
