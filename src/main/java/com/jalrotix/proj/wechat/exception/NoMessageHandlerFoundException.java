/*
 * Checked exception whose only content is a message, for when no message handler is found.
 */
package com.jalrotix.proj.wechat.exception;

/**
 * 没有找到消息处理器异常
 */
public class NoMessageHandlerFoundException extends Exception {

    public NoMessageHandlerFoundException(String message) {
        super(message);
    }

}
