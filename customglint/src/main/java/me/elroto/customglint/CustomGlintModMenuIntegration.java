/*
 * Gives Mod Menu this mod's config screen factory, which hands screen creation to
 * CustomGlintScreen.create.
 */
package me.elroto.customglint;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import me.elroto.customglint.config.CustomGlintScreen;

public final class CustomGlintModMenuIntegration implements ModMenuApi {
	@Override
	public ConfigScreenFactory<?> getModConfigScreenFactory() {
		return CustomGlintScreen::create;
	}
}
