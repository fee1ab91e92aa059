// Stand-in for Minecraft's RenderTypeFeatureRenderer: records vertices per render type, lists a frame's layers and draws them.
package net.minecraft.client.renderer.feature;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.SequencedMap;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

public class RenderTypeFeatureRenderer {
	private final SequencedMap<RenderType, ByteBufferBuilder> buffers = new LinkedHashMap<>();
	private final StagedVertexBuffer stagedVertices = new StagedVertexBuffer();

	protected VertexConsumer getVertexBuilder(RenderType renderType) {
		return new BufferBuilder(buffers.computeIfAbsent(renderType, ignored -> new ByteBufferBuilder(256)));
	}

	/** Writes the collector's submitted models and geometry into this renderer's buffers. */
	public void renderNodes(SubmitNodeCollector collector) {
		collector.render(this::getVertexBuilder);
	}

	/** The frame's layers so far, in the order they were first written, with their vertices. */
	public SequencedMap<RenderType, List<ByteBufferBuilder.Vertex>> layers() {
		SequencedMap<RenderType, List<ByteBufferBuilder.Vertex>> layers = new LinkedHashMap<>();
		buffers.forEach((renderType, buffer) -> {
			if (!buffer.vertices().isEmpty()) {
				layers.put(renderType, List.copyOf(buffer.vertices()));
			}
		});
		return layers;
	}

	/** Stages every layer's vertices and draws each layer through its prepared render type, then starts a new frame. */
	public void draw() {
		stagedVertices.clear();
		buffers.forEach((renderType, buffer) -> {
			if (!buffer.vertices().isEmpty()) {
				renderType.prepare().drawFromBuffer(stagedVertices.stage(buffer));
			}
			buffer.clear();
		});
	}
}
