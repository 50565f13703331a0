/*
 * A checked exception that carries only a message.
 */
package com.velnenor.miscta;

/**
 * Stand-in for the trim-area library's error: thrown when a unit can't be read.
 */
public class MiscTaException extends Exception {
    public MiscTaException(String message) {
        super(message);
    }
}
