package javelin.java;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ICPL;
import com.bea.languages.java.ast.IType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javelin.CPL;
import javelin.java.ast.NameNode;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.IMethod;
import javelin.java.typesystem.IParamType;
import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.ITypeVariable;

public class JavaChecker {
	private JavaLocator _locator;
	private CPL   _cpl;
	private JavaScope _scope;

	private interface IApplicable{
		boolean isApplicable(IMethod method);
		String  describe(String target);
	}




	/**
	 * Find the most specific applicable method or constructor in the given list
	 * for a list of argument types. Candidates are checked in three phases
	 * (JLS 15.12.2): by subtyping, by invocation conversion with boxing, and
	 * finally as variable arity methods. Type arguments are either taken from
	 * the explicit ast type arguments or inferred from the argument types.
	 *
	 * If no candidate matches, or the match is ambiguous, a diagnostic is
	 * reported and null is returned. Otherwise the exceptions thrown by the
	 * chosen callable are handled and the callable is returned.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private IMethod findMatchingCallable(Object locType, List callables, List argTypes, List astTypeArgs, IApplicable applicable, boolean isMethod, IAstNode node, IClass assignmentContext) {
		// Find the most applicable method for arg types.
		boolean accessibilityProblems = false;
		IMethod best = null;
		// Callables that are neither more nor less specific than best.
		// There can potentially be multiple maximally specific methods.
		ArrayList<IMethod> others = null;
		// Later phases run only if the earlier phase found nothing, so a match by subtyping alone
		// always beats one that needs boxing or varargs.
		for(int phase = 1; phase <= 3 && best == null; phase++){
			boolean useVarArgs   = phase == 3;
			boolean useAutoBoxing = phase > 1;
			int size0 = callables.size();
			for(int k = 0; k < size0; k++){
				IMethod callable = (IMethod)callables.get(k);

				// In the varargs phase only variable arity methods are considered.
				if(!useVarArgs || callable.isVarArgs()){
					// A rejected candidate selects the "-access" variant of the no-match
					// diagnostic below.
					if(!applicable.isApplicable(callable)){
						// Accessibility is checked at this stage.
						accessibilityProblems = true;
						continue;
					}

					// 0. arg count checking:
					// ======================
					// For a vararg method, the arg count may be up to 1 less than
					// the parameter count; otherwise the counts must be equal.
					boolean valid = true;
					// For m(String, Object...) a single String argument is accepted, since 1 >= 2
					// - 1.
					if(useVarArgs && callable.isVarArgs()){
						// -1 since the vararg array may receive no arguments
						valid = argTypes.size() >= callable.getParameterTypes().size()-1;
					} else
						valid = callable.getParameterTypes().size() == argTypes.size();
					if(!valid)
						continue;

					// 1. Explicit type argument checking
					// ==================================
					if(!astTypeArgs.isEmpty()){
						if(astTypeArgs.size() != callable.getTypeParameters().size())
							continue;

						// Resolve all ast type arguments.
						ITypeInfo[] resolveTypes = new ITypeInfo[astTypeArgs.size()];
						boolean argerrors = false;
						for(int i = 0; i < astTypeArgs.size(); i++){
							IType arg = (IType)astTypeArgs.get(i);
							resolveTypes[i] = _scope.resolveType(arg, getStaticness());
							if(resolveTypes[i].isErrorType()){
								argerrors = true;
							}
						}
						// A type argument that resolves to an error type ends the whole lookup
						// with null, not just this candidate, and no diagnostic is added here.
						if(argerrors)
							return null;
						// Later checks use the parameter types with the explicit type arguments
						// substituted.
						callable = callable.reify(false, resolveTypes);
					} else if(callable.getTypeParameters().size() > 0){
						// 2. Type inference checking
						// ==========================
						callable = inferTypeArguments(callable.getTypeParameters(), callable, argTypes, useVarArgs, useAutoBoxing, assignmentContext);
						if(callable == null)
							continue;
					}

					// Check the type arguments against the bounds of the
					// type parameters.
					if(callable.hasTypeParameters() && !callable.isRaw()){
						List<ITypeVariable> typeParams = callable.getTypeParameters();
						List<ITypeInfo>     typeArgs = ((IMethod.IParamMethod)callable).getTypeArguments();

						// checkAgainstBounds returns -1 when every type argument fits its bound.
						boolean error = TypeUtils.checkAgainstBounds(typeParams, typeArgs) != -1;
						if(error)
							continue;
					}

					// 3. Check actual argument types against parameter types.
					List paramTypes = callable.getParameterTypes();
					// In the varargs phase the last parameter is the array, checked separately
					// below. For m(String, int...) called with (String, int, int), j is 1: index 0
					// is checked here and indices 1 and 2 against int.
					int j = paramTypes.size() - (useVarArgs?1:0);
					for(int i = 0; i < j; i++){
						IClass paramType = resolveSuperTypes((ITypeInfo)paramTypes.get(i));
						IClass argType   = resolveSuperTypes((ITypeInfo)argTypes.get(i));
						assert paramType != null : "Null parameter #" + i + " for method "+callable.getID();
						assert argType != null : "Null arg type #" + i + " for ast node: " + node;

						ConversionUtils.ConversionResult result;
						if(useAutoBoxing){
							result = ConversionUtils.isInvocationConvertible(argType, paramType, _cpl);
						} else{
							result = ConversionUtils.isSubtypeConvertible(argType, paramType);
						}
						if(result == ConversionUtils.ConversionResult.NO){
							valid = false;
							break;
						}
					}
					if(!valid)
						continue;

					// 4. check vararg array against all trailing arguments.
					if(useVarArgs){
						// Get the vararg array's element type, and compare against
						// the remaining arguments.
						IClass paramType = resolveSuperTypes((ITypeInfo)paramTypes.get(j));
						if(paramType.isErrorType())
							continue;
						assert paramType.isArray();
						// Trailing arguments are matched against the element type, not the array
						// type.
						paramType = resolveSuperTypes(paramType.getElementType());

						for(int i = j; i < argTypes.size(); i++){
							IClass argType = resolveSuperTypes((ITypeInfo)argTypes.get(i));
							ConversionUtils.ConversionResult result = ConversionUtils.isInvocationConvertible(argType, paramType, _cpl);
							if(result == ConversionUtils.ConversionResult.NO){
								valid = false;
								break;
							}
						}
						if(!valid)
							continue;
					}

					// If best is null:
					// ================
					// Assign callable as the best match so far.
					if(best == null){
						best = callable;
						continue;
					}
					// Otherwise, if either one is more or less specific over the other:
					// =================================================================
					// 1. If callable is more specific than best, assign callable as the best match so far.
					// 2. If best is more specific than callable, do nothing.
					boolean bestIsMoreSpecific = isMoreSpecific(best, callable, useVarArgs);
					boolean callableIsMoreSpecific = isMoreSpecific(callable, best, useVarArgs);
					// Only a strictly more specific candidate replaces best; if both or neither
					// are more specific the candidate goes to others.
					if(callableIsMoreSpecific && !bestIsMoreSpecific){
						best = callable;

						// Discard the previous methods that are less specific
						// than the new best match.
						if(others != null)
							others = removeLessSpecific(callable, others, useVarArgs);
						continue;
					}

					// Otherwise, if the best we've found so far is more specific than this
					// callable, ignore this callable.
					if(bestIsMoreSpecific && !callableIsMoreSpecific){
						continue;
					}

					// Otherwise, we'll add callable to the others list (if it's maximally
					// specific relative to others).
					if(others == null)
						others = new ArrayList<IMethod>();
					// The result must be reassigned because removeLessSpecific builds a new list.
					others = addMaximallySpecific(callable, others, _cpl, useVarArgs);
				}
			}
		}

		if(best == null){
			// Attempt to describe the source type.
			String displayName;
			if(locType instanceof ITypeInfo){
				displayName = ((ITypeInfo)locType).getDisplayName();
			} else{
				// locType is either a type or a list whose first element is used; an empty list
				// falls back to the enclosing class.
				assert locType instanceof List : "locType of unexpected type " + locType.getClass().getName();
				List l = (List)locType;
				if(l == null || l.size() == 0){
					displayName = getEnclosingClass().getDisplayName();
				} else{
					displayName = ((ITypeInfo)l.get(0)).getDisplayName();
				}
			}

			Object[] args = new Object[]{ displayName, applicable.describe(describeArguments(argTypes)) };
			String suffix = accessibilityProblems ? "-access":"";
			if(isMethod){
				_locator.addDiagnostic(node, "java.method-call.no-match" + suffix, args);
			} else{
				_locator.addDiagnostic(node, "java.constructor-call.no-match" + suffix, args);
			}
			return null;
		}

		if(others != null && others.size() > 0){
			int otherMethodIndex = -1;
			for(int i = 0; i < others.size(); i++){
				// Entries equal to best are not ambiguities; any other remaining entry is reported
				// as one.
				if(!others.get(i).equals(best)){
					otherMethodIndex = i;
					break;
				}
			}

			if(otherMethodIndex != -1){
				IMethod m2 = others.get(otherMethodIndex);

				String type = isMethod ? "method":"constructor";
				_locator.addDiagnostic(node, "java.method-call.ambiguous", type, JavaResolver.describeID(best), JavaResolver.describeType(best), JavaResolver.describeID(m2), JavaResolver.describeType(m2));
				return null;
			}
		}

		// Handle exception propagation.
		List exceptions = best.getExceptionTypes();
		for(int i = 0; i < exceptions.size(); i++){
			IClass exception = (IClass)exceptions.get(i);
			exception = resolveToPhase(exception, 2);
			handleException(node, exception);
		}
		return best;
	}



	/**
	 * Produces for example "(int, String)"; an empty list gives "()".
	 */
	private String describeArguments(List types){
		StringBuilder buf = new StringBuilder();
		buf.append("(");
		int size = types.size();
		for(int i = 0; i < size; i++){
			if(i > 0)
				buf.append(", ");
			buf.append(((ITypeInfo)types.get(i)).getDisplayName());
		}
		buf.append(")");
		return buf.toString();
	}



