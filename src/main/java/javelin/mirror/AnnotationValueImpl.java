/*
 * Wraps one annotation member value for the mirror API, keeping the raw type-system value together
 * with the AST node and file it came from so that positions can be reported. getValue strips an
 * IAnnotationValue layer and hands the result to createWrapper. createWrapper turns a list into
 * one AnnotationValueImpl per element, a nested annotation value into a new wrapper, and anything
 * else into whatever Utilities.createWrapper gives. Equality, hashing and the text form all come
 * from the raw value.
 */
package javelin.mirror;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IMemberValueArrayInitializer;
import com.bea.wlw.filesystem.IFile;
import com.sun.mirror.declaration.AnnotationValue;
import com.sun.mirror.util.SourcePosition;

import java.util.ArrayList;
import java.util.List;

import javelin.EnvironmentBuilder;
import javelin.java.IJavaLocator;
import javelin.java.typesystem.AnnotationImpl;
import javelin.java.typesystem.IAnnotationValue;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.ITypeInfo;

public class AnnotationValueImpl extends MirrorImpl implements 
    AnnotationValue {
    
    /**
     * Raw value as given: an IAnnotationValue, a List of element values, or a plain value;
     * getValue and format both look through an IAnnotationValue layer to what it holds.
     */
    private final Object          _value;
    /**
     * Node whose offsets getPosition reports. It may be null, and for an array value it may be a
     * member value array initializer whose children createWrapper pairs with the list elements.
     */
    private final IAstNode        _valueAstNode;
    /**
     * May be null, in which case getPosition returns null.
     */
    private final IFile           _ifile;
    private final EnvironmentBuilder _toolEnv;

    public AnnotationValueImpl(Object value, IAstNode valueAstNode, IFile ifile, 
        EnvironmentBuilder toolEnv) { 
        _value = value;
        _valueAstNode = valueAstNode;
        _ifile = ifile;
        _toolEnv = toolEnv;
    }
    
    public int getInstanceType() {
        return 16;
    }
    
    public Object getValue() {
        if (_value instanceof IAnnotationValue) { 
            return createWrapper(((IAnnotationValue)_value).getValue());
        } else {
            return createWrapper(_value);
        }
    }

    /**
     * Each list element gets its own wrapper with the same file and environment, so an element can
     * later answer getValue and getPosition on its own.
     */
    public Object createWrapper(Object value) {
        if (value instanceof List) { 
            List listOfValues = (List) value;
            List memberValue = null;
            int numberMemberValues = -1;
            // 106: member value array initializer node
            if (_valueAstNode != null && 
                _valueAstNode.getNodeType() == 106) {
                // Only read when the node has the array initializer kind, so this cast holds.
                memberValue = ((IMemberValueArrayInitializer)_valueAstNode).getMemberValues();
                numberMemberValues = memberValue.size();
            }
            int size = listOfValues.size();
            List<AnnotationValueImpl> wrappers = new ArrayList<AnnotationValueImpl>(size);
            // Example: for @A({x, y, z}) the initializer has 3 member nodes and the list has 3
            // values, so element i gets member node i; with any count mismatch every element
            // shares _valueAstNode.
            for (int i=0; i < size; i++) { 
                IAstNode iValueNode;
                // Use the per-element AST node only when the member nodes match the values
                // one to one; otherwise (e.g. a single value without braces) fall back to
                // the node of the whole value.
                
                if (memberValue != null && numberMemberValues == size) { 
                    iValueNode = (IAstNode) memberValue.get(i);
                } else { 
                    iValueNode = _valueAstNode;
                } 
                AnnotationValueImpl annoValue = new AnnotationValueImpl(listOfValues.get(i), iValueNode,
                    _ifile, _toolEnv);
                wrappers.add(annoValue);
            }
            return wrappers;
        } else if (value instanceof IAnnotationValue) {
            // The raw IAnnotationValue becomes the new wrapper's value, and that wrapper's own
            // getValue unwraps it later.
            return new AnnotationValueImpl((IAnnotationValue)value, _valueAstNode, _ifile, _toolEnv);
        } else {
            return Utilities.createWrapper(value, _toolEnv);
        }
    }
    
    public Object getJavelinObj() {
        return _value;
    }
    
    public String toString() {
        return format(_value);
    }
    
    /**
     * Renders a list as braces around comma-separated elements, each formatted recursively: a list
     * of fields X and Y gives "{ X, Y }", and an empty list gives "{  }". Types use their display
     * names, fields their IDs, and annotations their toString(0) form.
     */
    private String format(Object value) {
        if (value instanceof List) {
            List list = (List)value;
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append("{ ");
            int size = list.size();
            for (int i=0; i < size; i++) {
                if (i > 0)
                    strBuilder.append(", ");
                
                strBuilder.append(format(list.get(i)));
            }
            strBuilder.append(" }");
            return strBuilder.toString();
        } else if (value instanceof IAnnotationValue) {
            return format(((IAnnotationValue)value).getValue());
        } else if (value instanceof ITypeInfo) {
            return (((ITypeInfo)value).getDisplayName());
        } else if (value instanceof IField) { 
            return (((IField)value).getID());
        } else if (value instanceof AnnotationImpl) { 
            return (((AnnotationImpl)value).toString(0));
        } else {
            return value.toString();
        }
    }
    
    /**
     * Two wrappers are equal when their raw values are equal, whatever their AST nodes or files,
     * which matches hashCode using the raw value alone.
     */
    public boolean equals(Object other) { 
        if (!(other instanceof AnnotationValueImpl)) { 
            return false;
        }
        
        return (((AnnotationValueImpl)other)._value).equals(_value);
    }
    
    public int hashCode() { 
        return _value.hashCode();
    }

    public SourcePosition getPosition() {
        if (_ifile == null) { 
            return null;
        }

        // A full source range needs both the value's node and a locator whose AST supplies the
        // line table; otherwise the position names only the file.
        IJavaLocator locator = Utilities.getLocator(_toolEnv);
        if (_valueAstNode != null && locator != null) { 
            return new SourcePositionImpl(_valueAstNode.getStartingOffset(), 
                _valueAstNode.getEndingOffset(), 
                locator.getAst().getTokenStream().getAbsoluteLineInfo(),
                _ifile.getFile());
        } else { 
            return new SourcePositionImpl(_ifile.getFile());
        }
    }
}
