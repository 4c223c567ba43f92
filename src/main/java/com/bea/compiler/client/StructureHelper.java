package com.bea.compiler.client;

import com.bea.compiler.IAstNode;
import com.bea.wlw.lang.StructureCode;

/**
 * Source of default structure semantics.
 * <p> The source ranges for IStructureNodes are computed
 * based on the cookie and additional information can be provided by
 * a language using the getExtraInfo method. 
 *
 * Creation and update are left to subclasses.
 * 
 *
 */
public abstract class StructureHelper {
    
    /**
     * Immutable pair of source offsets, taken from a node's starting and ending offsets.
     */
    public static class Range
    {
        public Range(int start, int end) {
            this.start = start;
            this.end = end;
        }
        public final int start;
        public final int end;
    }

    public static class EditInfo {
        /**
         * Both markers hold identical field values, so callers must tell them apart by reference,
         * not by their fields.
         */
        public static final EditInfo CREATE_FILE = new EditInfo(-1, null, -1);
        public static final EditInfo DELETE_FILE = new EditInfo( -1, null, -1);

        /**
         * offset, insertText and deleteSize together describe one source edit. The markers use -1
         * and null to mean no position.
         */
        public EditInfo(int offset, String insertText, int deleteSize) {
            _insertText = insertText;
            _offset = offset;
            _deleteSize = deleteSize;
        }

        public final int _offset;
        public final String _insertText;
        public final int _deleteSize;
    }


    /** 
     * return an array of ranges containing the node. 
     * Can return null.  The default implementation calls
     * the getRange method based on the cookie
     */
    public Range[] getRangeInSource(IStructureNode n) {
        IAstNode cookie = n.getCookie();
        // The assertion runs only when assertions are enabled. Without it, a null cookie makes
        // getRange return null.
        assert cookie != null: n.getTypeCode()+" cookie is null ";
        return getRange(cookie);
    }
    
   /** 
     * return an array of ranges containing the node property. 
     * Can return null.
     */
    public abstract Range[] getRangeInSource(IStructureNode n, StructureCode code);
    
    /** return the source value of the node property */
    public abstract Object getSourceValue(IStructureNode node, StructureCode code);
    
    /** 
     * Create the structure rooted at root.
     * Property values should not be added a to 
     * IStructureNode or its children.  However,
     * the CHILDREN property should be added
     * if there are any children assocaited with the node.
     * 
     */
    public abstract IStructureNode createStructure( IStructureBuilder builder);

    /**
     * Add a new child to parent before beforeChild
     * @param parent can be null
     * @param beforeChild can be null
     * @param flags
     * @param newChildText text of the new child
     */
    public abstract EditInfo addChild(IStructureNode parent, IAuthorNode beforeChild, int flags, String newChildText);

    /**
     * Remove child from its parent.
     */
    public abstract EditInfo removeChild(IAuthorNode child);
    
    /** 
     * Replace a node with another node.
     * @param oldNode
     * @param newNode
     */
    public abstract EditInfo replaceNode(IStructureNode oldNode, IAuthorNode newNode);

    /**
     * Set a property.  The value may be a string or null.
     */
    public abstract EditInfo replaceProperty(IAuthorNode parent, StructureCode code, Object value);

    
    /** 
     * Language specific entry point for additional structure information.
     * The default implementation returns null.
     */
    public Object getExtraInfo(int entryPoint, Object[] args) {
        // Null means the language offers no extra information for this entry point.
        return null;
    }
    
    /**
     * Given an ast, calculate the range in the source represented
     * by the node.
     */
    protected Range[] getRange(IAstNode cookie) {
        // A node without a cookie has no range, so callers must handle a null array.
        if (cookie == null) return null;
        Range range = new Range(cookie.getStartingOffset(), cookie.getEndingOffset());
        return new Range[] { range};
    }    
}