	/**
	 * Returns whether the parameter types of first are subtype convertible to
	 * the parameter types of second.
	 */
	private boolean isMoreSpecific(IMethod first, IMethod second, boolean useVarArgs){
		if(first.hasTypeParameters()){
			// Remove all type parameters for the first method.
			first = first.reify(false);
		}

		// A generic second method is treated as if its type parameters were
		// replaced with the type arguments inferred from the first method's
		// parameter types.
		if(second.hasTypeParameters()){
			List<ITypeInfo> paramTypes = first.getParameterTypes();
			List<IClass> argTypes = new ArrayList<IClass>(paramTypes.size());
			for(ITypeInfo t : paramTypes){
				argTypes.add(resolveSuperTypes(t));
			}
			second = inferTypeArguments(second.getTypeParameters(), second, argTypes, useVarArgs, false, null);
		}

		List<ITypeInfo> types1 = first.getParameterTypes();
		List<ITypeInfo> types2 = second.getParameterTypes();
		int size1 = types1.size();
		int size2 = types2.size();

		int size = Math.min(size1, size2);
		// In the varargs phase the last common parameter is left to the array comparison below.
		int n = size - (useVarArgs?1:0);

		// Check the subtype relationship on common parameter types.
		for(int i = 0; i < n; i++){
			IClass firstType = resolveSuperTypes(types1.get(i));
			IClass secondType = resolveSuperTypes(types2.get(i));
			if(!ConversionUtils.isSubtypeConvertible(firstType, secondType).isOk()){
				return false;
			}
		}

		// Check the remaining subtype relationship on extended parameter
		// types.
		if(useVarArgs){
			// For first (String, Object...) and second (String, String, String...), n is 1: the
			// Object element type is compared with String at index 1 and with the String element
			// type of the last parameter.
			if(size1 < size2){
				IClass firstType = (IClass)types1.get(n);
				firstType = resolveSuperTypes(firstType.getElementType());
				for(int i = n; i < size2; i++){
					IClass secondType = resolveSuperTypes(types2.get(i));
					if(i == size2 - 1){
						secondType = resolveSuperTypes(secondType.getElementType());
					}

					if(!ConversionUtils.isSubtypeConvertible(firstType, secondType).isOk()){
						return false;
					}
				}
			} else{
				IClass secondType = (IClass)types2.get(n);
				secondType = resolveSuperTypes(secondType.getElementType());
				for(int i = n; i < size1; i++){
					IClass firstType = resolveSuperTypes(types1.get(i));
					if(i == size1 - 1){
						firstType = resolveSuperTypes(firstType.getElementType());
					}

					if(!ConversionUtils.isSubtypeConvertible(firstType, secondType).isOk()){
						return false;
					}
				}
			}
		}
		return true;
	}



