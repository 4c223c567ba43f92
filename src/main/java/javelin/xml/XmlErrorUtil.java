package javelin.xml;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ICPL;
import com.bea.compiler.ISourceFile;
import com.bea.wlw.filesystem.IFile;
import org.apache.xmlbeans.SchemaBookmark;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlRuntimeException;

import java.net.URI;
import java.util.Collection;
import java.util.Iterator;

import workshop.util.filesystem.FS;

/**
 * Transforms XmlErrors into Javelin-readable Diagnostics and adds them to a
 * Javelin Diagnostics object
 */
public class XmlErrorUtil {

    /**
     * Transforms exception into XmlErrors and adds these to a Javelin
     * Diagnostics object
     * 
     * @param e
     *            Must be an XmlException or XmlRuntimeException
     * @param errors
     * @param diags
     */
    public static void addErrors(Exception e, Collection<XmlError> errors, DiagnosticList diags) {
        // Error sources are tried in this order: the error collection, then the single error, then
        // the first XML exception in the cause chain, then a plain diagnostic from the message.
        Collection<XmlError> c = null;

        if (e instanceof XmlException) {
            c = ((XmlException) e).getErrors();
        } else if (e instanceof XmlRuntimeException) {
            c = ((XmlRuntimeException) e).getErrors();
        } else {
            // With assertions off, any other exception type skips both lookups and falls through
            // to the cause chain.
            assert false : "Unexpected Exception type " + e.getClass().getName() + " passed to addErrors";
        }

        if (c != null) {
            // The schema compiler gives its errors to the error listener and then throws them
            // again, so errors the collection already holds are not added twice.
            for (XmlError x : c)
                if (!errors.contains(x))
                    errors.add(x);
            return;
        }

        XmlError xerr = null;
        if (e instanceof XmlException) {
            xerr = ((XmlException) e).getError();
        } else if (e instanceof XmlRuntimeException) {
            xerr = ((XmlRuntimeException) e).getError();
        } else {
            assert false : "Unexpected Exception type " + e.getClass().getName() + " passed to addErrors";
        }

        if (xerr != null) {
            errors.add(xerr);
            return;
        }

        // traverse possible causes - this just picks the first one!
        Throwable cause = e;
        // Recursion applies the same order to the first XmlException or XmlRuntimeException found
        // in the chain. Later causes are ignored.
        while ((cause = cause.getCause()) != null) {
            if (cause instanceof XmlException || cause instanceof XmlRuntimeException) {
                addErrors((Exception) cause, errors, diags);
                return;
            }
        }
        // otherwise it's an unexpected exception and it goes to our spew
        try {
            String msg = e.getMessage();
            if (msg == null || "".equals(msg)) {
                msg = "No Message Available";
            }
            // The fallback span is offsets 0 to 9. If the list rejects it with
            // IllegalArgumentException, the diagnostic is added again with -1, -1.
            diags.add(0, 9, msg, Diagnostic.Severity.IDE_ERROR);
        } catch (IllegalArgumentException iae) {
            String msg = e.getMessage();
            if (msg == null || "".equals(msg)) {
                msg = "No Message Available";
                // The stack trace is printed here only when there is no message.
                iae.printStackTrace();
            }
            diags.add(-1, -1, msg, Diagnostic.Severity.IDE_ERROR);
        }
        e.printStackTrace();
    }

    /**
     * Adds all errors in Collection to a Diagnostics object
     * 
     * @param cpl
     *            ICPL interface
     * @param errorList
     *            Collection of all compile errors
     * @param diags
     *            Diagnostics object to record errors in
     * @param sourceFileBeingChecked
     *            We make sure all errors generated are from this Source file -
     *            we don't want errors from other files being transferred!
     */
    public static void appendErrors(ICPL cpl, Collection<XmlError> errorList, DiagnosticList diags,
            ISourceFile sourceFileBeingChecked) {
        Iterator<XmlError> it = errorList.iterator();
        while (it.hasNext()) {
            XmlError error = it.next();
            // only keep errors that originate from the file being checked (the source name is its URI)
            if (error.getSourceName() == null) {
                continue;
            }
            IFile f;
            try {
                f = FS.getIFile(URI.create(error.getSourceName()));
            } catch (IllegalArgumentException iae) {
                continue;
            }
            ISourceFile sf = cpl.getSourceFile(f);
            if (sf != null && sf.equals(sourceFileBeingChecked)) {
                appendError(diags, error);
            }
        }
    }

    /**
     * Adds all errors in Collection to a Diagnostics object
     * 
     * @param diags
     *            Diagnostics object to record errors in
     * @param errorList
     *            Collection of all compile errors
     */
    public static void appendErrors(DiagnosticList diags, Collection<XmlError> errorList) {
        Iterator<XmlError> it = errorList.iterator();
        while (it.hasNext()) {
            XmlError error = it.next();
            appendError(diags, error);
        }
    }

    /**
     * Adds an XmlError to a diagnostics object as a new error with the
     * offsets of the node it refers to, if known.
     * 
     * @param diags
     *            The object storing diagnostic errors
     * @param error
     *            The XmlError to be added to the Diagnostics
     */
    public static void appendError(DiagnosticList diags, XmlError error) {

        int xmlSeverity = error.getSeverity();
        Diagnostic.Severity javelinSeverity = Diagnostic.Severity.IDE_ERROR;
        // Unknown severity codes keep the IDE_ERROR default.
        switch (xmlSeverity) {
        case 0: // error
            javelinSeverity = Diagnostic.Severity.IDE_ERROR;
            break;
        case 1: // warning
            javelinSeverity = Diagnostic.Severity.WARNING;
            break;
        case 2: // info
            javelinSeverity = Diagnostic.Severity.INFO;
            break;
        }

        IAstNode astNode = null;
        XmlObject xo = null;
        try {
            xo = error.getObjectLocation();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
        if (xo != null) {
            XmlCursor c = xo.newCursor();
            try {
                // The cursor must be moved to the error's exact position before reading the bookmark;
                // the object's own start may carry a different bookmark.
                c.toCursor(error.getCursorLocation());
                SchemaBookmark sb = (SchemaBookmark) c.getBookmark(SchemaBookmark.class);
                if (sb != null) {
                    // SchemaBookmarks map the error location back to the
                    // declaring AST node
                    BookmarkData data = (BookmarkData) sb.getValue();
                    // The bookmark value must be BookmarkData with a non-null AST node.
                    astNode = data.getAstNode();
                }
            } finally {
                c.dispose();
            }
        }
        // Span priority: the declaring AST node's range, else the error offset plus 9 characters,
        // else 0..9. For an error at offset 120 with no node, the span is 120..129.
        int start = 0;
        int end = 9;
        if (astNode != null) {
            start = astNode.getStartingOffset();
            end = astNode.getEndingOffset();
        } else if (error.getOffset() != -1) {
            start = error.getOffset();
            end = error.getOffset() + 9;
        }
        try {
            diags.add(start, end, error.getMessage(), javelinSeverity);
        } catch (IllegalArgumentException iae) {
            // Offsets the list rejects are replaced by -1, -1 so the message is still recorded.
            diags.add(-1, -1, error.getMessage(), javelinSeverity);
        }
    }

}
