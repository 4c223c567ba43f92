/*
 * Fills a Clazz model from a class file parsed by BCEL: modifiers, supertypes, member types,
 * fields, methods, constructors and annotations. Each step prefers the generic Signature attribute
 * and falls back to the erased descriptors. All signature parsing shares one cursor, _index:
 * getSignature resets it to 0, and the helpers must then be called in the signature's own order
 * (type parameters, supertypes or parameters, return type, exceptions). Type variables are looked
 * up in a stack of scope maps, _typeVars, which reconstructScope seeds from the enclosing types
 * and which is pushed and popped around each method. Annotation attributes are re-read from their
 * raw bytes through a DataInputStream.
 */
package javelin.java;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.IAstNode;
import com.bea.compiler.IJavelinFile;
import org.apache.bcel.Constants;
import org.apache.bcel.classfile.AccessFlags;
import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.classfile.ClassFormatException;
import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantDouble;
import org.apache.bcel.classfile.ConstantFloat;
import org.apache.bcel.classfile.ConstantInteger;
import org.apache.bcel.classfile.ConstantLong;
import org.apache.bcel.classfile.ConstantObject;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.ConstantUtf8;
import org.apache.bcel.classfile.ConstantValue;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.InnerClass;
import org.apache.bcel.classfile.InnerClasses;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Signature;
import org.apache.bcel.classfile.Unknown;
import org.apache.bcel.classfile.Utility;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javelin.Application;
import javelin.BaseLanguageFile;
import javelin.CPL;
import javelin.java.ast.NameNode;
import javelin.java.typesystem.AnnotationImpl;
import javelin.java.typesystem.AnnotationValueImpl;
import javelin.java.typesystem.Clazz;
import javelin.java.typesystem.DeclaredEntity;
import javelin.java.typesystem.IAnnotation;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IConstant;
import javelin.java.typesystem.IDeclaredEntity;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.ITypeVariable;
import javelin.java.typesystem.IWildcardType;
import javelin.java.typesystem.Method;
import javelin.java.typesystem.Name;
import javelin.java.typesystem.TypeVariable;
import javelin.java.typesystem.WildcardType;

/**
 * ITypeResolver implementation used to complete the resolution of a single Java type.
 * 
 */
public class JavaClassResolver implements ITypeResolver
{
  /**
   * Class file access flag bits tested by hand against getModifiers or getAccessFlags. ACC_ENUM is
   * checked on classes, nested-class entries and fields alike.
   */
  private final static int ACC_SYNTHETIC = 0x1000;
  private final static int ACC_ANNOTATION = 0x2000;
  private final static int ACC_ENUM = 0x4000;
  private final static int ACC_BRIDGE = 0x40;
  private final static int ACC_VARARGS = 0x80;

  /**
   * Shared empty arrays, returned when a method has no Exceptions attribute or when a type exposes
   * no constructors.
   */
  private final static Clazz[] NO_TYPES = new Clazz[0];
  private final static Method[] NO_METHODS = new Method[0];

  /**
   * Attributes are matched by the UTF8 pool entry their name index points to, not by BCEL
   * attribute subclass.
   */
  private static final String RUNTIME_VISIBLE_ANNOTATIONS = "RuntimeVisibleAnnotations";
  private static final String RUNTIME_INVISIBLE_ANNOTATIONS = "RuntimeInvisibleAnnotations";
  private static final String ANNOTATION_DEFAULT = "AnnotationDefault";
  private static final String SIGNATURE = "Signature";
  private static final String DEPRECATED = "Deprecated";

  /**
   * Receives error diagnostics and supplies the CPL used for type lookups.
   */
  private final JavaClassFile _classFile;
  private final JavaClassLocator _locator;

  /**
   * The type being filled. The constructor sets it, resolveModifiers and updateType replace it,
   * and it supplies the name, outer type and display name used in lookups and diagnostics.
   */
  private ITypeInfo _prevType;

  private final JavaClass _bcelClass;
  private final JavaScope _scope;
  /**
   * Cursor into the signature string currently being parsed. Every parse helper reads and advances
   * it, so one entity's signature must be fully read before the next getSignature call resets it.
   */
  private int _index;
  /**
   * Stack of name-to-type-variable maps with the innermost scope last. findTypeVar searches from
   * the end, so a method type parameter shadows a class type parameter of the same name.
   */
  private List<Map<String, ITypeVariable>> _typeVars = new ArrayList<Map<String, ITypeVariable>>();

  /**
   * The file must be a JavaClassFile, since it is cast without a check. reconstructScope then
   * pushes the type parameters of prevType and its enclosing types before any signature is read.
   */
  public JavaClassResolver(IJavelinFile classFile, ITypeInfo prevType, JavaClass bcelTree, JavaClassLocator locator)
  {
    _classFile = (JavaClassFile)classFile;
    _prevType = prevType;
    _bcelClass = bcelTree;
    _locator = locator;
    _scope = new JavaScope.TopLevelScope(_classFile.getCPL(), _locator, _classFile);

    reconstructScope(prevType);
  }

  @Override
  public ITypeInfo getCurrentType(ITypeInfo type)
  {
    // Looks the type up again by name in its CPL and returns whatever entry the CPL now holds,
    // which may be a later resolution than the argument.
    return type.getCPL().getType(type.getName());
  }

  @Override
  public void addDiagnostic(IDeclaredEntity entity, Diagnostic.Severity sev, String code, Object... args)
  {
    // Only errors are forwarded to the class file; warnings and other severities are dropped, and
    // the entity argument is not used.
    if (sev == Diagnostic.Severity.ERROR)
      _classFile.addDiagnostic(code, args);
  }

  @Override
  public void resolveModifiers(Clazz clazz)
  {
    assert _classFile.assertOwned();

    // clazz becomes the current type first, so the outer-type check below and later diagnostics
    // refer to it.
    _prevType = clazz;
    clazz.setInterface(_bcelClass.isInterface());

    // getSignature has just reset the cursor, so readTypeParams starts at the signature's opening
    // '<' if it has one. Bounds are not resolved at this stage; the type variables get names only.
    String signature = getSignature(_bcelClass.getAttributes());
    if (signature != null)
      clazz.setTypeParameters(readTypeParams(signature, false, clazz));

    clazz.setDeprecated(isDeprecated(_bcelClass.getAttributes()));

    // Nested types get their remaining modifiers from the InnerClasses attribute of the outer type
    if (_prevType.getOuterType() != null)
      return;

    // Reached only for top-level types. Access is taken from the first match in the order public,
    // protected, private, with package as the fallback.
    clazz.setAbstract(_bcelClass.isAbstract());
    clazz.setFinal(_bcelClass.isFinal());
    clazz.setStrictFP(_bcelClass.isStrictfp());
    clazz.setStatic(_bcelClass.isStatic());

    if (_bcelClass.isPublic())
      clazz.setPublic();
    else if (_bcelClass.isProtected())
      clazz.setProtected();
    else if (_bcelClass.isPrivate())
      clazz.setPrivate();
    else
      clazz.setPackage();

    // The annotation and enum bits come from the raw modifiers, because they are tested against
    // the local flag constants.
    clazz.setAnnotation((_bcelClass.getModifiers() & ACC_ANNOTATION) != 0);
    clazz.setEnum((_bcelClass.getModifiers() & ACC_ENUM) != 0);
  }

