#version 150

in vec3 Position;
in vec2 UV0;
in vec4 Color;

uniform mat4 EchoView;
uniform vec3 EchoShift;

out vec3 relative;
out vec2 texCoord0;
out vec4 vertexColor;

void main() {
    // Vertices are camera-relative; EchoShift moves the shared cache, built around its own
    // centre, into that space.
    relative = Position + EchoShift;
    gl_Position = EchoView * vec4(relative, 1.0);
    texCoord0 = UV0;
    vertexColor = Color;
}
