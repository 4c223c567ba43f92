/*
 * Builds an editable structure tree from a parsed Java compilation unit and turns edits on that
 * tree back into text edits on the source. createStructure walks the unit, its classes, members,
 * parameters, annotations and enum constants and stores names, formatted types and modifiers as
 * properties. The create* methods do the reverse and rebuild AST nodes from an author node's
 * properties. addChild, removeChild, replaceNode and replaceProperty print those nodes with
 * JavaAstPrinter and return an EditInfo: an offset, the text to insert and the length to delete,
 * measured on tokens of the AST held in _ast. getSourceValue and getRangeInSource read values and
 * spans back from each structure node's cookie, the AST node it was built from, and
 * approxBreakableLines collects debugger stop lines around a source line.
 */
package javelin.java;

import com.bea.compiler.AstNode;
import com.bea.compiler.Diagnostic;
import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ILineInfo;
import com.bea.compiler.IToken;
import com.bea.compiler.client.IAuthorNode;
import com.bea.compiler.client.IStructureBuilder;
import com.bea.compiler.client.IStructureNode;
import com.bea.compiler.client.StructureHelper;
import com.bea.languages.DebuggerLineInfo;
import com.bea.languages.java.ast.IAnnotationInstance;
import com.bea.languages.java.ast.IAnnotationMemberValue;
import com.bea.languages.java.ast.IAnnotationMemberValuePair;
import com.bea.languages.java.ast.IArrayInitializer;
import com.bea.languages.java.ast.IBlock;
import com.bea.languages.java.ast.IBreakStatement;
import com.bea.languages.java.ast.ICatch;
import com.bea.languages.java.ast.IClassBodyDeclaration;
import com.bea.languages.java.ast.IClassDeclaration;
import com.bea.languages.java.ast.IClassDeclarationStatement;
import com.bea.languages.java.ast.IClassInstanceCreationExpression;
import com.bea.languages.java.ast.IClassOrInterfaceType;
import com.bea.languages.java.ast.ICompilationUnit;
import com.bea.languages.java.ast.IEnhancedForStatement;
import com.bea.languages.java.ast.IEnumConstant;
import com.bea.languages.java.ast.IExpression;
import com.bea.languages.java.ast.IFieldDeclaration;
import com.bea.languages.java.ast.IFinally;
import com.bea.languages.java.ast.IForStatement;
import com.bea.languages.java.ast.IFormalParameter;
import com.bea.languages.java.ast.IIfThenElseStatement;
import com.bea.languages.java.ast.IImportDeclaration;
import com.bea.languages.java.ast.IJavaAstNode;
import com.bea.languages.java.ast.ILabeledStatement;
import com.bea.languages.java.ast.ILiteral;
import com.bea.languages.java.ast.ILocalVariableDeclaration;
import com.bea.languages.java.ast.ILocalVariableDeclarationStatement;
import com.bea.languages.java.ast.IMemberValueArrayInitializer;
import com.bea.languages.java.ast.IMethodDeclaration;
import com.bea.languages.java.ast.IMethodDeclarationStatement;
import com.bea.languages.java.ast.IModifiers;
import com.bea.languages.java.ast.IName;
import com.bea.languages.java.ast.IStatement;
import com.bea.languages.java.ast.IStatementExpression;
import com.bea.languages.java.ast.ISwitchBlockStatementGroup;
import com.bea.languages.java.ast.ISwitchStatement;
import com.bea.languages.java.ast.ISynchronizedStatement;
import com.bea.languages.java.ast.ITryStatement;
import com.bea.languages.java.ast.IType;
import com.bea.languages.java.ast.ITypeParameter;
import com.bea.languages.java.ast.IVariableInitializer;
import com.bea.languages.java.ast.IWhileStatement;
import com.bea.wlw.lang.JavaConstants;
import com.bea.wlw.lang.JavaDocConstants;
import com.bea.wlw.lang.StructureCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javelin.Javelin;
import javelin.java.ast.AnnotationInstance;
import javelin.java.ast.AnnotationMemberValuePair;
import javelin.java.ast.Block;
import javelin.java.ast.ClassBodyDeclaration;
import javelin.java.ast.ClassDeclaration;
import javelin.java.ast.ClassOrInterfaceType;
import javelin.java.ast.CompilationUnit;
import javelin.java.ast.DoStatement;
import javelin.java.ast.EnumConstant;
import javelin.java.ast.Expression;
import javelin.java.ast.FieldDeclaration;
import javelin.java.ast.FormalParameter;
import javelin.java.ast.ImportDeclaration;
import javelin.java.ast.InitializerBlock;
import javelin.java.ast.JavaDocComment;
import javelin.java.ast.JavaParser;
import javelin.java.ast.Literal;
import javelin.java.ast.MemberValueArrayInitializer;
import javelin.java.ast.MergeArrayType;
import javelin.java.ast.MethodDeclaration;
import javelin.java.ast.Modifiers;
import javelin.java.ast.NameNode;
import javelin.java.ast.Type;
import javelin.java.ast.TypeParameter;
import javelin.java.javadoc.JavaDocStructureHelper;

/**
 * Each instance is bound to one AST given at construction. Structure nodes it builds keep their
 * source AST node as cookie, and every later edit, range or value query casts that cookie back to
 * the AST interface implied by the node's structure code or node type.
 */
public class JavaStructureHelper extends StructureHelper {
  /**
   * Stored as EXPRESSION_TYPE for any expression that is not a literal. createExpressionNode and
   * replaceValue compare against it to emit the VALUE text verbatim instead of treating it as a
   * literal that needs quotes.
   */
  private static String EXPR_MARKER = "EXPRESSION";
  /**
   * Placeholder stored in a type property when the AST has no type node, and returned by
   * translateTypeCode for literal codes it has no name for.
   */
  private static String UNKNOWN = "unknown";
  /**
   * Node type reported by every TextNode; createArgument checks for it to know it can rewrite the
   * node's text in place instead of wrapping it in a member value pair.
   */
  public static int TEXT_NODE = -99;

  /**
   * Source of every token offset used by the edit and range methods, and of the language whose
   * parser turns type and type parameter strings back into AST nodes.
   */
  private final IAst _ast;
  /**
   * Shared result for edits that change nothing: offset 0, empty text, zero deletion length.
   */
  private static final EditInfo NO_OP = new EditInfo(0, "", 0);

  /**
   * Package-private, so instances are created inside this package for one parsed AST.
   */
  JavaStructureHelper(IAst ast) {
    _ast = ast;
  }

  /**
   * The AST root is cast to ICompilationUnit, so this helper expects a whole Java unit at the
   * root. One printer is created for the whole build and passed down to every method that formats
   * a type.
   */
  @Override
  public IStructureNode createStructure(IStructureBuilder builder) {
    return buildCompilationUnit((ICompilationUnit) _ast.getRoot(), builder,
        new JavaAstPrinter());
  }

  /**
   * Children are added in source-group order: the package, then imports, then top-level types,
   * each group in AST list order.
   */
  private IStructureNode buildCompilationUnit(ICompilationUnit unit,
      IStructureBuilder builder, JavaAstPrinter formatter) {
    IStructureNode node = builder.createNode(JavaConstants.UNIT, unit);

    // A package node is added only when the unit declares a package.
    if (unit.getPackage() != null) {
      builder.addChild(node, buildPackage(unit.getPackage(), builder));
    }

    List imports = unit.getImports();

    if (imports != null) {
      int size = imports.size();

      for (int i = 0; i < size; i++) {
        IImportDeclaration imp = (IImportDeclaration) imports.get(i);

        // Synthetic imports and imports without a name get no structure node, so a structure
        // import's position can differ from its position in the AST import list.
        if (!imp.isSynthetic()  && imp.getName() != null) {
          builder.addChild(node, buildImports(imp, builder));
        }
      }
    }

    List classes = unit.getClasses();

    if (classes != null) {
      int size = classes.size();

      for (int i = 0; i < size; i++) {
        IClassDeclaration decl = (IClassDeclaration)classes.get(i);

        // Top-level types are built with inInterface false, so a type without modifiers gets
        // package access and is not static.
        builder.addChild(node, buildClassDeclaration(decl, builder, false, formatter));
      }
    }

    return node;
  }

  /**
   * NAME holds the dotted package name as the name node prints it; getSourceValue reads it back
   * the same way so the two can be compared.
   */
  private IStructureNode buildPackage(IName pkg, IStructureBuilder builder) {
    IStructureNode n = builder.createNode(JavaConstants.PACKAGE, pkg);
    builder.setProperty(n, JavaConstants.NAME, pkg.toString());
    return n;
  }

  /**
   * ONDEMAND holds isMultiple; createImportDeclaration reads it back into the same flag of a
   * rebuilt import, and replaceProperty can only switch it on.
   */
  private IStructureNode buildImports(IImportDeclaration imp,
      IStructureBuilder builder) {
    IStructureNode n = builder.createNode(JavaConstants.IMPORT, imp);
    String imported;

    // buildCompilationUnit already skips nameless imports, so this branch only matters for other
    // callers; the name becomes an empty string instead of null.
    if (imp.getName() == null) {
      imported = "";
    } else {
      imported = imp.getName().toString();
    }

    builder.setProperty(n, JavaConstants.NAME, imported);
    builder.setProperty(n, JavaConstants.ONDEMAND, new Boolean(imp.isMultiple()));

    return n;
  }

  /**
   * inInterface says whether the enclosing type is an interface. It only shapes the synthesized
   * defaults used when the declaration has no modifiers node; declared modifiers are copied as
   * they are.
   */
  private IStructureNode buildClassDeclaration(IClassDeclaration decl,
      IStructureBuilder builder, boolean inInterface, JavaAstPrinter formatter) {
    IStructureNode node;

    // Annotation types are checked before enums, and both before ordinary types. Interfaces share
    // the CLASS code with classes and are told apart by the ISINTERFACE property set below.
    if (decl.isAnnotation()) {
      node = builder.createNode(JavaConstants.ANNOTATION, decl);
    } else if (decl.isEnum()) {
      node = builder.createNode(JavaConstants.ENUM_CLASS, decl);
    } else {
      node = builder.createNode(JavaConstants.CLASS, decl);
    }

    // Named declarations are never anonymous; buildClassInstanceExpr sets TRUE for anonymous
    // bodies, and createAstNode refuses to rebuild those.
    builder.setProperty(node, JavaConstants.ISANONYMOUS, Boolean.FALSE);
    // TYPE_PARAMETER is always set, to an empty array when the declaration has no type parameters.
    addTypeParameter(builder, decl.getTypeParameters(), node);

    String name = decl.getName();

    if (name == null) {
      name = "";
    }

    builder.setProperty(node, JavaConstants.NAME, name.toString());
    builder.setProperty(node, JavaConstants.ISINTERFACE, new Boolean(decl.isInterface()));

    // SUPERTYPE is set only when an extends clause exists, as formatted text from the shared
    // printer read right after formatting.
    if (decl.getSuperClassType() != null) {
      formatter.formatType(decl.getSuperClassType());
      builder.setProperty(node, JavaConstants.SUPERTYPE,
          formatter.getOutput(true));
    }

    List interfaces = decl.getInterfaceTypes();

    // convertToTypeNames returns null for an empty list, so INTERTYPES may be set to null rather
    // than to an empty array.
    if (interfaces != null) {
      String[] names = convertToTypeNames(interfaces, formatter);
      builder.setProperty(node, JavaConstants.INTERTYPES, names);
    }

    // Without a modifiers node, defaults are synthesized: a nested interface is always static, and
    // public inside an interface or package elsewhere; a class is public static inside an
    // interface, package and not static elsewhere.
    if (decl.getModifiers() == null) {
      if (decl.isInterface()) {
        addDefaultInterfaceModifiers(node, builder, inInterface);
      } else {
        addDefaultClassModifiers(node, builder, inInterface);
      }
    } else {
      addModifiers(node, decl.getModifiers(), builder);
    }

    // A Javadoc child is added only when the comment was parsed into a nested AST;
    // JavaDocStructureHelper builds that subtree with the same builder, so it becomes the class
    // node's first child after none other.
    if (decl.hasJavaDocComment() && decl.getJavaDocComment().getNestedAst() != null) {
      builder.addChild(node,
          new JavaDocStructureHelper(((JavaDocComment) decl.getJavaDocComment())).createStructure(builder));
    }

    List annotations = decl.getAnnotations();
    // Annotations follow the Javadoc child and come before enum constants and members, so the
    // child order is Javadoc, annotations, constants, body.
    buildAnnotations(annotations, node, builder, formatter);

    // getEnumConstants is read without a null check, so it must return a list, empty for
    // declarations that are not enums.
    List constants = decl.getEnumConstants();

    for (int i = 0; i < constants.size(); i++) {
      builder.addChild(node, buildEnumConstant((IEnumConstant) constants.get(i), builder, formatter));
    }

    List bodyDecls = decl.getBodyDeclarations();

    if (bodyDecls != null) {
      int size = bodyDecls.size();

      for (int i = 0; i < size; i++) {
        IClassBodyDeclaration bodyDecl = (IClassBodyDeclaration) bodyDecls.get(i);
        // Members of an interface are built with inInterface true so their defaults follow
        // interface rules. A null result is a member kind with no structure node, such as an
        // initializer block, and is skipped.
        IStructureNode child = buildClassBodyDeclaration(bodyDecl, builder, node,
                                        decl.isInterface(), formatter);

        if (child != null) {
          builder.addChild(node, child);
        }
      }
    }

    return node;
  }

  /**
   * Constructor arguments become EXPRESSION children with isAttribute true, so createAstNode later
   * passes them through createArgument; a constant's class body members follow the arguments.
   */
  private IStructureNode buildEnumConstant(IEnumConstant enumConst,
      IStructureBuilder builder, JavaAstPrinter formatter) {
    IStructureNode node = builder.createNode(JavaConstants.ENUM_MEMBER, enumConst);
    String name;

    if (enumConst.getName() == null) {
      name = "";
    } else {
      name = enumConst.getName().toString();
    }

    builder.setProperty(node, JavaConstants.NAME, name);

    List args = enumConst.getArguments();
    int size = args.size();

    for (int i = 0; i < size; i++) {
      IExpression arg = (IExpression) args.get(i);
      // Each argument is its own cookie; isAttribute true sets IS_ARGUMENT, which addChild and
      // removeChild use to apply argument comma handling.
      IStructureNode exprNode = buildExpression(arg, arg, true, false, builder);
      builder.addChild(node, exprNode);
    }

    if (enumConst.hasBody()) {
      List bodyDecls = enumConst.getBodyDeclarations();
      int size1 = bodyDecls.size();

      for (int i = 0; i < size1; i++) {
        IClassBodyDeclaration bodyDecl = (IClassBodyDeclaration) bodyDecls.get(i);
        // Members of a constant body are built as class members (inInterface false), with the
        // constant node as parent for anonymous classes found in fields.
        IStructureNode child = buildClassBodyDeclaration(bodyDecl, builder, node, false, formatter);

        if (child != null) {
          builder.addChild(node, child);
        }
      }
    }

    return node;
  }

  /**
   * Searches the whole subtree. Each anonymous class found is added to parent; its members (node
   * types 8, 10, 11 and 14) are not searched again, since they collect the classes nested in them.
   */
  private void locateClassInstanceExpr(IStructureNode parent, IAstNode node,
      IStructureBuilder builder, JavaAstPrinter formatter) {
    // anonymous becomes true only when the node was a creation expression with a body that
    // produced a structure node.
    boolean anonymous = false;
    // Type 46 nodes are those this code casts to IClassInstanceCreationExpression; one without a
    // body yields null and is then searched through like any other node.
    if (node.getNodeType() == 46) {
      IStructureNode exprNode = buildClassInstanceExpr((IClassInstanceCreationExpression) node,
                                                       builder, formatter);

      if (exprNode != null) {
        builder.addChild(parent, exprNode);
        anonymous = true;
      }
    } else if (node.isLeaf()) {
      return;
    }

    List kids = node.getChildren();
    int size = kids.size();

    for (int i = 0; i < size; i++) {
      IAstNode kid = (IAstNode) kids.get(i);
      int type = kid.getNodeType();
      // Skipping member declarations under an anonymous class keeps each class nested in them from
      // being added twice, since building those members already searched them; constructor
      // arguments of the creation are still searched, so an anonymous class passed as an argument
      // joins the same parent.
      if (!anonymous || (type != 8 && type != 10 && type != 11 && type != 14))
        locateClassInstanceExpr(parent, kid, builder, formatter);
    }
  }

  /**
   * Returns null for a creation without a body, which is how locateClassInstanceExpr tells plain
   * instantiations from anonymous classes.
   */
  private IStructureNode buildClassInstanceExpr(IClassInstanceCreationExpression decl,
      IStructureBuilder builder, JavaAstPrinter formatter) {
    if (!decl.hasBody()) {
      return null;
    }

    // The creation expression itself is the cookie, so getSourceValue, getRangeInSource and
    // replaceProperty recognize anonymous classes by a cookie node type other than 8 while the
    // structure code is still CLASS.
    IStructureNode n = builder.createNode(JavaConstants.CLASS, decl);
    builder.setProperty(n, JavaConstants.ISANONYMOUS, Boolean.TRUE);
    builder.setProperty(n, JavaConstants.ISINTERFACE, Boolean.FALSE);

    String type;

    if (decl.getType() == null) {
      type = UNKNOWN;
    } else {
      formatter.formatType(decl.getType());
      type = formatter.getOutput(true);
    }

    // SUPERTYPE holds the instantiated type; NAME and INTERTYPES are not set for anonymous
    // classes.
    builder.setProperty(n, JavaConstants.SUPERTYPE, type);
    // Anonymous classes get fixed modifiers, private and final with no other flag, which matches
    // what getSourceValue reports for any non-type-8 cookie.
    addAnonyInnerClassModifiers(n, builder);

    List bodyDecls = decl.getBodyDeclarations();
    int size = bodyDecls.size();

    for (int i = 0; i < size; i++) {
      IClassBodyDeclaration body = (IClassBodyDeclaration) bodyDecls.get(i);
      // Members are built with n as parent, so anonymous classes found in their field initializers
      // nest under this anonymous class node.
      IStructureNode child = buildClassBodyDeclaration(body, builder, n, false, formatter);

      if (child != null) {
        builder.addChild(n, child);
      }
    }

    return n;
  }

  /**
   * Returns null, not an empty array, for an empty list; callers store that null directly as the
   * property. Each type is formatted through the shared printer and its output read at once, so
   * names keep source order.
   */
  private String[] convertToTypeNames(List types, JavaAstPrinter formatter) {
    if (types.isEmpty()) {
      return null;
    } else {
      ArrayList result = new ArrayList(types.size());
      int size = types.size();

      for (int i = 0; i < size; i++) {
        IClassOrInterfaceType type = (IClassOrInterfaceType) types.get(i);
        formatter.formatClassOrInterfaceType(type);
        result.add(formatter.getOutput(true));
      }

      return (String[]) result.toArray(new String[types.size()]);
    }
  }

  /**
   * Dispatches on node type: 8 to a nested type, 10 to a field, 11 and 14 to a method or
   * constructor; any other member kind, including initializer blocks (type 13), yields null.
   */
  private IStructureNode buildClassBodyDeclaration(IClassBodyDeclaration decl,
      IStructureBuilder builder, IStructureNode parent, boolean inInterface,
      JavaAstPrinter formatter) {
    IStructureNode node;

    switch (decl.getNodeType()) {
      case 8:
        // Returns at once because buildClassDeclaration already attaches the nested type's
        // annotations; going through the code below would add them a second time.
        return buildClassDeclaration((IClassDeclaration) decl, builder,
            inInterface, formatter);

      case 10:
        node = buildFieldDeclaration((IFieldDeclaration) decl, builder, parent,
            inInterface, formatter);
        break;

      case 11:
      case 14:
        node = buildMethodDeclaration((IMethodDeclaration) decl, builder, inInterface, formatter);
        break;

      default:
        node = null;
        break;
    }

    if (node != null) {
      // Annotation children are appended after the children the member builder added, such as its
      // Javadoc, parameters and default value.
      List annotations = decl.getAnnotations();
      buildAnnotations(annotations, node, builder, formatter);
    }

    return node;
  }

  /**
   * parent is the enclosing type's node, not this field's node, so anonymous classes in the
   * initializer become siblings of the field rather than its children.
   */
  private IStructureNode buildFieldDeclaration(IFieldDeclaration decl,
      IStructureBuilder builder, IStructureNode parent, boolean inInterface,
      JavaAstPrinter formatter) {
    IStructureNode n = builder.createNode(JavaConstants.FIELD, decl);
    builder.setProperty(n, JavaConstants.NAME, decl.getName());

    String type;

    if (decl.getType() == null) {
      type = UNKNOWN;
    } else {
      formatter.formatType(decl.getType());
      type = formatter.getOutput(true);
    }

    builder.setProperty(n, JavaConstants.TYPE, type);

    if (decl.getModifiers() == null) {
      // Fields in an interface default to public static final; other fields to package access with
      // every flag false.
      addDefaultFieldModifiers(n, builder, inInterface);
    } else {
      addModifiers(n, decl.getModifiers(), builder);
    }

    if (decl.hasJavaDocComment() && decl.getJavaDocComment().getNestedAst() != null) {
      JavaDocComment javaDocComment =  ((JavaDocComment) decl.getJavaDocComment());
      builder.addChild(n,
          new JavaDocStructureHelper(javaDocComment).createStructure(builder));
    }

    locateClassInstanceExpr(parent, decl, builder, formatter);
    return n;
  }

  /**
   * Each parameter's printed form is stored; createTypeParameter parses these strings back when
   * rebuilding. An empty list yields an empty array, never null.
   */
  private void addTypeParameter(IStructureBuilder builder,
      List<? extends ITypeParameter> typeParams, IStructureNode node) {
    String[] typeParamNames = new String[typeParams.size()];
    int size = typeParams.size();

    for (int i = 0; i < size; i++) {
      ITypeParameter param = typeParams.get(i);

      typeParamNames[i] = param.toString();
    }

    builder.setProperty(node, JavaConstants.TYPE_PARAMETER, typeParamNames);
  }

