package com.netease.nrtc.base;

/**
 * 对输入参数做检查
 */
public final class Preconditions {

    /**
     * 检查条件
     *
     * @param e 达到条件
     */
    public static void assertTrue(boolean e) {
        if (!e) {
            // Throws AssertionError, which is an Error, so catch (Exception) blocks do not catch
            // it.
            throw new AssertionError("Expected condition to be true");
        }
    }

    /**
     * Logs success at info level or failure at error level, then returns the result unchanged.
     * This lets it wrap a boolean call inline.
     */
    public static boolean traceCall(boolean result, String module, String funcName) {
        if (result) {
            Trace.info(module, "call method [" + funcName + "] succeed.");
        } else {
            Trace.error(module, "call method [" + funcName + "] failed.");
        }
        return result;
    }

    /**
     * The other names callers give traceCall.
     */
    public static boolean checkSuccess(boolean result, String module, String funcName) {
        return traceCall(result, module, funcName);
    }

    public static boolean checkResult(boolean result, String module, String funcName) {
        return traceCall(result, module, funcName);
    }

    /**
     * Ensures the truth of an expression involving one or more parameters to the calling method.
     *
     * @param expr a boolean expression
     * @throws IllegalArgumentException if {@code expr} is false
     */
    public static void checkArgument(boolean expr) {
        if (!expr) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkArgument(boolean expr, Object messageTemplate) {
        if (!expr) {
            // The template is not formatted. It is passed through String.valueOf, so a null
            // template gives the message "null".
            throw new IllegalArgumentException(String.valueOf(messageTemplate));
        }
    }

    /**
     * Ensures that an object reference passed as a parameter to the calling method is not null.
     *
     * @param ref an object reference
     * @return the non-null reference that was validated
     * @throws NullPointerException if {@code ref} is null
     */
    public static <T> T checkNotNull(T ref) {
        if (ref == null) {
            throw new NullPointerException();
        }
        // Returns the argument so the check can be used inline in an assignment.
        return ref;
    }

    public static <T> T checkNotNull(T ref, Object messageTemplate) {
        if (ref == null) {
            throw new NullPointerException(String.valueOf(messageTemplate));
        }
        return ref;
    }
}
