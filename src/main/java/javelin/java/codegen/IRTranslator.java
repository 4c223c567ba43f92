package javelin.java.codegen;
import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IAnnotationInstance;
import com.bea.languages.java.ast.IAnnotationMemberValue;
import com.bea.languages.java.ast.IClassBodyDeclaration;
import com.bea.languages.java.ast.IClassDeclaration;
import com.bea.languages.java.ast.IClassInstanceCreationExpression;
import com.bea.languages.java.ast.IClassLiteral;
import com.bea.languages.java.ast.IClassOrInterfaceType;
import com.bea.languages.java.ast.IExpression;
import com.bea.languages.java.ast.IFieldDeclaration;
import com.bea.languages.java.ast.IFormalParameter;
import com.bea.languages.java.ast.IInitializerBlock;
import com.bea.languages.java.ast.IMethodDeclaration;
import com.bea.languages.java.ast.INameExpression;
import com.bea.languages.java.ast.IVariableInitializer;
import com.bea.wlw.filesystem.IFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import javelin.CodegenResult;
import javelin.java.IJavaLocator;
import javelin.java.JavaSourceFile;
import javelin.java.Utils;
import javelin.java.ast.AnnotationInstance;
import javelin.java.ast.AnnotationMemberValuePair;
import javelin.java.ast.MemberValueArrayInitializer;
import javelin.java.typesystem.IAnnotation;
import javelin.java.typesystem.IAnnotationValue;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IConstant;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.Name;
import javelin.util.FileSystemUtil;

public class IRTranslator {


  /*
  ==========================================================================
  Inner types
  ==========================================================================
  */

  public static class CodeGenerationException extends Exception {

    public CodeGenerationException(String msg) {
      super(msg);
    }
  }


  /**
   * Retention policy: the annotation is discarded from the class file.
   */
  private static final int SOURCE = 1;

  /**
   * Retention policy: the annotation is stored as runtime-invisible.
   */
  private static final int CLASS = 2;

  /**
   * Retention policy: the annotation is stored as runtime-visible.
   */
  private static final int RUNTIME = 3;


  /*
  ==========================================================================
  Translation state
  ==========================================================================
  */

  /**
   * The translator for the enclosing type, if any.
   */
  private IRTranslator parent;

  /**
   * The outermost in a nest of translators.
   */
  private IRTranslator outerMost;

  private Map _tAstNode2DeclaredEntity;

  /**
   * The nesting level of this class, all the way up from 0 for toplevel classes.
   */
  private int nestLevel;

  /**
   * The class declaration currently being translated.
   */
  private IClassDeclaration theClassDecl;

  /**
   * The class type being translated.
   */
  private IClass theClassType;

  /**
   * The list of declarations in the class body.
   */
  private List theClassBody;

  /**
   * The method declaration currently being translated.
   */
  private IMethodDeclaration theMethodDecl;

  /**
   * The back-end class for the class currently being translated.
   */
  private BeAst.Class theClass;

  /**
   * The hidden local variable for the "this" reference.
   */
  private BeAst.LocalVariable thisVariable;

  /**
   * The hidden local variable for the containing instance.
   */
  private BeAst.LocalVariable theContainingInstanceVariable;

  /**
   * Synthetic parameters for enums, or null if it's not an enum.
   */
  private BeAst.LocalVariable[] enumParams;


  /**
   * The set of all inner classes referenced from the current class.
   */
  private LinkedHashSet referencedInnerClasses = new LinkedHashSet();

  /**
   * List of initializer declarations (<code>IInitializerBlock</code>s
   * and <code>IFieldDeclaration</code>s with initializers) in the class.
   */
  private List instanceInitializers = new ArrayList();


  /**
   * List of static initializer declarations (static <code>IInitializerBlock</code>s
   * and static <code>IFieldDeclaration</code>s with initializers) in the class.
   */
  private List classInitializers = new ArrayList();

