/*
 * Name segment holding one ID string and a link to the next IName, so names form chains.
 */
package com.bea.languages.java.ast;

public interface IName extends IGenerifiable {
    String getID();

    IName getNext();
}
