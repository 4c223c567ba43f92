/*
 * Checked exception carrying only a message; CodeHelper.refactor declares it.
 */
package com.bea.compiler;

public class InvalidRefactorException extends Exception {
	public InvalidRefactorException(String s) {
		super(s);
	}
}
