/* Stand-in for odejava's org.odejava.JointGroup (a group of ODE joints): the project only declares a field of it. */
package org.odejava;

public class JointGroup {
}
