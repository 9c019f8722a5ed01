/*
 * Holds the app's C2D_MESSAGE permission name as one string constant.
 */
package sts.molodezhka;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "sts.molodezhka.permission.C2D_MESSAGE";
	}
}
