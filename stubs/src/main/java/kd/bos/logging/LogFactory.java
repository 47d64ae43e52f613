// Stand-in for the platform type: hands out loggers that write errors to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log() {
            // Both info methods drop every message in this stub, unlike the platform logger, which
            // records info output.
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
                StringBuilder sb = new StringBuilder(type.getSimpleName()).append(": ");
                int from = 0;
                int used = 0;
                for (int at = format.indexOf("{}"); at >= 0 && used < args.length; at = format.indexOf("{}", from)) {
                    sb.append(format, from, at).append(args[used++]);
                    from = at + 2;
                }
                sb.append(format.substring(from));
                if (used < args.length && args[args.length - 1] instanceof Throwable) {
                    sb.append(' ').append(args[args.length - 1]);
                }
                System.err.println(sb);
            }

            @Override
            public void error(Throwable t) {
                System.err.println(type.getSimpleName() + ": " + t);
            }
        };
    }
}
