/*
 * Builds a Minecraft options screen with three tabs that edits the shared
 * FreshBlocksConfig.INSTANCE and FreshBlocksFunConfig.INSTANCE objects directly. Every call to
 * init discards all widgets and rebuilds them: first the tab row, then the active section's rows
 * shifted up by scrollOffset, then a Done button. Each section builder returns the y just below
 * its last row, and init uses that to work out maxScroll, which handleScroll later reads. Every
 * toggle, slider and cycle button writes its field and saves at once. Tab switches, mode picks and
 * scrolling rerun init so that labels and positions match the current state.
 */
package com.torrato.freshblocksanimation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * GUI-экран, который появляется при нажатии кнопки конфигурации.
 * Здесь игрок может быстро переключить эффект, изменить длительность
 * и выбрать другой стиль.
 */
public class FreshBlocksConfigScreen extends Screen {
    /**
     * Identifies the three tabs; FAN is the tab shown as "Fun".
     */
    private enum Section {
        BLOCK,
        ANIMATIONS,
        FAN
    }

    /**
     * Screen restored when the player presses Done or closes this screen.
     */
    private final Screen parent;
    /**
     * These fields live outside the widgets, so they survive the widget rebuild that init
     * performs.
     */
    private Section section = Section.BLOCK;
    /**
     * Pixels the content has been scrolled up, kept between 0 and maxScroll by init and
     * handleScroll.
     */
    private int scrollOffset = 0;
    /**
     * Recomputed on every init from the height of the active section; handleScroll treats zero as
     * nothing to scroll.
     */
    private int maxScroll = 0;

    /**
     * Content starts below the tab row, which sits at y=28 and is 22 px tall; the bottom padding
     * keeps content clear of the Done button at height-30.
     */
    private static final int CONTENT_TOP = 72;
    private static final int CONTENT_BOTTOM_PADDING = 42;
    /**
     * One row step: a 20 px widget plus 8 px of space.
     */
    private static final int ROW_GAP = 28;

