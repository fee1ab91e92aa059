// Stand-in for Blaze3D's SamplerCache: one shared sampler per address mode and filter.
package com.mojang.blaze3d.systems;

import java.util.EnumMap;
import java.util.Map;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

public class SamplerCache {
	private final Map<FilterMode, GpuSampler> repeat = new EnumMap<>(FilterMode.class);
	private final Map<FilterMode, GpuSampler> clampToEdge = new EnumMap<>(FilterMode.class);

	public GpuSampler getRepeat(FilterMode filter) {
		return repeat.computeIfAbsent(filter, f -> new GpuSampler(true, f));
	}

	public GpuSampler getClampToEdge(FilterMode filter) {
		return clampToEdge.computeIfAbsent(filter, f -> new GpuSampler(false, f));
	}
}
