// Stand-in for what a person sees of a Minecraft session: a plain-text report of the mods, mixins, ticks, frames and config screens.
package net.minecraft.client.main;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.gui.YACLScreen;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.launch.MixinRecords;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.vulkanmod.vulkan.pass.DefaultMainPass;

public final class SessionReport {
	private final String header;
	private final StringBuilder sections = new StringBuilder();
	private int frames;

	SessionReport(Minecraft minecraft, boolean shaderPack, boolean vulkanMod) {
		this.header = "Session on " + minecraft.gameDirectory + " (shader pack " + (shaderPack ? "on" : "off") + (vulkanMod ? ", VulkanMod on" : "") + ")\n";
	}

	/** The session, its mods and the mixins applied so far, then the sections in the order the session added them. */
	public String text() {
		StringBuilder head = new StringBuilder(header);
		mods(head);
		mixins(head);
		return head.append(sections).toString();
	}

	/** A line of the sections; a section's title is unindented, its entries indented by two spaces a level. */
	public void line(int indent, String line) {
		line(sections, indent, line);
	}

	private static void line(StringBuilder to, int indent, String line) {
		to.append("  ".repeat(indent)).append(line).append('\n');
	}

	private static void mods(StringBuilder to) {
		Map<String, ModContainer> mods = FabricLoaderImpl.INSTANCE.getMods();
		line(to, 0, "Mods loaded (" + mods.size() + "):");
		for (ModContainer mod : mods.values()) {
			line(to, 1, mod.getMetadata().getId() + " " + mod.getMetadata().getVersion().getFriendlyString());
		}
	}

	/** Each declared mixin: the target it was applied to with its handlers, or that it was not applied; then any failure. */
	private static void mixins(StringBuilder to) {
		List<MixinRecords.Declared> declared = MixinRecords.declared();
		Map<String, String> byMixin = new LinkedHashMap<>();
		for (MixinRecords.Applied a : MixinRecords.applied()) {
			byMixin.merge(a.mixin(), a.target() + " (" + String.join(", ", a.handlers()) + ")", (x, y) -> x + "; " + y);
		}
		line(to, 0, "Mixins applied (" + byMixin.size() + " of " + declared.size() + " declared):");
		for (MixinRecords.Declared d : declared) {
			String target = byMixin.get(d.mixin());
			line(to, 1, d.mixin() + (target == null ? ": NOT APPLIED (its target was not loaded)" : " -> " + target));
		}
		List<String> failures = MixinRecords.failures();
		if (!failures.isEmpty()) {
			line(to, 0, "Mixin failures (" + failures.size() + "):");
			failures.forEach(f -> line(to, 1, f));
		}
	}

	void ticks(int ticks) {
		line(0, "Ticks run: " + ticks + " (END_CLIENT_TICK each)");
	}

	/** A frame: each render type written (samplers with their texture's label and top-left pixel, vertices, first colour), then the passes run. */
	void frame(Map<RenderType, List<ByteBufferBuilder.Vertex>> layers, List<String> log) {
		line(0, "Frame " + ++frames + ": " + layers.size() + " render types");
		TextureManager textures = Minecraft.getInstance().getTextureManager();
		layers.forEach((renderType, vertices) -> {
			StringBuilder samplers = new StringBuilder();
			renderType.setup().textures().forEach((sampler, binding) -> {
				AbstractTexture texture = textures.getTexture(binding.location());
				samplers.append(' ').append(sampler).append('=').append(binding.location()).append(" \"").append(texture.getLabel())
						.append("\" ").append(String.format("#%08X", texture.getImage().getPixel(0, 0)));
			});
			line(1, renderType.name() + " -> " + renderType.outputTarget() + ":" + samplers + "; " + vertices.size() + " vertices, first colour "
					+ String.format("#%08X", vertices.getFirst().color));
		});
		List<String> passes = log.stream().filter(entry -> entry.startsWith("pass ")).map(entry -> entry.substring(5)).toList();
		line(1, "Render passes (" + passes.size() + " run): " + String.join(", ", passes.stream().map(p -> p.substring(0, p.indexOf(" onto "))).distinct().toList()));
	}

	/** VulkanMod's main pass: the textures it made from its framebuffer's attachments. */
	void mainPass(String when, DefaultMainPass pass) {
		GpuTexture depth = pass.getDepthAttachmentTexture();
		line(0, "VulkanMod main pass (" + when + "): colour textures " + Arrays.toString(pass.getColorAttachmentTextures()) + ", views "
				+ Arrays.toString(pass.getColorAttachmentTextureViews()) + ", depth texture " + (depth == null ? "none" : depth) + ", image index " + pass.getImageIdx());
	}

	/** The config screen a mod opened through Mod Menu: its categories, groups and options with their values. */
	void configScreen(String modId, Screen screen) {
		line(0, "Config screen of " + modId + " through Mod Menu: \"" + screen.getTitle().getString() + "\"");
		if (!(screen instanceof YACLScreen yacl)) {
			line(1, "(not a YetAnotherConfigLib screen: " + screen.getClass().getName() + ")");
			return;
		}
		for (ConfigCategory category : yacl.config.categories()) {
			line(1, "Category \"" + category.name().getString() + "\"");
			for (OptionGroup group : category.groups()) {
				line(2, "Group \"" + group.name().getString() + "\"");
				for (Option<?> option : group.options()) {
					String value = option instanceof ButtonOption ? "(button)" : option.controller() == null ? String.valueOf(option.pendingValue())
							: option.controller().formatValue().getString();
					line(3, option.name().getString() + ": " + value + (option.available() ? "" : " (unavailable)"));
				}
			}
		}
	}
}
