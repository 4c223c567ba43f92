package javelin.java;

import com.bea.compiler.IAstNode;
import com.bea.compiler.ILocator;
import com.bea.languages.java.ast.IArrayAccess;
import com.bea.languages.java.ast.IArrayCreationExpression;
import com.bea.languages.java.ast.IArrayInitializer;
import com.bea.languages.java.ast.IBinaryExpression;
import com.bea.languages.java.ast.ICastExpression;
import com.bea.languages.java.ast.IClassInstanceCreationExpression;
import com.bea.languages.java.ast.IClassLiteral;
import com.bea.languages.java.ast.IExpression;
import com.bea.languages.java.ast.IFieldAccess;
import com.bea.languages.java.ast.ILiteral;
import com.bea.languages.java.ast.IMethodInvocation;
import com.bea.languages.java.ast.IName;
import com.bea.languages.java.ast.INameExpression;
import com.bea.languages.java.ast.ITernaryExpression;
import com.bea.languages.java.ast.ITypeExpression;
import com.bea.languages.java.ast.IUnaryExpression;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javelin.CPL;
import javelin.java.ast.ArrayCreationExpression;
import javelin.java.ast.ClassInstanceCreationExpression;
import javelin.java.ast.MethodInvocation;
import javelin.java.ast.NameNode;
import javelin.java.ast.ThisExpression;
import javelin.java.typesystem.Clazz;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IConstant;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.Name;

public class JavaChecker {
    private boolean _resolvingConstants = false;
    private JavaLocator _locator;
    private CPL _cpl;
    private JavaSourceFile _file;
    private JavaScope _scope;
    private final Set _markers;

    private class Applicable implements IApplicable {
        protected final boolean _allowProtected;
        protected final IClass _context;

        public Applicable(boolean allowProtected, IClass scopeClass) {
            _allowProtected = allowProtected;
            _context = scopeClass;
        }

        public boolean isApplicable(IMethod callable) {
            return isApplicable(callable, _allowProtected);
        }

        /**
         * When protected access is not allowed, access code 1 is checked as code 2. Every other
         * code is passed on unchanged.
         */
        public boolean isApplicable(IMethod callable, boolean allowProtected) {
            int access = callable.getAccess();
            if (access == 1 && !allowProtected)
                access = 2;
            return callable.isAccessibleFrom(_context, access);
        }

        public String describe(String args) {
            return args;
        }
    }

    private static interface IApplicable {
        public boolean isApplicable(IMethod callable);

        public String describe(String args);
    }

