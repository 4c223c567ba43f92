/*
 * Mirror-API declaration and type of an enum, extending the class support. A parameterized use
 * maps back to its generic declaration, and the constants are picked out of the declaration's
 * fields. getFields keeps ordinary fields as well, but only those whose outer class is this
 * declaration.
 */
package javelin.mirror;

import com.sun.mirror.declaration.EnumConstantDeclaration;
import com.sun.mirror.declaration.EnumDeclaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.type.EnumType;
import com.sun.mirror.util.DeclarationVisitor;
import com.sun.mirror.util.TypeVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javelin.EnvironmentBuilder;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.IParamType;

public class EnumDeclarationImpl extends ClassDeclarationImpl
implements EnumDeclaration, EnumType {

    EnumDeclarationImpl(IClass type, EnvironmentBuilder toolEnv) {
        super(type, toolEnv);
    }

    /*
     * @see javelin.mirror.ClassDeclarationImpl#getDeclaration()
     */
    public EnumDeclaration getDeclaration() {
        IClass clazz = getType();
        if (clazz.isParameterizedClass()) {
            TypeDeclarationImpl gClass =
                Utilities.createReferenceType(((IParamType)clazz).getTypeDeclaration(), _toolEnv);
            assert gClass.getInstanceType() == 4;
            return (EnumDeclaration)gClass;
        }
        else
            return this;
    }

    /*
     * @see javelin.mirror.ClassDeclarationImpl#getInstanceType()
     */
    public int getInstanceType() {
        return 4;
    }

    /**
     * Keeps declaration order and skips fields that are not enum constants, so an enum with two
     * constants and one static field yields two entries; with no fields at all the shared empty
     * list is returned.
     */
    public Collection<EnumConstantDeclaration> getEnumConstants() {
        IClass enumClass = getTypeDeclaration();
        List fields = enumClass.getFields();
        int size = fields.size();
        if (size == 0)
            return Collections.emptyList();
        List<EnumConstantDeclaration> results = new ArrayList<EnumConstantDeclaration>(size);
        for (int i = 0; i < size; i++) {
            IField field = (IField)fields.get(i);
            if (field.isEnumConstant()) {
                EnumConstantDeclaration decl = new EnumConstantDeclarationImpl(field, _toolEnv);
                results.add(decl);
            }
        }
        return results;
    }

    /**
     * Each kept field is wrapped by its kind, so enum constants keep their
     * EnumConstantDeclarationImpl view in the mixed list.
     */
    public Collection<FieldDeclaration> getFields() {
        IClass clazz = getTypeDeclaration();
        List fields = clazz.getFields();
        if (fields.isEmpty())
            return Collections.emptyList();
        List<FieldDeclaration> results = new ArrayList<FieldDeclaration>(2);
        int size = fields.size();
        for (int i = 0; i < size; i++) {
            IField field = (IField)fields.get(i);
            IClass outer = field.getOuterClass();
            // Fields reported with any other outer class are left out.
            if (clazz.equals(outer)) {
                if (field.isEnumConstant())
                    results.add(new EnumConstantDeclarationImpl(field, _toolEnv));
                else
                    results.add(new FieldDeclarationImpl(field, _toolEnv));
            }
        }
        return results;
    }

    public void accept(DeclarationVisitor visitor) {
        visitor.visitEnumDeclaration(this);
    }

    public void accept(TypeVisitor visitor) {
        visitor.visitEnumType(this);
    }
}
