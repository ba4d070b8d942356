/*
 * Registers a /punchy command tree whose subcommands toggle debug positioning and write typed
 * float values into the static fields of PunchyDebug. debugposition flips the flag and keeps the
 * config in step with it. Turning it on forces tuning and the mod on, then saves. Turning it off
 * clears tuning and saves only if tuning was on. pos, rot and scale parse their float arguments in
 * a fixed order, store them, and echo the stored values back as translatable messages.
 */
package punchy.client.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import punchy.client.debug.PunchyDebug;
import punchy.config.PunchyConfig;

/**
 * Only has a static registration method, and the private constructor prevents instances.
 */
public final class PunchyDebugCommands {
    private PunchyDebugCommands() {}

    /**
     * Every chained then call adds a sibling branch under the single punchy literal, so all four
     * subcommands share that prefix.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("punchy")
                        .then(Commands.literal("debugposition")
                                .executes(ctx -> {
                                    // The toggle runs first so the config change below follows the
                                    // new state, and enabled holds the flag after flipping.
                                    boolean enabled = PunchyDebug.toggleDebugPosition();
                                    // Each branch changes fields on d and then passes d to
                                    // applyAndSave; a branch that changes nothing makes no call.
                                    PunchyConfig.Data d = PunchyConfig.snapshot();
                                    // Enabling forces both tuning and the mod itself on, even if
                                    // either was switched off before.
                                    if (enabled) {
                                        d.enableTuning = true;
                                        d.enableMod = true;
                                        PunchyConfig.applyAndSave(d);
                                    } else if (d.enableTuning) {
                                        // Disabling clears only tuning and leaves enableMod as it
                                        // is; when tuning is already off, no save happens at all.
                                        d.enableTuning = false;
                                        PunchyConfig.applyAndSave(d);
                                    }
                                    // The false argument keeps the feedback from being broadcast
                                    // to operators, and the on or off text is chosen from the new
                                    // state.
                                    ctx.getSource().sendSuccess(() ->
                                            Component.translatable("punchy.commands.debug_position",
                                                    enabled ? Component.translatable("punchy.toggle.on") : Component.translatable("punchy.toggle.off")
                                            ), false);
                                    // A return of 1 tells Brigadier the command succeeded once.
                                    return 1;
                                })
                        )
                        .then(Commands.literal("pos")
                                .then(Commands.argument("x", FloatArgumentType.floatArg())
                                        .then(Commands.argument("y", FloatArgumentType.floatArg())
                                                .then(Commands.argument("z", FloatArgumentType.floatArg())
                                                        .executes(ctx -> {
                                                            // Values are read by the names x, y and z given in
                                                            // the nested argument nodes. floatArg has no bounds,
                                                            // so negative and very large values are accepted.
                                                            PunchyDebug.POS_X = FloatArgumentType.getFloat(ctx, "x");
                                                            PunchyDebug.POS_Y = FloatArgumentType.getFloat(ctx, "y");
                                                            PunchyDebug.POS_Z = FloatArgumentType.getFloat(ctx, "z");
                                                            // The reply reads the fields back, so /punchy pos
                                                            // 0.1 -0.2 0 reports 0.1, -0.2 and 0 as stored.
                                                            ctx.getSource().sendSuccess(() ->Component.translatable("punchy.commands.pos_set",
                                                                    PunchyDebug.POS_X, PunchyDebug.POS_Y, PunchyDebug.POS_Z
                                                            ), false);
                                                            return 1;}
                                                        ))))
                        )
                        .then(Commands.literal("rot")
                                .then(Commands.argument("x", FloatArgumentType.floatArg())
                                        .then(Commands.argument("y", FloatArgumentType.floatArg())
                                                .then(Commands.argument("z", FloatArgumentType.floatArg())
                                                        .executes(ctx -> {
                                                            // Same pattern as pos, but writing the three
                                                            // rotation fields instead.
                                                            PunchyDebug.ROT_X = FloatArgumentType.getFloat(ctx, "x");
                                                            PunchyDebug.ROT_Y = FloatArgumentType.getFloat(ctx, "y");
                                                            PunchyDebug.ROT_Z = FloatArgumentType.getFloat(ctx, "z");
                                                            ctx.getSource().sendSuccess(() -> Component.translatable("punchy.commands.rot_set",
                                                                    PunchyDebug.ROT_X, PunchyDebug.ROT_Y, PunchyDebug.ROT_Z
                                                            ), false);
                                                            return 1;}
                                                        ))))
                        )
                        .then(Commands.literal("scale")
                                .then(Commands.argument("s", FloatArgumentType.floatArg())
                                        .executes(ctx -> {
                                            // One unbounded argument, so zero or negative scales
                                            // are stored as given.
                                            PunchyDebug.SCALE = FloatArgumentType.getFloat(ctx, "s");
                                            ctx.getSource().sendSuccess(() -> Component.translatable("punchy.commands.scale_set",
                                                    PunchyDebug.SCALE
                                            ), false);
                                            return 1;
                                        }))
                        )
        );
    }
}
