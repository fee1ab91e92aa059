// Stand-in for Blaze3D's DefaultVertexFormat: the vertex formats the mod's pipelines bind.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class DefaultVertexFormat {
	public static final VertexFormat POSITION_TEX = new VertexFormat("position_tex", List.of("Position", "UV0"));
	public static final VertexFormat POSITION_TEX_COLOR_NORMAL = new VertexFormat("position_tex_color_normal", List.of("Position", "UV0", "Color", "Normal"));

	private DefaultVertexFormat() {
	}
}
