package javelin.java.codegen;

import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ILineInfo;
import com.bea.compiler.IToken;
import com.bea.languages.java.ast.IClassBodyDeclaration;
import com.bea.languages.java.ast.IClassDeclaration;
import com.bea.languages.java.ast.IClassInstanceCreationExpression;
import com.bea.languages.java.ast.IExpression;
import com.bea.languages.java.ast.IFieldDeclaration;
import com.bea.languages.java.ast.IMethodDeclaration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import javelin.java.IJavaLocator;
import javelin.java.Utils;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IDeclaredEntity;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.IParamType;
import javelin.java.typesystem.ITypeInfo;

import workshop.util.ArraySet;

public class IRTranslator {

    /**
     * Raised when code for a class cannot be generated.
     */
    public static class CodeGenerationException extends Exception {
        public CodeGenerationException(final String msg) {
            super(msg);
        }
    }

    /**
     * Translator of the enclosing class. Its nestLevel names the containing-instance parameter of
     * an anonymous constructor.
     */
    private IRTranslator parent;
    private IClass theClassType;
    private List theClassBody;
    private BeAst.Class theClass;
    private BeAst.LocalVariable thisVariable;
    private BeAst.LocalVariable theContainingInstanceVariable;
    private BeAst.LocalVariable[] enumParams;
    // collect the inner class objects that this class refers to
    private LinkedHashSet referencedInnerClasses = new LinkedHashSet();

    private List instanceInitializers = new ArrayList();
    private List classInitializers = new ArrayList();

    private boolean hasAssertions;
    private boolean inConstructor;

    /**
     * Only non-null while one method body is being generated. Each method gets a fresh map and
     * clears it afterwards.
     */
    private LinkedHashMap localVariables;
    
    private final IJavaLocator _locator; //Needed in order to map IR nodes to line numbers