  @Override
  public SuperTypes resolveSuperTypes(Clazz clazz)
  {
    assert _classFile.assertOwned();

    SuperTypes superTypes = new SuperTypes();
    ITypeInfo[] interfaces;
    String signature = getSignature(_bcelClass.getAttributes());
    List<ITypeInfo> interfaceList = new ArrayList<ITypeInfo>();

    // With a signature, the string is read in order: type parameters, then the superclass, then
    // every remaining class type as an interface until the cursor reaches the end. For example,
    // "<T:Ljava/lang/Object;>Ljava/util/AbstractList<TT;>;Ljava/util/RandomAccess;" gives type
    // parameter T, superclass AbstractList<T> and the single interface RandomAccess.
    if (signature != null)
    {
      // The type parameters are read again, this time with bounds resolved, and replace those set
      // by resolveModifiers. enter puts them into the innermost scope map, so that "TT;" in the
      // supertypes finds them.
      clazz.setTypeParameters(readTypeParams(signature, true, clazz));
      superTypes._superclass = sigToType(signature, true, false);
      int len = signature.length();

      while (_index < len)
        interfaceList.add(sigToType(signature, true, false));
    }
    else
    {
      // Without a signature the erased names are used, and java.lang.Object is the one type given
      // no superclass. resolveType turns an unresolved name into IClass.Types.ERROR, not null, so
      // such interfaces are kept as error types.
      if (_bcelClass.getClassName().equals("java.lang.Object"))
        superTypes._superclass = null;
      else
        superTypes._superclass = resolveType(_bcelClass.getSuperclassName(), true, true);

      String[] interfaceNames = _bcelClass.getInterfaceNames();

      for (int i = 0; i < interfaceNames.length; i++)
      {
        ITypeInfo t = resolveType(interfaceNames[i], true, true);
        if (t != null)
          interfaceList.add(t);
      }
    }

    interfaces = interfaceList.toArray(new ITypeInfo[interfaceList.size()]);
    superTypes._interfaces = interfaces;

    return superTypes;
  }

  @Override
  public Map<String, IClass> resolveMemberTypes(Clazz clazz)
  {
    assert _classFile.assertOwned();

    // Takes the first InnerClasses attribute. Without one, the type has no member types and an
    // empty map is returned.
    InnerClasses innerClasses = null;
    Attribute[] attrs = _bcelClass.getAttributes();

    for (int i = 0; i < attrs.length; i++)
    {
      if (attrs[i] instanceof InnerClasses)
      {
        innerClasses = (InnerClasses)attrs[i];
        break;
      }
    }

    Map<String, IClass> innerTypes = new LinkedHashMap<String, IClass>();

    if (innerClasses == null)
      return innerTypes;

    ConstantPool pool = _bcelClass.getConstantPool();
    // className is compared with the outer-class entries of the pool, and is later split on '/' to
    // build the file name of a nested type.
    String className = Utils.getName(_prevType);
    InnerClass[] classes = innerClasses.getInnerClasses();

    for (int i = 0; i < classes.length; i++)
    {
      // Entries with no outer class, no inner class or no simple name are skipped. In the class
      // file format these indexes are 0 for local and anonymous classes.
      if (classes[i].getOuterClassIndex() == 0 || classes[i].getInnerClassIndex() == 0 || classes[i].getInnerNameIndex() == 0)
        continue;

      // The attribute lists every nested class the file refers to, including those of other types.
      // Only entries whose outer class is this type become members.
      String outerName = pool.getConstantString(classes[i].getOuterClassIndex(), Constants.CONSTANT_Class);

      if (outerName.equals(className))
      {
        ConstantUtf8 cname = (ConstantUtf8)pool.getConstant(classes[i].getInnerNameIndex());
        String name = cname.getBytes();

        if (name.length() == 0)
          continue;

        BaseLanguageFile file;

        Application app = _classFile.getCPL().getApplication();
        // The nested type's Name is built from its simple name relative to the current type. A
        // type the CPL already knows supplies its declaring file. Otherwise the file path is
        // formed by appending '$' and the simple name to the last segment, so java/util/Map with
        // Entry gives java/util/Map$Entry.
        Name innerTypeName = app.toName(name, _prevType.getName());
        CPL cpl = _classFile.getCPL();
        ITypeInfo innerType = cpl.getType(innerTypeName);

        if (innerType != null)
        {
          file = (BaseLanguageFile)innerType.getDeclaringFile();
        }
        else
        {
          String[] fileName = className.split("/");
          assert fileName.length > 0 : "Can't compute an array-based form of " + className;

          fileName[fileName.length - 1] = fileName[fileName.length - 1] + "$" + name;
          file = cpl.getJavaFile(fileName);
        }

        // When no file is found, a diagnostic naming the outer class is reported and only this
        // entry is skipped; the remaining entries are still read.
        if (file == null)
        {
          NameNode n = NameNode.toName(clazz.getName().toString());
          _locator.addDiagnostic(n, "java.class.resolve.notfound", className);
          continue;
        }

        // A nested type takes its modifiers from this outer attribute's inner access flags rather
        // than from its own class header, which is why resolveModifiers stops early for nested
        // types.
        int mods = classes[i].getInnerAccessFlags();

        Clazz innerClass = new Clazz(innerTypeName, file, 0);

        innerClass.setInterface((mods & Constants.ACC_INTERFACE) != 0);
        innerClass.setAbstract((mods & Constants.ACC_ABSTRACT) != 0);
        innerClass.setFinal((mods & Constants.ACC_FINAL) != 0);
        innerClass.setStrictFP((mods & Constants.ACC_STRICT) != 0);
        innerClass.setStatic((mods & Constants.ACC_STATIC) != 0);
        innerClass.setAnnotation((mods & ACC_ANNOTATION) != 0);
        innerClass.setEnum((mods & ACC_ENUM) != 0);

        if ((mods & Constants.ACC_PUBLIC) != 0)
          innerClass.setPublic();
        else if ((mods & Constants.ACC_PROTECTED) != 0)
          innerClass.setProtected();
        else if ((mods & Constants.ACC_PRIVATE) != 0)
          innerClass.setPrivate();
        else
          innerClass.setPackage();

        // The map is keyed by ID and keeps attribute order. A later entry with the same ID
        // replaces the earlier one.
        innerTypes.put(innerClass.getID(), innerClass);
      }
    }

    return innerTypes;
  }

  /**
   * Left empty: bounds are read while the type parameters are parsed with resolveBounds set.
   */
  @Override
  public void resolveTypeParameterBounds(Clazz current)
  {
  }

