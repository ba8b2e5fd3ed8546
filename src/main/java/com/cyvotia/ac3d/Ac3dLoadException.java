package com.cyvotia.ac3d;

/**
 * Thrown when an AC3D file cannot be read: the file is not AC3D, or a line in it does not parse.
 */
public class Ac3dLoadException extends Exception {

  public Ac3dLoadException(String message)
  {
    super(message);
  }

  public Ac3dLoadException(String message,Throwable cause)
  {
    super(message,cause);
  }
}
