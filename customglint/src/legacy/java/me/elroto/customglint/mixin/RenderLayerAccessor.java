/*
 * Gives read access to class_1921's field_64013, typed as class_12247, through a getter Mixin
 * generates.
 */
package me.elroto.customglint.mixin;

import net.minecraft.class_12247;
import net.minecraft.class_1921;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1921.class)
public interface RenderLayerAccessor {

	@Accessor("field_64013")
	class_12247 customglint$getRenderSetup();
}
