package com.cyvotia.control;

/**
 * A plane with a name of its own, for ReflectionDemo: the field hides NamedModel's.
 */
public class NamedPlane extends NamedModel {

    public String name="NamedPlane";

    public String getName(){
        return name;
    }

}
