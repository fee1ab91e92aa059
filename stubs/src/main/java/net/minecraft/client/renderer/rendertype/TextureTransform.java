// Stand-in for Minecraft's TextureTransform: a named texture matrix, as the glint scrolls its texture.
package net.minecraft.client.renderer.rendertype;

import java.util.function.Supplier;

import net.minecraft.util.Util;

import org.joml.Matrix4f;

public class TextureTransform {
	public static final TextureTransform GLINT_TEXTURING = new TextureTransform("glint_texturing", () -> glint(8.0F));
	public static final TextureTransform ENTITY_GLINT_TEXTURING = new TextureTransform("entity_glint_texturing", () -> glint(0.5F));
	public static final TextureTransform ARMOR_ENTITY_GLINT_TEXTURING = new TextureTransform("armor_entity_glint_texturing", () -> glint(0.16F));

	private final String name;
	private final Supplier<Matrix4f> matrix;

	public TextureTransform(String name, Supplier<Matrix4f> matrix) {
		this.name = name;
		this.matrix = matrix;
	}

	public Matrix4f getMatrix() {
		return matrix.get();
	}

	@Override
	public String toString() {
		return name;
	}

	// The game's glint scroll at the default glint speed (0.5)
	private static Matrix4f glint(float scale) {
		// The game scales the time by its glint speed option times eight on each call, but this
		// stub always uses four and ignores that option.
		long time = Util.getMillis() * 4L;
		float x = (time % 110000L) / 110000.0F;
		float y = (time % 30000L) / 30000.0F;
		return new Matrix4f().translation(-x, y, 0.0F).rotateZ((float) Math.PI / 18.0F).scale(scale);
	}
}