  /**
   * Whether the class contains any constructors.
   */
  private boolean hasConstructors;

  /**
   * Whether the class contains any assertions.
   */
  private boolean hasAssertions;


  /**
   * Whether we are generating code for a constructor.
   */
  private boolean inConstructor;


  /**
   * The local variables of the current method, keyed by variable.
   */
  private LinkedHashMap localVariables;

  /**
   * The map of currently bound local variables.
   */
  private HashMap boundLocalVariables = new HashMap();

  /**
   * The map of free variables mapped to their synthetic fields.
   */
  private HashMap freeVariables;

  /**
   * The set of protected members that need an accessor.
   */
  private HashSet protectedMembersRequiringAccessors = new LinkedHashSet();

  /**
   * The set of members inherited from super classes that need an accessor.
   */
  private HashSet superclassMembersRequiringAccessors = new LinkedHashSet();

  /**
   * Map of accessor names.
   */
  private HashMap accessorNames;

  /**
   * Kinds of accessor.
   */
  private static final int ACCESS_CALL = 0;
  private static final int ACCESS_SUPER = 1;
  private static final int ACCESS_READ = 2;
  private static final int ACCESS_WRITE = 3;

  static class Accessor {

    IClass clazz;
    int opcode;
    String name;

    Accessor(IClass clazz, int opcode, String name) {
      this.clazz = clazz;
      this.opcode = opcode;
      this.name = name;
    }
  }

  /**
   * Accessor numbering starts at 1.
   */
  private int uniqueAccessorID = 1;

  /**
   * Set while methods are translated, when a constructor accessor needs a dummy class. It is
   * emitted after this class is written.
   */
  private IClassDeclaration constructorAccessorDummyType = null;

  /*
  ==========================================================================
  Invariant state
  ==========================================================================
  */

  /**
   * The locator to query for type information.
   */
  private final IJavaLocator _locator;

  /**
   * The source file.
   */
  private final JavaSourceFile _file;

  /**
   * The output directory.
   */
  private final IFile _outputDir;

  /**
   * The codegen result object.
   */
  private final CodegenResult _result;


  /**
   * Whether we only build the back-end classes without writing them.
   */
  private boolean _simulate = false;

  /**
   * All classes built while simulating.
   */
  private List<BeAst.Class> _allClasses = null;


  /**
   * Limit to prevent finally blocks from duplicating ad naseum.
   */
  private static final int INLINED_FINALLY_LIMIT = 50;


  /*
  ==========================================================================
  Constructing the translator
  ==========================================================================
  */

  public IRTranslator(CodegenResult result, JavaSourceFile file, IFile outputDir) {
    // Only a top-level translator creates the free variable and accessor name maps.
    parent = null;
    nestLevel = 0;
    outerMost = this;
    freeVariables = new HashMap();
    accessorNames = new HashMap();
    _tAstNode2DeclaredEntity = new HashMap();
    _locator = (IJavaLocator) result.getLocator();
    _file = file;
    _outputDir = outputDir;
    _result = result;
  }

  private IRTranslator(IRTranslator parent, boolean isStatic) {
    this.parent = parent;
    // A static nested class starts again at level 0. A non-static one is one level deeper than its
    // parent.
    this.nestLevel = isStatic ? 0 : (parent.nestLevel + 1);
    outerMost = parent.outerMost;
    _result = parent._result;
    // Shares the parent's node-to-entity map, its result, locator, output settings and simulate
    // mode, so nested translators see the same state.
    _tAstNode2DeclaredEntity = parent._tAstNode2DeclaredEntity;
    _locator = parent._locator;
    _file = parent._file;
    _outputDir = parent._outputDir;
    _simulate = parent._simulate;
  }


