package com.bea.languages.java.ast;

public interface IType extends IJavaAstNode {
    /**
     * 0 void, 1 byte, 2 char, 3 short, 4 int, 5 long, 6 float, 7 double, 8 boolean,
     * 9 IClassOrInterfaceType, 10 IArrayType, 11 IWildcard.
     */
    int getTypeCode();
}
