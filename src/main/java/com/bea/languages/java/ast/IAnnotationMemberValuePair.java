/*
 * One name-and-value entry inside an annotation usage, pairing an IName with its member value.
 */
package com.bea.languages.java.ast;

public interface IAnnotationMemberValuePair extends IJavaAstNode {
    IAnnotationMemberValue getMemberValue();

    IName getName();
}
