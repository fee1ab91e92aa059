// Stand-in for Blaze3D's ByteBufferBuilder: instead of raw bytes, the list of vertices written into it.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class ByteBufferBuilder implements AutoCloseable {
	private final List<Vertex> vertices;

	/**
	 * Blaze3D counts this capacity in bytes; here it only sizes the vertex list.
	 */
	public ByteBufferBuilder(int capacity) {
		this.vertices = new ArrayList<>(capacity);
	}

	public Vertex add(float x, float y, float z) {
		Vertex vertex = new Vertex(x, y, z);
		vertices.add(vertex);
		return vertex;
	}

	public List<Vertex> vertices() {
		return vertices;
	}

	public void clear() {
		vertices.clear();
	}

	@Override
	public void close() {
		clear();
	}

	/** One written vertex: position, colour (ARGB), uv, overlay and light, normal, line width. */
	public static final class Vertex {
		public final float x;
		public final float y;
		public final float z;
		public int color = -1;
		public float u;
		public float v;
		public int u1;
		public int v1;
		public int u2;
		public int v2;
		public float nx;
		public float ny;
		public float nz;
		public float lineWidth = 1.0F;

		public Vertex(float x, float y, float z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}
}
