/*
 * Moves tuning values between the static fields of PunchyDebug and JSON files in the game
 * directory's config/punchy folder. writeDefaultFromResources copies a bundled resource to the
 * default file unchanged, loadDefaultToDebug parses that file and applyJson spreads its five named
 * sections into PunchyDebug, and saveSession goes the other way through buildJson into the session
 * file. Both directions use one key layout (pos, rot, a single scale, and pivot only for item
 * sections), so a saved session copied over the default path reads back through the same parser.
 * Every I/O and parse failure is swallowed, so callers get no signal that anything went wrong.
 */
package punchy.client.debug;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public class PunchyTuningIO {

    /**
     * Pretty printing writes each key on its own indented line instead of one compact line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Copia o recurso punchy:tuning/default.json para config/punchy. */
    public static void writeDefaultFromResources(ResourceManager resourceManager) {
        // With no resource manager it returns without touching the disk.
        if (resourceManager == null) return;

        Identifier id = Identifier.fromNamespaceAndPath("punchy", "tuning/default.json");

        try {
            // The bytes are copied raw and never parsed, so a malformed bundled file is still
            // written out as is.
            byte[] data = resourceManager.getResourceOrThrow(id)
                    .open().readAllBytes();

            Path out = getDefaultPath();
            // Parent folders must exist before the write, or Files.write fails on a fresh game
            // directory and the IOException is silently dropped.
            Files.createDirectories(out.getParent());
            // With no open options Files.write creates or truncates, so any edits already in the
            // default file are replaced on each call.
            Files.write(out, data);
        } catch (IOException ignored) {}
    }

    /** Salva o estado atual do PunchyDebug no arquivo de sessão em config/punchy. */
    public static void saveSession() {
        try {
            // The JSON is built from PunchyDebug before anything touches the disk, so it captures
            // the values as they are at this moment.
            JsonObject root = buildJson();
            writeJson(getSessionPath(), root);
        } catch (IOException ignored) {}
    }

    /** Carrega o punchy_tuning_default.json de config/punchy para o PunchyDebug. */
    public static void loadDefaultToDebug() {
        Path path = getDefaultPath();
        // A missing file leaves every PunchyDebug field as it was.
        if (!Files.exists(path)) return;

        try {
            String text  = Files.readString(path, StandardCharsets.UTF_8);
            // Malformed text or a top level that is not an object throws here, before any field is
            // changed.
            JsonObject root = JsonParser.parseString(text).getAsJsonObject();
            applyJson(root);
        } catch (Exception ignored) {}
    }

    public static Path getSessionPath() {
        return getGameDir().resolve("config").resolve("punchy").resolve("punchy_tuning_session.json");
    }

    public static Path getDefaultPath() {
        return getGameDir().resolve("config").resolve("punchy").resolve("punchy_tuning_default.json");
    }

    private static Path getGameDir() {
        Minecraft mc = Minecraft.getInstance();
        // gameDirectory is a File, so it is converted to a Path for the resolve chains above.
        return mc.gameDirectory.toPath();
    }

    private static void writeJson(Path path, JsonObject obj) throws IOException {
        // Creating the folders first lets the session save work even if the default file was never
        // written.
        Files.createDirectories(path.getParent());
        // UTF-8 is fixed here to match the charset used by readString when loading.
        byte[] data = GSON.toJson(obj).getBytes(StandardCharsets.UTF_8);
        Files.write(path, data);
    }

    // === JSON -> PunchyDebug ===

    private static void applyJson(JsonObject root) {
        if (root == null) return;

        // An absent section yields null and is skipped, but a section that is not an object throws
        // ClassCastException, caught in loadDefaultToDebug; sections already applied stay set and
        // the later ones are skipped.
        applySection(root.getAsJsonObject("global"),     Section.GLOBAL);
        applySection(root.getAsJsonObject("arm_right"),  Section.ARM_RIGHT);
        applySection(root.getAsJsonObject("arm_left"),   Section.ARM_LEFT);
        applySection(root.getAsJsonObject("item_right"), Section.ITEM_RIGHT);
        applySection(root.getAsJsonObject("item_left"),  Section.ITEM_LEFT);
    }

    /**
     * Picks which group of PunchyDebug fields applySection writes to.
     */
    private enum Section {
        GLOBAL, ARM_RIGHT, ARM_LEFT, ITEM_RIGHT, ITEM_LEFT
    }

    private static void applySection(JsonObject obj, Section section) {
        if (obj == null) return;

        // Missing keys fall back to 0, or 1 for scale, so a section holding only "pos_x": 0.5 sets
        // that part's pos_x to 0.5 and resets its other position, rotation, scale and pivot fields
        // to those defaults.
        float posX = getFloat(obj, "pos_x",   0.0F);
        float posY = getFloat(obj, "pos_y",   0.0F);
        float posZ = getFloat(obj, "pos_z",   0.0F);
        float rotX = getFloat(obj, "rot_x",   0.0F);
        float rotY = getFloat(obj, "rot_y",   0.0F);
        float rotZ = getFloat(obj, "rot_z",   0.0F);
        // One uniform value is read here and fanned out to the X, Y and Z scale fields of the arm
        // and item parts.
        float sclU = getFloat(obj, "scale",   1.0F);
        float pivX = getFloat(obj, "pivot_x", 0.0F);
        float pivY = getFloat(obj, "pivot_y", 0.0F);
        float pivZ = getFloat(obj, "pivot_z", 0.0F);

        // GLOBAL and the arm cases ignore the pivot values read above, and GLOBAL has a single
        // SCALE field.
        switch (section) {
            case GLOBAL -> {
                PunchyDebug.POS_X = posX; PunchyDebug.POS_Y = posY; PunchyDebug.POS_Z = posZ;
                PunchyDebug.ROT_X = rotX; PunchyDebug.ROT_Y = rotY; PunchyDebug.ROT_Z = rotZ;
                PunchyDebug.SCALE = sclU;
            }
            case ARM_RIGHT -> {
                PunchyDebug.ARM_R_POS_X = posX; PunchyDebug.ARM_R_POS_Y = posY; PunchyDebug.ARM_R_POS_Z = posZ;
                PunchyDebug.ARM_R_ROT_X = rotX; PunchyDebug.ARM_R_ROT_Y = rotY; PunchyDebug.ARM_R_ROT_Z = rotZ;
                PunchyDebug.ARM_R_SCALE_X = sclU; PunchyDebug.ARM_R_SCALE_Y = sclU; PunchyDebug.ARM_R_SCALE_Z = sclU;
            }
            case ARM_LEFT -> {
                PunchyDebug.ARM_L_POS_X = posX; PunchyDebug.ARM_L_POS_Y = posY; PunchyDebug.ARM_L_POS_Z = posZ;
                PunchyDebug.ARM_L_ROT_X = rotX; PunchyDebug.ARM_L_ROT_Y = rotY; PunchyDebug.ARM_L_ROT_Z = rotZ;
                PunchyDebug.ARM_L_SCALE_X = sclU; PunchyDebug.ARM_L_SCALE_Y = sclU; PunchyDebug.ARM_L_SCALE_Z = sclU;
            }
            case ITEM_RIGHT -> {
                PunchyDebug.ITEM_R_POS_X = posX; PunchyDebug.ITEM_R_POS_Y = posY; PunchyDebug.ITEM_R_POS_Z = posZ;
                PunchyDebug.ITEM_R_ROT_X = rotX; PunchyDebug.ITEM_R_ROT_Y = rotY; PunchyDebug.ITEM_R_ROT_Z = rotZ;
                PunchyDebug.ITEM_R_SCALE_X = sclU; PunchyDebug.ITEM_R_SCALE_Y = sclU; PunchyDebug.ITEM_R_SCALE_Z = sclU;
                PunchyDebug.ITEM_R_PIVOT_X = pivX; PunchyDebug.ITEM_R_PIVOT_Y = pivY; PunchyDebug.ITEM_R_PIVOT_Z = pivZ;
            }
            case ITEM_LEFT -> {
                PunchyDebug.ITEM_L_POS_X = posX; PunchyDebug.ITEM_L_POS_Y = posY; PunchyDebug.ITEM_L_POS_Z = posZ;
                PunchyDebug.ITEM_L_ROT_X = rotX; PunchyDebug.ITEM_L_ROT_Y = rotY; PunchyDebug.ITEM_L_ROT_Z = rotZ;
                PunchyDebug.ITEM_L_SCALE_X = sclU; PunchyDebug.ITEM_L_SCALE_Y = sclU; PunchyDebug.ITEM_L_SCALE_Z = sclU;
                PunchyDebug.ITEM_L_PIVOT_X = pivX; PunchyDebug.ITEM_L_PIVOT_Y = pivY; PunchyDebug.ITEM_L_PIVOT_Z = pivZ;
            }
        }
    }

    private static float getFloat(JsonObject obj, String key, float fallback) {
        try {
            if (!obj.has(key)) return fallback;
            // Gson also reads a numeric string such as "0.5"; objects, arrays, null or text that
            // is not a number throw and return the fallback.
            return obj.get(key).getAsFloat();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    // === PunchyDebug -> JSON ===

    private static JsonObject buildJson() {
        // JsonObject keeps insertion order, so the file lists sections in this order, which
        // matches the order applyJson reads them.
        JsonObject root = new JsonObject();
        root.add("global",     globalSection());
        root.add("arm_right",  armSection(true));
        root.add("arm_left",   armSection(false));
        root.add("item_right", itemSection(true));
        root.add("item_left",  itemSection(false));
        return root;
    }

    /**
     * No pivot keys are written for the global section, matching applySection, which never reads
     * them for GLOBAL.
     */
    private static JsonObject globalSection() {
        JsonObject obj = new JsonObject();
        obj.addProperty("pos_x", PunchyDebug.POS_X);
        obj.addProperty("pos_y", PunchyDebug.POS_Y);
        obj.addProperty("pos_z", PunchyDebug.POS_Z);
        obj.addProperty("rot_x", PunchyDebug.ROT_X);
        obj.addProperty("rot_y", PunchyDebug.ROT_Y);
        obj.addProperty("rot_z", PunchyDebug.ROT_Z);
        obj.addProperty("scale",  PunchyDebug.SCALE);
        return obj;
    }

    private static JsonObject armSection(boolean right) {
        JsonObject obj = new JsonObject();
        if (right) {
            obj.addProperty("pos_x", PunchyDebug.ARM_R_POS_X);
            obj.addProperty("pos_y", PunchyDebug.ARM_R_POS_Y);
            obj.addProperty("pos_z", PunchyDebug.ARM_R_POS_Z);
            obj.addProperty("rot_x", PunchyDebug.ARM_R_ROT_X);
            obj.addProperty("rot_y", PunchyDebug.ARM_R_ROT_Y);
            obj.addProperty("rot_z", PunchyDebug.ARM_R_ROT_Z);
            // Only the X scale is saved, so a differing Y or Z arm scale is lost and comes back
            // equal to X on load.
            obj.addProperty("scale",  PunchyDebug.ARM_R_SCALE_X);
        } else {
            obj.addProperty("pos_x", PunchyDebug.ARM_L_POS_X);
            obj.addProperty("pos_y", PunchyDebug.ARM_L_POS_Y);
            obj.addProperty("pos_z", PunchyDebug.ARM_L_POS_Z);
            obj.addProperty("rot_x", PunchyDebug.ARM_L_ROT_X);
            obj.addProperty("rot_y", PunchyDebug.ARM_L_ROT_Y);
            obj.addProperty("rot_z", PunchyDebug.ARM_L_ROT_Z);
            obj.addProperty("scale",  PunchyDebug.ARM_L_SCALE_X);
        }
        return obj;
    }

    private static JsonObject itemSection(boolean right) {
        JsonObject obj = new JsonObject();
        if (right) {
            obj.addProperty("pos_x",   PunchyDebug.ITEM_R_POS_X);
            obj.addProperty("pos_y",   PunchyDebug.ITEM_R_POS_Y);
            obj.addProperty("pos_z",   PunchyDebug.ITEM_R_POS_Z);
            obj.addProperty("rot_x",   PunchyDebug.ITEM_R_ROT_X);
            obj.addProperty("rot_y",   PunchyDebug.ITEM_R_ROT_Y);
            obj.addProperty("rot_z",   PunchyDebug.ITEM_R_ROT_Z);
            // As with arms, only ITEM_R_SCALE_X is saved and loading copies it to all three axes.
            obj.addProperty("scale",   PunchyDebug.ITEM_R_SCALE_X);
            obj.addProperty("pivot_x", PunchyDebug.ITEM_R_PIVOT_X);
            obj.addProperty("pivot_y", PunchyDebug.ITEM_R_PIVOT_Y);
            obj.addProperty("pivot_z", PunchyDebug.ITEM_R_PIVOT_Z);
        } else {
            obj.addProperty("pos_x",   PunchyDebug.ITEM_L_POS_X);
            obj.addProperty("pos_y",   PunchyDebug.ITEM_L_POS_Y);
            obj.addProperty("pos_z",   PunchyDebug.ITEM_L_POS_Z);
            obj.addProperty("rot_x",   PunchyDebug.ITEM_L_ROT_X);
            obj.addProperty("rot_y",   PunchyDebug.ITEM_L_ROT_Y);
            obj.addProperty("rot_z",   PunchyDebug.ITEM_L_ROT_Z);
            // The left item mirrors the right one key for key, so both load through the same
            // applySection code path.
            obj.addProperty("scale",   PunchyDebug.ITEM_L_SCALE_X);
            obj.addProperty("pivot_x", PunchyDebug.ITEM_L_PIVOT_X);
            obj.addProperty("pivot_y", PunchyDebug.ITEM_L_PIVOT_Y);
            obj.addProperty("pivot_z", PunchyDebug.ITEM_L_PIVOT_Z);
        }
        return obj;
    }
}
