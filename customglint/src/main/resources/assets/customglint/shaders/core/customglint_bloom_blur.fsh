#version 330

// One direction of a separable gaussian blur; BLOOM_HORIZONTAL picks the direction.
#ifndef BLOOM_HORIZONTAL
#define BLOOM_HORIZONTAL 1
#endif
#ifndef BLOOM_RADIUS_PIXELS
#define BLOOM_RADIUS_PIXELS 8
#endif
#ifndef BLOOM_BLUR_PERCENT
#define BLOOM_BLUR_PERCENT 100
#endif

uniform sampler2D InSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
#if BLOOM_HORIZONTAL
    vec2 texel = vec2(1.0 / float(textureSize(InSampler, 0).x), 0.0);
#else
    vec2 texel = vec2(0.0, 1.0 / float(textureSize(InSampler, 0).y));
#endif
    // At 100% the radius is three sigmas; BLOOM_BLUR_PERCENT widens the curve.
    float sigma = max(0.5, float(BLOOM_RADIUS_PIXELS) * float(BLOOM_BLUR_PERCENT) / 300.0);
    vec4 sum = vec4(0.0);
    float total = 0.0;
    for (int i = -BLOOM_RADIUS_PIXELS; i <= BLOOM_RADIUS_PIXELS; i++) {
        float weight = exp(-float(i * i) / (2.0 * sigma * sigma));
        sum += texture(InSampler, texCoord + texel * float(i)) * weight;
        total += weight;
    }
    fragColor = sum / total;
}
