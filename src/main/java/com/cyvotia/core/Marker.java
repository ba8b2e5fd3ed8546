/*
 * Declares an empty Marker class with no fields or methods.
 */
package com.cyvotia.core;

public class Marker
{
}
