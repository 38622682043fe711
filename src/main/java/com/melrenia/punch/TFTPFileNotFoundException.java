package com.melrenia.punch;

/**
 * Checked exception, so callers must catch or declare it. It carries a message and an optional
 * cause.
 */
public class TFTPFileNotFoundException extends Exception {
    /**
     *  생성자
     * message 를 상위 Exception 생성자에 넘겨 처리한다.
     */
    public TFTPFileNotFoundException(String message) {
        super(message);
    }

    /**
     * 생성자
     * @param message
     * @param throwable
     * message 와 throwable 를 상위 Exception 생성자에 넘겨 처리한다.
     */
    public TFTPFileNotFoundException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
