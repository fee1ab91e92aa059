#version 330

#moj_import <minecraft:dynamictransforms.glsl>

// Item enchantment glint (Sampler0) drawn into a bloom mask target.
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
    vec4 color = texture(Sampler0, fract(texCoord0)) * ColorModulator;
    if (color.a < 0.1) discard;
    fragColor = vec4(color.rgb, 1.0);
}
