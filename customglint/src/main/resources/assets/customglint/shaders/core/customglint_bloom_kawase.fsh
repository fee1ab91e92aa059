#version 330

// Dual Kawase blur pass: downsample (BLOOM_KAWASE_UPSAMPLE 0) or upsample (1),
// sampling BLOOM_KAWASE_OFFSET half-texels away.
#ifndef BLOOM_KAWASE_OFFSET
#define BLOOM_KAWASE_OFFSET 1
#endif
#ifndef BLOOM_KAWASE_UPSAMPLE
#define BLOOM_KAWASE_UPSAMPLE 0
#endif

uniform sampler2D InSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec2 o = 0.5 * float(BLOOM_KAWASE_OFFSET) / vec2(textureSize(InSampler, 0));
#if BLOOM_KAWASE_UPSAMPLE
    vec4 sum = texture(InSampler, texCoord + vec2(-2.0 * o.x, 0.0));
    sum += texture(InSampler, texCoord + vec2(2.0 * o.x, 0.0));
    sum += texture(InSampler, texCoord + vec2(0.0, -2.0 * o.y));
    sum += texture(InSampler, texCoord + vec2(0.0, 2.0 * o.y));
    sum += texture(InSampler, texCoord + vec2(-o.x, o.y)) * 2.0;
    sum += texture(InSampler, texCoord + vec2(o.x, o.y)) * 2.0;
    sum += texture(InSampler, texCoord + vec2(-o.x, -o.y)) * 2.0;
    sum += texture(InSampler, texCoord + vec2(o.x, -o.y)) * 2.0;
    fragColor = sum / 12.0;
#else
    vec4 sum = texture(InSampler, texCoord) * 4.0;
    sum += texture(InSampler, texCoord + vec2(-o.x, -o.y));
    sum += texture(InSampler, texCoord + vec2(o.x, o.y));
    sum += texture(InSampler, texCoord + vec2(o.x, -o.y));
    sum += texture(InSampler, texCoord + vec2(-o.x, o.y));
    fragColor = sum / 8.0;
#endif
}