    //--------------------------------------------------------------------------
    // Expressions
    //--------------------------------------------------------------------------
    /**
     * Check the expression, set its type and, if applicable, the constant
     * value, then update the definite assignment state.
     */
    private void checkExpression(IExpression expr, int ref, StatementInfo si, IClass assignmentContext) {
        // A null expression returns before the true/false sets are cleared, so a caller reading
        // them afterwards gets null and can tell that nothing was checked.
        if (expr == null)
            return;
        // Clear the true/false sets before checking, so that only the expression checked here
        // fills them.
        si.setDaFalse(null);
        si.setDaTrue(null);

        // This copy of the state before the expression is what setDavAfterExpression returns to
        // when the expression turns out to be a constant boolean.
        StatementInfo.DefAssign davBefore = si.getDefiniteAssignment().copy();

        switch (expr.getNodeType()) {
            case 0:
                checkLiteral((ILiteral) expr, false, si);
                break;
            case 15:
                break;
            case 44:
                checkClassLiteral((IClassLiteral) expr, si);
                break;
            case 45:
                checkThisExpression((ThisExpression) expr, si);
                break;
            case 46:
                checkClassInstanceCreationExpression((ClassInstanceCreationExpression) expr, null, si, assignmentContext);
                break;
            case 47:
                checkArrayCreationExpression((ArrayCreationExpression) expr, si);
                break;
            case 58:
                checkNameExpression((INameExpression) expr, ref, si);
                break;
            case 49:
                checkFieldAccess((IFieldAccess) expr, ref, si);
                break;

            case 50:
                checkMethodInvocation((MethodInvocation) expr, si, assignmentContext);
                break;
            case 51:
                checkArrayAccess((IArrayAccess) expr, ref, si);
                break;
            case 59:
                checkTypeExpression((ITypeExpression) expr);
                break;
            case 52:
                checkCastExpression((ICastExpression) expr, si);
                break;

            case 57:
                checkTernaryExpression((ITernaryExpression) expr, si);
                break;
            case 55:
                checkUnaryExpression((IUnaryExpression) expr, si);
                break;
            case 56:
                IBinaryExpression e = (IBinaryExpression) expr;
                IExpression operand0 = e.getFirst();
                IExpression operand1 = e.getSecond();
                int opcode = e.getOpcode();

                // The first operand is checked before the second so that its true/false sets can
                // decide the state the second operand starts from.
                checkExpression(operand0, getReadType(opcode), si);

                StatementInfo.DefAssign da0False = si.getDaFalse();
                StatementInfo.DefAssign da0True = si.getDaTrue();
                // Clear the sets after saving them so that the first operand's values cannot be
                // mistaken for the second operand's.
                si.setDaFalse(null);
                si.setDaTrue(null);

                ITypeInfo op0Type = getType((IAstNode) e.getFirst());
                if (op0Type == IClass.Types.BOOLEAN) {
                    // The right side of && runs only when the left side was true, and the right
                    // side of || only when it was false. The second operand therefore starts from
                    // that state.
                    if (e.getOpcode() == 13) { // &&
                        si.setDefiniteAssignment(da0True.copy());
                    } else if (e.getOpcode() == 12) { // ||
                        si.setDefiniteAssignment(da0False.copy());
                    }
                }

                // Only opcode 0 passes the first operand's type on as the context for checking the
                // second operand. Every other opcode checks it with no context.
                assignmentContext = null;
                if (e.getOpcode() == 0) {
                    assignmentContext = resolveSuperTypes(op0Type);
                }

                checkExpression(operand1, 1, si, assignmentContext);

                StatementInfo.DefAssign da1False = si.getDaFalse();
                StatementInfo.DefAssign da1True = si.getDaTrue();
                si.setDaFalse(null);
                si.setDaTrue(null);

                checkBinaryExpression(e, si);

                // Both sets are null only when there was no second operand to check, because any
                // checked expression leaves them set.
                if (da1False != null && da1True != null) {
                    setDavAfterBinaryExpression(e, si, da0True, da0False, da1True, da1False);
                }
                break;
            default:
                throw new IllegalStateException("unexpected AST node type: " + expr.getNodeType());
        }

        // This must run after the node's type is set, because it reads the type and the constant
        // recorded for the expression.
        setDavAfterExpression(expr, davBefore, si);

        // Every checked node except type 15 ends with a declared entity. ERROR fills any gap so
        // later lookups never see null.
        if (expr.getNodeType() != 15 && _locator.getDeclaredEntity(expr) == null) {
            _locator.setDeclaredEntity(expr, IClass.Types.ERROR);
        }
    }

    /**
     * Sets the true/false sets for the expression just checked. For a constant true, the false set
     * is filled completely: the false case cannot happen, so every variable counts as assigned on
     * that path. A constant false does the same to the true set. Any other expression keeps
     * whatever sets it already has, and each missing set becomes a copy of the current state.
     */
    private void setDavAfterExpression(IExpression expr, StatementInfo.DefAssign davBefore, StatementInfo si) {

        // OK, now we have to detect situations such as: if (false) {}
        IConstant exprConst = _locator.getConstant(expr);
        ITypeInfo exprType = (ITypeInfo) _locator.getDeclaredEntity(expr);
        if (exprConst != null && exprType == IClass.Types.BOOLEAN && exprConst.getTypeCode() == 0) {
            if (((Boolean) exprConst.getValue()).booleanValue()) {
                si.setDefiniteAssignment(davBefore);
                si.setDaTrue(davBefore.copy());
                si.setDaFalse(davBefore.copy().fill(true));
            } else {
                si.setDefiniteAssignment(davBefore);
                si.setDaTrue(davBefore.copy().fill(true));
                si.setDaFalse(davBefore.copy());
            }

        } else {
            if (si.getDaTrue() == null) {
                si.setDaTrue(si.getDefiniteAssignment().copy());
            }
            if (si.getDaFalse() == null) {
                si.setDaFalse(si.getDefiniteAssignment().copy());
            }
        }
    }

