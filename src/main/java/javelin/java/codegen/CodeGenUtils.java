/*
 * Collects the source line numbers that carry generated code for one class declaration. The
 * declaration is translated into back-end class structures, then the line tables nested in each
 * method's and field's code attributes are scanned, merging every line number into one set.
 */
package javelin.java.codegen;

import com.bea.compiler.ISourceFile;
import com.bea.languages.java.ast.IClassDeclaration;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javelin.java.IJavaLocator;
import javelin.java.JavaSourceFile;

public class CodeGenUtils {

    /**
     * Returns null when translation yields no class list, and an empty set when classes exist but
     * none of their members carries a line table. Because results go into a set, a line recorded
     * by several members or entries appears once. The source file must be a JavaSourceFile or the
     * cast fails.
     */
    public static Set<Integer> getBreakableLines(IClassDeclaration decl, ISourceFile sourceFile, 
                                                 IJavaLocator locator, Map extraLocatorInfo)

    {
        List<BeAst.Class> classes = 
        (IRTranslator.buildBackEndAst(locator, (JavaSourceFile)sourceFile, decl, extraLocatorInfo));
        if (classes==null) return null;

        Set<Integer> result = new HashSet<Integer>();
        
        int size = classes.size();
        for (int i=0; i<size; i++) {
            BeAst.Class clazz = (BeAst.Class)classes.get(i);

            List x = clazz.methods;

            if (clazz.methods!=null) {
                for (Iterator it = clazz.methods.iterator(); it.hasNext();) {
                    BeAst.Method method = (BeAst.Method)it.next();
                    lookForValidLineNumbers(method.attributes, result);
                }
            }
            if (clazz.fields!=null) {
                for (Iterator it = clazz.fields.iterator(); it.hasNext();) {
                    BeAst.Field field = (BeAst.Field)it.next();
                    lookForValidLineNumbers(field.attributes, result);
                }
            }

        }

        return result;
    }

    private static void lookForValidLineNumbers(List attributes, Set<Integer> result)
    {
        // A null or empty attribute list adds nothing. Only code attributes are inspected, and
        // within them only line-table attributes; other nested attributes are skipped, as are line
        // tables whose lineNumbers list is null.
        if (attributes==null || attributes.isEmpty()) return;
        for (Iterator it = attributes.iterator(); it.hasNext();) {
            BeAst.Attribute attr = (BeAst.Attribute)it.next();            
            if (attr instanceof BeAst.CodeAttribute) {
                List codeAttrAttrs = ((BeAst.CodeAttribute)attr).attributes;
                for (Iterator caIt = codeAttrAttrs.iterator(); caIt.hasNext();) {
                    Object obj = caIt.next();            
                    if (obj instanceof BeAst.LineTableAttribute) {
                        BeAst.LineTableAttribute lineTable = (BeAst.LineTableAttribute)obj;
                        if (lineTable.lineNumbers==null) continue;
                        int size = lineTable.lineNumbers.size();
                        for (int i=0; i<size; i++) {
                            // Each entry is read as an immediate operand, and its immediate value
                            // is what enters the set.
                            Bytecode.ImmediateOp line = (Bytecode.ImmediateOp)lineTable.lineNumbers.get(i);
                            result.add(new Integer(line.immediate));                            
                        } 
                    }
                }
            }
        }
    }

}
