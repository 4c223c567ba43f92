/*
 * Mirror-API view of an array type, backed by a type-system class that must report itself as an
 * array. The component type is built on demand through Utilities, and equality, hashing and the
 * text form all delegate to the wrapped class.
 */
package javelin.mirror;

import com.sun.mirror.type.ArrayType;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.util.TypeVisitor;

import javelin.EnvironmentBuilder;
import javelin.java.typesystem.IClass;

public class ArrayTypeImpl extends MirrorImpl implements ArrayType {

    final IClass        _arrayType;
    final EnvironmentBuilder _toolEnv;

    ArrayTypeImpl(IClass type, EnvironmentBuilder toolEnv) {
        // Checked only when assertions are enabled; otherwise any class is accepted.
        assert type.isArray() : "[type] not an array type ";
        _arrayType = type;
        _toolEnv = toolEnv;
    }

    public int getInstanceType() {
        return 6;
    }

    /**
     * A new mirror is created on each call from the element type.
     */
    public TypeMirror getComponentType() {
        return Utilities.createMirrorType(_arrayType.getElementType(), _toolEnv);
    }

    public void accept(TypeVisitor visitor) {
        visitor.visitArrayType(this);
    }

    public IClass getType() {
        return _arrayType;
    }

    public String toString() {
        return getType().getDisplayName();
    }
    
    public boolean equals(Object obj) {
        if (obj instanceof ArrayTypeImpl)
            return _arrayType.equals(((ArrayTypeImpl)obj)._arrayType);

        return false;
    }
    
    public int hashCode() {
        return _arrayType.hashCode();
    }
}
