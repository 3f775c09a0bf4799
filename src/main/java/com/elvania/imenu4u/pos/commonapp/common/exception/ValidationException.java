package com.elvania.imenu4u.pos.commonapp.common.exception;

/** A precondition of a request is not met (e.g. no Internet for a needed sync). */
public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
