// The old picture turns away to the right as on a cube's side, and the new one turns in from the
// left. The cube's edge moves from the left to the right; each side shrinks towards its far edge.
precision mediump float;

uniform sampler2D from;
uniform sampler2D to;
uniform float progress;
uniform float time;
varying vec2 uv;

vec4 side(sampler2D picture, vec2 p, float far) {
    vec2 q = vec2(p.x, (p.y - 0.5) / (1.0 - 0.2 * far) + 0.5);
    return (q.y < 0.0 || q.y > 1.0) ? vec4(0.0, 0.0, 0.0, 1.0) : texture2D(picture, q);
}

void main() {
    float edge = progress;
    if (uv.x < edge) {
        float x = uv.x / edge;
        gl_FragColor = side(to, vec2(x, uv.y), (1.0 - progress) * (1.0 - x));
    } else {
        float x = (uv.x - edge) / (1.0 - edge);
        gl_FragColor = side(from, vec2(x, uv.y), progress * x);
    }
}
