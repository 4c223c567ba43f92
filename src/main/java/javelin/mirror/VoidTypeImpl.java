/*
 * Provides one shared mirror for the void type. The private constructor only checks that it is
 * given the void class, visitors are sent to visitVoidType, and getType always reports the type
 * system's void class.
 */
package javelin.mirror;

import com.sun.mirror.type.VoidType;
import com.sun.mirror.util.TypeVisitor;

import javelin.java.typesystem.IClass;

public class VoidTypeImpl extends MirrorImpl implements VoidType {
    public static final VoidTypeImpl VOID_TYPE = new VoidTypeImpl(
        IClass.Types.VOID);

    private VoidTypeImpl(IClass type) {
        assert type.isVoidType();
    }

    @Override
    public int getInstanceType() {
        return 8;
    }

    @Override
    public void accept(TypeVisitor v) {
        v.visitVoidType(this);
    }
    
    public String toString() {
        return "void";
    }

    public IClass getType() {
        return IClass.Types.VOID;
    }
}
