package javelin.mirror.apt;

import com.bea.compiler.Diagnostic;
import com.bea.languages.java.IJavelinMessager;
import com.sun.mirror.apt.Messager;
import com.sun.mirror.util.SourcePosition;

import javelin.mirror.SourcePositionImpl;

/**
 * This class implements the Messager and IJavelinMessager interfaces and
 * forwards to the diagnostic list of the APT environment.
 *
 */
class MessagerImpl implements Messager, IJavelinMessager
{

    /**
     * Constructor
     * @param env Javelin specific APT environment
     */
    MessagerImpl(AnnotationProcessorEnvironmentImpl env)
    {
        _env = env;
    }

    /**
     * Adapts Mirror API to Javelin.
     */
    public void printError(SourcePosition position, String msg)
    {
        print(position, msg, Diagnostic.Severity.ERROR);
    }

    /**
     * The line and column overloads count both from 1 and report at that place of the file being
     * processed.
     */
    public void printError(int line, int column, String message)
    {
        print(line, column, message, Diagnostic.Severity.ERROR);
    }

    /**
     * Adapts Mirror API to Javelin.
     */
    public void printError(String msg)
    {
        print(null, msg, Diagnostic.Severity.ERROR);
    }

    /**
     * Adapts Mirror API to Javelin.
     */
    public void printNotice(SourcePosition position, String msg)
    {
        print(position, msg, Diagnostic.Severity.INFO);
    }

    /**
     * Adapts Mirror API to Javelin.
     */
    public void printNotice(String msg)
    {
        print(null, msg, Diagnostic.Severity.INFO);
    }


    public void printNotice(int line, int column, String message)
    {
        print(line, column, message, Diagnostic.Severity.INFO);
    }

    /**
      * Adapts Mirror API to Javelin.
      */
    public void printWarning(SourcePosition position, String msg)
    {
        print(position, msg, Diagnostic.Severity.WARNING);
    }

    /**
      * Adapts Mirror API to Javelin.
      */
    public void printWarning(String msg)
    {
        print(null, msg, Diagnostic.Severity.WARNING);
    }


    public void printWarning(int line, int column, String message)
    {
        print(line, column, message, Diagnostic.Severity.WARNING);
    }

    /**
     * Forwards the message to the environment's diagnostic list.
     * @param position Can be null which means top of file.  For a Javelin
     *        position its offsets are used; otherwise the line/col is
     *        converted into an offset.
     * @param msg The message to report.
     * @param severity The severity of the message.
     */
    private void print(SourcePosition position, String msg,
        Diagnostic.Severity severity)
    {
        int end;
        int start;

        if (position == null)
        {
            // A zero-length span at offset 0 marks the top of the file.
            end = 0;
            start = 0;
        }
        else if (position instanceof SourcePositionImpl)
        {
            SourcePositionImpl impl = (SourcePositionImpl)position;

            // Javelin positions already carry absolute offsets, so their full start-end range is
            // kept.
            start = impl.getStartingOffset();
            end = impl.getEndingOffset();
        }
        else
        {
            // Other positions only have a line and column.
            print(position.line(), position.column(), msg, severity);
            return;
        }
        _env.getDiagnosticList().add(start, end, msg, severity);
    }

    /**
     * Line and column count from 1. The line's absolute start offset plus the column less one
     * gives the offset, e.g. a line starting at 120 and column 5 give 124. The locator's current
     * AST is used, so the place must be in the file being processed. No end is known, so the span
     * is zero-length.
     */
    private void print(int line, int column, String msg, Diagnostic.Severity severity)
    {
        int start = _env.getJavaLocator().getAst().getTokenStream().
                        getAbsoluteLineInfo().getStartingOffset(line - 1)
                    + column - 1;
        _env.getDiagnosticList().add(start, start, msg, severity);
    }



    private final Object[] NO_ARGS = new Object[] { };

    private final AnnotationProcessorEnvironmentImpl _env;
}