    //--------------------------------------------------------------------------
    // Variable Checker
    //--------------------------------------------------------------------------
    private void checkVariablesInExpression(IExpression expr, StatementInfo si) {
        checkVariablesInExpression(expr, 1, si);
    }

    /**
     * This second pass only tracks definite assignment. It relies on the declared entities and
     * constants that checkExpression already recorded, and node types it does not list just get
     * their sets refilled at the end.
     */
    private void checkVariablesInExpression(IExpression expr, int ref, StatementInfo si) {
        if (expr == null)
            return;
        si.setDaFalse(null);
        si.setDaTrue(null);
        StatementInfo.DefAssign davBefore = si.getDefiniteAssignment().copy();

        switch (expr.getNodeType()) {

            case 46:
                checkVariablesInClassInstanceCreationExpr((IClassInstanceCreationExpression) expr, si);
                break;
            case 47:
                checkVariablesInArrayCreationExpression((IArrayCreationExpression) expr, si);
                break;

            case 58:
                checkVariablesInNameExpression((INameExpression) expr, ref, si);
                break;
            case 49:
                checkVariablesInFieldAccess((IFieldAccess) expr, ref, si);
                break;
            case 50:
                checkVariablesInMethodInvocation((IMethodInvocation) expr, si);
                break;
            case 51:
                checkVariablesInArrayAccess((IArrayAccess) expr, si);
                break;
            case 52:
                checkVariablesInCastExpression((ICastExpression) expr, si);
                break;

            case 57:
                checkVariablesInTernaryExpression((ITernaryExpression) expr, si);
                break;
            case 55:
                checkVariablesInUnaryExpression((IUnaryExpression) expr, si);
                break;

            case 56:

                IBinaryExpression binExpr = (IBinaryExpression) expr;
                checkVariablesInExpression(binExpr.getFirst(), getReadType(binExpr.getOpcode()), si);

                StatementInfo.DefAssign da0True = si.getDaTrue();
                StatementInfo.DefAssign da0False = si.getDaFalse();
                si.setDaFalse(null);
                si.setDaTrue(null);

                ITypeInfo op0Type = getType((IAstNode) binExpr.getFirst());
                if (op0Type == IClass.Types.BOOLEAN) {
                    if (binExpr.getOpcode() == 13) { // &&
                        si.setDefiniteAssignment(da0True.copy());
                    } else if (binExpr.getOpcode() == 12) { // ||
                        si.setDefiniteAssignment(da0False.copy());
                    }
                }

                checkVariablesInExpression(binExpr.getSecond(), 1, si);
                StatementInfo.DefAssign da1True = si.getDaTrue();
                StatementInfo.DefAssign da1False = si.getDaFalse();
                si.setDaFalse(null);
                si.setDaTrue(null);

                checkVariablesInBinaryExpression(binExpr, si);
                // Unlike checkExpression, this calls the merge whatever the second operand
                // produced.
                setDavAfterBinaryExpression(binExpr, si, da0True, da0False, da1True, da1False);
                break;
        }

        setDavAfterExpression(expr, davBefore, si);
    }

    /**
     * Merges the operands' sets for a boolean && or ||. For &&, true after means true after the
     * second operand, and false after is the intersection of the two false sets. || is the mirror
     * image. Any other operator on boolean operands clears both sets so that they are refilled
     * from the current state. A non-boolean first operand leaves everything unchanged.
     */
    private void setDavAfterBinaryExpression(IBinaryExpression expr, StatementInfo si, StatementInfo.DefAssign da0True, StatementInfo.DefAssign da0False, StatementInfo.DefAssign da1True, StatementInfo.DefAssign da1False) {
        assert expr != null : "'expr' was null";
        assert si != null : "'si' was null";

        ITypeInfo op0Type = getType((IAstNode) expr.getFirst());
        if (op0Type == IClass.Types.BOOLEAN) {
            if (expr.getOpcode() == 13) { // &&
                si.setDaTrue(da1True);
                si.setDaFalse(da0False.and(da1False));
                // The state after the whole expression holds only what is assigned on both the
                // true path and the false path.
                si.setDefiniteAssignment(si.getDaTrue().copy().and(si.getDaFalse()));
            } else if (expr.getOpcode() == 12) { // ||
                si.setDaFalse(da1False);
                si.setDaTrue(da0True.and(da1True));
                si.setDefiniteAssignment(si.getDaTrue().copy().and(si.getDaFalse()));
            } else {
                si.setDaFalse(null);
                si.setDaTrue(null);
            }
        }
    }

