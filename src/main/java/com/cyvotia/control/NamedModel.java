package com.cyvotia.control;

/**
 * A model with a name, for ReflectionDemo: its field is hidden by NamedPlane's, its getName is
 * overridden.
 */
public class NamedModel {

    public String name="NamedModel";

    public String getName(){
        return name;
    }

}
