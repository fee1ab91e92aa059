#version 330

// Item effect background: premultiplied black, darkening what is behind
// by CUSTOMGLINT_ITEM_BACKGROUND_VISIBILITY_PERCENT.
#ifndef CUSTOMGLINT_ITEM_BACKGROUND_VISIBILITY_PERCENT
#define CUSTOMGLINT_ITEM_BACKGROUND_VISIBILITY_PERCENT 100
#endif

out vec4 fragColor;

void main() {
    fragColor = vec4(0.0, 0.0, 0.0, float(CUSTOMGLINT_ITEM_BACKGROUND_VISIBILITY_PERCENT) / 100.0);
}