  /**
   * A constructor node gets no TYPE property, matching createMethodDeclaration, which reads TYPE
   * only when isMethod is true.
   */
  private IStructureNode buildMethodDeclaration(IMethodDeclaration decl,
      IStructureBuilder builder, boolean inInterface, JavaAstPrinter formatter) {
    IStructureNode n;

    if (decl.isMethod()) {
      n = builder.createNode(JavaConstants.METHOD, decl);
    } else {
      n = builder.createNode(JavaConstants.CONSTRUCTOR, decl);
    }

    String name;

    if (decl.getName() == null) {
      name = "";
    } else {
      name = decl.getName().toString();
    }

    builder.setProperty(n, JavaConstants.NAME, name);
    addTypeParameter(builder, decl.getTypeParameters(), n);

    if (decl.isMethod()) {
      String type;

      if (decl.getReturnType() == null) {
        type = UNKNOWN;
      } else {
        formatter.formatType(decl.getReturnType());
        type = formatter.getOutput(true);
      }

      builder.setProperty(n, JavaConstants.TYPE, type);
    }

    if (decl.getModifiers() == null) {
      // Methods in an interface default to public and abstract; elsewhere to package access with
      // no flags.
      addDefaultMethodModidifers(n, builder, inInterface);
    } else {
      addModifiers(n, decl.getModifiers(), builder);
    }

    List throwList = decl.getThrowList();
    // THROWS is null when there is no throws clause, since convertToTypeNames returns null for an
    // empty list; parseTypes turns that null back into a null list.
    String[] throwTypeNames = convertToTypeNames(throwList, formatter);
    builder.setProperty(n, JavaConstants.THROWS, throwTypeNames);

    if (decl.hasJavaDocComment() && decl.getJavaDocComment().getNestedAst() != null) {
      JavaDocComment javaDocComment =  ((JavaDocComment) decl.getJavaDocComment());

      builder.addChild(n,
          new JavaDocStructureHelper(javaDocComment).createStructure(builder));
    }

    List params = decl.getParameters();
    int size = params.size();

    for (int i = 0; i < size; i++) {
      IFormalParameter param = (IFormalParameter) params.get(i);
      builder.addChild(n, buildFormalParameter(param, builder, formatter));
    }

    IAnnotationMemberValue defaultVal = decl.getDefaultValue();

    // A default value is built with isAttribute false and isDefault true, and
    // createMethodDeclaration uses IS_DEFAULT to tell it apart from the method's annotations.
    if (defaultVal != null) {
      IStructureNode defaultNode = buildMemberValue(defaultVal, defaultVal,
                                                    false, true, builder, formatter);
      builder.addChild(n, defaultNode);
    }

    // Unlike fields, anonymous classes found in a method or constructor are added under the method
    // node itself.
    locateClassInstanceExpr(n, decl, builder, formatter);
    return n;
  }

  /**
   * Unlike the member builders, no default modifiers are synthesized: modifier properties are set
   * only when the parameter declares modifiers.
   */
  private IStructureNode buildFormalParameter(IFormalParameter decl,
      IStructureBuilder builder, JavaAstPrinter formatter) {
    IStructureNode n = builder.createNode(JavaConstants.PARAM, decl);
    String name = decl.getName();

    if (name == null) {
      name = "";
    }

    builder.setProperty(n, JavaConstants.NAME, name);

    String type;

    if (decl.getParamType() == null) {
      type = UNKNOWN;
    } else {
      formatter.formatType(decl.getParamType());
      type = formatter.getOutput(true);
    }

    builder.setProperty(n, JavaConstants.TYPE, type);

    IModifiers mod = decl.getModifiers();

    // A parameter without a modifiers node leaves ACCESS and the flags unset here, and
    // parseModifiers then treats each as false or package.
    if (mod != null) {
      addModifiers(n, mod, builder);
    }

    return n;
  }

  /**
   * Every annotation is its own cookie and is built with IS_ARGUMENT and IS_DEFAULT false, marking
   * it as a declaration annotation rather than a member value.
   */
  private void buildAnnotations(List annotations, IStructureNode node,
      IStructureBuilder builder, JavaAstPrinter formatter) {
    int size = annotations.size();

    for (int i = 0; i < size; i++) {
      IAnnotationInstance instance = (IAnnotationInstance) annotations.get(i);
      builder.addChild(node, buildAnnotationInstance(instance,
          instance, false, false, builder, formatter));
    }
  }

  /**
   * Checks private, then protected, then public; with none set the access is "package", the same
   * string that parseModifiers and updateModifiers accept as meaning no access bit.
   */
  private void addAccess(IStructureNode node, IModifiers mod,
      IStructureBuilder builder) {
    if (mod.isPrivate()) {
      builder.setProperty(node, JavaConstants.ACCESS, "private");
    } else if (mod.isProtected()) {
      builder.setProperty(node, JavaConstants.ACCESS, "protected");
    } else if (mod.isPublic()) {
      builder.setProperty(node, JavaConstants.ACCESS, "public");
    } else {
      builder.setProperty(node, JavaConstants.ACCESS, "package");
    }
  }

  /**
   * Fixed set for anonymous classes: private access, final true, static and abstract false, the
   * rest false through addModifiers.
   */
  private void addAnonyInnerClassModifiers(IStructureNode node,
      IStructureBuilder builder) {
    builder.setProperty(node, JavaConstants.ACCESS, "private");
    addModifiers(node, builder, false, false, true);
  }

  /**
   * Member interfaces are always reported static and never abstract or final; access is public
   * inside an interface and package elsewhere.
   */
  private void addDefaultInterfaceModifiers(IStructureNode node,
      IStructureBuilder builder, boolean inInterface) {
    addModifiers(node, builder, true, false, false);

    if (inInterface) {
      builder.setProperty(node, JavaConstants.ACCESS, "public");
    } else {
      builder.setProperty(node, JavaConstants.ACCESS, "package");
    }
  }

  /**
   * Example: a field declared with no modifiers inside an interface reports ACCESS public, STATIC
   * and FINAL TRUE; the same field in a class reports package access and all flags FALSE.
   */
  private void addDefaultFieldModifiers(IStructureNode node,
      IStructureBuilder builder, boolean inInterface) {
    boolean isStatic;
    boolean isAbstract = false;
    boolean isFinal;

    if (inInterface) {
      builder.setProperty(node, JavaConstants.ACCESS, "public");
      isStatic = true;
      isFinal = true;
    } else {
      builder.setProperty(node, JavaConstants.ACCESS, "package");
      isStatic = false;
      isFinal = false;
    }

    addModifiers(node, builder, isStatic, isAbstract, isFinal);
  }

  /**
   * Only the abstract flag depends on the context: true in an interface, false elsewhere; static
   * and final are always false.
   */
  private void addDefaultMethodModidifers(IStructureNode node,
      IStructureBuilder builder, boolean inInterface) {
    boolean isStatic = false;
    boolean isAbstract;
    boolean isFinal = false;

    if (inInterface) {
      builder.setProperty(node, JavaConstants.ACCESS, "public");
      isAbstract = true;
    } else {
      builder.setProperty(node, JavaConstants.ACCESS, "package");
      isAbstract = false;
    }

    addModifiers(node, builder, isStatic, isAbstract, isFinal);
  }

  /**
   * Nested classes in an interface are reported public and static; elsewhere package access and
   * not static. Abstract and final are never set by default.
   */
  private void addDefaultClassModifiers(IStructureNode node,
      IStructureBuilder builder, boolean inInterface) {
    boolean isStatic;
    boolean isAbstract = false;
    boolean isFinal = false;

    if (inInterface) {
      builder.setProperty(node, JavaConstants.ACCESS, "public");
      isStatic = true;
    } else {
      builder.setProperty(node, JavaConstants.ACCESS, "package");
      isStatic = false;
    }

    addModifiers(node, builder, isStatic, isAbstract, isFinal);
  }

  private void addDefaultModifiers(IStructureNode node,
      IStructureBuilder builder, boolean inInterface, boolean isField) {
    boolean isStatic = false;
    boolean isAbstract = false;
    boolean isFinal = false;
    boolean isPublic = inInterface;
    boolean isPackage = !inInterface;

    if (inInterface) {
      isStatic = isField;
      isAbstract = !isField;
      isFinal = isField;
    } else {
      isStatic = false;
      isAbstract = false;
      isFinal = false;
    }

    addModifiers(node, builder, isStatic, isAbstract, isFinal);
  }

  /**
   * Sets ACCESS and all eight flag properties, so every property that parseModifiers reads later
   * has a value. mods must be non-null; every caller checks before calling.
   */
  private void addModifiers(IStructureNode node, IModifiers mods,
      IStructureBuilder builder) {
    assert (mods != null);
    addAccess(node, mods, builder);
    builder.setProperty(node, JavaConstants.STATIC, new Boolean(mods.isStatic()));
    builder.setProperty(node, JavaConstants.ABSTRACT,
        new Boolean(mods.isAbstract()));
    builder.setProperty(node, JavaConstants.FINAL, new Boolean(mods.isFinal()));
    builder.setProperty(node, JavaConstants.NATIVE, new Boolean(mods.isNative()));
    builder.setProperty(node, JavaConstants.SYNCHRONIZED,
        new Boolean(mods.isSynchronized()));
    builder.setProperty(node, JavaConstants.TRANSIENT,
        new Boolean(mods.isTransient()));
    builder.setProperty(node, JavaConstants.VOLATILE,
        new Boolean(mods.isVolatile()));
    builder.setProperty(node, JavaConstants.STRICTFP,
        new Boolean(mods.isStrictFP()));
  }

  /**
   * Synthesized defaults: only static, abstract and final vary, native, synchronized, transient,
   * volatile and strictfp are always FALSE, and ACCESS is left to the caller.
   */
  private void addModifiers(IStructureNode node, IStructureBuilder builder,
      boolean isStatic, boolean isAbstract, boolean isFinal) {
    builder.setProperty(node, JavaConstants.STATIC,
        isStatic ? Boolean.TRUE : Boolean.FALSE);
    builder.setProperty(node, JavaConstants.ABSTRACT,
        isAbstract ? Boolean.TRUE : Boolean.FALSE);
    builder.setProperty(node, JavaConstants.FINAL,
        isFinal ? Boolean.TRUE : Boolean.FALSE);
    builder.setProperty(node, JavaConstants.NATIVE, Boolean.FALSE);
    builder.setProperty(node, JavaConstants.SYNCHRONIZED, Boolean.FALSE);
    builder.setProperty(node, JavaConstants.TRANSIENT, Boolean.FALSE);
    builder.setProperty(node, JavaConstants.VOLATILE, Boolean.FALSE);
    builder.setProperty(node, JavaConstants.STRICTFP, Boolean.FALSE);
  }

  /**
   * cookie can differ from instance: for a member value pair it is the pair, and getSourceValue,
   * getRangeInSource and replaceProperty then reach the annotation through the pair's
   * getMemberValue (cookie type 104).
   */
  private IStructureNode buildAnnotationInstance(IAnnotationInstance instance,
      IAstNode cookie, boolean isAttribute, boolean isDefault,
      IStructureBuilder builder, JavaAstPrinter formatter) {
    IStructureNode node = builder.createNode(JavaConstants.ANNOTATION_INSTANCE, cookie);
    String type;

    if (instance.getType() == null) {
      type = UNKNOWN;
    } else {
      formatter.formatClassOrInterfaceType(instance.getType());
      type = formatter.getOutput(true);
    }

    builder.setProperty(node, JavaConstants.TYPE, type);

    List pairs = instance.getMemberValuePairs();
    int size = pairs.size();

    for (int i = 0; i < size; i++) {
      IAnnotationMemberValuePair pair = (IAnnotationMemberValuePair) pairs.get(i);

      // buildMemberValuePair returns null for a pair with no value, and such pairs get no child.
      IStructureNode pairNode = buildMemberValuePair(pair, builder, formatter);

      if (pairNode != null) {
        builder.addChild(node, pairNode);
      }
    }

    builder.setProperty(node, JavaConstants.IS_ARGUMENT,
        isAttribute ? Boolean.TRUE : Boolean.FALSE);
    builder.setProperty(node, JavaConstants.IS_DEFAULT,
        isDefault ? Boolean.TRUE : Boolean.FALSE);

    return node;
  }

  /**
   * The structure node describes the value but is keyed on the pair, with isAttribute true; the
   * pair's name becomes NAME on that same node. Example: for x = 1 inside an annotation, the child
   * is an EXPRESSION node with VALUE from the literal and NAME "x".
   */
  private IStructureNode buildMemberValuePair(IAnnotationMemberValuePair pair,
      IStructureBuilder builder, JavaAstPrinter formatter) {
    IAnnotationMemberValue value = pair.getMemberValue();
    if (value == null) {
      return null;
    }
    IStructureNode valueNode = buildMemberValue(value, pair, true, false, builder, formatter);
    if (pair.getName() != null) {
      builder.setProperty(valueNode, JavaConstants.NAME, pair.getName().toString());
    }
    return valueNode;
  }

  /**
   * Each element is its own cookie and inherits the array's isAttribute and isDefault flags, so
   * elements of an array default value are also marked IS_DEFAULT.
   */
  private IStructureNode buildMemberValueArrayInit(
      IMemberValueArrayInitializer init, IAstNode cookie, boolean isAttribute,
      boolean isDefault, IStructureBuilder builder, JavaAstPrinter formatter) {
    IStructureNode node = builder.createNode(JavaConstants.ANNOTATION_ARRAY_MEMBER_VALUE, cookie);
    List values = init.getMemberValues();
    int size = values.size();

    for (int i = 0; i < size; i++) {
      IAnnotationMemberValue value = (IAnnotationMemberValue) values.get(i);
      IStructureNode subNode = buildMemberValue(value, value, isAttribute, isDefault, builder, formatter);
      builder.addChild(node, subNode);
    }

    builder.setProperty(node, JavaConstants.IS_ARGUMENT,
        isAttribute ? Boolean.TRUE : Boolean.FALSE);
    builder.setProperty(node, JavaConstants.IS_DEFAULT,
        isDefault ? Boolean.TRUE : Boolean.FALSE);
    return node;
  }

  /**
   * Chooses by the value's shape: nested annotation, array initializer, else expression. All three
   * set IS_ARGUMENT and IS_DEFAULT from the flags passed in.
   */
  private IStructureNode buildMemberValue(IAnnotationMemberValue memberValue,
      IAstNode cookie, boolean isAttribute, boolean isDefault,
      IStructureBuilder builder, JavaAstPrinter formatter) {
    IStructureNode node;

    if (memberValue.isAnnotationInstance()) {
      node = buildAnnotationInstance((IAnnotationInstance) memberValue, cookie,
          isAttribute, isDefault, builder, formatter);
    } else if (memberValue.isArray()) {
      node = buildMemberValueArrayInit((IMemberValueArrayInitializer) memberValue,
          cookie,
          isAttribute,
          isDefault,
          builder,
          formatter);
    } else {
      node = buildExpression((IExpression) memberValue, cookie, isAttribute,
          isDefault, builder);
    }

    return node;
  }

  /**
   * Only literal codes 2 and 11 are unquoted, with ' and " respectively, matching the quotes
   * createExpressionNode and replaceValue add back; all other codes return the text unchanged.
   * Each end is stripped on its own, so for code 11 the text "ab" with both quotes and the text
   * "ab with only the opening quote both give ab.
   */
  private String unquoteString(int literalType, String string) {
    if (string == null) {
      return null;
    }

    char quote;

    switch (literalType) {
      case 2:
        quote = '\'';
        break;

      case 11:
        quote = '"';
        break;

      default:
        return string;
    }

    int length = string.length();

    if (length == 0) {
      return "";
    }

    // A lone quote character counts as an empty value; any other single character is returned
    // unchanged.
    if (length == 1) {
      char c = string.charAt(0);

      return (c == quote) ? "" : string;
    }

    // Example: for code 2 the three characters 'x' give startIndex 1 and endIndex 2, so substring
    // returns x.
    int startIndex = (string.charAt(0) == quote) ? 1 : 0;
    int endIndex = (string.charAt(length - 1) == quote) ? (length - 1) : length;

    return string.substring(startIndex, endIndex);
  }

  /**
   * Literals (node type 0, cast to ILiteral) keep their unquoted value and a type name from
   * translateTypeCode; any other expression stores its printed text with EXPR_MARKER, which
   * createExpressionNode turns back into a TextNode.
   */
  private IStructureNode buildExpression(IExpression expr, IAstNode cookie,
      boolean isAttribute, boolean isDefault, IStructureBuilder builder) {
    IStructureNode node = builder.createNode(JavaConstants.EXPRESSION, cookie);

    if (expr.getNodeType() == 0) {
      ILiteral literal = (ILiteral) expr;
      String val = unquoteString(literal.getTypeCode(), literal.getValue());
      builder.setProperty(node, JavaConstants.VALUE, val);
      builder.setProperty(node, JavaConstants.EXPRESSION_TYPE,
          translateTypeCode(literal.getTypeCode()));
    } else {
      String val = (expr == null) ? "" : expr.toString();
      builder.setProperty(node, JavaConstants.VALUE, val);
      builder.setProperty(node, JavaConstants.EXPRESSION_TYPE,
          EXPR_MARKER);
    }

    builder.setProperty(node, JavaConstants.IS_ARGUMENT,
        isAttribute ? Boolean.TRUE : Boolean.FALSE);
    builder.setProperty(node, JavaConstants.IS_DEFAULT,
        isDefault ? Boolean.TRUE : Boolean.FALSE);
    return node;
  }

  /**
   * Partial inverse of parseLiteralType, which maps several names to one code (byte, short and
   * long to 4, double to 6), so a round trip can change the name: "long" parses to 4 and
   * translates back to "int". Codes with no case give UNKNOWN.
   */
  private String translateTypeCode(int typecode) {
    switch (typecode) {
      case 8:
        return "boolean";

      case 2:
        return "char";

      case 4:
        return "int";

      case 6:
        return "float";

      case 11:
        return "String";

      case 12:
        return "null";

      default:
        return UNKNOWN;
    }
  }

  /**
   * Central rebuild step: every create* method calls back here for its children, so a whole
   * structure subtree becomes an AST subtree. inInterface is forwarded only to methods, where it
   * decides whether the rebuilt method gets a body block.
   */
  private AstNode createAstNode(IAuthorNode node, boolean inInterface) {
    StructureCode nodeType = node.getTypeCode();
    AstNode astNode;

    if (nodeType == JavaConstants.UNIT) {
      astNode = createCompilationUnit(node);
    } else if (nodeType == JavaConstants.METHOD) {
      astNode = createMethodDeclaration(node, true, inInterface);
    } else if (nodeType == JavaConstants.CONSTRUCTOR) {
      // Constructors are never treated as interface members, so they always receive an empty body
      // block.
      astNode = createMethodDeclaration(node, false, false);
    } else if (nodeType == JavaConstants.FIELD) {
      astNode = createFieldDeclaration(node);
    } else if (nodeType == JavaConstants.PARAM) {
      astNode = createFormalParameter(node);
    } else if (nodeType == JavaConstants.PACKAGE) {
      astNode = createPackageName(node);
    } else if (nodeType == JavaConstants.IMPORT) {
      astNode = createImportDeclaration(node);
    } else if (nodeType == JavaConstants.CLASS) {
      // An anonymous class cannot be rebuilt from its properties, so it is rejected; a missing
      // ISANONYMOUS counts as a named type.
      Boolean isAnonymous = (Boolean)getPropertyValue(node, JavaConstants.ISANONYMOUS);
      if (isAnonymous != null && isAnonymous.booleanValue() == true) {
        throw new IllegalStateException("cannot build annonymous class declaration");
      }

      astNode = createClassDeclaration(node);
    } else if (nodeType == JavaConstants.ENUM_CLASS ||
        nodeType == JavaConstants.ANNOTATION) {
      astNode = createClassDeclaration(node);
    } else if (nodeType == JavaConstants.ENUM_MEMBER) {
      astNode = createEnumConstant(node);
    } else if (nodeType == JavaConstants.EXPRESSION) {
      astNode = createExpressionNode(node);
    } else if (nodeType == JavaConstants.ANNOTATION_INSTANCE) {
      astNode = createAnnotationInstance(node);
    } else if (nodeType == JavaConstants.ANNOTATION_ARRAY_MEMBER_VALUE) {
      astNode = createArrayMemberValue(node);
    } else {
      // unrecognizedStructureCode always throws; the null assignment only satisfies definite
      // assignment.
      unrecognizedStructureCode(nodeType);
      astNode = null;
    }

    // Arguments are wrapped after creation so the same builders serve standalone nodes and
    // argument values alike.
    if (astNode != null &&
        Boolean.TRUE.equals(getPropertyValue(node, JavaConstants.IS_ARGUMENT))) {
      return createArgument(node, astNode);
    }

    return astNode;
  }

  /**
   * Without a NAME the value is returned as it is, as for enum constant arguments, which carry no
   * name. A TextNode is rewritten in place to name = text; any other value is wrapped in an
   * AnnotationMemberValuePair. Example: NAME x on a TextNode holding a + b becomes the text x = a
   * + b.
   */
  private AstNode createArgument(IAuthorNode node, IAstNode astNode) {
    String name = (String) getPropertyValue(node, JavaConstants.NAME);
    if (name == null) {
      return (AstNode)astNode;
    }
    if (astNode.getNodeType() == TEXT_NODE) {
      TextNode textNode = (TextNode) astNode;
      textNode.setString(name + " = " + textNode.getText());
      return textNode;
    }
    return new AnnotationMemberValuePair(
        new NameNode(name), (IAnnotationMemberValue) astNode);
  }

  /**
   * Elements are rebuilt in order. They inherit IS_ARGUMENT from their array but carry no NAME, so
   * createArgument hands them back unchanged.
   */
  private AstNode createArrayMemberValue(IAuthorNode node) {
    List<AstNode> values = new ArrayList(node.getChildren().size());

    Iterator it = node.getChildren().iterator();

    while (it.hasNext()) {
      IAuthorNode subnode = (IAuthorNode)it.next();
      AstNode astNode = createAstNode(subnode, false);
      values.add(astNode);
    }

    return new MemberValueArrayInitializer(values);
  }