  @Override
  public Map<String, IField> resolveMemberFields(Clazz clazz)
  {
    assert _classFile.assertOwned();

    // Private fields are never turned into members, so they cannot be looked up on the resulting
    // Clazz.
    Field[] bFields = _bcelClass.getFields();
    Map<String, IField> fields = new LinkedHashMap<String, IField>();

    for (int i = 0; i < bFields.length; i++)
    {
      Field bField = bFields[i];

      if (bField.isPrivate())
        continue;

      javelin.java.typesystem.Field field = new javelin.java.typesystem.Field(clazz, bField.getName());

      setAccess(field, bField);
      setModifiers(field, bField);
      field.setEnumConstant((bField.getAccessFlags() & ACC_ENUM) != 0);
      field.setDeprecated(isDeprecated(bField.getAttributes()));

      // The generic signature is preferred. When the field has none, the erased descriptor type
      // from BCEL is used instead.
      String signature = getSignature(bField.getAttributes());
      ITypeInfo type = null;

      if (signature != null)
      {
        type = sigToType(signature, true, true);
      }
      if (type == null)
        type = resolveType(bField.getType());

      field.setType(type);
      // getConstant needs the resolved type, because the class file stores boolean, char and int
      // constants alike as CONSTANT_Integer.
      field.setConstant(getConstant(bField, type));

      Map<IClass, IAnnotation> annotations = getAnnotations(bField.getAttributes(), field);

      // A field with no annotations is marked resolved with none. Otherwise its annotations are
      // stored in attribute order.
      if (annotations.isEmpty())
        field.setResolvedAnnotations();
      else
        field.setAnnotations(annotations.values().toArray(new IAnnotation[annotations.size()]));

      fields.put(field.getID(), field);
    }

    return fields;
  }

  /**
   * Returns null for a field without a ConstantValue attribute. Long, String, Float and Double
   * entries map directly by pool tag. Integer entries are split by the field's type code: a
   * boolean field holding 1 becomes Boolean true, a char field holding 65 becomes Character 'A',
   * and every other type code stays Integer.
   */
  private IConstant getConstant(Field field, ITypeInfo type)
  {
    ConstantValue val = field.getConstantValue();
    if (val == null)
      return null;
    ConstantPool cp = val.getConstantPool();
    Constant c = cp.getConstant(val.getConstantValueIndex());
    assert (c instanceof ConstantObject) : "bad constant " + c.getClass().getName();
    Object obj = ((ConstantObject)c).getConstantValue(cp);
    switch (c.getTag())
    {
      case Constants.CONSTANT_Long:
        return new javelin.java.typesystem.Constant.Long((Long)obj);
      case Constants.CONSTANT_String:
        return new javelin.java.typesystem.Constant.String((String)obj);
      case Constants.CONSTANT_Float:
        return new javelin.java.typesystem.Constant.Float((Float)obj);
      case Constants.CONSTANT_Double:
        return new javelin.java.typesystem.Constant.Double((Double)obj);
      case Constants.CONSTANT_Integer:
        int value = (Integer)obj;
        // Type codes: 0 is boolean, 2 is char
        switch (type.getTypeCode())
        {
          case 0:
            return new javelin.java.typesystem.Constant.Boolean(value != 0);
          case 2:
            return new javelin.java.typesystem.Constant.Character((char)value);
          default:
            return new javelin.java.typesystem.Constant.Integer(value);
        }
      default:
        assert false : "bad constant " + c.getClass().getName();
        return null;
    }
  }

  @Override
  public Map<String, IMethod> resolveMemberMethods(Clazz clazz)
  {
    assert _classFile.assertOwned();

    // Methods are built in class-file order. Each one keeps only the parts its signature or
    // descriptor supplies, and the result is keyed by JavaResolver.getSignature.
    org.apache.bcel.classfile.Method[] bMethods = _bcelClass.getMethods();
    Map<String, IMethod> methods = new LinkedHashMap<String, IMethod>();

    for (int i = 0; i < bMethods.length; i++)
    {
      org.apache.bcel.classfile.Method bMethod = bMethods[i];

      // Private methods, compiler-generated bridge methods, static methods of interfaces (class file
      // version 52 on; Java 5 code cannot call them) and the instance and class initializers
      // are not kept as members; constructors come from resolveConstructors.
      if (bMethod.isPrivate() || (bMethod.getAccessFlags() & ACC_BRIDGE) != 0 || (_bcelClass.isInterface() && bMethod.isStatic()) || bMethod.getName().equals("<init>") || bMethod.getName().equals("<clinit>"))
        continue;

      // The method signature has a fixed order: optional type parameters, the parameter list in
      // parentheses, the return type, then '^'-prefixed exceptions. For example,
      // "<T:Ljava/lang/Object;>(TT;)TT;^Ljava/io/IOException;".
      String signature = getSignature(bMethod.getAttributes());
      ITypeVariable[] typeParams = DeclaredEntity.NO_TYPE_PARAMS;
      ITypeInfo[] paramTypes = null;
      ITypeInfo returnType = null;
      IClass[] exceptions = null;
      // The declared arity comes from the erased descriptor, even when the generic signature
      // supplies the parameter types.
      Method method = Method.newInstance(clazz, bMethod.getName(), bMethod.getArgumentTypes().length);

      if (signature != null)
      {
        // A fresh scope map receives the method's type parameters, so they are found before class
        // ones. popScope in finally removes it even when parsing throws, which keeps the stack at
        // class depth for the next method.
        pushScope();
        try
        {
          typeParams = readTypeParams(signature, true, method);
          paramTypes = readParamTypes(signature);
          returnType = sigToType(signature, true, true);
          exceptions = readExceptionTypes(signature);
        }
        finally
        {
          popScope();
        }
      }

      // Each part falls back to the descriptor on its own. readExceptionTypes returns null when
      // the signature ends right after the return type, and the throws list then comes from the
      // Exceptions attribute.
      if (paramTypes == null)
        paramTypes = getParamTypes(bMethod, false);
      method.setDeprecated(isDeprecated(bMethod.getAttributes()));
      method.setParameterTypes(paramTypes, null);
      method.setTypeParameters(typeParams);

      if (exceptions == null)
        exceptions = getThrowList(bMethod);

      method.setExceptions(exceptions);

      if (returnType == null)
        returnType = resolveType(bMethod.getReturnType());

      setAccess(method, bMethod);
      setModifiers(method, bMethod);

      // The varargs bit is tested here because setModifiers never reads bit 0x80 for methods.
      if ((bMethod.getModifiers() & ACC_VARARGS) != 0)
        method.setVarArgs(true);

      method.setReturnType(returnType);

      // If the declaring type is an annotation, then the methods of that type
      // are actually annotation properties, which can have default values.
      if (clazz.isAnnotation())
        method.setDefaultValue(getDefaultValue(bMethod.getAttributes(), method));

      // Defaults are marked resolved for every kept method, whether or not the type is an
      // annotation.
      method.setResolvedDefaults();

      Map<IClass, IAnnotation> annos = getAnnotations(bMethod.getAttributes(), method);

      if (annos.isEmpty())
        method.setResolvedAnnotations();
      else
        method.setAnnotations(annos.values().toArray(new IAnnotation[annos.size()]));

      String sig = JavaResolver.getSignature(method);

      // Only the first method with a given signature is kept
      if (!methods.containsKey(sig))
        methods.put(sig, method);
    }

    return methods;
  }

