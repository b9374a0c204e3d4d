/*
 * Checked exception raised when reply data can't be parsed; it carries only a message.
 */
package com.tortemex.selfdriving.model;

public class ParseDataException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseDataException(String message) {
        super(message);
    }
}
