package javelin.mirror;

import com.bea.languages.java.ast.IFieldDeclaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.util.DeclarationVisitor;
import com.sun.mirror.util.SourcePosition;

import javelin.EnvironmentBuilder;
import javelin.java.IJavaLocator;
import javelin.java.typesystem.DeclaredEntity;
import javelin.java.typesystem.IConstant;
import javelin.java.typesystem.IField;

public class FieldDeclarationImpl extends MemberDeclarationImpl
implements FieldDeclaration {

    public FieldDeclarationImpl(IField field, EnvironmentBuilder toolEnv) {
        super(toolEnv, field);
        assert ((DeclaredEntity)field).isResolvedAnnotations()
            : "method " + field.getID() + " is not resolved through annotation.";
    }

    public int getInstanceType() {
        return 12;
    }

    public void accept(DeclarationVisitor visitor) {
        visitor.visitFieldDeclaration(this);
    }

    /**
     * Null for a field without a constant. Otherwise the value as held by the type system.
     */
    public Object getConstantValue() {
        IConstant constant = ((IField)_entity).getConstant();
        if (constant == null)
            return null;
        return constant.getValue();
    }

    /**
     * The value as a source expression: a String constant a"b gives "a\"b", a char 'x', a long
     * 3L and a float 1.5f.
     */
    public String getConstantExpression() {
        Object constant = getConstantValue();
        if (constant == null)
            return null;
        if (constant instanceof String)
            return quote(constant.toString(), '"');
        if (constant instanceof Character)
            return quote(constant.toString(), '\'');
        if (constant instanceof Long)
            return constant + "L";
        if (constant instanceof Float)
            return constant + "f";
        return constant.toString();
    }

    /**
     * The text between quote characters q, with q, the backslash and the control characters
     * escaped, and every character outside printable ASCII as a unicode escape.
     */
    private static String quote(String text, char q) {
        StringBuilder buf = new StringBuilder().append(q);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int escape = "\b\t\n\f\r".indexOf(c);
            if (escape >= 0)
                buf.append('\\').append("btnfr".charAt(escape));
            else if (c == q || c == '\\')
                buf.append('\\').append(c);
            else if (c < ' ' || c > '~')
                buf.append(String.format("\\u%04x", (int) c));
            else
                buf.append(c);
        }
        return buf.append(q).toString();
    }

    public SourcePosition getPosition() {
        return getPosition(((IField)_entity).getOuterType(), _entity, _toolEnv);
    }

    public TypeMirror getType() {
        return Utilities.createMirrorType(((IField)_entity).getType(), _toolEnv);
    }

    /**
     * Source text of the declared type from the AST, so it is written as in the source; without a
     * locator, the resolved type's name. Null without an AST node. getType instead wraps the
     * type-system type.
     */
    public String getTypeName () {
        IJavaLocator locator = getLocator(); 
        if (locator == null) {
            return ((IField)_entity).getType().getDisplayName();
        }
        Object node = locator.getAstNode(_entity);
        // An enum constant's node is no field declaration: it has no type text.
        IFieldDeclaration decl = node instanceof IFieldDeclaration ? (IFieldDeclaration) node : null;

        if (decl == null) { 
            return null;
        }
        
        return decl.getType().toString();
    }
    
    public IField getField() {
        return ((IField)_entity);
    }

    /**
     * Gives the field ID only, with no type or modifiers.
     */
    public String toString() {
        return getField().getID();
    }
}