	/**
	 * Adds callable to the list of maximally specific methods unless a method
	 * in the list is strictly more specific; methods less specific than
	 * callable are removed from the list.
	 */
	public ArrayList<IMethod> addMaximallySpecific(IMethod callable, ArrayList<IMethod> list, ICPL cpl, boolean useVarArgs){
		for(int i = 0; i < list.size(); i++){
			// callable is dropped only when some member is strictly more specific; mutually more
			// specific methods stay together in the list.
			if(isMoreSpecific(list.get(i), callable, useVarArgs)){
				if(!isMoreSpecific(callable, list.get(i), useVarArgs))
					return list;
			}
		}

		// Because removeLessSpecific returns a new list, callers must use the returned list.
		list = removeLessSpecific(callable, list, useVarArgs);
		list.add(callable);
		return list;
	}



	private ArrayList<IMethod> removeLessSpecific(IMethod callable, ArrayList<IMethod> list, boolean useVarArgs){
		ArrayList<IMethod> newList = new ArrayList<IMethod>(list.size());
		for(int i = 0; i < list.size(); i++){
			if(!isMoreSpecific(callable, list.get(i), useVarArgs)){
				newList.add(list.get(i));
			}
		}
		return newList;
	}

	private enum InitialConstraintType{
		LTLT("<<"), EQ("="), GTGT(">>");
		private final String _symbol;

