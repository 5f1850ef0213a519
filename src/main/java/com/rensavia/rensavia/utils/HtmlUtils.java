/*
 * Builds HTML fragments as strings for Android's Html parser: nested size tags, bold, font color,
 * inline images by resource id, and non-breaking spaces. imageTag writes a drawable resource id
 * into the src attribute, and the ImageGetter from imageGetter parses that id back and loads the
 * drawable with fixed bounds, so the two must be paired when the HTML is rendered.
 */
package com.rensavia.rensavia.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;

public class HtmlUtils {

	public static String wrapSmall(String content, int level) {
		String result = content;
		for (int index = 0; index < level; index++) {
			// Each pass nests one more tag: level 2 gives <small><small>x</small></small>, and
			// zero or a negative level returns the content unchanged.
			result = "<small>" + result + "</small>";
		}
		return result;
	}

	public static String wrapBig(String content, int level) {
		String result = content;
		for (int index = 0; index < level; index++) {
			result = "<big>" + result + "</big>";
		}
		return result;
	}

	public static String wrapBold(String content) {
		return "<b>" + content + "</b>";
	}

	public static String wrapColor(String color, String content) {
		// Longer colors keep only the last six characters, so "#FF112233" becomes "#112233" and
		// the alpha is dropped; shorter values pass through as given.
		if (color.length() > 7) {
			color = "#" + color.substring(color.length() - 6);
		}
		return "<font color='" + color + "'>" + content + "</font>";
	}

	public static String imageTag(int resImg) {
		return "<img src='" + resImg + "'>";
	}

	public static String space() {
		return "&nbsp;";
	}

	/**
	 * The string doubles on each pass, giving 2^level spaces; level 3 gives 8 &nbsp;.
	 */
	public static String spaces(int level) {
		String result = "&nbsp;";
		for (int index = 0; index < level; index++) {
			result += result;
		}
		return result;
	}

	public static Html.ImageGetter imageGetter(final Context context, final int left, final int top,
											   final int right, final int bottom) {
		return new Html.ImageGetter() {

			@Override
			public Drawable getDrawable(String source) {
				// source 為 imageTag() 寫入的資源 id
				int id = Integer.parseInt(source);

				Drawable d;
				// The theme-aware getDrawable overload exists only from API 21, so older devices
				// use the one-argument form.
				if (Build.VERSION.SDK_INT >= 21)
					d = context.getResources().getDrawable(id, context.getTheme());
				else
					d = context.getResources().getDrawable(id);

				// Every image gets the same bounds rectangle, whatever its own size.
				d.setBounds(left, top, right, bottom);

				return d;
			}
		};
	}
}
