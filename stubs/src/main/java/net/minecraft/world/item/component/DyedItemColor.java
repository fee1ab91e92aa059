// Stand-in for Minecraft's DyedItemColor: the dye colour of an item.
package net.minecraft.world.item.component;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

public record DyedItemColor(int rgb) {
	/** The stack's dye colour made opaque, or the default when it is not dyed. */
	public static int getOrDefault(ItemStack stack, int defaultColor) {
		DyedItemColor dyed = stack.get(DataComponents.DYED_COLOR);
		return dyed != null ? 0xFF000000 | dyed.rgb() : defaultColor;
	}
}
