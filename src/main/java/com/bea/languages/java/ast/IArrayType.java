/*
 * Array type built from an element type plus a dimension count.
 */
package com.bea.languages.java.ast;

public interface IArrayType extends IType {
    IType getElementType();

    int getDimension();
}
