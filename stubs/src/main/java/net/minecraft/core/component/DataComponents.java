// Stand-in for Minecraft's DataComponents: the item data kinds the mod and the stand-in read.
package net.minecraft.core.component;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.DyedItemColor;

public final class DataComponents {
	/** The armour trim; here its pattern id. */
	public static final DataComponentType<Identifier> TRIM = new DataComponentType<>("trim");
	public static final DataComponentType<DyedItemColor> DYED_COLOR = new DataComponentType<>("dyed_color");
	public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = new DataComponentType<>("enchantment_glint_override");

	private DataComponents() {
	}
}