    /**
     * Builds the static initializer. Flag 8 is the JVM static bit.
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
     * For each concrete instance method, emits a bridge for every erased signature of an inherited
     * method it overrides. The method's own erased signature goes into the set first, so no bridge
     * ever duplicates the real method.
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
     * The same bridgeMethods set is passed down through every recursion level. Each signature is
     * therefore bridged at most once per target method.
     */
    private void generateBridgeMethodIfNeeded(final IMethod target, final IMethod overridden, final List<IClass> intfs,
            final IClass zuper, final Set bridgeMethods) {
        // get all methods with same name and parameterTypes as this method,
        // but in superclass(es)
        for (final Iterator iterator = getOverrides(overridden, intfs, zuper).iterator(); iterator.hasNext();) {
            final IMethod override = (IMethod) iterator.next();
            IMethod declaredMethod = override;
            // Parameterized views are unwrapped to the declared method. The bridge signature then
            // uses the erased declared types.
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
     * The bridge's flags are the target's flags plus the JVM bridge bit, 0x40. It receives the
     * bridge's parameter types, casts each reference argument to the target's type, and invokes
     * the target on this.
     */
    private void generateBridgeMethod(final IMethod target, final IMethod bridge, final String bsig) {
        final BeAst.Method method = new BeAst.Method(theClass, bridge.getID(), bsig);
        method.setAccessFlags(getAccessFlags(target) | 0x40);
        final BeAst.Block blockStmt = new BeAst.Block();
        int paramSlot = 0;
        // "this" variable
        thisVariable = new BeAst.LocalVariable("this", Utils.makeSignature(theClassType), 1, paramSlot++);
        blockStmt.addStmt(new BeAst.LocalVarDeclStmt(thisVariable));
        // method parameters
        final List params = bridge.getParameterTypes();
        final List tparams = target.getParameterTypes();
        final LinkedList args = new LinkedList();
        for (int i = 0, size = params.size(); i < size; i++) {
            final IClass paramType = (IClass) params.get(i);
            final String name = "x" + i;
            final BeAst.LocalVariable localVar = new BeAst.LocalVariable(name, Utils.makeSignature(paramType),
                    getLocalVariableSize(paramType), paramSlot);
            // A two-slot parameter advances the slot by 2. For example, with parameters (Object,
            // two-slot, Object) the slots are this=0, 1, 2–3 and 4.
            paramSlot += localVar.size;
            blockStmt.addStmt(new BeAst.LocalVarDeclStmt(localVar));
            BeAst.Expr arg = new BeAst.LocalRefExpr(classifyType(paramType), localVar);
            final IClass toType = (IClass) tparams.get(i);
            // Primitive parameters are passed without a cast.
            if (!toType.isPrimitive()) {
                arg = checkCast(arg, paramType, toType);
            }
            args.add(arg);
        }
        // just make it a regular invoke call
        final BeAst.Expr thisref = new BeAst.LocalRefExpr(2, thisVariable);
        BeAst.Expr invoke = invokeExpr(theClassType, target, thisref, args);
        BeAst.Stmt returnStmt;
        if (target.getReturnType().isVoidType()) {
            blockStmt.addStmt(new BeAst.ExprStmt(invoke));
            returnStmt = new BeAst.ReturnStmt();
        }
        else {
            // A primitive bridge return type is returned without a cast.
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
     * interfaces. Only members inherited by the class being compiled are kept.
     */
    private List<IMethod> getOverrides(final IMethod m, List intfs, final IClass zuper) {
        final String name = m.getID();
        final List<ITypeInfo> pts = m.getParameterTypes();
        final List<IMethod> result = new ArrayList<>(1);
        final List sms = zuper.getMethods(name, pts);
        for (final Iterator iter = sms.iterator(); iter.hasNext();) {
            final IMethod sm = (IMethod) iter.next();
            if ((sm != null) && isInherited(sm, theClassType)) {
                result.add(sm);
            }
        }
        for (int i = 0; i < intfs.size(); i++) {
            final IClass intf = (IClass) intfs.get(i);
            final List ims = intf.getMethods(name, pts);
            for (final Iterator iter = ims.iterator(); iter.hasNext();) {
                final IMethod im = (IMethod) iter.next();
                if ((im != null) && isInherited(im, theClassType)) {
                    result.add(im);
                }
            }
        }
        return result;
    }

    private static boolean isInherited(final IDeclaredEntity member, final IClass clazz) {
        return !member.isPrivate() && member.isAccessibleFrom(clazz);
    }

    /**
     * Without enumParams, this calls the superclass's no-argument constructor. The containing
     * instance, if any, goes first, followed by free variables. With enumParams, name and ordinal
     * are forwarded, so the array needs at least two entries.
     */
    private BeAst.Stmt generateSuperclassConstructorCall(final IClass superclass,
            final BeAst.LocalVariable[] enumParams) throws CodeGenerationException {
        referToClass(superclass);
        if (enumParams == null) {
            final IMethod superclassConstructor = superclass.getConstructor(Collections.emptyList());
            // construct argument list
            final LinkedList argumentList = new LinkedList();
            if (superclass.isInnerClass()) {
                // pass a reference to the superclass's containing instance
                argumentList.addFirst(generateThisReference(superclass.getOuterClass()));
            }
            passFreeVariables(superclass, argumentList);
            return new BeAst.ExprStmt(invokeConstructor(80, 1, superclass,
                    superclassConstructor, generateThisReference(), argumentList));
        }
        else {
            // this code path is for Java enums
            final String className = Utils.getName(superclass);
            // construct argument list
            final List enumArgs = new ArrayList(2);
            enumArgs.add(new BeAst.LocalRefExpr(2, enumParams[0]));
            enumArgs.add(new BeAst.LocalRefExpr(10, enumParams[1]));
            final BeAst.InvokeExpr invoke = new BeAst.InvokeExpr(80, 1, theClass.constantPool
                    .addMethodRef(className, "<init>", "(Ljava/lang/String;I)V"), generateThisReference(), enumArgs);
            return new BeAst.ExprStmt(invoke);
        }
    }

    /**
     * A type is treated as String only when its signature is exactly Ljava/lang/String;.
     */
    private boolean isOfTypeString(final IExpression expr) throws CodeGenerationException {
        final ITypeInfo type = getType(expr);
        return isOfTypeString(type);
    }

    private boolean isOfTypeString(final ITypeInfo type) {
        return type.isReferenceType() && Utils.makeSignature(type).equals("Ljava/lang/String;");
    }

    /**
     * Maps a type to the category number used by LocalRefExpr and ReturnStmt. void and reference
     * types have fixed categories. Unlisted primitive codes give 0.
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
     * Builds a JVM method descriptor. When unwrap is set, the declared method's erased types are
     * used. nArgs counts parameter slots, including this for instance methods.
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
        // The JVM allows at most 255 parameter slots. An instance method taking 127 two-slot
        // values uses 1 + 254 = 255 and passes; a 128th one exceeds the limit.
        if (nArgs > 255) {
            classFileLimitExceeded("back-end.method.args-too-big", method.getOuterClass().getName() + '.' + method.getID()
                    + buffer.toString(), nArgs, 255);
        }
        return buffer.toString();
    }

    /**
     * Constructor descriptors put enum name and ordinal, or the outer instance for inner classes,
     * before the declared parameters. Free-variable types are appended last. For an inner class
     * with declared (int, two-slot), nArgs is 1 + 1 + 1 + 2 = 5 before free variables.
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
     * Exactly two primitive type codes take two local slots; every other type, including
     * references, takes one.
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
     * The result is one-based. 0 means unknown: either there is no token, or the token has an
     * ending offset of 0 and is treated as synthetic.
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
     * Local and anonymous classes are given no outer class. Anonymous classes are also given no
     * inner name.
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
     * Keeps the text after the first '$'. For an ID of A$1B this gives 1B. An ID with no '$' is
     * returned whole, because indexOf yields -1.
     */
    private String getLocalClassName(final IClass type) {
        final String name = type.getID();
        final int dollar = name.indexOf('$');
        return name.substring(dollar + 1);
    }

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
            // For fields, 0x40 is the JVM volatile bit. The same value marks a bridge method.
            accessFlags |= 0x40;
        }
        return accessFlags;
    }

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
        // Constructors of a strictfp class are marked strictfp even when they are not declared
        // that way.
        if (method.isConstructor() && method.getOuterClass().isStrictFP()) {
            accessFlags |= 0x800;
        }
        return accessFlags;
    }

    /* Anonymous class support */

    private void generateAnonymousClass(final IClassInstanceCreationExpression expr) throws CodeGenerationException {
        final IClass baseType;
        // For node type 107, the base type is the anonymous class's own superclass. Otherwise it
        // is taken from the type named in the expression.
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
        // 48 sets the JVM final and super bits.
        theClass.setAccessFlags(48);
        referToClass(theClassType.getSuperclass());
        referToClass(theClassType);
        // An interface base is added as an interface; the superclass set above still applies.
        if (baseType.isInterface()) {
            theClass.addInterface(Utils.getName(baseType));
            referToClass(baseType);
        }
        theClass.setSourceFile(theClassType.getDeclaringFile().getIFile().getName());
        // generate synthetic field for the containing instance
        if (theClassType.isInnerClass()) {
            generateContainingInstanceField();
        }
        createFreeVariableBindings();
        for (int i = 0, size = theClassBody.size(); i < size; i++) {
            final IClassBodyDeclaration d = (IClassBodyDeclaration) theClassBody.get(i);
            // Body declarations of any other node type are skipped. Instance initializers are only
            // collected here and emitted later by the constructor.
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
        // The constructor is generated after the body, so all collected instance initializers go
        // into it.
        generateAnonymousConstructor(expr);
        generateProtectedMemberAccessors();
        // hasAssertions is tested only after the body has been translated. A static initializer is
        // emitted only in that case.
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
     * Parameter slots are laid out in this order: this, the containing instance, the superclass's
     * containing instance, enum name and ordinal, the declared parameters, then the free
     * variables.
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
        // Named $0. It is only forwarded to the superclass constructor and is not stored.
        if (superclassType.isInnerClass()) {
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
        // The containing-instance field is stored before the superclass constructor call, so it is
        // already set while that constructor runs.
        if (theClassType.isInnerClass()) {
            initializeContainingInstanceField(blockStmt, theContainingInstanceVariable);
        }
        // construct argument list
        final LinkedList argumentList = new LinkedList();
        // The superclass arguments follow the same order as the parameters: containing instance,
        // name, ordinal, declared arguments, free variables.
        if (superclassType.isInnerClass()) {
            argumentList.add(new BeAst.LocalRefExpr(2, superclassContainingInstanceVariable));
        }
        // anonymous enums pass name and ordinal on to the superclass
        if (theClassType.isEnum()) {
            argumentList.add(new BeAst.LocalRefExpr(2, enumName));
            argumentList.add(new BeAst.LocalRefExpr(10, ordinal));
        }
        for (int i = 0; i < superArgs.length; i++) {
            argumentList.add(new BeAst.LocalRefExpr(superArgTypes[i], superArgs[i]));
        }
        passFreeVariables(superclassType, argumentList);

        // call the superclass constructor with the same arguments
        blockStmt.addStmt(new BeAst.ExprStmt(invokeConstructor(80, 1, superclassType,
                constructor, generateThisReference(), argumentList)));

        // update free variable bindings
        initFreeVariableBindings(blockStmt);
        // translate initializers.
        translateInitializers(instanceInitializers, blockStmt);
        // force a return statement.
        blockStmt.addStmt(new BeAst.ReturnStmt());

        theMethod.setTree(blockStmt);
        // Generate the bytecodes for the constructor, then drop its tree.
        theMethod.setCode(new BytecodeGenerator().generateBytecodesForMethod(theMethod));
        theMethod.setTree(null);
        // Per-constructor state is cleared so later methods do not reuse this constructor's
        // locals.
        thisVariable = null;
        localVariables = null;
        inConstructor = false;
    }
}
