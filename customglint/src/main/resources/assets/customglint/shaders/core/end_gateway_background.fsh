#version 330

// Armor effect background (End Gateway and Nether Portal alike): premultiplied black,
// darkening what is behind by CUSTOMGLINT_BACKGROUND_VISIBILITY_PERCENT.
#ifndef CUSTOMGLINT_BACKGROUND_VISIBILITY_PERCENT
#define CUSTOMGLINT_BACKGROUND_VISIBILITY_PERCENT 100
#endif

out vec4 fragColor;

void main() {
    fragColor = vec4(0.0, 0.0, 0.0, float(CUSTOMGLINT_BACKGROUND_VISIBILITY_PERCENT) / 100.0);
}
