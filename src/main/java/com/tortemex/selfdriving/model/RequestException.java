/*
 * Checked exception that carries only a message, with no cause attached.
 */
package com.tortemex.selfdriving.model;

public class RequestException extends Exception {

    private static final long serialVersionUID = 1L;

    public RequestException(String message) {
        super(message);
    }
}
