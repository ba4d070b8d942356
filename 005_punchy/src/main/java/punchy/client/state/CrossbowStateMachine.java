package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;

/** Loading plays as the bow's draw does (with the crossbow's clip); the shot plays once after it. */
public class CrossbowStateMachine extends BowStateMachine {

    /** Whether the crossbow in each hand was charged last tick; charged then uncharged means it fired. */
    private boolean mainWasCharged;
    private boolean offWasCharged;
    /** The stacks seen last tick; a different stack (slot swap) is not a shot. */
    private ItemStack lastMain = ItemStack.EMPTY;
    private ItemStack lastOff = ItemStack.EMPTY;

    public CrossbowStateMachine() {
        itemType = CrossbowItem.class;
        clipName = "use_crossbow";
    }

    @Override
    public void tick(Minecraft client) {
        if (client == null || client.player == null) {
            return;
        }

        boolean useDown = client.options != null && client.options.keyUse.isDown();
        boolean usingCrossbow = client.player.isUsingItem()
                && client.player.getUseItem().getItem() instanceof CrossbowItem && useDown;
        InteractionHand firedHand = detectShot(client);

        super.tick(client);

        if (!usingCrossbow && firedHand != null && !PunchyAnimationManager.isHandBlacklisted(client, firedHand)) {
            playShot(client, firedHand, client.player.getItemInHand(firedHand));
        }
    }

    /** Returns the hand whose crossbow (the same stack) went from charged to uncharged since last tick, or null. */
    private InteractionHand detectShot(Minecraft client) {
        ItemStack main = client.player.getItemInHand(InteractionHand.MAIN_HAND);
        ItemStack off = client.player.getItemInHand(InteractionHand.OFF_HAND);
        boolean mainCharged = main.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(main);
        boolean offCharged = off.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(off);
        InteractionHand fired = null;
        if (mainWasCharged && !mainCharged && main == lastMain && main.getItem() instanceof CrossbowItem) {
            fired = InteractionHand.MAIN_HAND;
        } else if (offWasCharged && !offCharged && off == lastOff && off.getItem() instanceof CrossbowItem) {
            fired = InteractionHand.OFF_HAND;
        }
        mainWasCharged = mainCharged;
        offWasCharged = offCharged;
        lastMain = main;
        lastOff = off;
        return fired;
    }

    private void playShot(Minecraft client, InteractionHand hand, ItemStack stack) {
        AnimationClip clip = resolveBowClip(client, hand, stack, "use_crossbow_shot");
        if (clip == null) {
            return;
        }
        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0f);
        HumanoidArm arm = dualHanded ? null : PunchyAnimationManager.getUseArm(client, hand);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.TWO_HANDED_USE, () -> {
            PunchyAnimationManager.setSourceHand(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            // The shot plays once.
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, true, false);
            activeClip = null;
        });
    }
}