  @Override
  public Method[] resolveConstructors(Clazz clazz)
  {
    assert _classFile.assertOwned();

    // Constructors are every non-private, non-synthetic <init> method, in class-file order. Enum
    // types and method-less classes get the shared empty array.
    org.apache.bcel.classfile.Method[] bMethods = _bcelClass.getMethods();

    // Enums should not have a visible constructors.
    if (clazz.isEnum() || bMethods.length == 0)
      return NO_METHODS;

    List<Method> constructors = new ArrayList<Method>();

    for (int i = 0; i < bMethods.length; i++)
    {
      org.apache.bcel.classfile.Method bMethod = bMethods[i];

      // Synthetic constructors are skipped here, whereas resolveMemberMethods filters bridge
      // methods instead.
      if (bMethod.isPrivate() || (bMethod.getModifiers() & ACC_SYNTHETIC) != 0 || !bMethod.getName().equals("<init>"))
        continue;

      String signature = getSignature(bMethod.getAttributes());
      // For an inner class, the compiler adds the enclosing instance as a leading constructor
      // argument. ignoreFirstArg detects it, and the arity excludes it: Outer.Inner(int) has
      // descriptor (LOuter;I)V with two arguments, so length is 1.
      boolean ignoreFirstArg = ignoreFirstArg(bMethod, clazz.isInnerClass());
      int length = bMethod.getArgumentTypes().length - (ignoreFirstArg ? 1 : 0);
      Method constructor = Method.newInstance(clazz, length);

      isDeprecated(bMethod.getAttributes());
      constructor.setDeprecated(isDeprecated(bMethod.getAttributes()));

      ITypeVariable[] typeParams = DeclaredEntity.NO_TYPE_PARAMS;
      ITypeInfo[] paramTypes = null;
      ITypeInfo[] exceptions = null;

      // A parameter list taken from the Signature attribute is used as it stands; only the
      // descriptor path drops a first argument.
      if (signature != null)
      {
        pushScope();
        try
        {
          typeParams = readTypeParams(signature, true, constructor);
          paramTypes = readParamTypes(signature);
          // The constructor's return type, V, is parsed only to move the cursor on to the '^'
          // exception entries.
          sigToType(signature, true, true); // skip return type
          exceptions = readExceptionTypes(signature);
        }
        finally
        {
          popScope();
        }
      }

      if (paramTypes == null)
        paramTypes = getParamTypes(bMethod, ignoreFirstArg);

      constructor.setTypeParameters(typeParams);
      constructor.setParameterTypes(paramTypes, null);

      if (exceptions == null)
        exceptions = getThrowList(bMethod);

      constructor.setExceptions(exceptions);
      setAccess(constructor, bMethod);
      setModifiers(constructor, bMethod);

      if ((bMethod.getModifiers() & ACC_VARARGS) != 0)
        constructor.setVarArgs(true);

      Map<IClass, IAnnotation> annos = getAnnotations(bMethod.getAttributes(), constructor);

      if (annos.isEmpty())
        constructor.setResolvedAnnotations();
      else
        constructor.setAnnotations(annos.values().toArray(new IAnnotation[annos.size()]));

      constructors.add(constructor);
    }

    return constructors.toArray(new Method[constructors.size()]);
  }

  @Override
  public void beforeResolvingConstants(Clazz clazz)
  {
  }

  @Override
  public void resolveConstant(Clazz c, javelin.java.typesystem.Field f)
  {
  }

  @Override
  public void resolveMethodDefaults(Clazz clazz, Method method)
  {
  }

  @Override
  public void resolveTypeParameters(Clazz clazz, Method method)
  {
  }

  @Override
  public Map<IClass, IAnnotation> resolveAnnotations(DeclaredEntity entity)
  {
    // Annotations on the type itself are read from the class attributes. Members already received
    // theirs during member resolution, so they are only re-keyed by annotation type, and a
    // repeated type keeps the last one.
    if (entity.isType())
      return getAnnotations(_bcelClass.getAttributes(), (IDeclaredEntity) entity);

    Map<IClass, IAnnotation> result = new HashMap<IClass, IAnnotation>();
    for (IAnnotation annotation : entity._getAnnotations())
      result.put(annotation.getAnnotationType(), annotation);
    return result;
  }

  @Override
  public void updateType(ITypeInfo prevType, IClass current)
  {
    // Later diagnostics and lookups use current, and its type parameters are added to the
    // innermost scope map.
    _prevType = current;
    updateScope(current);
  }

  @Override
  public void updateMember(IDeclaredEntity prevMember, IDeclaredEntity newMember)
  {
  }

  @Override
  public void errorRecovery(IClass clazz)
  {
  }

  @Override
  public ITypeResolver getTypeResolver(ITypeInfo innerType)
  {
    // Returns no resolver for nested types.
    return null;
  }

  public ITypeInfo getType()
  {
    return _prevType;
  }

  /**
   * Expects the cursor on '('. Reads types until ')' and leaves the cursor just after it, at the
   * return type. For "()V" the result is an empty array.
   */
  private ITypeInfo[] readParamTypes(String signature)
  {
    List<ITypeInfo> result = new ArrayList<ITypeInfo>();

    _index++;

    while (signature.charAt(_index) != ')')
    {
      ITypeInfo t = sigToType(signature, true, true);
      result.add(t);
    }

    _index++;
    return result.toArray(new ITypeInfo[result.size()]);
  }

  /**
   * Returns null when nothing follows the return type, so that callers fall back to the Exceptions
   * attribute. Otherwise it reads each '^'-prefixed type, which must resolve to an IClass.
   */
  private IClass[] readExceptionTypes(String signature)
  {
    if (_index >= signature.length())
      return null;

    List<IClass> result = new ArrayList<IClass>();

    while (_index < signature.length() && signature.charAt(_index) == '^')
    {
      _index++;
      result.add((IClass)sigToType(signature, true, true));
    }

    return result.toArray(new IClass[result.size()]);
  }

  /**
   * Reads only when the cursor is on '<'. Otherwise it returns NO_TYPE_PARAMS and leaves the
   * cursor where it is, for example before the '(' of a non-generic method signature.
   */
  private TypeVariable[] readTypeParams(String signature, boolean resolveBounds, IDeclaredEntity declaration)
  {
    if (signature.charAt(_index) == '<')
    {
      List<TypeVariable> result = new ArrayList<TypeVariable>();
      _index++;

      while (signature.charAt(_index) != '>')
        result.add(sigToTypeParam(signature, resolveBounds, declaration));

      _index++;
      return result.toArray(new TypeVariable[result.size()]);
    }

    return Clazz.NO_TYPE_PARAMS;
  }

