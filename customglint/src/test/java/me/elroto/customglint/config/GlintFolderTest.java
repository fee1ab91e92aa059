/*
 * Tests how PNGs in the glint folder join the list of glint choices and get registered as
 * textures, and how scanIfChanged notices files being added, rewritten and deleted.
 */
package me.elroto.customglint.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import me.elroto.customglint.TestClient;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

class GlintFolderTest {
	@Test
	void folderPngsAreListedBesideTheStyles() throws Exception {
		Minecraft client = TestClient.fresh();
		TestClient.glintPng("Nebula", 0xFF112233);
		TestClient.glintPng("Aqua", 0xFF445566);

		CustomGlintSelections.GlintList list = CustomGlintSelections.buildList();

		// The two folder PNGs add two keys to the one key per style.
		assertEquals(CustomGlintStyle.values().length + 2, list.keys().size());
		assertEquals("Aqua", list.displayName("builtin:AQUA"));
		// Aqua clashes with a built-in style's name, so the folder entry is marked. Nebula clashes
		// with nothing and keeps its plain name.
		assertEquals("Aqua (Folder)", list.displayName("file:Aqua"));
		assertEquals("Nebula", list.displayName("file:Nebula"));
		// Looked up in lower case, though the file is Nebula.png.
		Identifier id = CustomGlintAssetScanner.getCustomGlintTextureIdIfPresent("nebula");
		assertEquals(0xFF112233, client.getTextureManager().getTexture(id).getImage().getPixel(0, 0));
	}

	@Test
	void scanIfChangedPicksUpAddedChangedAndRemovedFiles() throws Exception {
		TestClient.fresh();
		assertFalse(CustomGlintAssetScanner.scanIfChanged());

		Path added = TestClient.glintPng("Storm", 0xFF0000FF);
		assertTrue(CustomGlintAssetScanner.scanIfChanged());
		Identifier first = CustomGlintAssetScanner.getCustomGlintTextureIdIfPresent("Storm");

		TestClient.glintPng("Storm", 0xFFFF0000);
		// The rewrite may keep the same timestamp, so the timestamp is pushed five seconds ahead
		// for the scan to count the file as changed.
		Files.setLastModifiedTime(added, java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis() + 5000));
		assertTrue(CustomGlintAssetScanner.scanIfChanged());
		// A changed file is registered under a new id.
		assertNotEquals(first, CustomGlintAssetScanner.getCustomGlintTextureIdIfPresent("Storm"));

		Files.delete(added);
		assertTrue(CustomGlintAssetScanner.scanIfChanged());
		assertNull(CustomGlintAssetScanner.getCustomGlintTextureIdIfPresent("Storm"));
	}
}
