package com.google.c.e;

import com.google.gson.internal.JavaVersion;

/**
 * The major version of the running Java (1.8 gives 8, 11.0.2 gives 11), read by Gson.
 */
public final class a {

	public static int a() {
		return JavaVersion.getMajorJavaVersion();
	}
}