    public FreshBlocksConfigScreen(Screen parent) {
        super(Component.literal("Fresh Blocks Animation"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init runs many times for one screen instance, so the old widgets must be dropped first
        // or every rebuild would stack duplicates.
        this.clearWidgets();

        int centerX = width / 2;
        addSectionTabs(centerX, 28);

        // Scrolling moves the origin up; for example scrollOffset 50 puts the first row at y=22
        // instead of 72.
        int y = CONTENT_TOP - scrollOffset;

        int contentEndY;
        switch (section) {
            case BLOCK -> contentEndY = initBlockSection(centerX, y);
            case ANIMATIONS -> contentEndY = initAnimationsSection(centerX, y);
            default -> contentEndY = initFanSection(centerX, y);
        }

        // Height of the area between the tabs and the Done button, never below 40; a 240 px tall
        // window gives 240-72-42 = 126.
        int visibleHeight = Math.max(40, this.height - CONTENT_TOP - CONTENT_BOTTOM_PADDING);
        // Subtracting the same shifted origin makes contentHeight independent of scroll; for the
        // Main tab it is 288 (ten rows, one extra 8 px gap, one trailing gap), so a 126 px area
        // gives maxScroll 162.
        int contentHeight = Math.max(0, contentEndY - (CONTENT_TOP - scrollOffset));
        maxScroll = Math.max(0, contentHeight - visibleHeight);
        // After a resize or a switch to a shorter tab, the offset can exceed the new limit; it is
        // clamped and init is rerun so the widgets use the clamped offset, and the return stops
        // this call from adding a second Done button. The recursion ends because contentHeight,
        // and therefore maxScroll, does not depend on the offset.
        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
            init();
            return;
        }

        // Added last at a fixed y, so Done does not move with the scroll offset.
        this.addRenderableWidget(Button.builder(Component.literal("Done"), button -> {
            FreshBlocksConfig.save();
            FreshBlocksFunConfig.save();
            Minecraft.getInstance().setScreen(this.parent);
        }).bounds(centerX - 105, this.height - 30, 210, 20).build());
    }

    /**
     * Three 102 px tabs with 6 px gaps span 318 px, so startX = centerX - 159 centers the row; the
     * tabs are not shifted by scrolling.
     */
    private void addSectionTabs(int centerX, int y) {
        int buttonWidth = 102;
        int gap = 6;
        int startX = centerX - (buttonWidth * 3 + gap * 2) / 2;

        this.addRenderableWidget(Button.builder(Component.literal(tabLabel(Section.BLOCK, "Main")),
                button -> switchSection(Section.BLOCK)).bounds(startX, y, buttonWidth, 22).build());
        this.addRenderableWidget(Button.builder(Component.literal(tabLabel(Section.ANIMATIONS, "Animations")),
                button -> switchSection(Section.ANIMATIONS)).bounds(startX + buttonWidth + gap, y, buttonWidth, 22).build());
        this.addRenderableWidget(Button.builder(Component.literal(tabLabel(Section.FAN, "Fun")),
                button -> switchSection(Section.FAN)).bounds(startX + (buttonWidth + gap) * 2, y, buttonWidth, 22).build());
    }

    /**
     * Sections differ in height, so the offset is reset; rebuilding also moves the filled marker
     * to the new tab's label.
     */
    private void switchSection(Section newSection) {
        this.section = newSection;
        this.scrollOffset = 0;
        this.init();
    }

    /**
     * Lays out the Main tab's rows from y downward and returns the y just below the last row.
     */
    private int initBlockSection(int centerX, int y) {
        int x = centerX - 110;
        int w = 220;

        // The toggle relabels only itself; no other widget depends on this value, so no rebuild is
        // needed.
        this.addRenderableWidget(Button.builder(Component.literal(FreshBlocksConfig.INSTANCE.enabled ? "Fresh Blocks: ON" : "Fresh Blocks: OFF"), button -> {
            FreshBlocksConfig.INSTANCE.enabled = !FreshBlocksConfig.INSTANCE.enabled;
            button.setMessage(Component.literal(FreshBlocksConfig.INSTANCE.enabled ? "Fresh Blocks: ON" : "Fresh Blocks: OFF"));
            FreshBlocksConfig.save();
        }).bounds(x, y, w, 20).build());

        y += ROW_GAP;
        // The stored chunk count is mapped into the slider's 0..1 range for 1..32; each label is
        // read back from the config field, so it shows the stored, rounded number.
        this.addRenderableWidget(new AbstractSliderButton(x, y, w, 20, renderDistanceText(), toSliderValue(FreshBlocksConfig.INSTANCE.renderDistanceChunks, 1, 32)) {
            @Override
            protected void updateMessage() {
                this.setMessage(renderDistanceText());
            }

            @Override
            protected void applyValue() {
                // Rounding snaps the slider to whole chunks; a slider value of 0.5 gives 1 +
                // 0.5*31 = 16.5, rounded to 17.
                FreshBlocksConfig.INSTANCE.renderDistanceChunks = (int) fromSliderValue(this.value, 1, 32);
                FreshBlocksConfig.save();
            }
        });

        y += ROW_GAP;
        this.addRenderableWidget(Button.builder(Component.literal(FreshBlocksConfig.INSTANCE.furnaceSmokeEnabled ? "Furnace Smoke: ON" : "Furnace Smoke: OFF"), button -> {
            FreshBlocksConfig.INSTANCE.furnaceSmokeEnabled = !FreshBlocksConfig.INSTANCE.furnaceSmokeEnabled;
            button.setMessage(Component.literal(FreshBlocksConfig.INSTANCE.furnaceSmokeEnabled ? "Furnace Smoke: ON" : "Furnace Smoke: OFF"));
            FreshBlocksConfig.save();
        }).bounds(x, y, w, 20).build());

        y += ROW_GAP;
        // Scan radius spans 2..16 blocks, rounded the same way as the distance slider.
        this.addRenderableWidget(new AbstractSliderButton(x, y, w, 20, furnaceSmokeRadiusText(), toSliderValue(FreshBlocksConfig.INSTANCE.furnaceSmokeScanRadius, 2, 16)) {
            @Override
            protected void updateMessage() {
                this.setMessage(furnaceSmokeRadiusText());
            }

            @Override
            protected void applyValue() {
                FreshBlocksConfig.INSTANCE.furnaceSmokeScanRadius = (int) fromSliderValue(this.value, 2, 16);
                FreshBlocksConfig.save();
            }
        });

        y += ROW_GAP;
        // With only three possible values, the slider jumps between them; for example 0.24 gives 1
        // + 0.48 = 1.48, stored as 1.
        this.addRenderableWidget(new AbstractSliderButton(x, y, w, 20, furnaceSmokeDensityText(), toSliderValue(FreshBlocksConfig.INSTANCE.furnaceSmokeDensity, 1, 3)) {
            @Override
            protected void updateMessage() {
                this.setMessage(furnaceSmokeDensityText());
            }

            @Override
            protected void applyValue() {
                FreshBlocksConfig.INSTANCE.furnaceSmokeDensity = (int) fromSliderValue(this.value, 1, 3);
                FreshBlocksConfig.save();
            }
        });

        // The extra 8 px separates the furnace rows from the placement particle rows.
        y += ROW_GAP + 8;
        this.addRenderableWidget(Button.builder(Component.literal(FreshBlocksConfig.INSTANCE.placementParticlesEnabled ? "Placement Particles: ON" : "Placement Particles: OFF"), button -> {
            FreshBlocksConfig.INSTANCE.placementParticlesEnabled = !FreshBlocksConfig.INSTANCE.placementParticlesEnabled;
            button.setMessage(Component.literal(FreshBlocksConfig.INSTANCE.placementParticlesEnabled ? "Placement Particles: ON" : "Placement Particles: OFF"));
            FreshBlocksConfig.save();
        }).bounds(x, y, w, 20).build());

        y += ROW_GAP;
        this.addRenderableWidget(Button.builder(placementParticleModeText(), button -> {
            // Cycles mixed, block, smoke and back to mixed, then shows the new choice.
            FreshBlocksConfig.INSTANCE.placementParticleMode = nextPlacementParticleMode(FreshBlocksConfig.INSTANCE.placementParticleMode);
            button.setMessage(placementParticleModeText());
            FreshBlocksConfig.save();
        }).bounds(x, y, w, 20).build());

        y += ROW_GAP;
        // The range starts at 0, so the count can be set to zero.
        this.addRenderableWidget(new AbstractSliderButton(x, y, w, 20, placementParticleDensityText(), toSliderValue(FreshBlocksConfig.INSTANCE.placementParticleDensity, 0, 24)) {
            @Override
            protected void updateMessage() {
                this.setMessage(placementParticleDensityText());
            }

            @Override
            protected void applyValue() {
                FreshBlocksConfig.INSTANCE.placementParticleDensity = (int) fromSliderValue(this.value, 0, 24);
                FreshBlocksConfig.save();
            }
        });

        y += ROW_GAP;
        // Double sliders store the value unrounded; only the label rounds it to two decimals.
        this.addRenderableWidget(new AbstractSliderButton(x, y, w, 20, placementParticleSpreadText(), toSliderValueDouble(FreshBlocksConfig.INSTANCE.placementParticleSpread, 0.05D, 1.25D)) {
            @Override
            protected void updateMessage() {
                this.setMessage(placementParticleSpreadText());
            }

            @Override
            protected void applyValue() {
                FreshBlocksConfig.INSTANCE.placementParticleSpread = fromSliderValueDouble(this.value, 0.05D, 1.25D);
                FreshBlocksConfig.save();
            }
        });

        y += ROW_GAP;
        // The label shows three decimals because the whole range is only 0..0.12.
        this.addRenderableWidget(new AbstractSliderButton(x, y, w, 20, placementParticleSpeedText(), toSliderValueDouble(FreshBlocksConfig.INSTANCE.placementParticleSpeed, 0.000D, 0.12D)) {
            @Override
            protected void updateMessage() {
                this.setMessage(placementParticleSpeedText());
            }

            @Override
            protected void applyValue() {
                FreshBlocksConfig.INSTANCE.placementParticleSpeed = fromSliderValueDouble(this.value, 0.000D, 0.12D);
                FreshBlocksConfig.save();
            }
        });

        // The trailing step leaves a row gap below the last slider, and that gap counts toward
        // contentHeight.
        y += ROW_GAP;
        return y;
    }

    /**
     * Builds a duration slider followed by a three-column grid of mode buttons, and returns the y
     * just below the grid.
     */
    private int initAnimationsSection(int centerX, int y) {
        int x = centerX - 110;
        int w = 220;

        this.addRenderableWidget(new AbstractSliderButton(x, y, w, 20, durationText(), toSliderValue(FreshBlocksConfig.INSTANCE.durationMs, 50, 2000)) {
            @Override
            protected void updateMessage() {
                this.setMessage(durationText());
            }

            @Override
            protected void applyValue() {
                // The full slider range maps to 50 ms (shown as 0.05s) up to 2000 ms (2.00s).
                FreshBlocksConfig.INSTANCE.durationMs = fromSliderValue(this.value, 50, 2000);
                FreshBlocksConfig.save();
            }
        });

        y += ROW_GAP + 8;

        int buttonWidth = 96;
        int buttonHeight = 24;
        int gap = 8;
        int visibleIndex = 0;
        // Modes whose isInternalAutoMode is true get no button; visibleIndex counts only the shown
        // buttons, so skipped modes leave no holes in the grid.
        for (AnimationMode mode : AnimationMode.values()) {
            if (mode.isInternalAutoMode()) {
                continue;
            }
            int row = visibleIndex / 3;
            int col = visibleIndex % 3;
            // The grid is 96*3 + 8*2 = 304 px wide; the fifth shown button (index 4) is at row 1,
            // col 1, so it lands at x = centerX - 152 + 104 and y + 32.
            int buttonX = centerX - (buttonWidth * 3 + gap * 2) / 2 + col * (buttonWidth + gap);
            int buttonY = y + row * (buttonHeight + gap);

            // Choosing a mode changes the marker on every mode button, so the whole screen is
            // rebuilt instead of relabelling one button.
            this.addRenderableWidget(Button.builder(Component.literal(animationModeLabel(mode)), button -> {
                FreshBlocksConfig.INSTANCE.animationMode = mode.id;
                FreshBlocksConfig.save();
                this.init();
            }).bounds(buttonX, buttonY, buttonWidth, buttonHeight).build());
            visibleIndex++;
        }

        // Partial rows count as full; seven shown modes need three rows, so the section ends at y
        // + 96, and no modes give zero rows.
        int rows = (int) Math.ceil(visibleIndex / 3.0D);
        return y + rows * (buttonHeight + gap);
    }

    /**
     * The Fun tab uses wider 240 px rows; its anvil press settings live in FreshBlocksConfig and
     * are saved there, while all its other settings go to FreshBlocksFunConfig.
     */
    private int initFanSection(int centerX, int y) {
        int x = centerX - 120;
        int w = 240;

        this.addRenderableWidget(Button.builder(Component.literal(FreshBlocksFunConfig.INSTANCE.enabled ? "Fun Animations: ON" : "Fun Animations: OFF"), button -> {
            FreshBlocksFunConfig.INSTANCE.enabled = !FreshBlocksFunConfig.INSTANCE.enabled;
            button.setMessage(Component.literal(FreshBlocksFunConfig.INSTANCE.enabled ? "Fun Animations: ON" : "Fun Animations: OFF"));
            FreshBlocksFunConfig.save();
        }).bounds(x, y, w, 20).build());

        y += ROW_GAP;
        this.addRenderableWidget(Button.builder(Component.literal(FreshBlocksConfig.INSTANCE.anvilPressEnabled ? "Anvil Press: ON" : "Anvil Press: OFF"), button -> {
            FreshBlocksConfig.INSTANCE.anvilPressEnabled = !FreshBlocksConfig.INSTANCE.anvilPressEnabled;
            button.setMessage(Component.literal(FreshBlocksConfig.INSTANCE.anvilPressEnabled ? "Anvil Press: ON" : "Anvil Press: OFF"));
            FreshBlocksConfig.save();
        }).bounds(x, y, w, 20).build());

        y += ROW_GAP;
        // Range 80..600 ms, displayed in seconds by anvilPressDurationText.
        this.addRenderableWidget(new AbstractSliderButton(x, y, w, 20, anvilPressDurationText(), toSliderValue(FreshBlocksConfig.INSTANCE.anvilPressDurationMs, 80L, 600L)) {
            @Override
            protected void updateMessage() {
                this.setMessage(anvilPressDurationText());
            }

            @Override
            protected void applyValue() {
                FreshBlocksConfig.INSTANCE.anvilPressDurationMs = fromSliderValue(this.value, 80L, 600L);
                FreshBlocksConfig.save();
            }
        });

        y += ROW_GAP;
        this.addRenderableWidget(Button.builder(Component.literal(FreshBlocksFunConfig.INSTANCE.noteBlockPulseEnabled ? "Note Block Pulse: ON" : "Note Block Pulse: OFF"), button -> {
            FreshBlocksFunConfig.INSTANCE.noteBlockPulseEnabled = !FreshBlocksFunConfig.INSTANCE.noteBlockPulseEnabled;
            button.setMessage(Component.literal(FreshBlocksFunConfig.INSTANCE.noteBlockPulseEnabled ? "Note Block Pulse: ON" : "Note Block Pulse: OFF"));
            FreshBlocksFunConfig.save();
        }).bounds(x, y, w, 20).build());

        y += ROW_GAP;
        // The note pulse and entity placement sliders below share the 120..1200 ms range.
        this.addRenderableWidget(new AbstractSliderButton(x, y, w, 20, notePulseDurationText(), toSliderValue(FreshBlocksFunConfig.INSTANCE.noteBlockPulseDurationMs, 120L, 1200L)) {
            @Override
            protected void updateMessage() {
                this.setMessage(notePulseDurationText());
            }

            @Override
            protected void applyValue() {
                FreshBlocksFunConfig.INSTANCE.noteBlockPulseDurationMs = fromSliderValue(this.value, 120L, 1200L);
                FreshBlocksFunConfig.save();
            }
        });

        y += ROW_GAP + 8;
        this.addRenderableWidget(Button.builder(Component.literal(FreshBlocksFunConfig.INSTANCE.armorStandPlacementEnabled ? "Armor Stand Pop: ON" : "Armor Stand Pop: OFF"), button -> {
            FreshBlocksFunConfig.INSTANCE.armorStandPlacementEnabled = !FreshBlocksFunConfig.INSTANCE.armorStandPlacementEnabled;
            button.setMessage(Component.literal(FreshBlocksFunConfig.INSTANCE.armorStandPlacementEnabled ? "Armor Stand Pop: ON" : "Armor Stand Pop: OFF"));
            FreshBlocksFunConfig.save();
        }).bounds(x, y, w, 20).build());

        y += ROW_GAP;
        this.addRenderableWidget(Button.builder(Component.literal(FreshBlocksFunConfig.INSTANCE.directionalEntityPlacementAnimationEnabled ? "Directional Pop: ON" : "Directional Pop: OFF"), button -> {
            FreshBlocksFunConfig.INSTANCE.directionalEntityPlacementAnimationEnabled = !FreshBlocksFunConfig.INSTANCE.directionalEntityPlacementAnimationEnabled;
            button.setMessage(Component.literal(FreshBlocksFunConfig.INSTANCE.directionalEntityPlacementAnimationEnabled ? "Directional Pop: ON" : "Directional Pop: OFF"));
            FreshBlocksFunConfig.save();
        }).bounds(x, y, w, 20).build());

        y += ROW_GAP;
        this.addRenderableWidget(new AbstractSliderButton(x, y, w, 20, entityPlacementDurationText(), toSliderValue(FreshBlocksFunConfig.INSTANCE.entityPlacementDurationMs, 120L, 1200L)) {
            @Override
            protected void updateMessage() {
                this.setMessage(entityPlacementDurationText());
            }

            @Override
            protected void applyValue() {
                FreshBlocksFunConfig.INSTANCE.entityPlacementDurationMs = fromSliderValue(this.value, 120L, 1200L);
                FreshBlocksFunConfig.save();
            }
        });

        y += ROW_GAP;
        // Direction strength and up lift are continuous values, stored without rounding.
        this.addRenderableWidget(new AbstractSliderButton(x, y, w, 20, entityDirectionStrengthText(), toSliderValueDouble(FreshBlocksFunConfig.INSTANCE.entityPlacementDirectionStrength, 0.0D, 1.2D)) {
            @Override
            protected void updateMessage() {
                this.setMessage(entityDirectionStrengthText());
            }

            @Override
            protected void applyValue() {
                FreshBlocksFunConfig.INSTANCE.entityPlacementDirectionStrength = fromSliderValueDouble(this.value, 0.0D, 1.2D);
                FreshBlocksFunConfig.save();
            }
        });

        y += ROW_GAP;
        this.addRenderableWidget(new AbstractSliderButton(x, y, w, 20, armorStandUpLiftText(), toSliderValueDouble(FreshBlocksFunConfig.INSTANCE.armorStandPlacementUpLift, 0.0D, 0.5D)) {
            @Override
            protected void updateMessage() {
                this.setMessage(armorStandUpLiftText());
            }

            @Override
            protected void applyValue() {
                FreshBlocksFunConfig.INSTANCE.armorStandPlacementUpLift = fromSliderValueDouble(this.value, 0.0D, 0.5D);
                FreshBlocksFunConfig.save();
            }
        });

        y += ROW_GAP;
        return y;
    }

    /**
     * Closing without Done still saves both configs and returns to the parent, the same as Done.
     */
    @Override
    public void onClose() {
        FreshBlocksConfig.save();
        FreshBlocksFunConfig.save();
        Minecraft.getInstance().setScreen(this.parent);
    }

    // Both scroll signatures are declared so the screen works across game versions
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return handleScroll(scrollY);
    }

