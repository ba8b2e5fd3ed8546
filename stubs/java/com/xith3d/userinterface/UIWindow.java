/* Stand-in for Xith3D's com.xith3d.userinterface.UIWindow: an overlay window holding a Swing/AWT root component. */
package com.xith3d.userinterface;

import java.awt.Component;

public class UIWindow {
    private final int width;
    private final int height;
    private final boolean translucent;
    private final boolean clipped;
    private Component root;
    private boolean visible = true;

    public UIWindow(int width, int height, boolean translucent, boolean clipped) {
        this.width = width;
        this.height = height;
        this.translucent = translucent;
        this.clipped = clipped;
    }

    public void setRoot(Component root) {
        this.root = root;
        root.setSize(width, height);
    }

    /** Lays the root out again and asks it to repaint. */
    public void update() {
        if (root != null) {
            root.validate();
            root.repaint();
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (root != null)
            root.setVisible(visible);
    }
}
