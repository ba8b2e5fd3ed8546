/* Stand-in for Xith3D's com.xith3d.scenegraph.Geometry with the vertex-array members of its GeometryArray
   subclasses folded in: it keeps the coordinates, normals, texture coordinates and colours of its vertices. */
package com.xith3d.scenegraph;

import javax.vecmath.Color3f;
import javax.vecmath.Color4f;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

public abstract class Geometry {
    public static final int COORDINATES = 1;

    final int vertexCount;
    final int vertexFormat;
    final float[] coordinates;
    float[] normals;
    float[] textureCoordinates;
    float[] colors;

    Geometry(int vertexCount, int vertexFormat) {
        this.vertexCount = vertexCount;
        this.vertexFormat = vertexFormat;
        this.coordinates = new float[vertexCount * 3];
    }

    public int getVertexCount() {
        return vertexCount;
    }

    public int getNumVertices() {
        return vertexCount;
    }

    public void getVertex(int index, Point3f point) {
        point.set(coordinates[index * 3], coordinates[index * 3 + 1], coordinates[index * 3 + 2]);
    }

    public void getCoordinates(int start, Point3f[] points) {
        for (int i = 0; i < points.length; i++)
            getVertex(start + i, points[i]);
    }

    public void setCoordinates(int start, Point3f[] points) {
        for (int i = 0; i < points.length; i++) {
            coordinates[(start + i) * 3] = points[i].x;
            coordinates[(start + i) * 3 + 1] = points[i].y;
            coordinates[(start + i) * 3 + 2] = points[i].z;
        }
    }

    public void setCoordinates(int start, float[] data) {
        System.arraycopy(data, 0, coordinates, start * 3, data.length);
    }

    public GeomDataInterface getCoordinateData() {
        return new GeomDataInterface() {
            public int getCount() {
                return coordinates.length;
            }

            public float[] getFloatData() {
                return coordinates;
            }

            public void setFloats(int offset, float[] data) {
                System.arraycopy(data, 0, coordinates, offset, data.length);
            }
        };
    }

    public void setNormals(int start, Vector3f[] vectors) {
        if (normals == null)
            normals = new float[vertexCount * 3];
        for (int i = 0; i < vectors.length; i++) {
            normals[(start + i) * 3] = vectors[i].x;
            normals[(start + i) * 3 + 1] = vectors[i].y;
            normals[(start + i) * 3 + 2] = vectors[i].z;
        }
    }

    public void setTextureCoordinates(int unit, int start, TexCoord2f[] texCoords) {
        for (int i = 0; i < texCoords.length; i++)
            setTextureCoordinate(unit, start + i, texCoords[i]);
    }

    /** One texture unit is kept. */
    public void setTextureCoordinate(int unit, int index, TexCoord2f texCoord) {
        // The unit argument is ignored here, so every unit writes into the same array of two
        // floats per vertex. Xith3D, unlike this stub, keeps texture coordinates for each texture
        // unit.
        if (textureCoordinates == null)
            textureCoordinates = new float[vertexCount * 2];
        textureCoordinates[index * 2] = texCoord.x;
        textureCoordinates[index * 2 + 1] = texCoord.y;
    }

    public void setColors(int start, Color3f[] colors3) {
        if (colors == null || colors.length != vertexCount * 3)
            colors = new float[vertexCount * 3];
        for (int i = 0; i < colors3.length; i++) {
            colors[(start + i) * 3] = colors3[i].x;
            colors[(start + i) * 3 + 1] = colors3[i].y;
            colors[(start + i) * 3 + 2] = colors3[i].z;
        }
    }

    public void setColors(int start, Color4f[] colors4) {
        if (colors == null || colors.length != vertexCount * 4)
            colors = new float[vertexCount * 4];
        for (int i = 0; i < colors4.length; i++) {
            colors[(start + i) * 4] = colors4[i].x;
            colors[(start + i) * 4 + 1] = colors4[i].y;
            colors[(start + i) * 4 + 2] = colors4[i].z;
            colors[(start + i) * 4 + 3] = colors4[i].w;
        }
    }

    /**
     * Gives each vertex the unit normal of the face it belongs to (faces of facePoints vertices, normal
     * from the first three), keeps them as the normals and returns them, three floats per vertex.
     */
    float[] calculateFaceNormals(int facePoints) {
        normals = new float[vertexCount * 3];
        Vector3f a = new Vector3f(), b = new Vector3f(), n = new Vector3f();
        for (int f = 0; f + facePoints <= vertexCount; f += facePoints) {
            int p = f * 3;
            a.set(coordinates[p + 3] - coordinates[p], coordinates[p + 4] - coordinates[p + 1], coordinates[p + 5] - coordinates[p + 2]);
            b.set(coordinates[p + 6] - coordinates[p], coordinates[p + 7] - coordinates[p + 1], coordinates[p + 8] - coordinates[p + 2]);
            n.cross(a, b);
            if (n.lengthSquared() > 0)
                n.normalize();
            for (int v = f; v < f + facePoints; v++) {
                normals[v * 3] = n.x;
                normals[v * 3 + 1] = n.y;
                normals[v * 3 + 2] = n.z;
            }
        }
        return normals;
    }
}
