// Stand-in for Blaze3D's PoseStack: the current pose and normal matrices, with real JOML maths.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class PoseStack {
	/**
	 * Holds one pose only; Blaze3D's pushPose and popPose have no counterpart here.
	 */
	private final Pose pose = new Pose();

	public Pose last() {
		return pose;
	}

	public void translate(float x, float y, float z) {
		pose.pose.translate(x, y, z);
	}

	/** Scales the pose; the normal matrix takes the inverse scale unless the scale is uniform. */
	public void scale(float x, float y, float z) {
		pose.pose.scale(x, y, z);
		if (Math.abs(x) == Math.abs(y) && Math.abs(y) == Math.abs(z)) {
			if (x < 0.0F || y < 0.0F || z < 0.0F) {
				pose.normal.scale(Math.signum(x), Math.signum(y), Math.signum(z));
			}
		} else {
			pose.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
		}
	}

	public static final class Pose {
		private final Matrix4f pose = new Matrix4f();
		private final Matrix3f normal = new Matrix3f();

		public Matrix4f pose() {
			return pose;
		}

		public Matrix3f normal() {
			return normal;
		}

		public void set(Pose other) {
			pose.set(other.pose);
			normal.set(other.normal);
		}
	}
}
