/*
 * Fixed resource ids for the normal and selected list-row backgrounds.
 */
package app.ui;

public final class DrawableIds {

	public static final int normalBackground;
	public static final int selectedBackground;

	static {
		normalBackground = 2131230885;

		selectedBackground = 2131230887;
	}

}
