/*
 * Holds a declaration's modifier keywords as a bit set with one bit per keyword, and answers each
 * keyword test by masking that set. merge folds one modifier node into another, reporting
 * duplicates and conflicting combinations to the Ast instead of adding them. The mask constants
 * combine the single-keyword bits into groups; merge itself relies only on IMPL_MASK and
 * ACCESS_MASK.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IModifiers;

import java.util.Collections;
import java.util.List;

import javelin.Ast;

public final class Modifiers extends JavaNode implements IModifiers
{
    public Modifiers ( int mods )
    {
        _mods = mods;
    }


    public int getNodeType ( )
    {
        return 7;
    }


    public boolean isPublic ( )
    {
        return (_mods & PUBLIC) != 0;
    }


    public boolean isProtected ( )
    {
        return (_mods & PROTECTED) != 0;
    }


    public boolean isPrivate ( )
    {
        return (_mods & PRIVATE) != 0;
    }


    /**
     * Package access is reported when none of the three access bits is set, so a fresh
     * Modifiers(0) counts as package access.
     */
    public boolean isPackage ( )
    {
        return !isPublic() && !isProtected() && !isPrivate();
    }


    public boolean isAbstract ( )
    {
        return (_mods & ABSTRACT) != 0;
    }


    public boolean isFinal ( )
    {
        return (_mods & FINAL) != 0;
    }


    public boolean isNative ( )
    {
        return (_mods & NATIVE) != 0;
    }


    public boolean isStatic ( )
    {
        return (_mods & STATIC) != 0;
    }


    public boolean isStrictFP ( )
    {
        return (_mods & STRICTFP) != 0;
    }


    public boolean isSynchronized ( )
    {
        return (_mods & SYNCHRONIZED) != 0;
    }


    public boolean isTransient ( )
    {
        return (_mods & TRANSIENT) != 0;
    }


    public boolean isVolatile ( )
    {
        return (_mods & VOLATILE) != 0;
    }


    public int getModifierBits ( )
    {
        return _mods;
    }


    /**
     * Mutates and returns mods. At most one diagnostic is reported, attached to mod, and the
     * checks run in order: shared bit, then abstract/final clash, then access clash; only when all
     * pass are the bits ORed in. For example, mods = PUBLIC|STATIC (9) and mod = PRIVATE (4) share
     * no bit and neither has abstract or final, but both carry access bits, so an access conflict
     * is reported and mods stays 9.
     */
    public static Modifiers merge ( Modifiers mods, Modifiers mod, Ast ast )
    {
        if ((mods._mods & mod._mods) != 0)
        {
            ast.addDiagnostic(mod, "java.modifier.duplicate");
        }
        else if ((mod._mods & IMPL_MASK) != 0 && (mods._mods & IMPL_MASK) != 0)
        {
            ast.addDiagnostic(mod, "java.modifier.conflict.abstract-final");
        }
        else if ((mod._mods & ACCESS_MASK) != 0 && (mods._mods & ACCESS_MASK) != 0)
        {
            ast.addDiagnostic(mod, "java.modifier.conflict.access");
        }
        else
        {
            mods._mods |= mod._mods;
        }

        return mods;
    }

    // Individual (non-composite) modifiers
    public static final int PUBLIC       = 1 << 0;
    public static final int PROTECTED    = 1 << 1;
    public static final int PRIVATE      = 1 << 2;
    public static final int STATIC       = 1 << 3;
    public static final int ABSTRACT     = 1 << 4;
    public static final int FINAL        = 1 << 5;
    public static final int NATIVE       = 1 << 6;
    public static final int SYNCHRONIZED = 1 << 7;
    public static final int TRANSIENT    = 1 << 8;
    public static final int VOLATILE     = 1 << 9;
    public static final int STRICTFP     = 1 << 10;

    // Composite modifiers
    public static final int IMPL_MASK    = ABSTRACT | FINAL;
    /**
     * ACCESS_MASK is PUBLIC | PROTECTED | PRIVATE, value 7; IMPL_MASK above is ABSTRACT | FINAL,
     * value 48.
     */
    public static final int ACCESS_MASK  = PUBLIC | PROTECTED | PRIVATE;

    // Misc
    public static final int FIELD_MASK          = ABSTRACT | NATIVE | SYNCHRONIZED | STRICTFP;
    public static final int FIELD_VOLATILE_MASK = FINAL;

    public static final int CONSTRUCTOR_MASK = STATIC | ABSTRACT | FINAL | NATIVE | SYNCHRONIZED | TRANSIENT | VOLATILE | STRICTFP;

    public static final int METHOD_MASK          = TRANSIENT | VOLATILE;
    public static final int METHOD_ABSTRACT_MASK = PRIVATE | STATIC | NATIVE | SYNCHRONIZED | STRICTFP;
    public static final int METHOD_NATIVE_MASK   = STRICTFP;

    public static final int CLASS_MASK     = NATIVE | SYNCHRONIZED | TRANSIENT | VOLATILE;
    /**
     * ENUM_MASK and INTERFACE_MASK extend CLASS_MASK, adding ABSTRACT and FINAL for enums and
     * FINAL alone for interfaces.
     */
    public static final int ENUM_MASK      = CLASS_MASK | ABSTRACT | FINAL;
    public static final int INTERFACE_MASK = CLASS_MASK | FINAL;

    public static final int INTERFACE_ACCESS_MASK = PROTECTED | PRIVATE;
    public static final int ENUM_ACCESS_MASK      = PUBLIC | PROTECTED;

    public static final int INTERFACE_METHOD_MASK = STATIC | FINAL | NATIVE | SYNCHRONIZED | TRANSIENT | VOLATILE | STRICTFP;
    public static final int INTERFACE_FIELD_MASK  = ABSTRACT | NATIVE | SYNCHRONIZED | TRANSIENT | VOLATILE | STRICTFP;


    /**
     * A leaf with no children; all of its content lives in the bit set.
     */
    public boolean isLeaf ( )
    {
        return true;
    }


    public List<IAstNode> getChildren ( )
    {
        return Collections.<IAstNode>emptyList();
    }


    private int   _mods;
}