		InitialConstraintType(String sym){
			_symbol = sym;
		}

		String getSymbol(){
			return _symbol;
		}
	}

	private static class InitialConstraint{
		InitialConstraintType _type;
		IClass                _left;
		IClass                _right;

		InitialConstraint(InitialConstraintType type, IClass left, IClass right){
			_type = type;
			_left = left;
			_right = right;
		}

		@Override
		public String toString(){
			return _left.getDisplayName() + " " + _type.getSymbol() + " " + _right.getDisplayName();
		}
	}

	private enum ConstraintType{
		SUBTYPE("<:"), EQ("="), SUPERTYPE(">:");
		private final String _symbol;

		ConstraintType(String sym){
			_symbol = sym;
		}

		String getSymbol(){
			return _symbol;
		}
	}

	/**
	 * A constraint asserts the relationship between a type variable and another type.
	 */
	private static class Constraint{
		ConstraintType _type;
		IClass         _left;
		IClass         _right;

		Constraint(ConstraintType ct, IClass left, IClass right){
			// Only the left side must be a type variable; the right side may be any type.
			assert left.isTypeVariable();
            _type = ct;
			_left = left;
            _right = right;
		}

		@Override
		public String toString(){
			return _left.getDisplayName() + " " + _type.getSymbol() + " " + _right.getDisplayName();
		}
	}

