package me.elroto.customglint.session;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import me.elroto.customglint.config.CustomGlintConfig;
import me.elroto.customglint.config.CustomGlintConfigManager;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;

/** The client as the stand-in's Main starts it, with the loader's agent applying the mixins: one session per test JVM. */
final class Session {
	private Session() {
	}

	/** Starts on an empty game dir under target/, with or without VulkanMod; {@code prepare} may put files there first. */
	static Minecraft start(String name, boolean vulkanMod, Consumer<Path> prepare) {
		try {
			Path gameDir = Path.of("target", name).toAbsolutePath();
			// The paths are sorted in reverse, so every file and subfolder is deleted before the
			// folder that holds it.
			if (Files.exists(gameDir)) {
				try (Stream<Path> files = Files.walk(gameDir)) {
					for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
						Files.delete(file);
					}
				}
			}
			// The prepare step runs on the emptied dir before Main.start, so anything it writes is
			// there at startup.
			prepare.accept(gameDir);
			Minecraft minecraft = Main.start(gameDir, false, vulkanMod);
			// Every session's client gets a fresh ClientLevel before it is handed to the tests.
			minecraft.level = new ClientLevel();
			return minecraft;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Back to the default settings, then the changes, saved as the config screen saves them. */
	static void configure(Consumer<CustomGlintConfig> changes) {
		try {
			// Writing an empty JSON object and then loading it is how every setting returns to its
			// default before the changes are applied.
			Files.writeString(configFile(), "{}");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		CustomGlintConfigManager.load();
		// Changes go to the editing copy and are applied by saveEditing, the same path the config
		// screen takes.
		changes.accept(CustomGlintConfigManager.getEditing());
		CustomGlintConfigManager.saveEditing();
	}

	static Path configFile() {
		// This goes through Minecraft.getInstance(), so it only works once a session has started.
		return Minecraft.getInstance().gameDirectory.resolve("config").resolve("customglint.json");
	}

	static Frame frame(Minecraft minecraft) {
		// The log size is taken before rendering, so the frame keeps only this render's entries.
		// The sublist is copied because it is a view of the live log.
		int logStart = GpuDevice.log().size();
		minecraft.gameRenderer.renderLevel(DeltaTracker.ONE);
		return new Frame(minecraft.gameRenderer.lastFrameLayers(), new ArrayList<>(GpuDevice.log().subList(logStart, GpuDevice.log().size())));
	}

	record Frame(Map<RenderType, List<ByteBufferBuilder.Vertex>> layers, List<String> log) {
		int vertices(Predicate<String> name) {
			return layers.entrySet().stream().filter(e -> name.test(e.getKey().name())).mapToInt(e -> e.getValue().size()).sum();
		}

		RenderType layer(String name) {
			// This throws if no layer by that name was drawn in the frame.
			return layers.keySet().stream().filter(t -> t.name().equals(name)).findFirst().orElseThrow();
		}

		/** The top-left pixel (ARGB) of the texture a layer samples on a sampler. */
		int sampledPixel(String layer, String sampler) {
			AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(layer(layer).setup().textures().get(sampler).location());
			// Only pixel (0, 0) is read.
			return texture.getImage().getPixel(0, 0);
		}

		boolean passRan(String label) {
			return log.stream().anyMatch(entry -> entry.startsWith("pass \"" + label + "\""));
		}
	}
}
