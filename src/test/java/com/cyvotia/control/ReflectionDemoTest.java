package com.cyvotia.control;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The demo prints the hidden fields by declared type and getName by the object's own type. */
public class ReflectionDemoTest {

	@Test
	public void fieldsFollowTheDeclaredTypeAndGetNameTheObject() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			ReflectionDemo.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("tp:NamedPlane\ntp:NamedModel\ntm:NamedModel\ntp getName:NamedPlane\ntm getName:NamedPlane\n",
				printed.toString().replace(System.lineSeparator(), "\n"));
	}
}