    /**
     * Both overloads feed only the vertical amount into handleScroll; the horizontal amount is
     * ignored.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        return handleScroll(scrollY);
    }

    /**
     * Returns false when the content fits, leaving the event unhandled. Each 1.0 of wheel movement
     * is 22 px, and scrolling up lowers the offset; for example offset 10 with scrollY 1 gives
     * -12, clamped to 0.
     */
    private boolean handleScroll(double scrollY) {
        if (maxScroll <= 0) {
            return false;
        }
        int old = scrollOffset;
        scrollOffset -= (int) Math.round(scrollY * 22.0D);
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
        // The screen is rebuilt only when the offset really changed, so scrolling against either
        // limit does nothing and reports the event as unhandled.
        if (old != scrollOffset) {
            this.init();
            return true;
        }
        return false;
    }

    /**
     * Filled square for the active tab, hollow square for the others; the labels are rebuilt on
     * each init.
     */
    private String tabLabel(Section target, String label) {
        return (section == target ? "■ " : "□ ") + label;
    }

    private Component durationText() {
        // Milliseconds are shown as seconds with two decimals.
        double seconds = FreshBlocksConfig.INSTANCE.durationMs / 1000.0;
        return Component.literal("Duration: " + String.format("%.2f", seconds) + "s");
    }

