#version 330

// Composites a deferred effect target (premultiplied color in InSampler, its depth in EffectDepthSampler)
// where the shader pack's scene depth (SceneDepthSampler) shows it is not hidden.
uniform sampler2D InSampler;
uniform sampler2D EffectDepthSampler;
uniform sampler2D SceneDepthSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    float effectDepth = texture(EffectDepthSampler, texCoord).r;
    float sceneDepth = texture(SceneDepthSampler, texCoord).r;
    // Reversed depth, as the Java clears (0.0) and tests (GREATER_THAN_OR_EQUAL) it: nearer is larger.
    // Drop the effect where the scene has something in front of it (small relative tolerance).
    if (effectDepth < sceneDepth * 0.999) discard;
    fragColor = texture(InSampler, texCoord);
}
