// Stand-in for Blaze3D's ColorTargetState: the blending of a pipeline's colour output (none by default).
package com.mojang.blaze3d.pipeline;

import java.util.Optional;

public record ColorTargetState(Optional<BlendFunction> blendFunction) {
	public static final ColorTargetState DEFAULT = new ColorTargetState(Optional.empty());

	public ColorTargetState(BlendFunction blendFunction) {
		this(Optional.of(blendFunction));
	}
}
