// Stand-in for Minecraft's BlockState: a block's state, only passed along as a material.
package net.minecraft.world.level.block.state;

public class BlockState {
}
