/*
 * Dumps a JAM model of a class, its fields and methods to standard output as "name = value" lines
 * for inspection. The printers nest along the JAM interface hierarchy. printClass, printMethod and
 * printField each call a more general printer first, down through printMember and
 * printAnnotatedElement to printElement, so every block starts with element-level lines and ends
 * with the most specific ones. Annotations are expanded inside the annotated-element step, so they
 * appear before member and type details. All methods are static and share no state; output order
 * is purely call order.
 */
package com.bea.languages.java.jam;

import org.apache.xmlbeans.impl.jam.JAnnotatedElement;
import org.apache.xmlbeans.impl.jam.JAnnotation;
import org.apache.xmlbeans.impl.jam.JAnnotationValue;
import org.apache.xmlbeans.impl.jam.JClass;
import org.apache.xmlbeans.impl.jam.JElement;
import org.apache.xmlbeans.impl.jam.JField;
import org.apache.xmlbeans.impl.jam.JInvokable;
import org.apache.xmlbeans.impl.jam.JMember;
import org.apache.xmlbeans.impl.jam.JMethod;

/**
 * Static helper with no fields, so instances carry nothing.
 */
public class JamPrinter {
  /**
   * Prints the class block, then descends into fields and methods. Array-valued getters are
   * concatenated directly, so those lines show the array object's default toString (type and hash
   * code), not its elements; the loops further down print the elements themselves.
   */
  public static void printClass(JClass jc) {
    // println of "\n" emits two line breaks, leaving a blank gap that separates this block from
    // the previous output.
    System.out.println("\n");
    System.out.println("---------------------------------");
    System.out.println("Class " + jc.getQualifiedName());
    System.out.println("---------------------------------");
    // A JClass goes through printMember, so its element, comment and annotation lines come before
    // the class-specific lines below.
    printMember(jc);
    System.out.println("getContainingPackage()    = " + jc.getContainingPackage());
    System.out.println("getSuperclass()           = " + jc.getSuperclass());
    System.out.println("isInterface()             = " + jc.isInterface());
    System.out.println("isAnnotationType()        = " + jc.isAnnotationType());
    System.out.println("isPrimitiveType()         = " + jc.isPrimitiveType());
    System.out.println("isBuiltinType()           = " + jc.isBuiltinType());
    System.out.println("getPrimitiveClass()       = " + jc.getPrimitiveClass());
    System.out.println("isFinal()                 = " + jc.isFinal());
    System.out.println("isStatic()                = " + jc.isStatic());
    System.out.println("isAbstract()              = " + jc.isAbstract());
    System.out.println("isVoidType()              = " + jc.isVoidType());
    System.out.println("isObjectType()            = " + jc.isObjectType());
    System.out.println("isArrayType()             = " + jc.isArrayType());
    System.out.println("getArrayComponentType()   = " + jc.getArrayComponentType());
    System.out.println("getArrayDimensions()      = " + jc.getArrayDimensions());
    System.out.println("getContainingClass()      = " + jc.getContainingClass());
    System.out.println("getFieldDescriptor()      = " + jc.getFieldDescriptor());
    System.out.println("getClassLoader()          = " + jc.getClassLoader());
    System.out.println("isUnresolvedType()        = " + jc.isUnresolvedType());
    System.out.println("getImportedClasses()      = " + jc.getImportedClasses());
    System.out.println("getImportedPackages()     = " + jc.getImportedPackages());
    System.out.println("getInterfaces()           = " + jc.getInterfaces());
    System.out.println("getFields()               = " + jc.getFields());
    System.out.println("getDeclaredFields()       = " + jc.getDeclaredFields());
    System.out.println("getMethods()              = " + jc.getMethods());
    System.out.println("getDeclaredMethods()      = " + jc.getDeclaredMethods());
    System.out.println("getConstructors()         = " + jc.getConstructors());
    System.out.println("getProperties()           = " + jc.getProperties());
    System.out.println("getDeclaredProperties()   = " + jc.getDeclaredProperties());
    System.out.println("getClasses()              = " + jc.getClasses());

    // Fields from getFields are printed first and those from getDeclaredFields after, so a field
    // returned by both calls gets two blocks. Constructors and nested classes get only the summary
    // line above, not their own blocks.
    JField[] fields = jc.getFields();
    for (int i = 0; i < fields.length; i++) {
      printField(fields[i]);
    }
    fields = jc.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      printField(fields[i]);
    }
    // Methods follow the same two-pass order: getMethods first, then getDeclaredMethods.
    JMethod[] methods = jc.getMethods();
    for (int i = 0; i < methods.length; i++) {
      printMethod(methods[i]);
    }
    methods = jc.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      printMethod(methods[i]);
    }
  }

  public static void printMethod(JMethod jc) {
    System.out.println("\n");
    System.out.println("---------------------------------");
    System.out.println("Method " + jc.getQualifiedName());
    System.out.println("---------------------------------");
    // printInvocable adds member lines plus parameters and exception types before the method-only
    // properties below.
    printInvocable(jc);
    System.out.println("getReturnType()           = " + jc.getReturnType());
    System.out.println("isFinal()                 = " + jc.isFinal());
    System.out.println("isStatic()                = " + jc.isStatic());
    System.out.println("isAbstract()              = " + jc.isAbstract());
    System.out.println("isNative()                = " + jc.isNative());
    System.out.println("isSynchronized()          = " + jc.isSynchronized());
    System.out.println("getQualifiedName()        = " + jc.getQualifiedName());
  }

  /**
   * Shared step for any JInvokable, placing the parameter and exception-type lines right after the
   * member lines.
   */
  public static void printInvocable(JInvokable jc) {
    printMember(jc);
    System.out.println("getParameters()           = " + jc.getParameters());
    System.out.println("getExceptionTypes()       = " + jc.getExceptionTypes());
  }

  public static void printField(JField jc) {
    System.out.println("\n");
    System.out.println("---------------------------------");
    System.out.println("Field " + jc.getQualifiedName());
    System.out.println("---------------------------------");
    printMember(jc);
    System.out.println("getType()                = " + jc.getType());
    System.out.println("isFinal()                = " + jc.isFinal());
    System.out.println("isStatic()               = " + jc.isStatic());
    System.out.println("isVolatile()             = " + jc.isVolatile());
    System.out.println("isTransient()            = " + jc.isTransient());
    System.out.println("getQualifiedName()       = " + jc.getQualifiedName());
  }

  /**
   * Delegates first, so annotated-element output, including every annotation block, comes before
   * the containing-class, modifier and visibility lines.
   */
  public static void printMember(JMember jc) {
    printAnnotatedElement(jc);
    System.out.println("getContainingClass()    = " + jc.getContainingClass());
    System.out.println("getModifiers()          = " + jc.getModifiers());
    System.out.println("isPackagePrivate()      = " + jc.isPackagePrivate());
    System.out.println("isPrivate()             = " + jc.isPrivate());
    System.out.println("isProtected()           = " + jc.isProtected());
    System.out.println("isPublic()              = " + jc.isPublic());
  }

  public static void printAnnotatedElement(JAnnotatedElement jc) {
    printElement(jc);
    System.out.println("getComment()            = " + jc.getComment());
    System.out.println("getAnnotations()        = " + jc.getAnnotations());

    // getAnnotations is called again here for iteration, and each annotation gets its own block
    // via printAnnotation.
    JAnnotation[] anns = jc.getAnnotations();
    for (int i = 0; i < anns.length; i++) {
      printAnnotation(anns[i]);
    }
  }

  public static void printAnnotation(JAnnotation ja) {
    System.out.println("---------------------------------");
    System.out.println("Annotation " + ja.getSimpleName());
    System.out.println("---------------------------------");
    System.out.println(" getSimpleName() = " + ja.getSimpleName());
    System.out.println(" getAnnotationInstance() = " + ja.getAnnotationInstance());
    System.out.println("getValues() = " + ja.getValues());
    JAnnotationValue[] vals = ja.getValues();
    System.out.println("Values: ");
    System.out.println("---------------------------------");
    for (int i = 0; i < vals.length; i++) {
      // Each value prints its name, its value and the qualified name of its type. getType() is
      // dereferenced without a check, so this line relies on every value reporting a non-null
      // type.
      System.out.println(vals[i].getName() + " = " + vals[i].getValue() + ", type is " + vals[i].getType().getQualifiedName());
    }
  }

  /**
   * Base of the chain, reached from every printer except printAnnotation. The concatenated getters
   * render a null result as the text "null" rather than throwing.
   */
  public static void printElement(JElement jc) {
    System.out.println("getParent()            = " + jc.getParent());
    System.out.println("getSimpleName()        = " + jc.getSimpleName());
    System.out.println("getQualifiedName()     = " + jc.getQualifiedName());
    System.out.println("getSourcePosition()    = " + jc.getSourcePosition());
    System.out.println("getArtifact()          = " + jc.getArtifact());
    System.out.println("toString()             = " + jc.toString());
  }
}
