/*
 * Field access through super, a class name or an expression, together with the field's name.
 */
package com.bea.languages.java.ast;

public interface IFieldAccess extends IExpression {
    boolean isSuper();

    IName getClassName();

    IExpression getClassExpression();

    String getFieldName();

    IName getFieldNameNode();
}
