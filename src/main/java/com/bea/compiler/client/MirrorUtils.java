/*
 * Exposes details of Javelin's implementation of the com.sun.mirror API that the mirror interfaces
 * do not offer, grouped by kind into static helpers for parameters, executables, fields,
 * declarations in general, packages, types and annotations. A typical helper does three things. It
 * returns a neutral value (null, false, -1 or an empty collection) for null input. It casts a
 * Javelin mirror to its javelin.mirror implementation class to reach the javelin.java.typesystem
 * object behind it. It throws NonJavelinImplemetationException for a mirror from any other
 * implementation. Many helpers switch on MirrorImpl.getInstanceType() to choose the class to cast
 * to. A Javelin TypeDeclarationImpl is accepted both as a TypeMirror and as a TypeDeclaration, so
 * type helpers come in overload pairs sharing one private worker, and any declaration they return
 * is a newly built wrapper in the input's tool environment.
 */
package com.bea.compiler.client;

import com.bea.compiler.IAstNode;
import com.bea.compiler.IJavelinFile;
import com.bea.wlw.filesystem.IFile;
import com.sun.mirror.declaration.AnnotationMirror;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.AnnotationTypeElementDeclaration;
import com.sun.mirror.declaration.AnnotationValue;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.ConstructorDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.EnumDeclaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.Modifier;
import com.sun.mirror.declaration.PackageDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.declaration.TypeParameterDeclaration;
import com.sun.mirror.type.AnnotationType;
import com.sun.mirror.type.ArrayType;
import com.sun.mirror.type.DeclaredType;
import com.sun.mirror.type.EnumType;
import com.sun.mirror.type.InterfaceType;
import com.sun.mirror.type.PrimitiveType;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.type.VoidType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javelin.mirror.AnnotationElementDeclarationImpl;
import javelin.mirror.AnnotationMirrorImpl;
import javelin.mirror.AnnotationValueImpl;

/**
 * The following utility methods are provided to allow clients to obtain Javelin
 * specific extensions 
 */
public class MirrorUtils {
    
    /**
     * Helpers for a single method or constructor parameter; the class holds no state and only
     * reads the Javelin parameter wrapper.
     */
    public static class FormalParameter {
        
        /**
         * Returns the parameter's type as the name string kept by ParameterDeclarationImpl,
         * without building a TypeMirror; null input gives null, and a parameter from another
         * mirror implementation reaches the exception below.
         */
        public static final String getTypeName(ParameterDeclaration param) {
            if (param == null) {
                return null;
            }
            if (param instanceof javelin.mirror.ParameterDeclarationImpl) {
                return ((javelin.mirror.ParameterDeclarationImpl) param).getTypeName();
            }
            // The message includes the runtime class of the rejected object, so the caller can see
            // which mirror implementation it passed in.
            throw new NonJavelinImplemetationException("" + 
                "only applicable to javelin type system objects.  Found " +
                (param != null ? param.getClass().getName() : "null"));
        }
    }
    
    /**
     * Extends Executable, and through it DeclaredEntity, so inherited static helpers such as
     * getParameterCount or isPublic can also be called as MirrorUtils.Method.getParameterCount and
     * so on; Java resolves static members through a subclass name.
     */
    public static class Method extends Executable {
            
        /**
         * Returns the name of the method return type.
         */
        public static final String getReturnTypeName(MethodDeclaration method) {
            if (method == null) {
                return null;
            }
            // Only MethodDeclarationImpl keeps the return type as a name. A null method is
            // answered with null before this type check, and any other implementation falls
            // through to the exception below.
            if (method instanceof javelin.mirror.MethodDeclarationImpl) {
                return ((javelin.mirror.MethodDeclarationImpl) method).getReturnTypeName();
            }
            throw new NonJavelinImplemetationException("" + 
                "only applicable to javelin type system objects.  Found " +
                (method != null ? method.getClass().getName() : "null"));
        }
    }
    
    /**
     * Executable helpers serve methods and constructors alike. Each one reads the
     * javelin.java.typesystem.IMethod that ExecutableDeclarationImpl.getMethod() returns, so a
     * constructor goes through the same IMethod calls as a method does.
     */
    public static class Executable extends DeclaredEntity {
        
        /**
         * Returns the declared parameter count taken from the underlying IMethod. Null input gives
         * -1, a value no real executable can have, so callers can tell a null input apart from a
         * zero-parameter method or constructor.
         */
        public static int getParameterCount(
            com.sun.mirror.declaration.ExecutableDeclaration decl) {
            if (decl == null) {
                return -1;
            }
            if (decl instanceof javelin.mirror.ExecutableDeclarationImpl) {
                javelin.mirror.ExecutableDeclarationImpl execImpl =
                    (javelin.mirror.ExecutableDeclarationImpl) decl;
                // getMethod() is cast to IMethod before the call; the count comes straight from
                // the type system, not from counting parameter wrappers.
                return ((javelin.java.typesystem.IMethod) execImpl.getMethod()).getParameterCount();
            }
            throw new NonJavelinImplemetationException("" + 
                "only applicable to javelin type system objects.  Found " +
                (decl != null ? decl.getClass().getName() : "null"));
        }
        
        /**
         * Returns the parameter names as the IMethod lists them. Null input gives
         * Collections.emptyList(), which is immutable, so a caller that wants to change the result
         * must copy it first.
         */
        public static java.util.List<String> getParameterNames(
            com.sun.mirror.declaration.ExecutableDeclaration decl) {
            if (decl == null) {
                return Collections.emptyList();
            }
            if (decl instanceof javelin.mirror.ExecutableDeclarationImpl) {
                javelin.mirror.ExecutableDeclarationImpl execImpl =
                    (javelin.mirror.ExecutableDeclarationImpl) decl;
                return ((javelin.java.typesystem.IMethod) execImpl.getMethod()).getParameterNames();
            }
            throw new NonJavelinImplemetationException("" + 
                "only applicable to javelin type system objects.  Found " +
                (decl != null ? decl.getClass().getName() : "null"));
        }
        
        /**
         * Indicates whether or not this method or constructor is
         * <code>synchronized</code>.
         */
        public static final boolean isSynchronized(
            com.sun.mirror.declaration.ExecutableDeclaration decl) {
            if (decl == null) {
                return false;
            }
            if (decl instanceof javelin.mirror.ExecutableDeclarationImpl) {
                javelin.mirror.ExecutableDeclarationImpl execImpl =
                    (javelin.mirror.ExecutableDeclarationImpl) decl;
                // The synchronized flag is read from the IMethod rather than by scanning
                // getModifiers() as the DeclaredEntity checks do; null input was already answered
                // as not synchronized.
                return ((javelin.java.typesystem.IMethod) execImpl.getMethod()).isSynchronized();
            }
            throw new NonJavelinImplemetationException("" + 
                "only applicable to javelin type system objects.  Found " +
                (decl != null ? decl.getClass().getName() : "null"));
        }
        
        /**
         * Indicates whether or not this method or constructor is
         * <code>native</code>.
         */
        public static final boolean isNative(
            com.sun.mirror.declaration.ExecutableDeclaration decl) {
            if (decl == null) {
                return false;
            }
            if (decl instanceof javelin.mirror.ExecutableDeclarationImpl) {
                javelin.mirror.ExecutableDeclarationImpl execImpl =
                    (javelin.mirror.ExecutableDeclarationImpl) decl;
                // Same route as isSynchronized: the native flag comes from the IMethod, and null
                // input gives false rather than an exception.
                return ((javelin.java.typesystem.IMethod) execImpl.getMethod()).isNative();
            }
            throw new NonJavelinImplemetationException("" + 
                "only applicable to javelin type system objects.  Found " +
                (decl != null ? decl.getClass().getName() : "null"));
        }
        
        /**
         * Returns the parameter type names produced by ExecutableDeclarationImpl. Unlike
         * getParameterNames, null input here gives null rather than an empty collection, so
         * callers must check before iterating.
         */
        public static final java.util.Collection<String> getParameterTypeNames(
            com.sun.mirror.declaration.ExecutableDeclaration decl) {
            if (decl == null) {
                return null;
            }
            if (decl instanceof javelin.mirror.ExecutableDeclarationImpl) {
                javelin.mirror.ExecutableDeclarationImpl execImpl =
                    (javelin.mirror.ExecutableDeclarationImpl) decl;
                return execImpl.getParameterTypeNames();
            }
            throw new NonJavelinImplemetationException("" + 
                "only applicable to javelin type system objects.  Found " +
                (decl != null ? decl.getClass().getName() : "null"));
        }
    }
    
    /**
     * Field helpers read the type-system field object returned by FieldDeclarationImpl.getField();
     * access modifiers are covered by the inherited DeclaredEntity helpers.
     */
    public static class Field extends DeclaredEntity {
        
        /**
         * Indicates whether or not this field is
         * <code>transient</code>.
         */
        public static final boolean isTransient(FieldDeclaration fieldDecl) {
            if (fieldDecl == null) {
                return false;
            }
            if (fieldDecl instanceof javelin.mirror.FieldDeclarationImpl) {
                // The transient flag comes from the type-system field, not from the Declaration's
                // modifier collection; null input has already returned false.
                return ((javelin.mirror.FieldDeclarationImpl) fieldDecl).getField().isTransient();
            }
            else {
                // This rejection message carries only the fixed text, without the runtime class of
                // the rejected field.
                throw new NonJavelinImplemetationException("only applicable to javelin type system objects");
            }
        }
        
        /**
         * Indicates whether or not this field is
         * <code>volatile</code>.
         */
        public static final boolean isVolatile(FieldDeclaration fieldDecl) {
            if (fieldDecl == null) {
                return false;
            }
            if (fieldDecl instanceof javelin.mirror.FieldDeclarationImpl) {
                // Read the same way as isTransient: the volatile flag comes from the type-system
                // field behind the wrapper, and null input gives false.
                return ((javelin.mirror.FieldDeclarationImpl) fieldDecl).getField().isVolatile();
            }
            else {
                throw new NonJavelinImplemetationException("only applicable to javelin type system objects");
            }
        }
        
        /**
         * Returns the field's type as the name string kept by FieldDeclarationImpl; null input
         * gives null, and any other implementation throws with its class name in the message.
         */
        public static final String getTypeName(FieldDeclaration field) {
            if (field == null) {
                return null;
            }
            if (field instanceof javelin.mirror.FieldDeclarationImpl) {
                return ((javelin.mirror.FieldDeclarationImpl) field).getTypeName();
            }
            throw new NonJavelinImplemetationException(
                "only applicable to javelin type system objects.  Found " +
                (field != null ? field.getClass().getName() : "null"));
        }
    }
    
    /**
     * Declaration-level helpers, inherited by Executable, Method, Field and Type. The modifier
     * checks on a Declaration accept any mirror implementation because they only call
     * getModifiers(). The TypeMirror overloads need a Javelin mirror and ask the type-system
     * entity behind a TypeDeclarationImpl instead.
     */
    public static class DeclaredEntity {
        
        /**
         * Scans the declaration's modifier collection for Modifier.PUBLIC. For modifiers [STATIC,
         * PUBLIC] the loop returns true on the second element; an empty collection returns false
         * at once. Comparison by identity works because Modifier is an enum with one instance per
         * constant.
         */
        public static boolean isPublic(Declaration decl) {
            if (decl == null) {
                return false;
            }
            java.util.Collection<Modifier> modifiers = decl.getModifiers();
            if (modifiers.isEmpty()) {
                return false;
            }
            Iterator<Modifier> it = modifiers.iterator();
            while (it.hasNext()) {
                Modifier mod = it.next();
                if (mod == Modifier.PUBLIC) {
                    return true;
                }
            }
            return false;
        }
        
