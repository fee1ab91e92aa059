#version 330

// Full-screen triangle, same as minecraft:core/screenquad (which the Java pipelines actually pair with
// this name's .fsh); kept so the name has its .vsh/.fsh pair. Draw with 3 vertices and no vertex buffer.
out vec2 texCoord;

void main() {
    vec2 uv = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
    gl_Position = vec4(uv * 2.0 - 1.0, 0.0, 1.0);
    texCoord = uv;
}
