/*
 * Tests the per-frame bookkeeping in CustomGlintRenderContext: the screen regions that need bloom,
 * and how many armored players and dropped items may bloom before the overflow setting applies.
 * Each test starts from a new Minecraft with an 854x480 main target and a new frame number. The
 * shared config is reset to defaults afterwards.
 */
package me.elroto.customglint.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import me.elroto.customglint.config.CustomGlintConfig;
import me.elroto.customglint.config.CustomGlintConfigManager;
import me.elroto.customglint.render.CustomGlintRenderContext.BloomMode;
import me.elroto.customglint.render.CustomGlintRenderContext.BloomRegion;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemDisplayContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CustomGlintRenderContextTest {
    static {
        FabricLoaderImpl.INSTANCE.setGameDir(Path.of("target/gamedir"));
    }

    /**
     * Counts up across tests, so beginFrame is always handed a number not used before.
     */
    private static int frame;

    @BeforeEach
    void newFrame() {
        new Minecraft(Path.of("target/gamedir")); // main render target 854x480
        CustomGlintRenderContext.beginFrame(++frame);
    }

    @AfterEach
    void restoreConfig() throws IllegalAccessException {
        resetConfig();
    }

    /**
     * Copies each public field from a fresh CustomGlintConfig into the shared config, so any
     * setting a test changed goes back to its default.
     */
    static void resetConfig() throws IllegalAccessException {
        CustomGlintConfig defaults = new CustomGlintConfig();
        for (Field field : CustomGlintConfig.class.getFields()) {
            field.set(CustomGlintConfigManager.get(), field.get(defaults));
        }
    }

    @Test
    void regionsAreExpandedByThePaddingAndClippedToTheScreen() {
        CustomGlintRenderContext.addItemBloomRegion(ItemDisplayContext.FIRST_PERSON_RIGHT_HAND); // 469..854 x 168..480

        // Padding 50 moves the left edge to 419 and the top to 118. The right edge stays at 854
        // and the bottom at 480 because both are clipped, giving width 435 and height 362.
        assertEquals(List.of(new BloomRegion(419, 118, 435, 362)), CustomGlintRenderContext.bloomRegions(50, 0));
    }

    @Test
    void regionsMergeOnlyWithinTheGap() {
        CustomGlintRenderContext.addItemBloomRegion(ItemDisplayContext.FIRST_PERSON_LEFT_HAND); // 0..384
        CustomGlintRenderContext.addItemBloomRegion(ItemDisplayContext.FIRST_PERSON_RIGHT_HAND); // 469..854, 85 px away

        // The regions are 85 px apart, so a gap of 84 keeps them separate and a gap of 85 merges
        // them into one 854-wide region. The height of 312 is 480 minus 168.
        assertEquals(List.of(new BloomRegion(0, 168, 384, 312), new BloomRegion(469, 168, 385, 312)),
            CustomGlintRenderContext.bloomRegions(0, 84));
        assertEquals(List.of(new BloomRegion(0, 168, 854, 312)), CustomGlintRenderContext.bloomRegions(0, 85));
    }

    @Test
    void armorBloomBeyondThePlayerLimitFollowsTheOverflowSetting() {
        CustomGlintConfig config = CustomGlintConfigManager.get();
        config.armorBloomLimitEnabled = true;
        config.maxArmorBloomPlayers = 2;
        config.armorBloomLimitLowQualityOverflow = true;
        Object first = new Object();
        // With a limit of 2, the first two players get full bloom and the third, being over the
        // limit, gets low quality.
        assertEquals(BloomMode.FULL, CustomGlintRenderContext.armorBloomMode(first));
        assertEquals(BloomMode.FULL, CustomGlintRenderContext.armorBloomMode(new Object()));
        assertEquals(BloomMode.LOW, CustomGlintRenderContext.armorBloomMode(new Object()));
        // Asking again for an object already counted returns its earlier mode instead of counting
        // it again.
        assertEquals(BloomMode.FULL, CustomGlintRenderContext.armorBloomMode(first), "a player keeps its mode within the frame");

        config.armorBloomLimitLowQualityOverflow = false;
        CustomGlintRenderContext.beginFrame(++frame);
        CustomGlintRenderContext.armorBloomMode(new Object());
        CustomGlintRenderContext.armorBloomMode(new Object());
        assertEquals(BloomMode.NONE, CustomGlintRenderContext.armorBloomMode(new Object()));
    }

    @Test
    void droppedItemBloomBeyondTheItemLimitFollowsTheOverflowSetting() {
        CustomGlintConfig config = CustomGlintConfigManager.get();
        config.droppedItemBloomLimitEnabled = true;
        config.maxDroppedItemBloomItems = 1;
        config.droppedItemBloomLimitLowQualityOverflow = true;
        assertEquals(BloomMode.FULL, droppedItemMode());
        assertEquals(BloomMode.LOW, droppedItemMode());

        config.droppedItemBloomLimitLowQualityOverflow = false;
        // The count is already over the limit, so with overflow off the next dropped item gets no
        // bloom, and allowsItemBloom reports false for it.
        assertEquals(BloomMode.NONE, droppedItemMode());
        CustomGlintRenderContext.enterItem(ItemDisplayContext.GROUND);
        assertFalse(CustomGlintRenderContext.allowsItemBloom());
        CustomGlintRenderContext.exitItem(ItemDisplayContext.GROUND);
    }

    private static BloomMode droppedItemMode() {
        // Every enterItem is matched by an exitItem with the same context.
        CustomGlintRenderContext.enterItem(ItemDisplayContext.GROUND);
        BloomMode mode = CustomGlintRenderContext.itemBloomMode();
        CustomGlintRenderContext.exitItem(ItemDisplayContext.GROUND);
        return mode;
    }
}
