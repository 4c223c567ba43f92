/*
 * Represents each of the eight primitive types as a shared constant mirror type wrapping a
 * typesystem IClass. The private constructor keeps these constants the only instances, so
 * Utilities.createMirrorType hands them out and any two references to the same primitive are the
 * same object. getKind and toString both read from the wrapped IClass.
 */
package javelin.mirror;

import com.sun.mirror.type.PrimitiveType;
import com.sun.mirror.util.TypeVisitor;

import javelin.java.typesystem.IClass;

public class PrimitiveTypeImpl extends MirrorImpl implements PrimitiveType {

	public static final PrimitiveTypeImpl PRIMITIVE_BOOLEAN = new PrimitiveTypeImpl(IClass.Types.BOOLEAN);
	public static final PrimitiveTypeImpl PRIMITIVE_BYTE = new PrimitiveTypeImpl(IClass.Types.BYTE);
	public static final PrimitiveTypeImpl PRIMITIVE_SHORT = new PrimitiveTypeImpl(IClass.Types.SHORT);
	public static final PrimitiveTypeImpl PRIMITIVE_INT = new PrimitiveTypeImpl(IClass.Types.INT);
	public static final PrimitiveTypeImpl PRIMITIVE_LONG = new PrimitiveTypeImpl(IClass.Types.LONG);
	public static final PrimitiveTypeImpl PRIMITIVE_CHAR = new PrimitiveTypeImpl(IClass.Types.CHAR);
	public static final PrimitiveTypeImpl PRIMITIVE_FLOAT = new PrimitiveTypeImpl(IClass.Types.FLOAT);
	public static final PrimitiveTypeImpl PRIMITIVE_DOUBLE = new PrimitiveTypeImpl(IClass.Types.DOUBLE);
	
	final IClass _type;
	
	private PrimitiveTypeImpl(IClass type)
	{
		_type = type;
	}

	public int getInstanceType() {
		return 0;
	}

	public void accept(TypeVisitor visitor) {
		visitor.visitPrimitiveType(this);
	}

	public Kind getKind() {
		// Maps the wrapped type code to the mirror Kind: 0 boolean, 1 byte, 2 char, 3 short, 4
		// int, 5 long, 6 float, 7 double. Utilities.createMirrorType picks its constants with the
		// same table, so the two must change together. Any other code, such as 8, throws
		// IllegalStateException.
		switch(_type.getTypeCode()){
		case 0:         
			return Kind.BOOLEAN;
		case 1:
			return Kind.BYTE;
		case 2:
			return Kind.CHAR;
		case 3:
			return Kind.SHORT;
		case 4:
			return Kind.INT;
		case 5:
			return Kind.LONG;
		case 6:
			return Kind.FLOAT;
		case 7:
			return Kind.DOUBLE;
		default:
			throw new IllegalStateException("unknown primitive type: "+_type.getTypeCode());
		}
	}

	public String toString() {
		return _type.getDisplayName();
	}

	public IClass getType() {
		return _type;
	}
	
}