  /**
   * Builds the translator for simulate mode, which has no output directory and no result, and
   * keeps the built classes in memory.
   */
  private IRTranslator(IJavaLocator locator, JavaSourceFile file, Map extraAstNode2DeclaredEntity) {
    parent = null;
    nestLevel = 0;
    outerMost = this;
    freeVariables = new HashMap();
    accessorNames = new HashMap();
    _tAstNode2DeclaredEntity = extraAstNode2DeclaredEntity;
    _locator = locator;
    _file = file;
    _outputDir = null;
    _result = null;
    _simulate = true;
    _allClasses = new ArrayList<BeAst.Class>(4);
  }

  /**
   * Returns null if translation fails. Nested, local, anonymous and accessor dummy classes are
   * added to the list as each finishes, so the top-level class is always last.
   */
  static List<BeAst.Class> buildBackEndAst(IJavaLocator locator, JavaSourceFile file,
      IClassDeclaration decl,
      Map extraAstNode2DeclaredEntity) {

    IRTranslator translator = new IRTranslator(locator, file, extraAstNode2DeclaredEntity);
    try {
      translator.translateClassDeclaration(decl);
    } catch (CodeGenerationException e) {
      return null;
    }
    translator._allClasses.add(translator.theClass);
    return translator._allClasses;
  }

  /*
  ==========================================================================
  Managing inner classes
  ==========================================================================
  */

  void translateNestedClassDeclaration(IClassDeclaration decl) throws CodeGenerationException {
    ITypeInfo type = getType(decl);
    referToClass(type);
    IRTranslator tr;
    if (decl.isInterface() ||
            (decl.getModifiers() != null && decl.getModifiers().isStatic())) {
      // static inner class
      tr = new IRTranslator(this, true);
      tr.translateClassDeclaration(decl);
    } else {
      tr = new IRTranslator(this, false);
      tr.translateClassDeclaration(decl);
    }
    if (_simulate) {
      // outerMost is the same for the whole nest, so every class built while simulating is
      // collected on the top-level translator.
      tr.outerMost._allClasses.add(tr.theClass);
    }
  }

  /**
   * Generates code for a local class declaration.
   */
  void translateLocalClassDeclaration(IClassDeclaration decl) throws CodeGenerationException {
    ITypeInfo type = getType(decl);
    referToClass(type);
    // Free variables are computed from the current method's locals, so this is only valid while a
    // method body is being translated.
    collectFreeVariables(decl, localVariables.keySet());
    IRTranslator tr = new IRTranslator(this, false);
    tr.translateClassDeclaration(decl);
    if (_simulate) {
      tr.outerMost._allClasses.add(tr.theClass);
    }
  }


  /**
   * Generates code for an anonymous class declaration.
   */
  private void translateAnonymousClassDeclaration(IClassInstanceCreationExpression expr) throws CodeGenerationException {
    IClass type = (IClass) getType(expr);
    referToClass(type);
    collectFreeVariables(expr, localVariables.keySet());
    IRTranslator parent;
    // Walks up the translator chain to the translator whose class is the outer class of the
    // anonymous type. The loop assumes that class is on the chain.
    if (type.isInnerClass()) {
      IRTranslator irt = this;
      while (!irt.theClassType.equals(type.getOuterClass())) {
        irt = irt.parent;
      }
      parent = irt;
    } else {
      parent = this;
    }
    IRTranslator tr = new IRTranslator(parent, false);
    tr.generateAnonymousClass(expr);
    if (_simulate) {
      tr.outerMost._allClasses.add(tr.theClass);
    }
  }


  /*
   ==========================================================================
   Generating code for the class itself
   ==========================================================================
   */

