package javelin.java;

import java.util.List;

import javelin.java.typesystem.IAnnotation;
import javelin.java.typesystem.IAnnotationValue;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IDeclaredEntity;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.ITypeVariable;

/**
 * Utility class that compares old and new type information to find out
 * whether the types still match.
 */
public final class TypeDiff {

  /**
   * This method compares two arrays of class information and returns true if they do not
   * indicate any difference. Otherwise it returns false.
   * 
   * @param oldClasses the old array of class information
   * @param newClasses the new array of class information
   * @return indication of whether the classes still match
   */
  static boolean diffClasses(IClass[] oldClasses, IClass[] newClasses) {
    // A true result means no difference. A null old array matches any new array; classes are
    // compared by position, so reordering counts as a change.
    if (oldClasses == null) {
      return true;
    }
    if (oldClasses.length != newClasses.length) {
      return false;
    }

    for (int i = 0; i < oldClasses.length; ++i) {
      if (!diffClasses(oldClasses[i], newClasses[i])) {
        return false;
      }
    }

    return true;
  }

  /**
   * Members are compared in order, names by reference and values by equals.
   */
  private static boolean diffAnnos(IAnnotation oldAnno, IAnnotation newAnno) {
    List oldMembers = oldAnno.getAnnotationMembers();
    List newMembers = newAnno.getAnnotationMembers();
    if (oldMembers.size() != newMembers.size()) {
      return false;
    }

    int len = oldMembers.size();
    for (int i = 0; i < len; ++i) {
      IAnnotationValue oldValue = (IAnnotationValue) oldMembers.get(i);
      IAnnotationValue newValue = (IAnnotationValue) newMembers.get(i);
      if (oldValue.getName() != newValue.getName()) {
        return false;
      }
      if (!oldValue.getValue().equals(newValue.getValue())) {
        return false;
      }
    }

    return true;
  }

  /**
   * Returns true only if ID, type, access, the static, final and deprecated flags and the constant value all match;
   * the old ID and type must be non-null.
   */
  private static boolean diffFields(IField oldField, IField newField) {
    // compare field ID
    if (!oldField.getID().equals(newField.getID())) {
      return false;
    }
    // compare field type
    if (!oldField.getType().equals(newField.getType())) {
      return false;
    }
    // compare field access: public, protected, private, and package
    if (oldField.getAccess() != newField.getAccess()) {
      return false;
    }
    // compare field static
    if (oldField.isStatic() != newField.isStatic()) {
      return false;
    }
    // compare field final
    if (oldField.isFinal() != newField.isFinal()) {
      return false;
    }
    // compare field deprecated
    if (oldField.isDeprecated() != newField.isDeprecated()) {
      return false;
    }
    // compare constant values, which dependants fold into their checks and code
    if (!String.valueOf(constantValue(oldField)).equals(String.valueOf(constantValue(newField)))) {
      return false;
    }

    return true;
  }

  /**
   * Two null IDs or return types match; the same reference skips equals. Parameters and exceptions
   * are compared in declared order, and the parameter lists are assumed to hold
   * getParameterCount() entries.
   */
  private static boolean diffMethods(IMethod oldMethod, IMethod newMethod) {
    // compare method ID
    String oldID = oldMethod.getID();
    String newID = newMethod.getID();
    if ((oldID == null && newID != null) || (newID == null && oldID != null)) {
      return false;
    }
    if (oldID != newID) {
      if (!oldID.equals(newID)) {
        return false;
      }
    }

    // compare method return types
    ITypeInfo oldReturnType = oldMethod.getReturnType();
    ITypeInfo newReturnType = newMethod.getReturnType();
    if ((oldReturnType == null && newReturnType != null) || (newReturnType == null && oldReturnType != null)) {
      return false;
    }
    if (newReturnType == null && oldReturnType != null) {
      return false;
    }

    if (oldReturnType != newReturnType) {
      if (!oldReturnType.equals(newReturnType)) {
        return false;
      }
    }

    // compare method parameter types
    if (oldMethod.getParameterCount() != newMethod.getParameterCount()) {
      return false;
    }
    List oldParams = oldMethod.getParameterTypes();
    List newParams = newMethod.getParameterTypes();
    int paramCount = oldMethod.getParameterCount();
    for (int i = 0; i < paramCount; ++i) {
      ITypeInfo oldParamType = (ITypeInfo) oldParams.get(i);
      ITypeInfo newParamType = (ITypeInfo) newParams.get(i);
      if (!oldParamType.equals(newParamType)) {
        return false;
      }
    }

    // compare method exception types
    List oldThrows = oldMethod.getExceptionTypes();
    List newThrows = newMethod.getExceptionTypes();
    if (oldThrows.size() != newThrows.size()) {
      return false;
    }

    int throwCount = oldThrows.size();
    for (int i = 0; i < throwCount; ++i) {
      ITypeInfo oldThrowType = (ITypeInfo) oldThrows.get(i);
      ITypeInfo newThrowType = (ITypeInfo) newThrows.get(i);
      if (!oldThrowType.equals(newThrowType)) {
        return false;
      }
    }

    // compare method type parameters
    if (!typeParameters(oldMethod.getTypeParameters()).equals(typeParameters(newMethod.getTypeParameters()))) {
      return false;
    }

    // compare method modifiers
    if (!diffModifiers(oldMethod, newMethod)) {
      return false;
    }

    return true;
  }

