/*
 * One queued file load: path, model directory, mode (only 0 is opened), landscape flag, and the
 * reader the dispatcher fills in.
 */
package com.cyvotia.heli;

import java.io.LineNumberReader;

class ModelRequest {
    ModelRequest(String path, String directory, int mode, boolean isLandscape) {
        this.path = path;
        this.directory = directory;
        this.mode = mode;
        this.isLandscape = isLandscape;
    }

	String path = "";
    String directory = "models/";
    int mode = 0;
    LineNumberReader reader = null;
    boolean isLandscape = false;
}
