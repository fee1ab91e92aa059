// Stand-in for Blaze3D's GpuFormat: the pixel formats a texture can have.
package com.mojang.blaze3d;

public enum GpuFormat {
	RGBA8_UNORM,
	D32_FLOAT
}
