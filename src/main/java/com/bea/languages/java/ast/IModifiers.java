/*
 * Modifier set node offering one boolean query per modifier, including isPackage, and
 * getModifierBits as an integer form.
 */
package com.bea.languages.java.ast;

public interface IModifiers extends IJavaAstNode {
    boolean isPublic();

    boolean isProtected();

    boolean isPrivate();

    boolean isPackage();

    boolean isNative();

    boolean isStrictFP();

    boolean isVolatile();

    boolean isTransient();

    boolean isStatic();

    boolean isSynchronized();

    boolean isAbstract();

    boolean isFinal();

    int getModifierBits();
}