  /**
   * Access plus the static, abstract, final and deprecated flags must all match.
   */
  private static boolean diffModifiers(IDeclaredEntity oldMethod, IDeclaredEntity newMethod) {
    // compare method access: public, protected, private, and package
    if (oldMethod.getAccess() != newMethod.getAccess()) {
      return false;
    }

    // compare method static
    if (oldMethod.isStatic() != newMethod.isStatic()) {
      return false;
    }

    // compare method abstract
    if (oldMethod.isAbstract() != newMethod.isAbstract()) {
      return false;
    }
    // compare method final
    if (oldMethod.isFinal() != newMethod.isFinal()) {
      return false;
    }

    // compare method deprecated
    if (oldMethod.isDeprecated() != newMethod.isDeprecated()) {
      return false;
    }

    return true;
  }
  
  /**
   * The value of a field's constant; null when it has none or constants are not resolved.
   */
  private static Object constantValue(IField field) {
    return field.isResolvedConstants() && field.getConstant() != null ? field.getConstant().getValue() : null;
  }

  /**
   * Names and bound signatures of type parameters, in order.
   */
  private static String typeParameters(List<ITypeVariable> params) {
    StringBuilder sig = new StringBuilder();
    for (ITypeVariable param : params) {
      sig.append(param.getLocalName()).append(':');
      for (IClass bound : param.getBounds())
        sig.append(bound.getSignature());
      sig.append(';');
    }
    return sig.toString();
  }

  /**
   * Null-safe equality: two nulls match, and a single null does not.
   */
  private static boolean diffStrings(String oldString, String newString) {
    if((oldString == null && newString != null) || (newString == null && oldString != null)) {
      return false;
    }
    if (oldString != newString && !oldString.equals(newString)) {
        return false;
    }
    return true;
  }

  /**
   * Interfaces, methods, constructors and fields are compared by position, so reordering
   * declarations reports a difference even with the same content. Two null superclasses match.
   */
  private static boolean diffClasses(IClass oldClass, IClass newClass) {
    // compare class name
    if (!oldClass.getName().equals(newClass.getName())) {
      return false;
    }

    // compare class type code
    if (oldClass.getTypeCode() != newClass.getTypeCode()) {
      return false;
    }
    // compare class class
    if (oldClass.isClass() != newClass.isClass()) {
      return false;
    }
    // compare class array
    if (oldClass.isArray() != newClass.isArray()) {
      return false;
    }
    // compare class annotation
    if (oldClass.isAnnotation() != newClass.isAnnotation()) {
      return false;
    }

    // compare class modifiers
    if (!diffModifiers(oldClass, newClass)) {
      return false;
    }

    // compare type parameters
    if (!typeParameters(oldClass.getTypeParameters()).equals(typeParameters(newClass.getTypeParameters()))) {
      return false;
    }

    // compare superclass
    IClass oldSuper = oldClass.getSuperclass();
    IClass newSuper = newClass.getSuperclass();
    if (oldSuper == null && newSuper != null || newSuper == null && oldSuper != null) {
      return false;
    }
    if (oldSuper != newSuper) {
      if (!oldClass.getSuperclass().equals(newClass.getSuperclass())) {
        return false;
      }
    }

    // compare interfaces
    List oldInterfaces = oldClass.getInterfaces();
    List newInterfaces = newClass.getInterfaces();
    if (oldInterfaces.size() != newInterfaces.size()) {
      return false;
    }

    int len = oldInterfaces.size();
    for (int i = 0; i < len; ++i) {
      ITypeInfo oldInterface = (ITypeInfo) oldInterfaces.get(i);
      ITypeInfo newInterface = (ITypeInfo) newInterfaces.get(i);
      if (!oldInterface.equals(newInterface)) {
        return false;
      }
    }

    // compare methods
    List oldMethods = oldClass.getMethods();
    List newMethods = newClass.getMethods();

    if (oldMethods.size() != newMethods.size()) {
      return false;
    }
    int methodCount = oldMethods.size();
    for (int i = 0; i < methodCount; ++i) {
      IMethod oldMethod = (IMethod) oldMethods.get(i);
      IMethod newMethod = (IMethod) newMethods.get(i);
      if (!diffMethods(oldMethod, newMethod)) {
        return false;
      }
    }

    // compare constructors
    List oldConstructors = oldClass.getConstructors();
    List newConstructors = newClass.getConstructors();
    if (oldConstructors.size() != newConstructors.size()) {
      return false;
    }

    int constructorCount = oldConstructors.size();
    for (int i = 0; i < constructorCount; ++i) {
      IMethod oldConstructor = (IMethod) oldConstructors.get(i);
      IMethod newConstructor = (IMethod) newConstructors.get(i);
      if (!diffMethods(oldConstructor, newConstructor)) {
        return false;
      }
    }

    // compare fields
    List oldFields = oldClass.getFields();
    List newFields = newClass.getFields();
    if (oldFields.size() != newFields.size()) {
      return false;
    }

    int fieldCount = oldFields.size();
    for (int i = 0; i < fieldCount; ++i) {
      IField oldField = (IField) oldFields.get(i);
      IField newField = (IField) newFields.get(i);
      if (!diffFields(oldField, newField)) {
        return false;
      }
    }

    return true;
  }
}
