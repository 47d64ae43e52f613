// Stand-in for the platform type: a logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String format, Object... args);

    void error(String message, Throwable t);

    void error(String format, Object... args);

    void error(Throwable t);
}
