/*
 * Holds an inferred type and a set of package dependencies, both fixed at construction and
 * returned exactly as given, without copying.
 */
package javelin.java;

import java.util.Set;

import javelin.java.typesystem.ITypeInfo;

public class PreCompilationData {
	private final ITypeInfo _inferredClass;
	private final Set _packageDeps;

	public PreCompilationData(ITypeInfo inferredClass, Set packageDeps) {
		_inferredClass = inferredClass;
		_packageDeps = packageDeps;
	}

	public ITypeInfo getInferredClass() {
		return _inferredClass;
	}

	public Set getPackageDeps() {
		return _packageDeps;
	}
}