    private Component renderDistanceText() {
        return Component.literal("Animation Distance: " + FreshBlocksConfig.INSTANCE.renderDistanceChunks + " chunks");
    }

    private Component furnaceSmokeRadiusText() {
        return Component.literal("Furnace Smoke Radius: " + FreshBlocksConfig.INSTANCE.furnaceSmokeScanRadius + " blocks");
    }

    private Component furnaceSmokeDensityText() {
        return Component.literal("Furnace Smoke Density: " + FreshBlocksConfig.INSTANCE.furnaceSmokeDensity);
    }

    private Component placementParticleModeText() {
        return Component.literal("Particle Type: " + placementParticleModeLabel(FreshBlocksConfig.INSTANCE.placementParticleMode));
    }

    private Component placementParticleDensityText() {
        return Component.literal("Particle Count: " + FreshBlocksConfig.INSTANCE.placementParticleDensity);
    }

    private Component placementParticleSpreadText() {
        return Component.literal("Particle Spread: " + String.format("%.2f", FreshBlocksConfig.INSTANCE.placementParticleSpread));
    }

    private Component placementParticleSpeedText() {
        return Component.literal("Particle Speed: " + String.format("%.3f", FreshBlocksConfig.INSTANCE.placementParticleSpeed));
    }

    /**
     * A null mode starts the cycle at mixed; matching ignores case, and any value it does not
     * recognise falls back to mixed, the same default the label uses, so the label and the next
     * click agree.
     */
    private String nextPlacementParticleMode(String current) {
        if (current == null) return "mixed";
        String value = current.toLowerCase();
        if (value.equals("mixed")) return "block";
        if (value.equals("block")) return "smoke";
        return "mixed";
    }

