package javelin.java;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.IJavelinFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javelin.Application;
import javelin.BaseLanguageFile;
import javelin.ResolveLock;
import javelin.java.typesystem.AnnotationImpl;
import javelin.java.typesystem.Clazz;
import javelin.java.typesystem.DeclaredEntity;
import javelin.java.typesystem.Field;
import javelin.java.typesystem.IAnnotation;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IDeclaredEntity;
import javelin.java.typesystem.IField;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.IParamType;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.ITypeVariable;
import javelin.java.typesystem.Method;
import javelin.java.typesystem.Name;

/**
 * This class is responsible for performing resolution on external Java types
 * (types generated from Java source code or class files).  Most of the methods
 * are static and represent the steps performed during resolution.  At the end,
 * a final <code>IClass</code> is produced which is entirely resolved and ready
 * to be queried during type checking.
 */
public class JavaResolver {

    private static final boolean _trace   = false;
    private static final boolean _traceConstants = false;

    private static final ITypeResolver NULL_RESOLVER = new NullTypeResolver();

    static IClass resolve(ITypeInfo prevType, int requestedPhase) {
        // With the null resolver there is no shared lock, and diagnostics are printed to standard
        // error instead of being recorded.
        return resolve(NULL_RESOLVER, requestedPhase, prevType, null);
    }

    /**
     * Resolve a type to the requested resolution level, one phase at a time.
     *
     * @param resolver The resolver used for resolving names
     * @param requestedPhase The level to which the type should be fully resolved
     * @param prevType A copied/resolved type to be resolved
     * @param syncLock Optional lock shared between threads resolving the same type
     */
    static IClass resolve(ITypeResolver resolver, int requestedPhase,
                                            ITypeInfo prevType, ResolveLock syncLock) {
        // We start building the resolved type based as a resolution is
        // requested above the current resolution state
        //
        int startingPhase = prevType.getResolutionState();
        // Phases run from one past the current state up to and including requestedPhase. If the
        // type is already at or beyond the requested phase, the loop never runs and prevType is
        // returned unchanged.
        int currentPhase = startingPhase + 1;

        while (currentPhase <= requestedPhase) {

            // sync on type
            int lockPhase = currentPhase;

            ITypeInfo knownType = null;
            if (syncLock != null) {
                // A non-null result means another thread already produced this type for lockPhase.
                // The continue below skips the try block, so unlock is not called on that path.
                knownType = syncLock.lockOrReturnType(prevType, lockPhase, resolver);
                if (knownType != null) {
                    // another thread has resolved this type/phase; continue
                    // with the next phase immediately
                    currentPhase = knownType.getResolutionState() + 1;
                    prevType = knownType;

                    // We also need to ensure that we tell the resolver that the
                    // current type has changed.
                    resolver.updateType(prevType, (IClass)knownType);


                    continue;
                }
            }

            // We always set the lock to unlock at the end of this iteration
            try {

                // The current (copied) type is always a resolved-up-to type,
                // so we can always rely on the information in the current type
                // as well as the type detail information from its super chain
                //
                Clazz clazz = copyType(prevType);
                // Only phase 3 fills this, with the member types declared in this class. For every
                // other phase nothing extra is registered.
                List additionalTypes = Collections.EMPTY_LIST;

                switch (currentPhase) {
                case 1:
                    resolver.resolveModifiers(clazz);
                    break;
                case 2:
                    resolveSuperTypes(resolver, clazz, prevType);
                    break;
                case 3:
                    additionalTypes = resolveMemberTypes(resolver, clazz, prevType);
                    // without type parameters there are no bounds to resolve
                    if (! clazz.hasTypeParameters()) {
                        // A class without type parameters skips phase 4. Bumping currentPhase
                        // makes the state recorded below 4. For example, phase 3 stores state 4
                        // and the next iteration runs phase 5.
                        currentPhase++;
                    }
                    break;
                case 4:
                    resolver.resolveTypeParameterBounds(clazz);
                    break;
                case 5:
                    resolveMemberFields(resolver, clazz);
                    resolveMemberMethods(resolver, clazz);
                    if( ! clazz.isInterface()) {
                        resolveConstructors(resolver, clazz);
                    }
                    break;
                case 6:
                    resolver.beforeResolvingConstants(clazz);
                    resolveConstants(resolver, clazz);
                    resolveMethodDefaultsAndTypeParams(resolver, clazz);
                    break;
                case 7:
                    resolveAnnotations(resolver, clazz);
                    resolver.errorRecovery(clazz);
                    break;
                case 8:
                    // Phase 8 is meant only for classes without a canonical name, such as
                    // anonymous or local ones; the assert checks this when assertions are enabled.
                    assert ! clazz.hasCanonicalName() : "Attempt to fully resolve a class that is not anonymous or local";

                    ITypeInfo [] types = resolveFull(resolver, clazz);
                    clazz.setTypes(types);
                }

                clazz.setResolutionState(currentPhase);

                // Prepare for next iteration
                currentPhase = clazz.getResolutionState() + 1;
                // Each phase works on a fresh copy, so prevType itself is never changed here. The
                // copy becomes the base for the next phase only after its state is set, and the
                // resolver is told of it.
                prevType = clazz;
                resolver.updateType(prevType, clazz);

                // after successful resolution to a given phase, we register the type with its file.

                BaseLanguageFile   jf  = (BaseLanguageFile)clazz.getDeclaringFile();
                Application  app = (Application)clazz.getCPL().getApplication();
                IJavaLocator locator = null;
                if (resolver instanceof JavaSourceResolver) {
                     locator = ((JavaSourceResolver) resolver)._locator;
                }


                // Registration happens under the application lock after every phase, not only the
                // last. A DuplicateSourceTypesException becomes an error on this class naming the
                // first other file. The phase still counts as done and the loop continues.
                try {
                    if (jf != null) {

                        synchronized (app.getLock()) {
                            jf.registerType(clazz, locator);

                            for (int i = 0; i < additionalTypes.size(); i++) {
                                jf.registerType((ITypeInfo) additionalTypes.get(i), locator);
                            }
                        }
                    }
                } catch (DuplicateSourceTypesException e) {
                    // two types in two different files both declare the same 'main' type
                    addDiagnostic(clazz, resolver, "java.type.name-in-use.class",
                                  e.getOtherSourceFiles()[0].getIFile().getDisplayPath());
                }
            } finally {
                if (syncLock != null) {
                    // lockPhase was captured before currentPhase moved, so the phase that was
                    // locked is the one released, even when the phase throws.
                    syncLock.unlock(lockPhase);
                }
            }
        }

        return (IClass) prevType;
    }

