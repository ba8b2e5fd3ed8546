/*
 * Declares an empty public class with no fields or methods.
 */
package com.cyvotia.ui;

public class Placeholder {
	
}