  /**
   * pairs stays null when there are no children, so the rebuilt AnnotationInstance receives null
   * rather than an empty list.
   */
  private AstNode createAnnotationInstance(IAuthorNode node) {
    String typeString = (String) getPropertyValue(node, JavaConstants.TYPE);

    if (typeString == null) {
      missingProperty(node.getTypeCode(), JavaConstants.TYPE);
    }

    List kids = node.getChildren();
    List<AstNode> pairs = null;

    if (kids != null && kids.isEmpty() == false) {
      pairs = new ArrayList<AstNode>(kids.size());
      Iterator it = kids.iterator();

      while (it.hasNext()) {
        IAuthorNode subNode = (IAuthorNode) it.next();
        IAstNode astNode = createAstNode(subNode, false);

        pairs.add((AstNode)astNode);
      }
    }

    // missingProperty throws, so typeString is non-null here; parseType never returns null and
    // falls back to a name node for text it cannot parse.
    Type type = parseType(typeString);

    // An annotation needs a class or interface type: a string that parses to any node type other
    // than 2 (the kind cast to ClassOrInterfaceType) throws.
    if (typeString != null && type.getNodeType() != 2) {
      invalidPropertyValue(node.getTypeCode(), JavaConstants.TYPE, typeString);
    }

    return new AnnotationInstance((ClassOrInterfaceType) type, pairs);
  }

  /**
   * Reverses buildExpression: EXPR_MARKER values become TextNodes printed as they are, and literal
   * values get their quotes restored from the literal type. Example: EXPRESSION_TYPE String and
   * VALUE ab give a Literal of code 11 whose text is ab inside double quotes.
   */
  private AstNode createExpressionNode(IAuthorNode node) {
    if (EXPR_MARKER.equals(getPropertyValue(node, JavaConstants.EXPRESSION_TYPE))) {
      String value = (String) getPropertyValue(node, JavaConstants.VALUE);

      if (value == null) {
        missingProperty(node.getTypeCode(), JavaConstants.VALUE);
      }

      return new TextNode(value == null ? "" : value);
    } else {
      String typeString = (String) getPropertyValue(node, JavaConstants.EXPRESSION_TYPE);

      if (typeString == null) {
        missingProperty(node.getTypeCode(), JavaConstants.EXPRESSION_TYPE);
      }

      String value = (String) getPropertyValue(node, JavaConstants.VALUE);

      if (value == null) {
        missingProperty(node.getTypeCode(), JavaConstants.VALUE);
      }

      // parseLiteralType throws for a type name it does not know, including the UNKNOWN text
      // translateTypeCode stores for literal codes it has no name for.
      int litType = parseLiteralType(typeString);

      if (litType == 11) {
        value = "\"" + value + "\"";
      } else if (litType == 2) {
        value = "'" + value + "'";
      }

      return new Literal(parseLiteralType(typeString), value);
    }
  }

  /**
   * Children are split two ways: EXPRESSION children, recognized by structure code, become
   * constructor arguments in order, and built nodes that are class body declarations become the
   * constant's body; any other child throws.
   */
  private EnumConstant createEnumConstant(IAuthorNode node) {
    String name = (String) getPropertyValue(node, JavaConstants.NAME);
    if (name == null) {
      missingProperty(node.getTypeCode(), JavaConstants.NAME);
    }
    NameNode nameNode = new NameNode(name);

    List<Expression> args = new ArrayList(4);
    List<ClassBodyDeclaration> bodyDecl = new ArrayList(4);

    Iterator it = node.getChildren().iterator();

    while (it.hasNext()) {
      IAuthorNode kid = (IAuthorNode) it.next();
      StructureCode subnodeType = kid.getTypeCode();
      IAstNode astNode = createAstNode(kid, false);

      if (subnodeType == JavaConstants.EXPRESSION) {
        args.add((Expression)astNode);
      } else if (astNode instanceof IClassBodyDeclaration) {
        bodyDecl.add((ClassBodyDeclaration)astNode);
      } else {
        invalidStructureCode(subnodeType, node.getTypeCode());
      }
    }

    return new EnumConstant(nameNode, args, bodyDecl);
  }

  /**
   * A rebuilt field takes its name, type, modifiers and annotations from the structure node; the
   * final constructor argument is null for every field built here.
   */
  private FieldDeclaration createFieldDeclaration(IAuthorNode node) {
    String name = (String) getPropertyValue(node, JavaConstants.NAME);
    if (name == null) {
      missingProperty(node.getTypeCode(), JavaConstants.NAME);
    }
    NameNode nameNode = new NameNode(name);

    String typeString = (String) getPropertyValue(node, JavaConstants.TYPE);
    if (typeString == null) {
      missingProperty(node.getTypeCode(), JavaConstants.TYPE);
    }
    Type type = parseType(typeString);

    Modifiers mod = parseModifiers(node);

    List annotations = new ArrayList(10);
    Iterator it = node.getChildren().iterator();

    while (it.hasNext()) {
      IAuthorNode subNode = (IAuthorNode)it.next();
      IAstNode astNode = createAstNode(subNode, false);

      // Only annotation instances (node type 105, cast to AnnotationInstance elsewhere) may be
      // children of a field; any other child throws through invalidStructureCode or createAstNode.
      if (astNode.getNodeType() == 105) {
        annotations.add(astNode);
      } else {
        invalidStructureCode(subNode.getTypeCode(), node.getTypeCode());
      }
    }

    return new FieldDeclaration(mod, nameNode, type, annotations, null);
  }

  /**
   * Folds the boolean properties into the bit set Modifiers(int) takes: static 8, abstract 0x10,
   * final 0x20, native 0x40, synchronized 0x80, transient 0x100, volatile 0x200, strictfp 0x400,
   * and access public 1, protected 2, private 4, package none. updateModifiers uses the same bits.
   * Missing properties count as false. Example: public static final gives 1 | 8 | 0x20 = 0x29.
   */
  private Modifiers parseModifiers(IAuthorNode node) {
    int modBits = 0;

    Boolean value = (Boolean) getPropertyValue(node, JavaConstants.STATIC);

    if (value != null && value.booleanValue() == true) {
      modBits = 8;
    }

    value = (Boolean) getPropertyValue(node, JavaConstants.ABSTRACT);

    if (value != null && value.booleanValue() == true) {
      modBits |= 0x10;
    }

    value = (Boolean) getPropertyValue(node, JavaConstants.FINAL);

    if (value != null && value.booleanValue() == true) {
      modBits |= 0x20;
    }

    value = (Boolean) getPropertyValue(node, JavaConstants.NATIVE);

    if (value != null && value.booleanValue() == true) {
      modBits |= 0x40;
    }

    value = (Boolean) getPropertyValue(node, JavaConstants.SYNCHRONIZED);

    if (value != null && value.booleanValue() == true) {
      modBits |= 0x80;
    }

    value = (Boolean) getPropertyValue(node, JavaConstants.TRANSIENT);

    if (value != null && value.booleanValue() == true) {
      modBits |= 0x100;
    }

    value = (Boolean) getPropertyValue(node, JavaConstants.VOLATILE);

    if (value != null && value.booleanValue() == true) {
      modBits |= 0x200;
    }

    value = (Boolean) getPropertyValue(node, JavaConstants.STRICTFP);

    if (value != null && value.booleanValue() == true) {
      modBits |= 0x400;
    }

    String access = (String) getPropertyValue(node, JavaConstants.ACCESS);

    if (access != null) {
      if (access.equals("public")) {
        modBits |= 1;
      } else if (access.equals("private")) {
        modBits |= 4;
      } else if (access.equals("protected")) {
        modBits |= 2;
      } else if (!access.equals("package")) {
        invalidPropertyValue(node.getTypeCode(), JavaConstants.ACCESS, access);
      }
    }

    return new Modifiers(modBits);
  }

  /**
   * Null or empty input gives null, not an empty list, mirroring convertToTypeNames returning null
   * when there are no types.
   */
  private List parseTypes(String[] typeStrings) {
    if ((typeStrings == null) || (typeStrings.length == 0)) {
      return null;
    }

    List types = new ArrayList(typeStrings.length);

    for (int i = 0; i < typeStrings.length; i++) {
      types.add(parseType(typeStrings[i]));
    }

    return types;
  }

  /**
   * Maps a type name to a literal code: byte, short, long and int share 4, float and double share
   * 6, and both "String" and "java.lang.String" give 11. Null and every other name throw
   * IllegalStateException.
   */
  private int parseLiteralType(String typeString) {
    if (typeString == null) {
      throw new IllegalStateException("unrecognized literal type: null");
    }

    if ((typeString.equals("int") || typeString.equals("byte") ||
            typeString.equals("long") || typeString.equals("short"))) {
      return 4;
    } else if (typeString.equals("float") || typeString.equals("double")) {
      return 6;
    } else if (typeString.equals("char")) {
      return 2;
    } else if (typeString.equals("boolean")) {
      return 8;
    } else if (typeString.equals("String") || typeString.equals("java.lang.String")) {
      return 11;
    } else if (typeString.equals("null")) {
      return 12;
    } else {
      throw new IllegalStateException("unrecognized literal type: " +
          typeString);
    }
  }

  /**
   * Never returns null: an empty string and text the parser reports errors on both become a
   * ClassOrInterfaceType whose name node holds the raw string.
   */
  private Type parseType(String typeString) {
    if ((typeString == null) || (typeString.length() == 0)) {
      return new ClassOrInterfaceType(new NameNode("", null));
    }

    // Each call runs a new JavaParser over just this string, using the Javelin of the language
    // that parsed _ast.
    IAst typeAst = new JavaParser((Javelin) _ast.getLanguage().getJavelin(), typeString).parseTypeName();

    if (typeAst.getDiagnosticList(true).hasSeverity(Diagnostic.Severity.ERROR)) {
      return new ClassOrInterfaceType(new NameNode(typeString, null));
    }

    return (Type) typeAst.getRoot();
  }

  /**
   * Forces a class or interface type: anything that parses to another type kind is wrapped as a
   * name holding the raw string.
   */
  private ClassOrInterfaceType parseReferenceType(String typeString) {
    Type type = parseType(typeString);

    if (type.getNodeType() != 2) {
      return new ClassOrInterfaceType(new NameNode(typeString, null));
    }

    return (ClassOrInterfaceType)type;
  }

  /**
   * Splits on dots and chains the parts so each new NameNode receives the previous one; the node
   * for the last part is returned. Example: a.b.c returns the node for c, whose chain leads back
   * through b to a, the order isImported walks with getNext. An empty string yields null, and an
   * empty part, as in a..b, .a or a., throws.
   */
  private static NameNode parseName(String name) {
    List nameParts = new ArrayList();
    int len = name.length();
    StringBuilder buffer = new StringBuilder(len);

    for (int i = 0; i < len; i++) {
      char c = name.charAt(i);

      if (c == '.') {
        int partLength = buffer.length();

        if (partLength == 0) {
          throw new IllegalStateException("mal-formed name: " + name);
        }

        nameParts.add(buffer.toString());
        buffer.delete(0, partLength);
        continue;
      }

      buffer.append(c);
    }

    // Checking len keeps an empty input from throwing; only a non-empty name whose final part is
    // empty reaches the exception.
    if (len > 0) {
      int partLength = buffer.length();

      if (partLength == 0) {
        throw new IllegalStateException("mal-formed name: " + name);
      }

      nameParts.add(buffer.toString());
    }

    NameNode node = null;
    int size = nameParts.size();

    for (int i = 0; i < size; i++) {
      String part = (String) nameParts.get(i);
      node = new NameNode(part, node);
    }

    return node;
  }

  /**
   * These helpers always throw IllegalStateException, so code after a call, such as a null
   * assignment or a use of a missing property, is never reached with bad input.
   */
  private void unrecognizedStructureCode(StructureCode code) {
    throw new IllegalStateException(
        "encountered unrecognized structure code [" + code + "].");
  }

  private void invalidStructureCode(StructureCode code, StructureCode context) {
    throw new IllegalStateException(
        "encountered invalid structure code [" + code + "] at " + context +
        " node.");
  }

  private void invalidPropertyValue(StructureCode context,
      StructureCode property, Object val) {
    throw new IllegalStateException(
        "invalid [" + property + "] value \"" + val + " at " + context +
        " node.");
  }

  private void missingProperty(StructureCode context, StructureCode property) {
    throw new IllegalStateException(
        "missing [" + property + "] property at " + context + " node.");
  }

  private void duplicateChildren(StructureCode context, StructureCode duplicate) {
    throw new IllegalStateException(
        "duplicate [" + duplicate + "] at " + context + " node.");
  }

  /**
   * Null or empty input gives an immutable empty list. Each string is parsed on its own and,
   * unlike parseType, any parse error throws instead of falling back.
   */
  private List<TypeParameter> createTypeParameter(String[] typeParams) {
    if (typeParams == null || typeParams.length == 0) {
      return Collections.emptyList();
    }

    List<TypeParameter> params = new ArrayList(typeParams.length);

    for (int i = 0; i < typeParams.length; i++) {
      final IAst paramAst = new JavaParser((Javelin) _ast.getLanguage().getJavelin(), typeParams[i]).parseTypeParameter();

      if (paramAst.getDiagnosticList(true).hasSeverity(Diagnostic.Severity.ERROR)) {
        throw new IllegalStateException("Illegal type parameter string: " +
            typeParams[i]);
      }

      params.add((TypeParameter) paramAst.getRoot());
    }

    return params;
  }

  /**
   * Rebuilds a method or constructor from properties. TYPE is read only for methods, and children
   * are sorted into parameters, one default value and annotations by the type of the node rebuilt
   * from each.
   */
  private MethodDeclaration createMethodDeclaration(IAuthorNode node,
      boolean isMethod, boolean inInterface) {
    String name = (String) getPropertyValue(node, JavaConstants.NAME);
    if (name == null) {
      missingProperty(node.getTypeCode(), JavaConstants.NAME);
    }
    NameNode nameNode = new NameNode(name);

    Type type;

    if (isMethod == true) {
      String typeString = (String) getPropertyValue(node, JavaConstants.TYPE);
      if (typeString == null) {
        missingProperty(node.getTypeCode(), JavaConstants.TYPE);
      }
      type = parseType(typeString);
    } else {
      type = null;
    }

    String[] typeParams = (String[]) getPropertyValue(node,
                                                      JavaConstants.TYPE_PARAMETER);
    List<TypeParameter> typeParamNodes = createTypeParameter(typeParams);

    Modifiers mod = parseModifiers(node);

    List throwList = parseTypes((String[]) getPropertyValue(node,
        JavaConstants
        .THROWS));
    List parameters = new ArrayList(4);
    List annotations = new ArrayList(4);
    IAnnotationMemberValue defaultVal = null;

    Iterator it = node.getChildren().iterator();

    while (it.hasNext()) {
      IAuthorNode subNode = (IAuthorNode) it.next();
      IAstNode astNode = createAstNode(subNode, false);

      // Nodes of type 12 are parameters (cast to IFormalParameter elsewhere) and keep the order of
      // the structure children.
      if (astNode.getNodeType() == 12) {
        parameters.add(astNode);

        continue;
      }

      // A member value flagged IS_DEFAULT becomes the default value, and a second one throws; an
      // unflagged annotation instance (type 105) joins the annotations; every other child throws.
      if (astNode instanceof IAnnotationMemberValue) {
        if (Boolean.TRUE.equals(getPropertyValue(subNode, JavaConstants.IS_DEFAULT))) {
          if (defaultVal == null) {
            defaultVal = (IAnnotationMemberValue) astNode;
          } else {
            duplicateChildren(node.getTypeCode(), subNode.getTypeCode());
          }
        } else if (astNode.getNodeType() == 105) {
          annotations.add((AnnotationInstance) astNode);
        } else {
          invalidStructureCode(subNode.getTypeCode(), node.getTypeCode());
        }
      } else {
        invalidStructureCode(subNode.getTypeCode(), node.getTypeCode());
      }
    }

    Block blk = null;

    // A method rebuilt for an interface, or one addChild marks abstract, gets no body; every other
    // method and constructor gets an empty block, since the structure carries no statements.
    if (inInterface == false) {
      blk = new Block(Collections.EMPTY_LIST);
    }

    return new MethodDeclaration(nameNode, isMethod, mod, type, throwList,
        parameters, blk, annotations, typeParamNodes);
  }

  /**
   * NAME and TYPE are both required and missing ones throw; modifiers come from parseModifiers
   * like any other node.
   */
  private FormalParameter createFormalParameter(IAuthorNode node) {
    String name = (String) getPropertyValue(node, JavaConstants.NAME);
    if (name == null) {
      missingProperty(node.getTypeCode(), JavaConstants.NAME);
    }
    NameNode nameNode = new NameNode(name);

    String typeString = (String) getPropertyValue(node, JavaConstants.TYPE);
    if (typeString == null) {
      missingProperty(node.getTypeCode(), JavaConstants.TYPE);
    }

    boolean isVarArg = false;

    // A trailing ... marks a varargs parameter and is stripped before parsing; for example
    // String... gives type String with isVarArg true.
    if (typeString.endsWith("...")) {
      typeString = typeString.substring(0, typeString.length() - 3);
      isVarArg = true;
    }

    Type type = parseType(typeString);

    Modifiers mod = parseModifiers(node);

    return new FormalParameter(nameNode, type, mod, isVarArg);
  }

  /**
   * Rebuilds a named type declaration. Children are built with this declaration's interface flag,
   * so methods rebuilt inside an interface get no body, and are sorted by the node type they come
   * back as.
   */
  private ClassDeclaration createClassDeclaration(IAuthorNode node) {
    String name = ((String) getPropertyValue(node, JavaConstants.NAME));

    if (name == null) {
      missingProperty(node.getTypeCode(), JavaConstants.NAME);
    }
    NameNode nameNode = new NameNode(name);

    Boolean isInterface = (Boolean) getPropertyValue(node,
        JavaConstants.ISINTERFACE);
    if (isInterface == null) {
      missingProperty(node.getTypeCode(), JavaConstants.ISINTERFACE);
    }

    String superTypeName = (String) getPropertyValue(node,
        JavaConstants.SUPERTYPE);

    ClassOrInterfaceType superType = null;

    if (superTypeName != null) {
      superType = parseReferenceType(superTypeName);
    }

    List interfaces = parseTypes((String[]) getPropertyValue(node,
        JavaConstants
        .INTERTYPES));
    Modifiers mod = parseModifiers(node);

    byte type;

    // The kind byte is chosen from the structure code first: 4 for ENUM_CLASS, 8 for ANNOTATION,
    // and otherwise 2 or 1 according to ISINTERFACE.
    if (node.getTypeCode() == JavaConstants.ENUM_CLASS) {
      type = 4;
    } else if (node.getTypeCode() == JavaConstants.
        ANNOTATION) {
      type = 8;
    } else {
      if (isInterface.booleanValue() == true) {
        type = 2;
      } else {
        type = 1;
      }
    }

    List<ClassBodyDeclaration> body = new ArrayList<ClassBodyDeclaration>();
    List anonClasses = new ArrayList(4);
    // The list is null for anything but an enum; the check in the loop throws for an enum constant
    // under a non-enum before that null list could be used.
    List<EnumConstant> enumConstant = (type == 4) ? new ArrayList<EnumConstant>() : null;
    List<AnnotationInstance> annotations = new ArrayList<AnnotationInstance>(4);

    Iterator it = node.getChildren().iterator();

    while (it.hasNext()) {
      IAuthorNode subnode = (IAuthorNode) it.next();

      // Enum constants are recognized by node type 107 and annotation instances by 105, after the
      // body declaration check; any child left over throws.
      IAstNode astNode = createAstNode(subnode, isInterface
                                       .booleanValue());
      if (astNode instanceof IClassBodyDeclaration) {
        body.add((ClassBodyDeclaration)astNode);
      } else if (astNode.getNodeType() == 46) {
        anonClasses.add(astNode);
      } else if (astNode.getNodeType() == 107) {
        if (type != 4) {
          invalidStructureCode(subnode.getTypeCode(), node.getTypeCode());
        }

        enumConstant.add((EnumConstant) astNode);
      } else if (astNode.getNodeType() == 105) {
        annotations.add((AnnotationInstance) astNode);
      } else {
        invalidStructureCode(subnode.getTypeCode(), node.getTypeCode());
      }
    }

    String[] typeParams = (String[]) getPropertyValue(node,
                                                      JavaConstants.TYPE_PARAMETER);
    List<TypeParameter> typeParamNodes = createTypeParameter(typeParams);
    return new ClassDeclaration(nameNode, type, mod, superType, interfaces,
        body, enumConstant, annotations, typeParamNodes);
  }

  /**
   * Rebuilds a unit from its children: node type 4 is the package name (a second one throws), 6 an
   * import, 8 a type declaration; anything else throws. Imports and types keep the order of the
   * structure children.
   */
  private CompilationUnit createCompilationUnit(IAuthorNode node) {
    NameNode pkg = null;

    List<ImportDeclaration> imports = new ArrayList();
    List<ClassDeclaration> classDecls = new ArrayList();

    Iterator it = node.getChildren().iterator();

    while (it.hasNext()) {
      IAuthorNode subnode = (IAuthorNode) it.next();
      IAstNode astNode = createAstNode(subnode, false);

      switch (astNode.getNodeType()) {
        case 4:
          if (pkg != null) {
            duplicateChildren(node.getTypeCode(), subnode.getTypeCode());
          }

          pkg = (NameNode)astNode;
          break;

        case 8:
          classDecls.add((ClassDeclaration)astNode);
          break;

        case 6:
          imports.add((ImportDeclaration)astNode);
          break;

        default:
          invalidStructureCode(subnode.getTypeCode(), node.getTypeCode());
          break;
      }
    }

    return new CompilationUnit(pkg, imports, classDecls);
  }

  /**
   * The dotted NAME is split by parseName into a name chain; NAME and ONDEMAND are both required,
   * and a missing one throws.
   */
  private ImportDeclaration createImportDeclaration(IAuthorNode node) {
    String name = (String) getPropertyValue(node, JavaConstants.NAME);
    if (name == null) {
      missingProperty(node.getTypeCode(), JavaConstants.NAME);
    }
    NameNode nameNode = parseName(name);

    Boolean isMultiple = (Boolean) getPropertyValue(node,
        JavaConstants.ONDEMAND);
    if (isMultiple == null) {
      missingProperty(node.getTypeCode(), JavaConstants.ONDEMAND);
    }

    return new ImportDeclaration(nameNode, isMultiple.booleanValue(), false);
  }

