// Stand-in for Minecraft's StagedVertexBuffer: one frame's vertices of all render types, in slices a draw can name.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

public class StagedVertexBuffer {
	private final List<ByteBufferBuilder.Vertex> vertices = new ArrayList<>();

	public ExecuteInfo stage(ByteBufferBuilder buffer) {
		int first = vertices.size();
		vertices.addAll(buffer.vertices());
		return new ExecuteInfo(first, buffer.vertices().size());
	}

	public List<ByteBufferBuilder.Vertex> vertices() {
		return vertices;
	}

	public void clear() {
		vertices.clear();
	}

	public record ExecuteInfo(int firstVertex, int vertexCount) {
	}
}