    /**
     * Resolves the constant of a single field on a copy of that field.
     *
     * @param resolver The constant resolver
     * @param currentClass The class declaring the field
     * @param prevField The old field type for which a constant is to be resolved
     */
    static IField resolve(ITypeResolver resolver, IClass currentClass, Field prevField) {
        // Works on a copy. Ambiguous fields get no constant but are still marked resolved, so they
        // are not attempted again. The copy is then made read-only.
        Field currentField = (Field) prevField.copy();

        if (! currentField.isAmbiguous()) {
            resolver.resolveConstant((Clazz) currentClass, currentField);
        }

        currentField.setResolvedConstants(true);
        currentField.setReadOnly();

        return currentField;
    }

    private static Clazz copyType(ITypeInfo type) {
        return (Clazz) ((DeclaredEntity) type).copy();
    }

    /**
     * The types and type variables whose supertypes or bounds this thread is resolving. A type
     * argument naming one of them is not checked against bounds, since that needs what is being
     * resolved (T extends List<List<T>>, A implements Comparable<List<A>>).
     */
    static final ThreadLocal<List<ITypeInfo>> RESOLVING = new ThreadLocal<List<ITypeInfo>>() {
        @Override
        protected List<ITypeInfo> initialValue() {
            return new ArrayList<ITypeInfo>();
        }
    };

    private static void resolveSuperTypes(ITypeResolver resolver, Clazz clazz, ITypeInfo prevType) {
        RESOLVING.get().add(clazz);
        ITypeResolver.SuperTypes sups;
        try {
            sups = resolver.resolveSuperTypes(clazz);
        } finally {
            RESOLVING.get().remove(clazz);
        }
        // The superclass is resolved to phase 2. On a cycle it becomes null and the class is left
        // without a superclass. A generic class may not extend Throwable.
        if (sups._superclass != null) {
            sups._superclass = resolveType(prevType, sups._superclass, 2, resolver);
            IClass sup = (IClass) sups._superclass;
            if (sup != null && clazz.hasTypeParameters() &&
                    sup.isSubclassOf(Name.THROWABLE)) {
                addDiagnostic(clazz, resolver, "java.type.superclass.throwable");
            }
        }
        List<IClass> interfaces = new ArrayList<IClass>(sups._interfaces.length);
        // Interfaces that fail to resolve are dropped, so the array may be shorter than the
        // declared list.
        for (int i = 0; i < sups._interfaces.length; i++) {
            IClass interfaze = resolveType(prevType, sups._interfaces[i], 2, resolver);
            if (interfaze != null) {
                interfaces.add(interfaze);
            }
        }

        sups._interfaces = interfaces.toArray(new IClass[interfaces.size()]);

        // The final-superclass check skips type variables and is reported on prevType.
        if( ! clazz.isTypeVariable() && sups._superclass != null &&
           ((IClass)sups._superclass).isFinal() ) {
            addDiagnostic((IClass) prevType, resolver, "java.class.superclass.final");
        }

        clazz.setSuperclass((IClass) sups._superclass);
        clazz.setInterfaces((IClass []) sups._interfaces);
    }

    private static void resolveSuperTypes(int phase, Clazz clazz, ITypeResolver resolver) {
        // Re-resolves the existing supertypes to the given phase, keeping each interface at its
        // index. A null result stays in its slot.
        if (clazz.getSuperclass() != null) {
            clazz.setSuperclass(resolveType(clazz, clazz.getSuperclass(), phase, resolver));
        }

        List<IClass> oldInterfaces = clazz.getInterfaces();
        if (oldInterfaces.size() > 0) {
            IClass[] newInterfaces = new IClass[oldInterfaces.size()];
            for (int i = 0; i < oldInterfaces.size(); i++) {
                IClass oldInterface = oldInterfaces.get(i);
                newInterfaces[i] = resolveType(clazz, oldInterface, phase, resolver);
            }
            clazz.setInterfaces(newInterfaces);
        }
    }

    private static List resolveMemberTypes(ITypeResolver resolver, Clazz clazz, ITypeInfo prevType) {
        // Supertypes must reach phase 3 first, because their member type lists are read below.
        resolveSuperTypes(3, clazz, resolver);

        Map<String,IClass>  currentMembers = resolver.resolveMemberTypes(clazz);
        List           typesRequiringCheckin = new ArrayList();

        // This list is taken before inherited types are merged, so only types declared here are
        // registered with the file.
        typesRequiringCheckin.addAll(currentMembers.values());

        for (IClass member: currentMembers.values()) {
            ((Clazz)member).setOuterType(clazz);
        }

        // The superclass is merged before the interfaces, so its member types are the first to
        // claim a name.
        IClass zuper = clazz.getSuperclass();
        if (zuper != null) {
            addMemberTypes(currentMembers, zuper.getTypes(), clazz);
        }

        List<IClass> interfaces = clazz.getInterfaces();
        for (int i = 0; i < interfaces.size(); i++) {
            IClass intf = interfaces.get(i);
            addMemberTypes(currentMembers, intf.getTypes(), clazz);
        }

        Collection<IClass> types = currentMembers.values();
        clazz.setTypes(types.toArray(new IClass[types.size()]));
        return typesRequiringCheckin;
    }

    private static void addMemberTypes(Map<String,IClass> members, List<? extends IClass> types, Clazz clazz) {
        for (int i = 0; i < types.size(); i++) {
            IClass member = types.get(i);
            if (isInherited(member, clazz)) {
                IClass current = members.get(member.getID());
                if (current == null) {
                    members.put(member.getID(), member);
                } else if (! current.equals(member)) {
                    if (current.getOuterType().equals(clazz)) {
                        // locally declared member type hides the inherited one
                    } else {
                        Clazz c;
                        int ambigousAccess;
                        // Whichever of the two has the lower access value is copied, and the
                        // other's value is recorded as the ambiguous access. For example, access 1
                        // against 3 copies the first and records 3. The copy is re-parented to
                        // this class.
                        if (current.getAccess() < member.getAccess()) {
                            // Clone current, set ambiguous and override
                            c = copy(current);
                            ambigousAccess = member.getAccess();
                        } else {
                            // Clone and override member
                            c = copy(member);
                            ambigousAccess = current.getAccess();
                        }
                        c.setAmbiguous(true);
                        c.setAmbiguousAccess(ambigousAccess);
                        c.setOuterType(clazz);
                        members.put(c.getID(), c);
                    }
                }
            }
        }
    }

