/*
 * Holds shared string constants; the private constructor throws, so no instance is made.
 */
package ru.vellanix.apps.secondScreen;

public final class Consts {
    public static final String SPECIAL_PAGE_URL = "special";

	public static final String MOLODEZHKA_SECRET = "YOUR_VIDEOMORE_SECRET";

	private Consts() {
		throw new AssertionError();
	}
}