    //--------------------------------------------------------------------------
    // JLS3 15.8.1 Lexical Literals
    //--------------------------------------------------------------------------
    private void checkLiteral(ILiteral expr, boolean negative, StatementInfo si) {
        ITypeInfo literalType;
        switch (expr.getTypeCode()) {
            case 4:
                // Only the suffix decides between int and long. For example, "10L" is long and
                // "10" is int. The value itself is read by ConstantUtils.
                if (!expr.getValue().endsWith("l") && !expr.getValue().endsWith("L")) {
                    literalType = IClass.Types.INT;
                } else {
                    literalType = IClass.Types.LONG;
                }
                break;
            case 6:
                // A float suffix makes the literal float, and anything else is double. For
                // example, "1.5f" is float, while "1.5" and "1.5d" are double.
                if (!expr.getValue().endsWith("f") && !expr.getValue().endsWith("F")) {
                    literalType = IClass.Types.DOUBLE;
                } else {
                    literalType = IClass.Types.FLOAT;
                }
                break;
            case 8:
                literalType = IClass.Types.BOOLEAN;
                break;
            case 2:
                literalType = IClass.Types.CHAR;
                break;
            case 11:
                // String literals need java.lang.String on the class path. Without it they become
                // ERROR with a diagnostic.
                literalType = _scope.resolveType(NameNode.STRING, getStaticness(), 128);
                if (literalType == null) {
                    _locator.addDiagnostic(expr, "java.type.not-exists", "java.lang.String");
                    literalType = IClass.Types.ERROR;
                }
                break;
            case 12:
                literalType = IClass.Types.NULL;
                break;
            default:
                throw new IllegalStateException("unexpected AST node type: " + expr.getNodeType());
        }

        IConstant constValue = ConstantUtils.getConstantValue(expr, negative, _locator);
        _locator.markAsConstant(expr, constValue);
        _locator.setDeclaredEntity(expr, literalType);
    }

    //--------------------------------------------------------------------------
    // JLS3 15.8.2 Class Literals
    //--------------------------------------------------------------------------
    private void checkClassLiteral(IClassLiteral expr, StatementInfo si) {
        ITypeInfo classType = _scope.resolveType(expr.getClassType(), getStaticness());
        // This resolves the declaration of Class, which is later reified with the literal's type.
        // For example, int.class has type Class<Integer> and String.class has type Class<String>.
        IClass exprType = resolveModifiers(_scope.resolveTypeDeclaration(NameNode.CLASS, getStaticness(), 128));

        // A type variable cannot appear in a class literal. The literal becomes ERROR, while the
        // class type itself is still recorded below.
        if (classType.isTypeVariable()) {
            _locator.addDiagnostic(expr.getClassType(), "java.type.not-reifiable");
            exprType = IClass.Types.ERROR;
        }

        if (exprType == null) {
            // no Class declared by the classpath
            _locator.addDiagnostic(expr, "java.resolved.namedtype.not-exists", NameNode.CLASS);
            exprType = IClass.Types.ERROR;
        }

        ITypeInfo typeArg;
        // A primitive class literal takes the boxed type as its argument. void.class uses the type
        // that NameNode.VOID resolves to.
        if (classType.isPrimitive()) {
            typeArg = ConversionUtils.getBoxedType((IClass) classType, _cpl);
        } else if (classType.isVoidType()) {
            typeArg = _scope.resolveType(NameNode.VOID, getStaticness(), 0);
        } else {
            typeArg = classType;
        }

        if (typeArg == null || typeArg.isErrorType() || exprType.isErrorType()) {
            exprType = IClass.Types.ERROR;
        } else {
            exprType = exprType.reify(false, typeArg);
        }

        _locator.setDeclaredEntity((IAstNode) expr.getClassType(), classType);
        _locator.setDeclaredEntity((IAstNode) expr, (ITypeInfo) exprType);

        checkClassLiteralDeprecation(expr);
    }

