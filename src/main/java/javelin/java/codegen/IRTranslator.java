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
import javelin.java.JavaResolver;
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
import com.bea.compiler.IAst;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILineInfo;
import com.bea.compiler.ILocator;
import com.bea.compiler.IScope;
import com.bea.compiler.IToken;
import com.bea.languages.java.ast.IArrayAccess;
import com.bea.languages.java.ast.IArrayCreationExpression;
import com.bea.languages.java.ast.IArrayInitializer;
import com.bea.languages.java.ast.IAssertStatement;
import com.bea.languages.java.ast.IBinaryExpression;
import com.bea.languages.java.ast.IBlock;
import com.bea.languages.java.ast.IBreakStatement;
import com.bea.languages.java.ast.ICastExpression;
import com.bea.languages.java.ast.ICatch;
import com.bea.languages.java.ast.IClassDeclarationStatement;
import com.bea.languages.java.ast.IConstructorInvocation;
import com.bea.languages.java.ast.IContinueStatement;
import com.bea.languages.java.ast.IDoStatement;
import com.bea.languages.java.ast.IEmptyStatement;
import com.bea.languages.java.ast.IEnhancedForStatement;
import com.bea.languages.java.ast.IFieldAccess;
import com.bea.languages.java.ast.IForStatement;
import com.bea.languages.java.ast.IIfThenElseStatement;
import com.bea.languages.java.ast.ILabeledStatement;
import com.bea.languages.java.ast.ILiteral;
import com.bea.languages.java.ast.ILocalVariableDeclaration;
import com.bea.languages.java.ast.ILocalVariableDeclarationStatement;
import com.bea.languages.java.ast.IMethodInvocation;
import com.bea.languages.java.ast.IName;
import com.bea.languages.java.ast.IReturnStatement;
import com.bea.languages.java.ast.IStatement;
import com.bea.languages.java.ast.IStatementExpression;
import com.bea.languages.java.ast.ISwitchBlockStatementGroup;
import com.bea.languages.java.ast.ISwitchLabel;
import com.bea.languages.java.ast.ISwitchStatement;
import com.bea.languages.java.ast.ISynchronizedStatement;
import com.bea.languages.java.ast.ITernaryExpression;
import com.bea.languages.java.ast.IThisExpression;
import com.bea.languages.java.ast.IThrowStatement;
import com.bea.languages.java.ast.ITryStatement;
import com.bea.languages.java.ast.IType;
import com.bea.languages.java.ast.IUnaryExpression;
import com.bea.languages.java.ast.IWhileStatement;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import javelin.BaseLanguageFile;
import javelin.java.ConstantUtils;
import javelin.java.ConversionUtils;
import javelin.java.JavaLocator;
import javelin.java.JavaNameGenerator;
import javelin.java.JavaScope;
import javelin.java.TypeUtils;
import javelin.java.ast.ClassDeclaration;
import javelin.java.ast.ConstructorInvocation;
import javelin.java.ast.EnumConstant;
import javelin.java.ast.Modifiers;
import javelin.java.ast.NameExpression;
import javelin.java.ast.NameNode;
import javelin.java.typesystem.Clazz;
import javelin.java.typesystem.IDeclaredEntity;
import javelin.java.typesystem.IParamType;
import workshop.util.ArraySet;

/**
 * Translates source expressions of one class into BeAst expression trees. Fields, constant pool
 * entries and class references are all added to theClass as a side effect of translating.
 *
 * Translates Java AST expressions into BeAst IR for one class. Nested classes get their own
 * translator, and the parent chain follows the enclosing classes outward, which is what qualified
 * this lookups walk.
 *
 * One translator per class being generated; parent links to the enclosing class's translator.
 * Shared state (dummy type, accessor names, accessor counter, synthesized-node map) lives on
 * outerMost, so it is unique across the whole top-level class.
 */
public class IRTranslator {


  /*
  ==========================================================================
  Inner types
  ==========================================================================
  */

  public static class CodeGenerationException extends Exception {

    /**
     * Thrown when translation meets an <error> type, a method or constructor name that is not
     * fully resolved, or a field whose type failed checking; buildBackEndAst turns it into a null
     * result instead of a partial class list.
     */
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

  /**
   * Fallback map from AST nodes to declared entities, read by getType only when the locator has no
   * entity for a node. createDummyClassDeclAndClass registers its synthetic declarations here.
   * Every translator in a nest holds the same map instance, and buildBackEndAst may supply one
   * from outside.
   */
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
  /**
   * getAccessorName and its callers pass these kinds as bare literals: 0 for a call accessor, 1
   * for a super-call accessor, 2 for a field read and 3 for a field write. The kind is part of the
   * key that decides whether an existing accessor name can be reused.
   */
  private static final int ACCESS_SUPER = 1;
  private static final int ACCESS_READ = 2;
  private static final int ACCESS_WRITE = 3;

  /**
   * One entry in the outermost translator's accessorNames list for a member: the class that holds
   * the accessor, its kind, and its generated access$N name. getAccessorName reuses the name only
   * when both clazz and opcode match.
   */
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
   * Counter behind the access$N names. Only the outermost translator's copy is read and
   * incremented, so numbers start at 1 and never repeat anywhere in one top-level class and its
   * nested classes.
   */
  private int uniqueAccessorID = 1;

  /**
   * Declaration of the synthetic interface used as the last parameter type of constructor
   * accessors. Only the outermost translator's field is ever set, by
   * getConstructorAccessorDummyType. So only the top-level translateClassDeclaration translates
   * it, after the top-level class file has been written.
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
    // Top-level translator: it is its own outerMost, allocates the shared maps, takes the locator
    // from the codegen result, and reports diagnostics and I/O errors to that result.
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

  /**
   * Translator for a class nested in parent's class. The shared maps are not allocated here; code
   * reaches them through outerMost. nestLevel is 0 for a static nested class and one more than the
   * parent otherwise. So an inner class of a top-level class has level 1, and it names its
   * outer-instance field this$0 after the parent's level.
   */
  private IRTranslator(IRTranslator parent, boolean isStatic) {
    this.parent = parent;
    this.nestLevel = isStatic ? 0 : (parent.nestLevel + 1);
    outerMost = parent.outerMost;
    _result = parent._result;
    _tAstNode2DeclaredEntity = parent._tAstNode2DeclaredEntity;
    _locator = parent._locator;
    _file = parent._file;
    _outputDir = parent._outputDir;
    // Simulation is inherited, so nested, local and anonymous classes are also kept in memory
    // instead of being written.
    _simulate = parent._simulate;
  }


  /**
   * Top-level translator used only for simulation: with no output directory and no result, write
   * and classFileLimitExceeded return at once, and finished classes are collected in _allClasses.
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
   * Builds the BeAst classes for decl and every class nested in it without writing files. Nested,
   * local, anonymous and dummy translators add their classes to _allClasses as they finish, which
   * happens during the top-level translation, so the top-level class comes last. Any
   * CodeGenerationException yields null rather than a partial list.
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
    // Records the nested type for the InnerClasses attribute, then translates it completely with a
    // child translator. Interfaces and static members get a static child with nestLevel 0; other
    // members get a child one level deeper than this translator.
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
    // In simulation the child's finished class joins the shared outermost list; otherwise it has
    // already been written by the child.
    if (_simulate) {
      tr.outerMost._allClasses.add(tr.theClass);
    }
  }

  /**
   * Generates code for a local class declaration.
   */
  void translateLocalClassDeclaration(IClassDeclaration decl) throws CodeGenerationException {
    // Local classes always get a non-static child. collectFreeVariables first records which of the
    // enclosing method's locals the class uses; only locals already registered in localVariables
    // can be captured. The child then creates val$ fields for them, and its constructors take them
    // as extra trailing parameters.
    ITypeInfo type = getType(decl);
    referToClass(type);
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
    // The new translator's parent is the translator of the anonymous type's outer class, found by
    // climbing from this translator until theClassType equals that class; for a type that is not
    // inner, this translator is the parent. The creating translator is passed separately so the
    // EnclosingMethod attribute names the method that holds the expression.
    IClass type = (IClass) getType(expr);
    referToClass(type);
    collectFreeVariables(expr, localVariables.keySet());
    IRTranslator parent;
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
    tr.generateAnonymousClass(expr, this);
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
    // Order matters. Fields and nested classes come first so that instanceInitializers and
    // classInitializers are complete before any constructor or <clinit> copies them in. Accessors
    // and <clinit> come after all methods, because translating method bodies, including the local
    // and anonymous classes inside them, is what sets hasAssertions and fills the accessor sets.
    theClassDecl = decl;
    theClassType = (IClass) getType(decl);
    theClassBody = decl.getBodyDeclarations();
    theClass = new BeAst.Class(Utils.getName(theClassType));


    // The three debug-info settings come from the language options of the application that owns
    // the class.
    setDebugOptions(theClass, theClassType.getCPL().getApplication().getJavelin());

    // An interface always records java/lang/Object as its superclass in the class file; a class
    // with a null superclass gets none set.
    if (theClassType.isInterface()) {
      theClass.setSuperClass("java/lang/Object");
    } else {
      if (theClassType.getSuperclass() != null) {
        theClass.setSuperClass(Utils.getName(theClassType.getSuperclass()));
      }
    }
    theClass.setAccessFlags(getAccessFlags(theClassType));

    if (!theClassType.isInterface()) {
      // ACC_SUPER
      theClass.setAccessFlags(32);
    }
    // referToClass adds a nested superclass or this class to referencedInnerClasses, so both
    // appear in the InnerClasses attribute.
    if (theClassType.getSuperclass() != null) {
      referToClass(theClassType.getSuperclass());
    }
    referToClass(theClassType);

    // Interfaces named in the declaration are resolved from the AST. When the declaration lists
    // none, the type's getInterfaces list is used instead, so a declaration without an implements
    // clause can still carry interfaces that the type system attached to the class.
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
      interfaces = theClassType.getInterfaces();
      for (int i = 0; i < interfaces.size(); i++) {
        IClass intf = (IClass) interfaces.get(i);
        referToClass(intf);
        theClass.addInterface(Utils.getName(intf));
      }
    }

    // A Signature attribute is added only when Utils.requiresSignature says generic information
    // must be kept.
    if (Utils.requiresSignature(theClassType)) {
      String signature = Utils.makeGenericClassSignature(theClassType);
      theClass.attributes.add(new BeAst.SignatureAttribute(theClass, signature));
    }
    // A local class gets an EnclosingMethod attribute naming the parent translator's class and the
    // method whose source range holds the declaration; anonymous classes add theirs in
    // generateAnonymousClass.
    if (theClassType.isLocal()) {
      addEnclosingMethodAttribute(decl, parent);
    }

    // SourceFile holds only the declaring file's name, not its path.
    theClass.setSourceFile(theClassType.getDeclaringFile().getIFile().getName());

    // The source file sees the new class before any field or method is added to it.
    _file.codeGenCallback(theClass, theClassType, _locator);


    // Set up the containing instance field for inner classes and
    // the synthetic fields for free variables.
    if (theClassType.isInnerClass()) {
      // The outer-instance field and the val$ fields for captured locals must exist before any
      // constructor is generated, because every constructor stores into them.
      generateContainingInstanceField();
    }

    createFreeVariableBindings();

    // Translate nested classes and fields, and collect the initializers.
    // No code is emitted for the initializers yet.


