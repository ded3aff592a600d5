/*
 * Holds one permission name as a compile-time string constant for lookups.
 */
package jp.ne.cybenex.yokai;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String C2D_MESSAGE = "com.unity3d.player.permission.C2D_MESSAGE";
	}
}