  /**
   * Reads one "Name:bound:bound" entry. The variable is entered into the innermost scope before
   * its bounds are parsed, so a self-referencing bound such as
   * "T:Ljava/lang/Object;:Ljava/lang/Comparable<TT;>;" finds T.
   */
  TypeVariable sigToTypeParam(String signature, boolean resolveBounds, IDeclaredEntity decl)
  {
    int start = _index;
    while (signature.charAt(_index) != ':')
      _index++;

    String name = signature.substring(start, _index);
    int resolutionState = resolveBounds ? 8 : 1;
    TypeVariable tvar = new TypeVariable(name, decl, resolutionState, _classFile);

    enter(tvar);
    List<IClass> interfazes = new ArrayList<IClass>();

    // The class bound after ':' can be omitted, in which case the bound is java.lang.Object.
    boolean needsSuper = true;
    // "::" means the class bound is omitted. The cursor is moved onto the second ':' so the loop
    // below reads only interface bounds. For example, "T::Ljava/lang/Runnable;" gives superclass
    // Object, interface Runnable and hasClassBound false.
    if (signature.charAt(_index) == ':' && signature.charAt(_index + 1) == ':')
    {
      _index += 1;
      needsSuper = false;
      if (resolveBounds)
        tvar.setSuperclass(JavaScope.resolveToPhase(resolveType("java.lang.Object", true, true), 1));
      tvar.setHasClassBound(false);
    }
    else
    {
      tvar.setHasClassBound(true);
    }

    // Each ':' introduces one bound. When bounds are not being resolved, sigToType with
    // resolveTypes false still moves the cursor past each one.
    while (signature.charAt(_index) == ':')
    {
      _index++;
      // Interface bounds are optional.
      if (resolveBounds)
      {
        IClass c = JavaScope.resolveToPhase(sigToType(signature, true, false), 1);
        if (needsSuper)
        {
          // Only the first bound is the class bound: "T:Ljava/lang/Object;:Ljava/lang/Comparable;"
          // has Object as superclass and Comparable as interface.
          tvar.setSuperclass(c);
          needsSuper = false;
        }
        else
          interfazes.add(c);
      }
      else
      {
        sigToType(signature, false, false);
      }
    }

    // Interfaces are set only when bounds were resolved; otherwise the variable keeps whatever its
    // constructor gave it.
    if (resolveBounds)
      tvar.setInterfaces(interfazes.toArray(new IClass[interfazes.size()]));
    return tvar;
  }

  /**
   * Collects prevType and its chain of enclosing types, innermost first, replacing each enclosing
   * type with the CPL's current entry when that entry has a higher resolution state. It then walks
   * outermost first, pushing one map per generic type, so inner type parameters sit later on the
   * stack and shadow outer ones.
   */
  private void reconstructScope(ITypeInfo prevType)
  {
    List<ITypeInfo> outerTypes = new ArrayList<ITypeInfo>();
    outerTypes.add(prevType);

    // We might not be the latest revision!
    ITypeInfo outer = prevType.getOuterType();

    while (outer != null)
    {
      ITypeInfo latestType = getCurrentType(outer);
      if (latestType.getResolutionState() > outer.getResolutionState())
        outer = latestType;
      outerTypes.add(outer);
      outer = outer.getOuterType();
    }

    for (int i = outerTypes.size() - 1; i >= 0; i--)
    {
      ITypeInfo t = outerTypes.get(i);

      if (t.getResolutionState() >= 1)
      {
        IClass c = (IClass)t;
        if (c.hasTypeParameters())
        {
          Map<String, ITypeVariable> typeVars = new HashMap<String, ITypeVariable>();
          List<ITypeVariable> tvars = c.getTypeParameters();

          for (int j = 0; j < tvars.size(); j++)
          {
            ITypeVariable tv = tvars.get(j);
            typeVars.put(tv.getDisplayName(), tv);
          }

          _typeVars.add(typeVars);
        }
      }
    }

    // If prevType's own type parameters are not yet known, an empty map is pushed for it, so that
    // enter writes them into prevType's scope and not into an enclosing type's.
    if (prevType.getResolutionState() < 1)
      _typeVars.add(new HashMap<String, ITypeVariable>());
  }

  /**
   * Adds current's type parameters to the innermost map, replacing entries with the same name.
   */
  private void updateScope(IClass current)
  {
    if (current.hasTypeParameters())
    {
      Map<String, ITypeVariable> scope = _typeVars.get(_typeVars.size() - 1);
      List<ITypeVariable> tvs = current.getTypeParameters();

      for (ITypeVariable tv : tvs)
        scope.put(tv.getDisplayName(), tv);
    }
  }

  /**
   * Always writes into the last map, so the matching scope must be pushed before the variables are
   * read.
   */
  private void enter(ITypeVariable tvar)
  {
    Map<String, ITypeVariable> m = _typeVars.get(_typeVars.size() - 1);
    m.put(tvar.getDisplayName(), tvar);
  }

  private void pushScope()
  {
    _typeVars.add(new HashMap<String, ITypeVariable>());
  }

  private void popScope()
  {
    _typeVars.remove(_typeVars.size() - 1);
  }

  /**
   * Returns the innermost variable with this name. An unknown name reports a diagnostic and yields
   * the ERROR type, never null.
   */
  private ITypeInfo findTypeVar(String name)
  {
    // Search scopes from inside out.
    for (int i = _typeVars.size() - 1; i >= 0; i--)
    {
      Map<String, ITypeVariable> m = _typeVars.get(i);
      ITypeInfo t = m.get(name);

      if (t != null)
        return t;
    }

    // Unknown type variable: the signature is corrupted.
    _locator.addDiagnostic((IAstNode)null, "java.class.bad-signature");
    return IClass.Types.ERROR;
  }

  /**
   * Parses one standalone signature, such as the descriptor of an annotation class value, from
   * index 0. It overwrites the shared cursor and leaves it at -1 until the next getSignature, so
   * it must not be called in the middle of another parse.
   */
  private ITypeInfo sigToType(String signature)
  {
    _index = 0;
    ITypeInfo type = sigToType(signature, true, true);
    _index = -1;
    return type;
  }

