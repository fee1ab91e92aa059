/*
 * Gives tests a client that shares one game directory and starts from a known state. fresh reuses
 * the running Minecraft or makes one, empties the glint folder, writes an empty JSON config,
 * reloads the config and rescans the folder, in that order, so each test sees defaults and no
 * custom glints. glintPng and writePng make small single-colour PNGs for the scanner to find.
 */
package me.elroto.customglint;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import me.elroto.customglint.config.CustomGlintAssetScanner;
import me.elroto.customglint.config.CustomGlintConfigManager;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.Minecraft;

/** One game dir under target/ for the whole test JVM, as the config path is fixed when the mod's classes load. */
public final class TestClient {
	public static final Path GAME_DIR = Path.of("target", "gamedir").toAbsolutePath();
	public static final Path CONFIG_FILE = GAME_DIR.resolve("config").resolve("customglint.json");

	static {
		// Runs when the class first loads, before fresh touches any mod class that reads the game
		// dir.
		FabricLoaderImpl.INSTANCE.setGameDir(GAME_DIR);
	}

	private TestClient() {
	}

	/** A client with default settings and an empty glint folder. */
	public static Minecraft fresh() {
		try {
			Minecraft client = Minecraft.getInstance() != null ? Minecraft.getInstance() : new Minecraft(GAME_DIR);
			Path glints = CustomGlintAssetScanner.getGlintFolder();
			if (Files.isDirectory(glints)) {
				try (Stream<Path> files = Files.walk(glints)) {
					// Sorted in reverse so that deeper paths come first. Only regular files are
					// deleted, so the folder itself remains.
					for (Path file : files.sorted(Comparator.reverseOrder()).filter(Files::isRegularFile).toList()) {
						Files.delete(file);
					}
				}
			}
			Files.createDirectories(CONFIG_FILE.getParent());
			// An empty object leaves every setting at its default when load reads it.
			Files.writeString(CONFIG_FILE, "{}");
			CustomGlintConfigManager.load();
			CustomGlintAssetScanner.scanNow();
			return client;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Writes a flat-colour PNG into the glint folder. */
	public static Path glintPng(String name, int argb) throws IOException {
		return writePng(CustomGlintAssetScanner.getGlintFolder().resolve(name + ".png"), argb);
	}

	public static Path writePng(Path file, int argb) throws IOException {
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < 16; i++) {
			// i % 4 walks the columns and i / 4 the rows, so the 16 steps fill the whole 4x4
			// image.
			image.setRGB(i % 4, i / 4, argb);
		}
		Files.createDirectories(file.getParent());
		ImageIO.write(image, "png", file.toFile());
		return file;
	}
}