  /**
   * Generates code for a class declaration.
   */
  @SuppressWarnings("unchecked")
  public void translateClassDeclaration(IClassDeclaration decl) throws CodeGenerationException {
    theClassDecl = decl;
    theClassType = (IClass) getType(decl);
    theClassBody = decl.getBodyDeclarations();
    theClass = new BeAst.Class(Utils.getName(theClassType));


    setDebugOptions(theClass, theClassType.getCPL().getApplication().getJavelin());

    if (theClassType.isInterface()) {
      // A class file for an interface must name java/lang/Object as its superclass.
      theClass.setSuperClass("java/lang/Object");
    } else {
      if (theClassType.getSuperclass() != null) {
        theClass.setSuperClass(Utils.getName(theClassType.getSuperclass()));
      }
    }
    theClass.setAccessFlags(getAccessFlags(theClassType));

    // 32 is ACC_SUPER (0x0020).
    if (!theClassType.isInterface()) {
      // ACC_SUPER
      theClass.setAccessFlags(32);
    }
    if (theClassType.getSuperclass() != null) {
      referToClass(theClassType.getSuperclass());
    }
    referToClass(theClassType);

    // If the source lists no interfaces, the interfaces come from the type system instead.
    List interfaces = (List) decl.getInterfaceTypes();
    if (interfaces.size() != 0) {
      int size = interfaces.size();
      for (int i = 0; i < size; i++) {
        IClassOrInterfaceType interfaze = (IClassOrInterfaceType) interfaces.get(i);
        ITypeInfo interfaceType = getType(interfaze);
        referToClass(interfaceType);
        theClass.addInterface(Utils.getName(interfaceType));
      }
    } else {
      // The same flow applies to classes that declare no interfaces at all, which then get an
      // empty list.
      interfaces = theClassType.getInterfaces();
      for (int i = 0; i < interfaces.size(); i++) {
        IClass intf = (IClass) interfaces.get(i);
        referToClass(intf);
        theClass.addInterface(Utils.getName(intf));
      }
    }

    if (Utils.requiresSignature(theClassType)) {
      String signature = Utils.makeGenericClassSignature(theClassType);
      theClass.attributes.add(new BeAst.SignatureAttribute(theClass, signature));
    }

    theClass.setSourceFile(theClassType.getDeclaringFile().getIFile().getName());

    // Called before any field or method is added.
    _file.codeGenCallback(theClass, theClassType, _locator);


    // Set up the containing instance field for inner classes and
    // the synthetic fields for free variables.
    if (theClassType.isInnerClass()) {
      // The containing instance field and the free variable fields are set up before the body is
      // translated, so member code can bind to them.
      generateContainingInstanceField();
    }

    createFreeVariableBindings();

    // Translate nested classes and fields, and collect the initializers.
    // No code is emitted for the initializers yet.


    int size = theClassBody.size();
    // First pass: nested classes are translated and written before any method of this class.
    // Fields are declared, and static and instance initializers are collected in source order.
    for (int i = 0; i < size; i++) {
      IClassBodyDeclaration bodyDecl = (IClassBodyDeclaration) theClassBody.get(i);
      switch (bodyDecl.getNodeType()) {
        case 8: // class declaration
          translateNestedClassDeclaration((IClassDeclaration) bodyDecl);
          break;
        case 10: // field declaration
          translateFieldDeclaration((IFieldDeclaration) bodyDecl);
          break;
        case 14: // constructor declaration
          hasConstructors = true;
          break;
        case 13: // initializer block
          IInitializerBlock initBlock = (IInitializerBlock) bodyDecl;
          if (initBlock.isStatic()) {
            classInitializers.add(bodyDecl);
          } else {
            instanceInitializers.add(bodyDecl);
          }
          break;
      }
    }

    // Enum methods are generated after the fields are declared and before the user-written
    // methods.
    if (theClassType.isEnum()) {
      generateEnumMethods();
    }

    // If there are no constructors and this is not an interface, then emit a
    // default constructor.
    if (!hasConstructors && !theClassType.isInterface()) {
      // The default constructor takes no parameters. An accessor is added when the constructor
      // cannot be reached directly.
      IMethod defConstr = theClassType.getConstructor(Collections.emptyList());
      generateDefaultConstructor(defConstr);
      if (needsAccessor(defConstr)) {
        generateConstructorAccessor(defConstr);
      }
    }

    // Constructors and methods
    int memberCount = theClassBody.size();
    // Second pass runs after every field exists and after the default constructor, so method code
    // can refer to all fields.
    for (int i = 0; i < memberCount; i++) {
      IClassBodyDeclaration bodyDecl = (IClassBodyDeclaration) theClassBody.get(i);
      switch (bodyDecl.getNodeType()) {
        case 11: // method declaration
          translateMethodDeclaration((IMethodDeclaration) bodyDecl);
          break;

        case 14: // constructor declaration
          translateConstructorDeclaration((IMethodDeclaration) bodyDecl);
          break;
      }
    }

    // Runs after all methods and constructors are translated, because that code is what fills the
    // sets of members that need accessors.
    generateProtectedMemberAccessors();

    // Now it makes sense to create the static initializer.
    if (!classInitializers.isEmpty() || hasAssertions || theClassType.isEnum()) {
      generateClassConstructor();
    }

    generateBridgeMethods();

    // Emitted last, so every inner class referenced from the code above is listed.
    if (!referencedInnerClasses.isEmpty()) {
      BeAst.Attribute icAttr = generateInnerClassesAttribute(referencedInnerClasses);
      theClass.attributes.add(icAttr);
    }

    // Miscellaneous class attributes
    if (theClassType.isDeprecated()) {
      theClass.markDeprecated();
    }

    // Translate class annotations
    translateAnnotations(decl.getAnnotations(), theClass.attributes);

    // Optimizes before the limit check and the write, so both see the final constant pool.
    theClass.optimize();

    checkLimits();

    write(theClassType);

    // Now that the outer class is all done produce the constructor accessor dummy class.
    if (constructorAccessorDummyType != null) {

      IRTranslator tr = new IRTranslator(this, false);
      tr.translateClassDeclaration(constructorAccessorDummyType);
      if (_simulate) {
        tr.outerMost._allClasses.add(tr.theClass);
      }
    }

  } // end of translateClassDeclaration