    private static Clazz copy(IClass current) {
        // Parameterized types are unwrapped to their declaration, so the copy is always a plain
        // Clazz without type arguments.
        while (current.isParameterizedClass()) {
            current = ((IParamType)current).getTypeDeclaration();
        }
        return ((Clazz)current).copy();
    }


    private static void resolveMemberFields(ITypeResolver resolver, Clazz clazz) {
        // Supertypes must reach phase 5 so their field lists are final before being merged.
        resolveSuperTypes(5, clazz, resolver);

        Map<String,IField> currentMembers = resolver.resolveMemberFields(clazz);

        // making the local fields immutable
        for (IField f: currentMembers.values()) {
                                  ((Field)f).setReadOnly();
        }

        if (clazz.getSuperclass() != null) {
            addMemberFields(currentMembers, clazz.getSuperclass().getFields(), clazz);
        }

        List<IClass> interfaces = clazz.getInterfaces();
        for (int i = 0; i < interfaces.size(); i++) {
            IClass intf = interfaces.get(i);
            addMemberFields(currentMembers, intf.getFields(), clazz);
        }

        Collection<IField> fields = currentMembers.values();
        clazz.setFields(fields.toArray(new IField[fields.size()]));
    }

    /**
     * Fields follow the same rule as member types: keyed by ID, local fields hide inherited ones,
     * and two different inherited fields become one ambiguous copy.
     */
    private static void addMemberFields(Map<String,IField> currentMembers, List<IField> fields, Clazz clazz) {
        for (int i = 0; i < fields.size(); i++) {
            IField field = fields.get(i);
            if (isInherited(field, clazz)) {
                IField current = currentMembers.get(field.getID());
                if (current == null) {
                    currentMembers.put(field.getID(), field);
                } else if (! current.equals(field)) {
                    if (current.getOuterClass().equals(clazz)) {
                        // locally declared field hides the inherited one
                    } else {
                        Field f;
                        int ambigousAccess;
                        if (current.getAccess() < field.getAccess()) {
                            // Clone current, set ambiguous and override
                            f = (Field) ((Field) current).copy();
                            ambigousAccess = field.getAccess();
                        } else {
                            // Clone and override member
                            f = (Field) ((Field) field).copy();
                            ambigousAccess = current.getAccess();
                        }
                        f.setAmbiguous(true);
                        f.setAmbiguousAccess(ambigousAccess);
                        f.setOuterClass(clazz);
                        currentMembers.put(f.getID(), f);
                    }
                }
            }
        }
    }