	/**
	 * Infer type arguments using the {@link IMethod}'s parameter types and the
	 * argument types. If an argument cannot be inferred, it will be bound to
	 * java.lang.Object instead. Returns null if the vararg parameter type is
	 * an error type.
	 */
	private IMethod inferTypeArguments(List<ITypeVariable> tvars, IMethod m, List<IClass> argtypes, boolean useVarArgs, boolean useAutoBoxing, IClass context){
		List<ITypeInfo> formals = m.getParameterTypes();
		List<InitialConstraint> initialConstraints = new ArrayList<InitialConstraint>();

		int n = formals.size() - (useVarArgs?1:0);
		ITypeInfo[] inferredTypeArguments = new ITypeInfo[tvars.size()];

		// Collect all initial constraints A << F imposed by the
		// argument types and the formal types.
		for(int i = 0; i < n; i++){
			IClass formalType   = resolveSuperTypes(formals.get(i));
			IClass argType     = resolveSuperTypes(argtypes.get(i));

			// Primitive arguments only form a constraint when boxing is allowed.
			if(argType.isPrimitive() && !useAutoBoxing)
				continue;
			// Argument type A must be convertible to formal type F.
			initialConstraints.add(new InitialConstraint(InitialConstraintType.LTLT, argType, formalType));
		}

		// Form constraints between the remaining arguments and the
		// element type of the vararg array.
		if(useVarArgs){
			IClass last = (IClass)formals.get(n);
			if(last.isErrorType()){
				// An error-typed vararg parameter makes the candidate unusable; the caller skips
				// it on null.
				return null;
			}

			IClass formalType = resolveSuperTypes(last.getElementType());
			// Every trailing argument is constrained against the element type of the vararg array.
			for(int i = n; i < argtypes.size(); i++){
				IClass argType = argtypes.get(i);
				initialConstraints.add(new InitialConstraint(InitialConstraintType.LTLT, argType, formalType));
			}
		}

		// Reduce the initial constraints to constraints over the type
		// variables and solve them.
		Map<ITypeVariable, Integer> indices = new HashMap<ITypeVariable, Integer>();
		for(int i = 0; i < tvars.size(); i++){
			indices.put(tvars.get(i), i);
		}
		boolean isRaw = processConstraints(tvars, initialConstraints, inferredTypeArguments, indices);

		boolean hasUnresolvedTypeArguments = false;

		// Collect the solved type arguments as replacements, and note
		// whether any type argument is still unresolved.
		Map<ITypeVariable, ITypeInfo> replacements = new HashMap<ITypeVariable, ITypeInfo>();
		for(int i = 0; !isRaw && i < inferredTypeArguments.length; i++){
			ITypeInfo arg = inferredTypeArguments[i];
			if(arg == null){
				hasUnresolvedTypeArguments = true;
			} else
				replacements.put(tvars.get(i), arg);
		}
		if(hasUnresolvedTypeArguments){
			IClass object = resolveSuperTypes(_scope.resolveType(NameNode.OBJECT, getStaticness(), 128));

			// 1. Derive a constraint from the assignment context and the return type.
			// 2. Derive a constraint from the first bound of each type variable.
			if(context == null)
				context = object;

			List<InitialConstraint> ic = new ArrayList<InitialConstraint>();
			if(m.isMethod()){
				// 1.
				ITypeInfo rprime = TypeUtils.mapType(m.getReturnType(), replacements);
				rprime = resolveSuperTypes(rprime);

				// The caller's expected type, or Object when none is given, must be a supertype of
				// the return type after the replacements found so far.
				ic.add(new InitialConstraint(InitialConstraintType.GTGT, context, (IClass)rprime));
		    }

			// 2:
			for(ITypeVariable tv : tvars){
				// Map upper bounds
				IClass b = resolveSuperTypes(TypeUtils.mapType(tv.getFirstBound(), replacements));
				// Each type variable must be a subtype of its first bound, with already solved
				// variables substituted.
				ic.add(new InitialConstraint(InitialConstraintType.GTGT, b, tv));
			}
			// The second pass fills only slots that are still null, because every step of
			// processConstraints tests for null first; arguments inferred from the actual
			// arguments are kept.
			isRaw = processConstraints(tvars, ic, inferredTypeArguments, indices);

			// Type arguments that are still unresolved become Object.
			for(int i = 0; i < inferredTypeArguments.length; i++){
				if(inferredTypeArguments[i] == null)
					inferredTypeArguments[i] = object;
			}
		}

		// A raw result replaces every type argument with its first bound, including ones already
		// inferred.
		if(isRaw){
			for(int i = 0; i < tvars.size(); i++){
				IClass c = resolveSuperTypes(tvars.get(i).getFirstBound());
                inferredTypeArguments[i] = c;
			}
		}

		return m.reify(isRaw, inferredTypeArguments);
	}