  /**
   * Returns the NameNode chain itself, which createCompilationUnit recognizes by node type 4.
   */
  private NameNode createPackageName(IAuthorNode node) {
    String name = (String) getPropertyValue(node, JavaConstants.NAME);
    if (name == null) {
      missingProperty(node.getTypeCode(), JavaConstants.NAME);
    }

    return parseName(name);
  }

  private void invalidInsertPoint(StructureCode context, StructureCode insert) {
    throw new IllegalStateException(
        "invalid to insert a [" + insert + "] node as subnode of [" + context +
        "]. ");
  }

  /**
   * Compares name parts pairwise, in getNameParts order, over the shorter length; if all match,
   * the shorter name sorts first. Example: parts [a, b] against [a, b, c] return -1, and [a, c]
   * against [a, b] return the positive result of comparing c with b.
   */
  private int compareName(NameNode name0, NameNode name1) {
    String[] parts0 = name0.getNameParts();
    String[] parts1 = name1.getNameParts();

    // shorter is name0 whenever the lengths are equal, which only matters for the -1/1 choice
    // below, and that choice is not reached for equal lengths.
    NameNode shorter = (parts0.length > parts1.length) ? name1 : name0;
    int compareLen = (shorter == name0) ? parts0.length : parts1.length;
    int result = 0;

    for (int i = 0; (i < compareLen) && (result == 0); i++) {
      result = parts0[i].compareTo(parts1[i]);
    }

    if (result == 0) {
      if (parts0.length == parts1.length) {
        return 0;
      }

      return (shorter == name0) ? -1 : 1;
    }

    return result;
  }

  /**
   * Keeps imports ordered: the new import goes at the start of the first existing import whose
   * name does not sort before it by compareName; an equal name also inserts before it, so
   * duplicates are not detected here.
   */
  private int getImportInsertionPoint(ICompilationUnit unit, NameNode imported,
      StringBuilder text) {
    List imports = unit.getImports();

    if (imports.size() == 0) {
      return getPackageInsertionPoint(unit);
    }

    int offset = -1;
    int size = imports.size();

    for (int i = 0; i < size; i++) {
      IImportDeclaration importDecl = (IImportDeclaration) imports.get(i);
      int compare = compareName((NameNode) imported,
          (NameNode) importDecl.getName());

      // Returning at the first non-smaller import relies on the existing imports already being
      // ordered; otherwise the new import can land in the middle of an unordered list.
      if ((compare == 0) || (compare < 0)) {
        offset = importDecl.getStartingOffset();

        return offset;
      }

      offset = importDecl.getEndingOffset();
    }

    // When the new import sorts after every existing one, it goes past the type-14 token after the
    // last import and then past the trailing newline from HelperUtils.includeTrailingNewline.
    IToken semi = HelperUtils.findNextToken(_ast, offset, 14);

    if (semi != null) {
      offset = semi.getEndingOffset();
    }
    offset = HelperUtils.includeTrailingNewline(_ast, offset);
    return offset;
  }

  /**
   * Offset for text that must come before imports and types: the first import's first token, else
   * the first type's insertion point without moving to the preceding newline, else the start of
   * the unit's last token. getImportInsertionPoint also uses it when the unit has no imports.
   */
  private int getPackageInsertionPoint(ICompilationUnit unit) {
    int offset = 0;

    List imports = unit.getImports();

    if (imports.size() == 0) {
      List classes = unit.getClasses();

      if (classes.size() == 0) {
        offset = unit.getLastToken().getStartingOffset();
      } else {
        IClassDeclaration decl = (IClassDeclaration) classes.get(0);
        offset = getExactInsertionPoint(decl, false);
      }
    } else {
      offset = ((IAstNode) imports.get(0)).getFirstToken().getStartingOffset();
    }

    return offset;
  }

  /**
   * Maps a structure child index to the AST child to insert above by counting only the child kinds
   * the structure shows: type 4 under a type-5 parent, and types 6, 107, 11, 14, 10, 8 and 12
   * anywhere. Example: for children field (10), method (11) and index 1, the field counts as 0 and
   * the method is returned. A negative index, no children, or an index past the last counted child
   * gives null.
   */
  private IAstNode findSubNode(IAstNode parent, int index) {
    if (index < 0) {
      return null;
    }

    List<IAstNode> kids = parent.getChildren();

    if (kids.isEmpty()) {
      return null;
    }

    int parentType = parent.getNodeType();
    int curCount = 0;
    int size = kids.size();

    for (int i = 0; i < size; i++) {
      IAstNode kid = kids.get(i);
      kid.getNodeType();

      switch (kid.getNodeType()) {
        case 4:

          if (parentType == 5) {
            if (curCount == index) {
              return kid;
            }

            curCount++;
          }

          break;

        case 6:
        case 107:
        case 11:
        case 14:
        case 10:
        case 8:
        case 12:

          if (curCount == index) {
            return kid;
          }

          curCount++;

        default:
          break;
      }

      // Under parents of type 107 or 105, Expression children take up a position too, so an index
      // counts past arguments without ever returning one.
      if (((parentType == 107) ||
              (parentType == 105)) &&
              (kid instanceof Expression)) {
        curCount++;
      }
    }

    return null;
  }

  private int getExactInsertionPoint(IAstNode node) {
    return getExactInsertionPoint(node, true);
  }

  /**
   * For a class body declaration the start is its Javadoc if present, else its first annotation,
   * else the declaration itself, so new text lands above the whole decorated member.
   */
  private int getExactInsertionPoint(IAstNode node, boolean beforePrevNewline) {
    int offset = node.getStartingOffset();

    if (node instanceof IClassBodyDeclaration) {
      IClassBodyDeclaration decl = (IClassBodyDeclaration) node;
      IAstNode comment = decl.getJavaDocComment();

      if (comment == null) {
        if (decl.hasAnnotation()) {
          List annotations = decl.getAnnotations();
          IAstNode annon = (IAstNode) annotations.get(0);
          offset = annon.getStartingOffset();
        } else {
          offset = decl.getStartingOffset();
        }
      } else {
        offset = comment.getStartingOffset();
      }
    }

    // Only insertion moves on to the preceding newline with true; getExactDeletionPoint calls the
    // same helper with false.
    if (beforePrevNewline) {
      offset = HelperUtils.findPreceedingNewline(_ast, offset, true);
    }

    return offset;
  }

  /**
   * Shares the Javadoc- and annotation-aware start with insertion but calls findPreceedingNewline
   * with false instead of true, so a removal's start is measured from the same place text would be
   * inserted.
   */
  private int getExactDeletionPoint(IAstNode node) {
    int offset = getExactInsertionPoint(node, false);
    offset = HelperUtils.findPreceedingNewline(_ast, offset, false);
    return offset;
  }

  /**
   * Top-level types: the text goes at the newline before the indexed child, or after the unit's
   * last token when the index matches nothing.
   */
  private int getClassBodyInsertionPoint(ICompilationUnit unit, int index) {
    IAstNode insertAbove = findSubNode(unit, index);

    if (insertAbove == null) {
      return unit.getLastToken().getEndingOffset();
    }

    return HelperUtils.findPreceedingNewline(_ast,
        insertAbove.getStartingOffset(), true);
  }

  /**
   * Members: the text goes above the indexed child by getExactInsertionPoint; with no match it
   * defaults to the start of the parent's last token, inside the parent's own end.
   */
  private int getClassBodyInsertionPoint(IAstNode parent, int index,
      StringBuilder insertText) {
    IAstNode insertAbove = findSubNode(parent, index);
    int insertPoint = parent.getLastToken().getStartingOffset();

    if (insertAbove == null) {
      if (parent.getNodeType() == 8) {
        List<? extends IClassBodyDeclaration> body = ((IClassDeclaration) parent).getBodyDeclarations();

        if (!body.isEmpty()) {
          IClassBodyDeclaration lastDecl = (IClassBodyDeclaration) body.get(body.size() - 1);
          IToken lastToken = lastDecl.getLastToken();

          if (lastToken.getType() == 18) {
            /*
             * the last declaration ends with the class's own closing
             * brace, so insert after it
             */
            if (lastToken == parent.getLastToken()) {
              insertPoint = lastToken.getEndingOffset();
            }
          }
        }
      }
    } else {
      insertPoint = getExactInsertionPoint(insertAbove);
    }

    return insertPoint;
  }

  /**
   * Counts enum constants (type 107) up to the first member of type 8, 10, 13, 11 or 14, giving
   * the smallest index where a member may go after the constants listed before members. Example:
   * children constant, constant, method give 2.
   */
  private int getFirstEnumMethodInsertionIndex(IClassDeclaration enumDecl) {
    List<IAstNode> kids = enumDecl.getChildren();
    int firstValid = 0;
    int size = kids.size();

    for (int i = 0; i < size; i++) {
      IAstNode kid = (IAstNode) kids.get(i);

      switch (kid.getNodeType()) {
        case 107:
          firstValid++;

          break;

        case 8:
        case 10:
        case 13:
        case 11:
        case 14:
          return firstValid;

        default:
          break;
      }
    }

    return firstValid;
  }

  /**
   * Picks the index right after the leading run of constants, fields and initializers (107, 10,
   * 13), just before the first nested type, method or constructor (8, 11, 14). Example: field,
   * field, method gives 2; field, field alone gives -1. An empty parent also gives -1, which later
   * means the default append position.
   */
  private int chooseFieldInsertionIndex(IAstNode parent) {
    List kids = parent.getChildren();

    if (kids.isEmpty()) {
      return -1;
    }

    int index = 0;
    int size = kids.size();

    for (int i = 0; i < size; i++) {
      IAstNode kid = (IAstNode) kids.get(i);

      kid.getNodeType();

      switch (kid.getNodeType()) {
        case 107:
        case 10:
        case 13:
          index++;

          break;

        case 8:
        case 11:
        case 14:
          return index;

        default:
          break;
      }
    }

    return -1;
  }

  /**
   * Places a new parameter in the method header and adds separators to insertText. Before an
   * existing parameter the text gets a trailing comma and space. Appending with no throws clause
   * puts the text before the header's last token, after ", " when parameters exist; with a throws
   * clause it goes after the type-20 token following the name when there are no parameters, or
   * after the last parameter with a leading comma.
   */
  private int getParameterInsertionPoint(MethodDeclaration method,
      StringBuilder insertText, int index) {
    IAstNode insertAbove = findSubNode(method, index);
    int numParam = method.getNumParameters();
    int offset;

    // Example: appending String b to m(int a) with no throws clause gives the text ", String b"
    // placed before the header's last token.
    if (insertAbove == null) {
      if (method.getThrowList().isEmpty() == true) {
        offset = method.getHeaderLastToken().getStartingOffset();

        if (numParam != 0) {
          insertText.insert(0, ", ");
        }
      } else {
        if (numParam == 0) {
          if (method.getNameNode() == null) {
            throw new IllegalStateException(
                "insufficient information to determine insert point");
          }

          IToken leftParen = HelperUtils.findNextToken(_ast,
              method.getNameNode().getEndingOffset(), 20);

          if (leftParen == null) {
            throw new IllegalStateException(
                "insufficient information to determine insert point");
          }

          offset = leftParen.getEndingOffset();
        } else {
          List paramList = method.getParameters();
          IAstNode lastParam = (IAstNode) paramList.get(numParam - 1);
          offset = lastParam.getEndingOffset();
          insertText.insert(0, ",");
        }
      }
    } else {
      // Example: inserting x at index 0 of m(a, b) places "x, " at the start of a.
      offset = insertAbove.getStartingOffset();

      // the new parameter goes before the indexed one, so a comma follows it
      insertText.append(", ");
    }

    return offset;
  }

  /**
   * Places a new array element. The end position is the start of the type-18 token found backward
   * from the initializer's end; in a non-empty array an index of -1 or past the end appends there
   * with a leading ", ", and any other index inserts at that element with a trailing ", ". An
   * empty array takes the bare text.
   */
  private int getArrayInsertionPoint(IMemberValueArrayInitializer init,
      StringBuilder insertText, int index) {
    int offset = init.getEndingOffset();
    IToken rbrace = HelperUtils.findPrevToken(_ast, offset, 18);

    if (rbrace != null) {
      offset = rbrace.getStartingOffset();
    }

    List memberValues = init.getMemberValues();
    int numArg = memberValues.size();

    // Example: for {a, b} and index 1 the text "x, " goes at the start of b, giving {a, x, b}. The
    // index == numArg branch is not reached, since such an index leaves insertBefore null.
    if (numArg > 0) {
      IAstNode insertBefore;

      if ((index == -1) || (index >= numArg)) {
        insertBefore = null;
      } else {
        insertBefore = (IAstNode) memberValues.get(index);
      }

      if (insertBefore == null) {
        insertText.insert(0, ", ");
      } else {
        offset = insertBefore.getStartingOffset();

        if (index == 0) {
          insertText.append(", ");
        } else if (index == numArg) {
          insertText.insert(0, ", ");
        } else {
          insertText.append(", ");
        }
      }
    }

    return offset;
  }

  /**
   * Handles annotation instances (type 105) and enum constants alike. The default position is the
   * start of the type-21 token found backward from the instance end or from the constant's header
   * last token.
   */
  private int getArgumentInsertionPoint(IAstNode astNode,
      StringBuilder insertText, int index) {
    List arguments;
    IName name;
    int offset;

    if (astNode.getNodeType() == 105) {
      IAnnotationInstance instance = (IAnnotationInstance) astNode;
      arguments = instance.getMemberValuePairs();
      name = instance.getType().getName();
      offset = instance.getEndingOffset();
    } else {
      EnumConstant enumConst = (EnumConstant) astNode;
      arguments = enumConst.getArguments();
      name = enumConst.getName();
      offset = enumConst.getHeaderLastToken().getStartingOffset();
    }

    IToken rparen = HelperUtils.findPrevToken(_ast, offset, 21);

    if (rparen != null) {
      offset = rparen.getStartingOffset();
    }

    int numArg = arguments.size();

    // With no arguments yet, the text goes just after the type-20 token following the name; if
    // there is none it goes right after the name, wrapped in the parentheses added here, so
    // inserting x = 1 into a bare annotation yields (x = 1) after its name.
    if (numArg == 0) {
      int nameEnd = name.getEndingOffset();
      IToken leftParen = HelperUtils.findNextToken(_ast, nameEnd, 20);

      if (leftParen == null) {
        insertText.insert(0, '(');
        insertText.append(')');

        return nameEnd;
      } else {
        // One past the token's starting offset, inside the token just found.
        return leftParen.getStartingOffset() + 1;
      }
    }

    IAstNode insertBefore;

    if ((index == -1) || (index >= numArg)) {
      insertBefore = null;
    } else {
      insertBefore = (IAstNode) arguments.get(index);
    }

    if (insertBefore == null) {
      insertText.insert(0, ", ");
    } else {
      offset = insertBefore.getStartingOffset();

      // the new argument goes before the indexed one, so a comma follows it
      insertText.append(", ");
    }

    return offset;
  }

  /**
   * Keeps annotations ordered by type name: the new one goes at the first existing annotation
   * whose name does not sort before it by compareName, else at the declaration start. Both names
   * are cast to NameNode, so each annotation type must have one.
   */
  private int getAnnotationInstanceInsertionPoint(IClassBodyDeclaration decl,
      IAnnotationInstance instance, StringBuilder buffer) {
    List annotations = decl.getAnnotations();
    int offset = decl.getStartingOffset();

    if (annotations.size() > 0) {
      NameNode newInstanceTypeName = (NameNode)instance.getType().getName();
      int size = annotations.size();

      for (int i = 0; i < size; i++) {
        IAnnotationInstance curInstance = (IAnnotationInstance) annotations.get(i);
        int compare = compareName(newInstanceTypeName, (NameNode)curInstance.getType().getName());

        if ((compare == 0) || (compare < 0)) {
          offset = curInstance.getStartingOffset();

          break;
        }
      }
    }

    // A newline is put before the text and the offset moved by findPreceedingNewline with false,
    // so the annotation lands on its own line ahead of the chosen position.
    buffer.insert(0, '\n');

    int beforeNewline = HelperUtils.findPreceedingNewline(_ast, offset, false);

    return beforeNewline;
  }

  /**
   * The constant goes before the indexed constant, followed by ", "; an index of -1 or past the
   * last constant appends it after ", ", and into an enum without constants it goes after '{'.
   */
  private int getEnumConstantInsertionPoint(IClassDeclaration decl, IEnumConstant constant,
      int index, StringBuilder insertText) {
    // An enum without constants locates the first type-17 token after the header's last token; a
    // missing token would make findNextToken return null and the call on it fail.
    List constants = decl.getEnumConstants();

    if (constants.size() == 0) {
      return HelperUtils.findNextToken(_ast, ((ClassDeclaration) decl).getHeaderLastToken().getEndingOffset(), 17)
          .getEndingOffset();
    }

    if ((index < 0) || (index >= constants.size())) {
      insertText.insert(0, ", ");

      return ((IAstNode) constants.get(constants.size() - 1)).getEndingOffset();
    }

    insertText.append(", ");

    return ((IAstNode) constants.get(index)).getStartingOffset();
  }

  /**
   * Validates the parent kind before placing a member: a nested type may go under a unit (5), a
   * type (8) or an anonymous creation (46); fields, methods and constructors only under 8 or 46.
   * Other child kinds return -1, which addChild then uses as the offset.
   */
  private int getInsertionPoint(IAstNode parent, IAstNode child, int index, StructureCode parentCode,
      StructureCode childCode, StringBuilder insertText) {
    int parentType = parent.getNodeType();

    switch (child.getNodeType()) {
      case 8:

        if ((parentType != 8) &&
              (parentType != 5) &&
              (parentType != 46)) {
          invalidInsertPoint(parentCode, childCode);
        }

        if (parentType == 5) {
          return getClassBodyInsertionPoint((ICompilationUnit) parent, index);
        }

        return getClassBodyInsertionPoint(parent, index, insertText);

      case 10:
      case 11:
      case 14:

        if ((parentType != 8) &&
              (parentType != 46)) {
          invalidInsertPoint(parentCode, childCode);
        }

        return getClassBodyInsertionPoint(parent, index, insertText);

      default:
        return -1;
    }
  }