  private void translateAnnotations(List<? extends IAnnotationInstance> annotations, LinkedList<BeAst.Attribute> attributes) throws CodeGenerationException {
    List<BeAst.Annotation> runtimeVisibleAnnotations = new ArrayList<BeAst.Annotation>();
    List<BeAst.Annotation> runtimeInvisibleAnnotations = new ArrayList<BeAst.Annotation>();

    translateAnnotations(annotations, runtimeInvisibleAnnotations, runtimeVisibleAnnotations);

    if (!runtimeVisibleAnnotations.isEmpty()) {
      attributes.add(new BeAst.AnnotationsAttribute(theClass, "RuntimeVisibleAnnotations", runtimeVisibleAnnotations));
    }

    if (!runtimeInvisibleAnnotations.isEmpty()) {
      attributes.add(new BeAst.AnnotationsAttribute(theClass, "RuntimeInvisibleAnnotations", runtimeInvisibleAnnotations));
    }
  }

  /**
   * Takes the invisible list before the visible one, the reverse of the names' order elsewhere.
   */
  private void translateAnnotations(List<? extends IAnnotationInstance> annotations, List<BeAst.Annotation> runtimeInvisibleAnnotations, List<BeAst.Annotation> runtimeVisibleAnnotations) throws CodeGenerationException {
    for (IAnnotationInstance annInst : annotations) {
      IClass annType = (IClass) getType(annInst.getType());
      int retention = getRetention(annType);
      // Annotations with SOURCE retention are left out of the class file entirely.
      if (retention == SOURCE) {
        // don't add
        continue;
      }
      BeAst.Annotation ann = translateAnnotation(annInst);
      if (retention == CLASS) {
        runtimeInvisibleAnnotations.add(ann);
      } else {
        runtimeVisibleAnnotations.add(ann);
      }
    }
  }

