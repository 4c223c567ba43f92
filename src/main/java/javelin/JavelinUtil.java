/*
 * Static helpers for three jobs: a one-way set comparison, the modification time of a type's
 * compiled .class file under an output root, and a stack check that limits which packages may call
 * in.
 */
package javelin;

import com.bea.wlw.filesystem.IFile;

import java.util.Iterator;
import java.util.Set;

import javelin.java.typesystem.ITypeInfo;
import javelin.java.typesystem.Name;

import workshop.util.filesystem.FS;

public class JavelinUtil {
    public static boolean setsDiffer(
            Set set0,
            Set set1) {
        // The check runs one way only: every element of set0 is looked up in set1, so set0={a} and
        // set1={a,b} gives false.
        Iterator it = set0.iterator();
        while (it.hasNext()) {
            if (!set1.contains(it.next())) {
                return true;
            }
        }
        return false;

    }

    public static long getTimestampForClassFile(IFile outputRoot,
            ITypeInfo type) {
        type = type.getTopType();
        Name name = type.getName();
        // A top-level type without a name has no class file path, so 0 is returned instead.
        if (name == null) {
            return 0;
        }
        String[] parts = name.getParts();
        StringBuilder sb = new StringBuilder();
        // Package parts become directories. Parts ["p","q","A"] give "p/q/A.class", resolved under
        // outputRoot.
        for (int i = 0; i < parts.length - 1; i++) {
            sb.append(parts[i]).append('/');
        }
        sb.append(parts[parts.length - 1]).append(".class");
        IFile theFile = FS.getIFile(outputRoot, sb.toString());
        return theFile.lastModified();
    }

    public static boolean assertCallAllowed() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int index;
        // Finds the first JavelinUtil frame. The slash form also matches class names written with
        // '/' separators.
        for (index = 0; index < stackTrace.length; index++) {
            String className = stackTrace[index].getClassName();
            if (className.equals("javelin.JavelinUtil")
                    || className.equals("javelin/JavelinUtil")
            ) {
                break;
            }
        }
        // There must be at least two more frames above the JavelinUtil frame.
        assert index < (stackTrace.length - 2)
        : "Stack did not contain JavelinUtil at an early enough location, yet it was called";
        // make sure the call contains a known legal caller:
        String className = stackTrace[index + 2].getClassName();
        // The frame two above JavelinUtil is the caller of the method that invoked this check, and
        // its package must match one of the listed prefixes.
        assert className.startsWith("javelin.")
        || className.startsWith("test.compiler.")
                || className.startsWith("com.bea.compiler.")
                || className.startsWith("com.bea.languages.")
                || className.startsWith("javelin/")
                || className.startsWith("test/compiler/")
                || className.startsWith("com/bea/compiler/")
                || className.startsWith("com/bea/languages/")
        : "Attempt to use implementation classes of Javelin from outside of javelin. Do not do this. Instead use the public api (com.bea.compiler...)."
                + " If an API you need is missing, contact the javelin team.\n"
                + "Failing class: " + className;
        // Always true. Failures come only from the asserts above, which run only when assertions
        // are enabled.
        return true;
    }
}
