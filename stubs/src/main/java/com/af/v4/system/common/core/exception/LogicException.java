// Stand-in for the host application's logic exception, which is not served.
package com.af.v4.system.common.core.exception;

/**
 * 业务逻辑异常，带有 logic 的调用栈
 */
public class LogicException extends RuntimeException {

    private final String stack;

    public LogicException(String message, String stack) {
        super(message);
        this.stack = stack;
    }

    public String getStack() {
        return stack;
    }
}
