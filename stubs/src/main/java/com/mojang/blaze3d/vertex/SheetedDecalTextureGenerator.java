// Stand-in for Blaze3D's SheetedDecalTextureGenerator: replaces each vertex's UV by its model-space position projected onto the face.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class SheetedDecalTextureGenerator implements VertexConsumer {
	private final VertexConsumer delegate;
	private final Matrix4f cameraInversePose;
	private final Matrix3f normalInversePose;
	private final float textureScale;
	private float x;
	private float y;
	private float z;

	public SheetedDecalTextureGenerator(VertexConsumer delegate, PoseStack.Pose pose, float textureScale) {
		this.delegate = delegate;
		this.cameraInversePose = new Matrix4f(pose.pose()).invert();
		this.normalInversePose = new Matrix3f(pose.normal()).invert();
		this.textureScale = textureScale;
	}

	@Override
	public VertexConsumer addVertex(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		delegate.addVertex(x, y, z);
		return this;
	}

	@Override
	public VertexConsumer setColor(int argb) {
		delegate.setColor(-1);
		return this;
	}

	@Override
	public VertexConsumer setUv(float u, float v) {
		return this;
	}

	@Override
	public VertexConsumer setUv1(int u, int v) {
		delegate.setUv1(u, v);
		return this;
	}

	@Override
	public VertexConsumer setUv2(int u, int v) {
		delegate.setUv2(u, v);
		return this;
	}

	/** The normal picks the face's axis; the position, taken back out of the pose, is projected on the two others. */
	@Override
	public VertexConsumer setNormal(float nx, float ny, float nz) {
		delegate.setNormal(nx, ny, nz);
		Vector3f normal = normalInversePose.transform(new Vector3f(nx, ny, nz));
		Vector3f position = cameraInversePose.transformPosition(new Vector3f(x, y, z));
		float ax = Math.abs(normal.x());
		float ay = Math.abs(normal.y());
		float az = Math.abs(normal.z());
		// Minecraft's class instead finds the nearest face direction and rotates the position by
		// it before taking x and y, so these UVs can differ from the game's in sign or
		// orientation.
		float u = ax >= ay && ax >= az ? position.z() : position.x();
		float v = ay > ax && ay >= az ? position.z() : position.y();
		delegate.setUv(-u * textureScale, -v * textureScale);
		return this;
	}

	@Override
	public VertexConsumer setLineWidth(float width) {
		delegate.setLineWidth(width);
		return this;
	}
}
