/*
 * Fixed resource ids for the input, message and list dialog layouts.
 */
package app.ui;

public final class LayoutIds {

	public static final int inputLayout;
	public static final int messageLayout;
	public static final int listLayout;

	static {
		inputLayout = 2131493037;

		messageLayout = 2131493039;

		listLayout = 2131493041;
	}

}
