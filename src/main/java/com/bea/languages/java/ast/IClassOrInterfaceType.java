/*
 * Named class or interface type, identified by its IName chain.
 */
package com.bea.languages.java.ast;

public interface IClassOrInterfaceType extends IType {
    IName getName();
}