    //--------------------------------------------------------------------------
    // JLS3 15.8.3 This
    //--------------------------------------------------------------------------
    private void checkThisExpression(ThisExpression expr, StatementInfo si) {
        IName name = expr.getClassName();
        IClass type = getInstanceType(name, false, (IAstNode) expr);
        if (type != null) {
            _locator.setDeclaredEntity((IAstNode) expr, (ITypeInfo) type);
        } else {
            _locator.setDeclaredEntity((IAstNode) expr, (ITypeInfo) IClass.Types.ERROR);
        }

        if (type == null && name != null) {

            _scope.resolveExpression((NameNode) name, 3, false);
        }
    }

    //--------------------------------------------------------------------------
    // JLS3 15.9 Class Instance Creation Expressions
    //--------------------------------------------------------------------------
    private void checkClassInstanceCreationExpression(IClassInstanceCreationExpression expr, IClass locType, StatementInfo si, IClass assignmentContext) {
        // When the caller already supplies locType, the written type name is ignored and no type
        // lookup happens here.
        IName typeName = locType == null ? expr.getType().getName() : null;
        IName namenode = expr.getNameNode();
        IExpression qualifier = expr.getQualifier();
        IClass qualType = null;

        if (locType == null) {
            if (expr.getQualifier() == null) {
                // TODO Should fail if the expression is in a static context.
                locType = resolveAllMembers(typeName, _scope);
            } else {
                // The qualifier is checked first because its type is what the member type is
                // looked up in.
                checkExpression(qualifier, si);

                qualType = resolveSuperTypes((ITypeInfo) _locator.getDeclaredEntity((IAstNode) qualifier));
                if (qualType.isReferenceType() && !qualType.isNullType()) {
                    IClass scopeClass = resolveSuperTypes(_scope.getUserType());
                    if (!qualType.isAccessibleFrom(scopeClass)) {
                        _locator.addDiagnostic((IAstNode) qualifier, "java.type.inaccessible", qualType.getName());
                    }

                    if (typeName == null) {
                        // error: bad syntax
                        locType = null;
                    } else {
                        qualType = resolveToPhase(qualType, 3);

                        // A qualified creation finds the type by its simple ID as a member of the
                        // qualifier's type. It does not go through scope lookup.
                        locType = resolveSuperTypes(qualType.getType(typeName.getID()));
                        if (locType == null) {
                            _locator.addDiagnostic(expr.getType(), "java.member-type.not-exists", qualType.getDisplayName(), typeName.getID());
                        } else {

                            locType = _scope.checkType(locType, 3, true, expr.getType());
                        }
                        if (locType != null) {
                            locType = _scope.createParametricType((NameNode) typeName, locType, true, getStaticness());
                        }
                    }
                } else {
                    // An ERROR qualifier has already been reported, so only a genuine
                    // non-reference type gets a second diagnostic.
                    if (!qualType.isErrorType()) {
                        _locator.addDiagnostic((IAstNode) qualifier, "java.class-instance-creation.not-reference-type");
                    }
                    qualType = null;
                    locType = null;
                }
            }
        }

        ITypeInfo info = locType == null ? IClass.Types.ERROR : locType;
        _locator.setDeclaredEntity((IAstNode) expr.getType(), info);
        // For node type 107 the expression's own entity is not set here. If it has a body, the
        // anonymous class is set below.
        if (expr.getNodeType() != 107) {
            _locator.setDeclaredEntity((IAstNode) expr, info);
        }

        _locator.setNameInfo((NameNode) namenode, JavaScope.toNameInfo(2, locType));

        if (locType != null) {
            // Try to check JLS 8.1.3 on a best-effort basis.
            checkEnclosingInstance(qualType, locType, typeName);
        }

        List args = expr.getArguments();
        int argLen = args.size();
        List types = new ArrayList(argLen);
        Iterator i;
        boolean argErrors = false;

        // Every argument is checked before any body or constructor lookup. An ERROR argument only
        // stops constructor matching, so that no second diagnostic follows.
        for (i = args.iterator(); i.hasNext(); ) {
            IExpression arg = (IExpression) i.next();
            checkExpression(arg, si);

            ITypeInfo type = (ITypeInfo) _locator.getDeclaredEntity((IAstNode) arg);
            assert type != null;

            types.add(type);
            if (type == IClass.Types.ERROR)
                argErrors = true;
        }
        Clazz anonClass = null;
        IClass scopeClass = getEnclosingClass();
        if (expr.hasBody()) {
            // handle anonymous / enum instances with bodies
            Clazz topClass = (Clazz) scopeClass.getTopType();
            JavaNameGenerator ng = _locator.getNameGenerator(topClass);
            String localName = ng.getAnonymousName();
            // Anonymous classes are named by the top-level class's name generator, so the names
            // stay unique within that top-level class.
            Name name = _cpl.getApplication().toName(localName, topClass.getName());
            anonClass = new Clazz(name, _file, 1);

            _locator.setAstNode((IAstNode) expr, (ITypeInfo) anonClass);
            _locator.setDeclaredEntity((IAstNode) expr, (ITypeInfo) anonClass);

            int staticness = getStaticness();
            anonClass.setStatic(staticness == 1);
            anonClass.setFinal(true);
            // At staticness 2 the anonymous class is attached one class further out, and the outer
            // scope is used below to match.
            anonClass.setOuterType(staticness == 2 ? scopeClass.getOuterClass() : scopeClass);
            anonClass.setAnonymous(true);
            anonClass.setEnum(expr.getNodeType() == 107);

            // While constants are being resolved, the class is resolved only to phase 5 and its
            // body is not checked.
            int resolutionState = _resolvingConstants ? 5 : 8;
            JavaScope scope = staticness == 2 ? _scope._outer : _scope;
            ITypeResolver srcResolver = new JavaSourceResolver(anonClass, _locator, expr, scope, si);
            anonClass = (Clazz) JavaResolver.resolve(srcResolver, resolutionState, anonClass, null);

            // The resolver may hand back a different Clazz, so the node is bound again to the
            // instance it returned.
            _locator.setAstNode((IAstNode) expr, (ITypeInfo) anonClass);
            _locator.setDeclaredEntity((IAstNode) expr, (ITypeInfo) anonClass);

            if (!_resolvingConstants) {
                StatementInfo anonClassStmtInfo = si.copy();
                // The anonymous class's scope is pushed only while its body is checked, and it
                // must be popped afterwards. The locator keeps this scope only for classes listed
                // in _markers.
                _scope = new JavaScope.UserTypeScope(_scope, anonClass, expr);
                if (_markers.contains(anonClass))
                    _locator.setScope(_scope);
                checkClassBodyDeclarations(expr, anonClassStmtInfo);
                _scope = _scope._outer;
            }
            // Constructor access is then judged from inside the anonymous class.
            scopeClass = anonClass;

        } else if (!argErrors && locType != null) {
            // check that the type can be instantiated
            if (locType.isAbstract()) {
                _locator.addDiagnostic(expr, "java.class-instance-creation.abstract");
                argErrors = true;

            } else if (locType.isEnum() && expr.getNodeType() != 107) {
                _locator.addDiagnostic(expr, "java.class-instance-creation.enum");
                argErrors = true;
            }
        }

        // Constructors are matched only when the type and every argument are free of errors.
        if (argErrors || locType == null || locType.isErrorType()) {
            // 1 or more node errors, can't match a constructor
            return;
        }

        // An interface has no constructors. An anonymous implementation is matched against the
        // interface's superclass, and no match is tried if there is none.
        if (locType.isInterface()) {
            // find the match with the superclass
            locType = locType.getSuperclass();
            if (locType == null) {
                return;
            }
        }

        // Only a creation with a body lets access code 1 pass as it is. Without a body, Applicable
        // checks that code as code 2.
        boolean allowProtected = expr.hasBody();
        IApplicable applicable = new Applicable(allowProtected, scopeClass);

        // Resolve to phase 5 first so that the constructors are available. They are looked up by
        // argument count.
        locType = resolveToPhase(locType, 5);

        IMethod constructor = findMatchingCallable(locType, locType.getConstructors(argLen), types, expr.getTypeArguments(), applicable, false, (IAstNode) expr, assignmentContext);
        if (constructor != null) {
            // we found a matching constructor
            checkConstructorDeprecation(constructor, expr.getType());
            checkExternalUse(constructor, anonClass);
            ILocator.INameInfo methodInfo = JavaScope.toNameInfo(5, constructor);
            _locator.setNameInfo((NameNode) namenode, methodInfo);
        }
    }