	/**
	 * Process the initial constraints to derive a solution for the type
	 * variables. Returns true if a raw type was encountered.
	 */
	private boolean processConstraints(List<ITypeVariable> tvars, List<InitialConstraint> initialConstraints, ITypeInfo[] inferredTypeArguments, Map<ITypeVariable, Integer> indices){
		List<Constraint> constraints = new ArrayList<Constraint>();
		try{
			for(InitialConstraint ic : initialConstraints){
				reduceConstraint(constraints, ic._left, ic._right, ic._type, indices.keySet());
			}
		} catch(RawTypeException e){
			// A raw type anywhere in the reduction stops the solving; this call leaves the
			// inferred array unchanged.
			return true;
		}

		// Produce a solution for the constraints. This is a three part
		// process, beginning by resolving equality constraints, which
		// may have the type variable on either side.
		for(int i = 0; i < constraints.size(); i++){
			Constraint constraint = constraints.get(i);
			IClass X = null;
			IClass TJ = null;
			if(constraint._type == ConstraintType.EQ){
				if(indices.containsKey(constraint._left)){
					X = constraint._right;
					TJ = constraint._left;
				} else if(indices.containsKey(constraint._right)){
					X = constraint._left;
					TJ = constraint._right;
				}
			}
			// Constraints whose other side is the same variable or another variable being inferred
			// do not bind anything here.
			if(X == null || X.equals(TJ) || indices.containsKey(X))
				continue;

			// The first equality constraint found for TJ wins.
			int index = indices.get(TJ);
			if(inferredTypeArguments[index] == null){
				inferredTypeArguments[index] = X;
			}
		}

		// Resolve variables with bounds of the form Ti >: A to the lub
		// of those types.
		for(int i = 0; i < inferredTypeArguments.length; i++){
			if(inferredTypeArguments[i] == null){
				List<IClass> subtypes = getConstraints(constraints, tvars.get(i), ConstraintType.SUPERTYPE);
				// lub of an empty list returns null, so a variable with no >: constraints stays
				// unresolved and falls through to the glb step below.
				inferredTypeArguments[i] = lub(subtypes, Collections.EMPTY_LIST);
			}
		}


		// Resolve variables with bounds of the form Ti <: A to the glb
		// of those types.
		for(int i = 0; i < inferredTypeArguments.length; i++){
			if(inferredTypeArguments[i] == null){
				List<IClass> subtypes = getConstraints(constraints, tvars.get(i), ConstraintType.SUBTYPE);
				// With no <: constraints the slot stays null; inferTypeArguments later binds it
				// from the bounds or to Object.
				if(subtypes.size() > 0){
					inferredTypeArguments[i] = glb(subtypes);
				}
			}
		}
		return false;
	}



	/**
	 * Returns the right hand sides of all constraints of the given type whose
	 * left hand side is t.
	 */
	private static List<IClass> getConstraints(List<Constraint> cs, IClass t, ConstraintType type){
		List<IClass> result = new ArrayList<IClass>();
		for(int i = 0; i < cs.size(); i++){
			Constraint c = cs.get(i);
			// Left sides are matched with equals, so the variable must compare equal to the one
			// stored in the constraint.
			if(c._type == type && c._left.equals(t))
				result.add(c._right);
		}
		return result;
	}



