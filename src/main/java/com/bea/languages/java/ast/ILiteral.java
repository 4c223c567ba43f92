/*
 * Literal expression whose value is kept as a string and tagged by a type code.
 */
package com.bea.languages.java.ast;

public interface ILiteral extends IExpression {
    /**
     * Type codes are sparse and not declared in numeric order, so test getTypeCode by equality
     * rather than by range.
     */
    public static final int INT = 4;

    public static final int FLOAT = 6;

    public static final int BOOLEAN = 8;

    public static final int CHAR = 2;

    public static final int STRING = 11;

    public static final int NULL = 12;

    int getTypeCode();

    String getValue();
}
