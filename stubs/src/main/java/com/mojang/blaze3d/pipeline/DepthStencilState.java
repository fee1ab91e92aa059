// Stand-in for Blaze3D's DepthStencilState: depth test, depth write and depth bias of a pipeline.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.CompareOp;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth, float depthBiasScaleFactor, float depthBiasConstant) {
	public DepthStencilState(CompareOp depthTest, boolean writeDepth) {
		this(depthTest, writeDepth, 0.0F, 0.0F);
	}
}