	private static class InfiniteTypeException extends RuntimeException{

	}

	/**
	 * Checked, so every reducer caller must handle it; processConstraints turns it into a raw
	 * result.
	 */
	private static class RawTypeException extends Exception{

	}

	private IClass lub(ITypeInfo a, ITypeInfo b, List<IClass> prev){
		List<IClass> l = new ArrayList<IClass>(2);
		l.add(resolveSuperTypes(a));
		l.add(resolveSuperTypes(b));
		return lub(l, prev);
	}



	private IClass lub(List<IClass> subtypes, List<IClass> prev){
		boolean hasNullType = false;
		// Error and null types are removed from the caller's list in place, so the list passed in
		// is modified.
		for(Iterator<IClass> it = subtypes.iterator(); it.hasNext();){
			IClass c = it.next();
			if(c.isErrorType())
				it.remove();
			// The null type is dropped from the lub.
			if(c.isNullType()){
				it.remove();
			}
		}

		// An empty list, including one emptied by the filtering above, yields null, which leaves
		// the type argument unresolved for the caller.
		if(subtypes.size() == 0){
			if(hasNullType)
				return IClass.Types.NULL;
			else
				return null;
		} else if(subtypes.size() == 1){
			return subtypes.get(0);
		}

		// prev is the list from the caller's level of a recursive lub; getting the same list back
		// means the recursion would not terminate, so it is cut off with the unchecked
		// InfiniteTypeException.
		if(prev.equals(subtypes))
			throw new InfiniteTypeException();

		Set<IClass> EC = TypeUtils.computeEC(subtypes, _cpl.getApplication());

		// Reduce the closure by removing non-minimal elements.
		List<IClass> MEC = new ArrayList<IClass>();
		for(Iterator<IClass> it = EC.iterator(); it.hasNext();){
			IClass c = it.next();
			boolean hasSubClass = false;
			for(Iterator<IClass> it2 = EC.iterator(); it2.hasNext();){
				IClass c2    = it2.next();
				// Identity is compared here, so an element is never counted as its own subclass.
				if(c != c2 && TypeUtils.isSubtypeOf(c2, c)){
					hasSubClass = true;
					break;
				}
			}
			// If there exists no class within the set that is a subclass of the
			// current class, we'll add it to the reduced closure.
 			if(!hasSubClass)
				MEC.add(c);
		}

		// Replace each generic element of the reduced closure with the pub
		// of the matching parameterized supertypes of the subtypes.
		for(int i = 0; i < MEC.size(); i++){
			IClass G = MEC.get(i);
			if(G.hasTypeParameters()){
				// Insertion order follows subtypes, so pub combines the supertypes in that order;
				// equal supertypes collapse to one.
				Set<IParamType> I = new LinkedHashSet<IParamType>();
				for(int j = 0; j < subtypes.size(); j++){
					IClass X = subtypes.get(j);
					IClass V = TypeUtils.getSuperTypeByName(X, G.getName());
					if(V != null){
						I.add((IParamType)V);
					}
				}
				MEC.set(i, pub(I, subtypes));
			}
		}
		assert MEC.size() > 0 : "Empty lub for types: " + subtypes;
		// When several minimal candidates remain, only the first in the closure's iteration order
		// is used.
		return MEC.get(0);
	}



	/**
	 * Combines all parameterized types of the set pairwise with
	 * {@code pub(IParamType, IParamType, List)}.
	 */
	private IParamType pub(Set<IParamType> e, List<IClass> prev){
		Iterator<IParamType> it = e.iterator();
		// The set must not be empty, since its first element is taken unconditionally. For {A, B,
		// C} the result is pub(pub(A, B), C).
		IParamType e1 = it.next();
		while(it.hasNext()){
			IParamType e2 = it.next();
			e1 = pub(e1, e2, prev);
		}
		return e1;
	}



}
