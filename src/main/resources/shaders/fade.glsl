// Cross-fade from the old picture to the new one.
precision mediump float;

uniform sampler2D from;
uniform sampler2D to;
uniform float progress;
uniform float time;
varying vec2 uv;

void main() {
    gl_FragColor = mix(texture2D(from, uv), texture2D(to, uv), progress);
}