  /**
   * Works out where and what to insert for a new author node and returns an EditInfo with zero
   * deletion. The branch is picked by the child's structure code, then by the parent's AST type,
   * then by the child's IS_ARGUMENT and IS_DEFAULT flags. Each branch prints the rebuilt node, and
   * the insertion-point helper may add separators to insertText.
   */
  @Override
  public EditInfo addChild(IStructureNode parent, IAuthorNode child, int indentLevel,
      String indentString) {
    IAstNode parentAstNode = (IAstNode) parent.getCookie();

    // A structure node built for a member value pair has the pair (type 104) as cookie; inserting
    // into it targets the pair's value, such as a nested annotation or an array.
    if (parentAstNode.getNodeType() == 104) {
      parentAstNode = ((IAnnotationMemberValuePair) parentAstNode).getMemberValue();
    }

    StructureCode insertType = child.getTypeCode();

    // INDEX is optional; -1 means the default position chosen by each insertion helper.
    Integer indexProp = (Integer) getPropertyValue(child, IAuthorNode.INDEX);

    int index;

    if (indexProp == null) {
      index = -1;
    } else {
      index = indexProp.intValue();
    }

    int offset;
    StringBuilder insertText = new StringBuilder();

    // The package text is the printed name wrapped in "package " and ";" and goes before any
    // imports and types.
    if (insertType == JavaConstants.PACKAGE) {
      if (parentAstNode.getNodeType() != 5) {
        invalidInsertPoint(parent.getTypeCode(), child.getTypeCode());
      }

      offset = getPackageInsertionPoint((ICompilationUnit) parentAstNode);

      IAstNode newAstNode = createPackageName(child);
      JavaAstPrinter formatter = new JavaAstPrinter(indentLevel,
          indentString);
      formatter.formatNode(newAstNode);
      insertText.append("package ");
      insertText.append(formatter.getOutput());
      insertText.append(";");
    } else if (insertType == JavaConstants.IMPORT) {
      if (parentAstNode.getNodeType() != 5) {
        invalidInsertPoint(parent.getTypeCode(), child.getTypeCode());
      }

      IImportDeclaration importDecl = createImportDeclaration(child);
      JavaAstPrinter formatter = new JavaAstPrinter(indentLevel,
          indentString);
      formatter.formatNode(importDecl);
      insertText.append(formatter.getOutput());
      // The import is printed before its position is chosen; the built declaration's name chain is
      // then compared with the existing imports to keep them ordered.
      offset = getImportInsertionPoint((ICompilationUnit) parentAstNode, (NameNode) importDecl.getName(), insertText);
    } else if (insertType == JavaConstants.PARAM) {
      // Parameters are accepted only under a node of type 11; a constructor (14) parent throws
      // here.
      if (parentAstNode.getNodeType() != 11) {
        invalidInsertPoint(parent.getTypeCode(), child.getTypeCode());
      }

      IAstNode newAstNode = createFormalParameter(child);
      JavaAstPrinter formatter = new JavaAstPrinter();
      formatter.formatNode(newAstNode);
      insertText.append(formatter.getOutput());
      offset = getParameterInsertionPoint((MethodDeclaration) parentAstNode, insertText, index);
    } else if (parentAstNode.getNodeType() == 106) {
      IAstNode newAstNode = createAstNode(child, false);
      JavaAstPrinter formatter = new JavaAstPrinter();
      formatter.formatNode(newAstNode);
      insertText.append(formatter.getOutput());
      offset = getArrayInsertionPoint((IMemberValueArrayInitializer) parentAstNode, insertText, index);
    } else if (Boolean.TRUE.equals(getPropertyValue(child, JavaConstants.IS_ARGUMENT))) {
      IAstNode newAstNode = createAstNode(child, false);
      int pNodeType = parentAstNode.getNodeType();

      // A named pair (type 104) may only go inside an annotation instance; positional arguments
      // may also go into enum constants (107). Any other parent throws.
      if ((newAstNode.getNodeType() == 104) && (pNodeType != 105)) {
        invalidInsertPoint(parent.getTypeCode(), child.getTypeCode());
      }

      if ((pNodeType != 107) &&
              (pNodeType != 105)) {
        invalidInsertPoint(parent.getTypeCode(), child.getTypeCode());
      }

      JavaAstPrinter formatter = new JavaAstPrinter();
      formatter.formatNode(newAstNode);
      insertText.append(formatter.getOutput());
      offset = getArgumentInsertionPoint(parentAstNode, insertText,
          index);
    } else if (Boolean.TRUE.equals(getPropertyValue(child, JavaConstants.IS_DEFAULT))) {
      // A default value goes only onto a method (type 11) that has none yet: " default " plus the
      // printed value goes right after the header's last token.
      if (parentAstNode.getNodeType() != 11) {
        invalidInsertPoint(child.getTypeCode(), parent.getTypeCode());
      }

      IAstNode newAstNode = createAstNode(child, false);
      MethodDeclaration decl = (MethodDeclaration) parentAstNode;

      if (decl.getDefaultValue() != null) {
        invalidInsertPoint(parent.getTypeCode(), child.getTypeCode());
      }

      offset = decl.getHeaderLastToken().getEndingOffset();

      insertText.append(" default ");

      JavaAstPrinter formatter = new JavaAstPrinter(indentLevel,
          indentString);
      formatter.formatNode(newAstNode);
      insertText.append(formatter.getOutput());
    } else if ((insertType == JavaConstants.CLASS) ||
        (insertType == JavaConstants.METHOD) ||
        (insertType == JavaConstants.CONSTRUCTOR) ||
        (insertType == JavaConstants.FIELD) ||
        (insertType == JavaConstants.ENUM_CLASS) ||
        (insertType == JavaConstants.ANNOTATION)) {
      // inInterface comes from the parent type. A child marked abstract is also rebuilt as if in
      // an interface, which leaves a rebuilt method without a body block.
      boolean inInterface = false;
      int numDeclsInBody = -1;

      if (parentAstNode.getNodeType() == 8) {
        IClassDeclaration classDecl = (IClassDeclaration) parentAstNode;
        inInterface = classDecl.isInterface();
        numDeclsInBody = classDecl.getNumDeclarations();
      }

      Object isAbstract = getPropertyValue(child,
          JavaConstants.ABSTRACT);

      if (Boolean.TRUE.equals(isAbstract)) {
        inInterface = true;
      }

      IAstNode newAstNode = createAstNode(child, inInterface);
      int newAstNodeType = newAstNode.getNodeType();

      // A field with no index goes after the leading constants, fields and initializers instead of
      // at the end of the body.
      if ((index == -1) &&
              (newAstNodeType == 10)) {
        index = chooseFieldInsertionIndex(parentAstNode);
      }

      // In an enum, a member may not precede the constants: an index of -1 or below the first
      // valid index is raised to it. Example: two constants and index 0 give 2.
      if ((newAstNodeType != 107) &&
              (parentAstNode.getNodeType() == 8) &&
              ((IClassDeclaration) parentAstNode).isEnum()) {
        int firstValid = getFirstEnumMethodInsertionIndex((IClassDeclaration) parentAstNode);

        index = ((index == -1) || (firstValid > index)) ? firstValid : index;
      }

      // Members are printed with the caller's indent level and indent string so the new text
      // matches the surrounding body.
      JavaAstPrinter formatter = new JavaAstPrinter(indentLevel,
          indentString);
      formatter.formatNode(newAstNode);
      insertText.append(formatter.getOutput());

      offset = getInsertionPoint(parentAstNode, newAstNode, index, parent.getTypeCode(), child.getTypeCode(),
          insertText);
    } else if (insertType == JavaConstants.ANNOTATION_INSTANCE) {
      // On a parameter (type 12) the annotation is printed without indentation and goes at the
      // parameter's start; otherwise the parent is treated as a class body declaration and the
      // ordered position is used.
      if (parentAstNode.getNodeType() == 12) {
        IAstNode newAstNode = createAstNode(child, false);
        JavaAstPrinter formatter = new JavaAstPrinter();
        formatter.formatAnnotationInstance((IAnnotationInstance) newAstNode,
            true);
        insertText.append(formatter.getOutput());
        offset = ((IFormalParameter) parentAstNode).getStartingOffset();
      } else {
        IAstNode newAstNode = createAstNode(child, false);
        JavaAstPrinter formatter = new JavaAstPrinter(indentLevel,
            indentString);
        formatter.formatAnnotationInstance((IAnnotationInstance) newAstNode,
            true);
        insertText.append(formatter.getOutput());
        offset = getAnnotationInstanceInsertionPoint((IClassBodyDeclaration) parentAstNode,
            (IAnnotationInstance) newAstNode, insertText);
      }
    } else if (insertType == JavaConstants.ENUM_MEMBER) {
      // Enum constants go only into enums; the constant is printed on its own and
      // getEnumConstantInsertionPoint adds the separator.
      if ((parentAstNode.getNodeType() != 8) ||
              !((IClassDeclaration) parentAstNode).isEnum()) {
        invalidInsertPoint(child.getTypeCode(), parent.getTypeCode());
      }

      IAstNode newAstNode = createAstNode(child, false);
      JavaAstPrinter formatter = new JavaAstPrinter();
      formatter.formatEnumConstant((IEnumConstant) newAstNode);
      insertText.append(formatter.getOutput());
      offset = getEnumConstantInsertionPoint((IClassDeclaration) parentAstNode, (IEnumConstant) newAstNode,
          index, insertText);
    } else {
      invalidStructureCode(child.getTypeCode(), parent.getTypeCode());
      offset = -1;
    }

    return new EditInfo(offset, insertText.toString(), 0);
  }

  /**
   * Computes the span to delete for an author node and returns it with empty text. The cookie must
   * be set. Each kind widens the node's own span so that keywords, separators and trailing
   * newlines belonging to it are removed too.
   */
  @Override
  public EditInfo removeChild(IAuthorNode child) {
    IAstNode astNode = (IAstNode) child.getCookie();

    if (astNode == null) {
      throw new IllegalStateException("missing cookie!");
    }

    StructureCode code = child.getTypeCode();
    int start = -1;
    int end = -1;

    if (code == JavaConstants.PACKAGE) {
      assert (astNode.getNodeType() == 4);

      start = astNode.getStartingOffset();
      end = astNode.getEndingOffset();

      // The package span is widened back to the preceding type-23 token, forward through the next
      // type-14 token, and then past the trailing newline.
      IToken pkgToken = HelperUtils.findPrevToken(_ast, start, 23);

      if (pkgToken != null) {
        start = pkgToken.getStartingOffset();
      }

      IToken semiToken = HelperUtils.findNextToken(_ast, end, 14);

      if (semiToken != null) {
        end = semiToken.getEndingOffset();
      }

      end = HelperUtils.includeTrailingNewline(_ast, end);
    } else if (code == JavaConstants.IMPORT) {
      // An import is removed through the next type-14 token and its trailing newline, so no empty
      // line remains from it.
      start = astNode.getStartingOffset();
      end = astNode.getEndingOffset();

      IToken semiToken = HelperUtils.findNextToken(_ast, end, 14);

      if (semiToken != null) {
        end = semiToken.getEndingOffset();
      }

      end = HelperUtils.includeTrailingNewline(_ast, end);
    } else if ((code == JavaConstants.PARAM) ||
          Boolean.TRUE.equals(getPropertyValue(child, JavaConstants.IS_ARGUMENT))) {
      // Parameters and arguments take the following type-16 token with them. When a type-21 token,
      // or failing that a type-18 token, still follows, the preceding type-16 token is taken as
      // well, and a whitespace token (type 105) before the start is included.
      start = astNode.getStartingOffset();
      end = astNode.getEndingOffset();

      IToken commaToken = HelperUtils.findNextToken(_ast, end, 16);

      if (commaToken != null) {
        end = commaToken.getEndingOffset();
      }

      IToken rightParen = HelperUtils.findNextToken(_ast, end, 21);
      IToken rightBrace = (rightParen == null) ? HelperUtils.findNextToken(_ast, end, 18) : null;

      if ((rightParen != null) || (rightBrace != null)) {
        IToken preComma = HelperUtils.findPrevToken(_ast, start, 16);

        if (preComma != null) {
          start = preComma.getStartingOffset();
        }
      }

      IToken wsToken = HelperUtils.findPrevToken(_ast, start, 105);

      if (wsToken != null) {
        start = wsToken.getStartingOffset();
      }
    } else if (Boolean.TRUE.equals(getPropertyValue(child, JavaConstants.IS_DEFAULT))) {
      // For a default value, deletion starts at the preceding type-47 token when there is one;
      // otherwise the value is handled like an array element, with the same separator rules as
      // arguments.
      start = astNode.getStartingOffset();
      end = astNode.getEndingOffset();

      IToken defaultToken = HelperUtils.findPrevToken(_ast, start, 47);

      if (defaultToken == null) {
        IToken commaToken = HelperUtils.findNextToken(_ast, end, 16);

        if (commaToken != null) {
          end = commaToken.getEndingOffset();
        }

        IToken rightBrace = HelperUtils.findNextToken(_ast, end, 18);

        if (rightBrace != null) {
          IToken preComma = HelperUtils.findPrevToken(_ast, start, 16);

          if (preComma != null) {
            start = preComma.getStartingOffset();
          }
        }

        IToken wsToken = HelperUtils.findPrevToken(_ast, start, 105);

        if (wsToken != null) {
          start = wsToken.getStartingOffset();
        }
      } else {
        start = defaultToken.getStartingOffset();
      }
    } else if (code == JavaConstants.ANNOTATION_INSTANCE) {
      // An annotation instance is removed from its deletion point, which handles the preceding
      // newline, to its own end.
      start = getExactDeletionPoint(astNode);
      end = astNode.getEndingOffset();
    } else if (JavaDocConstants.isJavaDocConstant(code)) {
      // Javadoc nodes are handed over: the first node of type 100 among those HelperUtils.findNode
      // returns for the start offset is used as the comment, and a JavaDocStructureHelper for it
      // computes the edit.
      JavaDocComment comment = null;
      start = astNode.getStartingOffset();

      List<IAstNode> enclosingNodes = HelperUtils.findNode(_ast, start);

      for (IAstNode node : enclosingNodes) {
        if (node.getNodeType() == 100) {
          comment = (JavaDocComment)node;

          break;
        }
      }

      if (comment == null) {
        throw new IllegalStateException("expected to see a JavaDocComment at offset " + start);
      }

      JavaDocStructureHelper jdsh = new JavaDocStructureHelper(comment);

      return jdsh.removeChild(child);
    } else {
      // The labeled block lets enum constants and unrecognized kinds skip the shared member tail
      // with break check, while types, fields, methods and constructors fall through to it.
      check:
      {
        switch (astNode.getNodeType()) {
          case 8:

            IClassDeclaration classDecl = (IClassDeclaration) astNode;
            IAstNode endComment = classDecl.getEndJavaDocComment();

            if (endComment != null) {
              // A type with an end Javadoc comment ends two offsets past that comment's end; the
              // shared tail keeps this value because end is no longer -1.
              end = endComment.getEndingOffset() + 2;
            }

            break;

          case 10:
          case 11:
          case 14:
            break;

          case 107:

            // An enum constant with a following type-16 token is deleted through it and its
            // trailing newline. Without one, deletion stops at the next type-14 token, starting
            // from a preceding type-16 token when one exists.
            IEnumConstant eConst = (IEnumConstant) astNode;
            start = getExactDeletionPoint(astNode);
            end = eConst.getEndingOffset();

            IToken comma = HelperUtils.findNextToken(_ast, end, 16);

            if (comma == null) {
              IToken semiToken = HelperUtils.findNextToken(_ast, end,
                  14);
              IToken commaBefore = HelperUtils.findPrevToken(_ast,
                  start, 16);

              if (semiToken != null) {
                if (commaBefore == null) {
                  end = semiToken.getStartingOffset();
                } else {
                  start = commaBefore.getStartingOffset();
                  end = semiToken.getStartingOffset();
                }
              }
            } else {
              end = HelperUtils.includeTrailingNewline(_ast,
                  comma.getEndingOffset());
            }

            break check;

          default:
            unrecognizedStructureCode(child.getTypeCode());

            break check;
        }

        // Shared tail for types, fields, methods and constructors: start at the member's deletion
        // point and extend the end through the next type-14 token.
        IClassBodyDeclaration decl = (IClassBodyDeclaration) astNode;
        start = getExactDeletionPoint(astNode);

        if (end == -1) {
          end = decl.getEndingOffset();
        }

        IToken semiToken = HelperUtils.findNextToken(_ast, end, 14);

        if (semiToken != null) {
          end = semiToken.getEndingOffset();
        }
      }
    }

    return new EditInfo(start, "", (end - start));
  }

  /**
   * Replaces the old node's span with printed text of the rebuilt new node. Packages and imports
   * are replaced whole, imports through the type-14 token and trailing newline. Types, methods,
   * constructors and enum constants replace only their header, so bodies are kept.
   */
  @Override
  public EditInfo replaceNode(IStructureNode oldNode, IAuthorNode newNode) {
    IAstNode oldAstNode = oldNode.getCookie();
    StructureCode newType = newNode.getTypeCode();
    StructureCode oldType = oldNode.getTypeCode();
    JavaAstPrinter formatter = new JavaAstPrinter();

    int start = oldAstNode.getStartingOffset();
    int end = oldAstNode.getEndingOffset();

    if ((oldType == JavaConstants.PACKAGE) &&
          (newType == JavaConstants.PACKAGE)) {
      assert (oldAstNode.getNodeType() == 4);
      formatter.formatNode(createAstNode(newNode, false));
    } else if ((oldType == JavaConstants.IMPORT) &&
          (newType == JavaConstants.IMPORT)) {
      IToken semiColonToken = HelperUtils.findNextToken(_ast, end,
          14);

      if (semiColonToken != null) {
        end = semiColonToken.getEndingOffset();
      }

      end = HelperUtils.includeTrailingNewline(_ast, end);
      formatter.formatNode(createAstNode(newNode, false));
    } else if (oldType == JavaConstants.FIELD) {
      // For a field replaced by a field: when a type-16 token precedes the old one, only the new
      // name is printed, so a field declared after another in one declaration keeps the shared
      // type; otherwise the full field header is printed.
      IAstNode newAstNode = createAstNode(newNode, false);

      if (newType == JavaConstants.FIELD) {
        IToken commaToken = HelperUtils.findPrevToken(_ast, start, 16);

        if (commaToken == null) {
          formatter.formatFieldHeader((FieldDeclaration) newAstNode);
        } else {
          formatter.formatNode(((FieldDeclaration) newAstNode).getNameNode());
        }
      } else {
        formatter.formatNode(newAstNode);
      }
    } else if ((oldType == JavaConstants.CLASS) ||
          (oldType == JavaConstants.METHOD) ||
          (oldType == JavaConstants.CONSTRUCTOR) ||
          (oldType == JavaConstants.ENUM_MEMBER)) {
      // The span ends at the old node's header last token, so the body after it is not touched.
      formatter.formatHeader(createAstNode(newNode, false));

      if (oldAstNode.getNodeType() == 8) {
        end = ((ClassDeclaration) oldAstNode).getHeaderLastToken().getEndingOffset();
      } else if (oldAstNode.getNodeType() == 11 || oldAstNode.getNodeType() == 14) {
        end = ((MethodDeclaration) oldAstNode).getHeaderLastToken().getEndingOffset();
      } else {
        end = ((EnumConstant) oldAstNode).getHeaderLastToken().getEndingOffset();
      }
    } else {
      formatter.formatNode(createAstNode(newNode, false));
    }

    String replaceText = formatter.getOutput();

    return new EditInfo(start, replaceText, end - start);
  }

  /**
   * A MergeArrayType (type 101) reports two ranges: its whole span, and the span from its first to
   * its last dimension token. Otherwise Javadoc ranges are tried before the base class.
   */
  @Override
  public Range[] getRangeInSource(IStructureNode node) {
    int start = 0;
    int end = 0;
    IAstNode astNode = (IAstNode) node.getCookie();

    if (astNode.getNodeType() == 101) {
      MergeArrayType array = (MergeArrayType) astNode;

      return new Range[] {
        new Range(array.getStartingOffset(), array.getEndingOffset()),
        new Range(array.getFirstDimToken().getStartingOffset(),
          array.getLastDimToken().getEndingOffset())
      };
    }

    Range[] result = JavaDocStructureHelper.INSTANCE.getRangeInSource(node);
    if (result != null) {
      return result;
    }
    return super.getRangeInSource(node);
  }

  /**
   * Returns the source ranges of one property, chosen by property code and then node kind; null
   * means the property has no range of its own. Anonymous classes (cookie type 46) report the
   * instantiated type for both SUPERTYPE and INTERTYPES.
   */
  @Override
  public Range[] getRangeInSource(IStructureNode node, StructureCode code) {
    IAstNode cookie = (IAstNode) node.getCookie();
    StructureCode nodeType = node.getTypeCode();

    if (code == JavaConstants.NAME) {
      if (nodeType == JavaConstants.PACKAGE) {
        return getRange((IName) node.getCookie());
      } else if (nodeType == JavaConstants.IMPORT) {
        return getRange(((IImportDeclaration) cookie).getName());
      } else if (nodeType == JavaConstants.CLASS ||
                       nodeType == JavaConstants.ENUM_CLASS ||
                       nodeType == JavaConstants.ANNOTATION) {
        return getRange(((IClassDeclaration) cookie).getNameNode());
      } else if (nodeType == JavaConstants.FIELD) {
        return getRange(((IFieldDeclaration) cookie).getNameNode());
      } else if (nodeType == JavaConstants.METHOD ||
                       nodeType == JavaConstants.CONSTRUCTOR) {
        return getRange(((IMethodDeclaration) cookie).getNameNode());
      } else if (nodeType == JavaConstants.PARAM) {
        return getRange(((IFormalParameter) cookie).getNameNode());
      } else if (cookie.getNodeType() == 104) {
        IAnnotationMemberValuePair pair = (IAnnotationMemberValuePair) cookie;
        IName name = pair.getName();
        // A NAME query on a pair expects the pair to have a name; with assertions off a null name
        // goes to getRange as it is.
        assert (name != null) : "Range of property [JavaConstants.NAME] does not exists.";

        return getRange(name);
      }
    } else if (code == JavaConstants.EXPRESSION_TYPE) {
      if ((nodeType == JavaConstants.EXPRESSION) ||
            (nodeType == JavaConstants.ANNOTATION_ARRAY_MEMBER_VALUE)) {
        // An empty range at the node's start is returned for EXPRESSION_TYPE of expressions and
        // arrays.
        int start = cookie.getStartingOffset();

        return new Range[] {
          new Range(start, start)
        };
      }
    } else if (code == JavaConstants.TYPE) {
      if (nodeType == JavaConstants.FIELD) {
        return getRange(((IFieldDeclaration) cookie).getType());
      } else if (nodeType == JavaConstants.METHOD) {
        return getRange(((IMethodDeclaration) cookie).getReturnType());
      } else if (nodeType == JavaConstants.PARAM) {
        return getTypeRange((FormalParameter) cookie);
      } else if (nodeType == JavaConstants.ANNOTATION_INSTANCE) {
        if (cookie.getNodeType() == 105) {
          return getRange(((IAnnotationInstance) cookie).getType());
        } else if (cookie.getNodeType() == 104) {
          IAnnotationMemberValuePair pair = (IAnnotationMemberValuePair) cookie;

          return getRange((IAnnotationInstance) pair.getMemberValue());
        } else {
          assert (false) : "unexpected cookie type: " + cookie.getClass().getName();
        }
      }
    } else if (code == JavaConstants.SUPERTYPE) {
      if (cookie.getNodeType() == 8) {
        return getRange(((IClassDeclaration) cookie).getSuperClassType());
      } else if (cookie.getNodeType() == 46) {
        return getRange(((IClassInstanceCreationExpression) cookie).getType());
      }
    } else if (code == JavaConstants.INTERTYPES) {
      if (cookie.getNodeType() == 8) {
        List interfaceTypes = ((IClassDeclaration) cookie).getInterfaceTypes();

        return getRange(interfaceTypes);
      } else if (cookie.getNodeType() == 46) {
        return getRange(((IClassInstanceCreationExpression) cookie).getType());
      }
    } else if (code == JavaConstants.THROWS) {
      if (cookie.getNodeType() == 11) {
        List throwList = ((IMethodDeclaration) cookie).getThrowList();

        return getRange(throwList);
      }
    } else if (code == JavaConstants.BODY) {
      // BODY exists only for methods and constructors; other nodes give null.
      if ((cookie.getNodeType() != 11) &&
              (cookie.getNodeType() != 14)) {
        return null;
      }

      MethodDeclaration decl = (MethodDeclaration) cookie;
      int start;

      // Without a body start token the range starts at the declaration's end; in both cases it
      // ends at the declaration's last token.
      if (decl.getBodyStartToken() == null) {
        start = decl.getEndingOffset();
      } else {
        start = decl.getBodyStartToken().getStartingOffset();
      }

      int end = decl.getLastToken().getEndingOffset();

      return new Range[] {
        new Range(start, end)
      };
    } else if (code == JavaConstants.VALUE) {
      // For a pair, VALUE covers only the value's span, not the name and the separator before it.
      if (cookie.getNodeType() == 104) {
        IAnnotationMemberValuePair pair = (IAnnotationMemberValuePair) cookie;
        IAstNode value = pair.getMemberValue();

        return new Range[] { new Range(value.getStartingOffset(), value.getEndingOffset()) };
      }

      return getRangeInSource(node);
    } else if ((code == JavaConstants.ACCESS) ||
          (code == JavaConstants.STATIC) ||
          (code == JavaConstants.ABSTRACT) ||
          (code == JavaConstants.FINAL) ||
          (code == JavaConstants.NATIVE) ||
          (code == JavaConstants.SYNCHRONIZED) ||
          (code == JavaConstants.TRANSIENT) ||
          (code == JavaConstants.VOLATILE) ||
          (code == JavaConstants.STRICTFP) ||
          (code == JavaConstants.ONDEMAND) ||
          (code == JavaConstants.ISINTERFACE)) {
      // no range for these properties.
    } else {
      // Every code not handled above is passed to the Javadoc helper, which answers for Javadoc
      // structure nodes.
      return JavaDocStructureHelper.INSTANCE.getRangeInSource(node, code);
    }

    return null;
  }