  private void translateParameterAnnotations(List<? extends IFormalParameter> parameters, LinkedList<BeAst.Attribute> attributes) throws CodeGenerationException {
    // Every parameter gets a list, even an empty one, so list i always belongs to parameter i. An
    // attribute is added only if at least one parameter has an annotation of that kind.
    List<List<BeAst.Annotation>> runtimeVisibleAnnotations = new ArrayList<List<BeAst.Annotation>>(parameters.size());
    List<List<BeAst.Annotation>> runtimeInvisibleAnnotations = new ArrayList<List<BeAst.Annotation>>(parameters.size());
    boolean hasVisibleAnnotation = false, hasInvisibleAnnotation = false;
    for (IFormalParameter fp : parameters) {
      List<BeAst.Annotation> paramVisibleAnnotations = new ArrayList<BeAst.Annotation>(2);
      List<BeAst.Annotation> paramInvisibleAnnotations = new ArrayList<BeAst.Annotation>(2);
      translateAnnotations(fp.getAnnotations(), paramInvisibleAnnotations, paramVisibleAnnotations);
      hasVisibleAnnotation |= !paramVisibleAnnotations.isEmpty();
      hasInvisibleAnnotation |= !paramInvisibleAnnotations.isEmpty();
      runtimeVisibleAnnotations.add(paramVisibleAnnotations);
      runtimeInvisibleAnnotations.add(paramInvisibleAnnotations);
    }

    if (hasVisibleAnnotation) {
      attributes.add(new BeAst.ParameterAnnotationsAttribute(theClass, "RuntimeVisibleParameterAnnotations", runtimeVisibleAnnotations));
    }

    if (hasInvisibleAnnotation) {
      attributes.add(new BeAst.ParameterAnnotationsAttribute(theClass, "RuntimeInvisibleParameterAnnotations", runtimeInvisibleAnnotations));
    }
  }

  private BeAst.Annotation translateAnnotation(IAnnotationInstance ann) throws CodeGenerationException {
    List<BeAst.MemberValuePair> pairs = new ArrayList<BeAst.MemberValuePair>();
    List astPairs = ann.getMemberValuePairs();
    for (int i = 0; i < astPairs.size(); i++) {
      AnnotationMemberValuePair mvp = (AnnotationMemberValuePair) astPairs.get(i);
      IMethod method = getMethod(mvp);
      String name = method.getID();
      BeAst.MemberValue value = translateMemberValue(mvp.getMemberValue(), method.getReturnType());
      pairs.add(new BeAst.MemberValuePair(theClass, name, value));
    }
    ITypeInfo annType = getType(ann.getType());
    return new BeAst.Annotation(theClass, Utils.makeSignature(annType), pairs);
  }

  private int getRetention(IClass annType) {
    IAnnotation retention = annType.getAnnotation(Name.RETENTION);
    // Without @Retention the class-file retention applies, so the annotation is stored as
    // runtime-invisible.
    if (retention == null) return CLASS; // default JVM retention policy
    IAnnotationValue value = retention.getAnnotationMember("value");
    IField enumValue = (IField) value.getValue();
    String valueName = enumValue.getID();
    if (valueName.equals("SOURCE")) return SOURCE;
    if (valueName.equals("CLASS")) return CLASS;
    // Any value other than SOURCE or CLASS is treated as RUNTIME. The assert only checks this when
    // assertions are enabled.
    assert valueName.equals("RUNTIME");
    return RUNTIME;
  }

