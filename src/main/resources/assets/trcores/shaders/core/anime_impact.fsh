#version 150

// Sampler0: the copy of the scene. Sampler1: the echo terrain, when EchoTerrainOn is 1.
uniform sampler2D Sampler0;
uniform sampler2D Sampler1;

uniform float Strength;
uniform float Monochrome;
uniform float Heat;
uniform float EchoDark;
uniform float EchoTerrainOn;
uniform float Phase;
uniform int Kind;
uniform float Aspect;
uniform float Reduced;

in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec2 uv = texCoord0;
    // Heat: a small sideways shimmer and a warm tint.
    uv.x += Heat * 0.004 * sin(uv.y * 90.0);
    vec3 colour = texture(Sampler0, uv).rgb;
    colour = mix(colour, colour * vec3(1.15, 0.95, 0.78), Heat);
    float luma = dot(colour, vec3(0.299, 0.587, 0.114));
    colour = mix(colour, vec3(luma), Monochrome);

    // Echo vision: the world goes dark and the heard terrain shows through.
    colour *= 1.0 - 0.9 * EchoDark;
    if (EchoTerrainOn > 0.5) {
        vec4 echo = texture(Sampler1, texCoord0);
        colour = max(colour, echo.rgb * echo.a);
    }

    // Impact frame: hard black and white, inverted for odd kinds, flipping every tenth of a
    // second unless flashes are reduced, and weaker towards the corners.
    float ink = step(0.5, luma);
    bool flip = Kind % 2 == 1;
    if (Reduced < 0.5 && mod(floor(Phase * 10.0), 2.0) == 1.0) flip = !flip;
    if (flip) ink = 1.0 - ink;
    vec2 centred = (texCoord0 - 0.5) * vec2(Aspect, 1.0);
    float amount = Strength * (1.0 - 0.6 * Reduced) * (1.0 - smoothstep(0.5, 1.2, length(centred)));
    colour = mix(colour, vec3(ink), clamp(amount, 0.0, 1.0));

    fragColor = vec4(colour, 1.0);
}
