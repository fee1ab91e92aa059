#version 330

#moj_import <minecraft:globals.glsl>

// Item End Gateway effect: PORTAL_LAYERS layers of the end portal texture (Sampler0).
#ifndef CUSTOMGLINT_STRENGTH_PERCENT
#define CUSTOMGLINT_STRENGTH_PERCENT 100
#endif
#ifndef CUSTOMGLINT_BACKGROUND_VISIBILITY_PERCENT
#define CUSTOMGLINT_BACKGROUND_VISIBILITY_PERCENT 100
#endif
#ifndef CUSTOMGLINT_BLOOM_MASK
#define CUSTOMGLINT_BLOOM_MASK 0
#endif
#ifndef CUSTOMGLINT_ITEM_SPEED_PERCENT
#define CUSTOMGLINT_ITEM_SPEED_PERCENT 100
#endif
#ifndef CUSTOMGLINT_ITEM_ZOOM_PERCENT
#define CUSTOMGLINT_ITEM_ZOOM_PERCENT 500
#endif
#ifndef PORTAL_LAYERS
#define PORTAL_LAYERS 16
#endif

uniform sampler2D Sampler0;
#ifdef CUSTOMGLINT_ITEM_MASK
uniform sampler2D Sampler2;
#endif

in vec2 texCoord0;
in vec2 maskCoord;

out vec4 fragColor;

void main() {
#ifdef CUSTOMGLINT_ITEM_MASK
    if (texture(Sampler2, maskCoord).a < 0.1) discard;
#endif
    vec2 base = texCoord0 * (float(CUSTOMGLINT_ITEM_ZOOM_PERCENT) / 100.0);
    float time = GameTime * float(CUSTOMGLINT_ITEM_SPEED_PERCENT) / 100.0;
    vec3 color = vec3(0.0);
    for (int i = 1; i <= PORTAL_LAYERS; i++) {
        float layer = float(i);
        float angle = radians((layer * layer * 4321.0 + layer * 9.0) * 2.0);
        mat2 rotate = mat2(cos(angle), sin(angle), -sin(angle), cos(angle));
        vec2 uv = rotate * (base * (4.5 - layer / 4.0)) + vec2(17.0 / layer, (2.0 + layer / 1.5) * time * 1.5);
        vec3 tint = mix(vec3(0.05, 0.25, 0.3), vec3(0.3, 0.15, 0.45), layer / float(PORTAL_LAYERS));
        color += texture(Sampler0, fract(uv)).rgb * tint;
    }
    color *= float(CUSTOMGLINT_STRENGTH_PERCENT) / 100.0;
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