  /**
   * Reads one type starting at the cursor and leaves the cursor just past it. Primitive letters
   * map to the IClass.Types constants. With resolveTypes false, class, variable and array types
   * are only skipped and null is returned.
   */
  private ITypeInfo sigToType(String signature, boolean resolveTypes, boolean checkBounds)
  {
    switch (signature.charAt(_index))
    {
      case 'B':
        _index++;
        return IClass.Types.BYTE;
      case 'C':
        _index++;
        return IClass.Types.CHAR;
      case 'D':
        _index++;
        return IClass.Types.DOUBLE;
      case 'F':
        _index++;
        return IClass.Types.FLOAT;
      case 'I':
        _index++;
        return IClass.Types.INT;
      case 'J':
        _index++;
        return IClass.Types.LONG;
      case 'L':
        // Class type signature, possibly with type arguments and nested class suffixes
        _index++;
        {
          IClass t = null;

          // Each pass handles one segment. The first is a full slash-separated name resolved
          // through the scope; each later segment after '.' is looked up by simple name as a
          // member type of the previous one. For "Lp/Outer<TT;>.Inner;", the loop condition
          // consumes the '.' between segments and finally the ';'.
          do
          {
            int start = _index;

            while (signature.charAt(_index) != '<' && signature.charAt(_index) != ';')
              _index++;

            if (resolveTypes)
            {
              String id = signature.substring(start, _index);
              if (t == null)
              {
                // A segment followed by '<' is looked up with resolveTypeDeclaration, any other
                // with resolveType.
                ITypeInfo tmp = resolveType(signature.substring(start, _index), signature.charAt(_index) != '<', true);
                t = JavaScope.resolveToPhase(tmp, 1);
              }
              else
              {
                // TODO: we should not resolve this way.
                t = JavaScope.resolveToPhase(t, 3);
                t = t.getType(id);
                if (t == null)
                  t = IClass.Types.ERROR;
              }
            }

            // Type arguments are parsed recursively until '>', and the segment's class is reified
            // with them. Each segment can carry its own arguments.
            if (signature.charAt(_index) == '<')
            {
              _index++;

              List<ITypeInfo> typeargs = new ArrayList<ITypeInfo>();

              do
              {
                ITypeInfo targ = sigToType(signature, resolveTypes, true);
                typeargs.add(targ);
              }
              while (signature.charAt(_index) != '>');

              _index++;

              if (resolveTypes)
                t = t.reify(false, typeargs.toArray(new ITypeInfo[typeargs.size()]));
            }
          }
          while (signature.charAt(_index++) != ';');

          return t;
        }
      case 'S':
        _index++;
        return IClass.Types.SHORT;
      // A type variable runs from after 'T' to ';'. For "TT;" the name T is looked up through the
      // scope stack.
      case 'T':
        {
          _index++;

          int start = _index;

          while (signature.charAt(_index) != ';')
            _index++;

          _index++;

          if (resolveTypes)
            return findTypeVar(signature.substring(start, _index - 1));

          return null;
        }
      case 'V':
        _index++;
        return IClass.Types.VOID;
      case 'Z':
        _index++;
        return IClass.Types.BOOLEAN;
      // The element type is parsed recursively, so "[[I" gives an array of arrays of int.
      case '[':
        _index++;
        if (resolveTypes)
          return _scope.createArrayType(sigToType(signature, resolveTypes, true), _classFile.getCPL().getApplication());

        return null;
      // '+' gives an extends wildcard and '-' a super wildcard. For example, "+Ljava/lang/Number;"
      // is "? extends Number".
      case '+':
      case '-':
      {
        IWildcardType.BoundKind bk = (signature.charAt(_index) == '-') ? IWildcardType.BoundKind.SUPER : IWildcardType.BoundKind.EXTENDS;
        _index++;

        IClass bound = JavaScope.resolveToPhase(sigToType(signature, resolveTypes, true), 2);

        WildcardType t = new WildcardType();
        t.setBound(bound, bk);
        return t;
      }
      case '*':
        _index++;
        return new WildcardType();
      default:
        // Any other character means the signature cannot be read. The exception names the
        // signature, the cursor position and the current type.
        throw new IllegalStateException("Bad signature attribute: " + signature + " at index: " + _index + " for type: " + _prevType.getDisplayName());

    }
  }

  /**
   * Maps an erased BCEL Type. Arrays recurse on their element type, and object types resolve by
   * class name.
   */
  private ITypeInfo resolveType(Type type)
  {
    switch (type.getType())
    {
      case Constants.T_BOOLEAN:
        return IClass.Types.BOOLEAN;
      case Constants.T_BYTE:
        return IClass.Types.BYTE;
      case Constants.T_CHAR:
        return IClass.Types.CHAR;
      case Constants.T_DOUBLE:
        return IClass.Types.DOUBLE;
      case Constants.T_FLOAT:
        return IClass.Types.FLOAT;
      case Constants.T_INT:
        return IClass.Types.INT;
      case Constants.T_LONG:
        return IClass.Types.LONG;
      case Constants.T_SHORT:
        return IClass.Types.SHORT;
      case Constants.T_VOID:
        return IClass.Types.VOID;
      case Constants.T_ARRAY:
        return _scope.createArrayType(resolveType(((ArrayType)type).getElementType()), _classFile.getCPL().getApplication());
      case Constants.T_OBJECT:
        return resolveType(((ObjectType)type).getClassName(), true, true);
      default:
        throw new IllegalStateException();
    }
  }

  /**
   * Resolves a class name through the top-level scope. It never returns null: a name that cannot
   * be found gives the ERROR type.
   */
  private ITypeInfo resolveType(String name, boolean createType, boolean checkBounds)
  {
    NameNode n = NameNode.toName(name);
    int opts = 0x10 | (checkBounds ? 0 : 64);
    ITypeInfo t = createType ? _scope.resolveType(n, 3, opts) : _scope.resolveTypeDeclaration(n, 3, opts);

    if (t == null)
      return IClass.Types.ERROR;

    return t;
  }

  /**
   * Without an Exceptions attribute, the shared empty array is returned. Otherwise there is one
   * entry per listed name, in order, each resolved through resolveToPhase.
   */
  private IClass[] getThrowList(org.apache.bcel.classfile.Method method)
  {
    if (method.getExceptionTable() == null)
      return NO_TYPES;

    String[] exceptions = method.getExceptionTable().getExceptionNames();
    IClass[] throwTypes = new IClass[exceptions.length];

    for (int j = 0; j < exceptions.length; j++)
    {
      ITypeInfo t = resolveType(exceptions[j], true, true);
      throwTypes[j] = JavaScope.resolveToPhase(t, 2);
    }

    return throwTypes;
  }

  /**
   * Every argument type is resolved, but the first one is left out of the result when
   * ignoreFirstArg is true.
   */
  private ITypeInfo[] getParamTypes(org.apache.bcel.classfile.Method bMethod, boolean ignoreFirstArg)
  {
    Type[] bArgTypes = bMethod.getArgumentTypes();
    List<ITypeInfo> argTypes = new ArrayList<ITypeInfo>(bArgTypes.length);

    for (int i = 0; i < bArgTypes.length; i++)
    {
      ITypeInfo type = resolveType(bArgTypes[i]);

      if (i != 0 || ignoreFirstArg == false)
        argTypes.add(type);
    }

    return argTypes.toArray(new ITypeInfo[argTypes.size()]);
  }

  /**
   * True only for an inner class whose constructor has at least one argument and whose first
   * argument's type name equals the enclosing type's name.
   */
  private boolean ignoreFirstArg(org.apache.bcel.classfile.Method bMethod, boolean isInner)
  {
    if (isInner == false)
      return false;

    Type[] bArgTypes = bMethod.getArgumentTypes();
    int count = bArgTypes.length;

    if (count > 0)
    {
      ITypeInfo type = resolveType(bArgTypes[0]);
      if (nameSame(type.getName(), _prevType.getOuterType().getName()))
        return true;
    }

    return false;
  }

  private boolean nameSame(Name n1, Name n2)
  {
    if (n1 == null || n2 == null)
      return false;

    return n1.equals(n2);
  }

  /**
   * The first matching flag wins, in the order public, protected, private, with package as the
   * fallback.
   */
  private void setAccess(DeclaredEntity entity, AccessFlags flags)
  {
    if (flags.isPublic())
      entity.setPublic();
    else if (flags.isProtected())
      entity.setProtected();
    else if (flags.isPrivate())
      entity.setPrivate();
    else
      entity.setPackage();
  }

  /**
   * Each flag is only ever switched on here, never cleared. Volatile and transient are read only
   * from fields, as on methods their bits are ACC_BRIDGE and ACC_VARARGS.
   */
  private void setModifiers(DeclaredEntity entity, AccessFlags bcelObj)
  {
    if (bcelObj.isAbstract())
      entity.setAbstract(true);
    if (bcelObj.isFinal())
      entity.setFinal(true);
    if (bcelObj.isNative())
      entity.setNative(true);
    if (bcelObj.isStatic())
      entity.setStatic(true);
    if (bcelObj.isStrictfp())
      entity.setStrictFP(true);
    if (bcelObj.isVolatile() && bcelObj instanceof Field)
      entity.setVolatile(true);
    if (bcelObj.isSynchronized())
      entity.setSynchronized(true);
    if (bcelObj.isTransient() && bcelObj instanceof Field)
      entity.setTransient(true);
  }

