// Not a transition: the animated screen shown when there are no photos and no QR code, a slow
// shift of colour over time.
precision mediump float;

uniform sampler2D from;
uniform sampler2D to;
uniform float progress;
uniform float time;
varying vec2 uv;

void main() {
    vec3 colour = 0.5 + 0.5 * cos(time * 0.2 + uv.xyx + vec3(0.0, 2.0, 4.0));
    gl_FragColor = vec4(colour * 0.4, 1.0);
}
