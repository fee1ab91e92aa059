#version 330

// Adds the blurred bloom onto the scene (the pipeline blends ADDITIVE), scaled by BLOOM_INTENSITY_PERCENT.
#ifndef BLOOM_INTENSITY_PERCENT
#define BLOOM_INTENSITY_PERCENT 100
#endif

uniform sampler2D InSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec3 bloom = texture(InSampler, texCoord).rgb;
    fragColor = vec4(bloom * float(BLOOM_INTENSITY_PERCENT) / 100.0, 1.0);
}
