// Stand-in for Blaze3D's GpuDevice: no GPU; hands out encoders and views, "compiles" pipelines and keeps a log of all it is asked.
package com.mojang.blaze3d.systems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.resources.Identifier;

public class GpuDevice {
	private static final List<String> LOG = new ArrayList<>();
	private final Map<Identifier, RenderPipeline> compiledPipelines = new LinkedHashMap<>();

	public CommandEncoder createCommandEncoder() {
		return new CommandEncoder(this);
	}

	public GpuTextureView createTextureView(GpuTexture texture) {
		if (texture.isClosed()) {
			throw new IllegalStateException("View onto closed texture " + texture);
		}
		return new GpuTextureView(texture);
	}

	/** Compiles a pipeline the first time it is used; for now that keeps its shader ids. */
	void compile(RenderPipeline pipeline) {
		if (compiledPipelines.putIfAbsent(pipeline.getLocation(), pipeline) == null) {
			record("compile " + pipeline);
		}
	}

	public Map<Identifier, RenderPipeline> compiledPipelines() {
		return compiledPipelines;
	}

	public static void record(String entry) {
		LOG.add(entry);
	}

	/** Everything the device, its encoders and passes were asked, in order. */
	public static List<String> log() {
		return LOG;
	}
}