    private static void resolveMemberMethods(ITypeResolver resolver, Clazz clazz) {
        Map<String,IMethod>  members = resolver.resolveMemberMethods(clazz);
        // A snapshot of the local methods, taken before inherited ones are added; only these are
        // checked for erasure conflicts.
        IMethod [] localMethods = members.values().toArray(new IMethod[members.size()]);

        Map<String,IMethod> erasures = new HashMap<String, IMethod>();
        for (IMethod member: members.values()) {
                          Method m = (Method)member;
                          erasures.put(getErasedSignature(m), m);

                          m.setReturnType(JavaScope.resolveToPhase(m.getReturnType(), 2));

                          List<ITypeInfo> paramTypes = m.getParameterTypes();
                          ITypeInfo[] newParamTypes = new ITypeInfo[paramTypes.size()];
                          for (int i = 0; i < paramTypes.size(); i++) {
                              ITypeInfo pt = paramTypes.get(i);
                              newParamTypes[i] = JavaScope.resolveToPhase(pt, 2);
                          }
                          m.setParameterTypes(newParamTypes, m.getParameterNames().toArray(new String[0]));

          m.setReadOnly();
        }

        // A type variable takes the members of its captured bounds (T extends Comparable<? super T>).
        if (clazz.getSuperclass() != null) {
            addMemberMethods(members, erasures, (clazz.isTypeVariable() ? (IClass) ConversionUtils.capture(clazz.getSuperclass()) : clazz.getSuperclass()).getMethods(), clazz, resolver);
        }

        List<IClass> interfaces = clazz.getInterfaces();
        for (int i = 0; i < interfaces.size(); i++) {
            IClass intf = clazz.isTypeVariable() ? (IClass) ConversionUtils.capture(interfaces.get(i)) : interfaces.get(i);
            addMemberMethods(members, erasures, intf.getMethods(), clazz, resolver);
        }

        Collection<IMethod> c = members.values();
        IMethod [] methods = c.toArray(new IMethod[c.size()]);
        clazz.setMethods(methods);

        // Note: After linking supertypes, finding members, ambiguity and
        //       inheritance, we can verify if the final type is concrete.

        // An enum whose constants have bodies is abstract while it has an abstract member, such as
        // an interface method that the bodies implement (JLS 8.9).
        if (clazz.isEnum() && ! clazz.isFinal()) {
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].isAbstract()) {
                    clazz.setAbstract(true);
                }
            }
        }
        if (! (clazz.isAbstract() || clazz.isTypeVariable())) {
            // Abstract classes and type variables are exempt. Every abstract method in the merged
            // table is reported against this class. Of the unimplementable methods only the first
            // is reported.
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].isAbstract()) {
                    // note: this error is added to the current class - not the declaring class
                    addDiagnostic(clazz, resolver, "java.class.abstract.method-not-implemented",
                                  describeID(methods[i]));
                }
            }
            if (clazz.getUnimplementableMethods().size() > 0) {
                addDiagnostic(clazz, resolver, "java.class.abstract.method-not-implemented",
                              describeID((IMethod) clazz.getUnimplementableMethods().get(0)));
            }
        }

        // The class is marked at phase 5 before the erasure checks below, which query this class's
        // merged methods through getMethods.
        clazz.setResolutionState(5);

        // Erasure signature conflicts are checked separately, between the
        // local methods and all known methods of the same name and arity.

        Set<String> ids = new HashSet<String>();
        // Only methods declared here are checked. Once a conflict is found for a name, later
        // methods with the same name are not checked again, giving one diagnostic per name.
        for (IMethod m: localMethods) {
            if (! ids.contains(m.getID()) && checkErasureConflict(m, clazz, resolver)) {
                ids.add(m.getID());
            }
        }
    }

    /**
     * Inherited methods are matched first by exact signature, then by erased signature;
     * hasSameSignature records which matched. An unmatched method is entered under both keys. When
     * a match came through the erased key, later puts use the exact key, so the earlier entry
     * stays under its own key and both remain in the table.
     */
    private static void addMemberMethods(Map<String,IMethod> members, Map<String,IMethod> erasures, List<IMethod> methods, Clazz clazz, ITypeResolver resolver) {
        for (int i = 0; i < methods.size(); i++) {
            IMethod method = methods.get(i);

            if (! isInherited(method, clazz)) {
                // an abstract method that is not inherited can never be implemented
                if (method.isAbstract()) {
                    // A non-inherited abstract method, for example a private one, can never be
                    // implemented here.
                    clazz.addUnimplementableMethod(method);
                }
            } else {
                String sig = getSignature(method);
                IMethod current = members.get(sig);

                // fall back to the erased signature when there is no exact match, and to a generic
                // method of the member's own erasure, with its class's type arguments substituted
                // (<B> visit(B, String) for <Y> visit(Y, R) in a Visitor<String>). A method declared
                // here with that erasure, put(Number) for Box<T>.put(T) in NumberBox<T extends
                // Number>, overrides it too, but both stay members, as subclasses may override either.
                String esig = null;
                boolean hasSameSignature = (current != null);
                if (current == null) {
                    esig = getErasedSignature(method);
                    current = erasures.get(esig);
                    IMethod sameErasure = current == null ? erasures.get(getMemberErasedSignature(method)) : null;
                    if (sameErasure != null && sameErasure.hasTypeParameters()) {
                        current = sameErasure;
                    } else if (sameErasure != null && sameErasure.getOuterClass().equals(clazz)
                            && isSubsignature(sameErasure, method)) {
                        checkOverride(sameErasure, method, clazz, false, resolver);
                    }
                }

                if (current == null) {
                    members.put(sig, method);
                    erasures.put(esig, method);
                } else if (! hasSameSignature && ! isSubsignature(current, method)) {
                    // Only a subsignature overrides (JLS 8.4.8.1): a method of the same erasure alone
                    // stays a member of its own, and checkErasureConflict reports its clash with a
                    // method declared here (8.4.8.3).
                    members.put(sig, method);
                } else if (! current.equals(method)) {
                    // In an interface, an inherited non-abstract method of Object already in the
                    // table is simply replaced by the new one; a default method is checked below.
                    if (clazz.isInterface() && ! current.isAbstract() && ! current.getOuterClass().isInterface()) {
                        members.put(sig, method);
                    } else if( clazz.isInterface() && ! method.isAbstract() ) {
                        checkOverride(current, method, clazz, hasSameSignature, resolver);
                    } else if( current.getOuterClass().equals(clazz) ) {
                        checkOverride(current, method, clazz, hasSameSignature, resolver);
                    } else if( ( ! current.isAbstract() && ! method.isAbstract() ) &&
                                 ! current.getOuterClass().equals(clazz) &&
                                 ! method.getOuterClass().equals(clazz) &&
                                 ! method.getOuterClass().getName().equals(Name.OBJECT) && ! method.getOuterClass().isInterface() ) {
                        // an error is *not* reported if the clazz gets an inherited method from object or a default method
                        addDiagnostic(clazz, resolver, "java.member.method.multiple-inherited-methods",
                                      describeID(current), current.getOuterClass().getDisplayName(),
                                      describeID(method), method.getOuterClass().getDisplayName());
                    } else if( ! current.isAbstract() ) {
                        checkOverride(current, method, clazz, hasSameSignature, resolver);
                    } else if( ! method.isAbstract() ) {
                        // A concrete inherited method implements the abstract one already in the
                        // table, so it takes its place and is checked as the implementer.
                        members.put(sig, method);
                        checkOverride(method, current, clazz, hasSameSignature, resolver);
                    } else {
                        // Both are abstract. The new method replaces the current one only when the
                        // current return type conflicts with it and not the other way round. The
                        // second call reports its own conflict, if any.
                        if( checkConflictingReturns(
                                current, method, clazz, resolver,
                                hasSameSignature, false) &&
                           ! checkConflictingReturns(
                                   method, current, clazz, resolver,
                                   hasSameSignature, true) ) {
                            members.put(sig, method); // method is more specific
                        }
                    }
                }
            }
        }
    }

    static String getSignature(IMethod method) {
        return method.getSignature();
    }

    // Signature with erased parameter types, compared as a plain string
    // for erasure checking
    //
    static String getErasedSignature(IMethod m) {
        return TypeUtils.getErasedSignature(m);
    }

    private static String getMemberErasedSignature(IMethod m) {
        StringBuilder result = new StringBuilder(m.getID()).append('(');
        for (ITypeInfo t: m.getParameterTypes()) {
            result.append(TypeUtils.getErasedSignature(t));
        }
        return result.append(')').toString();
    }

    private static void resolveConstructors(ITypeResolver resolver, Clazz clazz) {
        // An empty result keeps the constructors the class already has.
        Method [] ctrs = resolver.resolveConstructors(clazz);

        // Only replace the constructors if the resolver found any
        //
        if (ctrs.length > 0) {
            clazz.setConstructors(ctrs);
        }
    }

    private static void checkOverride(IMethod current, IMethod member, Clazz clazz, boolean hasSameSignature, ITypeResolver resolver) {
        // The checks run in a fixed order: final, static, return type, access, throws. Each one
        // reports on its own.
        if( member.isFinal() ) {
           addConflictDiagnostic(
              current, member, "java.member.method.final-override", clazz, resolver);
        }
        if (member.isAbstract()) {
            // A static method cannot implement an abstract one.
            if (current.isStatic()) {
                addConflictDiagnostic(
                        current, member, "java.member.method.static-implementer", clazz, resolver);
            }
        } else if (current.isStatic() != member.isStatic()) {
            addConflictDiagnostic(
                    current, member, "java.member.method.static-conflict", clazz, resolver);
        }
        // Return types that are subtype convertible are accepted; unchecked
        // conversions produce a warning.
        //
        checkConflictingReturns(
             current, member, clazz, resolver, hasSameSignature, true);

        if (current.isMoreRestrictive(member)) {
            addConflictDiagnostic(
                    current, member, "java.member.method.access-conflict", clazz, resolver);
        }

        checkConflictingThrows(current, member, clazz, resolver);
    }

    private static boolean checkConflictingReturns(IMethod current, IMethod member, Clazz clazz, ITypeResolver resolver, boolean hasSameSignature, boolean addErrors) {
        final IClass memberReturnType;
        // With an exact signature match, or the same signature once the type parameters are renamed
        // (JLS 8.4.2), the member is reified with the current method's type parameters so both
        // return types use the same type variables. With only an erased match, the member's return
        // type is compared by its erasure.
        if (hasSameSignature || (current.hasTypeParameters() && isSubsignature(current, member))) {
            // substitute the current method's type parameters on the member
            if( member.hasTypeParameters() ) {
                List<ITypeVariable> tps = current.getTypeParameters();
                ITypeInfo [] targs = tps.toArray(new ITypeInfo[tps.size()]);
                IMethod reified = member.reify(false, targs);
                memberReturnType = JavaScope.resolveToPhase(reified.getReturnType(), 2);
            } else {
                memberReturnType = JavaScope.resolveToPhase(member.getReturnType(), 2);
            }
        } else {
            memberReturnType = TypeUtils.erasure(JavaScope.resolveToPhase(member.getReturnType(), 2));
        }
        final IClass currentReturnType = JavaScope.resolveToPhase(current.getReturnType(), 2);
        boolean conflict = ! currentReturnType.equals(memberReturnType);
        // Unequal reference types may still be accepted through subtype conversion. An unchecked
        // result warns, and the conversion result alone decides the conflict. Unequal primitive
        // types always conflict.
        if (conflict && currentReturnType.isReferenceType() &&
                memberReturnType.isReferenceType()) {
            ConversionUtils.ConversionResult result =
                ConversionUtils.isSubtypeConvertible(
                    currentReturnType, memberReturnType);
            if (result ==
                    ConversionUtils.ConversionResult.UNCHECKED && addErrors) {
                addConflictWarning(
                        current, member, "java.warn.unchecked-return",
                        clazz, resolver);
            }
            conflict = ! result.isOk();
        }
        if (conflict && addErrors) {
            addConflictDiagnostic(
                    current, member, "java.member.method.return-type-conflict",
                    clazz, resolver);
        }
        // The caller uses this result to pick the more specific of two abstract methods, so it
        // must be computed even when addErrors is false.
        return conflict;
    }

    private static void checkConflictingThrows(IMethod m1, IMethod m2, Clazz clazz, ITypeResolver resolver) {
        List<ITypeInfo> e1 = m1.getExceptionTypes();
        List<ITypeInfo> e2 = m2.getExceptionTypes();
        // Every checked exception of m1 must be a subclass of some erased exception of m2.
        // RuntimeException and Error subclasses are exempt. At most one diagnostic is reported per
        // pair, because the method returns on the first failure.
        for (int i = 0; i < e1.size(); i++) {
            IClass ex1Type = (IClass) e1.get(i);
            boolean isThrown = false;
            for (int j = 0; j < e2.size(); j++) {
                IClass ex2Type = TypeUtils.erasure((IClass) e2.get(j));
                // accepted if it is in the same hierarchy as a declared exception
                if (ex1Type.isSubclassOf(ex2Type)) {
                    isThrown = true;
                    break;
                }
            }
            if (! isThrown &&
                ! (ex1Type.isSubclassOf(Name.RUNTIME_EXCEPTION) ||
                   ex1Type.isSubclassOf(Name.ERROR) ) ) {
                addConflictDiagnostic(m1, m2, "java.member.method.throws-conflict", clazz, resolver);
                return;
            }
        }
    }

    private static boolean checkErasureConflict(IMethod declared, Clazz clazz, ITypeResolver resolver) {
        // Candidates share the name and parameter count; those declared here are compared through
        // the methods they override. The first conflict found ends the search.
        List<IMethod> methods = clazz.getMethods(declared.getID(), declared.getParameterCount(), true);

        for (IMethod other: methods) {
            if (! other.equals(declared)) {
                boolean b = checkErasureConflict(declared, other, clazz, resolver);
                if (b) {
                    return true;
                }
            }
        }
        return false;
    }

    /*
     * Reports an erasure conflict if m1 and m2 (two methods, at least one of them
     * parameterized or the two of different classes) erase to the same
     * signature, then recurses into the methods that m2 and m1 override.
     */
    private static boolean checkErasureConflict(IMethod m1, IMethod m2, Clazz clazz, ITypeResolver resolver) {
        if (! m1.equals(m2) &&
            (m1.isParameterizedMethod() || m2.isParameterizedMethod() ||
             ! m1.getOuterClass().equals(m2.getOuterClass()))) {
            String esig1 = getErasedSignature(m1);
            String esig2 = getErasedSignature(m2);
            if (esig1.equals(esig2)) {
                addConflictDiagnostic(m1, m2, "java.member.method.erasure-conflict", clazz, resolver);
                return true;
            }
        }

        // We now need to test methods that m1 and m2 override, which allows
        // us to detect a conflict that neither m1 nor m2 alone has.
        //

        for (IMethod override: getOverrides(m2, m2.getContainingClass())) {
            // Each recursion walks one step up an override chain. It stops at classes with no
            // superclass, where getOverrides returns an empty list.
            boolean b = checkErasureConflict(m1, override, clazz, resolver);
            if (b) {
                return true;
            }
        }

        for (IMethod override: getOverrides(m1, m1.getContainingClass())) {
            boolean b = checkErasureConflict(override, m2, clazz, resolver);
            if (b) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get all of the inherited methods of the superclass and the interfaces
     * of c that m overrides.
     */
    public static List<IMethod> getOverrides(IMethod m, IClass c) {
        // a class without a superclass overrides nothing
        if (c.getSuperclass() == null) {
            // A type with no superclass yields an empty list even if it has interfaces.
            return Collections.emptyList();
        }

        String name = m.getID();
        List<IMethod> result = new ArrayList<IMethod>(1);

        List<IMethod> sms = c.getSuperclass().getMethods(name, m.getParameterCount(), true);
        for (IMethod sm: sms) {
            if (isInherited(sm, c) && isOverride(m, sm)) {
                result.add(sm);
            }
        }
        for (IClass intf : c.getInterfaces()) {
            List<IMethod> ims = intf.getMethods(name, m.getParameterCount(), true);
            for (IMethod im: ims) {
                if (isInherited(im, c) && isOverride(m, im)) {
                    result.add(im);
                }
            }
        }

        return result;
    }

    /**
     * Only m2 is compared by its erased signature; m1 is always compared by its exact signature.
     */
    private static boolean isOverride(IMethod m1, IMethod m2) {
        String sig1 = getSignature(m1);
        String sig2 = getSignature(m2);
        if( sig1.equals(sig2) ) {
            return true;
        } else if (m2.isParameterizedMethod()) {
            sig2 = getErasedSignature(m2);
            if( sig1.equals(sig2) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * JLS 8.4.2: m1's parameter types and first bounds are m2's, with m2's type parameters renamed
     * to m1's and its class's type arguments substituted (a missing bound is Object), or m1 has no
     * type parameters and its parameter types are m2's erased.
     */
    public static boolean isSubsignature(IMethod m1, IMethod m2) {
        List<ITypeVariable> tps = m1.getTypeParameters();
        boolean renamed = tps.size() > 0 && tps.size() == m2.getTypeParameters().size();
        if (renamed) {
            IMethod r2 = m2.reify(false, tps.toArray(new ITypeInfo[tps.size()]));
            for (int i = 0; i < tps.size(); i++) {
                ITypeVariable v1 = (ITypeVariable) JavaScope.resolveToPhase(tps.get(i), 2);
                ITypeVariable v2 = (ITypeVariable) JavaScope.resolveToPhase(m2.getTypeParameters().get(i), 2);
                ITypeInfo b2 = TypeUtils.mapType(v2.getFirstBound(), (TypeUtils.ITypeMapper) r2);
                if (! v1.getFirstBound().getSignature().equals(b2.getSignature())) {
                    return false;
                }
            }
            m2 = r2;
        } else if (tps.size() > 0) {
            return false;
        }
        for (int i = 0; i < m1.getParameterCount(); i++) {
            ITypeInfo t = m2.getParameterTypes().get(i);
            String sig2 = renamed ? t.getSignature() : TypeUtils.getErasedSignature(t);
            if (! m1.getParameterTypes().get(i).getSignature().equals(sig2)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isInherited(IDeclaredEntity member, IClass clazz) {
        // Private members are never inherited. Anything else must be accessible from clazz.
        return ! member.isPrivate() && member.isAccessibleFrom(clazz);
    }

    private static void resolveConstants(ITypeResolver resolver, Clazz clazz) {
        List fields = clazz.getFields();

        // Nothing is done if every field already carries the bit. An empty field list also returns
        // here.
        if (! needsResolution(fields, 65536)) {
            return;
        }

        // The array is installed before its slots are replaced. Later replacements are written
        // into this array and not passed to setFields again.
        IField [] newFields = (IField []) fields.toArray(new IField[fields.size()]);
        clazz.setFields(newFields);

        for (int i = 0; i < fields.size(); i++) {
            IField f = (IField) fields.get(i);
            // Inherited fields are swapped for the supertype's current field of the same ID, so
            // constants resolved there are picked up.
            if (! f.getOuterClass().equals(clazz)) {
                newFields[i] = findNewField(clazz, f);
            }
        }

        // static fields first, then instance fields
        for (int i = 0; i < fields.size(); i++) {
            // Static fields are handled in an earlier pass than instance fields, so every static
            // constant is resolved before any instance field.
            IField oldField = (IField) fields.get(i);
            if (oldField.getOuterClass().equals(clazz) && ! oldField.isResolvedConstants() && oldField.isStatic()) {
                JavaSourceFile jsf = (JavaSourceFile)clazz.getDeclaringFile();
                Field f = (Field)jsf.resolveConstant(oldField, resolver);
                resolver.updateMember(oldField, f);
                newFields[i] = f;
            }
        }

        for (int i = 0; i < fields.size(); i++) {
            IField oldField = (IField) fields.get(i);
            if (oldField.getOuterClass().equals(clazz) && ! oldField.isResolvedConstants() && ! oldField.isStatic()) {
                JavaSourceFile jsf = (JavaSourceFile)clazz.getDeclaringFile();
                Field f = (Field)jsf.resolveConstant(oldField, resolver);
                resolver.updateMember(oldField, f);
                newFields[i] = f;
            }
        }
    }

    /**
     * Returns true if any member lacks the bit; an empty list returns false.
     */
    private static boolean needsResolution(List members, int bit) {
        for (int i = 0; i < members.size(); i++) {
            DeclaredEntity member = (DeclaredEntity) members.get(i);
            if ((member.getModifiers() & bit) == 0) {
                return true;
            }
        }
        return false;
    }

    private static void resolveMethodDefaultsAndTypeParams(ITypeResolver resolver, Clazz clazz) {
        List<IMethod> methods = clazz.getMethods();

        boolean needsResolution = false;
        for( IMethod m : methods ) {
            needsResolution = needsResolution(m, clazz);
            if( needsResolution ) {
                break;
            }
        }

        if( ! needsResolution ) {
            return;
        }

        IMethod [] newMethods = methods.toArray(new IMethod[methods.size()]);
        clazz.setMethods(newMethods);

        for (int i = 0; i < methods.size(); i++) {
            IMethod oldMethod = methods.get(i);
            if (needsResolution(oldMethod, clazz)) {
                Method newMethod = (Method) ((Method) oldMethod).copy();
                if (clazz.isAnnotation()) {
                    resolver.resolveMethodDefaults(clazz, newMethod);
                    newMethod.setResolvedDefaults();
                } else {
                    resolver.resolveTypeParameters(clazz, newMethod);
                }
                resolver.updateMember(oldMethod, newMethod);
                newMethods[i] = newMethod;
            }
        }
    }

    /**
     * Only methods declared in clazz qualify. For annotation types these are elements whose
     * defaults are not yet resolved; for other types, methods with type parameters.
     */
    private static boolean needsResolution(IMethod m, Clazz clazz) {
        if( ! m.getOuterClass().equals(clazz) ) {
            return false;
        }
        if (clazz.isAnnotation()) {
            if( !((Method) m).isResolvedDefaults() ) {
                return true;
            }
        } else if( m.hasTypeParameters() ) {
            return true;
        }
        return false;
    }

    /**
     * Looks in the superclass, then the interfaces, returning the first match by ID. If none is
     * found, the given field is returned unchanged.
     */
    private static IField findNewField(Clazz clazz, IField f) {
        String id = f.getID();
        if (clazz.getSuperclass() != null) {
            IField ret = clazz.getSuperclass().getField(id);
            if (ret != null) {
                return ret;
            }
        }

        for (IClass intf: clazz.getInterfaces()) {
            IField ret = intf.getField(id);
            if (ret != null) {
                return ret;
            }
        }

        return f;
    }

    /**
     * Same lookup as for fields, but matched by ID and parameter types.
     */
    private static IMethod findNewMethod(Clazz clazz, IMethod m) {
        String id = m.getID();
        List<ITypeInfo> params = m.getParameterTypes();

        if (clazz.getSuperclass() != null) {
            IMethod ret = clazz.getSuperclass().getMethod(id, params);
            if (ret != null) {
                return ret;
            }
        }

        for (IClass intf: clazz.getInterfaces()) {
            IMethod ret = intf.getMethod(id, params);
            if (ret != null) {
                return ret;
            }
        }

        return m;
    }

    private static void resolveAnnotations(ITypeResolver resolver, Clazz clazz) {

        // First, resolve the class annotations and add the inherited
        // annotations of the superclass.
        //
        resolveSuperTypes(7, clazz, resolver);

        Map<IClass, IAnnotation> anns = resolver.resolveAnnotations(clazz);
        // Defaults are filled before the inherited ones are added. The class's own annotations
        // take precedence, and only the superclass contributes annotations, not the interfaces.
        addDefaults(anns);
        if (clazz.getSuperclass() != null) {
            addAnnotations(anns, clazz.getSuperclass().getAnnotations());
        }
        Collection<IAnnotation> c = anns.values();
        // Class annotations are replaced only when at least one was found.
        if (c.size() > 0) {
            clazz.setAnnotations(c.toArray(new IAnnotation[c.size()]));
        }

        // Methods, constructors and fields are straightforward.  We need only
        // resolve the annotations for all the references.
        //
        List<IMethod> oldMethods = clazz.getMethods();
        // Methods and constructors are tested with one bit and fields with another.
        if (needsResolution(oldMethods, 65536)) {
            IMethod [] newMethods = new IMethod[oldMethods.size()];
            resolveAnnotations(clazz, oldMethods, resolver, newMethods);
            clazz.setMethods(newMethods);
        }

        List<IMethod> oldCtrs = clazz.getConstructors();
        if (needsResolution(oldCtrs, 65536)) {
            IMethod [] newCtrs = new IMethod[oldCtrs.size()];
            resolveAnnotations(clazz, oldCtrs, resolver, newCtrs);
            clazz.setConstructors(newCtrs);
        }

        List<IField> oldFields = clazz.getFields();
        if (needsResolution(oldFields, 0x20000)) {
            IField [] newFields = new IField[oldFields.size()];
            resolveAnnotations(clazz, oldFields, resolver, newFields);
            clazz.setFields(newFields);
        }
    }

    private static void addAnnotations(Map<IClass, IAnnotation> anns, List annotations) {
        for (int i = 0; i < annotations.size(); i++) {
            IAnnotation ann = (IAnnotation) annotations.get(i);
            // An annotation type already present, whether local or inherited earlier, is never
            // replaced.
            if (! anns.containsKey(ann.getAnnotationType())) {
                // The annotation type must reach phase 7 so its own @Inherited marker can be read.
                IClass annType = JavaScope.resolveToPhase(ann.getAnnotationType(), 7);

                // only annotations marked @Inherited are inherited
                if( annType.getAnnotation(Name.INHERITED) != null ) {
                    anns.put(annType, ann);
                }
            }
        }
    }

    /**
     * Every slot of result is filled. Unresolved local entities are resolved on a copy. Unresolved
     * inherited ones are swapped for the supertype's current version. Entities already resolved
     * are kept as they are.
     */
    private static void resolveAnnotations(Clazz clazz, List<? extends IDeclaredEntity> entities, ITypeResolver resolver, IDeclaredEntity [] result) {

        for (int i = 0; i < entities.size(); i++) {

            DeclaredEntity old = (DeclaredEntity) entities.get(i);

            // first we look if the resolution has been done on this entity.
            //
            if( ! old.isResolvedAnnotations() ) {
                if( ((IDeclaredEntity)old).getOuterClass().equals(clazz) ) {

                    // if resolution hasn't been done, then we do so on a copy
                    // and put that into the list.
                    //
                    DeclaredEntity entity = old.copy();
                    Map<IClass, IAnnotation> anns = resolver.resolveAnnotations(entity);
                    addDefaults(anns);

                    Collection<IAnnotation> c = anns.values();
                    entity.setAnnotations(c.toArray(new IAnnotation[c.size()]));
                    entity.setResolvedAnnotations();

                    resolver.updateMember((IDeclaredEntity) old, (IDeclaredEntity) entity);
                    old = entity;
                } else if( old.isMethod() ){
                    old = (DeclaredEntity) findNewMethod(clazz, (IMethod) old);
                } else if( old.isField() ){
                    old = (DeclaredEntity) findNewField(clazz, (Field) old);
                }
            }
            result[i] = (IDeclaredEntity) old;
        }
    }

    private static void addDefaults(Map<IClass, IAnnotation> annotations) {
        for (IAnnotation a: annotations.values()) {
            AnnotationImpl annotation = (AnnotationImpl) a;
            // Defaults must be added before the annotation is made read-only.
            JavaChecker.addAnnotationDefaults(annotation);
            annotation.setReadOnly();
        }
    }

    /**
     * Returns null on a cyclic dependency after reporting it on entity. Callers must handle null.
     */
    static IClass resolveType(ITypeInfo entity, ITypeInfo type, int phase, ITypeResolver resolver) {
        // note: on a cyclic dependency a diagnostic is added and null is returned
        try {
            return JavaScope.resolveToPhase(type, phase);
        } catch (CyclicDependencyException e) {
            addDiagnostic((IClass) entity, resolver, "java.depend.cycle");
        }
        return null;
    }

    /**
     * Only member types declared here and not ambiguous are resolved to phase 8. Inherited ones
     * are kept as they are, and null results are dropped.
     */
    static IClass [] resolveFull(ITypeResolver resolver, Clazz clazz) {
        List types = clazz.getTypes();
        List<IClass> newTypes = new ArrayList<IClass>(types.size());

        for (int i = 0; i < types.size(); i++) {
            IClass t = (IClass) types.get(i);

            // skip inherited and ambiguous member types
            if (t.getOuterType().equals(clazz) && ! t.isAmbiguous()) {

                // Binary classes go through their class file. Source types with a canonical name
                // use incResolve, and the rest use the nested type's own resolver.
                if (clazz.getDeclaringFile().isBinary()) {
                    JavaClassFile jcf = (JavaClassFile) t.getDeclaringFile();
                    t = jcf.resolve(t, 8);
                } else {
                    JavaSourceFile jsf = (JavaSourceFile) t.getDeclaringFile();

                    // if canonical, we can perform a straight incResolve
                    if (t.hasCanonicalName()) {
                        t = jsf.incResolve(t, 8, null);
                    } else {
                        // otherwise, resolve with the nested type's own resolver
                        ITypeResolver nestedResolver = resolver.getTypeResolver(t);
                        t = JavaResolver.resolve(nestedResolver, 8, nestedResolver.getType(), null);

                    }
                }
            }

            if (t != null) {
                newTypes.add(t);
            }
        }
        return (IClass[]) newTypes.toArray(new IClass[newTypes.size()]);
    }

    private static void addConflictDiagnostic(
            IMethod current, IMethod member, String code, Clazz clazz,
            ITypeResolver resolver) {
        // A conflict on a method declared here is reported on that method. Otherwise it is
        // reported on the class with the ".inherited" code and both methods described.
        if( current.getOuterClass().equals(clazz) ) {
            addDiagnostic(
                current, resolver, code, describeID(member), describeType(member));
        } else {
            addDiagnostic(
                clazz, resolver, code + ".inherited",
                describeID(current), describeType(current),
                describeID(member), describeType(member));
        }
    }

    private static void addConflictWarning(
            IMethod current, IMethod member, String code, Clazz clazz,
            ITypeResolver resolver) {
        // Mirrors addConflictDiagnostic, but the arguments name the declaring classes.
        if( current.getOuterClass().equals(clazz) ) {
            addWarning(
                current, resolver, code, describeID(member),
                member.getOuterClass().getName());
        } else {
            addWarning(
                clazz, resolver, code + ".inherited",
                "method",
                describeID(current),
                current.getOuterClass().getName(),
                member.getOuterClass().getName());
        }
    }

    private static void addDiagnostic(
            IDeclaredEntity entity, ITypeResolver resolver, String s,
            Object... args) {
        resolver.addDiagnostic(entity, Diagnostic.Severity.ERROR, s, args);
    }

    private static void addWarning(
        IDeclaredEntity entity, ITypeResolver resolver, String s,
        Object... args) {
        resolver.addDiagnostic(entity, Diagnostic.Severity.WARNING, s, args);
    }

    static String describeType(IMethod current) {
        // A parameterized method is described by its containing class, not its declaring class.
        if( current.isParameterizedMethod() ) {
            IMethod.IParamMethod m = (IMethod.IParamMethod)current;
            return m.getContainingClass().getDisplayName();
        }
        return current.getOuterClass().getDisplayName();
    }

    static String describeID(IMethod method) {
        String sig = JavaResolver.describeArguments(method);
        String tps = describeTypeParameters(method);

        // Constructors are named by the class's local name. For example, type parameters T, U on
        // put(T, U) give "<T, U> put(T, U)".
        String id = method.isConstructor()
            ? method.getOuterClass().getLocalName()
            : method.getID();

        return tps + id + sig;
    }

    private static String describeArguments(IMethod callable) {
        // Unwraps to the declared method so the declared parameter types are shown. For example,
        // two parameters give "(A, B)".
        while( callable.isParameterizedMethod() ) {
            callable = ((IMethod.IParamMethod)callable).getDeclaredMethod();
        }
        StringBuilder buf = new StringBuilder();
        buf.append("(");
        List<ITypeInfo> paramTypes = callable.getParameterTypes();
        for (int i = 0; i < paramTypes.size(); i++) {
            ITypeInfo t = paramTypes.get(i);
            if (i != 0) {
                buf.append(", ");
            }
            buf.append(t.getDisplayName());
        }
        buf.append(")");
        return buf.toString();
    }

    private static String describeTypeParameters(IMethod m) {
        if( ! m.hasTypeParameters() ) {
            return "";
        }
        StringBuilder buf = new StringBuilder();
        buf.append('<');
        List<ITypeVariable> tps = m.getTypeParameters();
        for( int i = 0; i < tps.size(); i++ ) {
         ITypeVariable t = tps.get(i);
         if( i != 0 ) {
          buf.append(", ");
         }
         buf.append(t.getDisplayName());
        }
        // The trailing space separates the type parameters from the name that follows.
        buf.append("> ");
        return buf.toString();
    }

    /**
     * A resolver that finds nothing and changes nothing. Its diagnostics go to standard error.
     */
    static class NullTypeResolver implements ITypeResolver {
        public void resolveModifiers(Clazz current) {}

        public SuperTypes resolveSuperTypes(Clazz current) { return null; }

        public Map<String, IClass> resolveMemberTypes(Clazz current) { return new HashMap<String, IClass>(); }

        public void resolveTypeParameterBounds(Clazz current) {}

        public Map<String, IField> resolveMemberFields(Clazz current) { return new HashMap<String, IField>(); }

        public Map<String, IMethod> resolveMemberMethods(Clazz current) { return new HashMap<String, IMethod>(); }

        public Method [] resolveConstructors(Clazz current) { return Clazz.NO_METHODS; }

        public void beforeResolvingConstants(Clazz clazz) {}

        public void resolveConstant(Clazz current, Field f) {}

        public void resolveMethodDefaults(Clazz clazz, Method method) {}

        public void resolveTypeParameters(Clazz clazz, Method method) {}

        public Map<IClass, IAnnotation> resolveAnnotations(DeclaredEntity entity) { return Collections.emptyMap(); }

        public void updateType(ITypeInfo prevType, IClass current) {}

        public void updateMember(IDeclaredEntity prevMember, IDeclaredEntity newMember) {}

        public void errorRecovery(IClass clazz) {}

        public ITypeResolver getTypeResolver(ITypeInfo innerType) { return null; }

        public ITypeInfo getType() { return null; }

        public ITypeInfo getCurrentType(ITypeInfo type) { return null; }

        public void addDependency(IJavelinFile targetFile) {}

        public void addDiagnostic(IDeclaredEntity entity, Diagnostic.Severity sev, String code, Object... args) {
            System.err.println("Diagnostic for entity: " + entity + " code = " + code);
            System.err.print("\targs: {");
            for (Object arg: args) {
                System.err.print(arg + ", ");
            }
            System.err.println("}");
        }
    }
}