  /**
   * A single value given for an array-typed member is translated against the element type and
   * wrapped in a one-element array, so for an int[] member, x = 5 is stored as {5}. An explicit
   * array keeps the array type, and each element is translated against its element type.
   */
  private BeAst.MemberValue translateMemberValue(IAnnotationMemberValue value, ITypeInfo memberType) throws CodeGenerationException {
    boolean needsArray = memberType.isArray();
    if (needsArray && !value.isArray()) {
      memberType = ((IClass) memberType).getElementType();
    }
    if (value.isArray()) {
      List array = new ArrayList();
      List memberValues = ((MemberValueArrayInitializer) value).getMemberValues();
      for (int i = 0; i < memberValues.size(); i++) {
        IAnnotationMemberValue v = (IAnnotationMemberValue) memberValues.get(i);
        array.add(translateMemberValue(v, ((IClass) memberType).getElementType()));
      }
      return new BeAst.MemberValueArray(array);
    }
    BeAst.MemberValue ret;
    if (value.isAnnotationInstance()) {
      ret = new BeAst.MemberValueAnnotation(translateAnnotation((AnnotationInstance) value));
    } else if (memberType.isPrimitive()) {
      IConstant constVal = _locator.getConstant(value);
      // Casts the constant to the member's type, so an int literal 1 given for a long member is
      // stored as the long 1. Boolean, byte, char and short values all go into integer constant
      // pool entries.
      constVal = constVal.cast(memberType.getTypeCode());
      switch (memberType.getTypeCode()) {
        case 0: // boolean
          ret = new BeAst.MemberValueConstant('Z', theClass.constantPool.addInteger(((Boolean) constVal.getValue()).booleanValue() ? 1 : 0));
          break;
        case 1: // byte
          ret = new BeAst.MemberValueConstant('B', theClass.constantPool.addInteger(((Number) constVal.getValue()).byteValue()));
          break;
        case 2: // char
          ret = new BeAst.MemberValueConstant('C', theClass.constantPool.addInteger(((Character) constVal.getValue()).charValue()));
          break;
        case 3: // short
          ret = new BeAst.MemberValueConstant('S', theClass.constantPool.addInteger(((Number) constVal.getValue()).shortValue()));
          break;
        case 4: // int
          ret = new BeAst.MemberValueConstant('I', theClass.constantPool.addInteger(((Number) constVal.getValue()).intValue()));
          break;
        case 5: // long
          ret = new BeAst.MemberValueConstant('J', theClass.constantPool.addLong(((Number) constVal.getValue()).longValue()));
          break;
        case 6: // float
          ret = new BeAst.MemberValueConstant('F', theClass.constantPool.addFloat(((Number) constVal.getValue()).floatValue()));
          break;
        case 7: // double
          ret = new BeAst.MemberValueConstant('D', theClass.constantPool.addDouble(((Number) constVal.getValue()).doubleValue()));
          break;
        default:
          throw new IllegalStateException();
      }
    } else if (memberType.getName().equals(Name.STRING)) {
      String constVal = (String) _locator.getConstant(value).getValue();
      // String and class values are stored as UTF8 constants. A class value is stored as its type
      // signature, for example Ljava/lang/String; for String.
      ret = new BeAst.MemberValueConstant('s', theClass.constantPool.addUTF8(constVal));
    } else if (memberType.getName().equals(Name.CLASS)) {
      IClassLiteral cl = (IClassLiteral) value;
      ITypeInfo typeValue = getType(cl.getClassType());
      ret = new BeAst.MemberValueConstant('c', theClass.constantPool.addUTF8(Utils.makeSignature(typeValue)));
    } else if (((IClass) memberType).isEnum()) {
      INameExpression expr = (INameExpression) value;
      IField f = getFieldFromName(expr.getName());
      // An enum value is stored as the enum type's signature plus the constant's name.
      ret = new BeAst.MemberValueEnum(theClass, Utils.makeSignature(memberType), f.getID());
    } else {
      // no other member types are allowed
      throw new IllegalStateException();
    }
    return needsArray ? new BeAst.MemberValueArray(Collections.singletonList(ret)) : ret;
  }


  /**
   * Check back-end limits.
   */
  private void checkLimits() {
    // A class file stores the constant pool count in an unsigned 16-bit field, so 65535 is the
    // largest size allowed.
    if (theClass.constantPool.size() > 65535) {
      classFileLimitExceeded("back-end.constant-pool-too-big",
              theClassType.getDisplayName(),
              theClass.constantPool.size(),
              65535);
    }
  }


