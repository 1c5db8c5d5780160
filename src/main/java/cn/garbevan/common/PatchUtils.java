/*
 * Exposes a native patch function from the bspatch library, loaded with the class.
 */
package cn.garbevan.common;

public class PatchUtils {
	static {
		System.loadLibrary("bspatch");
	}
	
	public static native int patch(String oldfile, String newfile, String patchfile);
}
