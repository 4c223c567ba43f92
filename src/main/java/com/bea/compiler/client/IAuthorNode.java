package com.bea.compiler.client;

import com.bea.compiler.IAstNode;
import com.bea.wlw.lang.StructureCode;

import java.util.List;
import java.util.Map;

/**
 * Interface of components able to be put into the structure.
 *
 *
 */
public interface IAuthorNode {
    /**
     * Key named after this interface, so it cannot collide with structure codes that other classes
     * create.
     */
    static final StructureCode INDEX = new StructureCode(IAuthorNode.class.getName()+".INDEX");

    public StructureCode getTypeCode();

    /** the property source values */
    public Map getPropertySourceValues();
    /** the property compiler values (null if not applicable) */
    public Map getPropertyCompilerValues();

    /** the source value of the property, or null */
    public Object getPropertySourceValue(StructureCode code);
    /** the compiler value of the property, or null */
    public Object getPropertyCompilerValue(StructureCode code);

    /**
     * The child list is untyped, so callers cast the elements themselves.
     */
    public List getChildren();

    /**
    * Get the AST node associated with this IAuthorNode.   A null
    * return value indicates that this IAuthorNode has no correspond
    * AST node.
    */
    public IAstNode getCookie();
}
