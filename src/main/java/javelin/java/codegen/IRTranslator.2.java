package javelin.java.codegen;
import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.IAssertStatement;
import com.bea.languages.java.ast.IBlock;
import com.bea.languages.java.ast.IBreakStatement;
import com.bea.languages.java.ast.IClassDeclarationStatement;
import com.bea.languages.java.ast.IConstructorInvocation;
import com.bea.languages.java.ast.IContinueStatement;
import com.bea.languages.java.ast.IDoStatement;
import com.bea.languages.java.ast.IEmptyStatement;
import com.bea.languages.java.ast.IEnhancedForStatement;
import com.bea.languages.java.ast.IExpression;
import com.bea.languages.java.ast.IFieldDeclaration;
import com.bea.languages.java.ast.IForStatement;
import com.bea.languages.java.ast.IFormalParameter;
import com.bea.languages.java.ast.IIfThenElseStatement;
import com.bea.languages.java.ast.IInitializerBlock;
import com.bea.languages.java.ast.ILabeledStatement;
import com.bea.languages.java.ast.ILocalVariableDeclaration;
import com.bea.languages.java.ast.ILocalVariableDeclarationStatement;
import com.bea.languages.java.ast.IMethodDeclaration;
import com.bea.languages.java.ast.IReturnStatement;
import com.bea.languages.java.ast.IStatement;
import com.bea.languages.java.ast.IStatementExpression;
import com.bea.languages.java.ast.ISwitchStatement;
import com.bea.languages.java.ast.ISynchronizedStatement;
import com.bea.languages.java.ast.IThrowStatement;
import com.bea.languages.java.ast.ITryStatement;
import com.bea.languages.java.ast.IVariableInitializer;
import com.bea.languages.java.ast.IWhileStatement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import javelin.java.Utils;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.ITypeInfo;

public class IRTranslator {
  public static class CodeGenerationException extends Exception {
    public CodeGenerationException(String msg) {
      super(msg);
    }
  }

  private IRTranslator parent;
  private IClass theClassType;
  private IMethodDeclaration theMethodDecl;
  private BeAst.Class theClass;
  private BeAst.LocalVariable thisVariable;
  private BeAst.LocalVariable theContainingInstanceVariable;
  private BeAst.LocalVariable[] enumParams;
  private List instanceInitializers = new ArrayList();
  private boolean inConstructor;

  // localVariables maps (method) formal parameter IASTs
  // and local var descriptor IASTs to LocalVariables
  private LinkedHashMap localVariables;

  /**
   * Emits initializers in list order, so fields and initializer blocks run in that order. Only
   * node types 10 and 13 are handled. Any other type fails the assert when assertions are enabled
   * and is skipped otherwise.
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
   * Assumes decl has an initializer, since init is dereferenced without a check. Static fields are
   * assigned with no receiver. Instance fields are assigned through a this reference, so this must
   * only be called while thisVariable is set.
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
      // The catch only adds diagnostics to stderr for the failing field and then rethrows the same
      // exception.
      try {
        rhsExpr = typeConvert(translateExpression(expr), exprType, type);
      } catch(NullPointerException e) {
        System.err.println("field Type = " + type.getDisplayName() + " field name = " + field.getID());
        System.err.println("expr type = " + (exprType == null ? "null" : exprType.getDisplayName()));
        throw e;
      }
    }
    // The field reference is keyed by this class's name, the field ID and the type signature.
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
    initStmt.setLineNumber(computeLine(decl));
    blockStmt.addStmt(initStmt);
  }

  /**
   * Emits one method and generates its bytecodes at once when there is a body. thisVariable and
   * localVariables hold per-method state and are cleared before returning.
   */
  private void translateMethodDeclaration(IMethodDeclaration decl) throws CodeGenerationException {
    theMethodDecl = decl;
    IMethod method = getMethod(decl);
    BeAst.Method theMethod = new BeAst.Method(theClass, method.getID(), makeMethodSignature(method, true));
    theMethod.setAccessFlags(getAccessFlags(method));
    // Interface methods get 1025 (public abstract), replacing whatever getAccessFlags returned.
    if (theClassType.isInterface()) {
      // public abstract
      theMethod.setAccessFlags(1025);
    }
    theClass.addMethod(theMethod);

    LinkedList exceptions = new LinkedList();
    for (Iterator i = method.getExceptionTypes().iterator(); i.hasNext();) {
      ITypeInfo throwType = (ITypeInfo) i.next();
      referToClass(throwType);
      exceptions.add(theClass.constantPool.addClass(Utils.getName(throwType)));
    }
    theMethod.setExceptions(exceptions);

    // A null body produces a method with no code and no local variables. Exceptions, signature and
    // annotations are still attached.
    if (decl.getBody() != null) {
      localVariables = new LinkedHashMap(100);
      BeAst.Block blockStmt = new BeAst.Block();

      // Instance methods reserve slot 0 for this. Parameters then advance by each variable's size.
      // For an instance method (int a, long b, Object c), if the long reports size 2, the slots
      // are a=1, b=2, c=4.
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
        addLocalVariable(param, localVar);
      }

      // Appends the body to the block that already holds the parameter declarations, so those
      // declarations come first.
      translateBlock(blockStmt, decl.getBody());

      // Only void methods get a trailing return, placed on the body's end line. Other methods rely
      // on the body's own return or throw.
      if (method.getReturnType().isVoidType()) {
        BeAst.Stmt returnStmt = new BeAst.ReturnStmt();
        returnStmt.setLineNumber(computeEndLine(decl.getBody()));
        blockStmt.addStmt(returnStmt);
      }
      // The tree is kept only while bytecodes are generated and is dropped afterward.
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
    if (decl.getDefaultValue() != null) {
      theMethod.attributes.add(new BeAst.AnnotationDefaultAttribute(theClass,
                                                                    translateMemberValue(decl.getDefaultValue(), method.getReturnType())));
    }
    if (needsAccessor(decl)) {
      generateMethodAccessor(method, false);
    }
  }