    /**
     * Shows null and unknown values as Mixed, matching how nextPlacementParticleMode treats them.
     */
    private String placementParticleModeLabel(String mode) {
        if (mode == null) return "Mixed";
        String value = mode.toLowerCase();
        return switch (value) {
            case "block" -> "Block Dust";
            case "smoke" -> "Smoke";
            default -> "Mixed";
        };
    }

    private Component anvilPressDurationText() {
        return Component.literal("Anvil Press Speed: " + String.format("%.2f", FreshBlocksConfig.INSTANCE.anvilPressDurationMs / 1000.0) + "s");
    }

    private Component notePulseDurationText() {
        return Component.literal("Note Pulse Speed: " + String.format("%.2f", FreshBlocksFunConfig.INSTANCE.noteBlockPulseDurationMs / 1000.0) + "s");
    }

    private Component entityPlacementDurationText() {
        return Component.literal("Armor Stand Speed: " + String.format("%.2f", FreshBlocksFunConfig.INSTANCE.entityPlacementDurationMs / 1000.0) + "s");
    }

    private Component entityDirectionStrengthText() {
        return Component.literal("Direction Strength: " + String.format("%.2f", FreshBlocksFunConfig.INSTANCE.entityPlacementDirectionStrength));
    }

    private Component armorStandUpLiftText() {
        return Component.literal("Up Lift: " + String.format("%.2f", FreshBlocksFunConfig.INSTANCE.armorStandPlacementUpLift));
    }