  /**
   * A parameter with no type gets an empty range at its start; a varargs parameter's range extends
   * through its ellipsis token.
   */
  private Range[] getTypeRange(FormalParameter param) {
    if (param.getParamType() == null) {
      return new Range[] {
        new Range(param.getStartingOffset(), param.getStartingOffset())
      };
    }

    int start = param.getParamType().getStartingOffset();
    int end = param.getParamType().getEndingOffset();

    if (param.getElipsisToken() != null) {
      end = param.getElipsisToken().getEndingOffset();
    }

    return new Range[] {
      new Range(start, end)
    };
  }

  /**
   * One node uses the single-node getRange; several span from the first node's start to the last
   * node's end; an empty list gives null. Example: an implements list A, B yields one range from
   * A's start to B's end.
   */
  private Range[] getRange(List astNodes) {
    int size = astNodes.size();

    if (size == 0) {
      return null;
    } else if (size == 1) {
      return getRange((IAstNode) astNodes.get(0));
    } else {
      int start = ((IAstNode) astNodes.get(0)).getStartingOffset();
      int end = ((IAstNode) astNodes.get(size - 1)).getEndingOffset();

      return new Range[] {
        new Range(start, end)
      };
    }
  }

  /**
   * Reads a property straight from the cookie so it can be compared with the structure's stored
   * value. Anonymous classes (cookie not type 8) answer from the creation expression: NAME is the
   * type's name, ISINTERFACE false, SUPERTYPE the type, and fixed modifiers. Codes with no case
   * give null.
   */
  @Override
  public Object getSourceValue(IStructureNode node, StructureCode propCode) {
    StructureCode typeCode = node.getTypeCode();

    // The unit node has no properties of its own.
    if (typeCode == JavaConstants.UNIT) {
      return null;
    } else if (typeCode == JavaConstants.PACKAGE) {
      if (propCode == JavaConstants.NAME) {
        IName name = (IName) node.getCookie();
        return name.toString();
      }
    } else if (typeCode == JavaConstants.IMPORT) {
      IImportDeclaration importDecl = (IImportDeclaration) node.getCookie();

      if (propCode == JavaConstants.NAME) {
        return (importDecl.getName() == null) ? null : importDecl.getName()
        .toString();
      } else if (propCode == JavaConstants.ONDEMAND) {
        return importDecl.isMultiple() ? Boolean.TRUE : Boolean.FALSE;
      }
    } else if ((typeCode == JavaConstants.CLASS) ||
          (typeCode == JavaConstants.ANNOTATION) ||
          (typeCode == JavaConstants.ENUM_CLASS)) {
      IAstNode astNode = (IAstNode) node.getCookie();

      if (propCode == JavaConstants.NAME) {
        IName nameNode;

        // A type-8 cookie is a named declaration; anything else under these codes is an anonymous
        // class whose name comes from its instantiated type.
        if (astNode.getNodeType() == 8) {
          nameNode = ((IClassDeclaration) astNode).getNameNode();
        } else {
          IClassOrInterfaceType type = ((IClassInstanceCreationExpression) astNode).getType();
          nameNode = (type == null) ? null : type.getName();
        }

        if (nameNode == null) {
          return null;
        }

        return nameNode.toString();
      } else if (propCode == JavaConstants.ISINTERFACE) {
        if (astNode.getNodeType() == 8) {
          return ((IClassDeclaration) astNode).isInterface() ? Boolean.TRUE : Boolean.FALSE;
        }

        return Boolean.FALSE;
      } else if (propCode == JavaConstants.SUPERTYPE) {
        IType type;

        if (astNode.getNodeType() == 8) {
          type = ((IClassDeclaration) astNode).getSuperClassType();
        } else {
          type = ((IClassInstanceCreationExpression) astNode).getType();
        }

        if (type == null) {
          return null;
        }

        return type.toString();
      } else if (propCode == JavaConstants.INTERTYPES) {
        if (astNode.getNodeType() == 8) {
          List interfaces = ((IClassDeclaration) astNode).getInterfaceTypes();
          // INTERTYPES is read only for named declarations; for anonymous classes it falls through
          // to null.
          return convertToTypeNames(interfaces, new JavaAstPrinter());
        }
      } else {
        // Named declarations read their modifiers node; the constants below are the fixed
        // modifiers of anonymous classes, matching addAnonyInnerClassModifiers.
        if (astNode.getNodeType() == 8) {
          return getModifier(((IClassDeclaration) astNode).getModifiers(),
                  propCode);
        }

        if (propCode == JavaConstants.ACCESS) {
          return "private";
        } else if (propCode == JavaConstants.FINAL) {
          return Boolean.TRUE;
        } else {
          return Boolean.FALSE;
        }
      }
    } else if (typeCode == JavaConstants.FIELD) {
      IFieldDeclaration decl = (IFieldDeclaration) node.getCookie();

      if (propCode == JavaConstants.NAME) {
        return (decl.getNameNode() == null) ? null : decl.getNameNode()
               .toString();
      } else if (propCode == JavaConstants.TYPE) {
        return (decl.getType() == null) ? null : decl.getType().toString();
      } else {
        return getModifier(decl.getModifiers(), propCode);
      }
    } else if ((typeCode == JavaConstants.METHOD) ||
          (typeCode == JavaConstants.CONSTRUCTOR)) {
      IMethodDeclaration decl = (IMethodDeclaration) node.getCookie();

      if (propCode == JavaConstants.NAME) {
        return (decl.getNameNode() == null) ? null : decl.getNameNode()
               .toString();
      } else if (propCode == JavaConstants.TYPE) {
        // Constructors, and methods with no return type node, give null for TYPE.
        if (decl.isMethod() && (decl.getReturnType() != null)) {
          return decl.getReturnType().toString();
        }
      } else if (propCode == JavaConstants.THROWS) {
        return convertToTypeNames(decl.getThrowList(), new JavaAstPrinter());
      } else {
        return getModifier(decl.getModifiers(), propCode);
      }
    } else if (typeCode == JavaConstants.PARAM) {
      IFormalParameter param = (IFormalParameter) node.getCookie();

      if (propCode == JavaConstants.NAME) {
        return (param.getNameNode() == null) ? null : param.getNameNode()
               .toString();
      } else if (propCode == JavaConstants.TYPE) {
        return (param.getParamType() == null) ? null : param.getParamType().toString();
      } else {
        return getModifier(param.getModifiers(), propCode);
      }
    } else if ((node.getCookie().getNodeType() == 104) &&
                 (propCode == JavaConstants.NAME)) {
      IAnnotationMemberValuePair pair = (IAnnotationMemberValuePair) node.getCookie();

      return (pair.getName() == null) ? null : pair.getName().toString();
    } else if (typeCode == JavaConstants.ANNOTATION_INSTANCE) {
      IAstNode cookie = (IAstNode) (node.getCookie());
      int cookieType = cookie.getNodeType();

      IAnnotationInstance instance;

      if (cookieType == 105) {
        instance = (IAnnotationInstance) cookie;
      } else if (cookieType == 104) {
        instance = (IAnnotationInstance) ((IAnnotationMemberValuePair) cookie).getMemberValue();
      } else {
        assert (false) : "unexpected cookie type: " +
            cookie.getClass().getName();

        instance = null;
      }

      if ((instance != null) && (propCode == JavaConstants.TYPE)) {
        return (instance.getType() == null) ? null : instance.getType()
               .toString();
      }
    } else if (typeCode == JavaConstants.EXPRESSION) {
      IAstNode astNode = (IAstNode) (node.getCookie());
      int cookieType = astNode.getNodeType();
      IExpression expr;

      // The cookie is either the expression itself or a member value pair wrapping it.
      if (astNode instanceof Expression) {
        expr = (IExpression) astNode;
      } else if (cookieType == 104) {
        expr = (IExpression) ((IAnnotationMemberValuePair) astNode).getMemberValue();
      } else {
        assert (false) : "unexpected cookie type: " + astNode.getClass().getName();
        expr = null;
      }

      ILiteral literal = null;

      // Node type 0 marks a literal, the same test buildExpression and isBreakable use.
      if (expr.getNodeType() == 0) {
        literal = (ILiteral) expr;
      }

      if (propCode == JavaConstants.VALUE) {
        if (literal != null) {
          String value = literal.getValue();
          return unquoteString(literal.getTypeCode(), value);
        }
        return expr.toString();
      } else if (propCode == JavaConstants.EXPRESSION_TYPE) {
        if (literal != null) {
          return translateTypeCode(literal.getTypeCode());
        }
      }
    } else if (typeCode == JavaConstants.ANNOTATION_ARRAY_MEMBER_VALUE) {
      // no properties that needs to be parsed.
    } else if ((typeCode == JavaConstants.ENUM_MEMBER) &&
           (propCode == JavaConstants.NAME)) {
      IEnumConstant eConst = (IEnumConstant) node.getCookie();
      return (eConst.getName() == null) ? null : eConst.getName().toString();
    }

    return null;
  }

  /**
   * With no modifiers node every property, ACCESS included, yields Boolean.FALSE. Otherwise ACCESS
   * is a string and each flag a Boolean; other codes give null.
   */
  private Object getModifier(IModifiers mods, StructureCode propCode) {
    if (mods == null) {
      return Boolean.FALSE;
    }

    // Order is private, public, then protected, defaulting to "package".
    if (propCode == JavaConstants.ACCESS) {
      if (mods.isPrivate()) {
        return "private";
      }

      if (mods.isPublic()) {
        return "public";
      }

      if (mods.isProtected()) {
        return "protected";
      }

      return "package";
    }

    if (propCode == JavaConstants.STATIC) {
      return mods.isStatic() ? Boolean.TRUE : Boolean.FALSE;
    }

    if (propCode == JavaConstants.ABSTRACT) {
      return mods.isAbstract() ? Boolean.TRUE : Boolean.FALSE;
    }

    if (propCode == JavaConstants.FINAL) {
      return mods.isFinal() ? Boolean.TRUE : Boolean.FALSE;
    }

    if (propCode == JavaConstants.NATIVE) {
      return mods.isNative() ? Boolean.TRUE : Boolean.FALSE;
    }

    if (propCode == JavaConstants.SYNCHRONIZED) {
      return mods.isSynchronized() ? Boolean.TRUE : Boolean.FALSE;
    }

    if (propCode == JavaConstants.TRANSIENT) {
      return mods.isTransient() ? Boolean.TRUE : Boolean.FALSE;
    }

    if (propCode == JavaConstants.VOLATILE) {
      return mods.isVolatile() ? Boolean.TRUE : Boolean.FALSE;
    }

    if (propCode == JavaConstants.STRICTFP) {
      return mods.isStrictFP() ? Boolean.TRUE : Boolean.FALSE;
    }

    return null;
  }

  /**
   * Turns one property change into the smallest text edit on the old node's source, dispatching on
   * structure code, then property. Changes it cannot express return NO_OP or throw; modifier
   * properties go through updateModifiers, which returns null when the bits do not change.
   */
  @Override
  public EditInfo replaceProperty(IAuthorNode oldNode, StructureCode propCode,
      Object newValue) {
    StructureCode typeCode = oldNode.getTypeCode();
    IAstNode astNode = (IAstNode) oldNode.getCookie();

    assert (astNode != null) : "missing ast node";

    // A package NAME edit replaces exactly the name span with the new text.
    if (typeCode == JavaConstants.PACKAGE) {
      if (propCode == JavaConstants.NAME) {
        int start = astNode.getStartingOffset();
        int end = astNode.getEndingOffset();

        return new EditInfo(start, newValue.toString(), end - start);
      }
    } else if (typeCode == JavaConstants.IMPORT) {
      IImportDeclaration importDecl = (IImportDeclaration) astNode;
      IName name = importDecl.getName();
      StringBuilder buffer = new StringBuilder();
      int start;
      int end;

      // An import without a name gets the new text after its first token, which must be of type
      // 24, separated by a space.
      if (name == null) {
        IToken firstToken = importDecl.getFirstToken();

        if (firstToken.getType() != 24) {
          throw new IllegalStateException(
              "insufficient information to determine insert point");
        }
        start = firstToken.getEndingOffset();
        end = start;
        buffer.append(" ");
      } else {
        start = name.getStartingOffset();
        end = name.getEndingOffset();
      }

      if (propCode == JavaConstants.NAME) {
        buffer.append(newValue.toString());
      } else if (propCode == JavaConstants.ONDEMAND) {
        // ONDEMAND can only be turned on; turning it off throws, and an import that is already on
        // demand gives NO_OP.
        if (Boolean.TRUE.equals(newValue) == false) {
          throw new IllegalStateException(
              "Invalid two-way edit: import a package is not valid");
        }

        if (importDecl.isMultiple() == true) {
          return NO_OP;
        }

        // The last name part is replaced by .* through the rest of the chain: for import a.b.C,
        // getNext of the C node prints as a.b, so the name span becomes a.b.*. A one-part name has
        // no rest and throws.
        if (name.getNext() == null) {
          throw new IllegalStateException(
              "Invalid two-way edit: 'import *' is not valid" +
              " java syntax ");
        }

        buffer.append(name.getNext().toString());
        buffer.append(".*");
      }

      return new EditInfo(start, buffer.toString(), end - start);
    } else if ((typeCode == JavaConstants.CLASS) ||
          (typeCode == JavaConstants.ANNOTATION) ||
          (typeCode == JavaConstants.ENUM_CLASS)) {
      if (propCode == JavaConstants.NAME) {
        if (astNode.getNodeType() == 8) {
          return replaceName((IClassDeclaration) astNode,
              newValue.toString());
        }

        return replaceName((IClassInstanceCreationExpression) astNode,
            newValue.toString());
      } else if (propCode == JavaConstants.ISINTERFACE) {
        // Only FALSE is accepted, which leaves the source unchanged.
        if (Boolean.FALSE.equals(newValue)) {
          // same property, so no op.
          return NO_OP;
        }

        throw new UnsupportedOperationException(
            "cannot convert a class, annotation or enum declaration to an interface");
      } else if (propCode == JavaConstants.SUPERTYPE) {
        if (astNode.getNodeType() == 8) {
          return replaceSuperType((IClassDeclaration) astNode,
              newValue.toString());
        }

        return replaceSuperType((IClassInstanceCreationExpression) astNode,
            newValue.toString());
      } else if (propCode == JavaConstants.INTERTYPES) {
        // Interface types can be set only on named declarations; for an anonymous class this
        // throws.
        if (astNode.getNodeType() == 8) {
          return replaceInterfaceTypes((ClassDeclaration) astNode,
              (String[]) newValue);
        }

        throw new IllegalStateException(
            "invalid two-way edit: cannot set interface types on " +
            astNode.getClass().getName());
      } else if (propCode == JavaConstants.TYPE_PARAMETER) {
        if (astNode.getNodeType() == 8) {
          return replaceTypeParameter((IClassDeclaration) astNode,
                                      (String[]) newValue);
        }

        throw new IllegalStateException(
            "invalid two-way edit: cannot set type parameter " +
            astNode.getClass().getName());
      } else {
        // Any other property, such as ACCESS or a flag, becomes a modifier edit.
        return updateModifiers(oldNode, propCode, newValue);
      }
    } else if (typeCode == JavaConstants.FIELD) {
      IFieldDeclaration decl = (IFieldDeclaration) astNode;

      if (propCode == JavaConstants.NAME) {
        return replaceName(decl, newValue.toString());
      } else if (propCode == JavaConstants.TYPE) {
        return replaceType(decl, newValue.toString());
      } else {
        return updateModifiers(oldNode, propCode, newValue);
      }
    } else if ((typeCode == JavaConstants.METHOD) ||
          (typeCode == JavaConstants.CONSTRUCTOR)) {
      MethodDeclaration decl = (MethodDeclaration) astNode;

      if (propCode == JavaConstants.NAME) {
        return replaceName(decl, newValue.toString());
      } else if (propCode == JavaConstants.TYPE) {
        return replaceType(decl, newValue.toString());
      } else if (propCode == JavaConstants.THROWS) {
        return replaceThrowClause(decl, (String[]) newValue);
      } else if (propCode == JavaConstants.TYPE_PARAMETER) {
        return replaceTypeParameter(decl, (String[]) newValue);
      } else {
        return updateModifiers(oldNode, propCode, newValue);
      }
    } else if (typeCode == JavaConstants.PARAM) {
      IFormalParameter param = (IFormalParameter) astNode;

      if (propCode == JavaConstants.NAME) {
        return replaceName(param, newValue.toString());
      } else if (propCode == JavaConstants.TYPE) {
        return replaceType(param, newValue.toString());
      } else {
        return updateModifiers(oldNode, propCode, newValue);
      }
    } else if ((astNode.getNodeType() == 104) &&
                 (propCode == JavaConstants.NAME)) {
      // For a value keyed on a member value pair, NAME edits the pair's name whatever the
      // structure code is.
      IAnnotationMemberValuePair pair = (IAnnotationMemberValuePair) astNode;

      return replaceName(pair, newValue.toString());
    } else if (typeCode == JavaConstants.ANNOTATION_INSTANCE) {
      int cookieType = astNode.getNodeType();
      IAnnotationInstance instance;

      // The annotation is the cookie itself or the value of a pair cookie.
      if (cookieType == 105) {
        instance = (IAnnotationInstance) astNode;
      } else if (cookieType == 104) {
        instance = (IAnnotationInstance) ((IAnnotationMemberValuePair) astNode).getMemberValue();
      } else {
        assert (false) : "unexpected cookie type: " +
            astNode.getClass().getName();

        return NO_OP;
      }

      if (propCode == JavaConstants.TYPE) {
        return replaceType(instance, newValue.toString());
      }
    } else if (typeCode == JavaConstants.EXPRESSION) {
      int cookieType = astNode.getNodeType();
      IExpression expr;

      if (astNode instanceof Expression) {
        expr = (IExpression) astNode;
      } else if (cookieType == 104) {
        expr = (IExpression) ((IAnnotationMemberValuePair) astNode).getMemberValue();
      } else {
        assert (false) : "unexpected cookie type: " + astNode.getClass().getName();
        return NO_OP;
      }

      // The node's EXPRESSION_TYPE decides the quoting of the new value, so the type must be
      // present before the value is written.
      if (propCode == JavaConstants.VALUE) {
        String typeString = (String) getPropertyValue(oldNode, JavaConstants.EXPRESSION_TYPE);

        if (typeString == null) {
          missingProperty(propCode, JavaConstants.EXPRESSION_TYPE);
        }

        return replaceValue(expr, newValue.toString(), typeString);
      }
    } else if (typeCode == JavaConstants.ENUM_MEMBER) {
      if (propCode == JavaConstants.NAME) {
        IEnumConstant eConst = (IEnumConstant) astNode;
        return replaceName(eConst, newValue.toString());
      }
    }

    return NO_OP;
  }

  /**
   * With no throws clause, "throws " and the names go right after the header's last token;
   * otherwise the span from the first to the last listed type is replaced. Example: [IOException,
   * X] over an empty clause writes throws IOException, X.
   */
  private EditInfo replaceThrowClause(MethodDeclaration decl, String[] newTypes) {
    StringBuilder buffer = new StringBuilder();
    List throwList = decl.getThrowList();
    int start;
    int end;

    if (throwList.isEmpty()) {
      start = decl.getHeaderLastToken().getEndingOffset();
      end = start;
      buffer.append("throws ");
    } else {
      start = ((IAstNode) throwList.get(0)).getStartingOffset();
      end = ((IAstNode) throwList.get(throwList.size() - 1)).getEndingOffset();
    }

    concatenate(newTypes, buffer);

    return new EditInfo(start, buffer.toString(), end - start);
  }

  private EditInfo replaceInterfaceTypes(ClassDeclaration decl, String[] newTypes) {
    StringBuilder buffer = new StringBuilder();
    List<ClassOrInterfaceType> interfaces = decl.getInterfaceTypes();

    boolean isInterface = decl.isInterface();

    // Interfaces use token 36 and " extends ", classes token 37 and " implements ", for the
    // keyword searched for and written.
    int tok = 37;
    String key = " implements ";

    if (isInterface) {
      tok = 36;
      key = " extends ";
    }

    int start;
    int end;

    // With no list yet, the keyword and names go after the superclass type, or after the header's
    // last token when there is none.
    if (interfaces.isEmpty()) {
      buffer.append(key);

      IType extendType = decl.getSuperClassType();

      if (extendType == null) {
        start = decl.getHeaderLastToken().getEndingOffset();
      } else {
        start = extendType.getEndingOffset();
      }

      end = start;
    } else if (newTypes.length == 0) {
      // An empty new list removes the list together with the keyword token found before the first
      // interface.
      int firstInterfaceOffset = interfaces.get(0).getStartingOffset();
      IToken implToken = HelperUtils.findPrevToken(_ast, firstInterfaceOffset, tok);

      start = (implToken == null) ? firstInterfaceOffset : implToken.getStartingOffset();
      end = interfaces.get(interfaces.size() - 1).getEndingOffset();
    } else {
      // Otherwise only the names are replaced and the keyword stays.
      start = interfaces.get(0).getStartingOffset();
      end = interfaces.get(interfaces.size() - 1).getEndingOffset();
    }

    concatenate(newTypes, buffer);

    return new EditInfo(start, buffer.toString(), end - start);
  }

  /**
   * An anonymous creation with no type gets a space and the new type after its first token when
   * that token is of type 58, else before it; an existing type's span is replaced.
   */
  private EditInfo replaceSuperType(IClassInstanceCreationExpression instance,
      String newType) {
    StringBuilder buffer = new StringBuilder();
    int start;
    int end;

    if (instance.getType() == null) {
      IToken firstToken = instance.getFirstToken();

      if (firstToken.getType() == 58) {
        start = firstToken.getEndingOffset();
      } else {
        start = firstToken.getStartingOffset();
      }

      end = start;
      buffer.append(" ");
    } else {
      IType type = instance.getType();
      start = type.getStartingOffset();
      end = type.getEndingOffset();
    }

    buffer.append(newType);

    return new EditInfo(start, buffer.toString(), end - start);
  }