    //--------------------------------------------------------------------------
    // Variable Checker
    //--------------------------------------------------------------------------
    private void checkVariablesInClassInstanceCreationExpr(IClassInstanceCreationExpression expr, StatementInfo si) {
        if (expr.getQualifier() != null) {
            checkVariablesInExpression(expr.getQualifier(), si);
        }
        List args = expr.getArguments();
        for (Iterator i = args.iterator(); i.hasNext(); ) {
            IExpression arg = (IExpression) i.next();
            checkVariablesInExpression(arg, si);
        }
        if (expr.hasBody()) {
            // This needs the anonymous class that checkClassInstanceCreationExpression bound to
            // the node, so that method must already have run on this expression.
            Clazz anonClass = (Clazz) _locator.getDeclaredEntity((IAstNode) expr);

            ITypeResolver srcResolver = new JavaSourceResolver(anonClass, _locator, expr, _scope, si);
            anonClass = (Clazz) JavaResolver.resolve(srcResolver, 8, anonClass, null);

            StatementInfo anonClassStmtInfo = si.copy();
            _scope = new JavaScope.UserTypeScope(_scope, anonClass, expr);
            if (_markers.contains(anonClass))
                _locator.setScope(_scope);
            checkClassBodyDeclarations(expr, anonClassStmtInfo);
            _scope = _scope._outer;
        }
    }

