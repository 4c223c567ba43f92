package com.bea.compiler.client;

import com.bea.compiler.IAstNode;
import com.bea.wlw.lang.StructureCode;

/**
 * The interface of immutable components in the structure.
 * 
 *
 */
public interface IStructureNode {
    /**
     * Code identifying which kind of structure node this is.
     */
    public StructureCode getTypeCode();
    /** The AST node associated with this IStructureNode */
    public IAstNode getCookie();
}
