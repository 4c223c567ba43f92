/*
 * Array of annotation member values whose elements are typed only as IAstNode.
 */
package com.bea.languages.java.ast;

import com.bea.compiler.IAstNode;

import java.util.List;

public interface IMemberValueArrayInitializer extends IAnnotationMemberValue {
    List<? extends IAstNode> getMemberValues();
}
