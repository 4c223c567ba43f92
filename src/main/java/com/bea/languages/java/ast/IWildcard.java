/*
 * Wildcard type argument with a bound, flagged as super or extends when hasBounds holds.
 */
package com.bea.languages.java.ast;

public interface IWildcard extends IType {
    boolean hasBounds();

    boolean isSuper();

    boolean isExtends();

    IClassOrInterfaceType getBound();
}