  /**
   * Finds the AnnotationDefault attribute by name and reads its single element value from the raw
   * bytes. resolveDefaults is set so that nested annotation values get their defaults filled in.
   * Returns null when there is no such attribute, when an enum constant cannot be found, or when
   * reading fails.
   */
  private Object getDefaultValue(Attribute[] attrs, IDeclaredEntity entity)
  {
    for (int i = 0; i < attrs.length; i++)
    {
      ConstantUtf8 c = (ConstantUtf8)attrs[i].getConstantPool().getConstant(attrs[i].getNameIndex());
      String attrName = c.getBytes();

      if (attrName.equals(ANNOTATION_DEFAULT) == false)
        continue;

      // Yeah, it isn't very nice to read an annotation default value this way.
      // I think it should be improved when we reimplement this stuff.
      byte[] bytes = getBytes(attrs[i]);
      DataInputStream is = new DataInputStream(new ByteArrayInputStream(bytes));

      try
      {
        AnnotationValue value = readMemberValue(is, attrs[i].getConstantPool(), entity, true);

        if (value == null)
          continue;

        return value._value;
      }
      catch (IOException e)
      {
      }
    }

    return null;
  }

  /**
   * Resets the cursor to 0 even when no Signature attribute exists, so a caller can start parsing
   * straight away. A matching attribute is cast to BCEL's Signature.
   */
  private String getSignature(Attribute[] attrs)
  {
    _index = 0;
    for (int i = 0; i < attrs.length; i++)
    {
      ConstantUtf8 c = (ConstantUtf8)attrs[i].getConstantPool().getConstant(attrs[i].getNameIndex());
      if (c.getBytes().equals(SIGNATURE))
        return ((Signature)attrs[i]).getSignature();
    }
    return null;
  }

  private boolean isDeprecated(Attribute[] attrs)
  {
    for (int i = 0; i < attrs.length; i++)
    {
      ConstantUtf8 c = (ConstantUtf8)attrs[i].getConstantPool().getConstant(attrs[i].getNameIndex());
      if (c.getBytes().equals(DEPRECATED))
        return true;
    }
    return false;
  }

  /**
   * Visible and invisible annotation attributes are read alike.
   */
  private static boolean isAnnotation(Attribute attr)
  {
    ConstantUtf8 c = (ConstantUtf8)attr.getConstantPool().getConstant(attr.getNameIndex());
    String attrName = c.getBytes();

    return attrName.equals(RUNTIME_INVISIBLE_ANNOTATIONS) || attrName.equals(RUNTIME_VISIBLE_ANNOTATIONS);
  }

  /**
   * Returns an immutable empty map when the entity has no annotation attributes. An IOException
   * abandons the rest of that attribute but keeps the annotations already added. An annotation
   * type seen again overwrites the earlier entry.
   */
  private Map<IClass, IAnnotation> getAnnotations(Attribute[] attrs, IDeclaredEntity entity)
  {
    Map<IClass, IAnnotation> anns = null;

    for (int i = 0; i < attrs.length; i++)
    {
      if (isAnnotation(attrs[i]))
      {
        if (anns == null)
          anns = new LinkedHashMap<IClass, IAnnotation>();

        try
        {
          readAnnotations(anns, attrs[i], entity);
        }
        catch (IOException e)
        {
        }
      }
    }

    if (anns == null)
      return Collections.emptyMap();

    return anns;
  }

  /**
   * The raw bytes of an attribute: BCEL keeps unknown attributes as Unknown and parses the
   * annotation attributes into classes of its own, which are dumped back to their bytes.
   */
  private static byte[] getBytes(Attribute attr)
  {
    if (attr instanceof Unknown)
      return ((Unknown)attr).getBytes();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      attr.dump(new DataOutputStream(out));
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
    byte[] all = out.toByteArray();
    // dump() writes the name index (2 bytes) and the length (4 bytes) before the bytes.
    byte[] bytes = new byte[all.length - 6];
    System.arraycopy(all, 6, bytes, 0, bytes.length);
    return bytes;
  }

  /**
   * The attribute body starts with a 16-bit count of annotations, which are then read one after
   * another from the same stream.
   */
  private void readAnnotations(Map<IClass, IAnnotation> anns, Attribute attr, IDeclaredEntity entity) throws IOException
  {
    // Yeah, it isn't very nice to read an annotation value this way.
    // I think it should be improved when we reimplement this stuff.
    byte[] bytes = getBytes(attr);
    DataInputStream is = new DataInputStream(new ByteArrayInputStream(bytes));
    ConstantPool pool = attr.getConstantPool();
    int annCount = is.readShort();

    for (int i = 0; i < annCount; i++)
      readAnnotation(entity, is, pool, anns);
  }

  private void readAnnotation(IDeclaredEntity entity, DataInputStream is, ConstantPool pool, Map<IClass, IAnnotation> anns) throws IOException
  {
    String typeName = ((ConstantUtf8)pool.getConstant(is.readShort(), Constants.CONSTANT_Utf8)).getBytes();

    // The type name appears as "Ljava/lang/..", "Ljavax/.." for example. Here we
    // remove the 'L' and the ';' at the end.
    typeName = Utility.signatureToString(typeName, false);

    // The pair count and all the pairs are read even when the annotation is later dropped, so the
    // stream stays aligned on the next annotation. Utility.signatureToString has turned the
    // slashes into dots, so "Ljava/lang/Deprecated;" resolves as java.lang.Deprecated.
    IClass annType = JavaScope.resolveToPhase(resolveType(typeName, true, true), 2);
    int numPairs = is.readShort();
    Map<String, AnnotationValueImpl> members = readMemberValuePairs(is, numPairs, pool, entity);

    // Annotation properties may have values that are enumeration constants
    // which cannot be found.
    if (members == null)
    {
      // Such annotations are dropped with a warning so that the compiler
      // can still work with those classes.

      _locator.addDiagnostic(null,
                             "java.class.annotation.with-enum",
                             new Object[] { _prevType.getDisplayName(), annType.getDisplayName() },
                             Diagnostic.Severity.WARNING);
    }
    else
    {
      // The values are copied out in HashMap order and linked back to their annotation. Storing by
      // annotation type means a second annotation of the same type replaces the first.
      AnnotationValueImpl[] values = new AnnotationValueImpl[members.size()];
      Collection<AnnotationValueImpl> valueCollection = members.values();

      valueCollection.toArray(values);
      AnnotationImpl annotation = new AnnotationImpl(annType, entity, values);
      for (int i = 0; i < values.length && values[i] != null; i++)
        (values[i]).setAnnotation(annotation);
      anns.put(annType, annotation);
    }
  }

