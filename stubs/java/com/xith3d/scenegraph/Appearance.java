/* Stand-in for Xith3D's com.xith3d.scenegraph.Appearance: keeps the material, attributes and texture of a shape. */
package com.xith3d.scenegraph;

/**
 * The parts are only stored here, and only the transparency and rendering attributes can be read
 * back, whereas Xith3D's renderer draws the shape with all of them.
 */
public class Appearance {
    private Material material;
    private ColoringAttributes coloringAttributes;
    private PolygonAttributes polygonAttributes;
    private TextureAttributes textureAttributes;
    private TransparencyAttributes transparencyAttributes;
    private RenderingAttributes renderingAttributes;
    private Texture texture;

    public void setMaterial(Material material) {
        this.material = material;
    }

    public void setColoringAttributes(ColoringAttributes coloringAttributes) {
        this.coloringAttributes = coloringAttributes;
    }

    public void setPolygonAttributes(PolygonAttributes polygonAttributes) {
        this.polygonAttributes = polygonAttributes;
    }

    public void setTextureAttributes(TextureAttributes textureAttributes) {
        this.textureAttributes = textureAttributes;
    }

    public TransparencyAttributes getTransparencyAttributes() {
        return transparencyAttributes;
    }

    public void setTransparencyAttributes(TransparencyAttributes transparencyAttributes) {
        this.transparencyAttributes = transparencyAttributes;
    }

    public RenderingAttributes getRenderingAttributes() {
        return renderingAttributes;
    }

    public void setRenderingAttributes(RenderingAttributes renderingAttributes) {
        this.renderingAttributes = renderingAttributes;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }
}
