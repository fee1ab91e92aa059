// Stand-in for Blaze3D's BlendFunction: source and destination factors, kept on the pipeline, not applied.
package com.mojang.blaze3d.pipeline;

public record BlendFunction(String sourceColor, String destColor, String sourceAlpha, String destAlpha) {
	public static final BlendFunction TRANSLUCENT = new BlendFunction("SRC_ALPHA", "ONE_MINUS_SRC_ALPHA", "ONE", "ONE_MINUS_SRC_ALPHA");
	public static final BlendFunction ADDITIVE = new BlendFunction("ONE", "ONE", "ONE", "ONE");
	public static final BlendFunction GLINT = new BlendFunction("SRC_COLOR", "ONE", "ZERO", "ONE");
	public static final BlendFunction TRANSLUCENT_PREMULTIPLIED_ALPHA = new BlendFunction("ONE", "ONE_MINUS_SRC_ALPHA", "ONE", "ONE_MINUS_SRC_ALPHA");
}
