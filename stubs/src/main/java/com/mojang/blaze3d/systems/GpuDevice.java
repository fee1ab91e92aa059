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

	/** Compiles a pipeline the first time it is used: a mod's shader sources must be on the classpath, as the game loads them. */
	void compile(RenderPipeline pipeline) {
		if (compiledPipelines.containsKey(pipeline.getLocation())) {
			return;
		}
		requireShader(pipeline, pipeline.getVertexShader(), ".vsh");
		requireShader(pipeline, pipeline.getFragmentShader(), ".fsh");
		compiledPipelines.put(pipeline.getLocation(), pipeline);
		record("compile " + pipeline);
	}

	private static void requireShader(RenderPipeline pipeline, Identifier shader, String extension) {
		if (shader == null || shader.getNamespace().equals(Identifier.DEFAULT_NAMESPACE)) {
			return;
		}
		String path = "assets/" + shader.getNamespace() + "/shaders/" + shader.getPath() + extension;
		if (GpuDevice.class.getClassLoader().getResource(path) == null) {
			throw new IllegalStateException("Pipeline " + pipeline.getLocation() + " cannot compile: shader source " + path + " is missing");
		}
	}

	public static void record(String entry) {
		LOG.add(entry);
	}

	/** Everything the device, its encoders and passes were asked, in order. */
	public static List<String> log() {
		return LOG;
	}
}
