#version 330

// Single-pass bloom: a 5x5 gaussian spread over BLOOM_RADIUS_PIXELS, added onto the scene
// (the pipeline blends ADDITIVE) and scaled by BLOOM_INTENSITY_PERCENT.
#ifndef BLOOM_INTENSITY_PERCENT
#define BLOOM_INTENSITY_PERCENT 100
#endif
#ifndef BLOOM_RADIUS_PIXELS
#define BLOOM_RADIUS_PIXELS 8
#endif

uniform sampler2D InSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec2 texel = float(BLOOM_RADIUS_PIXELS) / 2.0 / vec2(textureSize(InSampler, 0));
    vec3 sum = vec3(0.0);
    float total = 0.0;
    for (int x = -2; x <= 2; x++) {
        for (int y = -2; y <= 2; y++) {
            float weight = exp(-float(x * x + y * y) / 2.0);
            sum += texture(InSampler, texCoord + vec2(x, y) * texel).rgb * weight;
            total += weight;
        }
    }
    fragColor = vec4(sum / total * float(BLOOM_INTENSITY_PERCENT) / 100.0, 1.0);
}
