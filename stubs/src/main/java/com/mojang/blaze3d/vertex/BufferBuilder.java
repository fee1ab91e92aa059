// Stand-in for Blaze3D's BufferBuilder: a vertex consumer writing into a ByteBufferBuilder.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
	private final ByteBufferBuilder buffer;
	private ByteBufferBuilder.Vertex current;

	/**
	 * This stub takes no draw mode or vertex format, unlike Blaze3D's BufferBuilder, so it keeps
	 * every attribute that is set rather than only those in the format.
	 */
	public BufferBuilder(ByteBufferBuilder buffer) {
		this.buffer = buffer;
	}

	@Override
	public VertexConsumer addVertex(float x, float y, float z) {
		current = buffer.add(x, y, z);
		return this;
	}

	@Override
	public VertexConsumer setColor(int argb) {
		vertex().color = argb;
		return this;
	}

	@Override
	public VertexConsumer setUv(float u, float v) {
		vertex().u = u;
		vertex().v = v;
		return this;
	}

	@Override
	public VertexConsumer setUv1(int u, int v) {
		vertex().u1 = u;
		vertex().v1 = v;
		return this;
	}

	@Override
	public VertexConsumer setUv2(int u, int v) {
		vertex().u2 = u;
		vertex().v2 = v;
		return this;
	}

	@Override
	public VertexConsumer setNormal(float x, float y, float z) {
		vertex().nx = x;
		vertex().ny = y;
		vertex().nz = z;
		return this;
	}

	@Override
	public VertexConsumer setLineWidth(float width) {
		vertex().lineWidth = width;
		return this;
	}

	private ByteBufferBuilder.Vertex vertex() {
		if (current == null) {
			throw new IllegalStateException("Not building a vertex: addVertex first");
		}
		return current;
	}
}