  /**
   * With no extends clause, " extends T " is inserted after the name, or, for a nameless
   * declaration, after the type-35 token following the modifiers or the declaration start.
   */
  private EditInfo replaceSuperType(IClassDeclaration decl, String newType) {
    StringBuilder buffer = new StringBuilder();
    IType type = decl.getSuperClassType();
    int end;
    int start;

    if (type == null) {
      IName name = decl.getNameNode();

      if (name == null) {
        IModifiers mods = decl.getModifiers();
        int searchPoint;

        if (mods == null) {
          searchPoint = decl.getStartingOffset();
        } else {
          searchPoint = mods.getEndingOffset();
        }

        IToken classToken = HelperUtils.findNextToken(_ast,
          searchPoint, 35);

        if (classToken == null) {
          end = searchPoint;
          start = end;
        } else {
          start = end = classToken.getEndingOffset();
        }
      } else {
        start = end = name.getEndingOffset();
      }

      buffer.append(" extends ");
      buffer.append(newType);
      buffer.append(" ");
    } else if ((newType == null) || (newType.length() == 0)) {
      // An empty or null new type deletes the clause, from the type-36 token before the type
      // through the type's end.
      int superTypeStartingOffset = type.getStartingOffset();
      IToken extToken = HelperUtils.findPrevToken(_ast,
          superTypeStartingOffset, 36);
      start = (extToken == null) ? superTypeStartingOffset : extToken.getStartingOffset();
      end = type.getEndingOffset();
    } else {
      // Otherwise only the type span is replaced.
      start = type.getStartingOffset();
      end = type.getEndingOffset();
      buffer.append(newType);
    }

    return new EditInfo(start, buffer.toString(), end - start);
  }

  /**
   * With no type, a space and the new type go after the modifiers, or at the declaration start; an
   * existing type's span is replaced.
   */
  private EditInfo replaceType(IFieldDeclaration decl, String newType) {
    StringBuilder buffer = new StringBuilder();
    IType type = decl.getType();
    int start;
    int end;

    if (type == null) {
      IModifiers mods = decl.getModifiers();

      start = (mods == null) ? decl.getStartingOffset() : mods.getEndingOffset();
      end = start;
      buffer.append(" ");
    } else {
      start = type.getStartingOffset();
      end = type.getEndingOffset();
    }

    buffer.append(newType);

    return new EditInfo(start, buffer.toString(), end - start);
  }

  private EditInfo replaceType(IMethodDeclaration decl, String newType) {
    StringBuilder buffer = new StringBuilder();
    IType type = decl.getReturnType();
    int start;
    int end;

    // With no return type, the text goes after the modifiers with a leading space, or at the
    // declaration start with none.
    if (type == null) {
      if (decl.getModifiers() == null) {
        start = decl.getStartingOffset();
      } else {
        start = decl.getModifiers().getEndingOffset();
        buffer.append(" ");
      }

      end = start;
    } else {
      start = type.getStartingOffset();
      end = type.getEndingOffset();
    }

    buffer.append(newType);

    return new EditInfo(start, buffer.toString(), end - start);
  }

  /**
   * With no type, a space and the new type go after the modifiers or at the parameter start; an
   * existing type's span is replaced.
   */
  private EditInfo replaceType(IFormalParameter param, String newType) {
    StringBuilder buffer = new StringBuilder();
    IType type = param.getParamType();
    int start;
    int end;

    if (type == null) {
      IModifiers mods = param.getModifiers();

      if (mods == null) {
        start = param.getStartingOffset();
      } else {
        start = mods.getEndingOffset();
      }

      end = start;
      buffer.append(" ");
    } else {
      start = type.getStartingOffset();
      end = type.getEndingOffset();
    }

    buffer.append(newType);

    return new EditInfo(start, buffer.toString(), end - start);
  }

  private EditInfo replaceType(IAnnotationInstance instance, String newType) {
    StringBuilder buffer = new StringBuilder();
    IType type = instance.getType();
    int end;
    int start;

    // With no type, the name goes after the type-108 token followed by a space; if that token is
    // missing, " @" and the name go at the instance start.
    if (type == null) {
      IToken atToken = HelperUtils.findNextToken(_ast,
          instance.getStartingOffset(), 108);

      if (atToken == null) {
        start = end = instance.getStartingOffset();
        buffer.append(" @");
        buffer.append(newType);
      } else {
        start = end = atToken.getEndingOffset();
        buffer.append(newType);
        buffer.append(" ");
      }
    } else {
      start = type.getStartingOffset();
      end = type.getEndingOffset();
      buffer.append(newType);
    }

    return new EditInfo(start, buffer.toString(), end - start);
  }

  /**
   * Example: typeString char and value x write 'x'; String and ab write ab inside double quotes;
   * EXPR_MARKER or a numeric type writes the text as it is. The whole old expression span is
   * replaced, and an unknown type name makes parseLiteralType throw.
   */
  private EditInfo replaceValue(IExpression expr, String newValue, String typeString) {
    int start = expr.getStartingOffset();
    int end = expr.getEndingOffset();
    StringBuilder buffer = new StringBuilder();

    if (EXPR_MARKER.equals(typeString)) {
      buffer.append(newValue);
    } else {
      int litType = parseLiteralType(typeString);

      if (litType == 11) {
        buffer.append("\"");
        buffer.append(newValue);
        buffer.append("\"");
      } else if (litType == 2) {
        buffer.append("'");
        buffer.append(newValue);
        buffer.append("'");
      } else {
        buffer.append(newValue);
      }
    }

    return new EditInfo(start, buffer.toString(), end - start);
  }

  /**
   * getType must be non-null; with no name node the new name goes at the type's start after a
   * space.
   */
  private EditInfo replaceName(IClassInstanceCreationExpression expr, String newName) {
    StringBuilder buffer = new StringBuilder();
    IClassOrInterfaceType type = expr.getType();
    int start;
    int end;

    if (type.getName() == null) {
      start = type.getStartingOffset();
      end = start;
      buffer.append(" ");
    } else {
      IName nameNode = type.getName();
      start = nameNode.getStartingOffset();
      end = nameNode.getEndingOffset();
    }

    buffer.append(newName);

    return new EditInfo(start, buffer.toString(), end - start);
  }

  /**
   * With no name, the new name goes after the type, else after the modifiers, each with a space,
   * else at the declaration start with none.
   */
  private EditInfo replaceName(IFieldDeclaration decl, String newName) {
    StringBuilder buffer = new StringBuilder();
    IName name = decl.getNameNode();
    int start;
    int end;

    if (name == null) {
      IType type = decl.getType();

      if (type != null) {
        start = type.getEndingOffset();
        buffer.append(" ");
      } else if (decl.getModifiers() != null) {
        start = decl.getModifiers().getEndingOffset();
        buffer.append(" ");
      } else {
        start = decl.getStartingOffset();
      }

      end = start;
    } else {
      start = name.getStartingOffset();
      end = name.getEndingOffset();
    }

    buffer.append(newName);

    return new EditInfo(start, buffer.toString(), end - start);
  }

  /**
   * Same placement as for fields: after the return type, else after the modifiers, each with a
   * space, else at the start.
   */
  private EditInfo replaceName(IMethodDeclaration decl, String newName) {
    StringBuilder buffer = new StringBuilder();
    IName name = decl.getNameNode();
    int start;
    int end;

    if (name == null) {
      IType type = decl.getReturnType();

      if (type != null) {
        start = type.getEndingOffset();
        buffer.append(' ');
      } else if (decl.getModifiers() != null) {
        start = decl.getModifiers().getEndingOffset();
        buffer.append(' ');
      } else {
        start = decl.getStartingOffset();
      }

      end = start;
    } else {
      start = name.getStartingOffset();
      end = name.getEndingOffset();
    }

    buffer.append(newName);

    return new EditInfo(start, buffer.toString(), end - start);
  }

  /**
   * A nameless parameter gets a space and the name after its type, else after its modifiers, else
   * at its start.
   */
  private EditInfo replaceName(IFormalParameter param, String newName) {
    IName name = param.getNameNode();
    StringBuilder buffer = new StringBuilder();
    int start;
    int end;

    if (name == null) {
      IType type = param.getParamType();

      if (type == null) {
        IModifiers mods = param.getModifiers();

        if (mods == null) {
          start = param.getStartingOffset();
        } else {
          start = mods.getEndingOffset();
        }
      } else {
        start = type.getEndingOffset();
      }

      end = start;
      buffer.append(' ');
    } else {
      start = name.getStartingOffset();
      end = name.getEndingOffset();
    }

    buffer.append(newName);

    return new EditInfo(start, buffer.toString(), end - start);
  }

  private EditInfo replaceName(IAnnotationMemberValuePair pair, String newName) {
    IName name = pair.getName();
    StringBuilder buffer = new StringBuilder();
    int start;
    int end;

    // With no name, the buffer holds " = " followed by the new name, placed at the pair's start.
    if (name == null) {
      start = pair.getStartingOffset();
      end = start;
      buffer.append(" = ");
    } else {
      start = name.getStartingOffset();
      end = name.getEndingOffset();
    }

    buffer.append(newName);

    return new EditInfo(start, buffer.toString(), end - start);
  }

  /**
   * The new name replaces the constant's name span, or is inserted at its start with no separator
   * when there is none.
   */
  private EditInfo replaceName(IEnumConstant eConst, String newName) {
    IName name = eConst.getName();
    int end;
    int start;

    if (name == null) {
      start = end = eConst.getStartingOffset();
    } else {
      start = name.getStartingOffset();
      end = name.getEndingOffset();
    }

    return new EditInfo(start, newName, end - start);
  }

  private EditInfo replaceName(IClassDeclaration decl, String newName) {
    StringBuilder buffer = new StringBuilder();
    int start = -1;
    int end = -1;

    // With no name node, the keyword token is searched from the modifiers' end or the declaration
    // start: type 109 for enums, 42 after the type-108 token for annotation types, 42 for
    // interfaces, 35 for classes; the name goes after it with a space, and a missing token throws.
    if (decl.getNameNode() == null) {
      IModifiers mods = decl.getModifiers();
      int searchPoint;

      if (mods == null) {
        searchPoint = decl.getStartingOffset();
      } else {
        searchPoint = mods.getEndingOffset();
      }

      IToken tok;

      if (decl.isEnum()) {
        tok = HelperUtils.findNextToken(_ast, searchPoint, 109);
      } else if (decl.isAnnotation()) {
        IToken atToken = HelperUtils.findNextToken(_ast, searchPoint, 108);

        if (atToken == null) {
          throw new IllegalStateException("insufficient information to determine insert point");
        }

        tok = HelperUtils.findNextToken(_ast, atToken.getEndingOffset(), 42);
      } else if (decl.isInterface()) {
        tok = HelperUtils.findNextToken(_ast, searchPoint, 42);
      } else {
        tok = HelperUtils.findNextToken(_ast, searchPoint, 35);
      }

      if (tok == null) {
        throw new IllegalStateException("insufficient information to determine insert point");
      }

      start = end = tok.getEndingOffset();
      buffer.append(" ");
      buffer.append(newName);
    } else {
      IName nameNode = decl.getNameNode();
      start = nameNode.getStartingOffset();
      end = nameNode.getEndingOffset();
      buffer.append(newName);
    }

    return new EditInfo(start, buffer.toString(), end - start);
  }

  /**
   * With no type parameters, a new <...> goes after the modifiers with a leading space, or at the
   * declaration start, followed by a space; an existing list is replaced between its bracketing
   * tokens. Example: [T, U] over none writes <T, U> plus a trailing space.
   */
  private EditInfo replaceTypeParameter(IMethodDeclaration methodDecl,
      String[] newTypeParams) {
    int start = -1;
    int end = -1;
    StringBuilder buffer = new StringBuilder();
    List typeParams = methodDecl.getTypeParameters();
    boolean appendSpace = typeParams.isEmpty();

    if (typeParams.isEmpty()) {
      IModifiers mods = methodDecl.getModifiers();

      if (mods == null) {
        start = methodDecl.getStartingOffset();
      } else {
        start = mods.getEndingOffset();
        buffer.append(' ');
      }
      end = start;
    } else {
      int[] range = getStartAndEndOffset(typeParams);
      start = range[0];
      end = range[1];
    }

    rebuildParameters(newTypeParams, buffer);

    if (appendSpace) {
      buffer.append(' ');
    }

    return new EditInfo(start, buffer.toString(), end - start);
  }

  /**
   * With no type parameters, the new list goes right after the name, or after the type-35 token
   * with a leading space for a nameless declaration, followed by a space.
   */
  private EditInfo replaceTypeParameter(IClassDeclaration classDecl,
      String[] newTypeParams) {
    int start = -1;
    int end = -1;
    StringBuilder buffer = new StringBuilder();
    List typeParams = classDecl.getTypeParameters();
    boolean appendSpace = typeParams.isEmpty();

    if (typeParams.isEmpty()) {
      IName name = classDecl.getNameNode();

      if (name == null) {
        IModifiers mods = classDecl.getModifiers();
        int lookupOffset;

        if (mods == null) {
          lookupOffset = classDecl.getStartingOffset();
        } else {
          lookupOffset = mods.getEndingOffset();
        }

        IToken tok = HelperUtils.findNextToken(_ast, lookupOffset, 35);

        if (tok == null) {
          start = lookupOffset;
        } else {
          start = tok.getEndingOffset();
          buffer.append(' ');
        }
      } else {
        start = name.getEndingOffset();
      }
      end = start;
    } else {
      int[] range = getStartAndEndOffset(typeParams);
      start = range[0];
      end = range[1];
    }

    rebuildParameters(newTypeParams, buffer);

    if (appendSpace) {
      buffer.append(' ');
    }

    return new EditInfo(start, buffer.toString(), end - start);
  }

  /**
   * Extends the parameters' own span to the type-70 token before the first and to the first token
   * of type 71, 68 or 69 after the last, falling back to the parameters' own offsets when a token
   * is not found. typeParams must not be empty.
   */
  private int[] getStartAndEndOffset(List typeParams) {
    IAstNode first = (IAstNode) typeParams.get(0);
    IAstNode last = (IAstNode) typeParams.get(typeParams.size() - 1);
    int sLookupOffset = first.getStartingOffset();
    IToken ltTok = HelperUtils.findPrevToken(_ast, sLookupOffset, 70);
    int start = (ltTok == null) ? sLookupOffset : ltTok.getStartingOffset();
    int eLookupOffset = last.getEndingOffset();
    IToken gtTok = HelperUtils.findNextToken(_ast, eLookupOffset, 71,
        68,
        69);
    int end = (gtTok == null) ? eLookupOffset : gtTok.getEndingOffset();

    return new int[] {
      start, end
    };
  }

  /**
   * Wraps the comma-joined names in angle brackets; an empty array gives <>.
   */
  private void rebuildParameters(String[] typeParams, StringBuilder buffer) {
    buffer.append('<');
    concatenate(typeParams, buffer);
    buffer.append('>');
  }

  /**
   * Recomputes the modifier bit set with one property changed. If the bits differ, the whole
   * modifiers span is replaced with Modifiers(newBits).toString(), or that text plus a space goes
   * at the node start when there was no modifiers node. Returns null when nothing changes or a
   * parameter is given a flag other than FINAL.
   */
  private EditInfo updateModifiers(IAuthorNode oldNode,
      StructureCode propCode, Object newValue) {
    IAstNode astNode = (IAstNode) oldNode.getCookie();
    IModifiers mods = null;
    boolean isParam = false;

    // Only node types 8, 10, 11, 12 and 14 supply modifiers, each read through the type its case
    // casts to. Any other node leaves mods null and is treated as having none, so modBits starts at 0.
    switch (astNode.getNodeType()) {
      case 8:
        mods = ((IClassDeclaration) astNode).getModifiers();

        break;

      case 10:
        mods = ((IFieldDeclaration) astNode).getModifiers();

        break;

      case 11:
      case 14:
        mods = ((IMethodDeclaration) astNode).getModifiers();

        break;

      case 12:
        mods = ((IFormalParameter) astNode).getModifiers();
        isParam = true;

        break;

      default:
        break;
    }

    boolean noModifiers = mods == null;
    int modBits = (noModifiers) ? 0 : mods.getModifierBits();

    int newBits = modBits;

    // Access values must be one of the four known strings; any other value throws through
    // invalidPropertyValue.
    if (propCode == JavaConstants.ACCESS) {
      String oldValue = (String) getPropertyValue(oldNode,
          JavaConstants.ACCESS);

      // Clearing all three access bits lets the new access replace the old one. Example: protected
      // static is 2 | 8 = 10; setting public gives 10 & ~7 = 8, then | 1 = 9.
      if (newBits != 0) {
        newBits &= ~1;
        newBits &= ~2;
        newBits &= ~4;
      }

      if ("public".equals(newValue)) {
        newBits |= 1;
      } else if ("protected".equals(newValue)) {
        newBits |= 2;
      } else if ("private".equals(newValue)) {
        newBits |= 4;
      } else if ("package".equals(newValue)) {
        // package access has no modifier bit of its own
      } else {
        invalidPropertyValue(oldNode.getTypeCode(), propCode, newValue);

        return null;
      }
    } else if (propCode == JavaConstants.ABSTRACT) {
      // Parameters accept only ACCESS and FINAL; every other flag returns null without an edit.
      if (isParam) {
        return null;
      }

      if (((Boolean) newValue).booleanValue()) {
        newBits |= 0x10;
      } else {
        newBits &= ~0x10;
      }
    } else if (propCode == JavaConstants.STRICTFP) {
      if (isParam) {
        return null;
      }

      if (((Boolean) newValue).booleanValue()) {
        newBits |= 0x400;
      } else {
        newBits &= ~0x400;
      }
    } else if (propCode == JavaConstants.STATIC) {
      if (isParam) {
        return null;
      }

      if (((Boolean) newValue).booleanValue()) {
        newBits |= 8;
      } else {
        newBits &= ~8;
      }
    } else if (propCode == JavaConstants.NATIVE) {
      if (isParam) {
        return null;
      }

      if (((Boolean) newValue).booleanValue()) {
        newBits |= 0x40;
      } else {
        newBits &= ~0x40;
      }
    } else if (propCode == JavaConstants.SYNCHRONIZED) {
      if (isParam) {
        return null;
      }

      if (((Boolean) newValue).booleanValue()) {
        newBits |= 0x80;
      } else {
        newBits &= ~0x80;
      }
    } else if (propCode == JavaConstants.TRANSIENT) {
      if (isParam) {
        return null;
      }

      if (((Boolean) newValue).booleanValue()) {
        newBits |= 0x100;
      } else {
        newBits &= ~0x100;
      }
    } else if (propCode == JavaConstants.VOLATILE) {
      if (isParam) {
        return null;
      }

      if (((Boolean) newValue).booleanValue()) {
        newBits |= 0x200;
      } else {
        newBits &= ~0x200;
      }
    } else if (propCode == JavaConstants.FINAL) {
      if (((Boolean) newValue).booleanValue()) {
        newBits |= 0x20;
      } else {
        newBits &= ~0x20;
      }
    }

    // Equal bits mean no edit and null; otherwise the whole modifiers text is regenerated from the
    // bits instead of patched.
    if (newBits != modBits) {
      int offset;
      int deleteSize;

      if (noModifiers) {
        offset = astNode.getStartingOffset();
        deleteSize = 0;
      } else {
        offset = mods.getStartingOffset();
        deleteSize = mods.getEndingOffset() - offset;
      }

      String text = new Modifiers(newBits).toString();

      // The trailing space keeps newly inserted modifiers apart from the token that follows at the
      // node start.
      if (noModifiers) {
        text = text + " ";
      }

      return new EditInfo(offset, text, deleteSize);
    }

    return null;
  }

  private String concatenate(String[] names) {
    StringBuilder buffer = new StringBuilder();
    concatenate(names, buffer);

    return buffer.toString();
  }

  /**
   * Joins names with ", " and no separator before the first, so one name is written as it is.
   */
  private void concatenate(String[] names, StringBuilder buffer) {
    for (int i = 0; i < names.length; i++) {
      if (i > 0) {
        buffer.append(", ");
      }

      buffer.append(names[i]);
    }
  }

  /**
   * The source value wins whenever it is non-null, even an explicit Boolean.FALSE; the compiler
   * value is read only when the source value is null.
   */
  private Object getPropertyValue(IAuthorNode node, StructureCode code) {
    Object value = node.getPropertySourceValue(code);

    if (value != null) {
      return value;
    }

    return node.getPropertyCompilerValue(code);
  }

