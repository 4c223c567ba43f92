/*
 * Annotation usage node that is itself a member value, so annotations can nest; it exposes its
 * type, its member-value pairs and a parameter count.
 */
package com.bea.languages.java.ast;

import com.bea.compiler.IAstNode;

import java.util.List;

public interface IAnnotationInstance extends IAnnotationMemberValue {
	List<? extends IAstNode> getMemberValuePairs();
	IClassOrInterfaceType getType();
	boolean hasParameters();
	int getNumParameters();
}
