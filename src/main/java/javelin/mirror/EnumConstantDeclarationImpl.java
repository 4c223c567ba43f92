/*
 * Mirror-API declaration of an enum constant, reusing the field-declaration support for its IField
 * and narrowing the declaring type to an enum.
 */
package javelin.mirror;

import com.sun.mirror.declaration.EnumConstantDeclaration;
import com.sun.mirror.util.DeclarationVisitor;

import javelin.EnvironmentBuilder;
import javelin.java.typesystem.IField;

public class EnumConstantDeclarationImpl extends FieldDeclarationImpl implements EnumConstantDeclaration {

    public EnumConstantDeclarationImpl(IField field, EnvironmentBuilder toolEnv) {
        super(field, toolEnv);
    }

    public int getInstanceType() {
        return 13;
    }

    public EnumDeclarationImpl getDeclaringType() {
        TypeDeclarationImpl type = super.getDeclaringType();
        // Kind code 4 is what EnumDeclarationImpl reports; any other declaring type yields null
        // instead of a failed cast.
        return (type.getInstanceType() == 4) ? (EnumDeclarationImpl)type : null;
    }

    public void accept(DeclarationVisitor visitor) {
        visitor.visitEnumConstantDeclaration(this);
    }

}