  /**
   * Slot layout: this at 0, then enum name and ordinal or the outer instance, then declared
   * parameters, then free-variable parameters. For example, an enum constructor (int x) gives
   * this=0, name=1, ordinal=2, x=3. An inner class constructor (int x) gives this=0, this$N=1,
   * x=2.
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

    paramSlot = setupFreeVariableParameters(paramSlot, blockStmt);

    IBlock body = decl.getBody();
    blockStmt.setLineNumber(computeLine(body));

    List stmts = body.getStatementList();
    int numStmts = stmts.size();
    IStatement firstStmt = (numStmts == 0) ? null : (IStatement) stmts.get(0);
    IStatement stmt;

    // Three entry shapes, in this order. After an explicit super(...) call, the outer-instance
    // field is stored first, then the super call, then free-variable bindings and instance
    // initializers, then the remaining statements. A this(...) call gets no field store, bindings
    // or initializers, because the constructor it delegates to runs them and repeating them would
    // initialize twice.
    if ((firstStmt != null) && isExplicitSuperclassConstructorInvocation(firstStmt)) {
      if (theClassType.isInnerClass())
        initializeContainingInstanceField(blockStmt, theContainingInstanceVariable);
      blockStmt.addStmt(translateStatement(firstStmt));
      initFreeVariableBindings(blockStmt);
      translateInitializers(instanceInitializers, blockStmt);
      for (int i = 1; i < numStmts; i++) {
        stmt = (IStatement) stmts.get(i);
        blockStmt.addStmt(translateStatement(stmt));
      }
    } else if ((firstStmt != null) && isAlternateConstructorInvocation(firstStmt)) {
      blockStmt.addStmt(translateStatement(firstStmt));
      for (int i = 1; i < numStmts; i++) {
        stmt = (IStatement) stmts.get(i);
        blockStmt.addStmt(translateStatement(stmt));
      }
    } else {
      // With no explicit constructor call, a super call is synthesized. It is skipped when
      // getSuperclass() returns null. enumParams is null here unless the class is an enum.
      if (theClassType.isInnerClass())
        initializeContainingInstanceField(blockStmt, theContainingInstanceVariable);
      if (theClassType.getSuperclass() != null) {
        blockStmt.addStmt(generateSuperclassConstructorCall(theClassType.getSuperclass(),
                                                            enumParams));
      }
      initFreeVariableBindings(blockStmt);
      translateInitializers(instanceInitializers, blockStmt);
      for (int i = 0; i < numStmts; i++) {
        stmt = (IStatement) stmts.get(i);
        blockStmt.addStmt(translateStatement(stmt));
      }
    }

    // Constructors always end with an implicit return. The reset below includes inConstructor and
    // enumParams, which hold for this constructor only.
    BeAst.Stmt returnStmt = new BeAst.ReturnStmt();
    returnStmt.setLineNumber(computeEndLine(body));
    blockStmt.addStmt(returnStmt);
    theMethod.setTree(blockStmt);
    theMethod.setCode(new BytecodeGenerator().generateBytecodesForMethod(theMethod));
    theMethod.setTree(null);
    thisVariable = null;
    localVariables = null;
    inConstructor = false;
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

    if (needsAccessor(decl)) {
      generateConstructorAccessor(constructor);
    }
  }

  /**
   * True only for a statement expression (25) wrapping a constructor invocation (15) that is a
   * super(...) call. The check for 25 must come before the cast.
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
   * Same shape as above, but matches this(...) calls.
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
   * Dispatches on AST node type. An unknown type fails the assert when assertions are enabled and
   * returns null otherwise. That null is then added to the enclosing block unchecked.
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

  /**
   * Fills the given block rather than a new one, and sets both start and end line numbers from the
   * source block.
   */
  private BeAst.Block translateBlock(BeAst.Block blockStmt, IBlock block)
    throws CodeGenerationException
  {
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

  /**
   * A local class is translated as a separate class. Its declaration leaves only an empty
   * statement in place.
   */
  private BeAst.Stmt translateClassDeclarationStatement(IClassDeclarationStatement stmt)
    throws CodeGenerationException 
  {
    translateLocalClassDeclaration(stmt.getClassDeclaration());
    return new BeAst.EmptyStmt();
  }

  /**
   * Each declarator is registered in localVariables before its initializer is translated. Unlike
   * parameters, locals get no slot here. A declarator without an initializer becomes a bare
   * declaration.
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
    BeAst.Stmt labeledStmt = translateStatement(stmt.getStatement());
    // The label goes onto the translated inner statement; no separate wrapper node is created.
    labeledStmt.addLabel(stmt.getLabel());
    return labeledStmt;
  }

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

  private BeAst.Stmt translateIfThenElseStatement(IIfThenElseStatement stmt)
    throws CodeGenerationException
  {
    ITypeInfo exprType = getType(stmt.getCondition());
    BeAst.Expr expr = translateExpression(stmt.getCondition());
    // The condition is converted from its static type to primitive boolean before it is used as a
    // branch test.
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
    // The line number comes from the condition rather than the statement, since the test runs
    // after the body.
    doStmt.setLineNumber(computeLine(stmt.getCondition()));
    return doStmt;
  }

}
