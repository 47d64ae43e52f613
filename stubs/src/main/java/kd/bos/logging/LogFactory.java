// Stand-in for the platform type: hands out loggers that write errors to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message) {
            }

            @Override
            public void info(String format, Object... args) {
            }

            @Override
            public void error(String message, Throwable t) {
                System.err.println(type.getSimpleName() + ": " + message + " " + t);
            }

            @Override
            public void error(String format, Object... args) {
                System.err.println(type.getSimpleName() + ": " + format);
            }

            @Override
            public void error(Throwable t) {
                System.err.println(type.getSimpleName() + ": " + t);
            }
        };
    }
}
