/*
 * Static JUnit helpers for checking OperationResult objects. They flatten the result's error and
 * validation messages into a list or into newline-joined text, and pass that text as the assertion
 * message so that a failing check shows why the operation was refused.
 */
package kd.fi.cal.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Assertions on operation results shared by the job tests.
 */
public final class OperationAsserts {

    private OperationAsserts() {
    }

    public static List<String> messageList(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    public static String messages(OperationResult result) {
        return String.join("\n", messageList(result));
    }

    public static void assertOk(OperationResult result) {
        assertTrue(result.isSuccess(), messages(result));
    }

    public static void assertRefused(OperationResult result, String message) {
        assertFalse(result.isSuccess());
        // The check looks for a substring of all messages joined with newlines, so the expected
        // text can be part of any one message.
        assertTrue(messages(result).contains(message), messages(result));
    }

    public static void assertAmount(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "1.0" matches 1.00, where equals would not.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }
}