    int size = theClassBody.size();
    // First pass. Node types 8, 10, 14 and 13 are handled as labeled below; methods (11) wait for
    // the second pass, and other body declarations are ignored. Nested classes are translated in
    // full here, before any method of this class.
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
          // Only noted here. Constructor bodies are emitted in the second pass, once every
          // initializer has been collected.
          hasConstructors = true;
          break;
        case 13: // initializer block
          // Initializer blocks and field initializers go into the same two lists in declaration
          // order, so they later run in source order.
          IInitializerBlock initBlock = (IInitializerBlock) bodyDecl;
          if (initBlock.isStatic()) {
            classInitializers.add(bodyDecl);
          } else {
            instanceInitializers.add(bodyDecl);
          }
          break;
      }
    }

    // Enums get synthetic values() and valueOf(String) here; the constant fields and $VALUES are
    // created later, inside <clinit>.
    if (theClassType.isEnum()) {
      generateEnumMethods();
    }

    // If there are no constructors and this is not an interface, then emit a
    // default constructor.
    if (!hasConstructors && !theClassType.isInterface()) {
      // With no declared constructor, the implicit constructor without parameters is emitted. If
      // it is private and an inner class uses it, a constructor accessor is also made.
      IMethod defConstr = theClassType.getConstructor(Collections.emptyList());
      generateDefaultConstructor(defConstr);
      if (needsAccessor(defConstr)) {
        generateConstructorAccessor(defConstr);
      }
    }

    // Constructors and methods
    int memberCount = theClassBody.size();
    // Second pass: methods (11) and constructors (14) in declaration order.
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

    // Must follow the methods: protected and super accessors are queued on this translator while
    // the bodies of this class and of classes nested in it are translated.
    generateProtectedMemberAccessors();

    // Now it makes sense to create the static initializer.
    if (!classInitializers.isEmpty() || hasAssertions || theClassType.isEnum()) {
      // <clinit> is needed for static initializers, for the $assertionsDisabled field read by
      // assert statements, and for enum constants. hasAssertions is only known once all bodies are
      // translated.
      generateClassConstructor();
    }

    // Adds bridge methods wherever an instance method's erased descriptor differs from that of a
    // method it overrides.
    generateBridgeMethods();

    // Built last so it includes every nested class referenced anywhere in the class's code.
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

    // optimize runs on the finished class before the pool size is checked; checkLimits only
    // reports a diagnostic and writing still goes ahead.
    theClass.optimize();

    checkLimits();

    // The class file is written before the dummy accessor type is translated, so that type's class
    // file is written after this one.
    write(theClassType);

    // Now that the outer class is all done produce the constructor accessor dummy class.
    if (constructorAccessorDummyType != null) {

      // The dummy declaration is an interface, so no default constructor is generated for it; in
      // simulation its class joins the shared list like any other.
      IRTranslator tr = new IRTranslator(this, false);
      tr.translateClassDeclaration(constructorAccessorDummyType);
      if (_simulate) {
        tr.outerMost._allClasses.add(tr.theClass);
      }
    }

  } // end of translateClassDeclaration


  /**
   * Writes pkg/package-info.class, the synthetic interface that carries the package annotations.
   */
  public void translatePackageAnnotations(String pkg, List<? extends IAnnotationInstance> annotations) throws CodeGenerationException {
    // The class name is the package path with dots turned into slashes plus /package-info; e.g.
    // package a.b gives a/b/package-info.
    theClass = new BeAst.Class(pkg.replace('.', '/') + "/package-info");
    theClass.setSuperClass("java/lang/Object");
    // ACC_INTERFACE | ACC_ABSTRACT | ACC_SYNTHETIC; setAccessFlags would drop ACC_SYNTHETIC.
    theClass.accessFlags = 0x1600;
    theClass.setSourceFile(_file.getIFile().getName());
    translateAnnotations(annotations, theClass.attributes);
    theClass.optimize();
    // No type is passed; write uses the type only for an I/O error diagnostic.
    write(null);
  }


  /**
   * Adds at most two attributes, RuntimeVisibleAnnotations and RuntimeInvisibleAnnotations, each
   * only when it has entries; annotations with SOURCE retention produce nothing.
   */
  private void translateAnnotations(List<? extends IAnnotationInstance> annotations, LinkedList<BeAst.Attribute> attributes) throws CodeGenerationException {
    List<BeAst.Annotation> runtimeVisibleAnnotations = new ArrayList<BeAst.Annotation>();
    List<BeAst.Annotation> runtimeInvisibleAnnotations = new ArrayList<BeAst.Annotation>();

    // Argument order is invisible list first, then visible, matching the overload's parameters.
    translateAnnotations(annotations, runtimeInvisibleAnnotations, runtimeVisibleAnnotations);

    if (!runtimeVisibleAnnotations.isEmpty()) {
      attributes.add(new BeAst.AnnotationsAttribute(theClass, "RuntimeVisibleAnnotations", runtimeVisibleAnnotations));
    }

    if (!runtimeInvisibleAnnotations.isEmpty()) {
      attributes.add(new BeAst.AnnotationsAttribute(theClass, "RuntimeInvisibleAnnotations", runtimeInvisibleAnnotations));
    }
  }

  private void translateAnnotations(List<? extends IAnnotationInstance> annotations, List<BeAst.Annotation> runtimeInvisibleAnnotations, List<BeAst.Annotation> runtimeVisibleAnnotations) throws CodeGenerationException {
    for (IAnnotationInstance annInst : annotations) {
      IClass annType = (IClass) getType(annInst.getType());
      int retention = getRetention(annType);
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

  /**
   * Each attribute holds one list per parameter, in order, even for parameters without
   * annotations, so positions line up with the descriptor. An attribute is added only if some
   * parameter has an annotation of that retention. E.g. two parameters where only the second has a
   * runtime one give [[], [A]] as the visible attribute and no invisible attribute.
   */
  private void translateParameterAnnotations(List<? extends IFormalParameter> parameters, LinkedList<BeAst.Attribute> attributes) throws CodeGenerationException {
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

  /**
   * Each member=value pair is resolved to the annotation's element method: its name keys the pair
   * and its return type drives the conversion of the value. The annotation type is stored as a
   * field descriptor.
   */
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
    if (retention == null) return CLASS; // default JVM retention policy
    IAnnotationValue value = retention.getAnnotationMember("value");
    IField enumValue = (IField) value.getValue();
    String valueName = enumValue.getID();
    if (valueName.equals("SOURCE")) return SOURCE;
    if (valueName.equals("CLASS")) return CLASS;
    assert valueName.equals("RUNTIME");
    return RUNTIME;
  }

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
      // Primitive values come from the constant folder and are cast to the element type first;
      // e.g. the int literal 1 given to a long element is stored as the long 1. Boolean, byte,
      // char, short and int all go into the pool as integers, and the tag character tells them
      // apart.
      IConstant constVal = _locator.getConstant(value);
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
      // String values are stored as UTF8 pool entries with tag s.
      String constVal = (String) _locator.getConstant(value).getValue();
      ret = new BeAst.MemberValueConstant('s', theClass.constantPool.addUTF8(constVal));
    } else if (memberType.getName().equals(Name.CLASS)) {
      // Class values are stored as a descriptor string; e.g. String.class is stored as
      // Ljava/lang/String;.
      IClassLiteral cl = (IClassLiteral) value;
      ITypeInfo typeValue = getType(cl.getClassType());
      ret = new BeAst.MemberValueConstant('c', theClass.constantPool.addUTF8(Utils.makeSignature(typeValue)));
    } else if (((IClass) memberType).isEnum()) {
      // Enum values are stored as the enum type's descriptor plus the constant's simple name.
      INameExpression expr = (INameExpression) value;
      IField f = getFieldFromName(expr.getName());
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
    // A constant pool with more than 65535 entries cannot be indexed by the class file format. The
    // overflow is reported as a diagnostic against the class declaration.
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
    // In simulation nothing touches the file system.
    if (_simulate) {
      return;
    }
    try {
      DataBuffer buffer = new DataBuffer();
      theClass.write(buffer);
      // Only the part of the class name string after its last dot is kept; a name with no dot is
      // used whole. The result plus .class is taken as a path relative to the output directory,
      // and mkdirs creates any directories that path implies.
      String name = theClass.thisClass.toString();
      int index = name.lastIndexOf(".");
      int start = index == -1 ? 0 : index + 1;
      name = name.substring(start, name.length());
      String outputFileName = name + ".class";
      File f = new File(_outputDir.getFile(), outputFileName);
      File parent = f.getParentFile();
      FileSystemUtil.mkdirs(parent);
      try (OutputStream outputStream = new FileOutputStream(f)) {
        buffer.writeTo(outputStream);
      }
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

    // Emits the field, chooses between a ConstantValue attribute and deferred initialization, and
    // adds accessors when an inner class uses this private field.
    IField field = getField(decl);

    ITypeInfo type = field.getType();

    // Each FieldDeclaration produces a single BeAst.Field
    BeAst.Field theField = new BeAst.Field(theClass, field.getID(), Utils.makeSignature(type));

    // Modifiers
    theField.setAccessFlags(getAccessFlags(field));

    // Interface fields are public static final in Java even when the source omits those modifiers.
    if (theClassType.isInterface()) {
      // ACC_PUBLIC | ACC_STATIC | ACC_FINAL
      theField.setAccessFlags(25);
    }

    // Add field to the containing type
    theClass.addField(theField);

    IVariableInitializer init = decl.getInitializer();

    boolean isConstant = false;

    if (init != null) {

      // A ConstantValue attribute is written for any final field whose initializer is a non-array
      // compile-time constant of primitive or String type. The value is first converted to the
      // field type, so final long x = 1 stores the long 1.
      if (field.isFinal() &&
              !init.isArray() &&
              _locator.isConstant(init.getInitializerExpression()) &&
              (type.isPrimitive() || isOfTypeString(type))) {

        // Generate a constant attribute
        IExpression expr = decl.getInitializer().getInitializerExpression();
        ITypeInfo exprType = getType(expr);
        BeAst.Expr rhsExpr = typeConvert(translateConstantExpression(expr), exprType, type);
        theField.setConstantValue(rhsExpr.valueAsConstant(theClass.constantPool));

        // Only static constants skip the deferred store. A final instance field still gets its
        // value assigned in each constructor through instanceInitializers, even though the
        // attribute was written.
        if (field.isStatic()) {
          isConstant = true;
        }
      }

      // Everything else is emitted later: static fields into <clinit>, instance fields into every
      // constructor that does not delegate with this(...).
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
      // needsAccessor is true only for a private field that the locator marks as accessed from an
      // inner class.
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

  /**
   * Appends to blockStmt, in list order, an assignment for each field declaration (10) and the
   * translated body of each initializer block (13). The same list is replayed into every
   * constructor that needs it, so each constructor gets its own freshly translated copy.
   */
  private void translateInitializers(List initializers, BeAst.Block blockStmt)
    throws CodeGenerationException
  {
    for (Iterator i = initializers.iterator(); i.hasNext();) {
      IAstNode node = (IAstNode) i.next();
      switch (node.getNodeType()) {
        case 10:
          translateFieldInitializer(blockStmt, (IFieldDeclaration) node);
          break;

        case 13:
          blockStmt.addStmt(translateBlock(((IInitializerBlock) node).getBody()));
          break;

        default:
          assert false : "unwelcome initializer in list";
      }
    }
  }

  /**
   * Builds field = value for one declaration. An array initializer {...} becomes an array creation
   * of the field type; any other expression is converted to the field type first, which may widen,
   * box or unbox. Static fields are stored without a receiver and instance fields through this.
   */
  private void translateFieldInitializer(BeAst.Block blockStmt, IFieldDeclaration decl)
    throws CodeGenerationException
  {
    IField field = getField(decl);
    IVariableInitializer init = decl.getInitializer();
    ITypeInfo type = field.getType();
    BeAst.Expr assignExpr;
    int Tleft = classifyType(type);

    BeAst.Expr rhsExpr;
    if (init.isArray()) {
      rhsExpr = translateArrayInitializer(type, init.getArrayInitializer());
    } else {
      IExpression expr = init.getInitializerExpression();
      ITypeInfo exprType = getType(expr);
      // The catch only prints the field and expression types before rethrowing, to show which
      // declaration failed.
      try {
        rhsExpr = typeConvert(translateExpression(expr), exprType, type);
      } catch(NullPointerException e) {
        System.err.println("field Type = " + type.getDisplayName() + " field name = " + field.getID());
        System.err.println("expr type = " + (exprType == null ? "null" : exprType.getDisplayName()));
        throw e;
      }
    }
    BeAst.Constant fieldRefCon = theClass.constantPool.
      addFieldRef(Utils.getName(theClassType),
                  field.getID(),
                  Utils.makeSignature(type));
    // 39: assignment operator
    if (field.isStatic()) {
      assignExpr = new BeAst.BinaryExpr(39,
                                        Tleft,
                                        new BeAst.FieldRefExpr(Tleft,
                                                               fieldRefCon),
                                        rhsExpr);
    } else {
      assignExpr = new BeAst.BinaryExpr(39,
                                        Tleft,
                                        new BeAst.FieldRefExpr(Tleft,
                                                               fieldRefCon,
                                                               generateThisReference()),
                                        rhsExpr);
    }
    BeAst.Stmt initStmt = new BeAst.ExprStmt(assignExpr);
    // The store carries the declaration's line, so initializer code maps to the field's line in
    // each constructor it is copied into.
    initStmt.setLineNumber(computeLine(decl));
    blockStmt.addStmt(initStmt);
  }

  /**
   * Emits one method: header, throws list, body, then attributes. theMethodDecl stays set after
   * this returns, and return statements read the declared return type from it.
   */
  private void translateMethodDeclaration(IMethodDeclaration decl) throws CodeGenerationException {
    theMethodDecl = decl;
    IMethod method = getMethod(decl);
    BeAst.Method theMethod = new BeAst.Method(theClass, method.getID(), makeMethodSignature(method, true));
    theMethod.setAccessFlags(getAccessFlags(method));
    if (theClassType.isInterface()) {
      // public abstract
      theMethod.setAccessFlags(1025);
    }
    theClass.addMethod(theMethod);

    // Each declared exception type is referenced and stored as a class constant for the method's
    // exception list.
    LinkedList exceptions = new LinkedList();
    for (Iterator i = method.getExceptionTypes().iterator(); i.hasNext();) {
      ITypeInfo throwType = (ITypeInfo) i.next();
      referToClass(throwType);
      exceptions.add(theClass.constantPool.addClass(Utils.getName(throwType)));
    }
    theMethod.setExceptions(exceptions);

    // Abstract and native methods have no body, so no code is generated for them.
    if (decl.getBody() != null) {
      localVariables = new LinkedHashMap(100);
      BeAst.Block blockStmt = new BeAst.Block();

      // Slot numbering: this takes slot 0 in an instance method, then the parameters follow in
      // order, long and double taking two slots each. E.g. instance m(long a, int b) puts a in
      // slot 1 and b in slot 3; a static method starts at 0.
      int paramSlot = 0;
      if (! method.isStatic()) {
        thisVariable =
          new BeAst.LocalVariable("this", Utils.makeSignature(theClassType),
                                  1, paramSlot);
        paramSlot += 1;
        blockStmt.addStmt(new BeAst.LocalVarDeclStmt(thisVariable));
      }

      List params = decl.getParameters();
      int size = params.size();
      for (int i = 0; i < size; i++) {
        IFormalParameter param = (IFormalParameter) params.get(i);
        String name = param.getName();
        ITypeInfo paramType = getType(param.getParamType());
        BeAst.LocalVariable localVar = new BeAst.LocalVariable(name, Utils.makeSignature(paramType),
                                                               getLocalVariableSize(paramType), paramSlot);
        paramSlot += localVar.size;
        blockStmt.addStmt(new BeAst.LocalVarDeclStmt(localVar));
        // Parameters are keyed by their AST node, which is what name resolution later returns as
        // the variable's location.
        addLocalVariable(param, localVar);
      }

      translateBlock(blockStmt, decl.getBody());

      // A void method gets a trailing return at the body's closing line; non-void methods rely on
      // their own return statements.
      if (method.getReturnType().isVoidType()) {
        BeAst.Stmt returnStmt = new BeAst.ReturnStmt();
        returnStmt.setLineNumber(computeEndLine(decl.getBody()));
        blockStmt.addStmt(returnStmt);
      }
      // The tree is only needed while bytecode is generated. Afterwards it is dropped and the
      // per-method state is reset, so nothing carries over into the next method.
      theMethod.setTree(blockStmt);
      theMethod.setCode(new BytecodeGenerator().generateBytecodesForMethod(theMethod));
      theMethod.setTree(null);
      thisVariable = null;
      localVariables = null;
    }

    if (method.isDeprecated()) {
      theMethod.markDeprecated();
    }

    if (Utils.requiresSignature(method)) {
      String signature = Utils.makeGenericMethodSignature(method);
      theMethod.attributes.add(new BeAst.SignatureAttribute(theClass, signature));
    }

    translateAnnotations(decl.getAnnotations(), theMethod.attributes);
    translateParameterAnnotations(decl.getParameters(), theMethod.attributes);
    // An annotation element with a default value gets an AnnotationDefault attribute, converted
    // against the element's return type.
    if (decl.getDefaultValue() != null) {
      theMethod.attributes.add(new BeAst.AnnotationDefaultAttribute(theClass,
                                                                    translateMemberValue(decl.getDefaultValue(), method.getReturnType())));
    }
    // A private method called from an inner class gets a static access$N forwarder.
    if (needsAccessor(decl)) {
      generateMethodAccessor(method, false);
    }
  }

  /**
   * Parameter order for every constructor: this, then name and ordinal for an enum or the outer
   * instance for an inner class, then the declared parameters, then captured locals.
   * makeConstructorSignature and every call site build the same order, so the descriptor and the
   * slots agree.
   */
  private void translateConstructorDeclaration(IMethodDeclaration decl)
    throws CodeGenerationException
  {
    inConstructor = true;

    IMethod constructor = getMethod(decl);
    BeAst.Method theMethod = new BeAst.Method(theClass, "<init>", makeConstructorSignature(constructor));
    theMethod.setAccessFlags(getAccessFlags(constructor));
    theClass.addMethod(theMethod);

    LinkedList exceptions = new LinkedList();
    for (Iterator i = constructor.getExceptionTypes().iterator(); i.hasNext();) {
      ITypeInfo throwType = (ITypeInfo) i.next();
      referToClass(throwType);
      exceptions.add(theClass.constantPool.addClass(Utils.getName(throwType)));
    }
    theMethod.setExceptions(exceptions);

    localVariables = new LinkedHashMap(100);
    BeAst.Block blockStmt = new BeAst.Block();

    int paramSlot = 0;
    thisVariable =
      new BeAst.LocalVariable("this", Utils.makeSignature(theClassType),
                              1, paramSlot);
    paramSlot += 1;
    blockStmt.addStmt(new BeAst.LocalVarDeclStmt(thisVariable));

    // The enum test comes first, so an enum constructor never takes an outer-instance parameter
    // here.
    if (theClassType.isEnum()) {
      enumParams =
        new BeAst.LocalVariable[2];
      enumParams[0] =
        new BeAst.LocalVariable("name", "Ljava/lang/String;",
                                1, paramSlot++);
      enumParams[1] =
        new BeAst.LocalVariable("ordinal", "I",
                                1, paramSlot++);
      blockStmt.addStmt(new BeAst.LocalVarDeclStmt(enumParams[0]));
      blockStmt.addStmt(new BeAst.LocalVarDeclStmt(enumParams[1]));
    } else if (theClassType.isInnerClass()) {
      theContainingInstanceVariable =
        new BeAst.LocalVariable("this$" + parent.nestLevel,
                                Utils.makeSignature(theClassType.getOuterClass()),
                                1, paramSlot);
      paramSlot += 1;
      blockStmt.addStmt(new BeAst.LocalVarDeclStmt(theContainingInstanceVariable));
    }

    List params = decl.getParameters();
    int size = params.size();
    for (int i = 0; i < size; i++) {
      IFormalParameter param = (IFormalParameter) params.get(i);
      String name = param.getName();
      ITypeInfo paramType = getType(param.getParamType());
      BeAst.LocalVariable localVar = new BeAst.LocalVariable(name, Utils.makeSignature(paramType),
                                                             getLocalVariableSize(paramType), paramSlot);
      paramSlot += localVar.size;
      blockStmt.addStmt(new BeAst.LocalVarDeclStmt(localVar));
      addLocalVariable(param, localVar);
    }

    // Captured locals become trailing parameters named val$<name> and are registered as locals, so
    // reads inside the constructor use the parameters rather than the fields.
    paramSlot = setupFreeVariableParameters(paramSlot, blockStmt);

    IBlock body = decl.getBody();
    blockStmt.setLineNumber(computeLine(body));

    List stmts = body.getStatementList();
    int numStmts = stmts.size();
    // An empty body has no first statement and takes the last branch.
    IStatement firstStmt = (numStmts == 0) ? null : (IStatement) stmts.get(0);
    IStatement stmt;

    // Three entry shapes, in this order. After an explicit super(...) call, the outer-instance
    // field and free-variable bindings are stored first, then the super call, then instance
    // initializers, then the remaining statements. A this(...) call gets no field store, bindings
    // or initializers, because the constructor it delegates to runs them and repeating them would
    // initialize twice.
    if ((firstStmt != null) && isExplicitSuperclassConstructorInvocation(firstStmt)) {
      if (theClassType.isInnerClass())
        initializeContainingInstanceField(blockStmt, theContainingInstanceVariable);
      initFreeVariableBindings(blockStmt);
      blockStmt.addStmt(translateStatement(firstStmt));
      translateInitializers(instanceInitializers, blockStmt);
      // The remaining statements start at index 1 because the super call was emitted above, ahead
      // of the initializers.
      for (int i = 1; i < numStmts; i++) {
        stmt = (IStatement) stmts.get(i);
        blockStmt.addStmt(translateStatement(stmt));
      }
    } else if ((firstStmt != null) && isAlternateConstructorInvocation(firstStmt)) {
      // The delegated constructor stores the outer instance and the captured values and runs the
      // initializers, so only the statements are translated here.
      blockStmt.addStmt(translateStatement(firstStmt));
      for (int i = 1; i < numStmts; i++) {
        stmt = (IStatement) stmts.get(i);
        blockStmt.addStmt(translateStatement(stmt));
      }
    } else {
      if (theClassType.isInnerClass())
        initializeContainingInstanceField(blockStmt, theContainingInstanceVariable);
      initFreeVariableBindings(blockStmt);
      // With no explicit call, super() is implied. generateSuperclassConstructorCall takes the
      // constructor the checker resolved for it from this constructor's name node.
      if (theClassType.getSuperclass() != null) {
        blockStmt.addStmt(generateSuperclassConstructorCall(theClassType.getSuperclass(),
                                                            enumParams, decl.getNameNode()));
      }
      translateInitializers(instanceInitializers, blockStmt);
      for (int i = 0; i < numStmts; i++) {
        stmt = (IStatement) stmts.get(i);
        blockStmt.addStmt(translateStatement(stmt));
      }
    }

    // Every constructor ends with a return at the body's closing line.
    BeAst.Stmt returnStmt = new BeAst.ReturnStmt();
    returnStmt.setLineNumber(computeEndLine(body));
    blockStmt.addStmt(returnStmt);
    theMethod.setTree(blockStmt);
    theMethod.setCode(new BytecodeGenerator().generateBytecodesForMethod(theMethod));
    theMethod.setTree(null);
    thisVariable = null;
    localVariables = null;
    inConstructor = false;
    // enumParams is cleared so a later method cannot read slots that belong to this constructor.
    enumParams = null;

    if (Utils.requiresSignature(constructor)) {
      String signature = Utils.makeGenericMethodSignature(constructor);
      theMethod.attributes.add(new BeAst.SignatureAttribute(theClass, signature));
    }

    if (constructor.isDeprecated()) {
      theMethod.markDeprecated();
    }

    translateAnnotations(decl.getAnnotations(), theMethod.attributes);
    translateParameterAnnotations(decl.getParameters(), theMethod.attributes);

    // A private constructor used from an inner class also gets a synthetic accessor constructor
    // with an extra dummy parameter.
    if (needsAccessor(decl)) {
      generateConstructorAccessor(constructor);
    }
  }

  /**
   * True only for a statement expression (25) whose expression is a constructor invocation (15)
   * using super; it picks the constructor's entry shape.
   */
  private boolean isExplicitSuperclassConstructorInvocation(IStatement stmt) {
    if (stmt.getNodeType() != 25)
      return false;
    IExpression expr = ((IStatementExpression) stmt).getExpression();
    if (expr.getNodeType() != 15)
      return false;
    IConstructorInvocation invok = (IConstructorInvocation) expr;
    return invok.isSuper();
  }

  /**
   * Same test for this(...): a constructor invocation that is not a super call.
   */
  private boolean isAlternateConstructorInvocation(IStatement stmt) {
    if (stmt.getNodeType() != 25)
      return false;
    IExpression expr = ((IStatementExpression) stmt).getExpression();
    if (expr.getNodeType() != 15)
      return false;
    IConstructorInvocation invok = (IConstructorInvocation) expr;
    return (! invok.isSuper());
  }

  /**
   * Dispatches on statement node type. With assertions off, an unknown type returns null, and the
   * caller adds that to its block as is.
   */
  private BeAst.Stmt translateStatement(IStatement stmt) throws CodeGenerationException {
    switch (stmt.getNodeType()) {
      case 18:
        return translateBlock((IBlock) stmt);

      case 19:
        return translateClassDeclarationStatement((IClassDeclarationStatement) stmt);

      case 20:
        return translateLocalVariableDeclarationStatement((ILocalVariableDeclarationStatement) stmt);

      case 23:
        return translateEmptyStatement((IEmptyStatement) stmt);

      case 24:
        return translateLabeledStatement((ILabeledStatement) stmt);

      case 25:
        return translateStatementExpression((IStatementExpression) stmt);

      case 26:
        return translateIfThenElseStatement((IIfThenElseStatement) stmt);

      case 27:
        return translateSwitchStatement((ISwitchStatement) stmt);

      case 30:
        return translateWhileStatement((IWhileStatement) stmt);

      case 31:
        return translateDoStatement((IDoStatement) stmt);

      case 32:
        return translateForStatement((IForStatement) stmt);

      case 34:
        return translateBreakStatement((IBreakStatement) stmt);

      case 35:
        return translateContinueStatement((IContinueStatement) stmt);

      case 36:
        return translateReturnStatement((IReturnStatement) stmt);

      case 37:
        return translateThrowStatement((IThrowStatement) stmt);

      case 38:
        return translateSynchronizedStatement((ISynchronizedStatement) stmt);

      case 39:
        return translateTryStatement((ITryStatement) stmt);

      case 42:
        return translateAssertStatement((IAssertStatement) stmt);

      case 108:
        return translateEnhancedForStatement((IEnhancedForStatement) stmt);

      default:
        assert false : "bad statement node";
    }

    return null;
  }

  private BeAst.Stmt translateBlock(IBlock block) throws CodeGenerationException {
    return translateBlock(new BeAst.Block(), block);
  }

  private BeAst.Block translateBlock(BeAst.Block blockStmt, IBlock block)
    throws CodeGenerationException
  {
    // A block records both its first and last line, so the generator can map code to either end.
    blockStmt.setLineNumber(computeLine(block), computeEndLine(block));
    List stmts = block.getStatementList();
    int size = stmts.size();

    for (int i = 0; i < size; i++) {
      IStatement s = (IStatement) stmts.get(i);
      BeAst.Stmt stmt = translateStatement(s);
      blockStmt.addStmt(stmt);
    }

    return blockStmt;
  }

  private BeAst.Stmt translateClassDeclarationStatement(IClassDeclarationStatement stmt)
    throws CodeGenerationException 
  {
    translateLocalClassDeclaration(stmt.getClassDeclaration());
    return new BeAst.EmptyStmt();
  }

  /**
   * Each declarator becomes a local whose slot is left to the generator, since this LocalVariable
   * constructor takes none. The variable is registered before its initializer is translated. An
   * initializer is converted to the declared type; e.g. long x = 1 passes the int literal through
   * typeConvert and it is folded to the long literal 1.
   */
  private BeAst.Stmt translateLocalVariableDeclarationStatement(ILocalVariableDeclarationStatement stmt)
    throws CodeGenerationException
  {
    BeAst.DeclBlock blockStmt = new BeAst.DeclBlock();
    blockStmt.setLineNumber(computeLine(stmt));

    List varDecls = stmt.getDeclarations();
    int size = varDecls.size();
    for (int i = 0; i < size; i++) {
      ILocalVariableDeclaration decl = (ILocalVariableDeclaration) varDecls.get(i);
      String name = decl.getName();
      ITypeInfo type = getType(decl.getVarType());
      IVariableInitializer initializer = decl.getInitializer();
      BeAst.LocalVariable localVar = new BeAst.LocalVariable(name, Utils.makeSignature(type),
                                                             getLocalVariableSize(type));
      addLocalVariable(decl, localVar);
      if (initializer == null) {
        blockStmt.addStmt(new BeAst.LocalVarDeclStmt(localVar));
      } else {
        BeAst.Expr assignExpr;
        int Tleft = classifyType(type);
        BeAst.Expr rhsExpr;
        if (initializer.isArray()) {
          rhsExpr = translateArrayInitializer(type, initializer.getArrayInitializer());
        } else {
          IExpression expr = initializer.getInitializerExpression();
          ITypeInfo exprType = getType(expr);
          rhsExpr = typeConvert(translateExpression(expr), exprType, type);
        }
        // 39: assignment operator
        assignExpr = new BeAst.BinaryExpr(39,
                                          Tleft,
                                          new BeAst.LocalRefExpr(Tleft,
                                                                 localVar),
                                          rhsExpr);
        blockStmt.addStmt(new BeAst.LocalVarDeclStmt(localVar, assignExpr));
      }
    }

    return blockStmt;
  }

  private BeAst.Stmt translateEmptyStatement(IEmptyStatement stmt) {
    BeAst.EmptyStmt emptyStmt = new BeAst.EmptyStmt();
    emptyStmt.setLineNumber(computeLine(stmt));
    return emptyStmt;
  }

  private BeAst.Stmt translateLabeledStatement(ILabeledStatement stmt)
    throws CodeGenerationException 
  {
    // The label is attached to the translated statement itself rather than wrapping it, so labeled
    // break and continue find their target directly.
    BeAst.Stmt labeledStmt = translateStatement(stmt.getStatement());
    labeledStmt.addLabel(stmt.getLabel());
    return labeledStmt;
  }

  /**
   * The value of an expression statement is discarded, so a checked cast from checkCast (kind 95)
   * around it would only add a check.
   */
  private BeAst.Stmt translateStatementExpression(IStatementExpression stmt)
    throws CodeGenerationException
  {
    BeAst.Expr expr = translateExpression(stmt.getExpression());
    // drop the UnaryTypeExpr wrapper around the expression
    if (expr.kind == 95) {
      expr = ((BeAst.UnaryTypeExpr) expr).child;
    }

    BeAst.ExprStmt exprStmt = new BeAst.ExprStmt(expr);
    exprStmt.setLineNumber(computeLine(stmt));
    return exprStmt;
  }

  /**
   * The condition is converted to boolean, which unboxes a Boolean. Without else an IfThenStmt is
   * built; otherwise both branches are translated, true first.
   */
  private BeAst.Stmt translateIfThenElseStatement(IIfThenElseStatement stmt)
    throws CodeGenerationException
  {
    ITypeInfo exprType = getType(stmt.getCondition());
    BeAst.Expr expr = translateExpression(stmt.getCondition());
    expr = typeConvert(expr, exprType, IClass.Types.BOOLEAN);
    if (stmt.getFalseStatement() == null) {
      BeAst.Stmt trueStmt = translateStatement(stmt.getTrueStatement());
      BeAst.IfThenStmt ifThenStmt = new BeAst.IfThenStmt(expr, trueStmt);
      ifThenStmt.setLineNumber(computeLine(stmt));
      return ifThenStmt;
    } else {
      BeAst.Stmt trueStmt = translateStatement(stmt.getTrueStatement());
      BeAst.Stmt falseStmt = translateStatement(stmt.getFalseStatement());
      BeAst.IfThenElseStmt ifThenElseStmt = new BeAst.IfThenElseStmt(expr, trueStmt, falseStmt);
      ifThenElseStmt.setLineNumber(computeLine(stmt));
      return ifThenElseStmt;
    }
  }

  /**
   * The condition is converted to boolean, unboxing a Boolean, before the body is translated.
   */
  private BeAst.Stmt translateWhileStatement(IWhileStatement stmt)
    throws CodeGenerationException
  {
    ITypeInfo exprType = getType(stmt.getCondition());
    BeAst.Expr expr = translateExpression(stmt.getCondition());
    expr = typeConvert(expr, exprType, IClass.Types.BOOLEAN);
    BeAst.Stmt loopStmt = translateStatement(stmt.getStatement());
    BeAst.WhileStmt whileStmt = new BeAst.WhileStmt(expr, loopStmt);
    whileStmt.setLineNumber(computeLine(stmt));
    return whileStmt;
  }

  private BeAst.Stmt translateDoStatement(IDoStatement stmt)
    throws CodeGenerationException
  {
    ITypeInfo exprType = getType(stmt.getCondition());
    BeAst.Expr expr = translateExpression(stmt.getCondition());
    expr = typeConvert(expr, exprType, IClass.Types.BOOLEAN);
    BeAst.Stmt loopStmt = translateStatement(stmt.getStatement());
    BeAst.DoStmt doStmt = new BeAst.DoStmt(expr, loopStmt);
    // A do loop takes its line from the condition, which sits at the end of the loop.
    doStmt.setLineNumber(computeLine(stmt.getCondition()));
    return doStmt;
  }

    /**
     * Enum switches keep the selector as an object, null-checked, and label cases with reads of
     * the constant fields. Other reference selectors such as Integer or Character are unboxed
     * first. The labels and statements of all groups go flat into one SwitchStmt, a CaseStmt
     * marking each label, so fall-through follows statement order.
     */
    private BeAst.Stmt translateSwitchStatement(ISwitchStatement stmt) throws CodeGenerationException
    {
        IClass switchType = (IClass) getType(stmt.getSwitchExpression());
        boolean isEnum = switchType.isEnum();

        BeAst.Expr switchExpr = translateExpression(stmt.getSwitchExpression());

        if (!isEnum) {
            if (switchType.isReferenceType()) {
                ITypeInfo unboxedType = ConversionUtils.getUnboxedType(switchType);
                switchExpr = typeConvert(switchExpr, switchType, unboxedType);
            }
        }

        String className = isEnum ? Utils.getName(switchType) : null;
        String classSig = isEnum ? Utils.makeSignature(switchType) : null;

        // A null enum selector throws NullPointerException.
        BeAst.SwitchStmt switchStmt = new BeAst.SwitchStmt(isEnum ? nullCheck(switchExpr) : switchExpr, isEnum);

        // Translate switch blocks.
        List blocks = stmt.getSwitchBlocks();
        int size = blocks.size();

        for (int i = 0; i < size; i++) {
            ISwitchBlockStatementGroup g = (ISwitchBlockStatementGroup) blocks.get(i);

            // Translate labels.
            List labels = g.getLabels();
            int lsize = labels.size();

            for (int j = 0; j < lsize; j++) {
                ISwitchLabel l = (ISwitchLabel) labels.get(j);

                if (l.getCaseExpression() == null) {
                    // Default label.
                    switchStmt.addStmt(new BeAst.CaseStmt());
                } else if (isEnum) {
                    // Translate case label as enum.
                    IName name = ((NameExpression) l.getCaseExpression()).getName();
                    IField f = getFieldFromName(name);

                    // A constant whose type failed checking stops translation of the class.
                    if (f.getType() == IClass.Types.ERROR) {
                        throw new CodeGenerationException("field " + f.getID() + " has <error> type.");
                    }

                    // The label is a static read of the constant through the switch type; e.g.
                    // case RED in a switch on Color reads Color.RED.
                    BeAst.Expr caseExpr = new BeAst.FieldRefExpr(
                                              2,
                                              theClass.constantPool.addFieldRef(
                                                  className, f.getID(), classSig));

                    switchStmt.addStmt(new BeAst.CaseStmt(caseExpr));
                } else {
                    // Translate case label as integer constant.
                    BeAst.Expr caseExpr = translateExpression(l.getCaseExpression());

                    // Non-enum labels are compile-time constants, which translateExpression folds
                    // to literals; e.g. case 'a' gives the int literal 97.
                    assert caseExpr.kind == 87 : "case expression must be integer constant";

                    switchStmt.addStmt(new BeAst.CaseStmt(caseExpr.valueAsInt()));
                }
            }

            // Translate block statements.
            List stmts = g.getStatements();
            int ksize = stmts.size();

            for (int k = 0; k < ksize; k++) {
                IStatement s = (IStatement) stmts.get(k);
                switchStmt.addStmt(translateStatement(s));
            }
        }

        switchStmt.setLineNumber(computeLine(stmt));
        return switchStmt;
    }

    /**
     * The init and update lists each become one statement: empty, a single statement, or a block.
     * A missing test is passed to ForStmt as null.
     */
    private BeAst.Stmt translateForStatement(IForStatement stmt) throws CodeGenerationException
    {
        IExpression test = stmt.getTestExpression();
        ITypeInfo exprType = getType(test);

        BeAst.Stmt initStmt = translateStatementList(stmt.getInitStatements());
        BeAst.Expr testExpr = (test != null)
                              ? typeConvert(translateExpression(test), exprType, IClass.Types.BOOLEAN)
                              : null;
        BeAst.Stmt updateStmt = translateStatementList(stmt.getUpdateStatements());
        BeAst.Stmt loopBody = translateStatement(stmt.getBody());

        BeAst.ForStmt forStmt = new BeAst.ForStmt(initStmt, testExpr, updateStmt, loopBody);

        forStmt.setLineNumber(computeLine(stmt));
        return forStmt;
    }

    /**
     * Lowered to a plain for loop whose body first assigns the current element to the loop
     * variable. Arrays use hidden locals arr$, len$ and i$ with the test i$ < len$ and an
     * increment of i$. Other iterables call iterator() once, then hasNext() as the test and next()
     * inside the body, with an empty update. Elements are converted to the declared variable type,
     * so Integer elements assigned to int x are unboxed.
     */
    private BeAst.Stmt translateEnhancedForStatement(IEnhancedForStatement stmt) throws CodeGenerationException
    {
        IClass exprType = (IClass) getType(stmt.getExpression());
        BeAst.Expr expr = translateExpression(stmt.getExpression());

        ILocalVariableDeclaration v = stmt.getLocalVariableDeclaration();
        ITypeInfo varType = getType(v.getVarType());
        int varKind = classifyType(varType);

        BeAst.LocalVariable localVar = new BeAst.LocalVariable(
            v.getName(), Utils.makeSignature(varType), getLocalVariableSize(varType));

        BeAst.LocalRefExpr localVarRef = new BeAst.LocalRefExpr(varKind, localVar);

        addLocalVariable(v, localVar);

        BeAst.Block blockStmt = new BeAst.Block();
        blockStmt.setLineNumber(computeLine(stmt));

        BeAst.Stmt initStmt;
        BeAst.Expr testExpr;
        BeAst.Stmt updateStmt;

        BeAst.Expr assignExpr;

        if (exprType.isArray()) {
            BeAst.LocalRefExpr[] locals = new BeAst.LocalRefExpr[3];  // arr$, len$, i$

            // createArrayForEachInitializer fills locals with arr$, len$ and i$, in that order;
            // the test, update and element read below reuse them.
            initStmt = createArrayForEachInitializer(stmt, exprType, expr, locals);
            testExpr = new BeAst.BinaryExpr(42, 10, locals[2], locals[1]);
            updateStmt = new BeAst.ExprStmt(
                new BeAst.UnaryExpr(78, 10, locals[2]));

            ITypeInfo rhsType = exprType.getElementType();
            int rhsKind = classifyType(rhsType);
            
            BeAst.Expr rhsExpr = new BeAst.ArrayRefExpr(rhsKind, locals[0], locals[2]);

            rhsExpr = typeConvert(rhsExpr, rhsType, varType);

            assignExpr = new BeAst.BinaryExpr(
                39, varKind, localVarRef, rhsExpr);
        } else {
            BeAst.LocalRefExpr iteratorRef = new BeAst.LocalRefExpr();
            // The iterator's resolved type comes back through this one-element array, so hasNext
            // and next are looked up on that type.
            IClass[] iteratorType = new IClass[1];

            initStmt = createIteratorForEachInitializer(
                stmt, exprType, expr, iteratorRef, iteratorType);

            IMethod hasNext = iteratorType[0].getMethod("hasNext", Collections.emptyList());
            testExpr = invokeExpr(
                iteratorType[0], hasNext, iteratorRef, new LinkedList());

            updateStmt = new BeAst.EmptyStmt();

            IMethod next = iteratorType[0].getMethod("next", Collections.emptyList());
            BeAst.Expr rhsExpr = invokeExpr(
                iteratorType[0], next, iteratorRef, new LinkedList());
            // As for arrays, the element is converted to the declared variable type (unboxing).
            rhsExpr = typeConvert(rhsExpr, next.getReturnType(), varType);

            assignExpr = new BeAst.BinaryExpr(
                39, varKind, localVarRef, rhsExpr);
        }
                            
        // Initialize local variable to next element.
        blockStmt.addStmt(new BeAst.LocalVarDeclStmt(localVar, assignExpr));

        // Insert translated loop body statement.
        BeAst.Stmt body = translateStatement(stmt.getBody());

        blockStmt.addStmt(body);

        BeAst.ForStmt foreach = new BeAst.ForStmt(initStmt, testExpr, updateStmt, blockStmt);

        foreach.setLineNumber(computeLine(stmt));
        return foreach;
    }

    /**
     * Evaluates the array expression once into arr$, reads its length into len$, and sets i$ to 0,
     * all in one declaration block; the three LocalRefExpr slots passed in are filled for the
     * caller.
     */
    private BeAst.Stmt createArrayForEachInitializer(
        IEnhancedForStatement stmt,
        ITypeInfo exprType,
        BeAst.Expr expr,
        BeAst.LocalRefExpr[] locals)
    {
        // Initialize arr$, len$ and i$.
        BeAst.DeclBlock blockStmt = new BeAst.DeclBlock();
        blockStmt.setLineNumber(computeLine(stmt));

        locals[0] = new BeAst.LocalRefExpr();
        blockStmt.addStmt(createLocalVariable("arr$", exprType, expr, locals[0]));

        BeAst.Expr lenExpr = new BeAst.UnaryExpr(57, 10, locals[0]);
        locals[1] = new BeAst.LocalRefExpr();
        blockStmt.addStmt(createLocalVariable("len$", IClass.Types.INT, lenExpr, locals[1]));

        // Initialize i$ to zero.
        locals[2] = new BeAst.LocalRefExpr();
        blockStmt.addStmt(createLocalVariable("i$", IClass.Types.INT, new BeAst.IntLiteral(0), locals[2]));

        return blockStmt;
    }

    /**
     * iterator() is looked up on the expression's static type, and its return type, resolved
     * through JavaScope.resolveToPhase, becomes the type of i$ and the class used for hasNext and
     * next.
     */
    private BeAst.Stmt createIteratorForEachInitializer(
        IEnhancedForStatement stmt,
        IClass exprType,
        BeAst.Expr expr,
        BeAst.LocalRefExpr local,
        IClass[] iteratorType)
    {
        // Initialize i$.
        BeAst.DeclBlock blockStmt = new BeAst.DeclBlock();
        blockStmt.setLineNumber(computeLine(stmt));

        IMethod m = exprType.getMethod("iterator", Collections.emptyList());
        BeAst.Expr rhs = invokeExpr(exprType, m, expr, new LinkedList());
        iteratorType[0] = JavaScope.resolveToPhase(m.getReturnType(), 5);

        blockStmt.addStmt(
            createLocalVariable("i$", iteratorType[0], rhs, local));

        return blockStmt;
    }

    /**
     * Declares a hidden local with an initializer and rebinds the caller's LocalRefExpr to it,
     * with its kind from classifyType; the caller keeps that reference to read the variable later.
     */
    private BeAst.Stmt createLocalVariable(
        String name, ITypeInfo type, BeAst.Expr rhsExpr, BeAst.LocalRefExpr expr)
    {
        BeAst.LocalVariable localVar = new BeAst.LocalVariable(
            name, Utils.makeSignature(type), getLocalVariableSize(type));

        int leftKind = classifyType(type);
        expr.type = leftKind;
        expr.variable = localVar;

        BeAst.Expr assignExpr = new BeAst.BinaryExpr(
            39, leftKind, new BeAst.LocalRefExpr(leftKind, localVar), rhsExpr);

        return new BeAst.LocalVarDeclStmt(localVar, assignExpr);
    }

    /**
     * No statements give an EmptyStmt, one is returned unwrapped, and several are wrapped in a
     * block in source order.
     */
    private BeAst.Stmt translateStatementList(List stmts) throws CodeGenerationException
    {
        int numStmts = stmts.size();

        if (numStmts == 0) {
            return new BeAst.EmptyStmt();
        } else if (numStmts == 1) {
            return translateStatement((IStatement) stmts.get(0));
        } else {
            BeAst.Block blockStmt = new BeAst.Block();

            for (int i = 0; i < numStmts; i++) {
                IStatement s = (IStatement) stmts.get(i);
                BeAst.Stmt stmt = translateStatement(s);

                blockStmt.addStmt(stmt);
            }

            return blockStmt;
        }
    }

    private BeAst.Stmt translateBreakStatement(IBreakStatement stmt)
    {
        // A null label means an unlabeled break.
        BeAst.BreakStmt breakStmt = new BeAst.BreakStmt(stmt.getLabel());

        breakStmt.setLineNumber(computeLine(stmt));
        return breakStmt;
    }

    private BeAst.Stmt translateContinueStatement(IContinueStatement stmt)
    {
        // A null label means an unlabeled continue.
        BeAst.ContinueStmt continueStmt = new BeAst.ContinueStmt(stmt.getLabel());

        continueStmt.setLineNumber(computeLine(stmt));
        return continueStmt;
    }

    /**
     * A returned value is converted to the declared return type of the current method, read from
     * theMethodDecl; e.g. return 1 in a long method yields a long literal. The ReturnStmt is typed
     * by the classified return type.
     */
    private BeAst.Stmt translateReturnStatement(IReturnStatement stmt) throws CodeGenerationException
    {
        IExpression expr = stmt.getExpression();
        ITypeInfo exprType = getType(expr);

        if (expr == null) {
            BeAst.ReturnStmt returnStmt = new BeAst.ReturnStmt();
            returnStmt.setLineNumber(computeLine(stmt));
            return returnStmt;
        } else {
            // Compute method return type.
            ITypeInfo returnType = getType(theMethodDecl.getReturnType());

            // Convert expr type to return type.
            BeAst.Expr returnExpr = typeConvert(translateExpression(expr), exprType, returnType);

            BeAst.ReturnStmt returnStmt = new BeAst.ReturnStmt(classifyType(returnType), returnExpr);
            returnStmt.setLineNumber(computeLine(stmt));
            return returnStmt;
        }
    }

    private BeAst.Stmt translateThrowStatement(IThrowStatement stmt) throws CodeGenerationException
    {
        BeAst.Expr expr = translateExpression(stmt.getExpression());
        BeAst.ThrowStmt throwStmt = new BeAst.ThrowStmt(expr);

        throwStmt.setLineNumber(computeLine(stmt));
        return throwStmt;
    }

    private BeAst.Stmt translateSynchronizedStatement(ISynchronizedStatement stmt) throws CodeGenerationException
    {
        BeAst.Expr synchExpr = translateExpression(stmt.getExpression());
        BeAst.Stmt synchedStmt = translateStatement(stmt.getBody());
        BeAst.SynchStmt synchStmt = new BeAst.SynchStmt(synchExpr, synchedStmt);

        synchStmt.setLineNumber(computeLine(stmt));
        return synchStmt;
    }

    /**
     * Catch blocks are kept in source order. A finally body is translated once, and the try is
     * marked for inlining when its estimated cost is 50 or less.
     */
    private BeAst.Stmt translateTryStatement(ITryStatement stmt) throws CodeGenerationException
    {
        BeAst.TryStmt tryStmt = new BeAst.TryStmt(translateStatement(stmt.getBody()));

        // Generate catch blocks.
        List catches = stmt.getCatchClause();
        int size = catches.size();

        for (int i = 0; i < size; i++) {
            ICatch c = (ICatch) catches.get(i);
            tryStmt.addCatchBlock(translateCatchBlock(c));
        }

        // Generate finally block.
        if (stmt.getFinallyClause() != null) {
            BeAst.Stmt finallyBlock = translateStatement(stmt.getFinallyClause().getBody());
            tryStmt.setFinally(new BeAst.FinallyBlock(finallyBlock));

            // Estimate complexity of finally block.
            int complexity = estimateComplexity(stmt.getFinallyClause().getBody(), 50);
            tryStmt.setInline(complexity <= 50);
        }

        tryStmt.setLineNumber(computeLine(stmt));
        return tryStmt;
    }

    /**
     * Adds up a rough cost over a subtree. if, while, do, for, return and assert (26, 30, 31, 32,
     * 36, 42) and types 40 and 41 add 1 or 5, switch (27) adds 5 and synchronized (38) adds 2.
     * Every expression node adds 1 more. break, continue and throw count 1 without their children,
     * and a class declaration statement (19) costs nothing. E.g. an if whose condition is one leaf
     * name expression costs 2.
     */
    private int estimateComplexity(IAstNode node, int limit)
    {
        int count = 0;

        switch (node.getNodeType()) {
        case 19:
            // No cost.
            return count;

        case 26:
        case 30:
        case 31:
        case 32:
        case 36:
        case 40:
        case 42:
            count++;
            break;

        case 27:
        case 41:
            count += 5;
            break;

        case 34:
        case 35:
        case 37:
            // Children are not counted.
            count++;
            return count;

        case 38:
            count += 2;
            break;

        default:
            break;
        }

        if (node instanceof IExpression) {
            // Nodes that represent expressions have low cost.
            count++;
        }

        if (node.isLeaf()) {
            // Nodes that have no children have trivial cost.
            return count;
        }

        // Stops early once the total passes limit; the caller only compares the result with the
        // limit.
        if (count > limit) {
            return count;
        }

        // Count complexity of all children.
        List kids = node.getChildren();
        int size = kids.size();

        for (int i = 0; i < size; i++) {
            IAstNode kid = (IAstNode) kids.get(i);
            count += estimateComplexity(kid, limit);

            if (count > limit) {
                return count;
            }
        }

        return count;
    }

    /**
     * The exception variable is declared first in the block and registered so the body can read
     * it; the catch type's class constant marks which exceptions the handler takes.
     */
    private BeAst.CatchBlock translateCatchBlock(ICatch c) throws CodeGenerationException
    {
        // Block holding the exception variable declaration followed by the body.
        BeAst.Block blockStmt = new BeAst.Block();
        blockStmt.setLineNumber(computeLine(c));

        // Add local variable representing exception.
        IFormalParameter param = c.getParameter();
        String name = param.getName();
        ITypeInfo type = getType(param.getParamType());

        BeAst.LocalVariable localVar = new BeAst.LocalVariable(
            name, Utils.makeSignature(type), getLocalVariableSize(type));

        // Associate formal parameter with local variable.
        blockStmt.addStmt(new BeAst.LocalVarDeclStmt(localVar));
        addLocalVariable(param, localVar);

        // Add body statements to the block.
        translateBlock(blockStmt, c.getBody());

        return new BeAst.CatchBlock(
                   localVar,
                   theClass.constantPool.addClass(Utils.getName(type)),
                   blockStmt);
    }

    /**
     * Setting hasAssertions makes the class get the $assertionsDisabled field and the <clinit>
     * that assigns it.
     */
    private BeAst.Stmt translateAssertStatement(IAssertStatement stmt) throws CodeGenerationException
    {
        ITypeInfo conditionType = getType(stmt.getCondition());

        BeAst.Expr condition = translateExpression(stmt.getCondition());
        condition = typeConvert(condition, conditionType, IClass.Types.BOOLEAN);

        // if ($assertionsDisabled == 0) {
        //   if (condition == 0) {
        //      throw new AssertionError(detail);
        //   }
        // }

        BeAst.Stmt assertStmt =
            new BeAst.IfThenStmt(
                new BeAst.UnaryExpr(
                    73,
                    4,
                    new BeAst.FieldRefExpr(
                        4,
                        theClass.constantPool.addFieldRef(Utils.getName(theClassType), "$assertionsDisabled", "Z"))),
                new BeAst.IfThenStmt(
                    new BeAst.UnaryExpr(
                        73,
                        4,
                        condition),
                    new BeAst.ThrowStmt(
                        translateAssertionError(stmt.getDetail()))));

        assertStmt.setLineNumber(computeLine(stmt));
        hasAssertions = true;
        return assertStmt;
    }

    /**
     * Adds the synthetic static $assertionsDisabled field and returns its store for <clinit>.
     * generateClassConstructor puts this first, before enum constants and static initializers, so
     * asserts that run during class initialization already see it set.
     */
    private BeAst.Stmt initializeAssertionsDisabledField()
    {
        // Create $assertionsDisabled field.
        BeAst.Field theField = new BeAst.Field(theClass, "$assertionsDisabled", "Z");

        theField.setAccessFlags(26);
        theField.markSynthetic();
        theClass.addField(theField);

        // Generate static initializer for $assertionsDisabled.
        BeAst.Stmt initStmt =
            new BeAst.ExprStmt(
                new BeAst.BinaryExpr(
                    39,
                    4,
                    new BeAst.FieldRefExpr(
                        4,
                        theClass.constantPool.addFieldRef(Utils.getName(theClassType), "$assertionsDisabled", "Z")),
                    new BeAst.UnaryExpr(
                        73,
                        4,
                        new BeAst.InvokeExpr(
                            82,
                            4,
                            theClass.constantPool.addMethodRef("java/lang/Class", "desiredAssertionStatus", "()Z"),
                            translateReferenceTypeLiteral((IClass) theClassType.getTopType()),
                            new LinkedList()))));

        // Stores the negation of desiredAssertionStatus() on the literal of the outermost class
        // (JLS 14.10), the same negation the assert guard applies.
        return initStmt;
    }

    private void generateEnumMethods()
    {
        // Both methods are compiled right away; they read $VALUES, which initializeEnumFields only
        // creates when <clinit> is generated.
        String classSig = Utils.makeSignature(theClassType);
        String className = Utils.getName(theClassType);
        String classArraySig = "[" + classSig;

        // static Planet[] values() {
        //     return (Planet[]) $VALUES.clone();
        // }
        BeAst.Method values = new BeAst.Method(theClass, "values", "()" + classArraySig);

        values.setAccessFlags(25);
        theClass.addMethod(values);

        BeAst.Block blockStmt = new BeAst.Block();

        BeAst.Constant valuesFieldConstant =
            theClass.constantPool.addFieldRef(className, "$VALUES", classArraySig);
        BeAst.Expr valuesRef = new BeAst.FieldRefExpr(2, valuesFieldConstant);

        BeAst.Expr invokeClone =
            new BeAst.InvokeExpr(
                82,
                2,
                theClass.constantPool.addMethodRef("java/lang/Object", "clone", "()Ljava/lang/Object;"),
                valuesRef,
                Collections.EMPTY_LIST);

        // The array type for the cast is given by its descriptor; e.g. for Planet it is [LPlanet;.
        BeAst.Constant classRef = theClass.constantPool.addClass(classArraySig);
        BeAst.Expr castExpr = new BeAst.UnaryTypeExpr(
            95, classRef, invokeClone);

        BeAst.ReturnStmt returnStmt = new BeAst.ReturnStmt(2, castExpr);

        blockStmt.addStmt(returnStmt);
        values.setTree(blockStmt);
        values.setCode(new BytecodeGenerator().generateBytecodesForMethod(values));
        values.setTree(null);
        
        // static Planet valueOf(String name) {
        //     Planet[] values = $VALUES;
        //     int length = values.length;
        //     for (int i = 0; i < length; i++) {
        //         if (values[i].name().equals(name)) {
        //             return values[i];
        //         }
        //     }
        //     throw new IllegalArgumentException(name);
        // }
        BeAst.Method valueOf = new BeAst.Method(theClass, "valueOf", "(Ljava/lang/String;)" + classSig);
        valueOf.setAccessFlags(25);
        theClass.addMethod(valueOf);
        blockStmt = new BeAst.Block();

        // Parameter
        int paramSlot = 0;
        BeAst.LocalVariable localVar = new BeAst.LocalVariable(
            "name", "Ljava/lang/String;", 1, paramSlot++);

        blockStmt.addStmt(new BeAst.LocalVarDeclStmt(localVar));

        BeAst.Expr nameRef = new BeAst.LocalRefExpr(2, localVar);

        // Planet[] values = $VALUES;
        BeAst.LocalVariable valuesVar = new BeAst.LocalVariable(
            "values", classArraySig, 1, paramSlot++);
        BeAst.Expr valuesInit = new BeAst.FieldRefExpr(
            2, valuesFieldConstant);
        BeAst.LocalRefExpr valuesLocalRef = new BeAst.LocalRefExpr(2, valuesVar);
        BeAst.Expr valuesAssign = new BeAst.BinaryExpr(
            39, 2, valuesLocalRef, valuesInit);

        blockStmt.addStmt(new BeAst.LocalVarDeclStmt(valuesVar, valuesAssign));

        // int length = values.length;
        BeAst.LocalVariable lengthVar = new BeAst.LocalVariable(
            "length", "I", 1, paramSlot++);
        BeAst.Expr lengthInit = new BeAst.UnaryExpr(
                57, 10, valuesLocalRef);
        BeAst.LocalRefExpr lengthRef = new BeAst.LocalRefExpr(10, lengthVar);
        BeAst.Expr lengthAssign = new BeAst.BinaryExpr(
            39, 10, lengthRef, lengthInit);

        blockStmt.addStmt(new BeAst.LocalVarDeclStmt(lengthVar, lengthAssign));

        // for (int i = 0; i < length; i++) {
        //    if (values[i].name().equals(name))
        //        return values[i];
        // }
        BeAst.LocalVariable iVar = new BeAst.LocalVariable(
            "i", "I", 1, paramSlot++);
        BeAst.Expr initExpr = new BeAst.IntLiteral(0);
        BeAst.Expr iRef = new BeAst.LocalRefExpr(10, iVar);
        BeAst.Expr iAssign = new BeAst.BinaryExpr(
            39, 10, iRef, initExpr);

        BeAst.Stmt initStmt = new BeAst.LocalVarDeclStmt(iVar, iAssign);
        
        BeAst.Expr testExpr = new BeAst.BinaryExpr(
            42, 10, iRef, lengthRef);
        
        BeAst.Stmt updateStmt = new BeAst.ExprStmt(
            new BeAst.UnaryExpr(78, 10, iRef));
        
        // values[i] is built once and used both for the name() call and as the value returned on a
        // match.
        BeAst.Expr arrayRef = new BeAst.ArrayRefExpr(2, valuesLocalRef, iRef);
        BeAst.Constant nameMethod = theClass.constantPool.addMethodRef(className, "name", "()Ljava/lang/String;");
        BeAst.Expr nameInvoke = new BeAst.InvokeExpr(
            82, 2,
            nameMethod, arrayRef, Collections.EMPTY_LIST);

        BeAst.Constant equalsMethod = theClass.constantPool.addMethodRef(
            "java/lang/String", "equals", "(Ljava/lang/Object;)Z");
        // name.equals(values[i].name()): a null argument throws NullPointerException.
        BeAst.Expr equalsInvoke = new BeAst.InvokeExpr(
            82, 4,
            equalsMethod, nameRef, Collections.singletonList(nameInvoke));

        BeAst.Stmt retStmt = new BeAst.ReturnStmt(2, arrayRef);
        BeAst.Stmt loopBody = new BeAst.IfThenStmt(equalsInvoke, retStmt);
        BeAst.ForStmt forStmt = new BeAst.ForStmt(initStmt, testExpr, updateStmt, loopBody);

        blockStmt.addStmt(forStmt);

        // throw new IllegalArgumentException(name);
        BeAst.Expr instance = new BeAst.NewExpr(
            theClass.constantPool.addClass("java/lang/IllegalArgumentException"));
        BeAst.Constant ctrConstant = theClass.constantPool.addMethodRef(
            "java/lang/IllegalArgumentException", "<init>", "(Ljava/lang/String;)V");
        BeAst.Expr ctr = new BeAst.InvokeExpr(
            100, 2,
            ctrConstant, instance, Collections.singletonList(nameRef));

        BeAst.Stmt throwStmt = new BeAst.ThrowStmt(ctr);
        blockStmt.addStmt(throwStmt);

        valueOf.setTree(blockStmt);
        valueOf.setCode(new BytecodeGenerator().generateBytecodesForMethod(valueOf));
        valueOf.setTree(null);
    }

  /** Initializes Java enum values. */
  private void initializeEnumFields(BeAst.Block block) throws CodeGenerationException {
    // Each constant becomes a field of the enum type and is assigned, in declaration order, a new
    // instance created with the constant's name and its position as ordinal; e.g. the third
    // constant gets ordinal 2. $VALUES is then set to an array of those fields, read back after
    // all of them are assigned.
    List enumConstants = theClassDecl.getEnumConstants();
    String classSignature = Utils.makeSignature(theClassType);
    String className = Utils.getName(theClassType);
    BeAst.Expr[] fieldRefs = new BeAst.Expr[enumConstants.size()];

    for (int i = 0; i < enumConstants.size(); i++) {
      EnumConstant enumConstant = (EnumConstant)enumConstants.get(i);
      String fieldName = enumConstant.getName().getID();

      // Create an enum field
      BeAst.Field field = new BeAst.Field(theClass, fieldName, classSignature);
      field.setAccessFlags(16409);
      theClass.addField(field);
      translateAnnotations(enumConstant.getAnnotations(), field.attributes);

      // Initialize the field
      BeAst.Expr ctrInvoke = translateClassInstanceCreationExpression(enumConstant, i);
      BeAst.Constant fieldRef = theClass.constantPool.addFieldRef(className, fieldName, classSignature);
      fieldRefs[i] = new BeAst.FieldRefExpr(2, fieldRef);
      BeAst.Expr assignExpr = new BeAst.BinaryExpr(39, 2, fieldRefs[i], ctrInvoke);
      block.addStmt(new BeAst.ExprStmt(assignExpr));
    }

    // Create the $VALUES field
    String valuesSig = "[" + Utils.makeSignature(theClassType);
    // $VALUES holds the constants in declaration order; values() clones it so callers cannot
    // change it.
    BeAst.Field values = new BeAst.Field(theClass, "$VALUES", "[" + Utils.makeSignature(theClassType));
    values.setAccessFlags(26);
    theClass.addField(values);

    BeAst.Expr valuesRef = new BeAst.FieldRefExpr(2,
        theClass.constantPool.addFieldRef(className, "$VALUES", valuesSig));
    BeAst.Expr arrayInitExpr = new BeAst.InitArrayExpr(theClass.constantPool.addClass(className),
        Arrays.asList(fieldRefs));
    BeAst.Expr assignExpr = new BeAst.BinaryExpr(39, 2, valuesRef, arrayInitExpr);
    block.addStmt(new BeAst.ExprStmt(assignExpr));
  }

  /** Creates a new java.lang.AssertionError instance. */
  private BeAst.Expr translateAssertionError(IExpression detail) throws CodeGenerationException {
    // Picks the AssertionError constructor by the detail's type: boolean, char, long, float and
    // double get their own forms, byte and short use the int form, and any reference type uses the
    // Object form. With no detail the constructor without arguments is called. The detail value is
    // passed without conversion.
    BeAst.Expr newExpr = new BeAst.NewExpr(theClass.constantPool.addClass("java/lang/AssertionError"));
    LinkedList argList = new LinkedList();
    String descr;

    if (detail == null) {
      descr = "()V";
    } else {
      ITypeInfo type = getType(detail);

      if (type.isPrimitive()) {
        switch (type.getTypeCode()) {
        case 0:
          descr = "(Z)V";
          break;
        case 1:
          descr = "(I)V";
          break;
        case 2:
          descr = "(C)V";
          break;
        case 3:
          descr = "(I)V";
          break;
        case 4:
          descr = "(I)V";
          break;
        case 5:
          descr = "(J)V";
          break;
        case 6:
          descr = "(F)V";
          break;
        case 7:
          descr = "(D)V";
          break;
        default:
          descr = null;
        }
      } else {
        descr = "(Ljava/lang/Object;)V";
      }

      argList.add(translateExpression(detail));
    }

    BeAst.Constant methodRef = theClass.constantPool.addMethodRef("java/lang/AssertionError",
        "<init>", descr);
    return new BeAst.InvokeExpr(100, 2,
        methodRef, newExpr, argList);
  }

  /**
   * Any expression the locator reports as a compile-time constant is folded to a literal first,
   * whatever its node type; e.g. 2 * 3 becomes the int literal 6. The switch covers only the
   * remaining node types.
   */
  private BeAst.Expr translateExpression(IExpression expr) throws CodeGenerationException {
    if (_locator.isConstant(expr)) {
      return translateConstantExpression(expr);
    }

    switch (expr.getNodeType()) {
    case 0:
      return translateLiteral((ILiteral)expr);
    case 15:
      return translateConstructorInvocation((IConstructorInvocation)expr);
    case 44:
      return translateClassLiteral((IClassLiteral)expr);
    case 45:
      return translateThisExpression((IThisExpression)expr);
    case 46:
      return translateClassInstanceCreationExpression((IClassInstanceCreationExpression)expr, -1);
    case 47:
      return translateArrayCreationExpression((IArrayCreationExpression)expr);
    case 49:
      return translateFieldAccess((IFieldAccess)expr);
    case 50:
      return translateMethodInvocation((IMethodInvocation)expr);
    case 51:
      return translateArrayAccess((IArrayAccess)expr);
    case 52:
      return translateCastExpression((ICastExpression)expr);
    case 55:
      return translateUnaryExpression((IUnaryExpression)expr);
    case 56:
      return translateBinaryExpression((IBinaryExpression)expr);
    case 57:
      return translateTernaryExpression((ITernaryExpression)expr);
    case 58:
      return translateNameExpression((INameExpression)expr);
    }

    assert false : "bad expression type";
    return null;
  }

  /**
   * Both arms are converted to the type of the whole expression. A literal true or false condition
   * returns only the matching arm; the other arm has still been translated, so the constant pool
   * entries it made remain.
   */
  private BeAst.Expr translateTernaryExpression(ITernaryExpression expr) throws CodeGenerationException {
    IExpression cond = expr.getFirst();
    IExpression left = expr.getSecond();
    IExpression right = expr.getThird();
    BeAst.Expr condExpr = translateExpression(cond);
    condExpr = typeConvert(condExpr, getType(cond), IClass.Types.BOOLEAN);
    BeAst.Expr leftExpr = translateExpression(left);
    BeAst.Expr rightExpr = translateExpression(right);

    ITypeInfo leftType = getType(left);
    ITypeInfo rightType = getType(right);
    ITypeInfo exprType = getType(expr);

    leftExpr = typeConvert(leftExpr, leftType, exprType);
    rightExpr = typeConvert(rightExpr, rightType, exprType);

    if (condExpr.isLiteralTrue()) {
      return leftExpr;
    }

    if (condExpr.isLiteralFalse()) {
      return rightExpr;
    }

    return new BeAst.TernaryExpr(condExpr, leftExpr, rightExpr);
  }

  /**
   * Opcodes 0 to 11 are assignment forms, 12 to 30 plain binary operators and 38 is instanceof;
   * each maps to a BeAst operator. += on a String target becomes concatenation-assignment, and +
   * becomes concatenation when either operand is a String.
   */
  private BeAst.Expr translateBinaryExpression(IBinaryExpression expr) throws CodeGenerationException {
    IExpression left = expr.getFirst();
    IExpression right = expr.getSecond();

    switch (expr.getOpcode()) {
    case 0:
      return translateSimpleAssignmentExpression(left, right);
    case 1:
      {
        if (isOfTypeString(expr)) {
          return translateConcatenationAssignmentExpression(left, right);
        } else {
          return translateCompoundAssignmentExpression(left, 37, right);
        }
      }
    case 2:
      return translateCompoundAssignmentExpression(left, 54, right);
    case 3:
      return translateCompoundAssignmentExpression(left, 49, right);
    case 4:
      return translateCompoundAssignmentExpression(left, 46, right);
    case 5:
      return translateCompoundAssignmentExpression(left, 38, right);
    case 6:
      return translateCompoundAssignmentExpression(left, 50, right);
    case 7:
      return translateCompoundAssignmentExpression(left, 56, right);
    case 8:
      return translateCompoundAssignmentExpression(left, 51, right);
    case 9:
      return translateShiftAssignmentExpression(left, 52, right);
    case 10:
      return translateShiftAssignmentExpression(left, 53, right);
    case 11:
      return translateShiftAssignmentExpression(left, 55, right);

    case 12:
      return translateNumericExpression(expr, 48);
    case 13:
      return translateNumericExpression(expr, 47);
    case 14:
      return translateNumericExpression(expr, 50);
    case 15:
      return translateNumericExpression(expr, 56);
    case 16:
      return translateNumericExpression(expr, 38);

    case 17:
      return translateNumericExpression(expr, 40);
    case 18:
      return translateNumericExpression(expr, 41);
    case 19:
      return translateNumericExpression(expr, 42);
    case 20:
      return translateNumericExpression(expr, 44);
    case 21:
      return translateNumericExpression(expr, 43);
    case 22:
      return translateNumericExpression(expr, 45);

    case 23:
      return translateShiftExpression(expr, 52);
    case 24:
      return translateShiftExpression(expr, 53);
    case 25:
      return translateShiftExpression(expr, 55);

    case 26:
      {
        if (isOfTypeString(left) || isOfTypeString(right)) {
          return translateConcatenationExpression(left, right);
        } else {
          return translateNumericExpression(expr, 37);
        }
      }

    case 27:
      return translateNumericExpression(expr, 54);
    case 28:
      return translateNumericExpression(expr, 49);
    case 29:
      return translateNumericExpression(expr, 46);
    case 30:
      return translateNumericExpression(expr, 51);

    case 38:
      {
        IClass rightType = (IClass)getType(right);
        return translateInstanceOfExpression(left, rightType);
      }
    }

    assert false : "bad binary expression";
    return null;
  }

  /**
   * Array types are named by descriptor and other types by internal name, as a class constant
   * requires.
   */
  private BeAst.Expr translateInstanceOfExpression(IExpression expr,
      IClass type) throws CodeGenerationException {
    referToClass(type);
    String className;

    if (type.isArray()) {
      className = Utils.makeSignature(type);
    } else {
      className = Utils.getName(type);
    }

    BeAst.Constant classRef = theClass.constantPool.addClass(className);
    return new BeAst.UnaryTypeExpr(96,
        classRef, translateExpression(expr));
  }

  /**
   * The target is translated as an ordinary read and then used as the store location, with any
   * cast wrapper (kind 95) around it dropped. The right side is converted to the left type; e.g.
   * long x; x = 5 stores a long literal.
   */
  private BeAst.Expr translateSimpleAssignmentExpression(IExpression left, IExpression right)
      throws CodeGenerationException {
    ITypeInfo leftType = getType(left);
    ITypeInfo rightType = getType(right);
    int Tleft = classifyType(leftType);
    BeAst.Expr leftExpr = translateExpression(left);

    if (leftExpr.kind == 95) {
      leftExpr = ((BeAst.UnaryTypeExpr)leftExpr).child;
    }

    BeAst.Expr rightExpr = translateExpression(right);
    return new BeAst.BinaryExpr(39, Tleft,
        leftExpr, typeConvert(rightExpr, rightType, leftType));
  }

  /**
   * x op= y becomes x = (T)(x op y), computed in the promoted type of both sides and converted
   * back to x's type. E.g. byte b; b += 1 adds in int and narrows the result to byte.
   */
  private BeAst.Expr translateCompoundAssignmentExpression(IExpression left, int op,
      IExpression right) throws CodeGenerationException {
    ITypeInfo leftType = getType(left);
    ITypeInfo rightType = getType(right);
    int Tleft = classifyType(leftType);
    ITypeInfo commonType = commonType(leftType, rightType);

    BeAst.Expr leftExpr = translateExpression(left);
    BeAst.Expr rightExpr = translateExpression(right);
    // The same target node is used both in the value read inside subExpr and as the assignment
    // target; a field read through a cast (kind 95) is the target, and only the read is cast.
    BeAst.Expr target = leftExpr.kind == 95 ? ((BeAst.UnaryTypeExpr)leftExpr).child : leftExpr;
    target.shared = true;

    BeAst.Expr subExpr = new BeAst.BinaryExpr(op, classifyType(commonType),
        typeConvert(leftExpr, leftType, commonType),
        typeConvert(rightExpr, rightType, commonType));
    return new BeAst.BinaryExpr(39, Tleft, target,
        typeConvert(subExpr, commonType, leftType));
  }

  private ITypeInfo commonType(ITypeInfo t1, ITypeInfo t2) {
    return ConversionUtils.getBinaryExprResultType(t1, t2);
  }

  /**
   * Shifts promote only the left operand, and the count is always converted to int. E.g. short s;
   * s <<= 2L shifts in int with the count narrowed to int, then narrows back to short.
   */
  private BeAst.Expr translateShiftAssignmentExpression(IExpression left, int op,
      IExpression right) throws CodeGenerationException {
    ITypeInfo leftType = getType(left);
    ITypeInfo rightType = getType(right);
    int Tleft = classifyType(leftType);
    ITypeInfo binaryExprType = ConversionUtils.getUnaryExprResultType(leftType);

    BeAst.Expr leftExpr = translateExpression(left);
    BeAst.Expr rightExpr = translateExpression(right);
    BeAst.Expr target = leftExpr.kind == 95 ? ((BeAst.UnaryTypeExpr)leftExpr).child : leftExpr;
    target.shared = true;

    BeAst.Expr subExpr = new BeAst.BinaryExpr(op, classifyType(binaryExprType),
        typeConvert(leftExpr, leftType, binaryExprType),
        typeConvert(rightExpr, rightType, IClass.Types.INT));
    return new BeAst.BinaryExpr(39, Tleft, target,
        typeConvert(subExpr, binaryExprType, leftType));
  }

  /**
   * A non-String right operand is wrapped in node 106 carrying its classified kind, the same
   * wrapping translateConcatenationExpression uses; the left side is used as translated.
   */
  private BeAst.Expr translateConcatenationAssignmentExpression(IExpression left, IExpression right)
      throws CodeGenerationException {
    BeAst.Expr leftExpr = translateExpression(left);
    BeAst.Expr rightExpr = translateExpression(right);
    ITypeInfo rightType = getType(right);

    if (!isOfTypeString(right)) {
      rightExpr = new BeAst.UnaryExpr(106,
          classifyType(rightType), rightExpr);
    }

    return new BeAst.BinaryExpr(104, leftExpr, rightExpr);
  }

  /**
   * Each non-String operand is wrapped in node 106 with its classified kind before the
   * concatenation node joins the two.
   */
  private BeAst.Expr translateConcatenationExpression(IExpression left, IExpression right)
      throws CodeGenerationException {
    BeAst.Expr leftExpr = translateExpression(left);

    if (!isOfTypeString(left)) {
      ITypeInfo leftType = getType(left);
      leftExpr = new BeAst.UnaryExpr(106,
          classifyType(leftType), leftExpr);
    }

    BeAst.Expr rightExpr = translateExpression(right);

    if (!isOfTypeString(right)) {
      ITypeInfo rightType = getType(right);
      rightExpr = new BeAst.UnaryExpr(106,
          classifyType(rightType), rightExpr);
    }

    return new BeAst.BinaryExpr(105, leftExpr, rightExpr);
  }

  /**
   * Three cases. Two references under operator 40 or 41 are compared without conversion. A boolean
   * or Boolean left side makes both sides boolean, unboxing as needed. Otherwise both sides are
   * promoted to their common type, which also types the operation; e.g. int + long computes in
   * long.
   */
  private BeAst.Expr translateNumericExpression(IBinaryExpression expr, int op)
      throws CodeGenerationException {
    IExpression left = expr.getFirst();
    IExpression right = expr.getSecond();

    ITypeInfo leftType = getType(left);
    ITypeInfo rightType = getType(right);
    int Tleft = classifyType(leftType);
    int Tright = classifyType(rightType);

    // Comparison of two references: no conversion
    if (((op == 40) || (op == 41)) &&
        (Tleft == 2) && (Tright == 2)) {
      return simplifyBinaryExpression(op, Tleft,
          translateExpression(left),
          translateExpression(right));
    }

    if ((Tleft == 4) || leftType.getName().equals(Name.BOOLEAN)) {
      BeAst.Expr leftExpr = translateExpression(left);
      leftExpr = typeConvert(leftExpr, leftType, IClass.Types.BOOLEAN);
      BeAst.Expr rightExpr = translateExpression(right);
      rightExpr = typeConvert(rightExpr, rightType, IClass.Types.BOOLEAN);
      return simplifyBinaryExpression(op, 4, leftExpr, rightExpr);
    }

    ITypeInfo commonType = commonType(leftType, rightType);
    int Tcommon = classifyType(commonType);

    BeAst.Expr leftExpr = typeConvert(translateExpression(left),
        leftType, commonType);
    BeAst.Expr rightExpr = typeConvert(translateExpression(right),
        rightType, commonType);

    return simplifyBinaryExpression(op, Tcommon, leftExpr, rightExpr);
  }

  /**
   * The left operand is converted to the result type and the count always to int; e.g. long << int
   * stays long, and byte << long computes in int.
   */
  private BeAst.Expr translateShiftExpression(IBinaryExpression expr, int op)
      throws CodeGenerationException {
    IExpression left = expr.getFirst();
    IExpression right = expr.getSecond();

    ITypeInfo leftType = getType(left);
    ITypeInfo rightType = getType(right);
    ITypeInfo resultType = getType(expr);
    int Tresult = classifyType(resultType);

    BeAst.Expr leftExpr = typeConvert(translateExpression(left), leftType, resultType);
    BeAst.Expr rightExpr = typeConvert(translateExpression(right), rightType, IClass.Types.INT);
    return simplifyBinaryExpression(op, Tresult, leftExpr, rightExpr);
  }

  /**
   * The operand is converted to the result type before negation, complement and not, so literal
   * operands fold. Opcode 26 only converts. Pre-increment and pre-decrement become assignments;
   * post forms on boxed types go through the boxing helper, and on primitives a plain UnaryExpr is
   * left for the generator.
   */
  private BeAst.Expr translateUnaryExpression(IUnaryExpression expr) throws CodeGenerationException {
    BeAst.Expr subExpr = translateExpression(expr.getOperand());
    ITypeInfo subExprType = getType(expr.getOperand());
    ITypeInfo resultType = getType(expr);
    int type = classifyType(resultType);

    switch (expr.getOpcode()) {
    case 26:
      return typeConvert(subExpr, subExprType, resultType);

    case 27:
      return simplifyUnaryExpression(74, type,
          typeConvert(subExpr, subExprType, resultType));

    case 31:
      return translatePreincrementExpression(expr, subExpr, true);

    case 32:
      return translatePreincrementExpression(expr, subExpr, false);

    case 33:
      if (resultType.isReferenceType()) {
        return translatePostincrementExpression(expr, subExpr, true);
      } else {
        return new BeAst.UnaryExpr(78, type, subExpr);
      }

    case 34:
      if (resultType.isReferenceType()) {
        return translatePostincrementExpression(expr, subExpr, false);
      } else {
        return new BeAst.UnaryExpr(77, type, subExpr);
      }

    case 35:
      return simplifyUnaryExpression(73,
          typeConvert(subExpr, subExprType, resultType));

    case 36:
      return simplifyUnaryExpression(76, type,
          typeConvert(subExpr, subExprType, resultType));

    default:
      assert false : "bad unary expression";
      return null;
    }
  }

  /**
   * ++x and --x become x = (T)(x ± 1), computed in x's unary-promoted type. The addition is typed
   * int unless the promoted kind is float, double or long. E.g. char c; ++c adds the int 1 and
   * narrows the result back to char.
   */
  private BeAst.Expr translatePreincrementExpression(IUnaryExpression expr,
      BeAst.Expr lhsExpr, boolean increment) throws CodeGenerationException {
    ITypeInfo exprType = getType(expr);
    ITypeInfo binaryExprType = ConversionUtils.getUnaryExprResultType(exprType);
    int type = classifyType(binaryExprType);

    BeAst.Expr literalOne = new BeAst.IntLiteral(1);
    int incrOp = increment ? 37 : 54;
    int incrType = 10;
    if ((type == 7) || (type == 6) || (type == 11)) {
      incrType = type;
    }
    // lhsExpr appears both as the operand read and as the assignment target, which is the field
    // that a cast (kind 95) reads.
    BeAst.Expr target = lhsExpr.kind == 95 ? ((BeAst.UnaryTypeExpr)lhsExpr).child : lhsExpr;
    target.shared = true;
    BeAst.Expr rhsExpr = new BeAst.BinaryExpr(incrOp, incrType,
        typeConvert(lhsExpr, exprType, binaryExprType),
        typeConvert(literalOne, IClass.Types.INT, binaryExprType));
    return new BeAst.BinaryExpr(39, classifyType(exprType), target,
        typeConvert(rhsExpr, binaryExprType, exprType));
  }

  /**
   * Used only for boxed operands. The sum is built from a null operand passed through unboxing,
   * plus or minus the literal 1, and reboxed to the expression type; BoxPostIncrementExpr gets the
   * target lhsExpr and this reboxed sum.
   */
  private BeAst.Expr translatePostincrementExpression(IUnaryExpression expr, BeAst.Expr lhsExpr, boolean increment) throws CodeGenerationException {
    ITypeInfo exprType = getType(expr);
    ITypeInfo binaryExprType = ConversionUtils.getUnboxedType(exprType);
    int type = classifyType(binaryExprType);

    BeAst.Expr literalOne = new BeAst.IntLiteral(1);
    int incrOp = increment ? 37 : 54;
    int incrType = 10;
    if ((type == 7) || (type == 6) || (type == 11)) {
      incrType = type;
    }
    BeAst.Expr add = new BeAst.BinaryExpr(incrOp, incrType,
        typeConvert(null, exprType, binaryExprType),
        typeConvert(literalOne, IClass.Types.INT, binaryExprType));
    BeAst.Expr primitiveValue = typeConvert(add, binaryExprType, exprType);
    return new BeAst.BoxPostIncrementExpr(increment ? 78 : 77, lhsExpr, primitiveValue);
  }

  /**
   * Converts by classified kind. Reference to primitive unboxes to the wrapper's primitive and
   * converts again; primitive to reference boxes; primitive to primitive uses one or two unary
   * conversion nodes, folding literals. Equal kinds, or reference to reference, return expr
   * unchanged, since reference casts belong to checkCast. E.g. Integer to long calls intValue()
   * then widens; double to byte goes through int first.
   */
  private BeAst.Expr typeConvert(BeAst.Expr expr, ITypeInfo fromType,
      ITypeInfo toType) {
    int fromTC = classifyType(fromType);
    int toTC = classifyType(toType);

    // Unboxing conversion
    if ((fromTC == 2) && Types.isPrimitive(toTC)) {
      ITypeInfo unboxedType = ConversionUtils.getUnboxedType(fromType);
      int unboxedTC = classifyType(unboxedType);
      expr = unbox(expr, unboxedTC);
      return typeConvert(expr, unboxedType, toType);
    }

    // Boxing conversion
    if ((toTC == 2) && Types.isPrimitive(fromTC)) {
      return box(expr, fromType, toType);
    }

    // Primitive conversions
    switch (toTC) {
    case 5:
      switch (fromTC) {
      case 6:
        return simplifyUnaryExpression(65, simplifyUnaryExpression(62, expr));
      case 7:
        return simplifyUnaryExpression(65, simplifyUnaryExpression(59, expr));
      case 8:
      case 9:
      case 10:
        return simplifyUnaryExpression(65, expr);
      case 11:
        return simplifyUnaryExpression(65, simplifyUnaryExpression(72, expr));
      }

      break;

    case 6:
      switch (fromTC) {
      case 5:
      case 8:
      case 9:
      case 10:
        return simplifyUnaryExpression(67, expr);
      case 7:
        return simplifyUnaryExpression(58, expr);
      case 11:
        return simplifyUnaryExpression(71, expr);
      }

      break;

    case 7:
      switch (fromTC) {
      case 5:
      case 8:
      case 9:
      case 10:
        return simplifyUnaryExpression(66, expr);
      case 6:
        return simplifyUnaryExpression(61, expr);
      case 11:
        return simplifyUnaryExpression(70, expr);
      }

      break;

    case 8:
      switch (fromTC) {
      case 5:
      case 9:
      case 10:
        return simplifyUnaryExpression(64, expr);
      case 6:
        return simplifyUnaryExpression(64, simplifyUnaryExpression(62, expr));
      case 7:
        return simplifyUnaryExpression(64, simplifyUnaryExpression(59, expr));
      case 11:
        return simplifyUnaryExpression(64, simplifyUnaryExpression(72, expr));
      }

      break;

    case 9:
      switch (fromTC) {
      case 5:
      case 10:
        return simplifyUnaryExpression(69, expr);
      case 6:
        return simplifyUnaryExpression(69, simplifyUnaryExpression(62, expr));
      case 7:
        return simplifyUnaryExpression(69, simplifyUnaryExpression(59, expr));
      case 11:
        return simplifyUnaryExpression(69, simplifyUnaryExpression(72, expr));
      }

      break;

    case 10:
      switch (fromTC) {
      case 6:
        return simplifyUnaryExpression(62, expr);
      case 7:
        return simplifyUnaryExpression(59, expr);
      case 11:
        return simplifyUnaryExpression(72, expr);
      }

      break;

    case 11:
      switch (fromTC) {
      case 5:
      case 8:
      case 9:
      case 10:
        return simplifyUnaryExpression(68, expr);
      case 6:
        return simplifyUnaryExpression(63, expr);
      case 7:
        return simplifyUnaryExpression(60, expr);
      }

      break;
    }

    return expr;
  }

	/**
	 * Calls the wrapper's xxxValue() on expr for the target kind: 4 boolean, 5 char, 6 float, 7
	 * double, 8 byte, 9 short, 10 int, 11 long, as classifyType defines them. Any other kind
	 * throws.
	 */
	private BeAst.Expr unbox(BeAst.Expr expr, int toType) {
		switch(toType) {
		case 4:
			return new BeAst.InvokeExpr(82, toType,
										theClass.constantPool.addMethodRef("java/lang/Boolean", "booleanValue", "()Z"),
										expr, Collections.EMPTY_LIST);
		case 5:
			return new BeAst.InvokeExpr(82, toType,
										theClass.constantPool.addMethodRef("java/lang/Character", "charValue", "()C"),
										expr, Collections.EMPTY_LIST);
		case 6:
			return new BeAst.InvokeExpr(82, toType,
										theClass.constantPool.addMethodRef("java/lang/Float", "floatValue", "()F"),
										expr, Collections.EMPTY_LIST);
		case 7:
			return new BeAst.InvokeExpr(82, toType,
										theClass.constantPool.addMethodRef("java/lang/Double", "doubleValue", "()D"),
										expr, Collections.EMPTY_LIST);
		case 8:
			return new BeAst.InvokeExpr(82, toType,
										theClass.constantPool.addMethodRef("java/lang/Byte", "byteValue", "()B"),
										expr, Collections.EMPTY_LIST);
		case 9:
			return new BeAst.InvokeExpr(82, toType,
										theClass.constantPool.addMethodRef("java/lang/Short", "shortValue", "()S"),
										expr, Collections.EMPTY_LIST);
		case 10:
			return new BeAst.InvokeExpr(82, toType,
										theClass.constantPool.addMethodRef("java/lang/Integer", "intValue", "()I"),
										expr, Collections.EMPTY_LIST);
		case 11:
			return new BeAst.InvokeExpr(82, toType,
										theClass.constantPool.addMethodRef("java/lang/Long", "longValue", "()J"),
										expr, Collections.EMPTY_LIST);
		}
		throw new IllegalStateException("Illegal toType for unbox: " + toType);
	}

	/**
	 * Converts a primitive expression to a boxed object.
	 *
	 * @param expr the expression to box.
	 * @param fromType the actual type of the expression.
	 * @param toType the expression's original type <em>before</em>
	 *     unboxing.
	 */
	private BeAst.Expr box(BeAst.Expr expr, ITypeInfo fromType, ITypeInfo toType) {
		// Chooses the wrapper's static valueOf by the primitive that toType unboxes to, falling
		// back to fromType when toType has no primitive form. E.g. an int boxed to Integer uses
		// Integer.valueOf. The call is always of reference kind 2.
		List<BeAst.Expr> args = Collections.singletonList(expr);
		int tc;
		toType = ConversionUtils.getUnboxedType(toType);
		if (toType.isPrimitive()) {
			tc = classifyType(toType);
		} else {
			tc = classifyType(fromType);
		}
		switch(tc) {
		case 4:
			return new BeAst.InvokeExpr(81, 2,
										theClass.constantPool.addMethodRef("java/lang/Boolean", "valueOf", "(Z)Ljava/lang/Boolean;"),
										args);
		case 5:
			return new BeAst.InvokeExpr(81, 2,
										theClass.constantPool.addMethodRef("java/lang/Character", "valueOf", "(C)Ljava/lang/Character;"),
										args);
		case 6:
			return new BeAst.InvokeExpr(81, 2,
										theClass.constantPool.addMethodRef("java/lang/Float", "valueOf", "(F)Ljava/lang/Float;"),
										args);
		case 7:
			return new BeAst.InvokeExpr(81, 2,
										theClass.constantPool.addMethodRef("java/lang/Double", "valueOf", "(D)Ljava/lang/Double;"),
										args);
		case 8:
			return new BeAst.InvokeExpr(81, 2,
										theClass.constantPool.addMethodRef("java/lang/Byte", "valueOf", "(B)Ljava/lang/Byte;"),
										args);
		case 9:
			return new BeAst.InvokeExpr(81, 2,
										theClass.constantPool.addMethodRef("java/lang/Short", "valueOf", "(S)Ljava/lang/Short;"),
										args);
		case 10:
			return new BeAst.InvokeExpr(81, 2,
										theClass.constantPool.addMethodRef("java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;"),
										args);
		case 11:
			return new BeAst.InvokeExpr(81, 2,
										theClass.constantPool.addMethodRef("java/lang/Long", "valueOf", "(J)Ljava/lang/Long;"),
										args);
		}
		throw new IllegalStateException("Illegal toType for box: " + toType);
	}

	/**
	 * No folding happens; this only builds the BinaryExpr.
	 */
	private BeAst.Expr simplifyBinaryExpression(int op, int type, BeAst.Expr left, BeAst.Expr right) {
		return new BeAst.BinaryExpr(op, type, left, right);
	}

	/**
	 * Folds a conversion, negation, complement or not applied to a literal into a new literal;
	 * anything else becomes a UnaryExpr. Results follow Java's casts, e.g. op 64 on the literal
	 * 300 gives (byte) 300 = 44, and op 73 turns literal true into 0 and false into 1.
	 */
	private BeAst.Expr simplifyUnaryExpression(int op, int type, BeAst.Expr expr) {
		switch (op) {
		case 58:
		case 67:
		case 71:
			if (expr.isLiteral()) {
				return new BeAst.FloatLiteral(expr.valueAsFloat());
			}
			break;
		case 59:
		case 62:
		case 72:
			if (expr.isLiteral()) {
				return new BeAst.IntLiteral(expr.valueAsInt());
			}
			break;
		case 60:
		case 63:
		case 68:
			if (expr.isLiteral()) {
				return new BeAst.LongLiteral(expr.valueAsLong());
			}
			break;
		case 61:
		case 66:
		case 70:
			if (expr.isLiteral()) {
				return new BeAst.DoubleLiteral(expr.valueAsDouble());
			}
			break;
		case 64:
			if (expr.isLiteral()) {
				return new BeAst.IntLiteral((byte) expr.valueAsInt());
			}
			break;
		case 65:
			if (expr.isLiteral()) {
				return new BeAst.IntLiteral((char) expr.valueAsInt());
			}
			break;
		case 69:
			if (expr.isLiteral()) {
				return new BeAst.IntLiteral((short) expr.valueAsInt());
			}
			break;
		case 73:
			if (expr.isLiteralTrue()) {
				return new BeAst.IntLiteral(0);
			}
			if (expr.isLiteralFalse()) {
				return new BeAst.IntLiteral(1);
			}
			break;
		case 74:
			if (expr.isLiteral()) {
				switch (type) {
				case 6:
					return new BeAst.FloatLiteral(-expr.valueAsFloat());
				case 7:
					return new BeAst.DoubleLiteral(-expr.valueAsDouble());
				case 11:
					return new BeAst.LongLiteral(-expr.valueAsLong());
				default:
					return new BeAst.IntLiteral(-expr.valueAsInt());
				}
			}
			break;
		case 76:
			if (expr.isLiteral()) {
				switch (type) {
				case 11:
					return new BeAst.LongLiteral(~expr.valueAsLong());
				default:
					return new BeAst.IntLiteral(~expr.valueAsInt());
				}
			}
			break;
		}
		return new BeAst.UnaryExpr(op, type, expr);
	}

	/**
	 * Passes kind 0. The conversion and not operators fold without reading the kind, and an
	 * unfolded node carries kind 0.
	 */
	private BeAst.Expr simplifyUnaryExpression(int op, BeAst.Expr expr) {
		return simplifyUnaryExpression(op, 0, expr);
	}

	/**
	 * Translates a literal to its IR expression form. Only null literals
	 * are expected here.
	 *
	 * @param literal the literal to translate.
	 * @return a corresponding IR expression.
	 */
	private BeAst.Expr translateLiteral(ILiteral literal) {
		// Non-null literals are constants, which translateExpression folds before dispatching
		// here.
		switch (literal.getTypeCode()) {
		case 12:
			return new BeAst.NullLiteral();

		default:
			assert false : "bad literal";
			return null;
		}
	}

	/**
	 * void.class and the primitive class literals read the static TYPE field of the matching
	 * wrapper; e.g. int.class reads Integer.TYPE. Reference types become class constants.
	 */
	private BeAst.Expr translateClassLiteral(IClassLiteral literal) throws CodeGenerationException {
		ITypeInfo type = getType(literal.getClassType());

		if (type.isVoidType()) {
			return new BeAst.FieldRefExpr(2,
										  theClass.constantPool.addFieldRef("java/lang/Void", "TYPE", "Ljava/lang/Class;"));
		}

		if (type.isPrimitive()) {
			switch(type.getTypeCode()) {
			case 0:
				return new BeAst.FieldRefExpr(2,
											  theClass.constantPool.addFieldRef("java/lang/Boolean", "TYPE", "Ljava/lang/Class;"));
			case 1:
				return new BeAst.FieldRefExpr(2,
											  theClass.constantPool.addFieldRef("java/lang/Byte", "TYPE", "Ljava/lang/Class;"));
			case 2:
				return new BeAst.FieldRefExpr(2,
											  theClass.constantPool.addFieldRef("java/lang/Character", "TYPE", "Ljava/lang/Class;"));
			case 3:
				return new BeAst.FieldRefExpr(2,
											  theClass.constantPool.addFieldRef("java/lang/Short", "TYPE", "Ljava/lang/Class;"));
			case 4:
				return new BeAst.FieldRefExpr(2,
											  theClass.constantPool.addFieldRef("java/lang/Integer", "TYPE", "Ljava/lang/Class;"));
			case 5:
				return new BeAst.FieldRefExpr(2,
											  theClass.constantPool.addFieldRef("java/lang/Long", "TYPE", "Ljava/lang/Class;"));
			case 6:
				return new BeAst.FieldRefExpr(2,
											  theClass.constantPool.addFieldRef("java/lang/Float", "TYPE", "Ljava/lang/Class;"));
			case 7:
				return new BeAst.FieldRefExpr(2,
											  theClass.constantPool.addFieldRef("java/lang/Double", "TYPE", "Ljava/lang/Class;"));
			}
			return null;		// cannot happen
		}

		return translateReferenceTypeLiteral((IClass) type);
	}
	private BeAst.Expr translateReferenceTypeLiteral(IClass type) {
		return new BeAst.ClassLiteral(theClass.constantPool.addClass(Utils.getName(type)));
	}

	/**
	 * Plain this, and C.this for the current class, read the this local. For an enclosing class,
	 * this$N fields are followed outward one translator at a time until that class is reached;
	 * e.g. A.this in a method of C, nested in B nested in A, becomes this.this$1.this$0. Inside a
	 * constructor the walk starts from the outer-instance parameter at the parent translator.
	 */
	private BeAst.Expr translateThisExpression(IThisExpression expr) throws CodeGenerationException {
		IName className = expr.getClassName();
		if (className == null) {
			// <em>this</em> expression
			return new BeAst.LocalRefExpr(2, thisVariable);
		} else {
			// C.<em>this</em> expression
			ITypeInfo classType = getType(expr);
			if (theClassType.equals(classType)) {
				// we're already in it
				return new BeAst.LocalRefExpr(2, thisVariable);
			} else {
				// a containing class instance
				if (inConstructor) {
					// we're in a constructor already. Use the storage location
					// from the corresponding constructor call.
					BeAst.Expr thisExpr = new BeAst.LocalRefExpr(2, theContainingInstanceVariable);
					for (IRTranslator irt = parent; !irt.theClassType.equals(classType); irt = irt.parent) {
						thisExpr = new BeAst.FieldRefExpr(2, theContainingInstanceField(irt), thisExpr);
					}
					return thisExpr;
				} else {
					// not in a constructor, so we put all the steps in
					BeAst.Expr thisExpr = new BeAst.LocalRefExpr(2, thisVariable);
					for (IRTranslator irt = this; !irt.theClassType.equals(classType); irt = irt.parent) {
						thisExpr = new BeAst.FieldRefExpr(2, theContainingInstanceField(irt), thisExpr);
					}
					return thisExpr;
				}
			}
		}
	}

	/**
	 * With a body, the anonymous class is generated first and then instantiated. Otherwise
	 * arguments follow the constructor descriptor: the outer instance for an inner class (the
	 * explicit qualifier, null-checked, or the nearest enclosing instance of the right type), then
	 * enum name and ordinal, then the declared arguments, then captured locals.
	 */
	private BeAst.Expr translateClassInstanceCreationExpression(IClassInstanceCreationExpression expr,
																int enumOrdinal /* only used for enums */)
		throws CodeGenerationException {
		if (expr.hasBody()) {
			translateAnonymousClassDeclaration(expr);
			return createAnonymousClassInstance(expr, enumOrdinal);
		} else {
			// regular instance creation expressions
			IMethod ctr = getMethodFromName(expr.getNameNode());
			IClass   clazz = ctr.getOuterClass();
			referToClass(clazz);

			List<? extends IExpression> exprArgs = expr.getArguments();
			List<ITypeInfo>   exprArgTypes = new ArrayList<ITypeInfo>(exprArgs.size());
			for (int size = exprArgTypes.size(), i = 0; i < size; i++) {
				ITypeInfo argType = getType(exprArgs.get(i));
				exprArgTypes.add(argType);
			}

			LinkedList<BeAst.Expr> argumentList = new LinkedList<BeAst.Expr>();

			if (clazz.isInnerClass()) {
				// inner class
				if (expr.getQualifier() != null) {
					argumentList.add(nullCheck(translateExpression(expr.getQualifier())));
				} else {
					argumentList.add(generateThisReference(clazz.getOuterClass()));
				}
			}

			// enumOrdinal only has meaning for enum constants; ordinary creation passes -1.
			if (clazz.isEnum()) {
				// enum
				String enumConstName = ((EnumConstant) expr).getName().getID();
				argumentList.add(new BeAst.StringLiteral(enumConstName));
				argumentList.add(new BeAst.IntLiteral(enumOrdinal));
			}

			translateArgumentList(ctr, expr.getArguments(), argumentList);
			passFreeVariables(clazz, argumentList);

			BeAst.Expr instance = new BeAst.NewExpr(theClass.constantPool.addClass(Utils.getName(clazz)));
			return invokeConstructor(100, 2, clazz, ctr, instance, argumentList);
		}
	}

	/**
	 * Parameterized constructors are replaced by their declaration, so the descriptor uses
	 * declared types. A private constructor of another class is reached through its accessor
	 * constructor, which needs a trailing null for the dummy parameter.
	 */
	private BeAst.Expr invokeConstructor(int op, int type, IClass clazz, IMethod constructor, BeAst.Expr instance, List<BeAst.Expr> argumentList)
        throws CodeGenerationException {
		if (constructor.isParameterizedMethod()) {
			constructor = ((IMethod.IParamMethod) constructor).getDeclaredMethod();
		}
		String className = Utils.getName(clazz);
		referToClass(clazz);
		if(!clazz.equals(theClassType) && constructor.isPrivate()) {
			// private constructor of another class: call its accessor
			// constructor with an extra null argument
			argumentList.add(new BeAst.NullLiteral());

			return new BeAst.InvokeExpr(op, type,
										theClass.constantPool.addMethodRef(className, "<init>",
																		   makeConstructorAccessorSignature(constructor)),
										instance, argumentList);
		} else {
			// generate constructor call
			return new BeAst.InvokeExpr(op, type,
										theClass.constantPool.addMethodRef(className, "<init>",
																		   makeConstructorSignature(constructor)),
										instance, argumentList);
		}
	}

	/**
	 * Three forms. An initializer builds the array element by element. One dimension with no extra
	 * [] allocates a primitive array by kind or a reference array by class constant. Anything
	 * else, e.g. new int[2][3] or new int[2][], allocates through NewArrayExpr with the full array
	 * descriptor and one count per given dimension.
	 */
	private BeAst.Expr translateArrayCreationExpression(IArrayCreationExpression expr) throws CodeGenerationException {
		IClass type     = (IClass) getType(expr);
		List<? extends IExpression> dimExprs = expr.getDimensionExpressions();
		if (expr.getInitializer() != null) {
			// an array initializer is involved, perhaps recursively
			return translateArrayInitializer(type, expr.getInitializer());
		} if (dimExprs.isEmpty()) {
			throw new IllegalStateException("missing dimension expression(s)");
		} else if (dimExprs.size() == 1 && expr.getExtraDimensions() == 0) {
			// one dimension
			IExpression dim     = dimExprs.get(0);
			ITypeInfo       dimType = getType(dim);
			BeAst.Expr dimExpr = typeConvert(translateExpression(dim), dimType, IClass.Types.INT);

			assert type.isArray();
			ITypeInfo elementType = type.getElementType();
			if (elementType.isPrimitive()) {
				return new BeAst.UnaryExpr(75,
										   classifyType(elementType),
										   dimExpr);
			} else {
				referToClass(elementType);
				String refTypeName =
					elementType.isArray() ?
					Utils.makeSignature(elementType) :
					Utils.getName(elementType);
				BeAst.Constant typeSpec = theClass.constantPool.addClass(refTypeName);
				return new BeAst.UnaryTypeExpr(94, typeSpec, dimExpr);
			}
		} else {
			// multiple dimensions
			BeAst.Constant typeSpec = theClass.constantPool.addClass(Utils.makeSignature(type));
			LinkedList<BeAst.Expr> counts = new LinkedList<BeAst.Expr>();
			for (int size = dimExprs.size(), i = 0; i < size; i++) {
				IExpression dim     = dimExprs.get(i);
				ITypeInfo       dimType = getType(dim);
				BeAst.Expr dimExpr = typeConvert(translateExpression(dim), dimType, IClass.Types.INT);
				counts.add(dimExpr);
			}
			return new BeAst.NewArrayExpr(typeSpec, counts);
		}
	}

	/**
	 * Nested {...} lists recurse with the element type, so {{1}, {2, 3}} for int[][] builds two
	 * int[] arrays inside an int[][] of length 2. Plain elements are converted to the element
	 * type.
	 */
	private BeAst.Expr translateArrayInitializer(ITypeInfo type, IArrayInitializer init)
		throws CodeGenerationException {
		// an array initializer is involved, perhaps recursively
		assert type.isArray();
		IClass          clazz       = (IClass) type;
		ITypeInfo           elementType = clazz.getElementType();
		LinkedList<BeAst.Expr> initializers= new LinkedList<BeAst.Expr>();
		List<? extends IVariableInitializer> astInitList = init.getInitializerList();
		for (int size = astInitList.size(), i = 0; i < size; i++) {
			IVariableInitializer vi = astInitList.get(i);
			if (vi.isArray()) {
				initializers.add(translateArrayInitializer(elementType,
														   vi.getArrayInitializer()));
			} else {
				IExpression expr     = vi.getInitializerExpression();
				BeAst.Expr initExpr = translateExpression(expr);
				ITypeInfo   exprType = getType(expr);
				initializers.add(typeConvert(initExpr, exprType, elementType));
			}
		}

		return createArrayInitializer(elementType, initializers);
	}

	/**
	 * Primitive element arrays are typed by kind; reference element arrays by class constant,
	 * using a descriptor when the elements are themselves arrays and an internal name otherwise.
	 */
	private BeAst.Expr createArrayInitializer(ITypeInfo elementType, LinkedList<BeAst.Expr> initializers) {
		if (elementType.isPrimitive()) {
			// std. array initialization
			return new BeAst.InitArrayExpr(classifyType(elementType), initializers);
		} else {
			// array initialization with result type specification
			referToClass(elementType);
			String refTypeName =
				elementType.isArray() ?
				Utils.makeSignature(elementType) :
				Utils.getName(elementType);
			return new BeAst.InitArrayExpr(theClass.constantPool.addClass(refTypeName), initializers);
		}
	}

	/**
	 * super.f reads f through the superclass with this as receiver; C.super.f uses C's superclass
	 * and the enclosing C instance. For expr.f the receiver is evaluated and the qualifier's
	 * static type names the class in the field reference. array.length becomes a length node
	 * instead of a field read.
	 */
	private BeAst.Expr translateFieldAccess(IFieldAccess expr) throws CodeGenerationException {
		IField       f  = getFieldFromName(expr.getFieldNameNode());
		int       op = f.isStatic() ? 86 : 84;

		if (expr.isSuper()) {
			// SUPER.field
			if (expr.getClassName() == null) {
				// plain "super.field;"
				IClass          C            = theClassType.getSuperclass();
				// only generate this if we are accessing a non-static field
				BeAst.Expr instanceExpr = f.isStatic() ? null : generateThisReference();
				return fieldRefExpr(op, C, f, instanceExpr);
			} else {
				// C.super.field
				ILocator.INameInfo info = _locator.getNameInfo(expr.getClassName());
				assert info.getType() == 2;
				IClass          T            = (IClass) getClassFromName(expr.getClassName());
				IClass          C            = T.getSuperclass();
				// only generate this if we are accessing a non-static field
				BeAst.Expr instanceExpr = f.isStatic() ? null : generateThisReference(T);
				return fieldRefExpr(op, C, f, instanceExpr);
			}
		} else {
			IExpression qualifier    = expr.getClassExpression();
			BeAst.Expr        instanceExpr = translateExpression(qualifier);
			if(f.getOuterClass().isNoType()) {
				// field with no type is Java array's length; there can be no other
				// field of this type since noType cannot be qualifier name
				assert f.getID().equals("length");
				return new BeAst.UnaryExpr(57, 10, instanceExpr);
			} else {
				// EXPR.field;
				IClass C = (IClass) getType(qualifier);
				return fieldRefExpr(op, C, f, instanceExpr);
			}
		}
	}

	private boolean isConstant(IField f) {
		return f.isFinal() &&
			ConstantUtils.isConstantType(f.getType()) &&
			f.isConstant();
	}

	/**
	 * Picks how a field is read. Constants are inlined. A private field of another class goes
	 * through that class's read and write accessors. A protected field of another package that
	 * this class does not inherit goes through accessors on an enclosing subclass. Anything else
	 * is a direct field reference. Both accessor references go into the pool because the same node
	 * can also serve as an assignment target.
	 */
	private BeAst.Expr fieldRefExpr(int kind, IClass clazz, IField field, BeAst.Expr instanceExpr) {
		IField fieldDecl = field;
		while (fieldDecl.isParameterizedField())
			fieldDecl = ((IField.IParamField) fieldDecl).getDeclaredField();
		ITypeInfo   type      = fieldDecl.getType();

		// Constant fields are inlined. With an instance expression present, that expression is
		// kept in the tree alongside the constant value, null-checked for a non-static field.
		if (isConstant(field)) {
			// expand the value
			if (instanceExpr == null) {
				return translateConstant(type, field.getConstant());
			} else {
				return new BeAst.BinaryExpr(102, field.isStatic() ? instanceExpr : nullCheck(instanceExpr),
											translateConstant(type, field.getConstant()));
			}
		}

		BeAst.Expr fieldRefExpr;
		if (field.isPrivate() && !theClassType.equals(field.getOuterClass())) {
			// accessing private data in a containing class
			clazz = field.getOuterClass();
			referToClass(clazz);
			fieldRefExpr = new BeAst.FieldRefExpr(kind,
												  classifyType(type),
												  theClass.constantPool.addMethodRef(Utils.getName(clazz),
																					 getAccessorName(clazz, fieldDecl, 2),
																					 makeReadAccessorSignature(clazz, fieldDecl, type)),
												  theClass.constantPool.addMethodRef(Utils.getName(clazz),
																					 getAccessorName(clazz, fieldDecl, 3),
																					 makeWriteAccessorSignature(clazz, fieldDecl, type)),
												  instanceExpr);
		} else if (field.isProtected() &&
				   !eq(theClassType.getPackageName(), field.getOuterClass().getPackageName()) &&
				   !theClassType.isSubclassOf(field.getOuterClass().getName())) {
			// inheriting protected data in a different package
			clazz = getAccessorClass(field);
			referToClass(clazz);
			fieldRefExpr = new BeAst.FieldRefExpr(kind,
												  classifyType(type),
												  theClass.constantPool.addMethodRef(Utils.getName(clazz),
																					 getAccessorName(clazz, fieldDecl, 2),
																					 makeReadAccessorSignature(clazz, fieldDecl, type)),
												  theClass.constantPool.addMethodRef(Utils.getName(clazz),
																					 getAccessorName(clazz, fieldDecl, 3),
																					 makeWriteAccessorSignature(clazz, fieldDecl, type)),
												  instanceExpr);
		} else {
			// direct access
			referToClass(clazz);
			fieldRefExpr = new BeAst.FieldRefExpr(kind,
												  classifyType(type),
												  theClass.constantPool.addFieldRef(Utils.getName(clazz),
																					field.getID(),
																					Utils.makeSignature(type)),
												  instanceExpr);
		}
		// A field of a parameterized type is read with its declaration's type, so a cast to the
		// substituted type is added when checkCast finds it needed; e.g. T value in Box<String>
		// read as String.
		if (field.isParameterizedField() && field.getType().isReferenceType()) {
			// down-cast the result from the declared field type
			ITypeInfo toType   = field.getType();
			ITypeInfo fromType = fieldDecl.getType();
			return checkCast(fieldRefExpr,
							 JavaScope.resolveToPhase(fromType, 2),
							 JavaScope.resolveToPhase(toType, 2));
		} else {
			return fieldRefExpr;
		}
	}

	private BeAst.Expr translateNameExpression(INameExpression expr) throws CodeGenerationException {
		return resolveNameExpression(expr.getName());
	}
    /**
     * Resolves a name through its qualifier chain. A simple field name reads from the innermost
     * enclosing class that declares a field with that name, through the matching enclosing this. A
     * qualifier naming a class gives a static read; any other qualifier is resolved recursively as
     * the receiver. Names that are not fields are locals, parameters or captured variables.
     */
    private BeAst.Expr resolveNameExpression(IName name)
      throws CodeGenerationException
    {
        ILocator.INameInfo info = _locator.getNameInfo(name);
        IScope.IVariable var = (IScope.IVariable) info.get();
        if (var.isField()) {
            IField f = var.getField();
            if (f.getType() == IClass.Types.ERROR)
                throw new CodeGenerationException("field " + f.getID()
                                                  + " is of type <error>.");
            if (name.getNext() == null) {
                int op = f.isStatic() ? 86 : 84;
                IClass C = findInnermostEnclosingClassDeclaring(f);
                if (C == null)
                    C = f.getOuterClass();
                BeAst.Expr instanceExpr = f.isStatic() ? null
                    : generateInnermostEnclosingThisReferencing(f);
                return fieldRefExpr(op, C, f, instanceExpr);
            }
            ILocator.INameInfo qInfo = _locator.getNameInfo(name.getNext());
            // qualifier names a class: static field access
            if (qInfo.getType() == 2) {
                IClass C = (IClass) qInfo.get();
                assert(f.isStatic());
                return fieldRefExpr(86, C, f, null);
            }
            // For a.b.c the receiver of c is a.b, resolved the same way.
            BeAst.Expr instanceExpr = resolveNameExpression(name.getNext());
            // array "length" pseudo-field
            if (f.getOuterClass().isNoType()) {
                assert(f.getID().equals("length"));
                return new BeAst.UnaryExpr(57,
                                           10,
                                           instanceExpr);
            }
            int op = f.isStatic() ? 86 : 84;
            IScope.IVariable V = (IScope.IVariable) qInfo.get();
            IClass C = (IClass) V.getType();
            return fieldRefExpr(op, C, f, instanceExpr);
        }
        else
            return accessLocalVariable(var.getLocation());
    }
    /**
     * Matches by field name only, from this class outward; the first class whose type has a field
     * with that ID wins. Null when none does, and the caller then uses the field's declaring
     * class.
     */
    private IClass findInnermostEnclosingClassDeclaring(IField f) {
        for (IRTranslator irt = this; irt != null; irt = irt.parent) {
            if (irt.theClassType.getField(f.getID()) != null)
                return irt.theClassType;
        }
        return null;
    }
    /**
     * Same outward search for a method, by hasMethod.
     */
    private IClass findInnermostEnclosingClassDeclaring(IMethod m) {
        for (IRTranslator irt = this; irt != null; irt = irt.parent) {
            if (irt.theClassType.hasMethod(m))
                return irt.theClassType;
        }
        return null;
    }
    /**
     * Builds the receiver for an unqualified instance field: this if the current class has the
     * field, otherwise the this$N chain up to the first enclosing class that does. In a
     * constructor the first step is the outer-instance parameter.
     */
    private BeAst.Expr generateInnermostEnclosingThisReferencing(IField f) {
        if (theClassType.getField(f.getID()) != null)
            return new BeAst.LocalRefExpr(2, thisVariable);
        BeAst.Expr thisExpr = inConstructor
            ? new BeAst.LocalRefExpr(2,
                                     theContainingInstanceVariable)
            : new BeAst.FieldRefExpr(2,
                                     theContainingInstanceField(this),
                                     new BeAst.LocalRefExpr(2,
                                                            thisVariable));
        for (IRTranslator irt = parent; irt.theClassType.getField(f.getID())
                 == null; irt = irt.parent)
        {
            thisExpr = new BeAst.FieldRefExpr(2,
                                              theContainingInstanceField(irt),
                                              thisExpr);
        }
        return thisExpr;
    }
    /**
     * Same receiver search for a method, using hasMethod instead of a field lookup.
     */
    private BeAst.Expr generateInnermostEnclosingThisReferencing(IMethod m) {
        if (theClassType.hasMethod(m))
            return new BeAst.LocalRefExpr(2, thisVariable);
        BeAst.Expr thisExpr = inConstructor
            ? new BeAst.LocalRefExpr(2,
                                     theContainingInstanceVariable)
            : new BeAst.FieldRefExpr(2,
                                     theContainingInstanceField(this),
                                     new BeAst.LocalRefExpr(2,
                                                            thisVariable));
        for (IRTranslator irt = parent; !irt.theClassType.hasMethod(m);
             irt = irt.parent)
        {
            thisExpr = new BeAst.FieldRefExpr(2,
                                              theContainingInstanceField(irt),
                                              thisExpr);
        }
        return thisExpr;
    }
    private BeAst.Expr translateConstantExpression(IExpression expr) throws CodeGenerationException {
        ITypeInfo type = getType(expr);
        return translateConstant(type, _locator.getConstant(expr));
    }
    /**
     * boolean, char, byte, short and int become int literals, with true as 1; long, float and
     * double become their own literal types; non-primitive constants are strings.
     */
    private BeAst.Expr translateConstant(ITypeInfo type, IConstant constant) {
        Object value = constant.getValue();
        if (type.isPrimitive()) switch (type.getTypeCode()) {
            case 0:
                return new BeAst.IntLiteral(((Boolean) value).booleanValue() ? 1 : 0);
            case 2:
                return new BeAst.IntLiteral(((Character) value).charValue());
            case 1:
                return new BeAst.IntLiteral(((Number) value).byteValue());
            case 3:
                return new BeAst.IntLiteral(((Number) value).shortValue());
            case 4:
                return new BeAst.IntLiteral(((Number) value).intValue());
            case 5:
                return new BeAst.LongLiteral(((Number) value).longValue());
            case 6:
                return new BeAst.FloatLiteral(((Number) value).floatValue());
            case 7:
                return new BeAst.DoubleLiteral(((Number) value).doubleValue());
            default: assert(false); return null;
        }
        else
            return new BeAst.StringLiteral((String) value);
    }
    /**
     * Handles array clone() first, then four call shapes: an explicit receiver expression; super
     * or C.super; an unqualified name, sent to the innermost enclosing class that has the method;
     * and a qualified name whose qualifier is a class (static call) or a variable (instance call).
     */
    private BeAst.Expr translateMethodInvocation(IMethodInvocation expr)
      throws CodeGenerationException
    {
        IExpression qualifier = expr.getClassExpression();
        IMethod m = getMethodFromName(expr.getMethodName());
        IClass C = m.getOuterClass();
        LinkedList args = translateArgumentList(m, expr.getArguments());
        // clone() on an array
        if (C.isNoType()) {
            assert(m.getID().equals("clone"));
            BeAst.Expr e;
            if (expr.getClassExpression() != null)
                e = new BeAst.InvokeExpr(82,
                                         2,
                                         theClass.constantPool
                                             .addMethodRef("java/lang/Object",
                                                           "clone",
                                                           "()Ljava/lang/Object;"),
                                         translateExpression(expr.getClassExpression()),
                                         args);
            else
                e = new BeAst.InvokeExpr(82,
                                         2,
                                         theClass.constantPool
                                             .addMethodRef("java/lang/Object",
                                                           "clone",
                                                           "()Ljava/lang/Object;"),
                                         resolveNameExpression(expr.getMethodName().getNext()),
                                         args);
            ITypeInfo toType = m.getReturnType();
            if (!toType.getName().equals(Name.OBJECT))
                return checkCast(e, toType);
            else
                return e;
        }
        if (qualifier != null) {
            C = (IClass) getType(qualifier);
            BeAst.Expr i = translateExpression(qualifier);
            assert(m.getReturnType() != IClass.Types.ERROR)
                : "If you see this error, please copy the file a radar defect"
                + " and attach the current state of "
                + _file.getIFile().getDisplayPath()
                + " to file share.Requesting code-gen over error type. Method: "
                + m.toString()
                + "\nAST: " + expr
                + "\nfile: " + _file.getIFile().getDisplayPath();
            return invokeExpr(C, m, i, args);
        } else if (expr.isSuper()) {
            // super.m() targets this class's superclass; C.super.m() goes through an accessor on
            // the enclosing class C.
            if (expr.getClassName() == null) {
                C = theClassType;
                BeAst.Expr i = m.isStatic() ? null : generateThisReference();
                return castGenericResult(invokeSuperExpr(C, m, i, args), m);
            }
            else {
                C = (IClass) getClassFromName(expr.getClassName());
                BeAst.Expr i = m.isStatic() ? null : generateThisReference(C);
                return castGenericResult(invokeSuperExpr(C, m, i, args), m);
            }
        } else {
            // For a qualified name, getNext is the qualifier; a.m() has next a.
            IName name = expr.getMethodName().getNext();
            if (name == null) {
                C = findInnermostEnclosingClassDeclaring(m);
                if (C == null)
                    C = m.getOuterClass();
                BeAst.Expr i = m.isStatic() ? null
                    : generateInnermostEnclosingThisReferencing(m);
                return invokeExpr(C, m, i, args);
            }
            ILocator.INameInfo info = _locator.getNameInfo(name);
            if (info.getType() == 2) {
                C = (IClass) info.get();
                assert(m.isStatic());
                return invokeExpr(C, m, null, args);
            }
            assert(info.getType() == 3);
            IScope.IVariable V = (IScope.IVariable) info.get();
            C = (IClass) V.getType();
            BeAst.Expr i = resolveNameExpression(name);
            return invokeExpr(C, m, i, args);
        }
    }
    /**
     * Chooses the call form. Interface methods use an interface method reference. A private method
     * of another class, or a protected method of another package that this class does not inherit,
     * is called through a static access$N accessor, with the receiver moved to the front of the
     * arguments. Otherwise the reference names clazz, with static, private and other methods
     * getting three different call kinds. Parameterized results are cast to their substituted
     * type.
     */
    private BeAst.Expr invokeExpr(IClass clazz,
                                  IMethod method,
                                  BeAst.Expr instanceExpr,
                                  LinkedList argumentList) {
        int retType = classifyType(method.getReturnType());
        IClass outerType = method.getOuterClass();
        Name pkgName = outerType.getPackageName();
        BeAst.Expr invoke;
        if (outerType.isInterface()) {
            referToClass(outerType);
            invoke = new BeAst.InvokeExpr(79,
                                          retType,
                                          theClass.constantPool
                                              .addInterfaceMethodRef(Utils.getName(outerType),
                                                                     method.getID(),
                                                                     makeMethodSignature(method, true)),
                                          instanceExpr,
                                          argumentList);
        } else if (method.isPrivate()
                   && !outerType.equals(theClassType)) {
            // private member of another class: call through a static accessor
            referToClass(outerType);
            if (!method.isStatic())
                argumentList.addFirst(instanceExpr);
            invoke = new BeAst.InvokeExpr(81,
                                          retType,
                                          theClass.constantPool
                                              .addMethodRef(Utils.getName(outerType),
                                                            getAccessorName(clazz,
                                                                            method,
                                                                            0),
                                                            makeAccessorSignature(clazz,
                                                                                  method)),
                                          argumentList);
        } else if (method.isProtected()
                   && !eq(pkgName, theClassType.getPackageName())
                   && !theClassType.isSubclassOf(method.getOuterClass().getName()))
        {
            // inaccessible protected member: call through a static accessor
            clazz = getAccessorClass(method);
            referToClass(clazz);
            if (!method.isStatic())
                argumentList.addFirst(instanceExpr);
            invoke = new BeAst.InvokeExpr(81,
                                          retType,
                                          theClass.constantPool
                                              .addMethodRef(Utils.getName(clazz),
                                                            getAccessorName(clazz,
                                                                            method,
                                                                            0),
                                                            makeAccessorSignature(clazz,
                                                                                  method)),
                                          argumentList);
        } else {
            // An interface or array static type cannot own a class method reference, so the
            // declaring class is used instead. A type variable counts as its erasure.
            while (clazz.isTypeVariable())
                clazz = TypeUtils.erasure(clazz);
            // A type variable is first reduced to its erasure; an interface or array static type
            // is then replaced by the declaring class.
            if (clazz.isInterface() || clazz.isArray())
                clazz = method.getOuterClass();
            referToClass(clazz);
            invoke = new BeAst.InvokeExpr(method.isStatic() ? 81
                                          : method.isPrivate() ? 80
                                          : 82,
                                          retType,
                                          theClass.constantPool
                                              .addMethodRef(Utils.getName(clazz),
                                                            method.getID(),
                                                            makeMethodSignature(method, true)),
                                          instanceExpr,
                                          argumentList);
        }
        return castGenericResult(invoke, method);
    }
    /**
     * A parameterized method returning a reference yields its declaration's return type at run
     * time, so the result is cast to the substituted type when checkCast finds that needed; e.g.
     * get on a List<String> gets a cast to String.
     */
    private BeAst.Expr castGenericResult(BeAst.Expr invoke, IMethod method) {
        if (method.isParameterizedMethod() && method.getReturnType().isReferenceType()) {
            IMethod decl = method;
            while (decl.isParameterizedMethod())
                decl = ((IMethod.IParamMethod) decl).getDeclaredMethod();
            ITypeInfo toType = method.getReturnType();
            ITypeInfo fromType = decl.getReturnType();
            return checkCast(invoke,
                             (IClass) fromType,
                             (IClass) toType);
        }
        else
            return invoke;
    }
    /**
     * super.m() and static calls reference the superclass of clazz directly with call kind 80 or
     * 81. For C.super.m() from a nested class, C's translator is asked to emit a super accessor,
     * and the receiver is passed first to that static accessor.
     */
    private BeAst.Expr invokeSuperExpr(IClass clazz,
                                       IMethod method,
                                       BeAst.Expr instanceExpr,
                                       LinkedList argumentList) {
        int retType = classifyType(method.getReturnType());
        if (clazz.equals(theClassType) || method.isStatic()) {
            referToClass(clazz.getSuperclass());
            return new BeAst.InvokeExpr(method.isStatic() ? 81
                                        : 80,
                                        retType,
                                        theClass.constantPool
                                            .addMethodRef(Utils.getName(clazz
                                                                            .getSuperclass()),
                                                          method.getID(),
                                                          makeMethodSignature(method, true)),
                                        instanceExpr,
                                        argumentList);
        }
        else {
            // Outer.super.m(): call through a superclass member accessor
            referToClass(clazz);
            noteRequiredSuperclassMemberAccessor(clazz, method);
            argumentList.addFirst(instanceExpr);
            return new BeAst.InvokeExpr(81,
                                        retType,
                                        theClass.constantPool
                                            .addMethodRef(Utils.getName(clazz),
                                                          getAccessorName(clazz,
                                                                          method,
                                                                          1),
                                                          makeAccessorSignature(clazz,
                                                                                method)),
                                        argumentList);
        }
    }
    /**
     * Explicit this(...) or super(...). For this(...) in an inner class the outer instance is this
     * constructor's own outer-instance parameter; for outer.super(...) it is the qualifier,
     * null-checked; otherwise the nearest enclosing instance of the right type. Enum targets get
     * this constructor's name and ordinal passed through. The call is made on this.
     */
    private BeAst.Expr translateConstructorInvocation(IConstructorInvocation expr)
      throws CodeGenerationException
    {
        IMethod constructor = getConstructor(expr);
        IClass clazz = constructor.getOuterClass();
        referToClass(clazz);
        LinkedList argumentList = new LinkedList();
        if (clazz.isInnerClass()) {
            if (clazz.equals(theClassType))
                argumentList.add(new BeAst.LocalRefExpr(2,
                                                        theContainingInstanceVariable));
            else if (expr.getClassExpression() != null)
                argumentList.add(nullCheck(translateExpression(expr.getClassExpression())));
            else
                argumentList.add(generateThisReference(clazz.getOuterClass()));
        }
        else if (clazz.isEnum()) {
            argumentList.add(new BeAst.LocalRefExpr(2, enumParams[0]));
            argumentList.add(new BeAst.LocalRefExpr(10, enumParams[1]));
        }
        translateArgumentList(constructor, expr.getArguments(), argumentList);
        passFreeVariables(clazz, argumentList);
        return invokeConstructor(80,
                                 1,
                                 clazz,
                                 constructor,
                                 generateThisReference(), 
                                 argumentList);
    }
    /**
     * Converts each argument to its formal type and appends it to resultList. For a variable-arity
     * method, when the argument count differs from the parameter count, or matches but the last
     * argument is not a subtype of the array type, the trailing arguments become a new array of
     * the element type. E.g. m(String... s) called as m("a", "b") passes one String[] of length 2,
     * while m(arr) with a String[] passes arr itself.
     */
    private void translateArgumentList(IMethod method,
                                       List actualArgs,
                                       List resultList)
      throws CodeGenerationException
    {
        List fParams = method.getParameterTypes();
        boolean isVarArgs = method.isVarArgs()
            && actualArgs.size() != fParams.size();
        int n = fParams.size() - (isVarArgs ? 1 : 0);
        if (!fParams.isEmpty()) {
            for (int i = 0; i < n; ++i) {
                ITypeInfo formalType = (ITypeInfo) fParams.get(i);
                IExpression arg = (IExpression) actualArgs.get(i);
                ITypeInfo argType = getType(arg);
                // a single trailing argument that is not the array type itself gets wrapped
                if (i == n-1 && method.isVarArgs() && !isVarArgs) {
                    if (!TypeUtils.isSubtypeOf(JavaScope.resolveToPhase(argType,2),
                                               JavaScope.resolveToPhase(formalType,2)))
                    {
                        isVarArgs = true;
                        --n;
                        break;
                    }
                }
                BeAst.Expr argExpr = translateExpression(arg);
                argExpr = typeConvert(argExpr, argType, formalType);
                resultList.add(argExpr);
            }
            if (isVarArgs) {
                IClass arrayType = (IClass) fParams.get(n);
                assert(arrayType.isArray());
                ITypeInfo formalType = arrayType.getElementType();
                LinkedList<BeAst.Expr> varargs = new LinkedList<BeAst.Expr>();
                int size = actualArgs.size();
                for (int i = n; i < size; ++i) {
                    IExpression arg = (IExpression) actualArgs.get(i);
                    ITypeInfo argType = getType(arg);
                    BeAst.Expr argExpr = translateExpression(arg);
                    argExpr = typeConvert(argExpr, argType, formalType);
                    varargs.add(argExpr);
                }
                BeAst.Expr lastArg = createArrayInitializer(formalType, varargs);
                resultList.add(lastArg);
            }
        }
    }
    /**
     * Counts array dimensions; e.g. int[][] gives 2.
     */
    private int dims(ITypeInfo t) {
        int dims = 0;
        while (t.isArray()) {
            t = ((IClass)t).getElementType();
            ++ dims;
        }
        return dims;
    }
    private LinkedList translateArgumentList(IMethod method, List args)
      throws CodeGenerationException
    {
        LinkedList argList = new LinkedList();
        translateArgumentList(method, args, argList);
        return argList;
    }
    /**
     * The index is converted to int, widening e.g. a char index, and the node is typed by the
     * element kind.
     */
    private BeAst.Expr translateArrayAccess(IArrayAccess expr)
      throws CodeGenerationException
    {
        IExpression array = expr.getArrayExpression();
        BeAst.Expr arrayExpr = translateExpression(array);
        int Telement = classifyType(getType(expr));
        IExpression index = expr.getSubscriptExpression();
        ITypeInfo indexType = getType(index);
        BeAst.Expr indexExpr = typeConvert(translateExpression(index), indexType, IClass.Types.INT);
        arrayExpr = new BeAst.ArrayRefExpr(Telement, arrayExpr, indexExpr);
        return arrayExpr;
    }
    /**
     * Casting null needs no code. If either side is primitive the cast is a value conversion,
     * including boxing or unboxing; between references a checked cast is emitted only when
     * checkCast cannot show it is redundant.
     */
    private BeAst.Expr translateCastExpression(ICastExpression expr)
      throws CodeGenerationException
    {
        BeAst.Expr subExpr = translateExpression(expr.getExpression());
        IClass fromType = (IClass)getType(expr.getExpression());        
        IClass toType = (IClass) getType(expr);   
        if (fromType.isNullType()) {
            return subExpr;
        }
        if (fromType.isPrimitive() || toType.isPrimitive()) {
            return typeConvert(subExpr, fromType, toType);
        } 
        else
            return checkCast(subExpr, fromType, toType);
    }
    /**
     * Compares erased types: a literal, an upcast to an implemented interface, or an upcast to a
     * superclass needs no cast. E.g. (Object) s on a String is dropped and (String) o on an Object
     * is kept.
     */
    private BeAst.Expr checkCast(BeAst.Expr expr, IClass fromType, IClass toType) {
        fromType = TypeUtils.erasure(JavaScope.resolveToPhase(fromType,2));
        toType = TypeUtils.erasure(JavaScope.resolveToPhase(toType,2));
        if (expr.isLiteral())
            return expr;
        if (toType.isInterface() && fromType.isImplementorOf(toType.getName()))
            return expr;
        if (toType.isClass() && fromType.isSubclassOf(toType.getName()))
            return expr;
        return checkCast(expr, toType);
    }
    /**
     * Array targets are named by descriptor, e.g. [Ljava/lang/String;, and others by internal
     * name, e.g. java/lang/String.
     */
    private BeAst.Expr checkCast(BeAst.Expr expr, ITypeInfo toType) {
        referToClass(toType);
        String toTypeName = toType.isArray() ? Utils.makeSignature(toType)
            : Utils.getName(toType);         
        BeAst.Constant classRef = theClass.constantPool
          .addClass(toTypeName);
        return new BeAst.UnaryTypeExpr(95, classRef, expr);
    }
    BeAst.Expr generateThisReference() {
        return new BeAst.LocalRefExpr(2, thisVariable);
    }
    /**
     * Finds an instance of classType, or of a subclass or implementor of it, starting at this and
     * following this$N fields outward. A class that is not inner, or that is itself such a type,
     * gives this.
     */
    BeAst.Expr generateThisReference(IClass classType) {
        if (!theClassType.isInnerClass())
            return new BeAst.LocalRefExpr(2, thisVariable);
        if (typeContains(theClassType, classType))
            return new BeAst.LocalRefExpr(2, thisVariable);
        if (inConstructor) {
            BeAst.Expr thisExpr = new BeAst.LocalRefExpr(2, theContainingInstanceVariable);
            for (IRTranslator irt = parent; !typeContains(irt.theClassType, classType); irt = irt.parent) {
                thisExpr = new BeAst.FieldRefExpr(2,
                                                  theContainingInstanceField(irt),
                                                  thisExpr);
            }
            return thisExpr;
        }
        else {
            BeAst.Expr thisExpr = new BeAst.LocalRefExpr(2, thisVariable);
            for (IRTranslator irt = this; !typeContains(irt.theClassType, classType); irt = irt.parent) {
                thisExpr = new BeAst.FieldRefExpr(2,
                                                  theContainingInstanceField(irt),
                                                  thisExpr);
            }
            return thisExpr;
        }
    }
    /**
     * True when a is b, a subclass of b, or an implementor of b; that is what makes an enclosing
     * instance usable for b.
     */
    private boolean typeContains(IClass a, IClass b) {
        if (a.equals(b))
            return true;
        if (a.isSubclassOf(b.getName()))
            return true;
        if (a.isImplementorOf(b.getName()))
            return true;
        return false;
    }
    /**
     * Adds the synthetic final this$N field typed as the outer class, N being the parent
     * translator's nesting level.
     */
    private void generateContainingInstanceField() {
        String fieldName = "this$" + parent.nestLevel;
        String fieldType = Utils.makeSignature(theClassType.getOuterClass());
        BeAst.Field theField = new BeAst.Field(theClass,
                                               fieldName,
                                               fieldType);
        theField.setAccessFlags(16);
        theField.markSynthetic();
        theClass.addField(theField);
    }
    /**
     * Rebuilds irt's this$N reference from irt's own parent level, so it matches the field
     * generateContainingInstanceField added when irt's class was built.
     */
    private BeAst.Constant theContainingInstanceField(IRTranslator irt) {
        String className = Utils.getName(irt.theClassType);
        String fieldName = "this$" + irt.parent.nestLevel;
        String fieldType = Utils.makeSignature(irt.theClassType.getOuterClass());
        return theClass.constantPool.addFieldRef(className,
                                                 fieldName,
                                                 fieldType);
    }
    /**
     * Stores the outer-instance parameter into this.this$N.
     */
    private void initializeContainingInstanceField(BeAst.Block block,
                                                   BeAst.LocalVariable variable) {
        block.addStmt(new BeAst.ExprStmt(new BeAst.BinaryExpr(39,
                                                              2,
                                                              new BeAst.FieldRefExpr(2,
                                                                                     theContainingInstanceField(this),
                                                                                     generateThisReference()),
                                                              new BeAst.LocalRefExpr(2,
                                                                                     variable))));
    }
    /**
     * Builds the implicit constructor with the same slot layout as
     * translateConstructorDeclaration: this, then enum name and ordinal or the outer instance,
     * then captured locals. The enum parameters here are a local array, and the enumParams field
     * is left untouched.
     */
    private void generateDefaultConstructor(IMethod constructor)
      throws CodeGenerationException
    {
        inConstructor = true;
        BeAst.Method theMethod = new BeAst.Method(theClass, "<init>", makeConstructorSignature(constructor));
        theMethod.setAccessFlags(getAccessFlags(constructor));
        theClass.addMethod(theMethod);
        localVariables = new LinkedHashMap(100);
        BeAst.Block blockStmt = new BeAst.Block();
        int paramSlot = 0;
        thisVariable = new BeAst.LocalVariable("this",
                                               Utils.makeSignature(theClassType),
                                               1,
                                               paramSlot);
        ++paramSlot;
        blockStmt.addStmt(new BeAst.LocalVarDeclStmt(thisVariable));
        BeAst.LocalVariable[] enumParams = null;
        if (theClassType.isEnum()) {
            enumParams = new BeAst.LocalVariable[2];
            enumParams[0] = new BeAst.LocalVariable("name",
                                                    "Ljava/lang/String;",
                                                    1,
                                                    paramSlot++);
            enumParams[1] = new BeAst.LocalVariable("ordinal",
                                                    "I",
                                                    1,
                                                    paramSlot++);
            blockStmt.addStmt(new BeAst.LocalVarDeclStmt(enumParams[0]));
            blockStmt.addStmt(new BeAst.LocalVarDeclStmt(enumParams[1]));
        }
        else if (theClassType.isInnerClass()) {
            theContainingInstanceVariable = new BeAst.LocalVariable("this$" + parent.nestLevel,
                                                                    Utils.makeSignature(theClassType.getOuterClass()),
                                                                    1,
                                                                    paramSlot);
            ++paramSlot;
            blockStmt.addStmt(new BeAst.LocalVarDeclStmt(theContainingInstanceVariable));
        }
        setupFreeVariableParameters(paramSlot, blockStmt);
        // The outer-instance field and free-variable bindings are assigned before the superclass
        // constructor call. So they are already set if the superclass constructor reaches code of
        // this class.
        if (theClassType.isInnerClass())
            initializeContainingInstanceField(blockStmt, theContainingInstanceVariable);
        initFreeVariableBindings(blockStmt);
        if (theClassType.getSuperclass() != null)
            blockStmt.addStmt(generateSuperclassConstructorCall(theClassType.getSuperclass(),
                                                                enumParams, theClassDecl.getNameNode()));
        // Instance initializers run only after the superclass constructor call, matching Java's
        // initialization order.
        translateInitializers(instanceInitializers, blockStmt);
        blockStmt.addStmt(new BeAst.ReturnStmt());
        theMethod.setTree(blockStmt);
        theMethod.setCode(new BytecodeGenerator().generateBytecodesForMethod(theMethod));
        theMethod.setTree(null);
        thisVariable = null;
        localVariables = null;
        inConstructor = false;
    }

    /**
     * Builds <clinit> in a fixed order: the assertion flag, then enum constants and $VALUES, then
     * static field initializers and static blocks in source order. The method is static, and also
     * strictfp for a strictfp class.
     */
    private void generateClassConstructor() throws CodeGenerationException {
        final BeAst.Method theMethod = new BeAst.Method(theClass, "<clinit>", "()V");
        theMethod.setAccessFlags(8);
        if (theClassType.isStrictFP()) {
            theMethod.setAccessFlags(2048);
        }
        theClass.addMethod(theMethod);
        localVariables = new LinkedHashMap(100);
        final BeAst.Block blockStmt = new BeAst.Block();
        // first, initialize the assertions field (if it exists)
        if (hasAssertions) {
            blockStmt.addStmt(initializeAssertionsDisabledField());
        }
        // then, initialize the enum constant fields
        if (theClassType.isEnum()) {
            initializeEnumFields(blockStmt);
        }
        // finally, handle any initializer blocks
        translateInitializers(classInitializers, blockStmt);
        // force a return statement.
        blockStmt.addStmt(new BeAst.ReturnStmt());
        theMethod.setTree(blockStmt);
        // Generate the bytecodes for the method, then drop its tree.
        theMethod.setCode(new BytecodeGenerator().generateBytecodesForMethod(theMethod));
        theMethod.setTree(null);
        localVariables = null;
    }

    /**
     * For each method that is neither static nor abstract, a set starts with the method's own
     * erased descriptor; every overridden method whose erased descriptor is not yet in the set
     * gets a bridge. The set is per method, so one method never gets two bridges with the same
     * descriptor.
     */
    private void generateBridgeMethods() {
        final List methods = theClassType.getMethods();
        final List intfs = theClassType.getInterfaces();
        final IClass zuper = theClassType.getSuperclass();
        for (final Iterator iter = methods.iterator(); iter.hasNext();) {
            final IMethod method = (IMethod) iter.next();
            if (!method.isStatic() && !method.isAbstract()) {
                final Set bridgeMethods = new ArraySet();
                final String msig = makeMethodSignature(method, true);
                bridgeMethods.add(msig);
                generateBridgeMethodIfNeeded(method, method, intfs, zuper, bridgeMethods);
            }
        }
    }

    /**
     * Recursion only goes through abstract overridden methods, searching the interfaces and
     * superclass of the class that holds them.
     */
    private void generateBridgeMethodIfNeeded(final IMethod target, final IMethod overridden, final List<IClass> intfs,
            final IClass zuper, final Set bridgeMethods) {
        // get all methods with same name and parameterTypes as this method,
        // but in superclass(es)
        for (final Iterator iterator = getOverrides(overridden, intfs, zuper).iterator(); iterator.hasNext();) {
            final IMethod override = (IMethod) iterator.next();
            IMethod declaredMethod = override;
            while (declaredMethod.isParameterizedMethod()) {
                declaredMethod = ((IMethod.IParamMethod) declaredMethod).getDeclaredMethod();
            }
            final String bmSig = makeMethodSignature(declaredMethod, true);
            if (!bridgeMethods.contains(bmSig)) {
                generateBridgeMethod(target, declaredMethod, bmSig);
                bridgeMethods.add(bmSig);
            }
            // in case the overriden method is also an override (e.g. in case of T extends
            // Comparable<T>)
            if (declaredMethod.isAbstract()) {
                final IClass c = override.isParameterizedMethod() ? ((IMethod.IParamMethod) override)
                        .getContainingClass() : override.getOuterClass();
                generateBridgeMethodIfNeeded(target, declaredMethod, c.getInterfaces(), c.getSuperclass(),
                        bridgeMethods);
            }
        }
    }

    /**
     * The bridge's flags are the target's flags plus the JVM bridge and synthetic bits, 0x40 and
     * 0x1000. It receives the bridge's parameter types, casts each reference argument to the
     * target's type, and invokes the target on this.
     */
    private void generateBridgeMethod(final IMethod target, final IMethod bridge, final String bsig) {
        final BeAst.Method method = new BeAst.Method(theClass, bridge.getID(), bsig);
        method.setAccessFlags(getAccessFlags(target) | 0x40 | 0x1000);
        final BeAst.Block blockStmt = new BeAst.Block();
        int paramSlot = 0;
        // "this" variable
        thisVariable = new BeAst.LocalVariable("this", Utils.makeSignature(theClassType), 1, paramSlot++);
        blockStmt.addStmt(new BeAst.LocalVarDeclStmt(thisVariable));
        // method parameters
        final List params = bridge.getParameterTypes();
        final List tparams = target.getParameterTypes();
        final LinkedList args = new LinkedList();
        // Bridge parameters are named x0, x1 and so on; slots follow widths, so a long takes two.
        for (int i = 0, size = params.size(); i < size; i++) {
            final IClass paramType = (IClass) params.get(i);
            final String name = "x" + i;
            final BeAst.LocalVariable localVar = new BeAst.LocalVariable(name, Utils.makeSignature(paramType),
                    getLocalVariableSize(paramType), paramSlot);
            paramSlot += localVar.size;
            blockStmt.addStmt(new BeAst.LocalVarDeclStmt(localVar));
            BeAst.Expr arg = new BeAst.LocalRefExpr(classifyType(paramType), localVar);
            final IClass toType = (IClass) tparams.get(i);
            if (!toType.isPrimitive()) {
                arg = checkCast(arg, paramType, toType);
            }
            args.add(arg);
        }
        // just make it a regular invoke call
        final BeAst.Expr thisref = new BeAst.LocalRefExpr(2, thisVariable);
        // The bridge calls target on this through invokeExpr on this class, like any ordinary
        // call.
        BeAst.Expr invoke = invokeExpr(theClassType, target, thisref, args);
        BeAst.Stmt returnStmt;
        if (target.getReturnType().isVoidType()) {
            blockStmt.addStmt(new BeAst.ExprStmt(invoke));
            returnStmt = new BeAst.ReturnStmt();
        }
        else {
            if (!bridge.getReturnType().isPrimitive()) {
                final IClass fromType = (IClass) target.getReturnType();
                final IClass toType = (IClass) bridge.getReturnType();
                invoke = checkCast(invoke, fromType, toType);
            }
            returnStmt = new BeAst.ReturnStmt(classifyType(bridge.getReturnType()), invoke);
        }
        blockStmt.addStmt(returnStmt);
        theClass.addMethod(method);
        method.setTree(blockStmt);
        method.setCode(new BytecodeGenerator().generateBytecodesForMethod(method));
        method.setTree(null);
    }

    /**
     * Collects methods with the same name and parameter types from the superclass and the given
     * interfaces, or of which m has a subsignature (the same parameter types once the type
     * parameters are renamed, or their erasure). Only members inherited by the class being compiled
     * are kept.
     */
    private List<IMethod> getOverrides(final IMethod m, List intfs, final IClass zuper) {
        // The superclass is searched first, then each interface in order, so results keep that
        // order; overlaps are left for the caller's descriptor set to filter.
        final String name = m.getID();
        final List<ITypeInfo> pts = m.getParameterTypes();
        final List<IMethod> result = new ArrayList<>(1);
        final List sms = zuper.getMethods(name, pts.size(), true);
        for (final Iterator iter = sms.iterator(); iter.hasNext();) {
            final IMethod sm = (IMethod) iter.next();
            if ((sm != null) && (sm.hasParamTypes(pts) || JavaResolver.isSubsignature(m, sm))
                    && isInherited(sm, theClassType)) {
                result.add(sm);
            }
        }
        for (int i = 0; i < intfs.size(); i++) {
            final IClass intf = (IClass) intfs.get(i);
            final List ims = intf.getMethods(name, pts.size(), true);
            for (final Iterator iter = ims.iterator(); iter.hasNext();) {
                final IMethod im = (IMethod) iter.next();
                if ((im != null) && (im.hasParamTypes(pts) || JavaResolver.isSubsignature(m, im))
                        && isInherited(im, theClassType)) {
                    result.add(im);
                }
            }
        }
        return result;
    }

    /**
     * Private members are never inherited; any other member must be accessible from clazz.
     */
    private static boolean isInherited(final IDeclaredEntity member, final IClass clazz) {
        return !member.isPrivate() && member.isAccessibleFrom(clazz);
    }

    /**
     * Without enumParams, this calls the superclass constructor that the checker chose for the
     * implicit super() and kept under node, the constructor's or class's name: a variable-arity
     * one gets an empty array. The containing instance, if any, goes first, then that array, then
     * free variables. With enumParams, name and ordinal are forwarded, so the array needs at
     * least two entries.
     */
    private BeAst.Stmt generateSuperclassConstructorCall(final IClass superclass,
            final BeAst.LocalVariable[] enumParams, final IName node) throws CodeGenerationException {
        referToClass(superclass);
        if (enumParams == null) {
            // The locator stores the resolved superclass constructor as the name node's cookie.
            final IMethod superclassConstructor = (IMethod) _locator.getCookie(node);
            // construct argument list
            final LinkedList argumentList = new LinkedList();
            if (superclass.isInnerClass()) {
                // pass a reference to the superclass's containing instance
                argumentList.addFirst(generateThisReference(superclass.getOuterClass()));
            }
            translateArgumentList(superclassConstructor, Collections.EMPTY_LIST, argumentList);
            passFreeVariables(superclass, argumentList);
            return new BeAst.ExprStmt(invokeConstructor(80, 1, superclass,
                    superclassConstructor, generateThisReference(), argumentList));
        }
        else {
            // this code path is for Java enums
            final String className = Utils.getName(superclass);
            // construct argument list
            final List enumArgs = new ArrayList(2);
            // The enum branch always calls the (String, int) constructor of the given superclass.
            enumArgs.add(new BeAst.LocalRefExpr(2, enumParams[0]));
            enumArgs.add(new BeAst.LocalRefExpr(10, enumParams[1]));
            final BeAst.InvokeExpr invoke = new BeAst.InvokeExpr(80, 1, theClass.constantPool
                    .addMethodRef(className, "<init>", "(Ljava/lang/String;I)V"), generateThisReference(), enumArgs);
            return new BeAst.ExprStmt(invoke);
        }
    }

    private boolean isOfTypeString(final IExpression expr) throws CodeGenerationException {
        final ITypeInfo type = getType(expr);
        return isOfTypeString(type);
    }

    /**
     * Compares the descriptor, so only java.lang.String itself counts.
     */
    private boolean isOfTypeString(final ITypeInfo type) {
        return type.isReferenceType() && Utils.makeSignature(type).equals("Ljava/lang/String;");
    }

    /**
     * Maps a type to the back end's kind code: void 1, any reference 2, and for primitives boolean
     * 4, char 5, float 6, double 7, byte 8, short 9, int 10, long 11, with 0 for any other
     * primitive code. typeConvert, box and unbox switch on these values.
     */
    private int classifyType(final ITypeInfo type) {
        if (type.isVoidType()) {
            return 1;
        }
        else if (type.isPrimitive()) {
            switch (type.getTypeCode()) {
                case 0:
                    return 4;
                case 1:
                    return 8;
                case 2:
                    return 5;
                case 3:
                    return 9;
                case 4:
                    return 10;
                case 5:
                    return 11;
                case 6:
                    return 6;
                case 7:
                    return 7;
                default:
                    return 0;
            }
        }
        return 2;
    }

    /**
     * Builds a descriptor such as (ILjava/lang/String;)V, from the declared method when unwrap is
     * set. nArgs counts argument slots, one for this on instance methods and two per long or
     * double; more than 255 is reported and the descriptor is still returned.
     */
    String makeMethodSignature(IMethod method, final boolean unwrap) {
        while (unwrap && method.isParameterizedMethod()) {
            method = ((IMethod.IParamMethod) method).getDeclaredMethod();
        }
        int nArgs = method.isStatic() ? 0 : 1; // take "this" into account
        final StringBuilder buffer = new StringBuilder("(");
        final List params = method.getParameterTypes();
        for (int i = 0, size = params.size(); i < size; i++) {
            final ITypeInfo argType = (ITypeInfo) params.get(i);
            buffer.append(Utils.makeSignature(argType));
            nArgs += getLocalVariableSize(argType);
        }
        buffer.append(')');
        buffer.append(Utils.makeSignature(method.getReturnType()));
        if (nArgs > 255) {
            classFileLimitExceeded("back-end.method.args-too-big", method.getOuterClass().getName().toString() + '.' + method.getID()
                    + buffer.toString(), nArgs, 255);
        }
        return buffer.toString();
    }

    /**
     * Constructor descriptor in the order callers pass arguments: enum name and ordinal, or the
     * outer class for an inner class, then declared parameters, then captured locals, always
     * returning void. E.g. an inner class of Outer with constructor (long) and one captured int
     * gives (LOuter;JI)V, counted as 1 + 1 + 2 + 1 = 5 slots.
     */
    String makeConstructorSignature(final IMethod constructor) throws CodeGenerationException {
        int nArgs = 1; // take "this" into account
        final IClass type = constructor.getOuterClass();
        final StringBuilder buffer = new StringBuilder("(");
        if (type.isEnum()) {
            buffer.append("Ljava/lang/String;I"); // need to append names and ordinal #'s for
                                                 // enums
            nArgs += 2;
        }
        else if (type.isInnerClass()) {
            buffer.append(Utils.makeSignature(type.getOuterClass()));
            nArgs++;
        }
        final List argTypes = constructor.getParameterTypes();
        for (int i = 0, size = argTypes.size(); i < size; i++) {
            final IClass argType = (IClass) argTypes.get(i);
            buffer.append(Utils.makeSignature(argType));
            nArgs += getLocalVariableSize(argType);
        }
        // parameters for free variables
        nArgs += appendFreeVariableTypes(type, buffer);
        buffer.append(")V");
        if (nArgs > 255) {
            classFileLimitExceeded("back-end.constructor.args-too-big", constructor.getOuterClass().getName() + buffer.toString(),
                    nArgs, 255);
        }
        return buffer.toString();
    }

    /**
     * Slots a value takes in the local array: 2 for long (code 5) and double (code 7), 1 for
     * everything else.
     */
    int getLocalVariableSize(final ITypeInfo type) {
        if (type.isPrimitive()) {
            switch (type.getTypeCode()) {
                case 5:
                    return 2;
                case 7:
                    return 2;
                default:
                    return 1;
            }
        }
        else {
            return 1;
        }
    }

    /**
     * Converts the first token's starting offset with the AST's absolute line info and adds 1 to
     * make the line one-based.
     */
    private int computeLine(final IAstNode irn) {
        final IToken tok = irn.getFirstToken();
        if (tok == null || tok.getEndingOffset() == 0) {
            return 0; // Null or synthetic node, unknown line number
        }
        final IAst ast = _locator.getAst();
        final ILineInfo lineInfo = ast.getTokenStream().getAbsoluteLineInfo();
        return lineInfo.getLine(tok.getStartingOffset()) + 1;
    }

    /**
     * Same as computeLine, but from the last token's ending offset.
     */
    private int computeEndLine(final IAstNode irn) {
        final IToken tok = irn.getLastToken();
        if (tok == null || tok.getEndingOffset() == 0) {
            return 0; // Null or synthetic node, unknown line number
        }
        final IAst ast = _locator.getAst();
        final ILineInfo lineInfo = ast.getTokenStream().getAbsoluteLineInfo();
        return lineInfo.getLine(tok.getEndingOffset()) + 1;
    }

    /* helper methods for nested classes */
    // records a nested class and all its enclosing nested classes
    private void referToClass(ITypeInfo type) {
        // Adds a nested type after each of its enclosing nested types, so outer entries come
        // first; e.g. referencing A.B.C from anywhere records B then C. Parameterized types are
        // reduced to their declaration, and top-level or already recorded types end the walk.
        if (type.isParameterizedClass()) {
            type = ((IParamType) type).getTypeDeclaration();
        }
        if ((!type.isNested()) || referencedInnerClasses.contains(type)) {
            return;
        }
        else {
            referToClass(type.getOuterType());
            referencedInnerClasses.add(type);
        }
    }

    /**
     * Each entry gives the class, its outer class unless it is local or anonymous, its simple name
     * (none for anonymous, leading digits stripped for local), and its modifier flags.
     */
    private BeAst.Attribute generateInnerClassesAttribute(final LinkedHashSet referencedInnerClasses) {
        final LinkedList innerClasses = new LinkedList();
        IClass innerClass;
        for (final Iterator it = referencedInnerClasses.iterator(); it.hasNext();) {
            innerClass = (IClass) it.next();
            innerClasses.add(new BeAst.InnerClass(theClass, Utils.getName(innerClass),
                    ((!innerClass.isLocal()) && (!innerClass.isAnonymous())) ? Utils.getName(innerClass.getOuterClass())
                            : null, (innerClass.isAnonymous()) ? null : (innerClass.isLocal()) ? getLocalClassName(innerClass)
                            : innerClass.getID(), getAccessFlags(innerClass)));
        }
        return new BeAst.InnerClassesAttribute(theClass, innerClasses);
    }

    /**
     * Drops the leading digits of the ID, giving the simple name. For an ID of 1B this gives B.
     */
    private String getLocalClassName(final IClass type) {
        return type.getID().replaceFirst("^[0-9]+", "");
    }

    /**
     * ORs in one bit per modifier the type has; an annotation type that is also an interface gets
     * both bits.
     */
    private int getAccessFlags(final IClass type) {
        int accessFlags = 0;
        if (type.isPublic()) {
            accessFlags |= 1;
        }
        if (type.isPrivate()) {
            accessFlags |= 2;
        }
        if (type.isProtected()) {
            accessFlags |= 4;
        }
        if (type.isStatic()) {
            accessFlags |= 8;
        }
        if (type.isFinal()) {
            accessFlags |= 0x10;
        }
        if (type.isInterface()) {
            accessFlags |= 0x200;
        }
        if (type.isAbstract()) {
            accessFlags |= 0x400;
        }
        if (type.isAnnotation()) {
            accessFlags |= 0x2000;
        }
        if (type.isEnum()) {
            accessFlags |= 0x4000;
        }
        return accessFlags;
    }

    private int getAccessFlags(final IField field) {
        int accessFlags = 0;
        if (field.isPublic()) {
            accessFlags |= 1;
        }
        if (field.isPrivate()) {
            accessFlags |= 2;
        }
        if (field.isProtected()) {
            accessFlags |= 4;
        }
        if (field.isStatic()) {
            accessFlags |= 8;
        }
        if (field.isFinal()) {
            accessFlags |= 0x10;
        }
        if (field.isTransient()) {
            accessFlags |= 0x80;
        }
        if (field.isVolatile()) {
            accessFlags |= 0x40;
        }
        return accessFlags;
    }

    /**
     * Method flags; the 0x80 bit marks variable arity, and constructors of strictfp classes also
     * get 0x800.
     */
    private int getAccessFlags(final IMethod method) {
        int accessFlags = 0;
        if (method.isPublic()) {
            accessFlags |= 1;
        }
        if (method.isPrivate()) {
            accessFlags |= 2;
        }
        if (method.isProtected()) {
            accessFlags |= 4;
        }
        if (method.isAbstract()) {
            accessFlags |= 0x400;
        }
        if (method.isStatic()) {
            accessFlags |= 8;
        }
        if (method.isFinal()) {
            accessFlags |= 0x10;
        }
        if (method.isSynchronized()) {
            accessFlags |= 0x20;
        }
        if (method.isNative()) {
            accessFlags |= 0x100;
        }
        if (method.isStrictFP()) {
            accessFlags |= 0x800;
        }
        if (method.isVarArgs()) {
            accessFlags |= 0x80;
        }
        if (method.isConstructor() && method.getOuterClass().isStrictFP()) {
            accessFlags |= 0x800;
        }
        return accessFlags;
    }

    /**
     * EnclosingMethod names the method or constructor of the creating class whose body holds the
     * local or anonymous class node (none for an initializer), where reflection looks up the type
     * variables of the Signature.
     */
    private void addEnclosingMethodAttribute(final IAstNode node, final IRTranslator creator) throws CodeGenerationException {
        // Finds the method or constructor declaration (11 or 14) in the creator's body whose
        // source range contains node. If none does, as for a field initializer or initializer
        // block, the attribute names only the class; if several do, the last in body order wins.
        IMethod enclosing = null;
        for (Object d : creator.theClassBody) {
            final IAstNode decl = (IAstNode) d;
            if ((decl.getNodeType() == 11 || decl.getNodeType() == 14) && decl.getStartingOffset() <= node.getStartingOffset()
                    && node.getEndingOffset() <= decl.getEndingOffset()) {
                enclosing = creator.getMethod(decl);
            }
        }
        theClass.attributes.add(new BeAst.EnclosingMethodAttribute(theClass, Utils.getName(creator.theClassType),
                enclosing == null ? null : enclosing.isConstructor() ? "<init>" : enclosing.getID(),
                enclosing == null ? null : enclosing.isConstructor() ? creator.makeConstructorSignature(enclosing) : creator.makeMethodSignature(enclosing, true)));
    }

    /* Anonymous class support */

    private void generateAnonymousClass(final IClassInstanceCreationExpression expr, final IRTranslator creator) throws CodeGenerationException {
        // For node type 107 the base type is the type's superclass; otherwise it is the type named
        // in the expression.
        final IClass baseType;
        if (expr.getNodeType() == 107) {
            baseType = ((IClass) getType(expr)).getSuperclass();
        }
        else {
            baseType = (IClass) getType(expr.getType());
        }

        theClassType = (IClass) getType(expr);
        theClassBody = expr.getBodyDeclarations();

        // create the new class structure.
        theClass = new BeAst.Class(Utils.getName(theClassType));
        // set the debugging options on the class
        setDebugOptions(theClass, theClassType.getCPL().getApplication().getJavelin());
        theClass.setSuperClass(Utils.getName(theClassType.getSuperclass()));
        theClass.setAccessFlags(48);
        referToClass(theClassType.getSuperclass());
        referToClass(theClassType);
        // A named interface becomes the class's only directly implemented interface.
        if (baseType.isInterface()) {
            theClass.addInterface(Utils.getName(baseType));
            referToClass(baseType);
        }
        if (Utils.requiresSignature(theClassType)) {
            theClass.attributes.add(new BeAst.SignatureAttribute(theClass, Utils.makeGenericClassSignature(theClassType)));
        }
        addEnclosingMethodAttribute(expr, creator);
        theClass.setSourceFile(theClassType.getDeclaringFile().getIFile().getName());
        // generate synthetic field for the containing instance
        if (theClassType.isInnerClass()) {
            generateContainingInstanceField();
        }
        createFreeVariableBindings();
        // Anonymous bodies hold fields, methods, instance initializer blocks and nested classes; a
        // constructor cannot be declared, so one is generated afterwards, once all initializers
        // are collected.
        for (int i = 0, size = theClassBody.size(); i < size; i++) {
            final IClassBodyDeclaration d = (IClassBodyDeclaration) theClassBody.get(i);
            switch (d.getNodeType()) {
                case 10:
                    translateFieldDeclaration((IFieldDeclaration) d);
                    break;
                case 11:
                    translateMethodDeclaration((IMethodDeclaration) d);
                    break;
                case 13:
                    instanceInitializers.add(d);
                    break;
                case 8:
                    translateNestedClassDeclaration((IClassDeclaration) d);
                    break;
            }
        }
        generateAnonymousConstructor(expr);
        generateProtectedMemberAccessors();
        // Here <clinit> exists only to set $assertionsDisabled.
        if (hasAssertions) {
            generateClassConstructor(); // for initializing assertionDisabled
        }

        generateBridgeMethods();

        // collect InnerClasses information for this class
        if (!referencedInnerClasses.isEmpty()) {
            theClass.attributes.add(generateInnerClassesAttribute(referencedInnerClasses));
        }
        theClass.optimize();
        checkLimits();
        write(theClassType);
    }

    /**
     * The descriptor mirrors the superclass constructor chosen at the creation site, with leading
     * extras: this class's outer instance, the superclass's outer instance, enum name and ordinal.
     * The superclass constructor's parameters follow, then captured locals. Everything after this
     * class's outer instance, except this class's own captured values, is passed on to the
     * superclass constructor.
     */
    private void generateAnonymousConstructor(final IClassInstanceCreationExpression expr) throws CodeGenerationException {
        inConstructor = true;
        final IClass superclassType = ((IClass) getType(expr)).getSuperclass();

        final IMethod constructor = getMethodFromName(expr.getNameNode());
        final BeAst.Method theMethod = new BeAst.Method(theClass, "<init>", makeAnonymousConstructorSignature(
                theClassType, constructor));
        // keep only the public and protected bits of the class's access flags
        final int mask = 5;
        theMethod.setAccessFlags(theClass.getAccessFlags() & mask);

        if (theClassType.isStrictFP()) {
            theMethod.setAccessFlags(2048);
        }
        theClass.addMethod(theMethod);
        localVariables = new LinkedHashMap(100);
        final BeAst.Block blockStmt = new BeAst.Block();
        // add "this" as a parameter to the constructor
        int paramSlot = 0;
        thisVariable = new BeAst.LocalVariable("this", Utils.makeSignature(theClassType), 1, paramSlot);
        paramSlot++;
        blockStmt.addStmt(new BeAst.LocalVarDeclStmt(thisVariable));
        if (theClassType.isInnerClass()) {
            // the containing instance parameter is named after the parent's nesting level
            theContainingInstanceVariable = new BeAst.LocalVariable("this$" + parent.nestLevel, Utils
                    .makeSignature(theClassType.getOuterClass()), 1, paramSlot);
            paramSlot++;
            blockStmt.addStmt(new BeAst.LocalVarDeclStmt(theContainingInstanceVariable));
        }
        // call superclass constructor. If superclass is inner class, pass it an
        // instance
        // of its containing class.
        BeAst.LocalVariable superclassContainingInstanceVariable = null;
        if (superclassType.isInnerClass()) {
            // $0 holds the superclass's outer instance, which the creation expression passes right
            // after this class's outer instance.
            superclassContainingInstanceVariable = new BeAst.LocalVariable("$0", Utils.makeSignature(superclassType
                    .getOuterClass()), 1, paramSlot);
            paramSlot++;
            blockStmt.addStmt(new BeAst.LocalVarDeclStmt(superclassContainingInstanceVariable));
        }
        
        // for anonymous enums add parameters for name and ordinal
        BeAst.LocalVariable enumName = null;
        BeAst.LocalVariable ordinal = null;

        if (theClassType.isEnum()) {
            enumName = new BeAst.LocalVariable("name", "Ljava/lang/String;", 1, paramSlot++);
            ordinal = new BeAst.LocalVariable("ordinal", "I", 1, paramSlot++);
            blockStmt.addStmt(new BeAst.LocalVarDeclStmt(enumName));
            blockStmt.addStmt(new BeAst.LocalVarDeclStmt(ordinal));
        }
        // Generate the constructor parameterVariables
        final List formalParamNames = constructor.getParameterNames(); // of String
        final List formalParamTypes = constructor.getParameterTypes(); // of IClass

        final int numParams = formalParamTypes.size();
        final BeAst.LocalVariable[] superArgs = new BeAst.LocalVariable[numParams];
        final int[] superArgTypes = new int[numParams];
        for (int i = 0; i < numParams; i++) {
            final IClass paramType = (IClass) formalParamTypes.get(i);
            final String paramName = (String) formalParamNames.get(i);
            final BeAst.LocalVariable argVariable = new BeAst.LocalVariable(paramName, Utils.makeSignature(paramType),
                    getLocalVariableSize(paramType), paramSlot);
            paramSlot += argVariable.size;
            blockStmt.addStmt(new BeAst.LocalVarDeclStmt(argVariable));
            superArgTypes[i] = classifyType(paramType);
            superArgs[i] = argVariable;
        }
        // Generate parameters corresponding to free variables (if any)
        paramSlot = setupFreeVariableParameters(paramSlot, blockStmt);
        // The containing-instance field and free-variable bindings are stored before the
        // superclass constructor call, so they are already set while that constructor runs.
        if (theClassType.isInnerClass()) {
            initializeContainingInstanceField(blockStmt, theContainingInstanceVariable);
        }
        initFreeVariableBindings(blockStmt);
        // construct argument list
        final LinkedList argumentList = new LinkedList();
        if (superclassType.isInnerClass()) {
            argumentList.add(new BeAst.LocalRefExpr(2, superclassContainingInstanceVariable));
        }
        // anonymous enums pass name and ordinal on to the superclass
        if (theClassType.isEnum()) {
            argumentList.add(new BeAst.LocalRefExpr(2, enumName));
            argumentList.add(new BeAst.LocalRefExpr(10, ordinal));
        }
        // The declared parameters are forwarded in order with the kinds recorded above.
        for (int i = 0; i < superArgs.length; i++) {
            argumentList.add(new BeAst.LocalRefExpr(superArgTypes[i], superArgs[i]));
        }
        passFreeVariables(superclassType, argumentList);

        // call the superclass constructor with the same arguments
        blockStmt.addStmt(new BeAst.ExprStmt(invokeConstructor(80, 1, superclassType,
                constructor, generateThisReference(), argumentList)));

        // translate initializers.
        translateInitializers(instanceInitializers, blockStmt);
        // force a return statement.
        blockStmt.addStmt(new BeAst.ReturnStmt());

        theMethod.setTree(blockStmt);
        // Generate the bytecodes for the constructor, then drop its tree.
        theMethod.setCode(new BytecodeGenerator().generateBytecodesForMethod(theMethod));
        theMethod.setTree(null);
        thisVariable = null;
        localVariables = null;
        inConstructor = false;
    }

	/**
	 * Argument order must match makeAnonymousConstructorSignature: this class's outer instance;
	 * the superclass's outer instance (the qualifier, null-checked, or found by type); enum name
	 * and ordinal; the arguments; then this class's captured locals.
	 */
	private BeAst.Expr createAnonymousClassInstance(IClassInstanceCreationExpression expr, int enumOrdinal)
		throws CodeGenerationException
	{
		IClass superclassType = ((IClass) getType(expr)).getSuperclass();
		IMethod superclassConstructor = getMethodFromName(expr.getNameNode());
		IClass clazz = (IClass) getType(expr);

		BeAst.Constant classRef = theClass.constantPool.addClass(Utils.getName(clazz));

		BeAst.Constant methodRef = theClass.constantPool.addMethodRef(
			classRef, theClass.constantPool.addNameAndType(
				"<init>", makeAnonymousConstructorSignature(clazz, superclassConstructor)));

		LinkedList argumentList = new LinkedList();
		
	   if (clazz.isInnerClass()) {
			argumentList.add(generateThisReference(clazz.getOuterClass()));
		}
		if (superclassType.isInnerClass()) {
			if (expr.getQualifier() != null) {
				argumentList.add(nullCheck(translateExpression(expr.getQualifier())));
			} else {
				argumentList.add(generateThisReference(superclassType.getOuterClass()));
			}
		}
        // for anonymous subclass of enum, the first 2 params are
        // name & ordinal
        if (clazz.isEnum())
        {
            String enumConstName = ((EnumConstant) expr).getName().getID();
            argumentList.add(new BeAst.StringLiteral(enumConstName));
            argumentList.add(new BeAst.IntLiteral(enumOrdinal));
        }

		translateArgumentList(superclassConstructor, expr.getArguments(), argumentList);
		passFreeVariables(clazz, argumentList);
		
		return new BeAst.InvokeExpr(100, 2, methodRef,
									new BeAst.NewExpr(classRef), argumentList);
	}

	/**
	 * nArgs counts slots from 1 for this, two per long or double; more than 255 is reported and
	 * the descriptor is still returned.
	 */
	private String makeAnonymousConstructorSignature(IClass clazz, IMethod superclassConstructor)
		throws CodeGenerationException
	{
		int nArgs = 1;

		assert superclassConstructor != null;

		IClass superclassType = superclassConstructor.getOuterClass();

		StringBuilder buffer = new StringBuilder("(");
		if (clazz.isInnerClass()) {
			buffer.append(Utils.makeSignature(clazz.getOuterClass()));
			nArgs++;
		}
		if (superclassType.isInnerClass()) {
			buffer.append(Utils.makeSignature(superclassType.getOuterClass()));
			nArgs++;
		}
        // for Enum
        if (clazz.isEnum()) {
            buffer.append("Ljava/lang/String;I");
            nArgs += 2;
        }
		List params = superclassConstructor.getParameterTypes();
		int size = superclassConstructor.getParameterCount();
		for (int i = 0; i < size; i++) {
			IClass argType = (IClass) params.get(i);
			buffer.append(Utils.makeSignature(argType));
			nArgs += getLocalVariableSize(argType);
		}
		nArgs += appendFreeVariableTypes(clazz, buffer);
		buffer.append(")V");
		if (nArgs > 255) {
			classFileLimitExceeded("back-end.constructor.args-too-big",
								   clazz.getName() + buffer.toString(),
								   nArgs, 255);
		} 
		
		return buffer.toString();
	}

	/**
	 * Keys are local variable declarations (21) or formal parameters (12), the nodes name
	 * resolution returns as a variable's location.
	 */
	private void addLocalVariable(IAstNode key, BeAst.LocalVariable var) {
		assert (key.getNodeType() == 21 ||
				key.getNodeType() == 12);
		localVariables.put(key, var);
	}

	private BeAst.LocalVariable findLocalVariable(IAstNode key) {
		return (BeAst.LocalVariable) localVariables.get(key);
	}

	/**
	 * Returns the ordered set of captured variable nodes recorded for a class, or null if
	 * collectFreeVariables never ran for it; always read from the outermost translator.
	 */
	Collection getFreeVariables(ITypeInfo type) {
		return (Collection) outerMost.freeVariables.get(type);
	}

	/**
	 * Mark a local variable as free in this class. @param freeVar
	 * is the IAstNode of the free variable. @param field is the name
	 * of the field holding the free variable.
	 */
	 
	void bindFreeVariable(IAstNode freeVar, String field) {
		boundLocalVariables.put(freeVar, field);
	}
	 
	/**
	 * If a local variable is bound to a free variable in
	 * <b>irt</b>, this function returns a PoolConstant for a field
	 * ref to that value.
	 *
	 * If the local variable is not a free variable, return null.
	 */
	BeAst.Constant freeVariable(IRTranslator irt, IAstNode freeVar)
		throws CodeGenerationException
	{
		// The field reference names irt's class, so the same helper serves this class and any
		// enclosing one.
		String fieldName = (String) irt.boundLocalVariables.get(freeVar);
		if (fieldName == null) return null;
		String className = Utils.getName(irt.theClassType);
		ITypeInfo fieldType = getFreeVarType(freeVar);
		String fieldTypeName = Utils.makeSignature(fieldType);
		return theClass.constantPool.addFieldRef(className, fieldName, fieldTypeName);
	}
	 
	/**
	 * Return the ITypeInfo of a free variable.
	 */
	final ITypeInfo getFreeVarType(IAstNode freeVar)
		throws CodeGenerationException
	{
		IType astType;
		assert (freeVar.getNodeType() == 21 ||
				freeVar.getNodeType() == 12);
		if (freeVar.getNodeType() == 21)
			astType = ((ILocalVariableDeclaration) freeVar).getVarType();
		else
			astType = ((IFormalParameter) freeVar).getParamType();
		return getType(astType);
	}

	/**
	 * Return the ID of a free variable 'freeVar'.
	 */
	final String getFreeVarName(IAstNode freeVar)
	{
		assert (freeVar.getNodeType() == 21 ||
				freeVar.getNodeType() == 12);
		if (freeVar.getNodeType() == 21)
			return ((ILocalVariableDeclaration) freeVar).getName();
		else
			return ((IFormalParameter) freeVar).getName();
	}

	/**
	 * This adds all fields for free variables to the current
	 * class.
	 */
	void createFreeVariableBindings()
		throws CodeGenerationException
	{
		// Each captured variable gets a final synthetic field named val$ plus its name, e.g.
		// val$count, and a binding so reads can find it.
		Collection freeVars = getFreeVariables(theClassType);

		if (freeVars == null) return;

		Iterator i = freeVars.iterator();
		while (i.hasNext()) {
			IAstNode freeVar = (IAstNode) i.next();
			ITypeInfo type = getFreeVarType(freeVar);
			String fieldName = "val$" + getFreeVarName(freeVar);
			BeAst.Field theField = new BeAst.Field(theClass, fieldName, Utils.makeSignature(type));
			theField.setAccessFlags(16);
			theField.markSynthetic();
			theClass.addField(theField);
			bindFreeVariable(freeVar, fieldName);
		}
	}

	/**
	 * Appends descriptors in the set order that setupFreeVariableParameters and passFreeVariables
	 * also use, and returns the slots used; e.g. a long and an Object give 3.
	 */
	int appendFreeVariableTypes(IClass clazz, StringBuilder buffer)
		throws CodeGenerationException
	{
		Collection freeVars = getFreeVariables(clazz);

		if (freeVars == null) return 0;    

		int size = 0;
		Iterator i = freeVars.iterator();
		while (i.hasNext()) {
			IAstNode freeVar = (IAstNode) i.next();
			ITypeInfo type = getFreeVarType(freeVar);
			buffer.append(Utils.makeSignature(type));
			size += getLocalVariableSize(type);
		}
		return size;
	}
					
	/**
	 * Mark all free variables as local variables which are function
	 * arguments. @return the slot at which the caller should put the
	 * first non-argument local. This function will put the
	 * LocalVarDeclStmts in the Block.
	 */
	 
	int setupFreeVariableParameters(int paramSlot, BeAst.Block block)
		throws CodeGenerationException
	{
		// The parameters share the val$<name> names of the fields; registering them as locals
		// makes reads inside the constructor use the parameters.
		Collection freeVars = getFreeVariables(theClassType);

		if (freeVars == null) return paramSlot;    

		Iterator i = freeVars.iterator();
		while (i.hasNext()) {
			IAstNode freeVar = (IAstNode) i.next();
			String name = "val$" + getFreeVarName(freeVar);
			ITypeInfo type = getFreeVarType(freeVar);
			BeAst.LocalVariable localVar = new BeAst.LocalVariable(name, Utils.makeSignature(type),
																   getLocalVariableSize(type),
																   paramSlot);
			paramSlot += localVar.size;
			block.addStmt(new BeAst.LocalVarDeclStmt(localVar));
			addLocalVariable(freeVar, localVar);
		}
		return paramSlot;    
	}
					
	/**
	 * This is called from a constructor, it initializes
	 * free_variable fields whose corresponding local is identified
	 * as a parameter.
	 */
	 
	void initFreeVariableBindings(BeAst.Block block)
		throws CodeGenerationException
	{
		// Must run after setupFreeVariableParameters, because each store reads the parameter that
		// findLocalVariable returns.
		Collection freeVars = getFreeVariables(theClassType);

		if (freeVars == null) return;

		Iterator i = freeVars.iterator();
		while (i.hasNext()) {
			IAstNode freeVar = (IAstNode) i.next();
			ITypeInfo varType = getFreeVarType(freeVar);
			int kind = classifyType(varType);
			block.addStmt(
				new BeAst.ExprStmt(
					new BeAst.BinaryExpr(
						39,
						kind,
						new BeAst.FieldRefExpr(
							kind,
							freeVariable(this, freeVar),
							generateThisReference()),
						new BeAst.LocalRefExpr(kind, findLocalVariable(freeVar)))));
		}
	}
	 
	/**
	 * This returns a Expr corresponding to a local variable, and
	 * handles free (up-level) variables.
	 */
	 
	BeAst.Expr accessLocalVariable(IAstNode var)
		throws CodeGenerationException
	{
		// Looks for the variable in order: as a local or parameter of the current method, as a
		// val$ field of this class, then as a val$ field of an enclosing class reached through
		// this$N fields. In a constructor the outward walk starts at the outer-instance parameter.
		// Returns null if no class on the chain binds the variable.
		BeAst.Expr expr;
		BeAst.Constant fieldRef;
		BeAst.LocalVariable local;
		ITypeInfo varType = getFreeVarType(var);
		if (((local = findLocalVariable(var)) != null)) {
			return new BeAst.LocalRefExpr(classifyType(varType), local);
		} else if ((fieldRef = freeVariable(this, var)) != null) {
			return new BeAst.FieldRefExpr(classifyType(varType), fieldRef,
										  new BeAst.LocalRefExpr(2, thisVariable));
		} else if (inConstructor) {
			// If we're in a constructor, we have "this" referenced by
			// a LocalVariable
			expr = new BeAst.LocalRefExpr(2, theContainingInstanceVariable);
			for (IRTranslator irt = parent; irt != null; irt = irt.parent) {
				if ((fieldRef = freeVariable(irt, var)) != null) {
					return new BeAst.FieldRefExpr(classifyType(varType), fieldRef, expr);
				} else {
					expr = new BeAst.FieldRefExpr(2, theContainingInstanceField(irt), expr);
				}
			}
			return null;
		} else {
			// If we're not in a constructor, we always have this@0
			expr = new BeAst.LocalRefExpr(2, thisVariable);
			for (IRTranslator irt = this; irt != null; irt = irt.parent) {
				if ((fieldRef = freeVariable(irt, var)) != null) {
					return new BeAst.FieldRefExpr(classifyType(varType), fieldRef, expr);
				} else {
					expr = new BeAst.FieldRefExpr(2, theContainingInstanceField(irt), expr);
				}
			}
			return null;
		}
	}
	 
	/**
	 * Loop over all free variables in 'clazz', and add them as
	 * arguments in 'argList'. This is called when we are
	 * instantiating an instance of a closure.
	 */
	void passFreeVariables(IClass clazz, LinkedList argList)
		throws CodeGenerationException
	{
		// Order follows the class's recorded set, matching its constructor descriptor. Each value
		// is read with accessLocalVariable, so a variable the creator itself captured is read from
		// the creator's own val$ field.
		Collection freeVars = getFreeVariables(clazz);

		if (freeVars == null) return;

		Iterator i = freeVars.iterator();
		while (i.hasNext()) {
			IAstNode freeVar = (IAstNode) i.next();
			argList.add(accessLocalVariable(freeVar));
		}
	}

	/**
	 * Keeps only those captured variables of type that are also in localVars, so only variables
	 * visible at the creation site carry over.
	 */
	void addAllFreeVariables(ITypeInfo type, Set localVars, Set result) {
		Collection freeVars = getFreeVariables(type);

		if (freeVars == null) return;

		Iterator i = freeVars.iterator();
		while (i.hasNext()) {
			IAstNode var = (IAstNode) i.next();
			if (localVars.contains(var))
				result.add(var); 
		}
	}
	 
	/**
	 * Compute the set of all free variables of the class declared by
	 * 'decl' and record it for that class in the outermost translator.
	 */
	private void collectFreeVariables(IAstNode decl, Set localVars)
		throws CodeGenerationException
	{
		// The result starts with the superclass's captured variables that are in scope here, then
		// adds the names used in the body, and is stored under the class on the outermost
		// translator. The LinkedHashSet keeps first-seen order, which fixes the parameter order of
		// every later descriptor.
		assert (decl.getNodeType() == 8 ||
				decl.getNodeType() == 46 ||
				decl.getNodeType() == 107);

		LinkedHashSet result = new LinkedHashSet();
		IClass clazz = (IClass) getType(decl);

		// All free variables in the superclass are free in our class
		addAllFreeVariables(clazz.getSuperclass(), localVars, result); 

		List kids = decl.getChildren();
		int size = kids.size();
		for (int i = 0; i < size; i++) {
			IAstNode kid = (IAstNode) kids.get(i);
			collectFreeVariable(kid, localVars, result);
		}
		
		outerMost.freeVariables.put(clazz, result);
	}

	/**
	 * Scan a node for free variables.
	 */
	private void collectFreeVariable(IAstNode node, Set localVars, Set result)
		throws CodeGenerationException
	{
		// Walks the whole subtree. A this(...) or super(...) call, or a creation of another class,
		// adds that class's captured variables, because its constructor will need them passed;
		// names in expressions and method qualifiers are checked directly.
		if (node.isLeaf()) return;
		switch (node.getNodeType()) {
		case 15: {
			IConstructorInvocation inv = (IConstructorInvocation) node;
			IMethod constructor = getConstructor(inv);
			IClass constrClass = constructor.getOuterClass();
			addAllFreeVariables(constrClass, localVars, result);
		}
			break;
					
		case 46: {
			IClassInstanceCreationExpression expr = (IClassInstanceCreationExpression) node;
			ITypeInfo exprType = getType(expr.getType());
			addAllFreeVariables(exprType, localVars, result);
		}
			break;

        // qualified method invocations and name expressions may
        // reference local variables through their names
        case 50: {
            IMethodInvocation methodInv = (IMethodInvocation) node;
            if ((methodInv.getMethodName() != null)
                    && (methodInv.getMethodName().getNext() != null))
            {
                checkName(methodInv.getMethodName().getNext(), localVars, result);
            }
        }
        break;
        case 58:
            checkName(((INameExpression) node).getName(), localVars, result);
        break;

		default:
			break;
		}

		List kids = node.getChildren();
		int size = kids.size();
		for (int i = 0; i < size; i++) {
			IAstNode kid = (IAstNode) kids.get(i);
			collectFreeVariable(kid, localVars, result);
		}
	}    
    /**
     * Add the local variable the name resolves to, if it is one of
     * localVars, to result
     * 
     * @param name
     * @param localVars
     * @param result
     */
    private void checkName(IName name, Set localVars, Set result) {
        // Name info type 3 is a variable: a local found in localVars is added, and a field sends
        // the check on to its qualifier. Types 1 and 2 end the check, 5 moves on to the qualifier,
        // and anything else throws.
        ILocator.INameInfo info = _locator.getNameInfo(name);
        switch (info.getType()) {
            case 1:
            case 2:
                break;
            case 3: {
                IScope.IVariable var = (IScope.IVariable) info.get();
                if (var.isField()) {
                    if (name.getNext() != null)
                        checkName(name.getNext(), localVars, result);
                } else {
                    if (localVars.contains(var.getLocation()))
                        result.add(var.getLocation());
                }
                break;
            }

            case 5:
                if (name.getNext() != null)
                    checkName(name.getNext(), localVars, result);
                break;
            default:
                throw new IllegalStateException("Illegal name info type: "
                        + info.getType());
        }
    }
    

	/**
	 * Return true if the field is: private and accessed by an inner class
	 * 
	 * @throws CodeGenerationException
	 */
	private boolean needsAccessor(IFieldDeclaration decl)
		throws CodeGenerationException
	{
		IField field = getField(decl);
		return _locator.isAccessedByInnerClass(field) && 
			field.isPrivate();
	}

	/**
	 * Return true if the method is: private and accessed by an inner class
	 * 
	 * @throws CodeGenerationException
	 */
	private boolean needsAccessor(IMethodDeclaration decl)
		throws CodeGenerationException
	{
		IMethod method = getMethod(decl);
		return needsAccessor(method);
	}

	/**
	 * Return true if the method is: private and accessed by an inner class
	 */
	private boolean needsAccessor(IMethod method)
	{
		return _locator.isAccessedByInnerClass(method) && 
			method.isPrivate();
	}

	/**
	 * Generate the accessor method to read the given private field.
	 */
	private void generateReadAccessor(IField field)
	{
		IClass clazz = theClassType;
		IClass fieldType = (IClass)field.getType();

		BeAst.Method theMethod = new BeAst.Method(theClass, getAccessorName(clazz, field, 2),
											   makeReadAccessorSignature(clazz, field, fieldType));
		theMethod.setAccessFlags(8);
		theMethod.markSynthetic();
		theClass.addMethod(theMethod);
		BeAst.Block blockStmt = new BeAst.Block();

		BeAst.LocalVariable theInstance = null;
		if (!field.isStatic()) {
			theInstance =
				new BeAst.LocalVariable("$0", Utils.makeSignature(clazz),
									 1, 0);
			blockStmt.addStmt(new BeAst.LocalVarDeclStmt(theInstance));
		}

		BeAst.Constant fieldRef = theClass.constantPool.addFieldRef(
			Utils.getName(clazz), field.getID(),
			Utils.makeSignature(fieldType));
		BeAst.Expr fieldAccess;
		if (field.isStatic()) {
			fieldAccess = new BeAst.FieldRefExpr(classifyType(fieldType), fieldRef);
		} else {
			fieldAccess = new BeAst.FieldRefExpr(classifyType(fieldType), fieldRef,
										   new BeAst.LocalRefExpr(2, theInstance));
		}

		blockStmt.addStmt(new BeAst.ReturnStmt(classifyType(fieldType), fieldAccess));

		theMethod.setTree(blockStmt);
		theMethod.setCode(new BytecodeGenerator().generateBytecodesForMethod(theMethod));
		theMethod.setTree(null);
	}

	/**
	 * Generate the accessor method to write the given private field.
	 */
	private void generateWriteAccessor(IField field)
	{
		// Takes the object as $0 (instance fields only), then the new value as $1, stores it and
		// returns void; e.g. (LOuter;J)V for a long instance field.
		IClass clazz = theClassType;
		IClass fieldType = (IClass)field.getType();

		BeAst.Method theMethod = new BeAst.Method(theClass, getAccessorName(clazz, field, 3),
											 makeWriteAccessorSignature(clazz, field, fieldType));
		theMethod.setAccessFlags(8);
		theMethod.markSynthetic();
		theClass.addMethod(theMethod);
		BeAst.Block blockStmt = new BeAst.Block();

		int paramSlot = 0;
		BeAst.LocalVariable theInstance = null;
		if (!field.isStatic()) {
			theInstance =
				new BeAst.LocalVariable("$0", Utils.makeSignature(theClassType),
										 1, paramSlot);
			paramSlot++;
			blockStmt.addStmt(new BeAst.LocalVarDeclStmt(theInstance));
		}
		BeAst.LocalVariable theValue =
			new BeAst.LocalVariable("$1", Utils.makeSignature(fieldType),
								 getLocalVariableSize(fieldType), paramSlot);
		paramSlot += theValue.size;
		blockStmt.addStmt(new BeAst.LocalVarDeclStmt(theValue));

		BeAst.Constant fieldRef = theClass.constantPool.addFieldRef(
			Utils.getName(theClassType), field.getID(),
			Utils.makeSignature(fieldType));
		BeAst.Expr fieldAccess;
		if (field.isStatic()) {
			fieldAccess = new BeAst.FieldRefExpr(classifyType(fieldType), fieldRef);
		} else {
			fieldAccess = new BeAst.FieldRefExpr(classifyType(fieldType), fieldRef,
										   new BeAst.LocalRefExpr(2, theInstance));
		}
		BeAst.Expr assignExpr =
			new BeAst.BinaryExpr(39, classifyType(fieldType),
								fieldAccess,
								new BeAst.LocalRefExpr(classifyType(fieldType),
													theValue));

		blockStmt.addStmt(new BeAst.ExprStmt(assignExpr));
		blockStmt.addStmt(new BeAst.ReturnStmt());

		theMethod.setTree(blockStmt);
		theMethod.setCode(new BytecodeGenerator().generateBytecodesForMethod(theMethod));
		theMethod.setTree(null);
	}

	/**
	 * Generate the accessor method to call the given private method.
	 */
	private void generateMethodAccessor(IMethod method, boolean isSuper)
	{
		// Static forwarder: an instance method takes the receiver as $0, then the method's
		// parameters as $1, $2 and so on. The real method is called with kind 80, the same kind
		// invokeSuperExpr uses, when it is private or isSuper is set, and with 82 otherwise.
		// Declared exceptions are copied onto the accessor.
		IClass returnType = (IClass) method.getReturnType();
		BeAst.Method theMethod = new BeAst.Method(theClass,
											   getAccessorName(theClassType, method, isSuper ? 1 : 0),
											   makeAccessorSignature(theClassType, method));
		theMethod.setAccessFlags(8);
		theMethod.markSynthetic();
		theClass.addMethod(theMethod);

		LinkedList exceptions = new LinkedList();
		Iterator i = method.getExceptionTypes().iterator();
		while (i.hasNext()) {
			IClass throwType = (IClass) i.next();
			exceptions.add(theClass.constantPool.addClass(Utils.getName(throwType)));
		}
		theMethod.setExceptions(exceptions);

		BeAst.Block blockStmt = new BeAst.Block();

		int paramSlot = 0;
		BeAst.LocalVariable theInstance = null;
		if (!method.isStatic()) {
			theInstance = new BeAst.LocalVariable("$0", Utils.makeSignature(method.getOuterClass()),
											   1, paramSlot);
			paramSlot++;
			blockStmt.addStmt(new BeAst.LocalVarDeclStmt(theInstance));
		}

		int argCt = method.getParameterCount();
		BeAst.LocalVariable[] methodArgs = new BeAst.LocalVariable[argCt];
		int[] methodArgTypes = new int[argCt];
		List argTypes = method.getParameterTypes();
		for(int n = 0; n < argCt; n++)
		{
			IClass argType = (IClass) argTypes.get(n);
			BeAst.LocalVariable argVariable = new BeAst.LocalVariable("$" + (n + 1),
																   Utils.makeSignature(argType),
																   getLocalVariableSize(argType),
																   paramSlot);
			paramSlot += argVariable.size;
			blockStmt.addStmt(new BeAst.LocalVarDeclStmt(argVariable));
			methodArgTypes[n] = classifyType(argType);
			methodArgs[n] = argVariable;
		}

		IClass classType = method.getOuterClass();
		BeAst.Constant clazz = theClass.constantPool.addClass(Utils.getName(classType));
		BeAst.Constant nameAndType = theClass.constantPool.addNameAndType(
			method.getID(), makeMethodSignature(method, true));
		BeAst.Constant methodRef = theClass.constantPool.addMethodRef(clazz, nameAndType);

		LinkedList argumentList = new LinkedList();
		for (int j = 0; j < methodArgs.length; j++)
		{
				argumentList.add(new BeAst.LocalRefExpr(methodArgTypes[j],
													  methodArgs[j]));
		}
		
		BeAst.Expr methodCall;
		if (method.isStatic()) {
			methodCall = new BeAst.InvokeExpr(81, classifyType(returnType),
											methodRef, argumentList);
		} else {
			methodCall = new BeAst.InvokeExpr(
				((method.isPrivate() || isSuper) ? 80 :
				 82),
				classifyType(returnType), methodRef, 
				new BeAst.LocalRefExpr(2, theInstance),
				argumentList);
		}
		if (returnType.isVoidType()) {
			blockStmt.addStmt(new BeAst.ExprStmt(methodCall));
			blockStmt.addStmt(new BeAst.ReturnStmt());
		} else {
			blockStmt.addStmt(new BeAst.ReturnStmt(classifyType(returnType), methodCall));
		} 

		theMethod.setTree(blockStmt);
		theMethod.setCode(new BytecodeGenerator().generateBytecodesForMethod(theMethod));
		theMethod.setTree(null);
	}


  /**
   * Emits a synthetic <init> that forwards to the real constructor. Slot layout is this at 0, then
   * the name and ordinal for enums or the outer instance for inner classes, then each parameter,
   * then free variables, then the dummy. The order must match makeConstructorAccessorSignature, or the code will not fit the
   * declared descriptor.
   */
  private void generateConstructorAccessor( IMethod constructor )
    throws CodeGenerationException
  {
    BeAst.Method theMethod = new BeAst.Method( theClass, "<init>",
      makeConstructorAccessorSignature( constructor ));
    theMethod.markSynthetic();
    theClass.addMethod( theMethod );

    LinkedList exceptions = new LinkedList();
    for ( Iterator exceptionIterator = constructor.getExceptionTypes().iterator();
          exceptionIterator.hasNext(); )
    {
      IClass throwType = (IClass)exceptionIterator.next();
      exceptions.add( theClass.constantPool.addClass(
                        Utils.getName( throwType )));
    }
    theMethod.setExceptions( exceptions );

    localVariables = new LinkedHashMap(100);

    // Slots: this at 0, then enum name 1 and ordinal 2 or the outer instance at 1, then the
    // parameters named $0, $1 and so on by index.
    BeAst.Block blockStmt = new BeAst.Block();
    int           paramSlot = 0;
    BeAst.LocalVariable theInstance = new BeAst.LocalVariable( "this",
      Utils.makeSignature( constructor.getOuterClass() ),
      1, paramSlot );
    paramSlot++;
    blockStmt.addStmt( new BeAst.LocalVarDeclStmt(theInstance) );

    // An enum constructor takes the constant's name and ordinal first.
    BeAst.LocalVariable[] enumArgs = null;
    if (theClassType.isEnum())
    {
      enumArgs = new BeAst.LocalVariable[] {
        new BeAst.LocalVariable( "name", "Ljava/lang/String;", 1, paramSlot++ ),
        new BeAst.LocalVariable( "ordinal", "I", 1, paramSlot++ ) };
      blockStmt.addStmt( new BeAst.LocalVarDeclStmt(enumArgs[0]) );
      blockStmt.addStmt( new BeAst.LocalVarDeclStmt(enumArgs[1]) );
    }
    // If this is an inner class, add an argument holding a reference
    // to the containing instance.
    else if (theClassType.isInnerClass())
    {
      theContainingInstanceVariable =
        new BeAst.LocalVariable( "this$" + parent.nestLevel,
                                 Utils.makeSignature( theClassType.getOuterClass() ),
                                 1, paramSlot );
      paramSlot++;
      blockStmt.addStmt( new BeAst.LocalVarDeclStmt( theContainingInstanceVariable));
    }

    // Add arguments for each parameter
    BeAst.LocalVariable[] methodArgs  = new BeAst.LocalVariable[constructor.getParameterCount()];
    int[]           methodArgTypes = new int[constructor.getParameterCount()];
    int paramIndex = 0;
    for (Iterator paramIterator = constructor.getParameterTypes().iterator();
         paramIterator.hasNext(); )
    {
      IClass paramType = (IClass)paramIterator.next();
      BeAst.LocalVariable argVariable =
        new BeAst.LocalVariable( "$" + paramIndex,
                                 Utils.makeSignature( paramType ),
                                 getLocalVariableSize( paramType ),
                                 paramSlot );
      paramSlot += argVariable.size;
      blockStmt.addStmt( new BeAst.LocalVarDeclStmt(argVariable) );
      methodArgTypes[paramIndex] = classifyType( paramType );
      methodArgs[paramIndex]     = argVariable;
      paramIndex++;
    }

    // If there are any free variables, add a parameter for each
    // one
    paramSlot = setupFreeVariableParameters( paramSlot, blockStmt );

    // Add the dummy parameter that sets this accessor's signature
    // apart from the real constructor's
    BeAst.LocalVariable dummy =
      new BeAst.LocalVariable("$" + paramIndex,
                              Utils.makeSignature( getConstructorAccessorDummyType(
                                                     theClassType ) ),
                              1, paramSlot );

    BeAst.Stmt       statement;
    // Callers pass null for the dummy parameter; see invokeConstructor.
    blockStmt.addStmt( new BeAst.LocalVarDeclStmt(dummy) );

    // Now, generate an invocation of the constructor,
    //  and pass all of these arguments to it.
    IClass classType = constructor.getOuterClass();
    BeAst.Constant clazz = theClass.constantPool.addClass(
                                     Utils.getName( classType));
    BeAst.Constant nameAndType = theClass.constantPool.addNameAndType(
                                      "<init>",
                                      makeConstructorSignature(
                                        constructor ));
    BeAst.Constant methodRef = theClass.constantPool.addMethodRef(
                                      clazz, nameAndType );

    LinkedList       argumentList = new LinkedList();
    BeAst.Expr argument;

    // Forwarded arguments follow the same order as the accessor's own parameters: enum name and
    // ordinal or outer instance, declared parameters, then free variables.
    if ( enumArgs != null )
    {
      argumentList.add( new BeAst.LocalRefExpr( 2, enumArgs[0] ) );
      argumentList.add( new BeAst.LocalRefExpr( 10, enumArgs[1] ) );
    }
    else if ( theClassType.isInnerClass() )
    {
      argument = new BeAst.LocalRefExpr( 2,
        theContainingInstanceVariable );
      argumentList.add( argument );
    }

    for (int argIndex = 0; argIndex < methodArgs.length; argIndex++)
    {
      argument = new BeAst.LocalRefExpr(
          methodArgTypes[argIndex], methodArgs[argIndex] );
      argumentList.add( argument );
    }

    passFreeVariables( theClassType, argumentList );

    // The forward uses the same call and result kinds (80, 1) as the other constructor calls made
    // on this.
    BeAst.Expr methodCall = new BeAst.InvokeExpr( 80, 1,
                        methodRef,
                        new BeAst.LocalRefExpr( 2, theInstance),
                        argumentList );
    statement = new BeAst.ExprStmt(methodCall);
    blockStmt.addStmt( statement );
    blockStmt.addStmt( new BeAst.ReturnStmt() );

    theMethod.setTree( blockStmt );
    theMethod.setCode( new BytecodeGenerator().generateBytecodesForMethod(
                         theMethod ));
    theMethod.setTree( null );
    localVariables = null;
  }


  /**
   * Descriptor of a static accessor: the receiver type clazz first for instance methods, then the
   * declared parameters and return type; e.g. int m(long) in Outer gives (LOuter;J)I.
   * Parameterized methods use their declaration's types.
   */
  private String makeAccessorSignature( IClass   clazz, IMethod method  )
  {
    if ( method.isParameterizedMethod() )
      method = ((IMethod.IParamMethod)method).getDeclaredMethod();

    int nArgs = 0;
    StringBuilder buffer = new StringBuilder( "(" );

    if ( !method.isStatic() )
    {
      buffer.append( Utils.makeSignature( clazz ));
      ++nArgs;
    }

    List argTypes = method.getParameterTypes();
    int size = argTypes.size();

    for ( int i = 0; i < size; ++i )
    {
      IClass argType = (IClass)argTypes.get(i);
      buffer.append( Utils.makeSignature( argType ));
      nArgs += getLocalVariableSize( argType );
    }
    buffer.append( ')' );

    buffer.append( Utils.makeSignature( method.getReturnType() ));

    if ( nArgs > 255 )
    {
      classFileLimitExceeded( "back-end.method.args-too-big",
        method.getOuterClass().getName() + "." + method.getID() + buffer.toString(),
        nArgs, 255 );
    }

    return buffer.toString();
  }


  /**
   * nArgs starts at 1 for the implicit this and ends with one for the dummy. Example: inner class,
   * constructor (int), no free variables gives 1 + 1 + 1 + 1 = 4. An enum's name and ordinal come
   * first, as in makeConstructorSignature.
   */
  private String makeConstructorAccessorSignature( IMethod constructor )
    throws CodeGenerationException
  {
    if ( constructor.isParameterizedMethod() )
      constructor = ((IMethod.IParamMethod)constructor).getDeclaredMethod();

    int nArgs = 1; // counts the implicit this

    IClass clazz = constructor.getOuterClass();

    StringBuilder buffer = new StringBuilder( "(" );

    if ( clazz.isEnum() )
    {
      buffer.append( "Ljava/lang/String;I" );
      nArgs += 2;
    }
    else if ( clazz.isInnerClass() )
    {
      buffer.append(Utils.makeSignature( clazz.getOuterType() ));
      ++nArgs;
    }

    List argTypes = constructor.getParameterTypes();
    int size = argTypes.size();

    for ( int i = 0; i < size; ++i )
    {
      IClass argType = (IClass)argTypes.get(i);
      buffer.append( Utils.makeSignature( argType ));
      nArgs += getLocalVariableSize( argType );
    }

    nArgs += appendFreeVariableTypes( clazz, buffer );

    buffer.append( Utils.makeSignature(
                     getConstructorAccessorDummyType( clazz ) ));
    ++nArgs;

    buffer.append( ')' );

    buffer.append( 'V' );

    if ( nArgs > 255 )
    {
      classFileLimitExceeded( "back-end.constructor.args-too-big",
        constructor.getOuterClass().getName() + buffer.toString(),
        nArgs, 255 );
    }

    return buffer.toString();
  }


  /**
   * A static field gives ()T; an instance field takes its owner first, (LOwner;)T.
   */
  private String makeReadAccessorSignature(ITypeInfo   clazz,
                                           IField      field,
                                           ITypeInfo   fieldType)
  {
    if ( field.isStatic() )
      return "()" + Utils.makeSignature( fieldType );

    return "(" + Utils.makeSignature( clazz ) + ")" + Utils.makeSignature( fieldType );
  }


  /**
   * A static field gives (T)V; an instance field takes its owner then the value, (LOwner;T)V.
   */
  private String makeWriteAccessorSignature( ITypeInfo   clazz,
                                             IField      field,
                                             ITypeInfo   fieldType )
  {
    if ( field.isStatic() )
      return "(" + Utils.makeSignature( fieldType ) + ")V";

    return "(" + Utils.makeSignature( clazz ) + Utils.makeSignature( fieldType ) + ")V";
  }

  //
  // Synthetic accessors
  //

  IClass getAccessorClass( IDeclaredEntity member )
  {
    // A private member is reached through its own class. For a protected member, the nearest
    // enclosing class, starting at the parent, that subclasses the member's declaring class is
    // chosen, and the member is queued on that class's translator, which emits the accessor after
    // its methods. Null if no class qualifies.
    if ( member.isPrivate() )
      return member.getOuterClass();

    if ( member.isProtected() )
    {
      for ( IRTranslator irt = parent; irt != null; irt = irt.parent )
      {
        if ( irt.theClassType.isSubclassOf( member.getOuterClass().getName()))
        {
          irt.protectedMembersRequiringAccessors.add( member );

          return irt.theClassType;
        }
      }
    }

    return null;
  }


  /**
   * Walks outward from the parent to the translator of clazz and queues the super accessor there;
   * clazz is expected on the chain.
   */
  void noteRequiredSuperclassMemberAccessor( IClass clazz, IMethod method )
  {
    IRTranslator irt = parent;
    while ( !irt.theClassType.equals(clazz) )
      irt = irt.parent;
    irt.superclassMembersRequiringAccessors.add( method );
  }


  /**
   * Protected methods get call accessors, protected fields get a read accessor and, unless final,
   * a write accessor, and queued super methods get super accessors. Names come from the shared
   * table, so they match the references already placed in nested classes.
   */
  private void generateProtectedMemberAccessors()
  {
    for ( Iterator i = protectedMembersRequiringAccessors.iterator();
          i.hasNext(); )
    {
      IDeclaredEntity member = (IDeclaredEntity)i.next();

      if ( member instanceof IMethod )
        generateMethodAccessor( (IMethod)member, false );

      else if ( member instanceof IField )
      {
        generateReadAccessor( (IField)member );

        if ( !member.isFinal() )
          generateWriteAccessor( (IField)member );
      }
    }

    for ( Iterator i = superclassMembersRequiringAccessors.iterator();
          i.hasNext(); )
    {
      IMethod member = (IMethod)i.next();
      generateMethodAccessor( member, true );
    }
  }


  private ITypeInfo getConstructorAccessorDummyType( IClass clazz )
    throws CodeGenerationException
  {
    // Created once per top-level class, as a member of that class named from the same sequence
    // anonymous classes use; every constructor accessor in the nest shares it.
    if ( outerMost.constructorAccessorDummyType == null )
    {
      IClass outerType = outerMost.theClassType;

      // Named from the top-level class's sequence, as anonymous classes are, so no name repeats.
      JavaNameGenerator gen =((JavaLocator) _locator).getNameGenerator( outerType );
      String simpleName = gen.getAnonymousName();
      int bits = 24;
      Modifiers mods = new Modifiers( bits );

      outerMost.constructorAccessorDummyType =
        createDummyClassDeclAndClass( simpleName, outerType, mods, true );
    }

    return getType( outerMost.constructorAccessorDummyType );
  }


  /**
   * Makes a type-system class and a declaration without a body, and links them in the shared map,
   * so getType on the declaration finds the class although the locator never saw it.
   */
  private IClassDeclaration createDummyClassDeclAndClass(
    String    name,
    IClass    outerType,
    Modifiers mods,
    boolean   isInterface )
  {
    Name typeName = new Name(name,outerType.getName());

    Clazz uniqueType = new Clazz(typeName, (BaseLanguageFile)outerType.getDeclaringFile(), 8);
    uniqueType.setOuterType( outerType );
    uniqueType.setPackage();
    uniqueType.setInterface(isInterface);
    uniqueType.setStatic(mods.isStatic());
    uniqueType.setFinal(mods.isFinal());
    uniqueType.setAbstract(mods.isAbstract());
    uniqueType.setStrictFP(mods.isStrictFP());

    byte type = isInterface? (byte) 2 : (byte) 1;
    IClassDeclaration uniqueTypeDecl = new ClassDeclaration(new NameNode(uniqueType.getID()), type , mods, null, null, null, null, null, null);

    // register tree to clz mapping
    outerMost._tAstNode2DeclaredEntity.put(uniqueTypeDecl, uniqueType );

    return uniqueTypeDecl;
  }


  /**
   * Returns the existing access$N name for this member, class and kind, or takes the next number
   * from the outermost counter; e.g. the first accessor in a nest is access$1. The table lives on
   * outerMost, so nested translators share it.
   */
  private String getAccessorName( IClass clazz, IDeclaredEntity fieldOrMethod, int opcode )
  {
    LinkedList accessors =
      (LinkedList)outerMost.accessorNames.get( fieldOrMethod );

    if ( accessors == null )
    {
      outerMost.accessorNames.put(
        fieldOrMethod, accessors = new LinkedList() );
    }

    for ( Iterator i = accessors.iterator(); i.hasNext(); )
    {
      Accessor acc = (Accessor)i.next();

      if ( acc.clazz.equals( clazz ) &&
           acc.opcode == opcode )
      {
        return acc.name;
      }
    }

    String name = "access$" + outerMost.uniqueAccessorID++;
    accessors.add( new Accessor( clazz, opcode, name ));

    return name;
  }

  //
  // Expression generation
  //

  BeAst.Expr nullCheck( BeAst.Expr subExpr )
  {
    // Wraps a value in node 103 so it is checked for null; used for qualifiers of inner class
    // creation, enum switch selectors, and receivers of inlined constant fields.
    return new BeAst.UnaryExpr( 103, subExpr );
  }


  //
  // Utilities
  //
  void classFileLimitExceeded( String msgID, String name,
                               int value, int limit )
  {
    // Simulation has no result to report to, so limits are not reported.
    if ( _simulate )
      return;

    _result.addDiagnostic( theClassDecl, msgID,
      new Object[] { name, new Integer(value), new Integer(limit) } );
  }


  private void setDebugOptions(BeAst.Class theClass, IJavelin javelin)
  {
    // Bits 1, 2 and 4 of the emit-debug option switch the class's three debug settings, in that
    // order.
    int options = javelin.getJavaLanguage().getEmitDebug();
    theClass.setDebugOptions((options & 1) != 0, (options & 2) != 0, (options & 4) != 0);
  }

  String getUniqueInnerClassName()
  {
    // Draws from the same per-top-level name sequence that getConstructorAccessorDummyType uses.
    JavaNameGenerator gen = ((JavaLocator) _locator).getNameGenerator(outerMost.theClassType);
    return gen.getAnonymousName();
  }


  /**
   * Asks the locator first and falls back to the synthetic map for nodes it does not know; null
   * from both is returned as is. An <error> type from the locator aborts translation of the class.
   */
  private ITypeInfo getType(IAstNode node)
    throws CodeGenerationException
  {
    ITypeInfo result = (ITypeInfo)_locator.getDeclaredEntity( node );

    if ( result == null )
      return (IClass)_tAstNode2DeclaredEntity.get( node );

    if ( result == IClass.Types.ERROR )
    {
      throw new CodeGenerationException("<error> type found");
    }

    return result;
  }


  // Resolve the constructor that an explicit this(...) or super(...) invocation refers to
  private IMethod getConstructor(IConstructorInvocation expr)
    throws CodeGenerationException
  {
    // Only a fully resolved method name info (type 5) is accepted; anything else throws.
    ConstructorInvocation invocation = (ConstructorInvocation)expr;

    IName              targetName = invocation.isSuper()
    ? invocation.getSuperNode()
    : invocation.getThisNode();
    ILocator.INameInfo nameInfo = _locator.getNameInfo(targetName);

    if (nameInfo.getType() != 5)
    {
      throw new CodeGenerationException("constructor is not fully resolved");
    }
    return (IMethod)nameInfo.get();
  }


  // Return the method declared by the given node
  private IMethod getMethod(IAstNode node)
    throws CodeGenerationException
  {
    // Rejects a method with an <error> return type (constructors are not checked for it) or any
    // <error> parameter type.
    IMethod method = (IMethod)_locator.getDeclaredEntity( node );

    assert method != null : "no method found for " + node;

    if (method.isMethod() && method.getReturnType() == IClass.Types.ERROR)
    {
      throw new CodeGenerationException("method "+ method.getID() +" has <error> return type.");
    }

    List<ITypeInfo> paramTypes = method.getParameterTypes();
    for (int i = 0, size=paramTypes.size(); i<size; i++)
    {
      if (paramTypes.get(i) == IClass.Types.ERROR)
      {
        throw new CodeGenerationException("method "+ method.getID() +" has <error> param type.");
      }
    }
    return method;
  }


  // Return the field declared by the given node
  private IField getField(IAstNode name)
    throws CodeGenerationException
  {
    IField field = (IField)_locator.getDeclaredEntity( name );

    assert field != null : "no field found for " + name;

    if (field.getType() == IClass.Types.ERROR)
    {
      throw new CodeGenerationException(" field "+ field.getID()+" has <error> type.");
    }

    return field;
  }


  // Translate a name that is supposed to be a method name into a
  // DeclaredEntity object
  private IMethod getMethodFromName(IName name)
    throws CodeGenerationException
  {
    // Type 5 is a resolved method and 4 one that is not fully resolved. Other types are printed to
    // stderr before the assertion, and with assertions off anything but 5 ends in
    // CodeGenerationException.
    ILocator.INameInfo nameInfo = _locator.getNameInfo(name);

    int type = nameInfo.getType();
    if ( type != 4 && type != 5 )
    {
      System.err.println( "\n\n info type: " + nameInfo.getType() );
      System.err.println( nameInfo.get().getClass().getName() + nameInfo.get() );
    }

    assert type == 5 || type == 4 : name + " is not a method";

    if ( type != 5 )
    {
      throw new CodeGenerationException(" method "+ name +" is not fully resolved");
    }

    IMethod method = (IMethod)nameInfo.get();

    if (method.getReturnType() == IClass.Types.ERROR)
    {
      throw new CodeGenerationException("method "+ method.getID() +" has <error> return type.");
    }

    List<ITypeInfo> paramTypes = method.getParameterTypes();
    for (int i = 0, size=paramTypes.size(); i<size; i++)
    {
      if (paramTypes.get(i) == IClass.Types.ERROR)
      {
        throw new CodeGenerationException("method "+ method.getID() +" has <error> param type.");
      }
    }

    return method;
  }


  // Translate a name that is supposed to be a field name into a
  // DeclaredEntity object
  private IField getFieldFromName(IName name)
    throws CodeGenerationException
  {
    // The name must resolve to a variable that is a field; a field with an <error> type throws.
    ILocator.INameInfo nameInfo = _locator.getNameInfo(name);
    assert nameInfo.getType() == 3 : name + " is not a variable";

    IScope.IVariable ent = (IScope.IVariable)nameInfo.get();
    assert ent.isField() : "variable not a field";

    IField field = ent.getField();
    if (field.getType() == IClass.Types.ERROR)
    {
      throw new CodeGenerationException(" field "+ field.getID()+" has <error> type.");
    }

    return field;
  }


  // Translate a name that is supposed to be a class name into a
  // DeclaredEntity object
  private ITypeInfo getClassFromName(IName name)
    throws CodeGenerationException
  {
    // The name must resolve to a type; an <error> type throws.
    ILocator.INameInfo nameInfo = _locator.getNameInfo(name);
    assert nameInfo.getType() == 2 : name + " is not a type";

    ITypeInfo type = (ITypeInfo)nameInfo.get();
    if (type == IClass.Types.ERROR)
    {
      throw new CodeGenerationException(name + " is an <error> type.");
    }

    return type;
  }


  /**
   * Null-tolerant equality for package names: two nulls are equal, one null is not.
   */
  private boolean eq(Name n1, Name n2)
  {
    if (n1 == null && n2 == null) return true;
    else if (n1 == null || n2 == null) return false;
    return n1.equals(n2);
  }


}
