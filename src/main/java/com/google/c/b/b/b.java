package com.google.c.b.b;

import java.lang.reflect.AccessibleObject;

/**
 * Makes reflected members accessible; the implementation is picked by a version check.
 */
public abstract class b {
	
	/**
	 * Chosen once at class load, and every caller shares this instance.
	 */
	private static final b a_4 =
		com.google.c.e.a.a() < 9 ? new a() : new c_2();

	public static b a() {
		return a_4;
	}

	public abstract void a(AccessibleObject ao);
}
