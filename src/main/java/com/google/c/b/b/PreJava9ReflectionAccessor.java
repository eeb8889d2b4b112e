package com.google.c.b.b;

import java.lang.reflect.AccessibleObject;

/**
 * Before Java 9 setAccessible works on every member.
 */
final class PreJava9ReflectionAccessor extends b {

	@Override
	public void a(AccessibleObject ao) {
		ao.setAccessible(true);
	}
}
