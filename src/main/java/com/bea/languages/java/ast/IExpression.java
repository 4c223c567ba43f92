/*
 * Base for all expressions; extending IAnnotationMemberValue lets any expression serve as an
 * annotation value.
 */
package com.bea.languages.java.ast;

public interface IExpression extends IAnnotationMemberValue {
}
