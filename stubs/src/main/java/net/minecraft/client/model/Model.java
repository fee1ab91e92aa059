// Stand-in for Minecraft's Model: one box (a model part with a single cube), posed by its render state and written as six quads.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;

public class Model<S> {
	private final float[] min;
	private final float[] max;
	private S state;

	public Model(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
		this.min = new float[] {minX, minY, minZ};
		this.max = new float[] {maxX, maxY, maxZ};
	}

	public void setupAnim(S state) {
		this.state = state;
	}

	public S state() {
		return state;
	}

	/** Writes each face of the box with the full texture on it, moved by the pose. */
	public void renderToBuffer(PoseStack poseStack, VertexConsumer consumer, int lightCoords, int overlayCoords, int color) {
		PoseStack.Pose pose = poseStack.last();
		for (int face = 0; face < 6; face++) {
			int axis = face / 2;
			boolean positive = face % 2 == 1;
			Vector3f normal = pose.normal().transform(new Vector3f(axis == 0 ? 1 : 0, axis == 1 ? 1 : 0, axis == 2 ? 1 : 0).mul(positive ? 1 : -1)).normalize();
			for (int corner = 0; corner < 4; corner++) {
				float u = corner == 1 || corner == 2 ? 1.0F : 0.0F;
				float v = corner >= 2 ? 1.0F : 0.0F;
				float[] position = new float[3];
				position[axis] = positive ? max[axis] : min[axis];
				position[(axis + 1) % 3] = min[(axis + 1) % 3] + u * (max[(axis + 1) % 3] - min[(axis + 1) % 3]);
				position[(axis + 2) % 3] = min[(axis + 2) % 3] + v * (max[(axis + 2) % 3] - min[(axis + 2) % 3]);
				Vector3f moved = pose.pose().transformPosition(new Vector3f(position));
				consumer.addVertex(moved.x(), moved.y(), moved.z())
						.setColor(color)
						.setUv(u, v)
						.setUv1(overlayCoords & 0xFFFF, overlayCoords >>> 16)
						.setUv2(lightCoords & 0xFFFF, lightCoords >>> 16)
						.setNormal(normal.x(), normal.y(), normal.z());
			}
		}
	}
}
