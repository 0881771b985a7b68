precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2; // aurora_curves.png
uniform sampler2D inputImageTexture3; // aurora_overlaymap.png
uniform sampler2D inputImageTexture4; // aurora_vignettemap.png
uniform sampler2D inputImageTexture5; // aurora_blowout.png
uniform sampler2D inputImageTexture6; // aurora_map.png

void main() {
    vec4 color = texture2D(inputImageTexture, textureCoordinate);
    vec3 c = color.rgb;
    c = vec3(texture2D(inputImageTexture2, vec2(c.r, 0.5)).r, texture2D(inputImageTexture2, vec2(c.g, 0.5)).g, texture2D(inputImageTexture2, vec2(c.b, 0.5)).b);
    c *= texture2D(inputImageTexture4, textureCoordinate).rgb;
    gl_FragColor = vec4(c, color.a);
}
