package com.google.c.b.b;

import com.google.gson.internal.JavaVersion;

import java.lang.reflect.AccessibleObject;

/**
 * Makes reflected members accessible; the implementation is picked by a version check.
 */
public abstract class b {
	
	/**
	 * Chosen once at class load, and every caller shares this instance.
	 */
	private static final b instance =
		JavaVersion.getMajorJavaVersion() < 9 ? new PreJava9ReflectionAccessor() : new UnsafeReflectionAccessor();

	public static b a() {
		return instance;
	}

	public abstract void a(AccessibleObject ao);
}
