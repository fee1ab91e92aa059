// Stand-in for Iris's ImmediateState: the flag that lets a draw bypass the shader pack's pipeline.
package net.irisshaders.iris.vertices;

public final class ImmediateState {
	public static boolean bypass;

	private ImmediateState() {
	}
}
