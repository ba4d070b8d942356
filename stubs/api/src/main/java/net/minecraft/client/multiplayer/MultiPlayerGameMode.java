// Stand-in for Minecraft's MultiPlayerGameMode: only what the mods call.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
	private boolean spectator;

	public boolean isSpectator() {
		return spectator;
	}

	/** The player attacks that entity: the game sends it to the server, which there is none of here. */
	public void attack(net.minecraft.world.entity.player.Player player, net.minecraft.world.entity.Entity target) {
	}

	/** Starts breaking the block there: true where the world has one. */
	public boolean startDestroyBlock(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction) {
		net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
		return level != null && !level.getBlockState(pos).isAir();
	}

	/** Goes on breaking the block there: true where the world has one. */
	public boolean continueDestroyBlock(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction) {
		return startDestroyBlock(pos, direction);
	}

	public void stopDestroyBlock() {
	}

	/** Uses the item in that hand: one with a use (food, bow) starts being used; others do nothing here. */
	public net.minecraft.world.InteractionResult useItem(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
		if (player.getItemInHand(hand).getUseDuration(player) <= 0) {
			return net.minecraft.world.InteractionResult.PASS;
		}
		player.startUsingItem(hand);
		return net.minecraft.world.InteractionResult.CONSUME;
	}

	/** Uses the item on that block: no block reacts here. */
	public net.minecraft.world.InteractionResult useItemOn(net.minecraft.client.player.LocalPlayer player, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
		return net.minecraft.world.InteractionResult.PASS;
	}

	/** Uses the hand on that entity: no entity reacts here. */
	public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.EntityHitResult hit, net.minecraft.world.InteractionHand hand) {
		return net.minecraft.world.InteractionResult.PASS;
	}
}
