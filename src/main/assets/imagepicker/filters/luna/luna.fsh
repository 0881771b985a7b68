precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 c = color.rgb;
    c = vec3(dot(c, vec3(0.299, 0.587, 0.114)));
    gl_FragColor = vec4(c, color.a);
}
