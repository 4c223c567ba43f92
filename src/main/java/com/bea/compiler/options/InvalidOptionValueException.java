package com.bea.compiler.options;

/**
 * Thrown by IOption.setValue for a value the option does not take.
 */
public class InvalidOptionValueException extends Exception {
	public InvalidOptionValueException(String s) {
		super(s);
	}
}
