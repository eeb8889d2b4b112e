package com.google.c.b.b;

import com.google.gson.internal.reflect.ReflectionAccessor;

import java.lang.reflect.AccessibleObject;

/**
 * From Java 9 on, hands on to Gson's accessor, which tries sun.misc.Unsafe first and falls back
 * to setAccessible.
 */
final class UnsafeReflectionAccessor extends b {

	@Override
	public void a(AccessibleObject ao) {
		ReflectionAccessor.getInstance().makeAccessible(ao);
	}
}
