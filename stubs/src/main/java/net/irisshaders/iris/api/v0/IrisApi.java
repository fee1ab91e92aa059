// Stand-in for Iris's public API: whether a shader pack is in use (the stand-in client's --shaderPack switch).
package net.irisshaders.iris.api.v0;

public final class IrisApi {
	private static final IrisApi INSTANCE = new IrisApi();

	private volatile boolean shaderPackInUse;

	private IrisApi() {
	}

	public static IrisApi getInstance() {
		return INSTANCE;
	}

	public boolean isShaderPackInUse() {
		return shaderPackInUse;
	}

	public void setShaderPackInUse(boolean shaderPackInUse) {
		this.shaderPackInUse = shaderPackInUse;
	}
}
