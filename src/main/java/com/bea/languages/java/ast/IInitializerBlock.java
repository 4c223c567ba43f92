/*
 * Initializer block inside a class body, static or instance, wrapping one block.
 */
package com.bea.languages.java.ast;

public interface IInitializerBlock extends IClassBodyDeclaration {
    boolean isStatic();

    IBlock getBody();
}
