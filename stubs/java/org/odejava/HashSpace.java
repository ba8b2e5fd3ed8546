/* Stand-in for odejava's org.odejava.HashSpace (an ODE collision space): the project only declares a field of it. */
package org.odejava;

public class HashSpace {
}
