// Stand-in for Blaze3D's TextureTarget: a render target of a given size and colour format.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;

public class TextureTarget extends RenderTarget {
	public TextureTarget(String label, int width, int height, boolean useDepth, GpuFormat format) {
		super(label, useDepth);
		createBuffers(width, height, format);
	}
}
