// Stand-in for Minecraft's RenderType: a named render setup, prepared once for drawing.
package net.minecraft.client.renderer.rendertype;

public class RenderType {
	private final String name;
	private final RenderSetup setup;
	private PreparedRenderType prepared;

	private RenderType(String name, RenderSetup setup) {
		this.name = name;
		this.setup = setup;
	}

	public static RenderType create(String name, RenderSetup setup) {
		return new RenderType(name, setup);
	}

	public String name() {
		return name;
	}

	public RenderSetup setup() {
		return setup;
	}

	public OutputTarget outputTarget() {
		return setup.outputTarget();
	}

	public PreparedRenderType prepare() {
		if (prepared == null) {
			prepared = new PreparedRenderType(name, setup.pipeline(), setup.textures(), setup.outputTarget());
		}
		return prepared;
	}

	@Override
	public String toString() {
		return name;
	}
}