  /**
   * Generates the .class file.
   */
  private void write(IClass type) {
    // In simulate mode no file is written, and neither the output directory nor the result is
    // used.
    if (_simulate) {
      return;
    }
    try {
      DataBuffer buffer = new DataBuffer();
      theClass.write(buffer);
      String name = theClass.thisClass.toString();
      // Only the text after the last '.' is kept, so a.b.C is written as C.class directly in the
      // output directory.
      int index = name.lastIndexOf(".");
      int start = index == -1 ? 0 : index + 1;
      name = name.substring(start, name.length());
      String outputFileName = name + ".class";
      File f = new File(_outputDir.getFile(), outputFileName);
      File parent = f.getParentFile();
      FileSystemUtil.mkdirs(parent);
      OutputStream outputStream = new FileOutputStream(f);
      buffer.writeTo(outputStream);
      outputStream.close();
    } catch (IOException e) {
      e.printStackTrace();
      IAstNode node = _locator.getAstNode((ITypeInfo) theClassType);
      _result.addDiagnostic(node, "generate.io-exception",
              new Object[]{Utils.getName(type), e.getMessage()});
    }
  }


  /*
  ==========================================================================
  Special handling of field declarations
  ==========================================================================
  */

  /**
   * Emits code for a field declaration.
   */
  private void translateFieldDeclaration(IFieldDeclaration decl) throws CodeGenerationException {

    IField field = getField(decl);

    ITypeInfo type = field.getType();

    // Each FieldDeclaration produces a single BeAst.Field
    BeAst.Field theField = new BeAst.Field(theClass, field.getID(), Utils.makeSignature(type));

    // Modifiers
    theField.setAccessFlags(getAccessFlags(field));

    // 25 is ACC_PUBLIC | ACC_STATIC | ACC_FINAL, the flags every interface field carries.
    if (theClassType.isInterface()) {
      // ACC_PUBLIC | ACC_STATIC | ACC_FINAL
      theField.setAccessFlags(25);
    }

    // Add field to the containing type
    theClass.addField(theField);

    IVariableInitializer init = decl.getInitializer();

    boolean isConstant = false;

    if (init != null) {

      // The ConstantValue attribute requires a final, non-array field whose initializer is a
      // compile-time constant and whose type is primitive or String. A final instance field with
      // such an initializer gets the attribute and is still added to the instance initializers
      // below.
      if (field.isFinal() &&
              !init.isArray() &&
              _locator.isConstant(init.getInitializerExpression()) &&
              (type.isPrimitive() || isOfTypeString(type))) {

        // Generate a constant attribute
        IExpression expr = decl.getInitializer().getInitializerExpression();
        ITypeInfo exprType = getType(expr);
        BeAst.Expr rhsExpr = typeConvert(translateConstantExpression(expr), exprType, type);
        theField.setConstantValue(rhsExpr.valueAsConstant(theClass.constantPool));

        // Only static constants skip deferred initialization and accessors.
        if (field.isStatic()) {
          isConstant = true;
        }
      }

      // Non-constant initializers are only collected here. Their code is emitted later with the
      // constructors or the static initializer.
      if (!isConstant) {
        // Deferred initialization
        if (field.isStatic()) {
          classInitializers.add(decl);
        } else {
          instanceInitializers.add(decl);
        }
      }
    }

    // Static compile-time constants get no access methods.
    if (!isConstant) {
      // A read accessor is always generated when one is needed. A write accessor is generated only
      // for non-final fields.
      if (needsAccessor(decl)) {
        generateReadAccessor(field);
        // A write accessor is only needed for non-final fields
        if (!field.isFinal()) {
          generateWriteAccessor(field);
        }
      }
    }

    if (field.isDeprecated()) {
      theField.markDeprecated();
    }

    if (Utils.requiresSignature(field)) {
      String signature = Utils.makeGenericFieldSignature(field);
      theField.attributes.add(new BeAst.SignatureAttribute(theClass, signature));
    }

    translateAnnotations(decl.getAnnotations(), theField.attributes);
  }


}
