/*
 * Logs an exception at error level with the tag and the exception message in front, passing the
 * exception so its stack trace is kept.
 */
package kd.fi.cal.common.helper;

import kd.bos.logging.Log;

/**
 * 错误日志：带标签记录异常。
 */
public class WriteLogHelper {

    public static void writeErrorLog(Log logger, String tag, Throwable ex) {
        logger.error(tag + ": " + ex.getMessage(), ex);
    }
}