    //--------------------------------------------------------------------------
    // JLS3 15.10 Array Creation Expressions
    //--------------------------------------------------------------------------
    private void checkArrayCreationExpression(IArrayCreationExpression expr, StatementInfo si) {
        IClass elementType = resolveSuperTypes(_scope.resolveType(expr.getType(), getStaticness()));
        if (!TypeUtils.isReifiable(elementType)) {
            _locator.addDiagnostic(expr.getType(), "java.type.not-reifiable");
        }

        // The dimension count is the number of dimension expressions plus the empty brackets. For
        // example, new int[3][][] gives 1 + 2 = 3 dimensions.
        int dimCount = 0;
        List dimExprs = expr.getDimensionExpressions();

        // dimExprs contains IExpressions for each array dimension a user
        // wants.  These do not need to be "effectively constant", like
        // constant expressions.  The dimension size just needs to be
        // of type int.
        for (Iterator i = dimExprs.iterator(); i.hasNext(); ) {
            IExpression dimExpr = (IExpression) i.next();
            checkExpression(dimExpr, si);
            checkArrayDimension(dimExpr);
            dimCount++;
        }

        dimCount += expr.getExtraDimensions();

        IClass arrayType = createArray(elementType, dimCount);
        _locator.setDeclaredEntity((IAstNode) expr, (ITypeInfo) arrayType);

        IArrayInitializer initializer = expr.getInitializer();
        if (expr.getInitializer() != null) {
            checkArrayInitializer(initializer, arrayType, si);
        }
    }

    /**
     * Wraps the element type once per dimension. A dimension of 0 or less returns the element type
     * unchanged.
     */
    private IClass createArray(IClass elementType, int dimension) {
        IClass arrayType = elementType;
        for (int i = 0; i < dimension; i++) {
            arrayType = _scope.createArrayType(arrayType, _cpl.getApplication());
        }
        return arrayType;
    }

    //--------------------------------------------------------------------------
    // Variable Checker
    //--------------------------------------------------------------------------
    private void checkVariablesInArrayCreationExpression(IArrayCreationExpression expr, StatementInfo si) {

        List dimExprs = expr.getDimensionExpressions();
        for (Iterator i = dimExprs.iterator(); i.hasNext(); ) {
            IExpression dimExpr = (IExpression) i.next();
            checkVariablesInExpression(dimExpr, si);
        }

        if (expr.getInitializer() != null) {
            checkVariablesInArrayInitializer(expr.getInitializer(), si);
        }
    }

}
