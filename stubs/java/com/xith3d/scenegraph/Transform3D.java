/* Stand-in for Xith3D's com.xith3d.scenegraph.Transform3D: a 4x4 transform kept in a javax.vecmath Matrix4f. */
package com.xith3d.scenegraph;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class Transform3D {
    private final Matrix4f matrix = new Matrix4f();

    public Transform3D() {
        matrix.setIdentity();
    }

    public void set(Matrix4f m) {
        matrix.set(m);
    }

    public Matrix4f getMatrix4f() {
        return new Matrix4f(matrix);
    }

    public void getRotation(Matrix3f rotation) {
        matrix.getRotationScale(rotation);
    }

    public void setRotation(Matrix3f rotation) {
        matrix.setRotationScale(rotation);
    }

    public void setTranslation(Vector3f translation) {
        matrix.setTranslation(translation);
    }

    /** Sets this transform to the rotation Rx * Ry * Rz (angles in radians). */
    public void rotXYZ(float angleX, float angleY, float angleZ) {
        Matrix4f r = new Matrix4f();
        matrix.rotX(angleX);
        r.rotY(angleY);
        matrix.mul(r);
        r.rotZ(angleZ);
        matrix.mul(r);
    }

    public void transform(Point3f point) {
        matrix.transform(point);
    }

    void mul(Transform3D t) {
        matrix.mul(t.matrix);
    }
}
