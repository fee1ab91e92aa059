/*
 * Sets up the mod's client side with Fabric: render layers and bloom are bootstrapped and config
 * loaded at init; once the client starts, the glint folder is ensured, scanned and applied; bloom
 * is closed on stop; and a tick handler rescans periodically, reapplying textures only on change.
 */
package me.elroto.customglint;

import me.elroto.customglint.config.CustomGlintAssetScanner;
import me.elroto.customglint.config.CustomGlintConfigManager;
import me.elroto.customglint.config.CustomGlintTextureController;
import me.elroto.customglint.render.CustomGlintBloomPostProcessor;
import me.elroto.customglint.render.CustomGlintRenderLayers;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public final class CustomGlint implements ClientModInitializer {
    /**
     * Counts ticks since the last rescan; only the end-of-tick handler reads or changes it.
     */
    private int ticks;

    @Override
    public void onInitializeClient() {
        CustomGlintRenderLayers.bootstrap();
        CustomGlintBloomPostProcessor.bootstrap();
        CustomGlintConfigManager.load();

        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            CustomGlintAssetScanner.ensureGlintFolder();
            CustomGlintAssetScanner.scanNow();
            CustomGlintTextureController.apply();
        });

        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            CustomGlintBloomPostProcessor.close();
        });

        // Re-check the glint folder for changes every 40 ticks
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            this.ticks++;
            if (this.ticks < 40) {
                return;
            }
            // The counter resets before scanning, so a scan runs on the 40th tick, then the 80th,
            // and so on.
            this.ticks = 0;

            if (CustomGlintAssetScanner.scanIfChanged()) {
                CustomGlintTextureController.apply();
            }
        });
    }
}
