/*
 * Fixed resource ids for two dialog themes; DialogHelper uses dialogTheme.
 */
package app.ui;

public final class StyleIds {

	public static final int dialogTheme;
	public static final int dialogAltTheme;

	static {
		dialogTheme = 2131690014;

		dialogAltTheme = 2131690018;
	}

}
