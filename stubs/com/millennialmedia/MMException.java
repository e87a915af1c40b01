/*
 * Stand-in for Millennial Media's MMException, which no registry here serves. Left out of the jar.
 */
package com.millennialmedia;

public class MMException extends Exception {

    public MMException(String message) {
        super(message);
    }
}
