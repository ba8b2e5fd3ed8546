/* Stand-in for odejava's org.odejava.collision.JavaCollision (ODE collision results): the project only declares a field of it. */
package org.odejava.collision;

public class JavaCollision {
}
