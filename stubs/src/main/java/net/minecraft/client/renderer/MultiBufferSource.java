// Stand-in for Minecraft's MultiBufferSource: a vertex consumer per render type; BufferSource keeps fixed buffers for some.
package net.minecraft.client.renderer;

import java.util.SequencedMap;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Each call wraps a new BufferBuilder; the game's BufferSource keeps one started builder per
 * render type.
 */
public interface MultiBufferSource {
	VertexConsumer getBuffer(RenderType renderType);

	class BufferSource implements MultiBufferSource {
		protected final ByteBufferBuilder sharedBuffer;
		protected final SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers;

		public BufferSource(ByteBufferBuilder sharedBuffer, SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers) {
			this.sharedBuffer = sharedBuffer;
			this.fixedBuffers = fixedBuffers;
		}

		@Override
		public VertexConsumer getBuffer(RenderType renderType) {
			return new BufferBuilder(fixedBuffers.getOrDefault(renderType, sharedBuffer));
		}
	}
}