  /**
   * Returns null when one value cannot be resolved, once all pairs are read, so the caller drops
   * the whole annotation rather than keeping it with a member missing.
   */
  private Map<String, AnnotationValueImpl> readMemberValuePairs(DataInputStream is, int numPairs, ConstantPool pool, IDeclaredEntity entity) throws IOException
  {
    Map<String, AnnotationValueImpl> result = new HashMap<String, AnnotationValueImpl>();
    boolean missing = false;

    for (int i = 0; i < numPairs; i++)
    {
      // Each pair is a 16-bit name index followed by one element value.
      String name = ((ConstantUtf8)pool.getConstant(is.readShort(), Constants.CONSTANT_Utf8)).getBytes();

      AnnotationValue value = readMemberValue(is, pool, entity, false);
      if (value == null)
      {
        // The other pairs are still read, so the stream stays at the next annotation.
        missing = true;
        continue;
      }
      result.put(name, new AnnotationValueImpl(name, value._value, false, value._type));
    }
    return missing ? null : result;
  }

  /**
   * Reads one element value, selected by its one-byte tag. It returns null only when an enum
   * constant cannot be found, either directly, inside an array or inside a nested annotation.
   */
  private AnnotationValue readMemberValue(DataInputStream is, ConstantPool pool, IDeclaredEntity entity, boolean resolveDefaults) throws IOException
  {
    char tag = (char)is.readByte();

    switch (tag)
    {
      case '@':
      {
        // The nested annotation is read into a private map. An empty map means it was dropped for
        // a missing enum constant, so null is passed up.
        Map<IClass, IAnnotation> ann = new HashMap<IClass, IAnnotation>();

        readAnnotation(entity, is, pool, ann);
        if (ann.isEmpty())
          return null;
        Map.Entry e = ann.entrySet().iterator().next();
        IClass annType = (IClass)e.getKey();
        
        AnnotationImpl annotation  = (AnnotationImpl)e.getValue();
        // Defaults are added only when reading an AnnotationDefault value.
        if (resolveDefaults)
          JavaChecker.addAnnotationDefaults(annotation);
        return new AnnotationValue(annType, annotation);
      }
      case 'B':
      {
        // Byte, char, short, int and boolean values all sit in CONSTANT_Integer entries and are
        // narrowed by a cast. A boolean is true only when the pool value is exactly 1.
        return new AnnotationValue(IClass.Types.BYTE, new Byte((byte)getIntConstant(pool, is.readShort())));
      }
      case 'C':
      {
        return new AnnotationValue(IClass.Types.CHAR, new Character((char)getIntConstant(pool, is.readShort())));
      }
      case 'D':
      {
        return new AnnotationValue(IClass.Types.DOUBLE, new Double(getDoubleConstant(pool, is.readShort())));
      }
      case 'F':
      {
        return new AnnotationValue(IClass.Types.FLOAT, new Float(getFloatConstant(pool, is.readShort())));
      }
      case 'I':
      {
        return new AnnotationValue(IClass.Types.INT, new Integer(getIntConstant(pool, is.readShort())));
      }
      case 'J':
      {
        return new AnnotationValue(IClass.Types.LONG, new Long(getLongConstant(pool, is.readShort())));
      }
      case 'S':
      {
        return new AnnotationValue(IClass.Types.SHORT, new Short((short)getIntConstant(pool, is.readShort())));
      }
      case 'Z':
      {
        return new AnnotationValue(IClass.Types.BOOLEAN, getIntConstant(pool, is.readShort()) == 1);
      }
      case '[':
      {
        // All elements are read even when one is missing, to keep the stream aligned. The array's
        // element type is taken from the last element read, and an empty array gets the NULL type.
        int count = is.readShort();
        List ret = new ArrayList(count);
        ITypeInfo t = IClass.Types.NULL;
        boolean missing = false;

        for (int i = 0; i < count; i++)
        {
          AnnotationValue v = readMemberValue(is, pool, entity, resolveDefaults);
          if (v == null)
          {
            missing = true;
            continue;
          }
          ret.add(v._value);
          t = v._type;
        }
        if (missing)
          return null;

        return new AnnotationValue(_scope.createArrayType(t, _classFile.getCPL().getApplication()), Collections.unmodifiableList(ret));
      }
      case 'c':
      {
        // The class value is a descriptor such as "Ljava/lang/String;", parsed as a standalone
        // signature. The value is the parsed type, while the value's own type is java.lang.Class.
        String typeName = ((ConstantUtf8)pool.getConstant(is.readShort(), Constants.CONSTANT_Utf8)).getBytes();
        return new AnnotationValue(resolveType("java.lang.Class", true, true), sigToType(typeName));
      }
      case 'e':
      {
        String typeName = ((ConstantUtf8)pool.getConstant(is.readShort(), Constants.CONSTANT_Utf8)).getBytes();

        // The type name appears as "Ljava/lang/..", "Ljavax/.." for example. Here we
        // remove the 'L' and the ';' at the end.
        typeName = Utility.signatureToString(typeName, false);

        String constName = ((ConstantUtf8)pool.getConstant(is.readShort(), Constants.CONSTANT_Utf8)).getBytes();
        // If the enum type itself is an error type, a null field is kept rather than dropping the
        // annotation. Only a resolved type lacking the constant yields null.
        IClass type = JavaScope.resolveToPhase(resolveType(typeName, true, true), 5);

        IField constField = type.getField(constName);
        if (constField == null && !type.isErrorType())
        {
          // Some generated classes have annotations with enum type values which are not
          // known/inaccessable.  We'll give an error for a compiled type.
          _locator.addDiagnostic(null, "java.class.enum-const.not-found", type.getDisplayName() + "." + constName);
          return null;
        }
        return new AnnotationValue(type, constField);
      }
      case 's':
      {
        // A string value is the UTF8 pool entry at the next index, typed as java.lang.String.
        return new AnnotationValue(resolveType("java.lang.String", true, true),
                                   ((ConstantUtf8)pool.getConstant(is.readShort(), Constants.CONSTANT_Utf8)).getBytes());
      }
    }

    // BCEL's ClassFormatException is unchecked, so an unknown tag passes through the IOException
    // handlers in the callers.
    throw new ClassFormatException("Illegal Annotation member value tag: " + tag);
  }

  /**
   * One decoded element value with its type. The value is an IField for enum constants, an
   * ITypeInfo for class values, an AnnotationImpl for nested annotations and an unmodifiable list
   * for arrays.
   */
  private static class AnnotationValue
  {
    final ITypeInfo _type;
    final Object _value;

    AnnotationValue(ITypeInfo type, Object value)
    {
      _type = type;
      _value = value;
    }
  }

  /**
   * Each helper fetches the pool entry with its expected tag, so BCEL throws ClassFormatException
   * when the entry at the index has a different kind.
   */
  private static int getIntConstant(ConstantPool pool, int index)
  {
    return ((ConstantInteger)pool.getConstant(index, Constants.CONSTANT_Integer)).getBytes();
  }

  private static long getLongConstant(ConstantPool pool, int index)
  {
    return ((ConstantLong)pool.getConstant(index, Constants.CONSTANT_Long)).getBytes();
  }

  private static float getFloatConstant(ConstantPool pool, int index)
  {
    return ((ConstantFloat)pool.getConstant(index, Constants.CONSTANT_Float)).getBytes();
  }

  private static double getDoubleConstant(ConstantPool pool, int index)
  {
    return ((ConstantDouble)pool.getConstant(index, Constants.CONSTANT_Double)).getBytes();
  }
}