  /**
   * Finds where a debugger can stop around a zero-based line. Whitespace tokens (type 105) from
   * the line start are skipped, and an empty result comes back if the first other token lies past
   * the line or the line is beyond the file. The first node on the AST path that is neither a unit
   * nor a type (5, 8) is searched. Result lines are one-based and sorted; the range spans that
   * node's first and last lines.
   */
  public DebuggerLineInfo approxBreakableLines(int line) {
    ILineInfo lineInfo = _ast.getTokenStream().getAbsoluteLineInfo();

    if (line >= lineInfo.getNumLines()) {
      return new DebuggerLineInfo(new int[] { }, new Range(line, line),
          false);
    }

    int offset = lineInfo.getStartingOffset(line);

    // The token at the line's first offset is the starting point; getTokenAtOffset is called again
    // from each whitespace token's end until another kind of token or null is found.
    IToken tok = _ast.getTokenStream().getTokenAtOffset(offset, false);

    // skip leading whitespace tokens
    while ((tok != null) && (tok.getType() == 105)) {
      tok = _ast.getTokenStream().getTokenAtOffset(tok.getEndingOffset(),
          false);
    }

    if (tok == null) {
      return new DebuggerLineInfo(new int[] { }, new Range(line, line),
          false);
    }

    offset = tok.getStartingOffset();

    if (offset > lineInfo.getEndingOffset(line)) {
      return new DebuggerLineInfo(new int[] { }, new Range(line, line),
          false);
    }

    List path = HelperUtils.findNode(_ast, offset);
    int pathLen = path.size();

    if (path == null) {
      return null;
    }

    // A path of just one node gets an empty list with a range from 0 to the one-based line of the
    // offset.
    if (pathLen == 1) {
      ILineInfo astLineInfo = _ast.getTokenStream()
          .getAbsoluteLineInfo();
      int endLine = astLineInfo.getLine(offset) + 1;

      return new DebuggerLineInfo(new int[] { },
          new Range(0, endLine), false);
    }

    int firstNonClassDecl = -1;
    IJavaAstNode computedNode = null;
    IJavaAstNode context = null;

    // Scans the path in order: units and types only update context, and the first other node is
    // chosen, stopping the scan.
    for (int i = 0; i < pathLen; i++) {
      IJavaAstNode node = (IJavaAstNode) path.get(i);

      switch (node.getNodeType()) {
        case 5:
        case 8:
          context = node;

          break;

        default:
          computedNode = node;

          break;
      }

      if (computedNode != null) {
        break;
      }
    }

    // If every path node is a unit or type, the last node is used with the one before it as
    // context.
    if (computedNode == null) {
      computedNode = (IJavaAstNode) path.get(pathLen - 1);
      context = (pathLen == 1) ? null : (IJavaAstNode) path.get(pathLen - 2);
    }

    // A set keeps a line once even when several statements on it are breakable.
    Set<Integer> lineNumbers = new HashSet<Integer>();
    getBreakableLines(computedNode, context, lineNumbers);

    ILineInfo astLineInfo = _ast.getTokenStream().getAbsoluteLineInfo();
    int startLine = astLineInfo.getLine(computedNode.getStartingOffset()) + 1;
    int endLine = astLineInfo.getLine(computedNode.getEndingOffset()) + 1;
    int[] numbers;

    if (lineNumbers.isEmpty()) {
      numbers = new int[] { };
    } else {
      numbers = new int[lineNumbers.size()];
      int i = 0;
      Iterator<Integer> it = lineNumbers.iterator();

      while (it.hasNext()) {
        Integer val = (Integer) it.next();
        numbers[i++] = val.intValue();
      }

      Arrays.sort(numbers);
    }

    return new DebuggerLineInfo(numbers, new Range(startLine, endLine), false);
  }

  /**
   * Routes a node to the overload for its kind. Expressions are searched through their children
   * with the expression as context, so only nested statements and declarations inside them add
   * lines.
   */
  private void getBreakableLines(IJavaAstNode node, IJavaAstNode context, Set<Integer> lineNumbers) {
    if (node == null) {
      return;
    }

    if (node instanceof IStatement) {
      getBreakableLines((IStatement) node, context, lineNumbers);
    } else if (node instanceof IExpression) {
      // Leaf expressions add nothing.
      if (node.isLeaf() == false) {
        List kids = node.getChildren();

        int size = kids.size();

        for (int i = 0; i < size; i++) {
          getBreakableLines((IJavaAstNode) kids.get(i), node, lineNumbers);
        }
      }

      return;
    } else {
      switch (node.getNodeType()) {
        case 8:
          getBreakableLines((IClassDeclaration) node, context, lineNumbers);

          break;

        case 10:
          getBreakableLines((IFieldDeclaration) node, context,
              lineNumbers);

          break;

        case 14:
        case 11:
          getBreakableLines((IMethodDeclaration) node, context, lineNumbers);
          break;

        // Initializer blocks (type 13) contribute their body's statements, with the block as
        // context.
        case 13:
          getBreakableLines(((InitializerBlock) node).getBody(), node, lineNumbers);
          break;

        default:
          // no-op for all other type of nodes.
      }
    }
  }

  /**
   * Adds the start line of each statement a debugger can stop at and recurses into nested
   * statements, passing the enclosing statement as the new context; blocks pass their context on
   * unchanged.
   */
  private void getBreakableLines(IStatement stmt, IJavaAstNode context, Set<Integer> lineNumbers) {
    if (stmt == null) {
      return;
    }

    switch (stmt.getNodeType()) {
      case 18: {
        IBlock blk = (IBlock) stmt;
        getBreakableLines(blk, context, lineNumbers);

        return;
      }

      // A local declaration adds its line only when some declarator has an initializer, and only
      // the first such initializer is searched.
      case 20: {
        ILocalVariableDeclarationStatement varDeclStmt = (ILocalVariableDeclarationStatement) stmt;
        List varDecls = varDeclStmt.getDeclarations();

        int size = varDecls.size();

        for (int i = 0; i < size; i++) {
          ILocalVariableDeclaration varDecl = (ILocalVariableDeclaration) varDecls.get(i);
          IVariableInitializer init = varDecl.getInitializer();

          if (init != null) {
            lineNumbers.add(computeLine(varDeclStmt));

            getBreakableLines(init, varDecl, lineNumbers);

            return;
          }
        }

        return;
      }
      // Local type and method declaration statements are searched like their declarations, with
      // the current context.
      case 19:
        IClassDeclarationStatement classDeclStmt = (IClassDeclarationStatement) stmt;
        getBreakableLines(classDeclStmt.getClassDeclaration(), context, lineNumbers);
        return;

      case 65:
        IMethodDeclarationStatement methodDeclStmt = (IMethodDeclarationStatement) stmt;
        getBreakableLines(methodDeclStmt.getMethodDeclaration(), context,
            lineNumbers);
        return;

      // The loop's own line counts only when its condition is not a literal, so a literal
      // condition adds no line while the body is still searched.
      case 30:
        IWhileStatement whileStmt = (IWhileStatement) stmt;

        if (isBreakable(whileStmt.getCondition())) {
          lineNumbers.add(computeLine(stmt));
        }

        getBreakableLines(whileStmt.getStatement(), whileStmt, lineNumbers);

        return;

      // The body comes first; the condition line comes from getWhileToken when present, else from
      // the condition's start.
      case 31:
        DoStatement doStmt = (DoStatement) stmt;

        getBreakableLines(doStmt.getStatement(), doStmt, lineNumbers);

        if (isBreakable(doStmt.getCondition())) {
          if (doStmt.getWhileToken() == null) {
            lineNumbers.add(computeLine(doStmt.getCondition()));
          } else {
            lineNumbers.add(new Integer(_ast.getTokenStream().getAbsoluteLineInfo()
                    .getLine(doStmt.getWhileToken().getStartingOffset()) + 1));
          }
        }

        return;

      // The header line counts when there are init statements or a test that is not a literal.
      case 32:
        IForStatement forStmt = (IForStatement) stmt;

        if (!forStmt.getInitStatements().isEmpty() ||
              isBreakable(forStmt.getTestExpression())) {
          lineNumbers.add(computeLine(stmt));
        }

        getBreakableLines(forStmt.getBody(), forStmt, lineNumbers);

        return;

      // Because blocks pass their context down, a break or continue directly in a loop body block
      // still sees the loop (30, 31, 32 or the enhanced for, 108) and adds nothing; inside an if
      // it sees the if and counts.
      case 34:
      case 35:

        // not breakable directly inside a loop
        switch (context.getNodeType()) {
          case 30:
          case 31:
          case 32:
          case 108:
            return;

          default:
            lineNumbers.add(computeLine(stmt));
        }

        return;

      // These statement types always add their own line without looking inside.
      case 36:
      case 37:
      case 42:
        lineNumbers.add(computeLine(stmt));
        return;

      // A label adds no line; its statement keeps the label's context, so a labeled loop body
      // behaves like an unlabeled one.
      case 24:
        ILabeledStatement lStmt = (ILabeledStatement) stmt;

        getBreakableLines(lStmt.getStatement(), context, lineNumbers);

        return;

      // Expression statements add their line, and their expression is searched for nested
      // declarations.
      case 25:
        lineNumbers.add(computeLine(stmt));

        getBreakableLines(((IStatementExpression) stmt).getExpression(), stmt, lineNumbers);

        return;

      // Type 23 statements contribute nothing.
      case 23:
        // no-op.
        return;

      case 27:
        ISwitchStatement switchStmt = (ISwitchStatement) stmt;
        getBreakableLines(switchStmt, context, lineNumbers);
        return;

      case 26:
        IIfThenElseStatement ifThenElse = (IIfThenElseStatement) stmt;

        if (isBreakable(ifThenElse.getCondition())) {
          lineNumbers.add(computeLine(stmt));
        }

        getBreakableLines(ifThenElse.getTrueStatement(), ifThenElse, lineNumbers);
        getBreakableLines(ifThenElse.getFalseStatement(), ifThenElse, lineNumbers);
        return;

      case 38:
        ISynchronizedStatement syncStmt = (ISynchronizedStatement) stmt;

        if (isBreakable(syncStmt.getExpression())) {
          lineNumbers.add(computeLine(stmt));
        }

        getBreakableLines(syncStmt.getBody(), syncStmt, lineNumbers);
        return;

      case 39:
        ITryStatement tryStmt = (ITryStatement) stmt;
        getBreakableLines(tryStmt, context, lineNumbers);
        return;

      case 108:
        IEnhancedForStatement eForStmt = (IEnhancedForStatement) stmt;

        if (eForStmt.getLocalVariableDeclaration() != null) {
          lineNumbers.add(computeLine(stmt));
        }

        getBreakableLines(eForStmt.getBody(), eForStmt, lineNumbers);
        return;

      // Any statement type without a case throws, so each new statement kind must be given one
      // here.
      default:
        throw new IllegalStateException("unexpected statement " +
                stmt.getNodeType());
    }
  }

  /**
   * Array initializers are searched element by element, each with its parent initializer as
   * context; plain initializers search their expression.
   */
  private void getBreakableLines(IVariableInitializer init, IJavaAstNode context, Set<Integer> lineNumbers) {
    if (init.isArray()) {
      IArrayInitializer arrayInit = init.getArrayInitializer();
      List arrayInits = arrayInit.getInitializerList();

      int arraySize = arrayInits.size();

      for (int arrayIndex = 0; arrayIndex < arraySize; arrayIndex++) {
        IVariableInitializer subInit = (IVariableInitializer) arrayInits.get(arrayIndex);
        getBreakableLines(subInit, init, lineNumbers);
      }
    } else {
      IExpression expr = init.getInitializerExpression();
      getBreakableLines(expr, init, lineNumbers);
    }
  }

  /**
   * Interfaces and annotation types contribute nothing. Members are searched with the declaration
   * as context. A type nested directly in another type adds each constructor's body start line; a
   * top-level type with no constructors adds its declaration line.
   */
  private void getBreakableLines(IClassDeclaration decl, IJavaAstNode context, Set<Integer> lineNumbers) {
    if (decl.isAnnotation() || decl.isInterface()) {
      return;
    }

    // Nested means the context is a type declaration (8); types found elsewhere, such as in a
    // method, count as not nested.
    boolean isInner = (context != null) && (context.getNodeType() == 8);
    boolean hasConstructors = false;

    List body = decl.getBodyDeclarations();
    int size = body.size();

    for (int i = 0; i < size; i++) {
      IJavaAstNode kid = (IJavaAstNode) body.get(i);

      getBreakableLines(kid, decl, lineNumbers);

      switch (kid.getNodeType()) {
        case 14:
          MethodDeclaration constrDecl = (MethodDeclaration) kid;

          if (isInner) {
            int bodyStartOffset = constrDecl.getBodyStartToken().getStartingOffset();
            int line = _ast.getTokenStream().getAbsoluteLineInfo().getLine(bodyStartOffset) + 1;

            lineNumbers.add(new Integer(line));
          }

          hasConstructors = true;
          break;
        default:
          // do nothing.
      }
    }

    List enumConsts = decl.getEnumConstants();
    int size1 = enumConsts.size();

    for (int i = 0; i < size1; i++) {
      IJavaAstNode kid = (IJavaAstNode) enumConsts.get(i);

      getBreakableLines(kid, decl, lineNumbers);

      switch (kid.getNodeType()) {
        case 14:
          MethodDeclaration constrDecl = (MethodDeclaration) kid;

          if (isInner) {
            lineNumbers.add(new Integer(
                    constrDecl.getBodyStartToken().getStartingOffset()));
          }

          hasConstructors = true;
          break;
        default:
          // do nothing.
      }
    }

    // A top-level class with no constructors has its declaration line added so there is still a
    // place to stop for it.
    if (!hasConstructors && !isInner) {
      lineNumbers.add(computeLine((IJavaAstNode) decl));
    }
  }

  /**
   * Only fields with an initializer add their line; the initializer expression is then searched
   * for nested declarations.
   */
  private void getBreakableLines(IFieldDeclaration decl, IJavaAstNode context,
      Set<Integer> lineNumbers) {
    if (decl.getInitializer() == null) {
      return;
    }

    lineNumbers.add(computeLine((IJavaAstNode) decl));
    getBreakableLines(decl.getInitializer().getInitializerExpression(), decl,
        lineNumbers);
  }

  /**
   * Methods with no body add nothing. After the body, a method whose return type has type code 0
   * adds its closing line unless its last statement is of type 34, 35, 36 or 37; constructors
   * always add their closing line.
   */
  private void getBreakableLines(IMethodDeclaration decl, IJavaAstNode context,
      Set<Integer> lineNumbers) {
    IBlock body = decl.getBody();

    if (body == null) {
      return;
    }

    getBreakableLines(body, decl, lineNumbers);

    IType returnType = decl.getReturnType();

    if ((returnType != null) &&
          (returnType.getTypeCode() == 0)) {
      List stmts = body.getStatementList();

      if (stmts.isEmpty()) {
        lineNumbers.add(computeEndLine((IJavaAstNode) decl));
      } else {
        IStatement lastStmt = (IStatement) stmts.get(stmts.size() - 1);

        switch (lastStmt.getNodeType()) {
          case 34:
          case 35:
          case 36:
          case 37:
            break;

          default:
            lineNumbers.add(computeEndLine((IJavaAstNode) decl));
        }
      }
    } else if (decl.isConstructor()) {
      lineNumbers.add(computeEndLine((IJavaAstNode) decl));
    }
  }

  private void getBreakableLines(IBlock block, IJavaAstNode context, Set<Integer> lineNumbers) {
    if (block == null) {
      return;
    }

    List stmts = block.getStatementList();
    int size = stmts.size();

    for (int i = 0; i < size; i++) {
      IStatement stmt = (IStatement) stmts.get(i);
      getBreakableLines(stmt, context, lineNumbers);
    }
  }

  /**
   * The switch line counts when its expression is not a literal. Statements inside get their group
   * as context. Example: in case 1: foo(); break; case 2: bar(); break; the first break adds its
   * line and the last, unlabeled and ending the last group, does not.
   */
  private void getBreakableLines(ISwitchStatement stmt, IJavaAstNode context, Set<Integer> lineNumbers) {
    List blocks = stmt.getSwitchBlocks();

    if (isBreakable(stmt.getSwitchExpression())) {
      lineNumbers.add(computeLine((IJavaAstNode) stmt));
    }

    int size = blocks.size();

    for (int i = 0; i < size; i++) {
      ISwitchBlockStatementGroup gp = (ISwitchBlockStatementGroup) blocks.get(i);

      List stmts = gp.getStatements();
      int jSize = stmts.size();

      for (int j = 0; j < jSize; j++) {
        IStatement subStmt = (IStatement) stmts.get(j);

        if (subStmt.getNodeType() == 34) {
          IBreakStatement bStmt = (IBreakStatement) subStmt;

          // A break is skipped when it is its group's only statement, or when it is unlabeled and
          // ends the last group.
          if ((jSize == 1) ||
                  (((j == (jSize - 1)) && (i == (size - 1))) &&
                     (bStmt.getLabel() == null))) {
            continue;
          }
        } else if (subStmt.getNodeType() == 35) {
          // last statement is continue and is end of cases.
          if ((jSize == 1) || ((j == (jSize - 1)) && (i == (size - 1)))) {
            // A continue is skipped in the same positions, whether it carries a label or not.
            continue;
          }
        }

        getBreakableLines(subStmt, gp, lineNumbers);
      }
    }
  }

  /**
   * Catch blocks are searched only when the try block has statements; a finally block is always
   * searched.
   */
  private void getBreakableLines(ITryStatement stmt, IJavaAstNode context, Set<Integer> lineNumbers) {
    IBlock tryBlock = stmt.getBody();

    if (tryBlock != null) {
      List stmts = tryBlock.getStatementList();

      if (!stmts.isEmpty()) {
        getBreakableLines(tryBlock, stmt, lineNumbers);

        List catches = stmt.getCatchClause();
        int size = catches.size();

        for (int i = 0; i < size; i++) {
          ICatch katch = (ICatch) catches.get(i);

          getBreakableLines(katch.getBody(), katch, lineNumbers);
        }
      }
    }

    IFinally fnlly = stmt.getFinallyClause();

    if (fnlly != null) {
      getBreakableLines(fnlly.getBody(), fnlly, lineNumbers);
    }
  }

  /**
   * One-based line of the node's first offset; computeEndLine below uses the node's last offset.
   */
  private Integer computeLine(IAstNode node) {
    ILineInfo lineInfo = _ast.getTokenStream().getAbsoluteLineInfo();

    return new Integer(lineInfo.getLine(node.getStartingOffset()) + 1);
  }

  private Integer computeEndLine(IAstNode node) {
    ILineInfo lineInfo = _ast.getTokenStream().getAbsoluteLineInfo();

    return new Integer(lineInfo.getLine(node.getEndingOffset()) + 1);
  }

  /**
   * Null and literal (type 0) expressions do not make their statement breakable.
   */
  private boolean isBreakable(IExpression expr) {
    return (expr != null) && (expr.getNodeType() != 0);
  }

  /**
   * Reports whether a dotted name is available through java.lang or an import. Example: for a.b.C,
   * import a.b.* matches by comparing b then a, and import a.b.C by comparing C, b, a. Empty names
   * give false.
   */
  private Boolean isImported(String name) {
    if (name.length() == 0) {
      return Boolean.FALSE;
    }

    String[] parts = toArray(name);
    int len = parts.length;

    // Names of more than two parts starting with java.lang count as imported without looking at
    // the imports.
    if (parts.length > 2) {
      if ("java".equals(parts[0]) && "lang".equals(parts[1])) {
        return Boolean.TRUE;
      }
    }

    ICompilationUnit unit = (ICompilationUnit)_ast.getRoot();

    if (unit == null) {
      return Boolean.FALSE;
    }

    List imports = unit.getImports();
    int size = imports.size();

    for (int i = 0; i < size; i++) {
      IImportDeclaration importDecl = (IImportDeclaration) imports.get(i);

      if (importDecl.getName() == null) {
        continue;
      }

      // A wildcard import is compared with the parts before the last one, a single-type import
      // with the whole name.
      if (importDecl.isMultiple()) {
        if (equals(parts, len - 2, importDecl.getName())) {
          return Boolean.TRUE;
        }
      } else if (equals(parts, len - 1, importDecl.getName())) {
        return Boolean.TRUE;
      }
    }

    return Boolean.FALSE;
  }

  /**
   * Walks the name chain through getNext while stepping the parts backward from endIndex; true
   * once every part down to index 0 has matched, false if the chain ends first or any part
   * differs.
   */
  private boolean equals(String[] parts, int endIndex, IName name) {
    int i = endIndex;

    while ((i >= 0) && (name != null)) {
      String str0 = parts[i];
      String str1 = name.getID();

      if (str0.equals(str1) == false) {
        return false;
      }

      name = name.getNext();
      i--;
    }

    if (i < 0) {
      return true;
    }

    return false;
  }

  /**
   * Splits on every dot and keeps empty parts, unlike parseName, which throws on them. Example:
   * a..b gives [a, "", b]; a string without dots gives a one-element array.
   */
  private String[] toArray(String str) {
    int len;
    int numDot = 0;
    len = str.length();

    for (int i = 0; i < len; i++) {
      char c = str.charAt(i);

      if (c == '.') {
        numDot++;
      }
    }

    String[] parts = new String[numDot + 1];
    int prevIndex = -1;
    int part = 0;
    len = str.length();

    for (int i = 0; i < len; i++) {
      char c = str.charAt(i);

      if (c == '.') {
        parts[part] = str.substring(prevIndex + 1, i);
        part++;
        prevIndex = i;
      }
    }

    parts[part] = str.substring(prevIndex + 1, str.length());
    return parts;
  }

  /**
   * Code 0 takes one String and answers isImported; code 1 takes one Integer line and answers
   * approxBreakableLines; any other code gives null. A wrong argument count or type throws
   * IllegalArgumentException.
   */
  @Override
  public Object getExtraInfo(int code, Object[] args) {
    if (code == 0) {
      if ((args == null) || (args.length != 1)) {
        throw new IllegalArgumentException(
            "Expecting exactly 1 argument but got " +
            String.valueOf(((args == null) ? 0 : args.length)));
      }

      if ((args[0] instanceof String) == false) {
        throw new IllegalArgumentException(
            "The first argument must be of type string.");
      }

      String name = (String) args[0];

      return isImported(name);
    } else if (code == 1) {
      if ((args == null) || (args.length != 1)) {
        throw new IllegalArgumentException(
            "Expecting exactly 1 argument but got " +
            String.valueOf(((args == null) ? 0 : args.length)));
      }

      if ((args[0] instanceof Integer) == false) {
        throw new IllegalArgumentException(
            "The first argument must be of type integer.");
      }

      int line = ((Integer) args[0]).intValue();

      return approxBreakableLines(line);
    }

    return null;
  }

  /**
   * Leaf AST node holding raw source text, built by createExpressionNode for expressions that are
   * not literals; createArgument may rewrite that text to put a name in front of it.
   */
  public static class TextNode extends AstNode {
    private String _text;

    public TextNode(String text) {
      _text = text;
    }

    @Override
    public int getNodeType() {
      return TEXT_NODE;
    }

    @Override
    public boolean isLeaf() {
      return true;
    }

    @Override
    public List<IAstNode> getChildren() {
      return Collections.emptyList();
    }

    @Override
    public String toString() {
      return _text.toString();
    }

    /**
     * Package-private so only code in this package, such as createArgument, can replace the text.
     */
    void setString(String newString) {
      _text = newString;
    }

    String getText() {
      return _text;
    }
  }
}
