package javelin.java.codegen;
import com.bea.compiler.IAstNode;
import com.bea.compiler.IJavelin;
import com.bea.compiler.ILocator;
import com.bea.compiler.IScope;
import com.bea.languages.java.ast.IClassDeclaration;
import com.bea.languages.java.ast.IConstructorInvocation;
import com.bea.languages.java.ast.IName;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javelin.BaseLanguageFile;
import javelin.CodegenResult;
import javelin.java.IJavaLocator;
import javelin.java.JavaLocator;
import javelin.java.JavaNameGenerator;
import javelin.java.Utils;
import javelin.java.ast.ClassDeclaration;
import javelin.java.ast.ConstructorInvocation;
import javelin.java.ast.Modifiers;
import javelin.java.ast.NameNode;
import javelin.java.typesystem.Clazz;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IDeclaredEntity;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.Name;

/**
 * One translator per class being generated; parent links to the enclosing class's translator.
 * Shared state (dummy type, accessor names, accessor counter, synthesized-node map) lives on
 * outerMost, so it is unique across the whole top-level class.
 */
public class IRTranslator
{
  private IRTranslator parent;
  private IRTranslator outerMost;

  private Map _tAstNode2DeclaredEntity;
  private IClassDeclaration theClassDecl;
  private IClass            theClassType;
  private BeAst.Class       theClass;
  private BeAst.LocalVariable theContainingInstanceVariable;
  private LinkedHashMap        localVariables;

  /**
   * Linked sets drop duplicate requests and keep first-request order, so accessor generation order
   * is stable between runs.
   */
  private HashSet protectedMembersRequiringAccessors =
                     new LinkedHashSet();
  private HashSet superclassMembersRequiringAccessors =
                     new LinkedHashSet();

  /**
   * One generated accessor name per (class, opcode) pair for a member; getAccessorName reuses it
   * instead of emitting a second method.
   */
  static class Accessor
  {
    IClass clazz;
    int    opcode;
    String name;

    Accessor( IClass clazz, int opcode, String name )
    {
      this.clazz = clazz;
      this.opcode = opcode;
      this.name = name;
    }
  }

  private final IJavaLocator _locator;
  private final CodegenResult _result;

  private boolean            _simulate = false;


  public static class CodeGenerationException extends Exception {
    public CodeGenerationException( String msg ) {
      super( msg );
    }
  }


