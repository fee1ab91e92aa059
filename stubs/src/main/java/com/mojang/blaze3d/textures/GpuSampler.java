// Stand-in for Blaze3D's GpuSampler: address mode (repeat or clamp to edge) and filter of a texture binding.
package com.mojang.blaze3d.textures;

public record GpuSampler(boolean repeat, FilterMode filter) {
	@Override
	public String toString() {
		return (repeat ? "repeat" : "clamp") + "/" + filter.name().toLowerCase();
	}
}
