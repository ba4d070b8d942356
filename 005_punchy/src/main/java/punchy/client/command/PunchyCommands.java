/*
 * Registers a client-side "punchy" command through Fabric's client command registration event. Its
 * subcommands toggle position debugging and write position, rotation and scale values into static
 * fields of PunchyDebug. register only adds a listener; the command tree is built when that event
 * fires and hands it a dispatcher. Each executor sends translated feedback and returns 1, which
 * Brigadier treats as one success.
 */
package punchy.client.command;

import com.mojang.brigadier.arguments.FloatArgumentType;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.minecraft.network.chat.Component;

import punchy.client.debug.PunchyDebug;
import punchy.config.PunchyConfig;

/**
 * 注册 client command。
 */
public class PunchyCommands {
    public static void register() {
        // The resulting forms are "punchy debugposition", "punchy pos <x> <y> <z>", "punchy rot
        // <x> <y> <z>" and "punchy scale <s>". floatArg has no bounds, so negative and zero values
        // are accepted.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommands.literal("punchy")
                        .then(ClientCommands.literal("debugposition")
                                .executes(context -> {
                                    // The toggle returns the new state, which decides both the
                                    // config change and the on or off text in the feedback.
                                    boolean enabled = PunchyDebug.toggleDebugPosition();

                                    // Turning debug on forces enableTuning and enableMod to true
                                    // and saves. Turning it off clears only enableTuning, and
                                    // saves only when it was set, so enableMod stays on. For
                                    // example, if the mod was off, one toggle on then off leaves
                                    // enableMod true.
                                    PunchyConfig.Data data = PunchyConfig.snapshot();
                                    if (enabled) {
                                        data.enableTuning = true;
                                        data.enableMod = true;
                                        PunchyConfig.applyAndSave(data);
                                    } else if (data.enableTuning) {
                                        data.enableTuning = false;
                                        PunchyConfig.applyAndSave(data);
                                    }

                                    // The on or off state is passed as a nested translatable
                                    // component, so both parts of the message follow the client
                                    // language.
                                    context.getSource().sendFeedback(
                                            Component.translatable("punchy.commands.debug_position",
                                                    enabled ? Component.translatable("punchy.toggle.on") : Component.translatable("punchy.toggle.off"))
                                    );
                                    return 1;
                                }))
                        .then(ClientCommands.literal("pos")
                                .then(ClientCommands.argument("x", FloatArgumentType.floatArg())
                                        .then(ClientCommands.argument("y", FloatArgumentType.floatArg())
                                                .then(ClientCommands.argument("z", FloatArgumentType.floatArg())
                                                        .executes(context -> {
                                                            // The names read here must match the argument names
                                                            // declared in the tree; Brigadier throws
                                                            // IllegalArgumentException for an unknown argument
                                                            // name.
                                                            PunchyDebug.POS_X = FloatArgumentType.getFloat(context, "x");
                                                            PunchyDebug.POS_Y = FloatArgumentType.getFloat(context, "y");
                                                            PunchyDebug.POS_Z = FloatArgumentType.getFloat(context, "z");
                                                            // The feedback repeats the values now stored in
                                                            // PunchyDebug, so the player sees what the debug
                                                            // render will use.
                                                            context.getSource().sendFeedback(
                                                                    Component.translatable("punchy.commands.pos_set", PunchyDebug.POS_X, PunchyDebug.POS_Y, PunchyDebug.POS_Z)
                                                            );
                                                            return 1;
                                                        })
                                                )
                                        )
                                )
                        )
                        .then(ClientCommands.literal("rot")
                                .then(ClientCommands.argument("x", FloatArgumentType.floatArg())
                                        .then(ClientCommands.argument("y", FloatArgumentType.floatArg())
                                                .then(ClientCommands.argument("z", FloatArgumentType.floatArg())
                                                        .executes(context -> {
                                                            // Rotation values are stored exactly as typed, with
                                                            // no wrapping or range check.
                                                            PunchyDebug.ROT_X = FloatArgumentType.getFloat(context, "x");
                                                            PunchyDebug.ROT_Y = FloatArgumentType.getFloat(context, "y");
                                                            PunchyDebug.ROT_Z = FloatArgumentType.getFloat(context, "z");
                                                            context.getSource().sendFeedback(
                                                                    Component.translatable("punchy.commands.rot_set", PunchyDebug.ROT_X, PunchyDebug.ROT_Y, PunchyDebug.ROT_Z)
                                                            );
                                                            return 1;
                                                        })
                                                )
                                        )
                                )
                        )
                        .then(ClientCommands.literal("scale")
                                .then(ClientCommands.argument("s", FloatArgumentType.floatArg())
                                        .executes(context -> {
                                            // The scale is stored as given, including zero or a
                                            // negative value, because the argument has no bounds.
                                            PunchyDebug.SCALE = FloatArgumentType.getFloat(context, "s");
                                            context.getSource().sendFeedback(
                                                    Component.translatable("punchy.commands.scale_set", PunchyDebug.SCALE)
                                            );
                                            return 1;
                                        })
                                )
                        )
                )
        );
    }
}
