/*
 * Wraps a type-system wildcard as a mirror WildcardType and keeps the environment needed to build
 * mirrors for its bound. Bound queries ask the wildcard which side its single bound is on, then
 * turn that bound into a mirror with Utilities.createMirrorType and cast the result to
 * ReferenceType. Equality, hash code and display text all come from the wrapped wildcard, so two
 * wrappers of equal wildcards compare equal and hash alike.
 */
package javelin.mirror;

import com.sun.mirror.type.ReferenceType;
import com.sun.mirror.type.WildcardType;
import com.sun.mirror.util.TypeVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javelin.EnvironmentBuilder;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IWildcardType;

public class WildcardTypeImpl extends MirrorImpl implements WildcardType {
    final IWildcardType _wildcard;
    final EnvironmentBuilder _toolEnv;

    WildcardTypeImpl(IWildcardType wildcard, EnvironmentBuilder toolEnv) {
        _wildcard = wildcard;
        _toolEnv = toolEnv;
    }

    @Override
    public int getInstanceType() {
        return 5;
    }

    @Override
    public void accept(TypeVisitor v) {
        v.visitWildcardType(this);
    }

    @Override
    public Collection<ReferenceType> getLowerBounds() {
        IWildcardType wildcard = getWildcardType();
        if (wildcard.hasLowerBound()) {
            List<ReferenceType> bound = new ArrayList<ReferenceType>(1);
            IClass lowerBound = wildcard.getBound();
            ReferenceType refType = (ReferenceType) Utilities.createMirrorType(lowerBound,
                          _toolEnv);
            bound.add(refType);
            return bound;
        }
        return new ArrayList<ReferenceType>(0);
    }

    @Override
    public Collection<ReferenceType> getUpperBounds() {
        IWildcardType wildcard = getWildcardType();
        if (wildcard.hasUpperBound()) {
            List<ReferenceType> bound = new ArrayList<ReferenceType>(1);
            IClass upperBound = wildcard.getBound();
            ReferenceType refType = (ReferenceType) Utilities.createMirrorType(upperBound,
                          _toolEnv);
            bound.add(refType);
            return bound;
        }
        return new ArrayList<ReferenceType>(0);
    }

    public IWildcardType getWildcardType() {return _wildcard;}

    @Override
    public boolean equals(Object obj) {
        // Only another WildcardTypeImpl can be equal, and the comparison uses the wrapped
        // wildcards. This matches hashCode, which also hashes the wrapped wildcard.
        if (obj instanceof WildcardTypeImpl) {
            return _wildcard.equals(((WildcardTypeImpl)obj).getWildcardType());
        }
        return false;
    }

    @Override
    public String toString() {
        return _wildcard.getDisplayName();
    }

    @Override
    public int hashCode() {
        return _wildcard.hashCode();
    }
}
