#version 330

#moj_import <minecraft:dynamictransforms.glsl>
#moj_import <minecraft:projection.glsl>

in vec3 Position;
in vec2 UV0;

// Effect texture coordinate, moved by the render type's TextureTransform (TextureMat).
out vec2 texCoord0;
// Untransformed UV: addresses the item atlas / armor texture used as a mask (Sampler2).
out vec2 maskCoord;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    texCoord0 = (TextureMat * vec4(UV0, 0.0, 1.0)).xy;
    maskCoord = UV0;
}
