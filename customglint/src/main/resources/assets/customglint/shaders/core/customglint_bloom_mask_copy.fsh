#version 330

// Copies a bloom mask target into the (smaller) bloom working target.
uniform sampler2D InSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    fragColor = texture(InSampler, texCoord);
}
