#version 150

uniform sampler2D Sampler0;

uniform vec3 EchoCamera;
uniform vec3 EchoOrigin;
uniform float EchoAge;
// x: range, y: speed in blocks per tick, z: life in ticks, w: power.
uniform vec4 EchoWave;
uniform float EchoCore;
uniform float EchoEmission;
uniform float TexturedOn;

in vec3 relative;
in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    // Pulses and veins glow in their own colour.
    if (EchoEmission > 0.5) {
        fragColor = vertexColor;
        return;
    }
    vec4 texel = texture(Sampler0, texCoord0);
    // A core's own mesh shows, textured, at its visibility.
    if (EchoCore > 0.0) {
        if (texel.a < 0.1) discard;
        fragColor = vec4(texel.rgb * vertexColor.rgb, EchoCore);
        return;
    }

    // Terrain: a bright band at the wavefront with a faint trail behind it, fading over the
    // pulse's life and towards the edge of its range.
    float dist = length(relative - EchoOrigin);
    float front = EchoAge * EchoWave.y;
    float band = exp(-pow((dist - front) / 1.5, 2.0));
    float trail = dist < front ? 0.25 : 0.0;
    float fade = clamp(1.0 - EchoAge / EchoWave.z, 0.0, 1.0)
            * (1.0 - smoothstep(EchoWave.x * 0.8, EchoWave.x, dist));
    // Block edges in world space: on a face one axis always sits at 0.5, so a second one near
    // 0.5 marks an edge.
    vec3 edge = abs(fract(relative + EchoCamera) - 0.5);
    float outline = step(2.0, dot(step(vec3(0.46), edge), vec3(1.0)));
    float k = clamp((band * (1.0 + 0.6 * outline) + trail) * fade * EchoWave.w, 0.0, 1.0);
    if (k <= 0.003 || (TexturedOn > 0.5 && texel.a < 0.1)) discard;
    float shade = mix(1.0, 1.5 * dot(texel.rgb, vec3(0.299, 0.587, 0.114)), TexturedOn);
    fragColor = vec4(vertexColor.rgb * shade, k);
}
