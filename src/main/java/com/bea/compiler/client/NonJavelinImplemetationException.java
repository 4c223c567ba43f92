/*
 * Unchecked exception that carries only a message and holds no other state.
 */
package com.bea.compiler.client;

public class NonJavelinImplemetationException extends RuntimeException {
    public NonJavelinImplemetationException(String message) {
        super(message);
    }
}
