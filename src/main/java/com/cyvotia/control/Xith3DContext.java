package com.cyvotia.control;

/**
 * The Xith3D view context a FlightModel holds as stats; the jME scene (SimScene) does the
 * drawing, so it carries no state.
 */
public class Xith3DContext {

    public Xith3DContext(){
    }

}
