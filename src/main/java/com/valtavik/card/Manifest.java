/*
 * Holds the C2D_MESSAGE permission name as one string constant.
 */
package com.valtavik.card;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "com.example.win247.permission.C2D_MESSAGE";
	};
}
