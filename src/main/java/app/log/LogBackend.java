/*
 * Contract for the logging core: info and error messages, plus tree registration.
 */
package app.log;

public interface LogBackend {
	
	void info(String line, Object... args);
	
	void error(Throwable t, String line, Object... args);

    void plant(LogTree tree);
}
