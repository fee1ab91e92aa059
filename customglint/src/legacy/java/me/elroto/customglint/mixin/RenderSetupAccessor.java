/*
 * Lets code build class_12247 instances directly and read their fields back. The constructor
 * invoker takes eleven values and the ten getters return all but the class_12246 one, so
 * rebuilding from an existing instance needs that value from elsewhere.
 */
package me.elroto.customglint.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Map;

import net.minecraft.class_12245;
import net.minecraft.class_12246;
import net.minecraft.class_12247;
import net.minecraft.class_12250;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_12247.class)
public interface RenderSetupAccessor {

	/**
	 * Calls the class_12247 constructor, so the arguments must follow its parameter order and
	 * types exactly.
	 */
	@Invoker("<init>")
	static class_12247 customglint$create(
			RenderPipeline pipeline,
			Map<String, ?> textures,
			boolean useLightmap,
			boolean useOverlay,
			class_12245 layeringTransform,
			class_12246 outputTarget,
			class_12250 textureTransform,
			class_12247.class_4750 outlineMode,
			boolean hasCrumbling,
			boolean translucent,
			int expectedBufferSize
	) {
		// Body is replaced by Mixin at runtime
		throw new AssertionError();
	}

	/**
	 * These getters return the values the constructor stored, which a caller can pass back into
	 * customglint$create.
	 */
	@Accessor("field_63986")
	RenderPipeline customglint$getPipeline();

	@Accessor("field_63987")
	Map<String, ?> customglint$getTextures();

	@Accessor("field_63988")
	class_12250 customglint$getTextureTransform();

	@Accessor("field_63990")
	class_12247.class_4750 customglint$getOutlineMode();

	@Accessor("field_63991")
	boolean customglint$getUseLightmap();

	@Accessor("field_63992")
	boolean customglint$getUseOverlay();

	@Accessor("field_63993")
	boolean customglint$getHasCrumbling();

	@Accessor("field_63994")
	boolean customglint$getTranslucent();

	@Accessor("field_63995")
	int customglint$getExpectedBufferSize();

	@Accessor("field_63996")
	class_12245 customglint$getLayeringTransform();
}
