// Stand-in for Minecraft's RenderPipelines: the registry of pipelines by location, the shared snippets and the game pipelines the mod uses.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.resources.Identifier;

/**
 * Only the pipelines the mod uses are registered here, while the game's class registers many more.
 */
public final class RenderPipelines {
	private static final Map<Identifier, RenderPipeline> PIPELINES_BY_LOCATION = new LinkedHashMap<>();

	public static final RenderPipeline.Snippet GLOBALS_SNIPPET = new RenderPipeline.Snippet(List.of("Globals"));
	public static final RenderPipeline.Snippet MATRICES_FOG_SNIPPET = new RenderPipeline.Snippet(List.of("Globals", "DynamicTransforms", "Projection", "Fog"));
	public static final RenderPipeline ENTITY_TRANSLUCENT = register(entity("entity_translucent", false));
	public static final RenderPipeline ENTITY_TRANSLUCENT_EMISSIVE = register(entity("entity_translucent_emissive", true));
	public static final RenderPipeline GLINT = register(RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
			.withLocation(Identifier.withDefaultNamespace("pipeline/glint"))
			.withVertexShader(Identifier.withDefaultNamespace("core/glint"))
			.withFragmentShader(Identifier.withDefaultNamespace("core/glint"))
			.withBindGroupLayout(BindGroupLayouts.SAMPLER0)
			.withCull(false)
			.withDepthStencilState(new DepthStencilState(CompareOp.EQUAL, false))
			.withColorTargetState(new ColorTargetState(BlendFunction.GLINT))
			.withVertexBinding(0, DefaultVertexFormat.POSITION_TEX)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.build());
	public static final RenderPipeline ENTITY_OUTLINE_BLIT = register(RenderPipeline.builder(GLOBALS_SNIPPET)
			.withLocation(Identifier.withDefaultNamespace("pipeline/entity_outline_blit"))
			.withVertexShader(Identifier.withDefaultNamespace("core/screenquad"))
			.withFragmentShader(Identifier.withDefaultNamespace("core/blit_screen"))
			.withBindGroupLayout(BindGroupLayouts.IN_SAMPLER)
			.withCull(false)
			.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
			.build());

	private RenderPipelines() {
	}

	public static RenderPipeline register(RenderPipeline pipeline) {
		PIPELINES_BY_LOCATION.put(pipeline.getLocation(), pipeline);
		return pipeline;
	}

	private static RenderPipeline entity(String name, boolean emissive) {
		return RenderPipeline.builder(MATRICES_FOG_SNIPPET)
				.withLocation(Identifier.withDefaultNamespace("pipeline/" + name))
				.withVertexShader(Identifier.withDefaultNamespace("core/entity"))
				.withFragmentShader(Identifier.withDefaultNamespace("core/entity"))
				.withBindGroupLayout(BindGroupLayout.builder().withSampler("Sampler0").withSampler("Sampler1").withSampler("Sampler2").build())
				.withShaderDefine("EMISSIVE", emissive ? 1 : 0)
				.withCull(false)
				.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
				.withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
				.withPrimitiveTopology(PrimitiveTopology.QUADS)
				.build();
	}
}
