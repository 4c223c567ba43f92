package com.bea.compiler.client;

import com.bea.compiler.IAstNode;
import com.bea.wlw.lang.StructureCode;

/**
 * The builder interface an update or create.
 * 
 *
 */
public interface IStructureBuilder {
    /** create but do not add property values */
    IStructureNode createNode(StructureCode typeCode,  IAstNode cookie);
    /** set a property value on the node */
    void setProperty( IStructureNode node, StructureCode code, Object value);
    /** add a child to the parent node.  */
    void addChild( IStructureNode parent, IStructureNode child);
}
