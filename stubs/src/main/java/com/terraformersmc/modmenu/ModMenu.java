// Stand-in for Mod Menu: opens a mod's config screen through that mod's "modmenu" entrypoint.
package com.terraformersmc.modmenu;

import com.terraformersmc.modmenu.api.ModMenuApi;
import net.fabricmc.loader.impl.entrypoint.EntrypointStorage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ModMenu {
	private ModMenu() {
	}

	/** What the mod list's config button does: builds the mod's screen over the parent and opens it. */
	public static Screen openConfigScreen(String modId, Screen parent) {
		ModMenuApi api = EntrypointStorage.getEntrypoint(modId, "modmenu", ModMenuApi.class)
				.orElseThrow(() -> new IllegalStateException("Mod " + modId + " has no modmenu entrypoint"));
		Screen screen = api.getModConfigScreenFactory().create(parent);
		if (screen == null) {
			throw new IllegalStateException("Mod " + modId + " has no config screen");
		}
		Minecraft.getInstance().gui.setScreen(screen);
		return screen;
	}
}
