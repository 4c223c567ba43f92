/*
 * Array creation expression: the element type, one expression per sized dimension, a count of
 * extra dimensions, and an initializer.
 */
package com.bea.languages.java.ast;

import java.util.List;

public interface IArrayCreationExpression extends IExpression {
    IType getType();

    List<? extends IExpression> getDimensionExpressions();

    int getExtraDimensions();

    IArrayInitializer getInitializer();
}
