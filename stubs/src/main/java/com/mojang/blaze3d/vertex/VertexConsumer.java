// Stand-in for Blaze3D's VertexConsumer: the vertex attributes the mod writes, and baked quads put through a pose.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.resources.model.geometry.BakedQuad;

import org.joml.Vector3f;

public interface VertexConsumer {
	VertexConsumer addVertex(float x, float y, float z);

	VertexConsumer setColor(int argb);

	VertexConsumer setUv(float u, float v);

	VertexConsumer setUv1(int u, int v);

	VertexConsumer setUv2(int u, int v);

	VertexConsumer setNormal(float x, float y, float z);

	VertexConsumer setLineWidth(float width);

	/** Writes the quad's four vertices moved by the pose, with the instance's colour, overlay and light. */
	default void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance) {
		Vector3f normal = pose.normal().transform(new Vector3f(quad.normal())).normalize();
		for (int i = 0; i < 4; i++) {
			Vector3f position = pose.pose().transformPosition(new Vector3f(quad.positions()[i]));
			addVertex(position.x(), position.y(), position.z())
					.setColor(instance.color())
					.setUv(quad.uvs()[i * 2], quad.uvs()[i * 2 + 1])
					.setUv1(instance.overlayCoords() & 0xFFFF, instance.overlayCoords() >>> 16)
					.setUv2(instance.lightCoords() & 0xFFFF, instance.lightCoords() >>> 16)
					.setNormal(normal.x(), normal.y(), normal.z());
		}
	}
}
