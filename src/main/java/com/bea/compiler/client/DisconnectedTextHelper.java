package com.bea.compiler.client;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAst;
import com.bea.compiler.ILocator;
import com.bea.compiler.ISourceFile;
import com.bea.compiler.ITextBuffer;
import com.bea.compiler.ITokenStream;
import com.bea.languages.IHelperEnvironment;
import com.bea.languages.Language;
import com.bea.wlw.filesystem.IFile;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.List;

import javelin.CPL;
import javelin.SourceFile;
import javelin.java.JavaSourceFile;
import javelin.text.DiffTextBuffer;

import workshop.util.filesystem.FS;

/**
 * Given a sequence of text strings (and potentially positions), check the source
 * code as if the source were dirty, i.e., interactively being edited. Only
 * diagnostics within the inserted text are reported.
 * Use this class when you want to check a small piece of source text.
 *
 */
public class DisconnectedTextHelper {
    /**
     * Shared counter that gives each helper's hypothetical CPL a distinct name suffix.
     */
    private static int INDEX = 0;
    private final Object _lock = new Object();
    private ITextBuffer _origTextBuffer;
    private IHelperEnvironment _env;
    private SourceFile _dummySourceFile = null;
    private boolean _isValid = true;

    /**
     * Builds an empty dummy file of the same language in its own CPL, so checking inserted text
     * never touches the original file or CPL.
     */
    public DisconnectedTextHelper(ISourceFile srcFile, IAst ast, IHelperEnvironment env) {
        int index = INDEX++;
        // a separate CPL that sees the original CPL on its binary path
        CPL hCPL = (CPL)srcFile.getCPL().getApplication().createCPL("_hytheticalCPL_"+index);
        // The original CPL is the only binary path, so names in the inserted text resolve against
        // the original sources.
        hCPL.initializeBinaryPaths(Collections.singletonList(srcFile.getCPL()));
        IFile iFile = srcFile.getIFile();
        String path = (iFile != null && iFile.getParentIFile() != null) ? iFile.getParentIFile().getDisplayPath() : "";
        IFile dummyIFile = FS.getIFile("file:"+path+"_###DUMMY###_"+INDEX+(iFile != null ? iFile.getName() : ""));
        if( srcFile instanceof JavaSourceFile) {
            _dummySourceFile = new JavaSourceFile(hCPL, dummyIFile, "", (SourceFile)srcFile, true, null);
        } else {
            _dummySourceFile = (SourceFile)((Language)srcFile.getLanguage()).createFile(dummyIFile, hCPL);
        }
        try {
            // The dummy file starts empty. Each check then replaces its text by the original
            // text with the inserted text in it.
            _dummySourceFile.load(new StringReader(""));
        } catch (IOException ioe) {
            // can't happen
        }
        _origTextBuffer = ast.getTokenStream().getTextBuffer();
        _env = env;
    }

    public List<Diagnostic> getDiagnostics(boolean aggregateUpstream, String newText, int insertionOffset) {
        ILocator locator = check(newText, insertionOffset);

        // Diagnostics are kept only if they start at or after insertionOffset and end no later
        // than the end of the inserted text. For example, with insertionOffset 100 and text "foo",
        // a diagnostic spanning 101..104 is kept and one spanning 101..106 is not.
        int adjEndingOffset = insertionOffset + newText.length() + 2;  // because we added some new line
        DiagnosticList diags = locator.getDiagnosticList(aggregateUpstream);
        class DiagnosticFilter implements DiagnosticList.Filter {
            @Override
            public boolean accept(Diagnostic diag) {
                if( diag == null) {
                    return false;
                }
                return diag.getStartingOffset() >= insertionOffset && diag.getEndingOffset() <= adjEndingOffset;
            }
        }

        return diags.get(true, new DiagnosticFilter());
    }

    public CodeHelper.IdentifierInfo getIdentifierInfo(String newText, int insertionOffset, int relativeOffset) {
        synchronized(_lock) {
            ILocator locator = check(newText, insertionOffset);
            // Shift past the leading newline that check() adds. For example, with insertionOffset 50
            // and text "foo", relativeOffset 1 gives 52 and relativeOffset 3 gives 54.
            int adjustedOffset = insertionOffset+relativeOffset+1;
            return locator.createCodeHelper(_env).getIdentifierInfo(adjustedOffset);
        }
    }

    public CodeHelper.ICompletionList getCompletions(String newText, int insertionOffset, char completionChar, int relativeOffset) {
        synchronized(_lock) {
            ILocator locator = check(newText, insertionOffset);
            int adjustedOffset = insertionOffset+relativeOffset+1;
            return locator.createCodeHelper(_env).getCompletionsWithWrappers(adjustedOffset, completionChar);
        }
    }

    private ILocator check(String newText, int insertionOffset) {
        synchronized(_lock) {
            checkValid();
            // surround the inserted text with line breaks
            newText = '\n' + newText + '\n';
            ITextBuffer text = new DiffTextBuffer(_origTextBuffer, insertionOffset, 0, newText);
            ITokenStream tokenStream = _dummySourceFile.incLex(-1, -1, text.getText());
            IAst ast = _dummySourceFile.getAst(tokenStream);
            return _env.checkSourceFile(_dummySourceFile, ast);
        }
    }

    private void checkValid() {

        // Guarded by the same lock as delete(), so a helper deleted on another thread is reliably
        // seen as invalid.
        synchronized(_lock) {
            if (!_isValid) {
                throw new IllegalStateException("This helper has been delete and not valid for use.");
            }
        }
    }

    /**
     * After this call, every query method throws IllegalStateException. The hypothetical CPL is
     * deleted along with the references.
     */
    public void delete() {

        synchronized(_lock) {
            if (!_isValid) {
                return;
            }
            _isValid = false;
            _dummySourceFile.getCPL().delete(Collections.EMPTY_SET);
            _dummySourceFile = null;
            _env = null;
            _origTextBuffer = null;
        }
    }

    /**
     * Releases the hypothetical CPL when a caller never calls delete().
     */
    @Override
    public void finalize() throws Throwable {
        delete();
        super.finalize();
    }
}
