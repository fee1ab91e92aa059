/*
 * Tests the checks that decide whether each bloom kind counts as active for a frame. Effect bloom
 * needs its effect turned on, and glint bloom needs an intensity above zero, with items also
 * counting through the dropped-item intensity. The config object is the shared one, so each test
 * changes it directly, calls beginFrame before asking, and has its fields reset afterwards.
 */
package me.elroto.customglint.render;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import me.elroto.customglint.config.CustomGlintConfig;
import me.elroto.customglint.config.CustomGlintConfigManager;

import net.fabricmc.loader.impl.FabricLoaderImpl;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CustomGlintBloomPostProcessorTest {
    static {
        // Set before the config manager is first used, so its files go under target/gamedir.
        FabricLoaderImpl.INSTANCE.setGameDir(Path.of("target/gamedir"));
    }

    private final CustomGlintConfig config = CustomGlintConfigManager.get();

    @AfterEach
    void restoreConfig() throws IllegalAccessException {
        // Reuses the other render test's helper to copy every default value back into the shared
        // config.
        CustomGlintRenderContextTest.resetConfig();
    }

    @Test
    void effectBloomCountsOnlyWhileTheEffectIsOn() {
        config.armorEndGatewayBloomEnabled = true;
        config.itemNetherPortalBloomEnabled = true;
        CustomGlintBloomPostProcessor.beginFrame();
        // The bloom flags alone are not enough while the effects are off.
        assertFalse(CustomGlintBloomPostProcessor.armorEndGatewayBloomActive(config));
        assertFalse(CustomGlintBloomPostProcessor.itemNetherPortalBloomActive(config));

        config.armorEndGatewayEffectEnabled = true;
        config.itemNetherPortalEffectEnabled = true;
        CustomGlintBloomPostProcessor.beginFrame();
        assertTrue(CustomGlintBloomPostProcessor.armorEndGatewayBloomActive(config));
        assertTrue(CustomGlintBloomPostProcessor.itemNetherPortalBloomActive(config));
    }

    @Test
    void bloomCountsOnlyWithAnIntensityAboveZero() {
        config.itemGlintBloomEnabled = true;
        config.armorGlintBloomEnabled = true;
        config.glintBloomIntensity = 0;
        config.glintDroppedItemBloomIntensity = 50;
        CustomGlintBloomPostProcessor.beginFrame();
        assertTrue(CustomGlintBloomPostProcessor.itemGlintBloomActive(config), "items also bloom through the dropped-item intensity");
        assertFalse(CustomGlintBloomPostProcessor.armorGlintBloomActive(config));

        config.glintDroppedItemBloomIntensity = 0;
        CustomGlintBloomPostProcessor.beginFrame();
        assertFalse(CustomGlintBloomPostProcessor.itemGlintBloomActive(config));
    }
}
