package javelin.mirror.utils;

import com.sun.mirror.declaration.MemberDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.util.Declarations;

/**
 * Utility class for performing operations on classes and members declarations.
 * 
 * Not fully implemented.
 * 
 * 
 */
public class DeclarationsImpl implements Declarations {

  /**
   * The class keeps no state, so this one shared instance can serve every caller. The implicit
   * public constructor still allows other instances.
   */
  public static final DeclarationsImpl INSTANCE = new DeclarationsImpl();

  /**
   * Test whether one member declaration hides another. Not supported.
   * 
   * @param hider
   *          the declaration that is hiding.
   * @param hidden
   *          the declaration that is being hidden.
   * @return never returns normally
   * @throws UnsupportedOperationException
   *           always
   */
  public boolean hides(MemberDeclaration hider, MemberDeclaration hidden) {
    // Callers needing a hiding check must catch this. No partial answer is tried, even for
    // identical arguments.
    throw new UnsupportedOperationException();
  }

  /**
   * Test whether one method overrides another. Not supported.
   * 
   * @param overrider
   *          the method declaration that is overriding.
   * @param overridden
   *          the method declaration that is being overridden.
   * @return never returns normally
   * @throws UnsupportedOperationException
   *           always
   */
  public boolean overrides(MethodDeclaration overrider,
      MethodDeclaration overridden) {
    throw new UnsupportedOperationException();
  }

}
