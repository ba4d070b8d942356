/*
 * Shows a native save or open file dialog through LWJGL's TinyFileDialogs to choose a JSON preset
 * path for export or import. Both public methods go through runDialog. It returns null when the
 * user cancels or picks a blank path, and also when anything throws.
 */
package com.briletro.atmospherics.util;

import java.nio.file.Path;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public final class PresetFileDialogs {
    private PresetFileDialogs() {
    }

    public static Path chooseExportPath() {
        return runDialog(true);
    }

    public static Path chooseImportPath() {
        return runDialog(false);
    }

    private static Path runDialog(boolean saveDialog) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Sets TinyFileDialogs' Windows UTF-8 flag before the dialog is shown.
            TinyFileDialogs.tinyfd_setGlobalInt("tinyfd_winUtf8", 1);

            // On macOS the open dialog gets no file filter; save dialogs, and open dialogs on
            // other systems, filter on *.json.
            boolean useJsonFilter = saveDialog || !isMacOs();
            PointerBuffer filters = null;
            String filterDescription = null;
            if (useJsonFilter) {
                // The filter pattern is allocated on the MemoryStack, so it is valid only inside
                // this try block, which also encloses the dialog call.
                filters = stack.mallocPointer(1);
                filters.put(stack.UTF8("*.json"));
                filters.flip();
                filterDescription = "JSON Preset (*.json)";
            }

            String selected = saveDialog
                    ? TinyFileDialogs.tinyfd_saveFileDialog(
                    "Export Atmospherics preset",
                    "atmospherics-preset.json",
                    filters,
                    filterDescription
            )
                    : TinyFileDialogs.tinyfd_openFileDialog(
                    "Import Atmospherics preset",
                    "",
                    filters,
                    filterDescription,
                    false
            );

            if (selected == null || selected.isBlank()) {
                return null;
            }

            Path path = Path.of(selected);
            // Only export paths get a .json extension added.
            return saveDialog ? ensureJsonExtension(path) : path;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean isMacOs() {
        String osName = System.getProperty("os.name", "");
        return osName.toLowerCase().contains("mac");
    }

    /**
     * The check ignores case: preset.JSON is kept as it is, while preset becomes preset.json in
     * the same directory.
     */
    private static Path ensureJsonExtension(Path path) {
        String fileName = path.getFileName().toString();
        if (fileName.toLowerCase().endsWith(".json")) {
            return path;
        }
        return path.resolveSibling(fileName + ".json");
    }
}
