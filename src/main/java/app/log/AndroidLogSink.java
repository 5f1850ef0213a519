package app.log;

import android.util.Log;

public class AndroidLogSink implements LogSink {

	// integer representing the log levels in Android.
	@Override
	public void emit(int priority, String tag, String line) {
		// A null line throws NullPointerException; a null tag is replaced, not rejected.
		LogUtils.requireNonNull(line);
		if (null == tag) {
			tag = "NO_TAG";
		}
		Log.println(priority, tag, line);
	}
}
