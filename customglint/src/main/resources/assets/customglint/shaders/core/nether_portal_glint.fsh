#version 330

#moj_import <minecraft:globals.glsl>

// Armor Nether Portal effect: the nether portal texture (Sampler1), scrolling over time.
#ifndef CUSTOMGLINT_STRENGTH_PERCENT
#define CUSTOMGLINT_STRENGTH_PERCENT 100
#endif
#ifndef CUSTOMGLINT_BACKGROUND_VISIBILITY_PERCENT
#define CUSTOMGLINT_BACKGROUND_VISIBILITY_PERCENT 100
#endif
#ifndef CUSTOMGLINT_BLOOM_MASK
#define CUSTOMGLINT_BLOOM_MASK 0
#endif

uniform sampler2D Sampler1;
#ifdef CUSTOMGLINT_ARMOR_MASK
uniform sampler2D Sampler2;
#endif

in vec2 texCoord0;
in vec2 maskCoord;

out vec4 fragColor;

void main() {
#ifdef CUSTOMGLINT_ARMOR_MASK
    if (texture(Sampler2, maskCoord).a < 0.1) discard;
#endif
    // nether_portal.png is a vertical strip of square animation frames: tile the first one.
    vec2 size = vec2(textureSize(Sampler1, 0));
    float frames = max(1.0, floor(size.y / size.x));
    vec2 uv = fract(texCoord0 + vec2(0.0, GameTime * 60.0));
    vec4 portal = texture(Sampler1, vec2(uv.x, uv.y / frames));
    vec3 color = portal.rgb * portal.a * float(CUSTOMGLINT_STRENGTH_PERCENT) / 100.0;
#if CUSTOMGLINT_BLOOM_MASK
    // Bloom mask target (blended ADDITIVE): only the effect's light.
    fragColor = vec4(color, 1.0);
#elif defined(CUSTOMGLINT_DEFERRED_COMPOSITE)
    // Premultiplied for the later composite: add the effect, darken what is behind by the background visibility.
    fragColor = vec4(color, float(CUSTOMGLINT_BACKGROUND_VISIBILITY_PERCENT) / 100.0);
#else
    fragColor = vec4(color, 1.0);
#endif
}
