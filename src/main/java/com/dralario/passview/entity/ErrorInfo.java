/*
 * Type and message are set once in the constructor and have no setters; Serializable lets the
 * object travel as an Intent extra.
 */
package com.dralario.passview.entity;

import java.io.Serializable;

/**
 * Error sent with the qrCodeAction broadcast. Type 1 means the version is too low, type 2 is a
 * plain error message.
 */
public class ErrorInfo implements Serializable {
    private int type;
    private String message;

    public ErrorInfo(int type, String message) {
        this.type = type;
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
