// Stand-in for Minecraft's client main: one session on a game dir, the mods run through it, then a report.
package net.minecraft.client.main;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.terraformersmc.modmenu.ModMenu;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.entrypoint.EntrypointStorage;
import net.fabricmc.loader.impl.launch.LoaderAgent;
import net.fabricmc.loader.impl.launch.MixinRecords;
import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.gui.screens.Screen;
import net.vulkanmod.render.VulkanGpuDevice;
import net.vulkanmod.vulkan.Renderer;
import net.vulkanmod.vulkan.framebuffer.Framebuffer;
import net.vulkanmod.vulkan.pass.DefaultMainPass;
import net.vulkanmod.vulkan.texture.VulkanImage;

public final class Main {
	/** Enough for the mod's 40-tick folder rescan to run twice. */
	public static final int TICKS = 100;
	public static final int FRAMES = 3;

	private Main() {
	}

	/** Usage: Main --gameDir DIR [--shaderPack] [--vulkanmod]. Needs the loader's agent: java -javaagent:stubs jar. */
	public static void main(String[] args) throws IOException {
		run(args, System.out);
	}

	/** Runs the whole session, prints its report, then fails if any mixin failed to apply. */
	public static SessionReport run(String[] args, PrintStream out) throws IOException {
		Path gameDir = Path.of(".");
		boolean shaderPack = false;
		boolean vulkanMod = false;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--gameDir") && i + 1 < args.length) {
				gameDir = Path.of(args[++i]);
			} else if (args[i].equals("--shaderPack")) {
				shaderPack = true;
			} else if (args[i].equals("--vulkanmod")) {
				vulkanMod = true;
			} else {
				throw new IllegalArgumentException("Unexpected argument " + args[i] + "; usage: --gameDir DIR [--shaderPack] [--vulkanmod]");
			}
		}
		Minecraft minecraft = start(gameDir, shaderPack, vulkanMod);
		SessionReport report = new SessionReport(minecraft, shaderPack, vulkanMod);
		if (vulkanMod) {
			report.mainPass("created", Renderer.getInstance().getMainPass());
		}
		tick(minecraft, TICKS);
		report.ticks(TICKS);
		renderFrames(minecraft, FRAMES, report);
		minecraft.resizeGui();
		if (vulkanMod) {
			// VulkanMod recreates its swapchain for the new framebuffer; one more frame shows the bloom paused
			Renderer.getInstance().recreateSwapChain();
			report.mainPass("after the swapchain was recreated", Renderer.getInstance().getMainPass());
			renderFrames(minecraft, 1, report);
		}
		for (String modId : EntrypointStorage.modsWith("modmenu")) {
			Screen screen = ModMenu.openConfigScreen(modId, null);
			report.configScreen(modId, screen);
			screen.onClose();
		}
		stop(minecraft);
		out.print(report.text());
		MixinRecords.checkNoFailures();
		return report;
	}

	/**
	 * Sets the game dir, creates the client, runs every mod's client entrypoint and fires CLIENT_STARTED. With VulkanMod, it
	 * counts as loaded and renders through its own device, and its main pass is created on a framebuffer with no depth attachment.
	 */
	public static Minecraft start(Path gameDir, boolean shaderPack, boolean vulkanMod) throws IOException {
		Files.createDirectories(gameDir);
		FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
		IrisApi.getInstance().setShaderPackInUse(shaderPack);
		if (vulkanMod) {
			FabricLoaderImpl.INSTANCE.addMod("vulkanmod", "stand-in");
			RenderSystem.initRenderer(new VulkanGpuDevice());
		}
		Minecraft minecraft = new Minecraft(FabricLoaderImpl.INSTANCE.getGameDir());
		if (vulkanMod) {
			RenderTarget main = minecraft.gameRenderer.mainRenderTarget();
			new Renderer(new DefaultMainPass(new Framebuffer(new VulkanImage("VulkanMod main colour", GpuFormat.RGBA8_UNORM, main.width, main.height), null)));
		}
		LoaderAgent.initializeClient();
		ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(minecraft);
		return minecraft;
	}

	/** Client ticks: the stand-in game has no world to tick, so each is just its END_CLIENT_TICK. */
	public static void tick(Minecraft minecraft, int ticks) {
		for (int i = 0; i < ticks; i++) {
			ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
		}
	}

	/** Renders frames of the fixed scene; the report gets each frame's render types and the render passes run. */
	public static void renderFrames(Minecraft minecraft, int frames, SessionReport report) {
		if (minecraft.level == null) {
			// The scene's level: the game renders levels only once one is joined
			minecraft.level = new ClientLevel();
		}
		for (int i = 0; i < frames; i++) {
			int logStart = GpuDevice.log().size();
			minecraft.gameRenderer.renderLevel(DeltaTracker.ONE);
			report.frame(minecraft.gameRenderer.lastFrameLayers(), GpuDevice.log().subList(logStart, GpuDevice.log().size()));
		}
	}

	public static void stop(Minecraft minecraft) {
		ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(minecraft);
	}
}
