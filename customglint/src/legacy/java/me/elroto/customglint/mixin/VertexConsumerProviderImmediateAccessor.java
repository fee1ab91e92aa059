/*
 * Exposes field_20953 of class_4597.class_4598, a SequencedMap from class_1921 keys to class_9799
 * values.
 */
package me.elroto.customglint.mixin;

import java.util.SequencedMap;

import net.minecraft.class_1921;
import net.minecraft.class_4597;
import net.minecraft.class_9799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_4597.class_4598.class)
public interface VertexConsumerProviderImmediateAccessor {

	/**
	 * Because the map is sequenced, iterating over it follows a defined order.
	 */
	@Accessor("field_20953")
	SequencedMap<class_1921, class_9799> customglint$getLayerBuffers();
}
