package com.google.c.b.b;

import java.lang.reflect.AccessibleObject;

/**
 * Before Java 9 setAccessible works on every member.
 */
final class a extends b {

	@Override
	public void a(AccessibleObject ao) {
		ao.setAccessible(true);
	}
}
