/*
 * Null, text and stack-trace helpers shared by the logging classes.
 */
package app.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.Objects;

final class LogUtils {

	static <T> T requireNonNull(T object)  {
		return Objects.requireNonNull(object);
	}

	/**
	 * True when both are the same reference, including both null; otherwise lengths must match,
	 * then String equals or a char-by-char loop decides.
	 */
	static boolean contentEquals(CharSequence charSequence1,
			CharSequence charSequence2) {
		if (charSequence1 == charSequence2) {
			return true;
		} else if (charSequence1 == null || charSequence2 == null) {
			return false;
		}

		int length;
		if ((length = charSequence1.length()) == charSequence2.length()) {
			if (charSequence1 instanceof String && charSequence2 instanceof String)
				return charSequence1.equals(charSequence2);
			else {
				for (int i = 0; i < length; i++) {
					if (charSequence1.charAt(i) != charSequence2.charAt(i)){
						return false;
					}
				}
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Returns an empty string for null or when any throwable in the cause chain is an
	 * UnknownHostException; otherwise the full printed trace.
	 */
	static String getStackTraceString(Throwable tr) {
		if (tr == null) {
			return "";
		}

		Throwable t = tr;
		while (t != null) {
			if (t instanceof UnknownHostException) {
				return "";
			}
			t = t.getCause();
		}

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		tr.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	static boolean isEmpty(CharSequence url) {
		return url == null || url.length() == 0;
	}
}