  /**
   * Emits a synthetic <init> that forwards to the real constructor. Slot layout is this at 0, then
   * the outer instance for inner classes, then each parameter, then free variables, then the
   * dummy. The order must match makeConstructorAccessorSignature, or the code will not fit the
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

    // localVariables is only live while this method generates code; it is reset to null at the
    // end.
    localVariables = new LinkedHashMap(100);

    BeAst.Block blockStmt = new BeAst.Block();
    int           paramSlot = 0;
    BeAst.LocalVariable theInstance = new BeAst.LocalVariable( "this",
      Utils.makeSignature( constructor.getOuterClass() ),
      1, paramSlot );
    paramSlot++;
    blockStmt.addStmt( new BeAst.LocalVarDeclStmt(theInstance) );

    // If this is an inner class, add an argument holding a reference
    // to the containing instance.
    if (theClassType.isInnerClass())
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
      // Advance by the variable's size so wide types take more than one slot. Example: non-inner,
      // params (int, long, Object) with long size 2 gives slots 1, 2 and 4.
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
    // The dummy is declared so its slot is accounted for, but it is never forwarded; it only keeps
    // this signature distinct from the real constructor's.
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

    // Forwarded arguments follow the same order as the accessor's own parameters: outer instance,
    // declared parameters, then free variables.
    if ( theClassType.isInnerClass() )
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
    // The tree is only needed to produce bytecode; it is dropped once setCode has the result.
    theMethod.setTree( null );
    localVariables = null;
  }


  /**
   * For an instance member, the receiver (of type clazz) becomes the first argument. nArgs counts
   * slots, not parameters. Example: instance method (long, int) with long size 2 gives 1 + 2 + 1 =
   * 4.
   */
  private String makeAccessorSignature( IClass   clazz, IMethod method  )
  {
    // The signature is built from the declared method, not the parameterized instance.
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

    // Exceeding the limit only records a diagnostic; the signature is still returned.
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
   * constructor (int), no free variables gives 1 + 1 + 1 + 1 = 4.
   */
  private String makeConstructorAccessorSignature( IMethod constructor )
    throws CodeGenerationException
  {
    if ( constructor.isParameterizedMethod() )
      constructor = ((IMethod.IParamMethod)constructor).getDeclaredMethod();

    int nArgs = 1; // counts the implicit this

    IClass clazz = constructor.getOuterClass();

    StringBuilder buffer = new StringBuilder( "(" );

    if ( clazz.isInnerClass() )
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
   * A static field reader takes no arguments. An instance reader takes the object as its only
   * argument.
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
   * A writer takes the new value after the object, if any, and returns void.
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
    // A private member gets its accessor on its own declaring class.
    if ( member.isPrivate() )
      return member.getOuterClass();

    if ( member.isProtected() )
    {
      // The search starts at parent, so the current class is never chosen. The first enclosing
      // class that subclasses the member's owner gets the accessor and records the member. null
      // means no accessor class was found.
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


  void noteRequiredSuperclassMemberAccessor( IClass clazz, IMethod method )
  {
    // clazz must be the class of some enclosing translator; the walk has no null stop.
    IRTranslator irt = parent;
    while ( !irt.theClassType.equals(clazz) )
      irt = irt.parent;
    irt.superclassMembersRequiringAccessors.add( method );
  }


  private void generateProtectedMemberAccessors()
  {
    // Protected members are emitted before superclass members.
    for ( Iterator i = protectedMembersRequiringAccessors.iterator();
          i.hasNext(); )
    {
      IDeclaredEntity member = (IDeclaredEntity)i.next();

      if ( member instanceof IMethod )
        generateMethodAccessor( (IMethod)member, false );

      else if ( member instanceof IField )
      {
        generateReadAccessor( (IField)member );

        // Final fields get only a read accessor.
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
    // Created lazily, once per top-level class, and shared by every nested translator.
    if ( outerMost.constructorAccessorDummyType == null )
    {
      IClass outerType = outerMost.theClassType;

      JavaNameGenerator gen =((JavaLocator) _locator).getNameGenerator( clazz );
      String simpleName = gen.getAnonymousName();
      int bits = 24;
      Modifiers mods = new Modifiers( bits );

      outerMost.constructorAccessorDummyType =
        createDummyClassDeclAndClass( simpleName, outerType, mods, true );
    }

    return getType( outerMost.constructorAccessorDummyType );
  }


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


  private String getAccessorName( IClass clazz, IDeclaredEntity fieldOrMethod, int opcode )
  {
    // Lookups are keyed by member, then matched on (class, opcode). New names come from one
    // counter on outerMost, so they never repeat within the top-level class: access$0, access$1,
    // and so on.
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
    return new BeAst.UnaryExpr( 103, subExpr );
  }


  //
  // Utilities
  //
  void classFileLimitExceeded( String msgID, String name,
                               int value, int limit )
  {
    // Simulation runs record no diagnostics.
    if ( _simulate )
      return;

    _result.addDiagnostic( theClassDecl, msgID,
      new Object[] { name, new Integer(value), new Integer(limit) } );
  }


  private void setDebugOptions(BeAst.Class theClass, IJavelin javelin)
  {
    int options = javelin.getJavaLanguage().getEmitDebug();
    // Bits 1, 2 and 4 of the emit-debug value feed the three debug flags in that order.
    theClass.setDebugOptions((options & 1) != 0, (options & 2) != 0, (options & 4) != 0);
  }

  String getUniqueInnerClassName()
  {
    JavaNameGenerator gen = ((JavaLocator) _locator).getNameGenerator(outerMost.theClassType);
    return gen.getAnonymousName();
  }


  private ITypeInfo getType(IAstNode node)
    throws CodeGenerationException
  {
    // The locator is tried first. Entities synthesized here are only found through the fallback
    // map.
    ITypeInfo result = (ITypeInfo)_locator.getDeclaredEntity( node );

    if ( result == null )
      return (IClass)_tAstNode2DeclaredEntity.get( node );

    // An ERROR type stops code generation with an exception instead of emitting code for it.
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
    ConstructorInvocation invocation = (ConstructorInvocation)expr;

    IName              targetName = invocation.isSuper()
    ? invocation.getSuperNode()
    : invocation.getThisNode();
    ILocator.INameInfo nameInfo = _locator.getNameInfo(targetName);

    // Any name-info type other than 5 is rejected.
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
    ILocator.INameInfo nameInfo = _locator.getNameInfo(name);

    int type = nameInfo.getType();
    // A type of 4 passes the assertion but still throws below; only 5 yields a method.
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

    // Return and parameter types are checked before use, so no ERROR type reaches signature
    // building.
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
   * Null-safe comparison: two nulls are equal, and one null is unequal to anything.
   */
  private boolean eq(Name n1, Name n2)
  {
    if (n1 == null && n2 == null) return true;
    else if (n1 == null || n2 == null) return false;
    return n1.equals(n2);
  }
}