        /**
         * A TypeMirror carries no modifier collection, so this overload asks the Javelin declared
         * entity behind a TypeDeclarationImpl for its access level.
         */
        public static boolean isPublic(TypeMirror type) {
            if (type == null) {
                return false;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    javelin.mirror.TypeDeclarationImpl declImpl =
                        (javelin.mirror.TypeDeclarationImpl) type;
                    return declImpl.getDeclaredEntity().isPublic();
                }
                // Javelin mirrors that are not type declarations count as public here and as final
                // in isFinal. The sibling overloads for protected, package, private, abstract,
                // static and synthetic report false for the same input.
                return true;
            }
            throw new NonJavelinImplemetationException("" + 
                "only applicable to javelin type system objects.  Found " +
                (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Same scan as isPublic(Declaration) but for Modifier.PROTECTED. It works with any
         * Declaration implementation and returns false for null or an empty modifier collection.
         */
        public static boolean isProtected(Declaration decl) {
            if (decl == null) {
                return false;
            }
            java.util.Collection<Modifier> modifiers = decl.getModifiers();
            if (modifiers.isEmpty()) {
                return false;
            }
            Iterator<Modifier> it = modifiers.iterator();
            while (it.hasNext()) {
                Modifier mod = it.next();
                if (mod == Modifier.PROTECTED) {
                    return true;
                }
            }
            return false;
        }
        
        /**
         * Only a TypeDeclarationImpl has a declared entity to ask; any other Javelin mirror is
         * reported as not protected, and a non-Javelin mirror throws.
         */
        public static boolean isProtected(TypeMirror type) {
            if (type == null) {
                return false;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    javelin.mirror.TypeDeclarationImpl declImpl =
                        (javelin.mirror.TypeDeclarationImpl) type;
                    return declImpl.getDeclaredEntity().isProtected();
                }
                return false;
            }
            throw new NonJavelinImplemetationException("" + 
                "only applicable to javelin type system objects.  Found " +
                (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * The mirror API's Modifier enum has no constant for package access, so this overload
         * cannot scan getModifiers() like its siblings. Instead it switches on the Javelin
         * instance code, casts to the matching wrapper and asks its type-system object. An
         * unlisted code throws IllegalStateException, kept distinct from the
         * NonJavelinImplemetationException thrown for non-Javelin input.
         */
        public static boolean isPackage(Declaration decl) {
            if (decl == null) {
                return false;
            }
            if (decl instanceof javelin.mirror.MirrorImpl) {
                // 1-4, 7: type declarations; 9-11: executables; 12-13: fields
                switch (((javelin.mirror.MirrorImpl) decl).getInstanceType()) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 7:
                {
                    javelin.mirror.TypeDeclarationImpl typeImpl =
                        (javelin.mirror.TypeDeclarationImpl) decl;
                    // For a type declaration the answer comes from getType(), the type-system
                    // object behind the wrapper.
                    return typeImpl.getType().isPackage();
                }
                case 9:
                case 10:
                case 11:
                {
                    javelin.mirror.ExecutableDeclarationImpl methodImpl =
                        (javelin.mirror.ExecutableDeclarationImpl) decl;
                    // Codes 9 to 11 all use ExecutableDeclarationImpl, so one cast serves all
                    // three, and the IMethod answers for the executable.
                    return methodImpl.getMethod().isPackage();
                }
                case 12:
                case 13:
                {
                    javelin.mirror.FieldDeclarationImpl fieldImpl =
                        (javelin.mirror.FieldDeclarationImpl) decl;
                    return fieldImpl.getField().isPackage();
                }
                // Codes 14, 17 and 18 are accepted but consult no type-system object; they report
                // false without any cast.
                case 14:
                case 17:
                case 18:
                {
                    return false;
                }
                default:
                {
                    throw new IllegalStateException("unrecognized declaration :" + decl.getClass().getName());
                }    
                }
            }
            throw new NonJavelinImplemetationException("" + 
                "only applicable to javelin type system objects.  Found " +
                (decl != null ? decl.getClass().getName() : "null"));
        }
        
        /**
         * Asks the declared entity of a Javelin TypeDeclarationImpl; other Javelin mirrors report
         * false, and a non-Javelin mirror throws.
         */
        public static boolean isPackage(TypeMirror type) {
            if (type == null) {
                return false;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    javelin.mirror.TypeDeclarationImpl declImpl =
                        (javelin.mirror.TypeDeclarationImpl) type;
                    return declImpl.getDeclaredEntity().isPackage();
                }
                return false;
            }
            throw new NonJavelinImplemetationException("" + 
                "only applicable to javelin type system objects.  Found " +
                (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Same scan as isPublic(Declaration) but for Modifier.PRIVATE; any Declaration
         * implementation is accepted, and null or an empty modifier collection gives false.
         */
        public static boolean isPrivate(Declaration decl) {
            if (decl == null) {
                return false;
            }
            java.util.Collection<Modifier> modifiers = decl.getModifiers();
            if (modifiers.isEmpty()) {
                return false;
            }
            Iterator<Modifier> it = modifiers.iterator();
            while (it.hasNext()) {
                Modifier mod = it.next();
                if (mod == Modifier.PRIVATE) {
                    return true;
                }
            }
            return false;
        }
        
        /**
         * Only a TypeDeclarationImpl has a declared entity to ask about private access; any other
         * Javelin mirror reports false.
         */
        public static boolean isPrivate(TypeMirror type) {
            if (type == null) {
                return false;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    javelin.mirror.TypeDeclarationImpl declImpl =
                        (javelin.mirror.TypeDeclarationImpl) type;
                    return declImpl.getDeclaredEntity().isPrivate();
                }
                return false;
            }
            throw new NonJavelinImplemetationException("" + 
                "only applicable to javelin type system objects.  Found " +
                (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Same modifier scan, looking for Modifier.ABSTRACT. Only the modifiers the declaration
         * reports are seen, so the result reflects exactly what getModifiers() returns for this
         * implementation.
         */
        public static boolean isAbstract(Declaration decl) {
            if (decl == null) {
                return false;
            }
            java.util.Collection<Modifier> modifiers = decl.getModifiers();
            if (modifiers.isEmpty()) {
                return false;
            }
            Iterator<Modifier> it = modifiers.iterator();
            while (it.hasNext()) {
                Modifier mod = it.next();
                if (mod == Modifier.ABSTRACT) {
                    return true;
                }
            }
            return false;
        }
        
        /**
         * Abstractness of a mirror is read from the declared entity behind a TypeDeclarationImpl;
         * other Javelin mirrors report false.
         */
        public static boolean isAbstract(TypeMirror type) {
            if (type == null) {
                return false;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    javelin.mirror.TypeDeclarationImpl declImpl =
                        (javelin.mirror.TypeDeclarationImpl) type;
                    return declImpl.getDeclaredEntity().isAbstract();
                }
                return false;
            }
            throw new NonJavelinImplemetationException("" + 
                "only applicable to javelin type system objects.  Found " +
                (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Same modifier scan, looking for Modifier.STATIC; null and an empty modifier collection
         * give false without iterating.
         */
        public static boolean isStatic(Declaration decl) {
            if (decl == null) {
                return false;
            }
            java.util.Collection<Modifier> modifiers = decl.getModifiers();
            if (modifiers.isEmpty()) {
                return false;
            }
            Iterator<Modifier> it = modifiers.iterator();
            while (it.hasNext()) {
                Modifier mod = it.next();
                if (mod == Modifier.STATIC) {
                    return true;
                }
            }
            return false;
        }
        
        /**
         * The static flag of a mirror comes from the declared entity behind a TypeDeclarationImpl;
         * other Javelin mirrors report false.
         */
        public static boolean isStatic(TypeMirror type) {
            if (type == null) {
                return false;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    javelin.mirror.TypeDeclarationImpl declImpl =
                        (javelin.mirror.TypeDeclarationImpl) type;
                    return declImpl.getDeclaredEntity().isStatic();
                }
                return false;
            }
            throw new NonJavelinImplemetationException("" + 
                "only applicable to javelin type system objects.  Found " +
                (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Same modifier scan, looking for Modifier.FINAL; any Declaration implementation works
         * because only getModifiers() is called.
         */
        public static boolean isFinal(Declaration decl) {
            if (decl == null) {
                return false;
            }
            java.util.Collection<Modifier> modifiers = decl.getModifiers();
            if (modifiers.isEmpty()) {
                return false;
            }
            Iterator<Modifier> it = modifiers.iterator();
            while (it.hasNext()) {
                Modifier mod = it.next();
                if (mod == Modifier.FINAL) {
                    return true;
                }
            }
            return false;
        }
        
        /**
         * The finality of a declaration mirror is asked of its declared entity; the return after
         * this block is what makes other Javelin mirrors report true.
         */
        public static boolean isFinal(TypeMirror type) {
            if (type == null) {
                return false;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    javelin.mirror.TypeDeclarationImpl declImpl =
                        (javelin.mirror.TypeDeclarationImpl) type;
                    return declImpl.getDeclaredEntity().isFinal();
                }
                return true;
            }
            throw new NonJavelinImplemetationException("" + 
                "only applicable to javelin type system objects.  Found " +
                (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Scans for Modifier.STRICTFP. This check has no TypeMirror overload, unlike the other
         * modifier checks in this class.
         */
        public static boolean isStrictFP(Declaration decl) {
            if (decl == null) {
                return false;
            }
            java.util.Collection<Modifier> modifiers = decl.getModifiers();
            if (modifiers.isEmpty()) {
                return false;
            }
            Iterator<Modifier> it = modifiers.iterator();
            while (it.hasNext()) {
                Modifier mod = it.next();
                if (mod == Modifier.STRICTFP) {
                    return true;
                }
            }
            return false;
        }
        
        /**
         * Synthetic is not one of the Modifier constants, so the flag is read from the type-system
         * entity of a MemberDeclarationImpl. A Javelin declaration that is not a
         * MemberDeclarationImpl reports false, as does null input.
         */
        public static boolean isSynthetic(Declaration decl) {
            if (decl == null) {
                return false;
            }
            if (decl instanceof javelin.mirror.MirrorImpl) {
                if (decl instanceof javelin.mirror.MemberDeclarationImpl) {
                    javelin.mirror.MemberDeclarationImpl declImpl =
                        (javelin.mirror.MemberDeclarationImpl) decl;
                    javelin.java.typesystem.IDeclaredEntity entity = declImpl.getDeclaredEntity();
                    return entity.isSynthetic();
                }
                return false;
            }
            throw new NonJavelinImplemetationException("" + 
                "only applicable to javelin type system objects.  Found " +
                (decl != null ? decl.getClass().getName() : "null"));
        }
        
        /**
         * For a mirror, only a TypeDeclarationImpl has a declared entity whose synthetic flag can
         * be read; other Javelin mirrors report false.
         */
        public static boolean isSynthetic(TypeMirror type) {
            if (type == null) {
                return false;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    javelin.mirror.TypeDeclarationImpl declImpl =
                        (javelin.mirror.TypeDeclarationImpl) type;
                    return declImpl.getDeclaredEntity().isSynthetic();
                }
                return false;
            }
            throw new NonJavelinImplemetationException("" + 
                "only applicable to javelin type system objects.  Found " +
                (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Maps each Javelin instance code to the class it is cast to, then asks that class's
         * type-system object for its simple name: 0 as PrimitiveTypeImpl, 1 to 4 and 7 as
         * TypeDeclarationImpl, 5 as WildcardTypeImpl, 6 as ArrayTypeImpl, 8 as the shared VOID
         * type and 17 as TypeParameterDeclarationImpl. The result equals
         * getSimpleDisplayName(TypeMirror) for every code, since both bodies make the same calls.
         */
        public static java.lang.String getSimpleName(TypeMirror type) {
            if (type == null) {
                return null;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                switch (((javelin.mirror.MirrorImpl) type).getInstanceType()) {
                case 0:
                {
                    javelin.mirror.PrimitiveTypeImpl primitveType =
                        (javelin.mirror.PrimitiveTypeImpl) type;
                    return primitveType.getType().getSimpleName();
                }
                case 1:
                case 2:
                case 3:
                case 4:
                case 7:
                {
                    javelin.mirror.TypeDeclarationImpl typeImpl =
                        (javelin.mirror.TypeDeclarationImpl) type;
                    return ((javelin.java.typesystem.IClass) typeImpl.getDeclaredEntity()).getSimpleName();
                }
                case 5:
                {
                    javelin.mirror.WildcardTypeImpl wildcardImpl =
                        (javelin.mirror.WildcardTypeImpl) type;
                    return wildcardImpl.getWildcardType().getSimpleName();
                }
                case 6:
                {
                    javelin.mirror.ArrayTypeImpl arrayType =
                        (javelin.mirror.ArrayTypeImpl) type;
                    // For an array, the simple name of the whole array type from getType() is
                    // returned, not that of its element type; getDimension and getNamedTypes are
                    // the helpers that walk down to the element.
                    return arrayType.getType().getSimpleName();
                }
                case 8:
                {
                    // Code 8 needs no cast, because this branch answers with the single
                    // IClass.Types.VOID constant.
                    return javelin.java.typesystem.IClass.Types.VOID.getSimpleName();
                }
                case 17:
                {
                    javelin.mirror.TypeParameterDeclarationImpl paramImpl =
                        (javelin.mirror.TypeParameterDeclarationImpl) type;
                    return paramImpl.getTypeVariable().getSimpleName();
                }
                default:
                {
                    // A Javelin mirror with an unrecognised code raises IllegalStateException,
                    // separate from the non-Javelin case handled after the switch.
                    throw new IllegalStateException("unrecognized mirror type: " + type.getClass().getName());
                }
                }
            }
            throw new NonJavelinImplemetationException("" + 
                "only applicable to javelin type system objects.  Found " +
                (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Works with any Declaration implementation because it only calls the mirror API's
         * getSimpleName; null input gives null.
         */
        public static java.lang.String getSimpleName(Declaration decl) {
            if (decl == null) {
                return null;
            }
            return decl.getSimpleName();
        }
        
        /**
         * Same instance-code dispatch as getSimpleName(TypeMirror), but each branch asks the
         * type-system object for getDisplayName. The exact form of the returned name is whatever
         * getDisplayName produces in the type system.
         */
        public static String getFullyQualifiedDisplayName(TypeMirror type) {
            if (type == null) {
                return null;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                switch (((javelin.mirror.MirrorImpl) type).getInstanceType()) {
                case 0:
                {
                    javelin.mirror.PrimitiveTypeImpl primitveType =
                        (javelin.mirror.PrimitiveTypeImpl) type;
                    return primitveType.getType().getDisplayName();
                }
                case 1:
                case 2:
                case 3:
                case 4:
                case 7:
                {
                    javelin.mirror.TypeDeclarationImpl typeImpl =
                        (javelin.mirror.TypeDeclarationImpl) type;
                    return ((javelin.java.typesystem.IClass) typeImpl.getDeclaredEntity()).getDisplayName();
                }
                case 5:
                {
                    javelin.mirror.WildcardTypeImpl wildcardImpl =
                        (javelin.mirror.WildcardTypeImpl) type;
                    return wildcardImpl.getWildcardType().getDisplayName();
                }
                case 6:
                {
                    javelin.mirror.ArrayTypeImpl arrayType =
                        (javelin.mirror.ArrayTypeImpl) type;
                    return arrayType.getType().getDisplayName();
                }
                case 8:
                {
                    return javelin.java.typesystem.IClass.Types.VOID.getDisplayName();
                }
                case 17:
                {
                    javelin.mirror.TypeParameterDeclarationImpl paramImpl =
                        (javelin.mirror.TypeParameterDeclarationImpl) type;
                    return paramImpl.getTypeVariable().getDisplayName();
                }
                default:
                {
                    throw new IllegalStateException("unrecognized mirror type: " + type.getClass().getName());
                }
                }
            }
            throw new NonJavelinImplemetationException("" + 
                "only applicable to javelin type system objects.  Found " +
                (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Accepts only codes 1 to 4 and 7, the ones this class handles through
         * TypeDeclarationImpl. A Javelin TypeDeclaration with any other code throws
         * IllegalStateException instead of returning a name.
         */
        public static String getFullyQualifiedDisplayName(TypeDeclaration type) {
            if (type == null) {
                return null;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                switch (((javelin.mirror.MirrorImpl) type).getInstanceType()) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 7:
                {
                    javelin.mirror.TypeDeclarationImpl typeImpl =
                        (javelin.mirror.TypeDeclarationImpl) type;
                    return ((javelin.java.typesystem.IClass) typeImpl.getDeclaredEntity()).getDisplayName();
                }
                default:
                {
                    throw new IllegalStateException("unrecognized type declaration: " + type.getClass().getName());
                }
                }
            }
            throw new NonJavelinImplemetationException("" + 
                "only applicable to javelin type system objects.  Found " +
                (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Dispatch and calls match getSimpleName(TypeMirror) branch for branch, including
         * getSimpleName for primitives, so the two helpers return the same string for every
         * recognised code.
         */
        public static String getSimpleDisplayName(TypeMirror type) {
            if (type == null) {
                return null;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                switch (((javelin.mirror.MirrorImpl) type).getInstanceType()) {
                case 0:
                {
                    javelin.mirror.PrimitiveTypeImpl primitveType =
                        (javelin.mirror.PrimitiveTypeImpl) type;
                    return primitveType.getType().getSimpleName();
                }
                case 1:
                case 2:
                case 3:
                case 4:
                case 7:
                {
                    javelin.mirror.TypeDeclarationImpl typeImpl =
                        (javelin.mirror.TypeDeclarationImpl) type;
                    return ((javelin.java.typesystem.IClass) typeImpl.getDeclaredEntity()).getSimpleName();
                }
                case 5:
                {
                    javelin.mirror.WildcardTypeImpl wildcardImpl =
                        (javelin.mirror.WildcardTypeImpl) type;
                    return wildcardImpl.getWildcardType().getSimpleName();
                }
                case 6:
                {
                    javelin.mirror.ArrayTypeImpl arrayType =
                        (javelin.mirror.ArrayTypeImpl) type;
                    return arrayType.getType().getSimpleName();
                }
                case 8:
                {
                    return javelin.java.typesystem.IClass.Types.VOID.getSimpleName();
                }
                case 17:
                {
                    javelin.mirror.TypeParameterDeclarationImpl paramImpl =
                        (javelin.mirror.TypeParameterDeclarationImpl) type;
                    return paramImpl.getTypeVariable().getSimpleName();
                }
                default:
                {
                    throw new IllegalStateException("unrecognized mirror type: " + type.getClass().getName());
                }
                }
            }
            throw new NonJavelinImplemetationException("" + 
                "only applicable to javelin type system objects.  Found " +
                (type != null ? type.getClass().getName() : "null"));    
        }
        
        /**
         * Casts straight to TypeDeclarationImpl without looking at the instance code, so code 7
         * declarations are served here too; the entity must be an IClass for the cast to succeed.
         */
        public static String getSimpleDisplayName(TypeDeclaration type) {
            if (type == null) {
                return null;
            }
            if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                javelin.mirror.TypeDeclarationImpl typeImpl =
                    (javelin.mirror.TypeDeclarationImpl) type;
                return ((javelin.java.typesystem.IClass) typeImpl.getDeclaredEntity()).getSimpleName();
            }
            throw new NonJavelinImplemetationException("" + 
                "only applicable to javelin type system objects.  Found " +
                (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Reads the simple name of the ITypeVariable behind the wrapper; null input gives null,
         * and non-Javelin input throws.
         */
        public static String getSimpleDisplayName(TypeParameterDeclaration param) {
            if (param == null) {
                return null;
            }
            if (param instanceof javelin.mirror.TypeParameterDeclarationImpl) {
                javelin.java.typesystem.ITypeVariable var =
                    ((javelin.mirror.TypeParameterDeclarationImpl) param).getTypeVariable();
                return var.getSimpleName();  
            }
            throw new NonJavelinImplemetationException("" + 
                "only applicable to javelin type system objects.  Found " +
                (param != null ? param.getClass().getName() : "null"));
        }
        
        /**
         * Delegates to TypeParameterDeclarationImpl.format() rather than to the type variable's
         * display name, so the string follows that wrapper's own formatting; null input gives
         * null.
         */
        public static String getFullyQualifiedDisplayName(TypeParameterDeclaration param) {
            if (param == null) {
                return null;
            }
            if (param instanceof javelin.mirror.TypeParameterDeclarationImpl) {
                return ((javelin.mirror.TypeParameterDeclarationImpl) param).format();
            }
            throw new NonJavelinImplemetationException("" +
                "only applicable to javelin type system objects.  Found " +
                (param != null ? param.getClass().getName() : "null"));
        }
        
        /**
         * Returns the type that declares a member, taken from
         * MemberDeclarationImpl.getDeclaringType(). A Javelin declaration that is not a
         * MemberDeclarationImpl gives null.
         */
        public static com.sun.mirror.declaration.TypeDeclaration getOuterType(Declaration decl) {
            if (decl == null) {
                return null;
            }
            if (decl instanceof javelin.mirror.MirrorImpl) {
                if (decl instanceof javelin.mirror.MemberDeclarationImpl) {
                    javelin.mirror.MemberDeclarationImpl declImpl =
                        (javelin.mirror.MemberDeclarationImpl) decl;
                    return declImpl.getDeclaringType();     
                }
                return null;
            }
            throw new NonJavelinImplemetationException("" + 
                "only applicable to javelin type system objects.  Found " +
                (decl != null ? decl.getClass().getName() : "null"));
        }
        
        /**
         * For a TypeMirror, only a TypeDeclarationImpl has a declaring type to report; any other
         * Javelin mirror gives null, as does null input.
         */
        public static com.sun.mirror.declaration.TypeDeclaration getOuterType(com.sun.mirror.type.TypeMirror type) {
            if (type == null) {
                return null;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    javelin.mirror.TypeDeclarationImpl declImpl =
                        (javelin.mirror.TypeDeclarationImpl) type;
                    return declImpl.getDeclaringType();
                }
                return null;
            }
            throw new NonJavelinImplemetationException("" + 
                "only applicable to javelin type system objects.  Found " +
                (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Classifies by instance code: 1 to 4, 7 and 17 count as types, so a type parameter
         * declaration (code 17, which other helpers cast to TypeParameterDeclarationImpl) is a
         * type here. Every other code returns false rather than throwing.
         */
        public static boolean isType(Declaration decl) {
            if (decl == null) {
                return false;
            }
            if (decl instanceof javelin.mirror.MirrorImpl) {
                javelin.mirror.MirrorImpl declImpl = (javelin.mirror.MirrorImpl) decl;
                switch (declImpl.getInstanceType()) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 7:
                case 17:
                {
                    return true;
                }
                default:
                {
                    return false;
                }
                } 
            }
            throw new NonJavelinImplemetationException("" + 
                "only applicable to javelin type system objects.  Found " +
                (decl != null ? decl.getClass().getName() : "null"));
        }
        
        /**
         * Only codes 12 and 13 count as fields; any other Javelin declaration, including one with
         * a code no other helper knows, returns false.
         */
        public static boolean isField(Declaration decl) {
            if (decl == null) {
                return false;
            }
            if (decl instanceof javelin.mirror.MirrorImpl) {
                javelin.mirror.MirrorImpl declImpl = (javelin.mirror.MirrorImpl) decl;
                switch (declImpl.getInstanceType()) {
                case 12:
                case 13:
                {
                    return true;
                }
                default:
                {
                    return false;
                }
                } 
            }
            throw new NonJavelinImplemetationException("" + 
                "only applicable to javelin type system objects.  Found " +
                (decl != null ? decl.getClass().getName() : "null"));
        }
        
        public static boolean isMethod(Declaration decl) {
            // isMethod and isConstructor test the mirror interfaces with instanceof, so they
            // accept any implementation and return false for null without needing a Javelin check.
            return decl instanceof MethodDeclaration;
        }
        
        public static boolean isConstructor(Declaration decl) {
            return decl instanceof ConstructorDeclaration;
        }
        
        /**
         * A Javelin TypeDeclarationImpl reports its own annotation mirrors. Any other Javelin
         * mirror gets an immutable empty list, while null input gets null, so callers need to
         * handle both.
         */
        public static Collection<AnnotationMirror> getAnnotationMirrors(com.sun.mirror.type.TypeMirror type) {
            if (type == null) {
                return null;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    javelin.mirror.TypeDeclarationImpl declImpl =
                        (javelin.mirror.TypeDeclarationImpl) type;
                    return declImpl.getAnnotationMirrors();
                }
                return Collections.emptyList();
            }
            throw new NonJavelinImplemetationException("" +
                "only applicable to javelin type system objects.  Found " +
                (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Calls the mirror API directly, so any Declaration implementation is accepted; null input
         * gives null rather than an empty collection.
         */
        public static Collection<AnnotationMirror> getAnnotationMirrors(Declaration decl) {
            if (decl == null) {
                return null;
            }
            return decl.getAnnotationMirrors();
        }
    }
    
    /**
     * Package helpers walk the package tree of the type system behind a PackageDeclarationImpl and
     * wrap results in new PackageDeclarationImpl objects sharing the input's tool environment.
     * Sub-package nodes that stand for classes are filtered out through isClassNode.
     */
    public static class Package {
        
        /**
         * A new wrapper is built on every call, with null as the third constructor argument.
         * getSubPackages and getSubPackage build their wrappers the same way. The root package
         * has no parent: null.
         */
        public static PackageDeclaration getParentPackage(
            PackageDeclaration pkg) {
            if (pkg == null) {
                return null;
            }
            if (pkg instanceof javelin.mirror.PackageDeclarationImpl) {
                javelin.mirror.PackageDeclarationImpl pkgImpl =
                    (javelin.mirror.PackageDeclarationImpl) pkg;
                // The parent is checked before any wrapper is built, so the root package yields
                // null instead of a wrapper around null.
                if (pkgImpl.getPackage().getParentPackage() == null) {
                    return null;
                }
                return new javelin.mirror.PackageDeclarationImpl(pkgImpl.getPackage().getParentPackage(),
                    pkgImpl.getToolEnvironment(),
                    null);
            }
            throw new NonJavelinImplemetationException("only applicable to javelin type system objects");
        }
        
        /**
         * Finds a class of this package by simple name. The package's type set for that name is
         * resolved against the tool environment's CPL, then resolved further through
         * JavaScope.resolveToPhase, and the result is wrapped. It returns null when there is no
         * type set or no type, for an error type, for a type whose isClass() is false, and for a
         * wrapper with instance code 7.
         */
        public static ClassDeclaration getClass(
            PackageDeclaration pkg,
            String name) {
            if (pkg == null) {
                return null;
            }
            if (pkg instanceof javelin.mirror.PackageDeclarationImpl) {
                javelin.mirror.PackageDeclarationImpl pkgImpl =
                    (javelin.mirror.PackageDeclarationImpl) pkg;
                javelin.java.typesystem.ITypeSet typeSet = pkgImpl.getPackage().getTypeSet(name);
                // A missing type set short-circuits to null, so getType is never called on a null
                // set.
                javelin.java.typesystem.ITypeInfo type = typeSet == null ? null :
                    typeSet.getType(pkgImpl.getToolEnvironment().getCPL());
                // Error types are rejected before resolution, so an unresolvable name yields null
                // rather than a wrapper around an error type.
                if (type == null || type.isErrorType()) {
                    return null;
                }
                javelin.java.typesystem.IClass clazz =
                    javelin.java.JavaScope.resolveToPhase(type, 1);
                // Only types whose resolved IClass reports isClass() go on to be wrapped; for
                // every other kind the method returns null.
                if (!clazz.isClass()) {
                    return null;
                }
                javelin.mirror.TypeDeclarationImpl result =
                    javelin.mirror.Utilities.createReferenceType(clazz, pkgImpl.getToolEnvironment());
                // Wrappers with instance code 7 are dropped as well. The cast to ClassDeclaration
                // depends on createReferenceType returning a ClassDeclaration for the class types
                // that reach this point.
                return result.getInstanceType() == 7 ? null : (ClassDeclaration) result;
            }
            throw new NonJavelinImplemetationException("only applicable to javelin type system objects");
        }
        
        /**
         * Lists the sub-packages of a package, skipping any node whose local name also resolves to
         * a type of this package. Null input gives null, a package with no sub-package nodes gives
         * an immutable empty list, and otherwise the result is a new ArrayList sized to the node
         * count.
         */
        public static java.util.Collection<PackageDeclaration> getSubPackages(
            PackageDeclaration pkg) {
            if (pkg == null) {
                return null;                
            }
            if (pkg instanceof javelin.mirror.PackageDeclarationImpl) {
                javelin.mirror.PackageDeclarationImpl pkgImpl =
                    (javelin.mirror.PackageDeclarationImpl) pkg;
                javelin.java.typesystem.IPackage[] packages = pkgImpl.getPackage().getSubPackages();
                if (packages.length == 0) {
                    return java.util.Collections.emptyList();
                }
                java.util.List<PackageDeclaration> results = new ArrayList<PackageDeclaration>(packages.length);
                for (int i = 0, len = packages.length; i < len; i++) {
                    // For example, with sub-package nodes named util and Outer, where Outer
                    // resolves to a type of this package, only util is wrapped and returned.
                    if (isClassNode(pkgImpl, packages[i].getLocalName())) {
                        continue;
                    }
                    results.add(new javelin.mirror.PackageDeclarationImpl(packages[i],
                        pkgImpl.getToolEnvironment(), null));
                }
                return results;
            }
            throw new NonJavelinImplemetationException("only applicable to javelin type system objects");
        }
        
        /**
         * Looks up one sub-package by name. It returns null when no node has that name or when the
         * node stands for a class, so its answers agree with the list from getSubPackages.
         */
        public static PackageDeclaration getSubPackage(
            PackageDeclaration pkg,
            String name) {
            if (pkg == null) {
                return null;
            }
            if (pkg instanceof javelin.mirror.PackageDeclarationImpl) {
                javelin.mirror.PackageDeclarationImpl pkgImpl =
                    (javelin.mirror.PackageDeclarationImpl) pkg;
                javelin.java.typesystem.IPackage match = pkgImpl.getPackage().getSubPackage(name);
                if (match == null || isClassNode(pkgImpl, name)) {
                    return null;
                }
                return new javelin.mirror.PackageDeclarationImpl(
                    match, pkgImpl.getToolEnvironment(), null);
            }
            throw new NonJavelinImplemetationException("only applicable to javelin type system objects");
        }

        /**
         * Whether the sub-package node of that name stands for a class of the package: member
         * types are filed under a node named after their outer class, which is no package.
         */
        private static boolean isClassNode(javelin.mirror.PackageDeclarationImpl pkgImpl, String name) {
            javelin.java.typesystem.ITypeSet typeSet = pkgImpl.getPackage().getTypeSet(name);
            // Both conditions matter: a type set may exist without a type resolvable against the
            // CPL, and then the node still counts as a package.
            return typeSet != null && typeSet.getType(pkgImpl.getToolEnvironment().getCPL()) != null;
        }
    }
    
    /**
     * Type helpers cover type mirrors and type declarations. Because a Javelin TypeDeclarationImpl
     * is both, operations come in a TypeMirror overload and a TypeDeclaration overload that cast
     * to TypeDeclarationImpl and share a worker. The TypeMirror overloads return a neutral value
     * for Javelin mirrors that are not declarations, while the TypeDeclaration overloads cast
     * directly.
     */
    public static class Type extends DeclaredEntity {
        
        /**
         * Returns the primitive Kind for a primitive mirror and null for any other mirror or for
         * null. Any implementation is accepted because only the PrimitiveType interface is used.
         */
        public static com.sun.mirror.type.PrimitiveType.Kind getTypeCode(com.sun.mirror.type.TypeMirror type) {
            if (type == null) {
                return null;
            }
            if (type instanceof com.sun.mirror.type.PrimitiveType) {
                return ((com.sun.mirror.type.PrimitiveType) type).getKind();
            }
            return null;
        }
        
        public static boolean isClass(com.sun.mirror.type.TypeMirror type) {
            // This check and the isInterface, isArray, isPrimitive, isVoid, isEnum and
            // isAnnotation checks below are plain instanceof tests against mirror interfaces, so
            // they work with any implementation and answer false for null.
            return type instanceof com.sun.mirror.type.ClassType;
        }
        
        /**
         * Returns true if this type declaration represents a class.
         */
        public static boolean isClass(TypeDeclaration type) {
            return type instanceof ClassDeclaration;
        }
        
        /**
         * Returns true if this type represents an interface.
         */
        public static boolean isInterface(com.sun.mirror.type.TypeMirror type) {
            return type instanceof InterfaceType;
        }
        
        /**
         * Returns true if this type declaration represents an interface.
         */
        public static boolean isInterface(TypeDeclaration type) {
            return type instanceof InterfaceDeclaration;
        }
        
        /**
         * Returns true if this instance mirrors an array type.
         */
        public static boolean isArray(com.sun.mirror.type.TypeMirror type) {
            return type instanceof ArrayType;
        }
        
        /**
         * Returns true if this instance mirrors a primitive type.
         */
        public static boolean isPrimitive(com.sun.mirror.type.TypeMirror type) {
            return type instanceof PrimitiveType;
        }
        
        /**
         * Returns true if this instance mirrors the void type.
         */
        public static boolean isVoid(com.sun.mirror.type.TypeMirror type) {
            return type instanceof VoidType;
        }
        
        /**
         * Returns true if this instance mirrors an enum type.
         */
        public static boolean isEnum(TypeMirror type) {
            return type instanceof EnumType;
        }
        
        /**
         * Returns true if this type declaration represents an enum.
         */
        public static boolean isEnum(TypeDeclaration type) {
            return type instanceof EnumDeclaration;
        }
        
        /**
         * Returns true if this instance mirrors an annotation type.
         */
        public static boolean isAnnotation(TypeMirror type) {
            return type instanceof AnnotationType;
        }
        
        /**
         * Returns true if this type declaration represents an annotation type.
         */
        public static boolean isAnnotation(TypeDeclaration type) {
            return type instanceof AnnotationTypeDeclaration;
        }
        
        /**
         * A Javelin mirror that is not a TypeDeclarationImpl is reported as not nested; otherwise
         * the private overload asks the IClass.
         */
        public static boolean isNested(com.sun.mirror.type.TypeMirror type) {
            if (type == null) {
                return false;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    return isNested((javelin.mirror.TypeDeclarationImpl) type);
                }
                return false;
            }
            throw new NonJavelinImplemetationException("" + 
                "only applicable to javelin type system objects. Found " +
                (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * The declaration overload casts directly and shares the private worker with the mirror
         * overload, so both give the same answer for the same Javelin object.
         */
        public static boolean isNested(com.sun.mirror.declaration.TypeDeclaration type) {
            if (type == null) {
                return false;
            }
            if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                return isNested((javelin.mirror.TypeDeclarationImpl) type);
            }
            throw new NonJavelinImplemetationException("" + 
                "only applicable to javelin type system objects. Found " +
                (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Worker for both public overloads: it reads isNested from the IClass behind the wrapper.
         * Both callers already exclude null, so its own null check only matters for other callers.
         */
        private static boolean isNested(javelin.mirror.TypeDeclarationImpl typeImpl) {
            if (typeImpl == null) {
                return false;
            }
            javelin.java.typesystem.IClass jType =
                (javelin.java.typesystem.IClass) typeImpl.getDeclaredEntity();
            return jType.isNested();
        }
        
        /**
         * Same structure as isNested, but asks IClass.isInnerClass; this class neither derives one
         * flag from the other nor combines them.
         */
        public static boolean isInnerClass(com.sun.mirror.type.TypeMirror type) {
            if (type == null) {
                return false;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    return isInnerClass((javelin.mirror.TypeDeclarationImpl) type);
                }
                return false;
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Declaration version of isInnerClass: it casts directly, sharing the private worker with
         * the mirror overload.
         */
        public static boolean isInnerClass(com.sun.mirror.declaration.TypeDeclaration type) {
            if (type == null) {
                return false;
            }
            if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                return isInnerClass((javelin.mirror.TypeDeclarationImpl) type);
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Worker for both isInnerClass overloads; the entity behind the wrapper is cast to IClass
         * before the flag is read.
         */
        private static boolean isInnerClass(javelin.mirror.TypeDeclarationImpl typeImpl) {
            if (typeImpl == null) {
                return false;
            }
            javelin.java.typesystem.IClass jType =
                (javelin.java.typesystem.IClass) typeImpl.getDeclaredEntity();
            return jType.isInnerClass();
        }
        
        /**
         * Counts array nesting by taking element types until one is not an array. For int[][] the
         * loop sees int[][] (count 1), then int[] (count 2), then int, so it returns 2. Null input
         * gives -1, which can never be a real count.
         */
        public static int getDimension(com.sun.mirror.type.ArrayType arrayType) {
            if (arrayType == null) {
                return -1;
            }
            if (arrayType instanceof javelin.mirror.ArrayTypeImpl) {
                javelin.mirror.ArrayTypeImpl typeImpl =
                    (javelin.mirror.ArrayTypeImpl) arrayType;
                javelin.java.typesystem.ITypeInfo type = typeImpl.getType();
                int dimension = 0;
                while (type.isArray()) {
                    dimension++;
                    // Each level is cast to IClass to reach getElementType; the loop ends at the
                    // first element type that is not an array.
                    type = ((javelin.java.typesystem.IClass) type).getElementType();
                }
                return dimension;
            }
            throw new NonJavelinImplemetationException("" +
                    "only applicable to javelin type system objects. Found " +
                    (arrayType != null ? arrayType.getClass().getName() : "null"));
        }
        
        /**
         * Reads getTopType from the declared entity, turns it into a mirror with
         * Utilities.createMirrorType in the same tool environment, and reports a resulting
         * javelin.mirror.ErrorType as null. Null input, a Javelin mirror that is not a
         * declaration, and an entity with no top type also give null.
         */
        public static com.sun.mirror.type.TypeMirror getTopType(com.sun.mirror.type.TypeMirror type) {
            if (type == null) {
                return null;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    javelin.mirror.TypeDeclarationImpl typeImpl =
                        (javelin.mirror.TypeDeclarationImpl) type;
                    javelin.java.typesystem.ITypeInfo topType =
                        ((javelin.java.typesystem.ITypeInfo) typeImpl.getDeclaredEntity()).getTopType();
                    if (topType == null) {
                        return null;
                    }
                    com.sun.mirror.type.TypeMirror result =
                        (com.sun.mirror.type.TypeMirror) javelin.mirror.Utilities.createMirrorType(
                            topType, typeImpl.getToolEnvironment());
                    return result instanceof javelin.mirror.ErrorType ? null : result;
                }
                return null;
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Member version of getTopType: the same conversion and ErrorType filtering, applied to
         * the declared entity of a MemberDeclarationImpl.
         */
        public static com.sun.mirror.type.TypeMirror getTopType(com.sun.mirror.declaration.MemberDeclaration decl) {
            if (decl == null) {
                return null;
            }
            if (decl instanceof javelin.mirror.MemberDeclarationImpl) {
                javelin.mirror.MemberDeclarationImpl declImpl =
                    (javelin.mirror.MemberDeclarationImpl) decl;
                javelin.java.typesystem.ITypeInfo topType =
                    ((javelin.java.typesystem.IDeclaredEntity) declImpl.getDeclaredEntity()).getTopType();
                if (topType == null) {
                    return null;
                }
                com.sun.mirror.type.TypeMirror result =
                    (com.sun.mirror.type.TypeMirror) javelin.mirror.Utilities.createMirrorType(
                        topType, declImpl.getToolEnvironment());
                return result instanceof javelin.mirror.ErrorType ? null : result;
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (decl != null ? decl.getClass().getName() : "null"));
        }
        
        /**
         * A Javelin mirror that is not a declaration gets a new empty ArrayList, whereas null
         * input gets the immutable Collections.emptyList, so callers must not count on being able
         * to modify the result.
         */
        public static java.util.List<MethodDeclaration> getAllMethods(com.sun.mirror.type.TypeMirror type) {
            if (type == null) {
                return Collections.emptyList();
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    return getAllMethodsImpl((javelin.mirror.TypeDeclarationImpl) type);
                }
                return new ArrayList<MethodDeclaration>(0);                
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Declaration version of getAllMethods: it casts directly and shares getAllMethodsImpl, so
         * both overloads build the same list for the same Javelin object.
         */
        public static java.util.List<MethodDeclaration> getAllMethods(com.sun.mirror.declaration.TypeDeclaration type) {
            if (type == null) {
                return java.util.Collections.emptyList();
            }
            if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                return getAllMethodsImpl((javelin.mirror.TypeDeclarationImpl) type);
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Builds one new MethodDeclarationImpl per entry of IClass.getMethods(), in that list's
         * order and in the declaration's tool environment. Which methods the list includes is
         * decided by the type system; getMethods(TypeDeclaration) below uses the mirror API's own
         * getMethods instead.
         */
        private static java.util.List<MethodDeclaration> getAllMethodsImpl(javelin.mirror.TypeDeclarationImpl declImpl) {
            if (declImpl == null) {
                return java.util.Collections.emptyList();
            }
            javelin.java.typesystem.IClass clazz =
                (javelin.java.typesystem.IClass) declImpl.getTypeDeclaration();
            java.util.List methods = clazz.getMethods();
            int size = methods.size();
            if (size == 0) {
                return java.util.Collections.emptyList();
            }
            // The list is presized to the method count, so filling it never triggers a resize.
            java.util.List<MethodDeclaration> result = new java.util.ArrayList(size);
            for (int i = 0; i < size; i++) {
                result.add(new javelin.mirror.MethodDeclarationImpl(
                    (javelin.java.typesystem.IMethod) methods.get(i),
                    declImpl.getToolEnvironment()));        
            }
            return result;            
        }
        
        
        /**
         * Passes straight through to the mirror API, so any implementation works and the result is
         * whatever that implementation returns; null input gives an empty list.
         */
        public static java.util.Collection<? extends MethodDeclaration> getMethods(
            TypeDeclaration type) {
            if (type == null) {
                return java.util.Collections.emptyList();
            }
            return type.getMethods();
        }
        
        /**
         * Finds one method by name alone through IClass.getMethod(name). When several methods
         * share the name, the type system decides which one is returned; an unknown name gives
         * null.
         */
        public static MethodDeclaration getMethod(
            com.sun.mirror.declaration.TypeDeclaration type,
            String name) {
            if (type == null) {
                return null;
            }
            if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                return _getMethod((javelin.mirror.TypeDeclarationImpl) type, name);
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Mirror version of the name-only lookup; a Javelin mirror that is not a declaration has
         * no methods and gives null.
         */
        public static MethodDeclaration getMethod(
            com.sun.mirror.type.TypeMirror type,
            String name) {
            if (type == null) {
                return null;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    return _getMethod((javelin.mirror.TypeDeclarationImpl) type, name);
                }
                return null;
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Wraps the IClass match in a new MethodDeclarationImpl in the declaration's tool
         * environment, so repeated calls return different wrapper objects.
         */
        private static MethodDeclaration _getMethod(
            javelin.mirror.TypeDeclarationImpl declImpl,
            String name) {
            if (declImpl == null) {
                return null;
            }
            javelin.java.typesystem.IClass clazz =
                (javelin.java.typesystem.IClass) declImpl.getTypeDeclaration();
            javelin.java.typesystem.IMethod method = clazz.getMethod(name);
            if (method == null) {
                return null;
            }
            return new javelin.mirror.MethodDeclarationImpl(method, declImpl.getToolEnvironment());
        }
        
        /**
         * Returns the methods of this type as a list.
         */
        public static java.util.List<MethodDeclaration> getMethods(com.sun.mirror.type.TypeMirror type) {
            // The declaration's getMethods() collection is copied into a new ArrayList so the
            // result is a List; the copy is a separate list from the wrapper's own collection.
            if (type == null) {
                return java.util.Collections.emptyList();
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    java.util.Collection<?extends MethodDeclaration> methods =
                        ((javelin.mirror.TypeDeclarationImpl) type).getMethods();
                    return new java.util.ArrayList<MethodDeclaration>(methods);
                }
                return java.util.Collections.emptyList();
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Name-only lookup passes -1 to the private worker, which reads it as any number of
         * parameters. The public count-taking overloads reject negative counts, so -1 can only
         * arrive from these name-only overloads.
         */
        public static java.util.List<MethodDeclaration> getMethods(
            com.sun.mirror.declaration.TypeDeclaration type,
            String name) {
            if (type == null) {
                return java.util.Collections.emptyList();
            }
            if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                return getMethods((javelin.mirror.TypeDeclarationImpl) type, name, -1);
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Returns the methods of this type with the given name.
         * 
         * @param name the name of the methods to retrieve.
         */
        public static java.util.List<MethodDeclaration> getMethods(
            com.sun.mirror.type.TypeMirror type,
            String name) {
            // Mirror version of the name-only lookup; a Javelin mirror that is not a declaration
            // gives an immutable empty list.
            if (type == null) {
                return java.util.Collections.emptyList();
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    return getMethods((javelin.mirror.TypeDeclarationImpl) type, name, -1);
                }
                return java.util.Collections.emptyList();
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        
        /**
         * Returns the methods of this type with the given name and number
         * of parameters.
         * 
         * @param name the name of the methods to retrieve.
         * @param paramCount the number of parameters declared in the 
         * method signature.
         */
        public static java.util.List<MethodDeclaration> getMethods(
            com.sun.mirror.declaration.TypeDeclaration type,
            String name,
            int paramCount) {
            // The count is checked only after the null test, so a null type with a negative count
            // returns an empty list instead of throwing IllegalArgumentException.
            if (type == null) {
                return java.util.Collections.emptyList();
            }
            if (paramCount < 0) {
                throw new IllegalArgumentException("paramCount must be non-negative");
            }
            if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                return getMethods((javelin.mirror.TypeDeclarationImpl) type, name, paramCount);
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        public static java.util.List<MethodDeclaration> getMethods(
            com.sun.mirror.type.TypeMirror type,
            String name,
            int paramCount) {
            // Same order of checks as the declaration version; a Javelin mirror that is not a
            // declaration returns an empty list once the count has passed validation.
            if (type == null) {
                return java.util.Collections.emptyList();
            }
            if (paramCount < 0) {
                throw new IllegalArgumentException("paramCount must be non-negative");
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {                            
                    return getMethods((javelin.mirror.TypeDeclarationImpl) type, name, paramCount);
                }
                return java.util.Collections.emptyList();
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));    
        }
        
        /**
         * Queries the IClass by name, adding the parameter count when one is given, then wraps
         * each match in a new MethodDeclarationImpl sharing the declaration's tool environment; no
         * matches give an immutable empty list.
         */
        private static java.util.List<MethodDeclaration> getMethods(
            javelin.mirror.TypeDeclarationImpl declImpl,
            String name,
            int paramCount) {
            if (declImpl == null) {
                return java.util.Collections.emptyList();
            }
            javelin.java.typesystem.IClass clazz =
                (javelin.java.typesystem.IClass) declImpl.getTypeDeclaration(); 
            java.util.List methods;
            // -1 means any number of parameters
            if (paramCount == -1) {
                methods = clazz.getMethods(name);
            }
            else {
                // The third argument is false on every call from this class and is passed to the
                // type system unchanged.
                methods = clazz.getMethods(name, paramCount, false);
            }
            int size = methods.size();
            if (size == 0) {
                return java.util.Collections.emptyList();
            }
            java.util.List<MethodDeclaration> result = new java.util.ArrayList(size);
            for (int i = 0; i < size; i++) {
                javelin.java.typesystem.IMethod method = 
                    (javelin.java.typesystem.IMethod) methods.get(i);
                result.add(new javelin.mirror.MethodDeclarationImpl(method, declImpl.getToolEnvironment()));
            }
            return result;
        }
        
        /**
         * Returns the method with the given name and parameter types in this
         * type, or null if there is none.
         */
        public static MethodDeclaration getMethod(
            com.sun.mirror.declaration.TypeDeclaration type,
            String name,
            java.util.List paramTypes) {
            if (type == null) {
                return null;
            }
            if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                // Delegates to the exact-signature worker, which turns each entry of paramTypes
                // into a type-system type before the lookup.
                return _getMethod((javelin.mirror.TypeDeclarationImpl) type, name, paramTypes);    
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Mirror version of the exact-signature lookup; a Javelin mirror that is not a declaration
         * has no methods and gives null.
         */
        public static MethodDeclaration getMethod(
            com.sun.mirror.type.TypeMirror type,
            String name,
            java.util.List paramTypes) {
            if (type == null) {
                return null;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    return _getMethod((javelin.mirror.TypeDeclarationImpl) type, name, paramTypes);
                }
                return null;
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Converts each parameter mirror into the type-system type needed by getMethod(name,
         * types). paramTypes must not be null, because its size is read first. A null element or a
         * non-Javelin element makes the lookup return null rather than throw. A void mirror (code
         * 8) does the same, since void cannot be a parameter type.
         */
        private static MethodDeclaration _getMethod(
            javelin.mirror.TypeDeclarationImpl typeDecl,
            String name,
            java.util.List paramTypes) {
            if (typeDecl == null) {
                return null;
            }
            int numParam = paramTypes.size();
            // With no parameters the immutable empty list is used; the loop then adds nothing, so
            // that list is never written to.
            java.util.List<javelin.java.typesystem.ITypeInfo> jParamTypes = numParam == 0 ?
                java.util.Collections.emptyList() :
                new java.util.ArrayList<javelin.java.typesystem.ITypeInfo>(numParam);
            for (int i = 0; i < numParam; i++) {
                Object type =  paramTypes.get(i);
                if (type == null) {
                    return null;
                }
                if (!(type instanceof javelin.mirror.MirrorImpl)) {
                    return null;
                }
                // The code chooses the source of each type: declarations, primitives and arrays
                // through getType(), wildcards through getWildcardType(), type parameters through
                // getTypeVariable(). For paramTypes [int mirror, String[] mirror], jParamTypes
                // becomes the primitive type followed by the array type, in the same order.
                switch (((javelin.mirror.MirrorImpl) type).getInstanceType()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 7:
                    {
                        javelin.mirror.TypeDeclarationImpl paramType =
                            (javelin.mirror.TypeDeclarationImpl) type;
                        jParamTypes.add(paramType.getType());
                        break;       
                    }
                    case 8:
                    {
                        return null;
                    }
                    case 0:
                    {
                        javelin.mirror.PrimitiveTypeImpl primitiveType =
                            (javelin.mirror.PrimitiveTypeImpl) type;
                        jParamTypes.add(primitiveType.getType());
                        break;
                    }
                    case 6:
                    {
                        javelin.mirror.ArrayTypeImpl arrayType =
                            (javelin.mirror.ArrayTypeImpl) type;
                        jParamTypes.add(arrayType.getType());
                        break;
                    }
                    case 5:
                    {
                        javelin.mirror.WildcardTypeImpl wildcard =
                            (javelin.mirror.WildcardTypeImpl) type;
                        jParamTypes.add(wildcard.getWildcardType());
                        break;
                    }
                    case 17:
                    {
                        javelin.mirror.TypeParameterDeclarationImpl paramImpl =
                            (javelin.mirror.TypeParameterDeclarationImpl) type;
                        jParamTypes.add(paramImpl.getTypeVariable());
                        break;
                    }
                    default:
                    {
                        throw new IllegalStateException("unrecognized type mirror " + type.getClass().getName());    
                    }
                }
            }
            javelin.java.typesystem.IMethod method =
                typeDecl.getType().getMethod(name, jParamTypes);
            if (method == null) {
                return null;
            }
            // A parameterized match is replaced by its getDeclaredMethod() before wrapping, so the
            // returned wrapper is built on the declared method.
            if (method.isParameterizedMethod()) {
                method = ((javelin.java.typesystem.IMethod.IParamMethod) method).getDeclaredMethod();
            }
            return new javelin.mirror.MethodDeclarationImpl(method, typeDecl.getToolEnvironment());
        }
        
        /**
         * Returns the constructors reported by the TypeDeclarationImpl itself; any other Javelin
         * mirror gives an immutable empty list.
         */
        public static java.util.Collection<ConstructorDeclaration> getConstructors(com.sun.mirror.type.TypeMirror type) {
            if (type == null) {
                return java.util.Collections.emptyList();
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    return ((javelin.mirror.TypeDeclarationImpl) type).getConstructors();
                }
                return Collections.emptyList();
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Declaration version: it casts directly and returns the wrapper's own constructor
         * collection.
         */
        public static java.util.Collection<ConstructorDeclaration> getConstructors(com.sun.mirror.declaration.TypeDeclaration type) {
            if (type == null) {
                return java.util.Collections.emptyList();
            }
            if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                return ((javelin.mirror.TypeDeclarationImpl) type).getConstructors();
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        /**
         * Returns the constructors of this type that declare the given
         * number of parameters.
         * 
         * @param numParam the number of parameters declared in the 
         * constructor signature.
         */
        public static java.util.Collection<ConstructorDeclaration> getConstructors(
            com.sun.mirror.type.TypeMirror type,
            int numParam) {
            // Mirror version of the count lookup; a Javelin mirror that is not a declaration gives
            // an empty list.
            if (type == null) {
                return java.util.Collections.emptyList();
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    return getConstructors((javelin.mirror.TypeDeclarationImpl) type, numParam);
                }
                return java.util.Collections.emptyList();
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Returns the constructors of this type that declare the given
         * number of parameters.
         *
         * @param numParam the number of parameters declared in the 
         * constructor signature.
         */
        public static java.util.Collection<ConstructorDeclaration> getConstructors(
            com.sun.mirror.declaration.TypeDeclaration type,
            int numParam) {
            // Declaration version of the count lookup; it casts directly and shares the private
            // worker.
            if (type == null) {
                return java.util.Collections.emptyList();
            }
            if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                return getConstructors((javelin.mirror.TypeDeclarationImpl) type, numParam);
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Asks the IClass for constructors by parameter count and wraps each in a new
         * ConstructorDeclarationImpl in the same tool environment; numParam is passed to the type
         * system as given.
         */
        private static java.util.Collection<ConstructorDeclaration> getConstructors(
            javelin.mirror.TypeDeclarationImpl type,
            int numParam) {
            if (type == null) {
                return java.util.Collections.emptyList();
            }
            java.util.List methods =
                ((javelin.java.typesystem.IClass) type.getTypeDeclaration()).getConstructors(numParam);
            int size = methods.size();
            if (size == 0) {
                return java.util.Collections.emptyList();
            }
            java.util.List<javelin.mirror.ConstructorDeclarationImpl> results =
                new java.util.ArrayList<javelin.mirror.ConstructorDeclarationImpl>(size);
            for (int i = 0; i < size; i++) {
                javelin.java.typesystem.IMethod method = (javelin.java.typesystem.IMethod) methods.get(i);
                results.add(new javelin.mirror.ConstructorDeclarationImpl(method, type.getToolEnvironment()));
            }
            // The list holds ConstructorDeclarationImpl elements and is returned through a raw
            // Collection cast, so it can be declared with ConstructorDeclaration as its element
            // type.
            return (java.util.Collection) results;
        }
        
        /**
         * Returns the constructor with the given parameter types in this
         * type, or null if there is none.
         * 
         * @param paramTypes a collection of parameter types for the constructor 
         * signature being queried.
         */
        public static ConstructorDeclaration getConstructor(
            com.sun.mirror.type.TypeMirror type,
            java.util.List paramTypes) {
            // Mirror version of the exact-signature constructor lookup; a Javelin mirror that is
            // not a declaration gives null.
            if (type == null) {
                return null;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    return getConstructor((javelin.mirror.TypeDeclarationImpl) type, paramTypes);                    
                }
                return null;
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        /**
         * Returns the constructor with the given parameter types in this
         * type, or null if there is none.
         * 
         * @param paramTypes a collection of parameter types for the constructor 
         * signature being queried.
         */
        public static ConstructorDeclaration getConstructor(
            com.sun.mirror.declaration.TypeDeclaration type,
            java.util.List paramTypes) {
            if (type == null) {
                return null;
            }
            if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                // Declaration version: it casts directly and shares the worker that converts
                // paramTypes.
                return getConstructor((javelin.mirror.TypeDeclarationImpl) type, paramTypes);
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
            
        }
        
        /**
         * Converts parameter mirrors the same way _getMethod does, then calls
         * getConstructor(types). Null list elements, non-Javelin elements and void mirrors make it
         * return null, an unrecognised code throws IllegalStateException, and paramTypes itself
         * must not be null.
         */
        private static ConstructorDeclaration getConstructor(
            javelin.mirror.TypeDeclarationImpl typeDecl, 
            java.util.List paramTypes) {
            if (typeDecl == null) {
                return null;
            }
            int numParam = paramTypes.size();
            // The raw Collections.EMPTY_LIST is used for zero parameters; it is never added to,
            // because the loop does not run.
            java.util.List<javelin.java.typesystem.IClass> jParamTypes = numParam == 0 ?
                java.util.Collections.EMPTY_LIST :
                new java.util.ArrayList<javelin.java.typesystem.IClass>(numParam);
            for (int i = 0; i < numParam; i++) {
                Object type =  paramTypes.get(i);
                if (type == null) {
                    return null;
                }
                if (!(type instanceof javelin.mirror.MirrorImpl)) {
                    return null;
                }
                switch (((javelin.mirror.MirrorImpl) type).getInstanceType()) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 7:
                {
                    javelin.mirror.TypeDeclarationImpl paramType =
                        (javelin.mirror.TypeDeclarationImpl) type;
                    jParamTypes.add(paramType.getType());
                    break;       
                }
                case 8:
                {
                    return null;
                }
                case 0:
                {
                    javelin.mirror.PrimitiveTypeImpl primitiveType =
                        (javelin.mirror.PrimitiveTypeImpl) type;
                    jParamTypes.add(primitiveType.getType());
                    break;
                }
                case 6:
                {
                    javelin.mirror.ArrayTypeImpl arrayType =
                        (javelin.mirror.ArrayTypeImpl) type;
                    jParamTypes.add(arrayType.getType());
                    break;
                }
                case 5:
                {
                    javelin.mirror.WildcardTypeImpl wildcard =
                        (javelin.mirror.WildcardTypeImpl) type;
                    jParamTypes.add(wildcard.getWildcardType());
                    break;
                }
                case 17:
                {
                    javelin.mirror.TypeParameterDeclarationImpl paramImpl =
                        (javelin.mirror.TypeParameterDeclarationImpl) type;
                    jParamTypes.add(paramImpl.getTypeVariable());
                    break;
                }
                default:
                {
                    throw new IllegalStateException("unrecognized type mirror " + type.getClass().getName());    
                }
                }
            }
            javelin.java.typesystem.IMethod method =
                typeDecl.getType().getConstructor(jParamTypes);
            if (method == null) {
                return null;
            }
            // A parameterized constructor is replaced by its getDeclaredMethod() before wrapping,
            // as in _getMethod.
            if (method.isParameterizedMethod()) {
                method = ((javelin.java.typesystem.IMethod.IParamMethod) method).getDeclaredMethod();
            }
            return new javelin.mirror.ConstructorDeclarationImpl(method, typeDecl.getToolEnvironment());
        }
        
        /**
         * Returns the fields of this type.
         */
        public static java.util.List<FieldDeclaration> getAllFields(com.sun.mirror.type.TypeMirror type) {
            // Wraps every field that the declared entity's IClass.getFields() reports; a Javelin
            // mirror that is not a declaration gives an empty list.
            if (type == null) {
                return java.util.Collections.emptyList();
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    return getAllFields((javelin.mirror.TypeDeclarationImpl) type);
                }
                return Collections.emptyList();
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects Found " +
                    (type != null ? type.getClass().getName() : "null"));
            
        }
        /**
         * Returns the fields of this type.
         */
        public static java.util.List<FieldDeclaration> getAllFields(com.sun.mirror.declaration.TypeDeclaration type) {
            if (type == null) {
                return java.util.Collections.emptyList();
            }
            if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                // Declaration version: it casts directly and shares the private worker.
                return getAllFields((javelin.mirror.TypeDeclarationImpl) type);
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
            
        }
        
        /**
         * Builds one new FieldDeclarationImpl per reported field, in list order, sized up front; a
         * type with no fields gives an immutable empty list.
         */
        private static java.util.List<FieldDeclaration> getAllFields(javelin.mirror.TypeDeclarationImpl declImpl) {
            if (declImpl == null) {
                return java.util.Collections.emptyList();
            }
            javelin.java.typesystem.IClass clazz = 
                (javelin.java.typesystem.IClass) declImpl.getDeclaredEntity();
            // Fields are read from getDeclaredEntity(), while the method and constructor helpers
            // read getTypeDeclaration(); both are cast to IClass.
            java.util.List fields = clazz.getFields();
            int size = fields.size();
            if (size == 0) {
                return java.util.Collections.emptyList();
            }
            java.util.List<FieldDeclaration> result = new java.util.ArrayList<FieldDeclaration>(size);
            for (int i = 0; i < size; i++) {
                result.add(new javelin.mirror.FieldDeclarationImpl(
                    (javelin.java.typesystem.IField) fields.get(i),
                    declImpl.getToolEnvironment()));
            }
            return result;    
        }
        
        /**
         * Returns the field of name name in this type.
         */
        public static List<FieldDeclaration> getField(
            com.sun.mirror.declaration.TypeDeclaration type,
            String name) {
            // Although it looks up a single name, the result is a List holding zero or one field,
            // and never null for a Javelin declaration.
            if (type == null) {
                return java.util.Collections.emptyList();
            }
            if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                return getField((javelin.mirror.TypeDeclarationImpl) type, name);
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Returns the field of name name in this type.
         */
        public static List<FieldDeclaration> getField(
            com.sun.mirror.type.TypeMirror type,
            String name) {
            // Mirror version: a Javelin mirror that is not a declaration gives an empty list, and
            // null input gives an empty list too.
            if (type == null) {
                return java.util.Collections.emptyList();
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    return getField((javelin.mirror.TypeDeclarationImpl) type, name);
                }
                return Collections.emptyList();
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * IClass.getField(name) yields at most one field. A hit is wrapped in a new ArrayList of
         * capacity 1; a miss gives an immutable empty list.
         */
        private static List<FieldDeclaration> getField(
            javelin.mirror.TypeDeclarationImpl declImpl, 
            String name) {
            if (declImpl == null) {
                return java.util.Collections.emptyList();
            }
            javelin.java.typesystem.IClass clazz =
                (javelin.java.typesystem.IClass) declImpl.getDeclaredEntity();
            javelin.java.typesystem.IField field = clazz.getField(name);
            if (field == null) {
                return java.util.Collections.emptyList();
            }
            java.util.List<FieldDeclaration> result = new java.util.ArrayList<FieldDeclaration>(1);
            result.add(new javelin.mirror.FieldDeclarationImpl(field, declImpl.getToolEnvironment()));
            return result;
        }
        
        
        /**
         * Returns the package this type is declared within.
         */
        public static PackageDeclaration getPackage(com.sun.mirror.type.TypeMirror type) {
            // Only a TypeDeclarationImpl can report its package; other Javelin mirrors give null,
            // as does null input.
            if (type == null) {
                return null;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    return ((javelin.mirror.TypeDeclarationImpl) type).getPackage();
                }
                return null;
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
            
        }
        
        /**
         * Returns the package this type is declared within.
         */
        public static PackageDeclaration getPackage(com.sun.mirror.declaration.TypeDeclaration type) {
            if (type == null) {
                return null;
            }
            if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                // Returns the package reported by the TypeDeclarationImpl wrapper itself.
                return ((javelin.mirror.TypeDeclarationImpl) type).getPackage();
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        
        
        /**
         * Returns the types declared in this type, leaving out error types.
         */
        public static java.util.Collection<com.sun.mirror.declaration.TypeDeclaration> getNestedTypes(com.sun.mirror.type.TypeMirror type) {
            // Mirror version: a Javelin mirror that is not a declaration gives an empty list.
            if (type == null) {
                return java.util.Collections.emptyList();
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    return getNestedTypes((javelin.mirror.TypeDeclarationImpl) type);
                }
                return Collections.emptyList();
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Returns the types declared in this type, leaving out error types.
         */
        public static java.util.Collection<com.sun.mirror.declaration.TypeDeclaration> getNestedTypes(com.sun.mirror.declaration.TypeDeclaration type) {
            if (type == null) {
                return java.util.Collections.emptyList();
            }
            if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                // Declaration version: it casts directly and shares the public worker below.
                return getNestedTypes((javelin.mirror.TypeDeclarationImpl) type);
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Public worker, also callable with a TypeDeclarationImpl directly. Each entry of
         * getTypes() is wrapped with createReferenceType in the outer type's tool environment, and
         * wrappers with instance code 7 are skipped. For example, three nested types of which one
         * wraps to code 7 give a list of two.
         */
        public static Collection<com.sun.mirror.declaration.TypeDeclaration> getNestedTypes(
            javelin.mirror.TypeDeclarationImpl type) {
            if (type == null) {
                return java.util.Collections.emptyList();
            }
            java.util.List classes = type.getTypeDeclaration().getTypes();
            int size = classes.size();
            if (size == 0) {
                return java.util.Collections.emptyList();
            }
            java.util.List<com.sun.mirror.declaration.TypeDeclaration> results =
                new java.util.ArrayList<com.sun.mirror.declaration.TypeDeclaration>(size);
            for (int i = 0; i < size; i++) {
                javelin.java.typesystem.ITypeInfo jType =
                    (javelin.java.typesystem.ITypeInfo) classes.get(i);
                javelin.mirror.TypeDeclarationImpl typeDecl =
                    javelin.mirror.Utilities.createReferenceType(jType,
                        type.getToolEnvironment());
                if (typeDecl.getInstanceType() == 7) {
                    continue;
                }
                results.add(typeDecl);
            }
            return results;
        }
        
        /**
         * Returns the nested type of a given name. 
         */
        public static com.sun.mirror.declaration.TypeDeclaration getNestedType(
            com.sun.mirror.type.TypeMirror type,
            String name) {
            // Singular lookup despite delegating to getNestedTypes(impl, name): it returns one
            // declaration or null, never a collection.
            if (type == null) {
                return null;                
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    return getNestedTypes((javelin.mirror.TypeDeclarationImpl) type, name);
                }
                return null;
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Returns the nested type of a given name. 
         */
        public static com.sun.mirror.declaration.TypeDeclaration getNestedType(
            com.sun.mirror.declaration.TypeDeclaration type,
            String name) {
            if (type == null) {
                return null;                
            }
            if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                // Declaration version of the singular lookup; it casts directly and shares the
                // name-based worker.
                return getNestedTypes((javelin.mirror.TypeDeclarationImpl) type, name);
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Finds a member type by name with IClass.getType(name). No match, or a wrapper with
         * instance code 7, gives null, matching the filtering in the list version.
         */
        public static com.sun.mirror.declaration.TypeDeclaration getNestedTypes(
            javelin.mirror.TypeDeclarationImpl type,
            String name) {
            if (type == null) {
                return null;
            }
            javelin.java.typesystem.ITypeInfo match =
                ((javelin.java.typesystem.IClass) type.getTypeDeclaration()).getType(name);
            if (match == null) {
                return null;
            }
            javelin.mirror.TypeDeclarationImpl result =
                javelin.mirror.Utilities.createReferenceType(match, type.getToolEnvironment());
            return result.getInstanceType() == 7 ? null : result;
        }
        
        /**
         * Is this type represented by source code.
         */
        public static boolean isSource(com.sun.mirror.type.TypeMirror type) {
            // Asks the type-system object behind each kind whether it comes from source.
            // Primitives (0) and void (8) answer false without a lookup, and an unrecognised code
            // throws IllegalStateException.
            if (type == null) {
                return false;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                switch (((javelin.mirror.MirrorImpl) type).getInstanceType()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 7:
                    {
                        return ((javelin.mirror.TypeDeclarationImpl) type).getType().isSource();
                    }
                    case 8:
                    case 0:
                    {
                        return false;
                    }
                    case 6:
                    {
                        return ((javelin.mirror.ArrayTypeImpl) type).getType().isSource();
                    }
                    case 5:
                    {
                        return ((javelin.mirror.WildcardTypeImpl) type).getWildcardType().isSource();
                    }
                    case 17:
                    {
                        return ((javelin.mirror.TypeParameterDeclarationImpl) type).
                            getTypeVariable().isSource();
                    }
                    default:
                    {
                        throw new IllegalStateException("unrecognized type mirror " + type.getClass().getName());
                    }
                }
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Is this type represented by source code.
         */
        public static boolean isSource(com.sun.mirror.declaration.TypeDeclaration type) {
            if (type == null) {
                return false;
            }
            if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                // Any TypeDeclarationImpl is asked through getType(), whatever its instance code.
                return ((javelin.mirror.TypeDeclarationImpl) type).getType().isSource();
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Returns the Javelin file that declares a type. Codes 1 to 4 use the declaring file of
         * getType(), code 17 uses the type variable's declaring file, and codes 0, 5, 6, 7 and 8
         * return null. Code 7 is grouped here with the kinds that have no file, while
         * getJavelinFile(TypeDeclaration) below asks getType() for any TypeDeclarationImpl.
         */
        public static IJavelinFile getJavelinFile(
            com.sun.mirror.type.TypeMirror type) {
            if (type == null) {
                return null;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                switch (((javelin.mirror.MirrorImpl) type).getInstanceType()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    {    
                        return ((javelin.mirror.TypeDeclarationImpl) type).getType().getDeclaringFile();
                    }
                    case 0:
                    case 8:
                    case 5:
                    case 6:
                    case 7:
                    {
                        return null;
                    }
                    case 17:
                    {
                        javelin.mirror.TypeParameterDeclarationImpl impl =
                            (javelin.mirror.TypeParameterDeclarationImpl) type;
                        return impl.getTypeVariable().getDeclaringFile();
                    }
                    default:
                    {
                        throw new IllegalStateException("unrecognized type mirror " + type.getClass().getName());
                    }
                }
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        public static IJavelinFile getJavelinFile(com.sun.mirror.declaration.TypeDeclaration type) {
            if (type == null) {
                return null;
            }
            if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                return ((javelin.mirror.TypeDeclarationImpl) type).getType().getDeclaringFile();
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Returns whether or not this type mirror represents a reference type
         *
         * @return true - if this represents a reference type.
         */
        public static boolean isReferenceType(com.sun.mirror.type.TypeMirror type) {
            if (type == null) {
                return false;
            }
            // Kinds not listed, including primitive and void mirrors, fall through to false
            // without throwing, unlike the other switches in this class.
            if (type instanceof javelin.mirror.MirrorImpl) {
                // Arrays (code 6) count as reference types without asking the type system;
                // declaration, wildcard and type-variable codes defer to their type-system object.
                switch (((javelin.mirror.MirrorImpl) type).getInstanceType()) {
                    case 6:
                    {
                        return true;
                    }
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 7:
                    {
                        javelin.mirror.TypeDeclarationImpl typeImpl =
                            (javelin.mirror.TypeDeclarationImpl) type;
                        return typeImpl.getType().isReferenceType();
                    }
                    case 5:
                    {
                        javelin.mirror.WildcardTypeImpl wildcardImpl =
                            (javelin.mirror.WildcardTypeImpl) type;
                        return wildcardImpl.getWildcardType().isReferenceType();
                    }
                    case 17:
                    {
                        javelin.mirror.TypeParameterDeclarationImpl paramImpl =
                            (javelin.mirror.TypeParameterDeclarationImpl) type;
                        return paramImpl.getTypeVariable().isReferenceType();
                    }
                    default:
                    {
                        break;
                    }
                }
                return false;   
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null")); 
        }
        
        /**
         * Returns whether or not this type declaration represents a reference type
         *
         * @return true - if this represents a reference type.
         */
        public static boolean isReferenceType(com.sun.mirror.declaration.TypeDeclaration type) {
            if (type == null) {
                return false;
            }
            if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                // Any TypeDeclarationImpl defers to getType().isReferenceType(), whatever its
                // instance code.
                return ((javelin.mirror.TypeDeclarationImpl) type).getType().isReferenceType();
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Anonymity comes from the wrapper's getTypeDeclaration(); Javelin mirrors that are not
         * declarations are reported as not anonymous.
         */
        public static boolean isAnonymous(TypeMirror type) {
            if (type == null) {
                return false;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    return ((javelin.mirror.TypeDeclarationImpl) type).getTypeDeclaration().isAnonymous();
                }
                return false;
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
            
        }
        
        public static boolean isAnonymous(TypeDeclaration type) {
            if (type == null) {
                return false;
            }
            if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                // Declaration version: it casts directly and asks the same
                // getTypeDeclaration().isAnonymous().
                return ((javelin.mirror.TypeDeclarationImpl) type).getTypeDeclaration().isAnonymous();
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Locality comes from the wrapper's getTypeDeclaration(); Javelin mirrors that are not
         * declarations are reported as not local.
         */
        public static boolean isLocal(TypeMirror type) {
            if (type == null) {
                return false;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    return ((javelin.mirror.TypeDeclarationImpl) type).getTypeDeclaration().isLocal();
                }
                return false;
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        public static boolean isLocal(TypeDeclaration type) {
            if (type == null) {
                return false;
            }
            if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                // Declaration version: it casts directly and asks the same
                // getTypeDeclaration().isLocal().
                return ((javelin.mirror.TypeDeclarationImpl) type).getTypeDeclaration().isLocal();
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * A type counts as duplicate when the object behind the wrapper is a
         * javelin.java.typesystem.DuplicateType. The test is a plain instanceof, so subclasses of
         * DuplicateType count too.
         */
        public static boolean isDuplicateType(TypeMirror type) {
            if (type == null) {
                return false;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    return ((javelin.mirror.TypeDeclarationImpl) type).getTypeDeclaration()
                        instanceof javelin.java.typesystem.DuplicateType;
                }
                return false;
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        public static boolean isDuplicateType(TypeDeclaration type) {
            if (type == null) {
                return false;
            }
            if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                // Declaration version of the same instanceof test on getTypeDeclaration().
                return ((javelin.mirror.TypeDeclarationImpl) type).getTypeDeclaration()
                    instanceof javelin.java.typesystem.DuplicateType;
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Returns the type-system signature string for each kind. Code 7 returns null instead, and
         * void goes through VoidTypeImpl rather than the VOID constant used by the name helpers.
         * The default case reports the numeric code rather than the class name.
         */
        public static String getSignature(com.sun.mirror.type.TypeMirror type) {
            if (type == null) {
                return null;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                switch (((javelin.mirror.MirrorImpl) type).getInstanceType()) {
                    case 0:
                    {
                        return ((javelin.mirror.PrimitiveTypeImpl) type).getType().getSignature();
                    }
                    case 6:
                    {
                        return ((javelin.mirror.ArrayTypeImpl) type).getType().getSignature();
                    }
                    case 7:
                    {
                        return null;
                    }
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    {
                        javelin.mirror.TypeDeclarationImpl typeImpl =
                            (javelin.mirror.TypeDeclarationImpl) type;
                        return typeImpl.getType().getSignature();
                    }
                    case 5:
                    {
                        javelin.mirror.WildcardTypeImpl wildcardImpl =
                            (javelin.mirror.WildcardTypeImpl) type;
                        return wildcardImpl.getWildcardType().getSignature();
                    }
                    case 17:
                    {
                        javelin.mirror.TypeParameterDeclarationImpl paramImpl =
                            (javelin.mirror.TypeParameterDeclarationImpl) type;
                        return paramImpl.getTypeVariable().getSignature();
                    }
                    case 8:
                    {
                        return ((javelin.mirror.VoidTypeImpl) type).getType().getSignature();
                    }
                    default:
                    {
                        throw new IllegalStateException("unknown type " + ((javelin.mirror.MirrorImpl) type).getInstanceType());
                    }
                }   
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        public static String getSignature(com.sun.mirror.declaration.TypeDeclaration type) {
            if (type == null) {
                return null;
            }
            if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                // Reads getType().getSignature() for any TypeDeclarationImpl, including one with
                // instance code 7, which the mirror overload maps to null.
                return ((javelin.mirror.TypeDeclarationImpl) type).getType().getSignature();
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Converts the name string to a type-system Name through the tool environment's CPL
         * application, then asks the IClass whether it implements that Name. The string is passed
         * to toName unchanged, so its expected form is set by the type system.
         */
        public static boolean isImplementorOf(
            TypeDeclaration decl,
            java.lang.String name) {
            if (decl == null) {
                return false;
            }
            if (decl instanceof javelin.mirror.TypeDeclarationImpl) {
                javelin.mirror.TypeDeclarationImpl declImpl =
                    (javelin.mirror.TypeDeclarationImpl) decl;
                javelin.java.typesystem.Name typeName =
                    declImpl.getToolEnvironment().getCPL().getApplication().toName(name);
                return ((javelin.java.typesystem.IClass) declImpl.getTypeDeclaration()).isImplementorOf(
                    typeName);
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (decl != null ? decl.getClass().getName() : "null"));
        }
        
        /**
         * Mirror version: the same name conversion and IClass query; a Javelin mirror that is not
         * a declaration reports false.
         */
        public static boolean isImplementorOf(TypeMirror type, java.lang.String name) {
            if (type == null) {
                return false;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    javelin.mirror.TypeDeclarationImpl declImpl =
                        (javelin.mirror.TypeDeclarationImpl) type;
                    javelin.java.typesystem.Name typeName =
                        declImpl.getToolEnvironment().getCPL().getApplication().toName(name);
                    return ((javelin.java.typesystem.IClass) declImpl.getTypeDeclaration()).isImplementorOf(
                        typeName);
                }
                return false;
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Converts the name to a Name the same way as isImplementorOf, then asks
         * IClass.isSubclassOf; null input gives false.
         */
        public static boolean isSubclassOf(TypeDeclaration decl, java.lang.String name) {
            if (decl == null) {
                return false;
            }
            if (decl instanceof javelin.mirror.TypeDeclarationImpl) {
                javelin.mirror.TypeDeclarationImpl declImpl = (javelin.mirror.TypeDeclarationImpl) decl;
                javelin.java.typesystem.Name typeName =
                    declImpl.getToolEnvironment().getCPL().getApplication().toName(name);
                return ((javelin.java.typesystem.IClass) declImpl.getTypeDeclaration()).isSubclassOf(
                    typeName);
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (decl != null ? decl.getClass().getName() : "null"));
        }
        
        /**
         * Mirror version of isSubclassOf; a Javelin mirror that is not a declaration reports
         * false.
         */
        public static boolean isSubclassOf(TypeMirror type, java.lang.String name) {
            if (type == null) {
                return false;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    javelin.mirror.TypeDeclarationImpl declImpl =
                        (javelin.mirror.TypeDeclarationImpl) type;
                    javelin.java.typesystem.Name typeName =
                        declImpl.getToolEnvironment().getCPL().getApplication().toName(name);
                    return ((javelin.java.typesystem.IClass) declImpl.getTypeDeclaration()).isSubclassOf(
                        typeName);
                }
                return false;
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Returns the superclass as a DeclaredType, built by createReferenceType in the same tool
         * environment; a type with no superclass gives null. The cast depends on the created
         * wrapper implementing DeclaredType.
         */
        public static DeclaredType getSuperType(TypeDeclaration type) {
            if (type == null) {
                return null;
            }
            if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                javelin.mirror.TypeDeclarationImpl declImpl =
                    (javelin.mirror.TypeDeclarationImpl) type;
                javelin.java.typesystem.IClass superType =
                    ((javelin.java.typesystem.IClass) declImpl.getTypeDeclaration()).getSuperclass();
                if (superType == null) {
                    return null;
                }
                return (DeclaredType)
                    javelin.mirror.Utilities.createReferenceType(superType, declImpl.getToolEnvironment());
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Mirror version: the same superclass lookup and wrapping; a Javelin mirror that is not a
         * declaration gives null.
         */
        public static DeclaredType getSuperType(TypeMirror type) {
            if (type == null) {
                return null;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                if (type instanceof javelin.mirror.TypeDeclarationImpl) {
                    javelin.mirror.TypeDeclarationImpl declImpl =
                        (javelin.mirror.TypeDeclarationImpl) type;            
                    javelin.java.typesystem.IClass superType =
                        ((javelin.java.typesystem.IClass) declImpl.getTypeDeclaration()).getSuperclass();
                    if (superType == null) {
                        return null;
                    }
                    return (DeclaredType)
                        javelin.mirror.Utilities.createReferenceType(superType, declImpl.getToolEnvironment());                    
                }
                return null;
            }
            throw new NonJavelinImplemetationException("" +
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * A plain cast that returns the same object; Javelin TypeDeclarationImpl objects are also
         * TypeMirror instances. A TypeDeclaration whose object is not a TypeMirror throws
         * ClassCastException, and null passes through as null.
         */
        public static TypeMirror getTypeMirror(com.sun.mirror.declaration.TypeDeclaration type) {
            return (com.sun.mirror.type.TypeMirror) type;
        }
        
        /**
         * Collects the type names a type refers to into a map from each name to itself;
         * getCanonicalizedName takes such a map when formatting. The instance code picks the
         * type-system object to start from, and the walk begins with isTypeParameter false, so
         * bounds of type variables are not followed.
         */
        public static java.util.Map<String,String> getNamedTypes(
            com.sun.mirror.type.TypeMirror type) {
            if (type == null) {
                return null;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                java.util.Map<String,String> names = new java.util.HashMap<String,String>();
                switch (((javelin.mirror.MirrorImpl) type).getInstanceType()) {
                    case 0:
                    {
                        javelin.mirror.PrimitiveTypeImpl primitveType =
                            (javelin.mirror.PrimitiveTypeImpl) type;
                        getNamedTypes(primitveType.getType(), names, false);
                        break;
                    }
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 7:
                    {
                        javelin.mirror.TypeDeclarationImpl typeImpl =
                            (javelin.mirror.TypeDeclarationImpl) type;
                        getNamedTypes(typeImpl.getType(), names, false);
                        break;
                    }
                    case 5:
                    {
                        javelin.mirror.WildcardTypeImpl wildcardImpl =
                            (javelin.mirror.WildcardTypeImpl) type;
                        getNamedTypes(wildcardImpl.getWildcardType(), names, false);
                        break;
                    }
                    case 6:
                    {
                        javelin.mirror.ArrayTypeImpl arrayType =
                            (javelin.mirror.ArrayTypeImpl) type;
                        getNamedTypes(arrayType.getType(), names, false);
                        break;
                    }
                    case 8:
                    {
                        getNamedTypes(javelin.java.typesystem.IClass.Types.VOID, names, false);
                        break;
                    }
                    case 17:
                    {
                        javelin.mirror.TypeParameterDeclarationImpl paramImpl =
                            (javelin.mirror.TypeParameterDeclarationImpl) type;
                        getNamedTypes(paramImpl.getTypeVariable(), names, false);
                        break;
                    }
                    default:
                    {
                        throw new IllegalStateException("unrecognized mirror type: " + type.getClass().getName());
                    }
                }
                return names;
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * For a type parameter the walk starts with isTypeParameter true, so its bounds are
         * collected too. For T extends Comparable<U>, where U is another type variable, the map
         * gets T, the display name of Comparable's declaration, and U.
         */
        public static java.util.Map<String,String> getNamedTypes(
            com.sun.mirror.declaration.TypeParameterDeclaration param) {
            if (param == null) {
                return null;
            }
            if (param instanceof javelin.mirror.TypeParameterDeclarationImpl) {
                javelin.java.typesystem.ITypeVariable typeVariable =
                    ((javelin.mirror.TypeParameterDeclarationImpl) param).getTypeVariable();
                java.util.Map<String,String> names = new java.util.HashMap<String,String>();
                getNamedTypes(typeVariable, names, true);
                return names;
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (param != null ? param.getClass().getName() : "null"));
        }
        
        /**
         * Walks one type and adds names, keyed and valued by the same string, so a repeated name
         * collapses into one entry. Primitives and other types add their display name, arrays add
         * only their innermost element type, wildcards add their bound if they have one,
         * parameterized types add the base declaration's display name and recurse into their
         * arguments unless raw, and type variables add their local name.
         */
        private static void getNamedTypes(javelin.java.typesystem.ITypeInfo clazz,
            java.util.Map names,
            boolean isTypeParameter) {
            if (clazz.isPrimitive()) {
                String name = clazz.getDisplayName();
                names.put(name, name);
            }
            else if (clazz.isArray()) {
                // All array levels are stripped before recursing, so String[][] contributes the
                // same entry as String.
                while (clazz.isArray()) {
                    clazz = ((javelin.java.typesystem.IClass) clazz).getElementType();    
                }
                getNamedTypes(clazz, names, false);
            }
            else if (clazz.isWildcardType()) {
                javelin.java.typesystem.IWildcardType wildcard =
                    (javelin.java.typesystem.IWildcardType) clazz;
                // A wildcard with no bound contributes nothing to the map.
                if (wildcard.hasBound()) {
                    getNamedTypes(wildcard.getBound(), names, false);
                }
            }
            else if (clazz.isParameterizedClass()) {
                javelin.java.typesystem.IParamType paramType =
                    (javelin.java.typesystem.IParamType) clazz;
                String baseName =
                    paramType.getTypeDeclaration().getDisplayName();
                names.put(baseName, baseName);
                // A raw type has no arguments to visit, so only its base name is added.
                if (!clazz.isRawType()) {
                    java.util.List<javelin.java.typesystem.ITypeInfo> typeArgs = paramType.getTypeArguments();
                    for (int i = 0, len = typeArgs.size(); i < len; i++) {
                        javelin.java.typesystem.ITypeInfo typeArg = typeArgs.get(i);
                        getNamedTypes(typeArg, names, false);
                    }
                }
            }
            else if (clazz.isTypeVariable()) {
                javelin.java.typesystem.ITypeVariable typeVar =
                    (javelin.java.typesystem.ITypeVariable) clazz;
                String varName = typeVar.getLocalName();
                names.put(varName, varName);
                // Bounds are followed only at the top of a type-parameter walk; nested calls pass
                // false. A type variable met inside an argument or a bound therefore adds its name
                // alone, which also stops a bound such as T extends Comparable<T> from recursing
                // without end.
                if (isTypeParameter) {
                    java.util.List<javelin.java.typesystem.IClass> bounds = typeVar.getBounds();
                    int size = bounds.size();
                    for (int i = 0; i < size; i++) {
                        javelin.java.typesystem.ITypeInfo bound = bounds.get(i);
                        getNamedTypes(bound, names, false);
                    }
                }
            }
            else {
                String name = clazz.getDisplayName();
                names.put(name, name);
            }
        }
        
        /**
         * Returns the name of the type represented, formatted using the
         * names stored in the map.
         */
        public static String getCanonicalizedName(
            com.sun.mirror.type.TypeMirror type,
            java.util.Map<String,String> map) {
            // Resolves the mirror to its type-system object with the same instance-code dispatch
            // as getNamedTypes, then has TypeDeclarationImpl.format write it into a buffer using
            // the names in map, passing false as the last argument.
            if (type == null) {
                return null;
            }
            if (type instanceof javelin.mirror.MirrorImpl) {
                javelin.java.typesystem.ITypeInfo clazz;
                switch (((javelin.mirror.MirrorImpl) type).getInstanceType()) {
                    case 0:
                    {
                        javelin.mirror.PrimitiveTypeImpl primitveType =
                            (javelin.mirror.PrimitiveTypeImpl) type;
                        clazz = primitveType.getType();
                        break;
                    }
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 7:
                    {
                        javelin.mirror.TypeDeclarationImpl typeImpl =
                            (javelin.mirror.TypeDeclarationImpl) type;
                        clazz = typeImpl.getType();
                        break;
                    }
                    case 5:
                    {
                        javelin.mirror.WildcardTypeImpl wildcardImpl =
                            (javelin.mirror.WildcardTypeImpl) type;
                        clazz = wildcardImpl.getWildcardType();
                        break;
                    }
                    case 6:
                    {
                        javelin.mirror.ArrayTypeImpl arrayType =
                            (javelin.mirror.ArrayTypeImpl) type;
                        clazz = arrayType.getType();
                        break;
                    }
                    case 8:
                    {
                        clazz = javelin.java.typesystem.IClass.Types.VOID;
                        break;
                    }
                    case 17:
                    {
                        javelin.mirror.TypeParameterDeclarationImpl paramImpl =
                            (javelin.mirror.TypeParameterDeclarationImpl) type;
                        clazz = paramImpl.getTypeVariable();
                        break;
                    }
                    default:
                    {
                        throw new IllegalStateException("unrecognized mirror type: " + type.getClass().getName());
                    }
                }
                StringBuilder buffer = new StringBuilder();
                javelin.mirror.TypeDeclarationImpl.format(clazz, map, buffer, false);
                return buffer.toString();
            }
            throw new NonJavelinImplemetationException("" + 
                    "only applicable to javelin type system objects. Found " +
                    (type != null ? type.getClass().getName() : "null"));
        }
        
        /**
         * Returns the type parameter, with its bounds, enclosed in angle
         * brackets and formatted using the names stored in the map.
         * 
         * @param param the type parameter whose canonicalized name we wish to get.
         * @param map a map of the type names used in the returned string.
         */
        public static String getCanonicalizedName(
            com.sun.mirror.declaration.TypeParameterDeclaration param,
            java.util.Map<String,String> map) {
            // format is called with true here and with false in the mirror overload; whatever it
            // writes for the type variable ends up between the brackets added around it.
            if (param == null) {
                return null;
            }
            if (param instanceof javelin.mirror.TypeParameterDeclarationImpl) {
                javelin.java.typesystem.ITypeVariable typeVariable =
                    ((javelin.mirror.TypeParameterDeclarationImpl) param).getTypeVariable();
                StringBuilder buffer = new StringBuilder();
                buffer.append('<');
                javelin.mirror.TypeDeclarationImpl.format(typeVariable, map, buffer, true);
                buffer.append('>');
                return buffer.toString();
            }
            throw new NonJavelinImplemetationException("" +
                    "only applicable to javelin type system objects. Found " +
                    (param != null ? param.getClass().getName() : "null"));
        }    
    }
    
    /**
     * Annotation helpers turn Javelin annotation instances into mirror-API values. Each value
     * wrapper gets the source file of the annotated code when that code comes from source, and the
     * value's AST node when a locator is available.
     */
    public static class Annotation {
        
        public Annotation() {}
        
        /**
         * Builds a map from element declaration to value for every non-null member value of the
         * instance. Keys are new AnnotationElementDeclarationImpl objects built from the
         * annotation type's method of the same name, and values are new AnnotationValueImpl
         * objects. Null input gives null; an instance without member values gives an immutable
         * empty map.
         */
        public static Map<AnnotationTypeElementDeclaration,AnnotationValue> 
        getAllElementValues(AnnotationMirror anno) {
            if (anno == null) {
                return null;
            }
            if (anno instanceof AnnotationMirrorImpl) {
                AnnotationMirrorImpl impl = (AnnotationMirrorImpl) anno;
                javelin.java.typesystem.IAnnotation instance =
                    impl.getAnnotationInstance();
                java.util.List<? extends javelin.java.typesystem.IAnnotationValue> values =
                    instance.getAnnotationMembers();
                int size = values.size();
                if (size == 0) {
                    return Collections.emptyMap();
                }
                java.util.Map<AnnotationTypeElementDeclaration,AnnotationValue> results =
                    new java.util.HashMap<AnnotationTypeElementDeclaration,AnnotationValue>((size * 4/3) + 1);
                javelin.java.typesystem.IClass annoType =
                    instance.getAnnotationType();
                javelin.java.typesystem.ITypeInfo type;
                // The file comes from the annotated entity itself when it is a type, otherwise
                // from its outer type, and only for source types; a non-source type, a missing
                // outer type or a missing declaration leaves ifile null.
                javelin.java.typesystem.IDeclaredEntity annotated =
                    impl.getAnnotationInstance().getDeclaration();
                IFile ifile = null;
                if (annotated != null) {
                    if (annotated.isType()) {
                        type = (javelin.java.typesystem.ITypeInfo) annotated;
                    }
                    else {
                        type = (javelin.java.typesystem.ITypeInfo) annotated.getOuterType();
                    }
                    if (type != null && type.isSource()) {
                        ifile = type.getDeclaringFile().getIFile();
                    }
                }
                // When the tool environment yields no locator, each value is wrapped with a null
                // AST node rather than failing.
                javelin.java.IJavaLocator locator =
                    javelin.mirror.Utilities.getLocator(impl.getToolEnvironment());
                
                for (int i = 0; i < size; i++) {
                    javelin.java.typesystem.IAnnotationValue value =
                        values.get(i);
                    if (value == null) {
                        continue;
                    }
                    // The element declaration is found by looking up the value's name on the
                    // annotation type.
                    javelin.java.typesystem.IMethod method = annoType.getMethod(value.getName());
                    AnnotationElementDeclarationImpl declImpl =
                        new AnnotationElementDeclarationImpl(method, impl.getToolEnvironment());
                    IAstNode node = locator == null ? null : locator.getAstNode(value);
                    AnnotationValueImpl valueImpl =
                        new AnnotationValueImpl(value, node, ifile, impl.getToolEnvironment());
                    results.put(declImpl, valueImpl);
                }
                return results;
            }
            else {
                throw new NonJavelinImplemetationException("only applicable to javelin type system objects");
            }
        }
        
        /**
         * Returns a single named element as a one-entry map, built the same way as one entry of
         * getAllElementValues. An empty map comes back when the instance holds no value for that
         * name or the annotation type has no method of that name.
         */
        public static Map<AnnotationTypeElementDeclaration, AnnotationValue>
        getAnnotationElement(AnnotationMirror anno, String name) {
            if (anno == null) {
                return null;                
            }
            if (anno instanceof AnnotationMirrorImpl) {
                AnnotationMirrorImpl impl = (AnnotationMirrorImpl) anno;
                javelin.java.typesystem.IAnnotation instance =
                    impl.getAnnotationInstance();
                javelin.java.typesystem.IAnnotationValue value =
                    instance.getAnnotationMember(name);
                javelin.java.typesystem.IMethod method =
                    instance.getAnnotationType().getMethod(name);
                if (value == null || method == null) {
                    return Collections.emptyMap();
                }
                AnnotationElementDeclarationImpl declImpl =
                    new AnnotationElementDeclarationImpl(method, impl.getToolEnvironment());
                javelin.java.typesystem.IDeclaredEntity annotated =
                    impl.getAnnotationInstance().getDeclaration();
                IFile ifile = null;
                if (annotated != null) {
                    javelin.java.typesystem.ITypeInfo type;
                    if (annotated.isType()) {
                        type = (javelin.java.typesystem.ITypeInfo) annotated;
                    }
                    else {
                        type = (javelin.java.typesystem.ITypeInfo) annotated.getOuterType();
                    }
                    if (type != null && type.isSource()) {
                        ifile = type.getDeclaringFile().getIFile();
                    }
                }
                javelin.java.IJavaLocator locator =
                    javelin.mirror.Utilities.getLocator(impl.getToolEnvironment());
                IAstNode node = locator == null ? null : locator.getAstNode(value);
                AnnotationValueImpl valueImpl =
                    new AnnotationValueImpl(value, node, ifile, impl.getToolEnvironment());
                java.util.Map<AnnotationTypeElementDeclaration,AnnotationValue>
                    results = new java.util.HashMap<AnnotationTypeElementDeclaration,AnnotationValue>(1,1);
                results.put(declImpl, valueImpl);
                return results;
            }
            else {
                throw new NonJavelinImplemetationException("only applicable to javelin type system objects");
            }    
        }
        
        /**
         * Returns only the value wrapper for the named element and never looks up its declaration,
         * so unlike getAnnotationElement it needs no matching method on the annotation type; a
         * missing value gives null.
         */
        public static AnnotationValue getAnnotationValue(
            AnnotationMirror anno,
            String name) {
            if (anno == null) {
                return null;
            }
            if (anno instanceof AnnotationMirrorImpl) {
                AnnotationMirrorImpl impl = (AnnotationMirrorImpl) anno;
                javelin.java.typesystem.IAnnotation instance =
                    impl.getAnnotationInstance();
                javelin.java.typesystem.IAnnotationValue value =
                    instance.getAnnotationMember(name);
                if (value == null) {
                    return null;
                }
                javelin.java.typesystem.ITypeInfo type;
                javelin.java.typesystem.IDeclaredEntity annotated =
                    impl.getAnnotationInstance().getDeclaration();
                IFile ifile = null;
                if (annotated != null) {
                    if (annotated.isType()) {
                        type = (javelin.java.typesystem.ITypeInfo) annotated;
                    }
                    else {
                        type = (javelin.java.typesystem.ITypeInfo) annotated.getOuterType();
                    }
                    // The file is resolved the same way as in the map builders: from the annotated
                    // type, or from the outer type of a non-type entity, and only when that type
                    // comes from source.
                    if (type != null && type.isSource()) {
                        ifile = type.getDeclaringFile().getIFile();
                    }
                }
                javelin.java.IJavaLocator locator =
                    javelin.mirror.Utilities.getLocator(impl.getToolEnvironment());
                IAstNode node = locator == null ? null : locator.getAstNode(value);
                AnnotationValueImpl valueImpl =
                    new AnnotationValueImpl(value, node, ifile, impl.getToolEnvironment());
                return valueImpl;
            }
            else {
                throw new NonJavelinImplemetationException("only applicable to javelin type system objects");
            }
            
        }
        
        /**
         * Wraps the entity the annotation is attached to with Utilities.createWrapper in the
         * annotation's tool environment and casts the result to Declaration; null input gives
         * null.
         */
        public static Declaration getAnnotationEntity(AnnotationMirror anno) {
            if (anno == null) {
                return null;
            }
            if (anno instanceof AnnotationMirrorImpl) {
                AnnotationMirrorImpl impl = (AnnotationMirrorImpl) anno;
                javelin.java.typesystem.IAnnotation instance =
                    impl.getAnnotationInstance();
                return (Declaration) javelin.mirror.Utilities.createWrapper(instance.getDeclaration(),
                    impl.getToolEnvironment());
            }
            else {
                throw new NonJavelinImplemetationException("only applicable to javelin type system objects");
            }
        }
    }
}