    /**
     * Maps a stored value linearly into 0..1 without clamping; 16 in 1..32 gives 15/31, about
     * 0.48.
     */
    private double toSliderValue(long value, long min, long max) {
        return (double) (value - min) / (double) (max - min);
    }

    /**
     * Inverse of toSliderValue, rounded to the nearest whole number; callers cast the result to
     * int where the field is an int.
     */
    private long fromSliderValue(double value, long min, long max) {
        return Math.round(min + value * (max - min));
    }

    /**
     * Double version of the mapping, used for the spread, speed, strength and lift sliders.
     */
    private double toSliderValueDouble(double value, double min, double max) {
        return (value - min) / (max - min);
    }

    /**
     * Unrounded inverse, so stored doubles keep full precision.
     */
    private double fromSliderValueDouble(double value, double min, double max) {
        return min + value * (max - min);
    }

    /**
     * Parses the stored id with fromId and compares the result with this mode, so the marker shows
     * the mode the id resolves to, not a raw string match.
     */
    private java.lang.String animationModeLabel(AnimationMode mode) {
        boolean selected = AnimationMode.fromId(com.torrato.freshblocksanimation.FreshBlocksConfig.INSTANCE.animationMode) == mode;
        return (selected ? "■ " : "□ ") + mode.label;
    }
}
