package com.elvania.imenu4u.pos.commonapp.common.exception;

/** A failure whose message is meant for the user or the calling device. */
public class ApplicationException extends Exception {
    public ApplicationException(String message) {
        super(message);
    }
}
