// Stand-in for Blaze3D's CompareOp: the depth test of a pipeline.
package com.mojang.blaze3d.platform;

/**
 * Only two depth tests are defined here; Blaze3D's CompareOp has more, such as LESS_THAN_OR_EQUAL.
 */
public enum CompareOp {
	EQUAL,
	GREATER_THAN_OR_EQUAL
}
