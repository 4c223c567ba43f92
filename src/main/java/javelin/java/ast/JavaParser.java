/*
 * Parses Java source tokens by recursive descent into an Ast of Java nodes, with one method per
 * grammar rule. Each rule starts at _curTok and leaves it on the first token it did not consume.
 * skip and peek pull tokens from the stream's iterator through a growable lookahead buffer: they
 * drop types 105 to 107 and hold each 103 doc comment in _lastJavaDocToken until a declaration
 * claims it through JavaDocCommentOpt. require, syntaxError and badToken report problems into _ast
 * and let parsing go on, while getCheckPoint and restoreCheckPoint allow a speculative parse with
 * badToken silenced followed by a rewind. State shared across rules includes _context and _decl
 * for the declaration in progress, the _numUnmatchLT and _numGT counters for nested type argument
 * lists, and _preMismatch, which drops a repeated syntaxError at the same token; parse handles a
 * whole compilation unit, and each other public method parses one fragment and sets the root of
 * the single Ast the constructor made.
 */
package javelin.java.ast;

import com.bea.compiler.Diagnostic;
import com.bea.compiler.DiagnosticList;
import com.bea.compiler.IAst;
import com.bea.compiler.IAstNode;
import com.bea.compiler.ILineInfo;
import com.bea.compiler.IToken;
import com.bea.compiler.ITokenStream;
import com.bea.languages.java.IJavaLanguage;
import com.bea.languages.java.ast.IAnnotationMemberValue;
import com.bea.languages.java.ast.IType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javelin.Ast;
import javelin.Javelin;
import javelin.java.JavaLexer;
import javelin.java.javadoc.JavaDocLexer;
import javelin.java.javadoc.ast.JavaDocParser;
import javelin.tokens.TokenStream;

/**
 * Every rule relies on the same contract: on return _prevTok is the last token it consumed, so
 * callers build ranges as setTokenRange(node, firstTokenSavedBefore, _prevTok).
 */
public final class JavaParser
  {
    /**
     * Shared by isCloseMatch and acceptAsConstructorName: a near-miss lexeme must be longer than
     * half the expected text in isCloseMatch, or at least half in acceptAsConstructorName, with
     * the half rounded down by an int cast.
     */
    private static final double CLOSE_MATCH_PERCENTAGE = 0.5;
    
    /**
     * Set by the body parsers and saved and restored around each body, so a nested body never
     * leaks its context into the enclosing one; null while no type body is open.
     */
    private enum ParseContext
    {
        CLASS,
        ENUM,
        INTERFACE
    }

    /**
     * Decides both whether JavaDocCommentOpt runs the nested doc parser and whether
     * updateLastJavaDocComment reports a doc comment that nothing claimed.
     */
    private final boolean _buildJavaDoc;

    /**
     * Receives every diagnostic and the root node; the public entry points return this same
     * object.
     */
    private final Ast _ast;

    private final ITokenStream _tokenStream;

    /**
     * Replaced whenever restoreCheckPoint or simulateCheckPoint rewinds, so tokens after the
     * restored position are read again from the stream.
     */
    private Iterator _tokens;


    /**
     * Converts token offsets to line numbers; Arguments and getErrorLocation compare the lines of
     * adjacent tokens to guess at a missing separator.
     */
    private final ILineInfo _lineInfo;

    /**
     * Sentinel handed out once the iterator is exhausted; the code compares it by identity, and
     * skip asserts it is never stepped past.
     */
    private final IToken _eof;

    private IToken _curTok;

    private IToken _prevTok;

    /**
     * Tokens already peeked but not yet consumed occupy indexes _lookaheadBegin (next to consume)
     * up to _lookaheadEnd (exclusive); the array starts at 20 slots and doubles when full.
     */
    private IToken[] _lookahead = new IToken[20];

    private int _lookaheadEnd;

    private int _lookaheadBegin;

    private ParseContext _context = null;

    /**
     * The innermost type declaration being parsed; each type parser saves the old value, installs
     * its own and puts the old one back, so null means file level, which recoverFromExtraBraces
     * checks, and the name feeds acceptAsConstructorName.
     */
    private ClassDeclaration _decl = null;

    /**
     * A doc comment seen by skip or peek but not yet attached to a declaration; a newer doc
     * comment, an import or the end of the unit reports it as unused through
     * updateLastJavaDocComment.
     */
    private IToken _lastJavaDocToken;
    
    /**
     * Cleared by getCheckPoint during speculative parsing; badToken, BasicType, FormalParameter
     * and NameExpression consult it to stay quiet or bail out early.
     */
    private boolean _allowDiags = true;
    
    /**
     * Stack of saved parser states; getCheckPoint pushes, restoreCheckPoint reads the top without
     * popping, and removeLastCheckPoint pops.
     */
    private List<CheckPoint> _checkPoints = new ArrayList(4);
    
    // disables duplicate diagnostics
    private IToken _preMismatch = null;
    
    /**
     * When true, every argument list also records its comma tokens, which are attached to the
     * invocation or creation node via setCommaLocation.
     */
    private boolean _isLoaded = false;
    
    /**
     * Number of 70 tokens opened by genericsStart in type context and not yet closed by
     * genericsEnd.
     */
    private int _numUnmatchLT = 0;
    /**
     * Closers still owed from a combined closing token: TypeArgumentsOpt sets 2 for 68 and 3 for
     * 69, and each genericsEnd spends one before it would require a 71.
     */
    private int _numGT = 0;
    
    /**
     * Lexes the text first and delegates to the token stream constructor.
     */
    public JavaParser(Javelin j, String s)
      {
        this (new JavaLexer(j, s).lex());
      }

    public JavaParser(ITokenStream tokenStream)
      {
        // The stream must carry both line infos and a Java-based language, because the constructor
        // and later diagnostics read them without null checks.
        assert tokenStream.getRelativeLineInfo() != null;
        assert tokenStream.getAbsoluteLineInfo() != null;
        assert tokenStream.getLanguage().isJavaBased();

        _tokenStream = tokenStream;
        // Reads from offset 0; the false argument is passed through unchanged to the stream.
        _tokens = tokenStream.getIterator(0, false);

        // The sentinel is created by the concrete TokenStream, so the stream passed in must be
        // that class or the cast fails.
        _eof = ((TokenStream)tokenStream).createToken(0);
        _lineInfo = tokenStream.getAbsoluteLineInfo();
        _ast = new Ast((TokenStream) tokenStream, tokenStream.getAbsoluteLineInfo());

        // Doc comments are parsed into nested ASTs except on the command line with doc checking
        // turned off. In that case the comment node has no nested AST and only the deprecated flag
        // is extracted.
        _buildJavaDoc = !_tokenStream.getLanguage().getJavelin().isCommandline() ||
            ((IJavaLanguage) tokenStream.getLanguage()).getCheckJavaDoc();

        // Loads the first significant token into _curTok, so a rule may be called straight after
        // construction; this is the only call made while _curTok is still null, which keeps the
        // eof assertion in skip from firing.
        skip();
      }
    
    /**
     * Same as the main constructor but also sets _isLoaded, which turns on comma collection in
     * every argument list.
     */
    public JavaParser(ITokenStream tokenStream, boolean isLoaded)
      {
        this(tokenStream);
        _isLoaded = isLoaded;
      }

    /**
     * Consumes a token the caller has already checked; with assertions off it behaves exactly like
     * skip().
     */
    private void skip (int curTokenType)
    {
        assert curTokenType == _curTok.getType() :
            "JavaParser confused: thought it was looking at token type " + curTokenType +
                " but actual current type is " + _curTok.getType();
        skip();
    }
    
    /**
     * Moves one significant token forward, taking it from the lookahead buffer when peek has
     * filled it and from the iterator otherwise.
     */
    private void skip ()
      {
        assert _curTok != _eof;

        _prevTok = _curTok;
        // The buffer is empty, so the next token comes straight from the stream; once it is
        // exhausted _eof is used.
        if (_lookaheadEnd <= _lookaheadBegin)
        {
          while (true)
          {
            _curTok = _tokens.hasNext() ? (IToken) _tokens.next() : _eof;
            switch (_curTok.getType())
            {
              // A doc comment is not a parse token; it is kept so the next declaration can claim
              // it, and any older unclaimed one is reported.
              case 103:
                // remember Java doc comments
                updateLastJavaDocComment(_curTok);
                continue;
              case 105:
              case 106:
              case 107:
                // ignored tokens
                continue;
              // Any other token becomes current; the break inside the switch only leaves the
              // switch, so the break after it ends the while loop.
              default:
                break;
            }
            break;
          }
        }
        else
        {
            // Buffered tokens were already filtered by peek, so they are used as they are.
            _curTok = _lookahead[_lookaheadBegin++];
            // Once the buffer is drained both indexes go back to 0, so peek refills from slot 0
            // and the array grows only when a single lookahead run exceeds its length.
            if (_lookaheadBegin == _lookaheadEnd)
              _lookaheadEnd = _lookaheadBegin = 0;
        }

        assert _curTok != null;
        // Guarantees that both refill paths removed doc comments.
        assert _curTok.getType() != 103;
      }

    /**
     * Consumes the expected token and returns true, or reports a missing-token diagnostic and
     * returns false, consuming the wrong token only when shouldSkip approves it.
     */
    private boolean require (int expectedTokenType)
      {
        if (_curTok.getType() != expectedTokenType)
          {
            // gracefully accept keywords used as identifiers
            if (expectedTokenType == 12 &&
                acceptAsIdentifier(_curTok, peek(1), true))
              {
                skip();
                return true;
              }
            // The message is anchored where getErrorLocation decides, for example the end of the
            // previous line for a missing 14.
            syntaxError(getErrorLocation(expectedTokenType), _curTok, expectedTokenType);
            // Without this step the offending token stays current, so the next rule tries to use
            // it; consuming it lets parsing move past certain tokens.
            if (shouldSkip(expectedTokenType, _curTok))
              {
                skip();
              }
            return false;
          }
        else
          skip();
        return true;
      }

    /**
     * Determines if a token should be skipped in error recovery after not found
     * the expecting token type.
     *
     * @param expectedTokenType token type we are trying to match
     * @param token current token we just move past
     * @return true if we should skip, false if we shouldn't
     */
    private boolean shouldSkip(int expectedTokenType, IToken token)
    {
        // Only two expectations allow skipping: a wrong 11, 13 or 21 where 14 was expected, and a
        // wrong 13 where 21 was expected; every other mismatch leaves the token for the caller.
        final int tokenType = token.getType();

        switch (expectedTokenType)
        {
            case 14:
                switch (tokenType)
                {
                    case 11:
                    case 13:
                    case 21:
                        return true;
                    default:
                        break;
                }
                break;
            case 21:
                switch (tokenType)
                {
                    case 13:
                        return true;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Accepts the exact token or a prefix-like misspelling of a keyword; a misspelling is reported
     * but still returns true, so the caller consumes it as the keyword.
     */
    private boolean isCloseMatch(IToken curTok, int expectedTokenType)
    {
        if (curTok.getType() == expectedTokenType)
            return true;

        String curTokLexeme = curTok.getLexeme();
        if (curTokLexeme == null)
            return false;

        boolean isCloseMatch;

        // The expected text is the lexer's name for the type; a type with no name never counts as
        // a close match.
        String expected = JavaLexer.toName(expectedTokenType);
        if (expected == null)
            return false;

        // Example: an expected name of 7 characters gives (int) 3.5 = 3, so the lexeme needs at
        // least 4 characters; a 4-character prefix of the name matches and a 3-character one does
        // not.
        isCloseMatch = (int) (expected.length() * CLOSE_MATCH_PERCENTAGE) < curTokLexeme.length();
        if (!isCloseMatch)
            return false;

        isCloseMatch = expected.startsWith(curTokLexeme);
        if (isCloseMatch)
            syntaxError(getErrorLocation(expectedTokenType), _curTok, expectedTokenType);

        return isCloseMatch;
    }

    /**
     * Returns the num-th significant token after _curTok without consuming anything; peek(1) is
     * the very next one, and num must be positive.
     */
    private IToken peek(int num)
      {
        assert num > 0 : "peeking token at index " + num;

        // Fills the buffer until it holds num tokens past the current one.
        loop:
        while (_lookaheadEnd - _lookaheadBegin < num)
          {
            // The end of the array is reached even if earlier slots are already consumed, because
            // the buffer is only compacted when skip drains it.
            if (_lookaheadEnd == _lookahead.length)
              {
                // The zero-length case arises only when restoreCheckPoint installs an empty saved
                // buffer, which would otherwise never grow by doubling.
                final int newLen = (_lookahead.length == 0 ? 20 : _lookahead.length * 2);
                IToken tmp[] = new IToken[newLen];
                System.arraycopy(_lookahead, 0, tmp, 0, _lookahead.length);
                _lookahead = tmp;
              }

            int tokenType;
            // Loops until one significant token has been buffered; continue in a do-while re-tests
            // the always-true condition and so reads the next raw token.
            do
              {
                // check if we are at the end of file
                final IToken nextToken = _tokens.hasNext() ? (IToken) _tokens.next() : _eof;
                tokenType = nextToken.getType();

                if (tokenType == 105 ||
                    tokenType == 106 ||
                    tokenType == 107)
                  {
                    // ignored tokens
                    continue;
                  }

                if (tokenType == 103)
                  {
                    // remember Java doc comments.
                    updateLastJavaDocComment(nextToken);

                    continue;
                  }

                _lookahead[_lookaheadEnd++] = nextToken;

                // Back to the outer check, which stops once enough tokens are buffered.
                continue loop;

              }
            while (true);
          }

        // Counts from _lookaheadBegin, because slots before it hold tokens already consumed.
        return _lookahead[_lookaheadBegin + num - 1];
      }

    /**
     * Parses a whole file; only this entry point marks the Ast read-only after setting the root.
     */
    public IAst parse()
    {
        CompilationUnit root = null;
        try
        {
            // The rule methods recurse once per nesting level, so deeply nested source can exhaust
            // the thread stack.
            root = CompilationUnit();
        }
        catch (StackOverflowError e)
        {
            // create an empty AST node
            root = new CompilationUnit(null, null, null);
            
            // catch stack overflow error for too deep nesting
            _ast.addDiagnostic(root, "java.syntax.block-too-deeply-nested", new Object[0]);
        }
            
        // After an overflow the root is the empty unit carrying the nesting diagnostic.
        _ast.setRoot(root);
        _ast.setReadOnly();
        return _ast;
    }

    /**
     * Parses a single type name including [], e.g.
     * <pre>
     *   java.util.HashMap<java.lang.Integer>[]
     * </pre>
     *
     */
    public IAst parseTypeName()
      {
        // The type must be the entire input. Anything after it is reported and the root is left
        // null.
        JavaNode root = null;
        // void is not a Type the normal grammar parses, so it is built by hand as type code 0 over
        // one token.
        if (_curTok.getType() == 38)
          {
            // special case, check for the "void" token type
            root = new Type(0);
            setTokenRange(root, _curTok, _curTok);

            skip();
          }
        else
          root = Type();

        // Any token left after the type means the text was more than one type name.
        if (_curTok != _eof)
          {
            // any tokens left is an error
            badToken(_curTok);

            root = null;
          }

        _ast.setRoot(root);
        return _ast;
      }

    /**
     * Parses an single wildcard type, e.g.
     * <pre>
     *   ? super java.util.HashMap&lt;java.lang.Integer
     * </pre>
     *
     */
    public IAst parseWildcard()
      {
        Wildcard wildcard = Wildcard();

        _ast.setRoot(wildcard);
        return _ast;
      }


    /**
     * Parses a single type parameter, e.g.
     * <pre>
     *   T extends java.util.Comparable
     * </pre>
     *
     */
    public IAst parseTypeParameter()
      {
        TypeParameter typeParam = TypeParameter();

        _ast.setRoot(typeParam);
        return _ast;
      }

    /**
     * Parses an single expression, e.g.
     * <pre>
     *   a instanceof java.util.HashMap
     * </pre>
     *
     */
    public IAst parseExpression()
      {
        Expression expr = Expression();

        _ast.setRoot(expr);
        return _ast;
      }

    /**
     * Parses an single statement, e.g.
     * <pre>
     *   java.io.IOStream stream = new java.io.IOStream(aFile)
     * </pre>
     */
    public IAst parseStatement()
      {
        Statement stmt = Statement ();

        _ast.setRoot(stmt);
        return _ast;
      }

    /**
     * Parses an single statment group, e.g.
     * <pre>
     * case 'x':
     *  ...
     * case 'y':
     *  ...
     * </pre>
     */
    public IAst parseStatements()
      {
        // Parses statements up to a closing 18 or the end without requiring braces, wrapping them
        // in a Block spanning the first and last consumed tokens.
        IToken firstTok = _curTok;

        Block block = new Block();
        BlockStatementsOpt(block);
        setTokenRange(block, firstTok, _prevTok);

        // Unlike the other fragment parsers, the Block node itself is marked read-only here.
        block.markAsReadOnly();

        _ast.setRoot(block);
        return _ast;
      }

    /**
     * 8 is the node type of a type declaration; the fragment must parse to exactly one such
     * declaration.
     */
    public IAst parseType()
      {
        return parseBodyDeclaration (8);
      }

    /**
     * 11 is the node type of a method declaration; a constructor or field in the text leaves the
     * root null.
     */
    public IAst parseMethod()
      {
        return parseBodyDeclaration (11);
      }

    /**
     * The root is set only when exactly one declaration is parsed. It is set to that declaration
     * when the node type matches the requested code (8 from parseType, 11 from parseMethod) and to
     * null otherwise. With any other count the root is set to null.
     */
    private IAst parseBodyDeclaration(int type)
      {
        // A field declaration with several declarators yields several elements, which the size
        // check below rejects.
        List decls = ClassBodyDeclaration ();

        if (decls == null || decls.size() != 1)
          {
            _ast.setRoot (null);
            return _ast;
          }

        ClassBodyDeclaration node = (ClassBodyDeclaration) decls.get(0);
        if (node.getNodeType() == type)
          _ast.setRoot (node);
        else
          _ast.setRoot (null);

        return _ast;
      }

    //
    //   CompilationUnit <- PackageOpt ImportsOpt TypeDeclarationsOpt
    //
    private CompilationUnit CompilationUnit()
      {
    	// The unit's first token is a pending doc comment when the file starts with one, so that
    	// comment lies inside the unit's range.
    	CompilationUnit result = new CompilationUnit();
    	
    	if (_lastJavaDocToken != null)
    	    result.setFirstToken(_lastJavaDocToken);
    	else
    		result.setFirstToken(_curTok);
    	
    	// Captured before the package annotations and package clause claim or replace the pending
    	// comment, so it can be reported after everything is parsed.
    	IToken packageDoc = _lastJavaDocToken;
    	result.setPackageAnnotations( PackageAnnotationsOpt() );
    	result.setPackage( PackageDeclarationOpt() );     
    	ImportDeclarationsOpt(result);
        TypeDeclarationsOpt(result);

        // Reports whatever doc comment is still unclaimed at the end of the file.
        updateLastJavaDocComment(null);
        // A package's comment belongs to package-info.java, a file that declares no type.
        if (packageDoc != null && result.getPackage() != null && result.getNumClassDeclarations() > 0)
        {
            _lastJavaDocToken = packageDoc;
            updateLastJavaDocComment(null);
        }
        // _prevTok is the last consumed token, so the unit ends at the final real token, not at
        // _eof.
        result.setLastToken(_prevTok);
        
        return result;
      }
    
    /**
     * PackageAnnotations <- Annotation* before 'package'; null when none or when no package
     * declaration follows them (they then belong to the first type declaration)
     */
    private List<AnnotationInstance> PackageAnnotationsOpt()
      {
        // Annotations can start either a package clause or the first type declaration, and only
        // the token after them tells which.
        if (_curTok.getType() != 108)
          return null;
        // Speculative pass: annotations are parsed once with badToken silenced just to find what
        // follows them.
        getCheckPoint();
        AnnotationInstanceOpt();
        boolean isPackage = _curTok.getType() == 23;
        // Rewinds to the first annotation and pops the checkpoint, so the annotations are parsed
        // again below only when a package clause follows.
        restoreCheckPoint();
        removeLastCheckPoint();
        return isPackage ? AnnotationInstanceOpt() : null;
      }

    /**
     * PackageDeclaration <- 'package' Name
     */
    private NameNode PackageDeclarationOpt()
      {
        NameNode result = null;
        if (_curTok.getType() == 23)
          {
            // a Java Doc comment before the package statement documents the package
            JavaDocCommentOpt();

            skip();
            result = Name();
            // A missing 14 is reported at the end of the previous line when the next token starts
            // a new line, through getErrorLocation.
            require (14);
          }
        return result;
      }

    /**
     * ImportDeclaration <- 'import' 'static'? Name ('.' '*')? ';'
     * ImportDeclarations <- ImportDeclaration*
     */
      private void ImportDeclarationsOpt(CompilationUnit unit)
      {
        // Each import is parsed in turn until a token that is not 24 appears.
        while (_curTok.getType() == 24) {
            // disallow Java Doc comment before import statement
            updateLastJavaDocComment(null);

            ImportDeclaration imp = ImportDeclaration();
            if (imp != null)
              unit.addImport(imp);
        }
      }

    private ImportDeclaration ImportDeclaration()
      {
        IToken firstTok = _curTok;

        boolean onDemand = false;
        boolean isStatic = false;

        skip(24);

        // The optional 28 right after 24 marks the import as static.
        if (_curTok.getType() == 28)
          {
            skip();
            isStatic = true;
          }

        // Name stops in front of a 13 followed by 15, leaving that pair for the on-demand check
        // below.
        NameNode name = Name();

        // Example: for import a.b.*; Name returns a.b with 13 current; this skips the 13 and
        // requires the 15.
        if (_curTok.getType() == 13)
          {
            skip();
            require (15);
            onDemand = true;
          }

        // A static import needs a qualifying part; a single name with nothing linked through
        // getNext is reported as a missing 13 at the current token.
        if (isStatic && (name != null && name.getNext() == null))
          syntaxError(_curTok, _curTok, 13);

        require (14);

        ImportDeclaration result = new ImportDeclaration(name, onDemand, isStatic);
        setTokenRange(result, firstTok, _prevTok);

        return result;
      }
    
    private void TypeDeclarationsOpt(CompilationUnit unit)
      {
        // Runs until _eof; the recovery inside TypeDeclaration always consumes at least one token
        // or reaches the end, so the loop cannot stall.
        while (_curTok != _eof)
          {
            ClassDeclaration decl = TypeDeclaration();

            // type declaration may return null
            if (decl != null)
              {
                unit.addClass (decl);
              }
          }
      }

      private ClassDeclaration TypeDeclaration()
      {
        // The pending doc comment is claimed before the modifiers, so it belongs to whatever
        // declaration follows.
        JavaDocCommentStruct comment = JavaDocCommentOpt();
        List<AnnotationInstance> annotations = new ArrayList();
        // The mask -1 makes ~mask zero, so every modifier is accepted here; checkModifiers judges
        // them later per kind of declaration.
        Modifiers mods = ModifiersOptAnnotationInstanceOpt(annotations, -1);

        if (_curTok.getType() == 35)
          {
            return ClassDeclaration (comment, mods, annotations);
          }
        else if (_curTok.getType() == 42)
          {
            return InterfaceDeclaration (comment, mods, annotations);
          }
        else if (_curTok.getType() == 14)
          {
            // A stray 14 between type declarations is consumed and yields no declaration.
            skip();
            return null;
          }
        else if (_curTok.getType() == 108 &&
            peek(1).getType() == 42)
          {
            return AnnotationDeclaration(comment, mods, annotations);
          }
        else if (_curTok.getType() == 109)
          {
            return EnumDeclaration(comment, mods, annotations);
          }
        else
          {
            // Recovery: report the first unexpected token once, then skip until a token that can
            // start a type declaration.
            badToken(_curTok);
            if (_curTok == _eof)
              return null;

            // Restarting TypeDeclaration at a modifier or keyword re-reads the doc comment and
            // modifiers, so the declaration found after the junk gets them.
            do
              {
                skip();

                if (_curTok.getType() == 0)
                  return null;

                if (isModifier(_curTok.getType()))
                  return TypeDeclaration();

                switch (_curTok.getType())
                  {
                  case 0:
                    return null;
                  case 14:
                  case 35:
                  case 42:
                    return TypeDeclaration();
                  // An annotation use is skipped like junk; only 108 followed by 42 restarts,
                  // since it begins an annotation type.
                  case 108:
                    if (peek(1).getType() == 42)
                      return TypeDeclaration();
                    continue;
                  case 109:
                    return TypeDeclaration();
                  default:
                    continue;
                  }
              }
            while (true);
          }
      }
      
      private ClassDeclaration AnnotationDeclaration(JavaDocCommentStruct comment, 
              Modifiers mods, List<AnnotationInstance> annotations)
      {
        // The range starts at the first legal modifier when present, otherwise at the 108 itself.
        IToken firstTok = mods == null ? _curTok : mods.getFirstToken();
        skip(108);
        // Saved before require so setHeaderLastToken has a fallback even when no name follows.
        IToken interfaceToken = _curTok;
        require(42);
        
        ClassDeclaration annoDecl = new ClassDeclaration();
        // Member parsers read _decl, so it must point at this declaration until the body is done
        // and is put back at the end.
        ClassDeclaration save_decl = _decl;
        _decl = annoDecl;

        annoDecl.setAnnotation();
        // Marking it as an interface too means checkModifiers and body handling treat it as one.
        annoDecl.setInterface(); // annotations are also interfaces
        annoDecl.setModifiers(mods);
        if (comment != null) 
        {
            annoDecl.setJavaDocComment(comment._comment);
        }
        annoDecl.setAnnotations(annotations);
        NameNode name = SimpleName();
        annoDecl.setName(name);
        
        // Called before the body, so the modifier diagnostic lands on the name ahead of any body
        // diagnostics.
        checkModifiers(annoDecl);
        
        // disallows annotation extends
        if (_curTok.getType() == 36)
        {
            // The 36 clause is parsed fully so parsing can resume after it; the types are dropped
            // and only the diagnostic remains.
            skip();
            UserTypeList();
            
            _ast.addDiagnostic(name, "java.annotations.illegal-extends");
        }
        
        annoDecl.addBodyDeclarations(AnnotationTypeBody());
        setTokenRange(annoDecl, firstTok, _prevTok);
        setHeaderLastToken(annoDecl, interfaceToken);
                
        // At file level this absorbs extra closing braces and stray members after the annotation
        // type.
        recoverFromExtraBraces(save_decl, annoDecl);
        _decl = save_decl;
        return annoDecl;
      }
      
      /**
      * 
      * AnnotationTypeBody:
      *       { [AnnotationTypeElemDecl] }
      */
     private List<ClassBodyDeclaration> AnnotationTypeBody()
     {
         // The body is parsed in INTERFACE context, which forbids initializer blocks and access
         // modifiers, and the old context is restored after the closing 18.
         require(17);

         ParseContext save_context = _context;
         _context = ParseContext.INTERFACE;
         
         List<ClassBodyDeclaration> decls = new ArrayList<ClassBodyDeclaration>();
             
         // Stops at the closing 18 or at type 0, so a missing brace cannot loop past the end.
         while (_curTok.getType() != 18 && 
             _curTok.getType() != 0)
         {
             // break out of infinite loop
             if (_curTok.getType() == 14)
                 skip();
             else
             {                    
                 // An empty list means neither a type nor a name could be read, so no progress was
                 // made and the loop ends to avoid spinning on the same token.
                 List<ClassBodyDeclaration> result = AnnotationTypeMemberDeclaration();
                 if (result.isEmpty())
                     break;
                 decls.addAll(result);
             }
         }
         
         require(18);
         _context = save_context;
         
         return decls;
     }
     
     
     /**
      * 
      * AnnotationTypeMemberDeclaration:
      *     Modifiersopt  Type  Identifier  (  )  DefaultValueopt  ;
      *     ConstantDeclaration
      *     ClassDeclaration
      *     InterfaceDeclaration
      *     AnnotationTypeDeclaration
      *     EnumDeclaration
      */
     private List<ClassBodyDeclaration> AnnotationTypeMemberDeclaration()
     {
         new ArrayList<ClassBodyDeclaration>();
         // Claims the pending doc comment for this member, whatever kind it turns out to be.
         JavaDocCommentStruct comment = JavaDocCommentOpt();
         List<AnnotationInstance> annotations = new ArrayList<AnnotationInstance>();
         Modifiers mods = ModifiersOptAnnotationInstanceOpt(annotations, -1);

         int tokenType = _curTok.getType();

         if (tokenType == 35)
         {
             List<ClassBodyDeclaration> result = new ArrayList<ClassBodyDeclaration>(1);
             result.add(ClassDeclaration (comment, mods, annotations));
             return result;
         }
         else if (tokenType == 42)
         {
             List<ClassBodyDeclaration> result = new ArrayList<ClassBodyDeclaration>(1);
             result.add(InterfaceDeclaration (comment, mods, annotations));
             return result;
         }
         else if (tokenType == 108 &&
             peek(1).getType() == 42)
         {
             List<ClassBodyDeclaration> result = new ArrayList<ClassBodyDeclaration>(1);
             result.add(AnnotationDeclaration(comment, mods, annotations));
             return result;
         }
         else if (tokenType == 109)
         {
             List<ClassBodyDeclaration> result = new ArrayList<ClassBodyDeclaration>(1);
             result.add(EnumDeclaration(comment, mods, annotations));
             return result;
         }
         else
         {
             // For a method-like member both the return type and the name come first, and the
             // token after them decides between an element method and constant fields.
             Type type = Type();
             NameNode name = SimpleName();
             
             // exit infinite loop
             if (type == null && name == null)
                 return Collections.emptyList();
             
             List<ClassBodyDeclaration> result;
             // A 20 after the name means an annotation element such as int value() default 1;.
             if (_curTok.getType() == 20)
             {
                 MethodDeclaration methodDecl = AnnotationMethodDeclaration (mods, type, name);
                 
                 if (comment != null) 
                 {
                     methodDecl.setJavaDocComment(comment._comment);
                 }
                 methodDecl.setAnnotations(annotations);
                 result = new ArrayList<ClassBodyDeclaration>(1);
                 result.add(methodDecl);
             }
             else
             {
                 // Otherwise this is one or more constant declarations sharing the type and
                 // modifiers.
                 result = FieldDeclaratorRest(mods, type, name, annotations);
                 int size = result.size();
                 for (int i = 0; i < size; i++)
                 {
                     ClassBodyDeclaration decl = (ClassBodyDeclaration) result.get(i);
                     
                     // A declarator that already has its own comment keeps it; the leading comment
                     // goes to the others.
                     if (!decl.hasJavaDocComment() && comment != null)
                     {
                         decl.setJavaDocComment(comment._comment);
                     }
                     decl.setAnnotations(annotations);
                 }
             }
             return result;
         }
     }
     
     /**
      * Parses an annotation element, which shares MethodDeclaration with ordinary methods but may
      * have no parameters or throws clause and may carry a default value.
      */
     private MethodDeclaration AnnotationMethodDeclaration (    
             Modifiers mods, 
             Type type, 
             NameNode name)
     {
         MethodDeclaration methodDecl = new MethodDeclaration (true);

         methodDecl.setName(name);
         methodDecl.setModifiers(mods);
         setHeaderFirstToken(methodDecl, mods, type, name);
         // Parameters are parsed normally so parsing stays in step, then rejected as a whole
         // through one diagnostic on the first.
         FormalParameters (methodDecl);
         methodDecl.setHeaderLastToken(_prevTok);
         // produces an error if there are any parameters
         List params = methodDecl.getParameters();
         if (!params.isEmpty())
         {
             IAstNode firstParam = (IAstNode) params.get(0);
             
             _ast.addDiagnostic(firstParam, "java.annotations.method.illegal-param");                
         }
         // produces error if there are throws declarations
         List throwList = ThrowsOpt ();
         if (!throwList.isEmpty())
         {
             IAstNode firstThrows = (IAstNode) throwList.get(0);
                 
             _ast.addDiagnostic(firstThrows, "java.annotations.method.illegal-throws");               
         }
         // Brackets after the parameter list, as in int value()[], are folded into the return
         // type; reconcileType keeps them separate from the written type.
         Dims dims = DimsOpt();
         
         methodDecl.setReturnType( reconcileType(type, dims, true) );
         
         // default value
         if (_curTok.getType() == 47)
         {
             methodDecl.setDefaultValue(DefaultValue()); 
         }
         // The range and header end at the current token, which is the 14 when present, because
         // require below consumes it.
         setTokenRange(methodDecl, methodDecl.getHeaderFirstToken(), _curTok);
         methodDecl.setHeaderLastToken(_curTok);        
         require(14);
         checkModifiers(methodDecl);     
         
         return methodDecl;
     }
     
     /**
      * Consumes the 47 keyword and parses what follows as an element value.
      */
     private IAnnotationMemberValue DefaultValue()
     {
         skip(47);
         return AnnotationMemberValue();
     }
     /**
      * 
      * AnnotationMemberValue:
      *    ConditionalExpression
      *    Annotation
      *    MemberValueArrayInitializer
      */
     private IAnnotationMemberValue AnnotationMemberValue()
     {
         // Dispatches on the first token: 108 is a nested annotation, 17 an array of values,
         // anything else a conditional expression, which leaves out assignment.
         if (_curTok.getType() == 108)
         {
             return AnnotationInstance();
         }
         else if (_curTok.getType() == 17)
         {
             return MemberValueArrayInitializer();
         }
         else
         {
             return ConditionalExpression();
         }
     }
     /**
      * MemberValueArrayInitializer:
      *    { [MemberValueArrayInit]  }
      *  
      * MemberValueArrayInit:
      *    AnnotationMemberValue {, [MemberValueArrayInit]}
      */
     private MemberValueArrayInitializer MemberValueArrayInitializer()
     {
         MemberValueArrayInitializer result = new MemberValueArrayInitializer();
         IToken first = _curTok;
         skip(17);
         
         // {,} holds no value
         if (_curTok.getType() == 16 && peek(1).getType() == 18)
             skip();
         if (_curTok.getType() != 18)
         {
             IAnnotationMemberValue value = AnnotationMemberValue();
             if (value != null)
                 result.addMemberValue(value);
             
             // Continues only while a comma is followed by another value; a comma just before 18
             // is the allowed trailing comma consumed below.
             while ( (_curTok.getType() == 16) && 
                     peek(1).getType() != 18)
             {
                 skip();
                 value = AnnotationMemberValue();
                 if (value != null)
                     result.addMemberValue(value);
             }
             if (_curTok.getType() == 16)
             {
                 skip();
             }
         }
         // The range ends at the current token, which is the closing 18 when present, because
         // require has not consumed it yet.
         setTokenRange(result, first, _curTok);
         require(18);
         return result;
     }
     
     /**
      * 
      * AnnotationInstance:
      *  @ Qualident [ (ElementValue {, ElementValue}) | ( [Identifier = ElementValue , {Identifer = ElementValue}]) ]  
      */
     private AnnotationInstance AnnotationInstance()
     {
         // Parses an annotation use: the name, then optionally parentheses holding nothing, a
         // single value or name=value pairs.
         IToken first = _curTok;
         skip(108);
                 
         AnnotationInstance annon = new AnnotationInstance();
         // An annotation type takes no type arguments: in @A <T> void m() the < starts the method.
         NameNode name = Name();
         ClassOrInterfaceType type = new ClassOrInterfaceType(name);
         setTokenRange(type, name.getFirstToken(), name.getLastToken());
         annon.setType(type);
         
         // last grows as more of the annotation is read, so the range covers exactly what was
         // consumed.
         IToken last = type.getLastToken();
         
         if (_curTok.getType() == 20)
         {                     
             skip();
             // An identifier followed by 19 means named pairs; anything else that is not 21 is a
             // single value, as in @A(5).
             if (_curTok.getType() == 12 &&
                     peek(1).getType() == 19)
             {
                 annon.setMemberValuePairs(memberValuePairs());
                 last = _prevTok;
                 // last moves to the 21 only when it was really there; otherwise it stays at the
                 // last pair.
                 if (require(21))
                 {
                     last = _prevTok;
                 }
             } 
             else if (_curTok.getType() == 21)
             {
                 // Empty parentheses, as in @A(): the range ends at the 21.
                 last = _curTok;
                 skip();
             }
             else
             {                 
                 IAnnotationMemberValue value = AnnotationMemberValue();
                 if (value != null)
                 {
                     annon.setMemberValue(value);
                     // Here last is the current token, which is the 21 when present, since require
                     // below consumes it.
                     last = _curTok;
                 }
                 require(21);
                 
             }           
             
         } 
         setTokenRange(annon, first, last);
         return annon;        
     }

    /**
     * ModifiersOptAnnotationInstanceOpt:
     *   (Modifier | AnnotationInstance)*
     *
     * @param modifierLegalMask bits that define which modifiers are legal
     * @return Modifier object containing all the modifiers or null if there are none
     */
    private Modifiers ModifiersOptAnnotationInstanceOpt(List<AnnotationInstance> annotations, 
            int modifierLegalMask)
    {
        // Modifiers and annotations may interleave in any order; annotations go into the caller's
        // list and modifiers merge into one Modifiers node.
        IToken firstModTok = null;
        
        Modifiers mods = null;
        
        do 
        {
            // modifiers
            if (isModifier(_curTok.getType()))
            {
                if (firstModTok == null)
                {
                    firstModTok = _curTok;
                }
                // Modifier reads the bit for the token from the modifier table and consumes it.
                Modifiers mod = Modifier();
                
                // check for illegal modifiers
                if ((mod.getModifierBits() & ~modifierLegalMask) == 0)
                {
                    if (mods == null)
                    {
                        mods = mod;
                    }
                    else
                    {
                        // Merging a repeated modifier is left to Modifiers.merge, which is given
                        // _ast so it can report there.
                        Modifiers.merge(mods, mod, _ast);
                        // Extends the range of the combined node to the modifier just read.
                        mods.setLastToken(mod.getLastToken());
                    }
                }
                else
                {
                    // The illegal modifier's range is widened to run from the first modifier of
                    // the run, and only it is reported, so the diagnostic covers the whole run.
                    setTokenRange(mod, firstModTok, _prevTok);
                    _ast.addDiagnostic(mod, "java.syntax.invalid-local-modifier");
                }
            }
            // Java Annotations
            else if (_curTok.getType() == 108 &&
                     peek(1).getType() != 42)
            {
                annotations.add(AnnotationInstance());
            }
            else
            {
                // Returns null when no legal modifier was read, even if annotations were
                // collected.
                return mods;
            }
            
        } while (true);
    }
    /**
     * AnnotationInstanceOpt:
     *   AnnotationInstance*
     * @return the annotations, or null if there are none
     */
    private List<AnnotationInstance> AnnotationInstanceOpt()
    {
        List<AnnotationInstance> annotations = new ArrayList<AnnotationInstance>(4);
        // The 42 check stops at an annotation type declaration, as in
        // ModifiersOptAnnotationInstanceOpt.
        while (_curTok.getType() == 108 &&
                peek(1).getType() != 42)
        {
            annotations.add(AnnotationInstance());
        }
        if (annotations.isEmpty())
            return null;
        return annotations; 
    }
    
    /**
     * MemberValuePairs:
     *     MemberValuePair {, MemberValuePair}
     */
    private List<AnnotationMemberValuePair> memberValuePairs()
    {
        // Reads name=value pairs until the closing 21, requiring a 16 between pairs.
        List<AnnotationMemberValuePair> pairs = new ArrayList<AnnotationMemberValuePair>(4);
        boolean first = true;
        boolean exitLoop = false; 
        
          
        while (_curTok.getType() != 21 && !exitLoop)
        {
            if (!first)
            {
                // A missing 16 is reported, and exitLoop ends the loop after this pair, so an
                // unexpected token cannot cause endless looping.
                if (!require(16))
                {
                    // prevents looping forever on a missing ","
                    exitLoop = true;
                }
            }
            else 
                first = false;
            IToken tk = _curTok;
            NameNode simpleName = SimpleName();
            // A missing 19 ends the loop after this pair, for the same reason.
            if (!require(19))
            {
                exitLoop = true;
            }
            IAnnotationMemberValue value = AnnotationMemberValue();
            
            // A pair with neither a name nor a value is dropped.
            if (simpleName == null && value == null)
                continue;
            IToken firstToken = simpleName == null ? tk : simpleName.getFirstToken();
            // Without a value the pair spans only its name, or the token where the name should
            // have been.
            IToken lastToken = value == null ? firstToken : value.getLastToken();
            
            AnnotationMemberValuePair pair = new AnnotationMemberValuePair(simpleName, value);            
            setTokenRange(pair, firstToken, lastToken);
            pairs.add(pair);
        }
     
        return pairs;
    };
    
    
    /**
     * Result of JavaDocCommentOpt. When doc building is off, _comment has no nested AST and
     * carries the deprecated flag itself.
     */
    private static class JavaDocCommentStruct
    {
        /**
         * The doc comment node to attach, holding the nested Ast or just the deprecated flag.
         */
        private final JavaDocComment _comment;

        private JavaDocCommentStruct(JavaDocComment comment)
          {
            _comment = comment;
          }
    }

    //
    // JavaDocCommentOpt:
    //   javaDocComment?
    //
    private JavaDocCommentStruct JavaDocCommentOpt()
      {
        // Claims the pending doc comment, clearing it so no other declaration takes it and so it
        // is not reported as unused.
        if (_lastJavaDocToken == null)
          return null;

        IToken comment = _lastJavaDocToken;
        _lastJavaDocToken = null;

        if (!_buildJavaDoc)
        {
          // substring(3) drops the three-character comment opener before scanning for the tag; no
          // nested Ast is built in this mode.
          boolean deprecated = JavaDocLexer.hasDeprecatedTag ((Javelin)_tokenStream.getLanguage().getJavelin(),
            comment.getLexeme().substring(3));
          JavaDocComment result = new JavaDocComment(deprecated);
          setTokenRange(result, comment, comment);
          return new JavaDocCommentStruct (result);
        }

        JavaDocComment result = new JavaDocComment();

        // The nested parser works on the comment's own tokens taken from the stream, sharing this
        // Ast's line info so its positions match the file.
        IAst nestedAst = new JavaDocParser().parse(_tokenStream.getNestedLanguageTokens(comment), _ast.getDiagnosticList(false).getLineInfo());
        result.setNestedAst(nestedAst);
        nestedAst.getRoot();

        setTokenRange(result, comment, comment);

        // Pass along info diagnostics from the nested parser.
        DiagnosticList nestedDiagList = nestedAst.getDiagnosticList( true );
        DiagnosticList myDiagList = _ast.getDiagnosticList( false );
        // The nested list is merged only when it holds at least one INFO diagnostic; otherwise the
        // nested diagnostics are not copied into this Ast.
        if ( nestedDiagList.hasSeverity( Diagnostic.Severity.INFO ) )
          myDiagList.add( nestedDiagList );

        return new JavaDocCommentStruct (result);
      }

    //
    // ModifiersOpt:
    //   Modifier*
    //
    private Modifiers ModifiersOpt(int legalMask)
      {
        // Reads modifiers only; unlike ModifiersOptAnnotationInstanceOpt, it stops at the first
        // annotation.
        IToken firstTok = _curTok;
        Modifiers result = null;
        while (isModifier(_curTok.getType()))
          {
            Modifiers mod = Modifier();
            
            // check for illegal modifiers
            if ((mod.getModifierBits() & ~legalMask) == 0)
              {
                if (result == null)
                  result = mod;
                else
                  Modifiers.merge(result, mod, _ast);
              }
            else
              {
                setTokenRange(mod, firstTok, _prevTok);
                _ast.addDiagnostic(mod, "java.syntax.invalid-local-modifier");
              }
          }
        if (result == null)
          return null;

        // The range covers every modifier read, illegal ones included, from the first modifier
        // token to the last.
        setTokenRange(result, firstTok, _prevTok);

        return result;
      }


    //
    // Modifier:
    //   public
    //   protected
    //   private
    //   static
    //   abstract
    //   final
    //   native
    //   synchronized
    //   transient
    //   volatile
    //   strictfp
    //
    private Modifiers Modifier()
    {
        // Callers test isModifier first; the table has a non-zero bit only for those types.
        assert isModifier(_curTok.getType());
        // Example: token type 30 gives bit 32, the same value FinalOpt builds directly for the 30
        // token.
        Modifiers result = new Modifiers(modifier[_curTok.getType()]);
        setTokenRange(result, _curTok, _curTok);

        skip();
        return result;
    }

    // returns true if the given token is a Java modifier, used for lookahead
    private boolean isModifier(int sym)
    {
        // Exactly the types that have a non-zero entry in the modifier table.
        switch (sym)
        {
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 100:
                return true;
        }
        return false;
    }


    /**
     * Reports modifiers a type declaration may not carry, on its name node.
     */
    private void checkModifiers(ClassDeclaration decl)
    {
        // A declaration without modifiers counts as having no bits, so nothing is reported.
        int mods = decl.getModifiers() == null ? 0 : decl.getModifiers().getModifierBits();
        
        if (decl.isInterface() || decl.isAnnotation())
        {
            // With the bits the modifier table assigns, 0x3e0 covers types 30 to 34, so an
            // interface or annotation type carrying any of them is reported.
            if ((mods & 0x3e0) != 0)
            {
                _ast.addDiagnostic(decl.getNameNode(), "java.interface.illegal-modifiers");
            }
        }
        else if (decl.isEnum())
        {
            // 0x3f0 adds bit 16, type 29, to the interface set, so an enum also may not carry 29.
            if ((mods & 0x3f0) != 0)
            {
                _ast.addDiagnostic(decl.getNameNode(), "java.enum.illegal-modifiers");
            }
        }
        else
        {
            // 0x3c0 covers types 31 to 34 for classes, leaving 29 and 30 allowed.
            if ((mods & 0x3c0) != 0)
            {
                _ast.addDiagnostic(decl.getNameNode(), "java.class.illegal-modifiers");
            }
        }
        // A type nested in an interface body also may not carry bit 2 or 4, types 26 and 27.
        if (_context == ParseContext.INTERFACE)
        {
            // error if there is an access modifier in an interface
            if ((mods & 6) != 0)
            {
                _ast.addDiagnostic(decl.getNameNode(), "java.interface.members.illegal-access");
            }                
        }
    }
    /**
     * On any field, 0x4d0 rejects types 29, 31, 32 and 100. Failing that, 0x200 together with 0x20
     * (types 34 and 30) is rejected. Inside an interface body, 6 rejects 26 and 27, and 0x7d0
     * rejects 29, 31, 32, 33, 34 and 100. A declarator with no name gets the diagnostic on its
     * modifiers.
     */
    private void checkModifiers(FieldDeclaration decl)
    {
        // No modifiers counts as zero bits; the name may be missing after recovery, which is why
        // the diagnostic can fall back to the modifiers node.
        int mods = decl.getModifiers() == null ? 0 : decl.getModifiers().getModifierBits();
        
        if ((mods & 0x4d0) != 0)
        {            
            // There is a situation where we can have no name 
            IAstNode errorNode = decl.getNameNode() == null ? decl.getModifiers() : decl.getNameNode();
            _ast.addDiagnostic(errorNode, 
                    "java.field.modifiers.illegal");
        }   
        else if ((mods & 0x200) != 0 &&
                 (mods & 0x20) != 0)
        {
            IAstNode errorNode = decl.getNameNode() == null ? decl.getModifiers() : decl.getNameNode();
            _ast.addDiagnostic(errorNode,
                    "java.field.volatile.modifiers.illegal");
        }
        if (_context == ParseContext.INTERFACE)
        {
            // compiler error if there is an access in the interface
            if ((mods & 6) != 0)
            {
                IAstNode errorNode = decl.getNameNode() == null ? decl.getModifiers() : decl.getNameNode();
                _ast.addDiagnostic(errorNode, "java.interface.members.illegal-access");
            }
            if ((mods & 0x7d0) != 0)
            {
                IAstNode errorNode = decl.getNameNode() == null ? decl.getModifiers() : decl.getNameNode();
                _ast.addDiagnostic(errorNode, "java.interface.members.field.illegal-modifier");
            }
        }
    }
    /**
     * Diagnostics are checked in priority order and at most one of the first three is raised for a
     * method.
     */
    private void checkModifiers(MethodDeclaration decl)
    {
        // The diagnostic goes on the modifiers when present, otherwise on the name, otherwise on
        // the whole declaration.
        int mods = decl.getModifiers() == null ? 0 : decl.getModifiers().getModifierBits();
        // Error node is the modifiers, the name, or else the method itself.
        IAstNode errorNode = decl.getModifiers() == null ? decl.getNameNode() : decl.getModifiers();
        if (errorNode == null)
            errorNode = decl;
        
        // The analysis errors is done in the following order:
        //     1.  either fine or multiple modifiers
        //     2.  abstract modifiers
        //     3.  native modifiers
        if ((mods & 0x300) != 0)
        {            
            _ast.addDiagnostic(errorNode, "java.method.modifiers.illegal");
        }   
        else if ((mods & 0x10) != 0 &&
                 (mods & 0x4cc) != 0)
        {            
            _ast.addDiagnostic(errorNode, "java.method.abstract.modifiers.illegal");
        }
        else if ((mods & 0x40) != 0 &&
                (mods & 0x400) != 0)
        {            
           _ast.addDiagnostic(errorNode, "java.method.native.modifiers.illegal");
        }
        
        if (_context == ParseContext.INTERFACE)
        {
            // compiler error if there is an access in the interface
            if ((mods & 6) != 0)
            {
                 _ast.addDiagnostic(errorNode, "java.interface.members.illegal-access");
            }
            // Inside an interface, 0x7e8 rejects types 100, 34, 33, 32, 31, 30 and 28, which
            // leaves 25 and 29 allowed.
            if ((mods & 0x7e8) != 0)
            {
                _ast.addDiagnostic(errorNode, "java.interface.members.method.illegal-modifier");
            }
        }
    }

    /**
     * Constructors may carry only bits 1, 2 and 4: 0x7f8 rejects types 28 to 34 and 100.
     */
    private void checkConstructorModifiers(MethodDeclaration decl)
    {
        assert decl.isConstructor() : "must be constructor declaration";
        
        int mods = decl.getModifiers() == null ? 0 : decl.getModifiers().getModifierBits();
        if ((mods & 0x7f8) != 0)
        {
            _ast.addDiagnostic(decl.getNameNode(), "java.constructor.modifiers.illegal");
        }
        
        // In enum context 3 rejects types 25 and 26, leaving only 27 or no access modifier.
        if (_context == ParseContext.ENUM && decl.isConstructor() &&
           (mods & 3) != 0)
        {
            _ast.addDiagnostic(decl.getNameNode(), "java.enum.constructor.illegal-access");
        }
    }

    //
    // ClassDeclaration:
    //   'class' Identifier TypeParametersOpt Extends? ClassBody
    //
    // TypeParametersOpt:
    //   TypeParameters
    //   Empty
    //
    // Extends:
    //   'extends' Type
    //
    private void setHeaderLastToken(ClassDeclaration decl, IToken lastResort)
    {
        // found end of header
        List implementedTypes = decl.getInterfaceTypes();
        IType extendedType = decl.getSuperClassType();
        IToken headerLast;
        if (!implementedTypes.isEmpty())
        {
            IAstNode last = (IAstNode) implementedTypes.get(implementedTypes.size() - 1);
            headerLast = last.getLastToken();
        }
        else if (extendedType != null)
            headerLast = extendedType.getLastToken();
        else if (decl.getNameNode() != null)
            headerLast = decl.getNameNode().getLastToken();
        else if (decl.getModifiers() != null)
            headerLast = decl.getModifiers().getLastToken();
        else
        {
            // default to last resort
            headerLast = lastResort;
        }
        decl.setHeaderLastToken(headerLast);
    }
    /**
     * Parses a class from its 35 keyword through its closing 18, with _decl pointing at it while
     * the body is parsed.
     */
    private ClassDeclaration ClassDeclaration (JavaDocCommentStruct javaDocComment,
                                               Modifiers mods, List<AnnotationInstance> annotations)
    {
        ClassDeclaration result = new ClassDeclaration();
        ClassDeclaration save_decl = _decl;
        _decl = result;
        // The range starts at the first legal modifier or at the 35 itself, so annotations written
        // before them fall outside it.
        result.setFirstToken(mods == null ? _curTok : mods.getFirstToken());

        NameNode name = null;

        result.setAnnotations(annotations);
        // The 35 token is kept as the header's end in case nothing after it parses.
        IToken lastResort = _curTok;

        require (35);
        result.setModifiers(mods);
        name = SimpleName();
        result.setName(name);


        List typeParams = TypeParametersOpt();
        result.setTypeParameters(typeParams);

        // Checked before the supertypes are parsed, so the diagnostic sits on the name ahead of
        // later diagnostics.
        checkModifiers(result);

        // isCloseMatch inside ExtendsOpt also accepts a misspelled keyword and reports it.
        ClassOrInterfaceType extendedType = ExtendsOpt();
        result.setSuperClassType(extendedType);

        List  implementedTypes = ImplementsOpt();
        if (!implementedTypes.isEmpty())
          result.addInterfaceTypes (implementedTypes);

        require (17);
        // Body members are parsed in CLASS context, restored afterwards by
        // ClassBodyDeclarationsOpt.
        List<ClassBodyDeclaration> decls = ClassBodyDeclarationsOpt();
        if (decls != null)
          result.addBodyDeclarations (decls);

        if (javaDocComment != null)
        {
          result.setJavaDocComment(javaDocComment._comment);
        }

        require (18);

        // The end is the last consumed token, the 18 when it was present.
        result.setLastToken(_prevTok);
        
        setHeaderLastToken(result, lastResort);
            
                
        // Must run while _decl still holds the enclosing declaration, since null there is what
        // marks a file-level class.
        recoverFromExtraBraces(save_decl, result);
        
        _decl = save_decl;
        return result;
    }

    /**
     * This recovers from extra right braces after a class declaration.  It also
     * handles the case:
     * <pre>
     * public class B
     * {
     *     ...
     * }
     * public void method (...) //missing extra }
     * {
     *     ...
     * }
     * </pre>
     *
     * @param outer the declaration that owns the current one
     * @param current current declaration
     */
    private void recoverFromExtraBraces(ClassDeclaration outer, ClassDeclaration current)
    {
        // 1. Extra right braces, only relevant to "top level" classes (i.e., classes that
        //    are declared at file level).  Other classes should correctly report error or
        //    will resynchronize.
        boolean addDiag = true;
        if (outer == null)
        {
            // Each surplus 18 is reported and consumed; _preMismatch stops a second diagnostic
            // landing on the same token.
            while (_curTok.getType() == 18)
            {
                _ast.addDiagnostic(_curTok, "java.syntax.extra-right-brace-detected", new Object[0]);
                _preMismatch = _curTok;
                skip();
                addDiag = false; // reset flag
            }

            // 2. Members following the end of the class
            getCheckPoint();
            boolean isMethodOrField = isMethodOrFieldDeclaration();
            restoreCheckPoint();

            // A member after the closing brace means the class was closed too early: its closing
            // 18 is reported as extra unless surplus braces were already reported, and the members
            // are added to this class.
            if (isMethodOrField)
            {
                if (addDiag)
                {
                    _ast.addDiagnostic(
                        _prevTok,
                        "java.syntax.extra-right-brace-detected",
                        new Object[0]);
                    _preMismatch = _prevTok;
                }

                // Parses the stray members as if they were inside the class, up to the next 18 or
                // the end.
                List<ClassBodyDeclaration> moreDecls = ClassBodyDeclarationsOpt();
                if (moreDecls != null)
                    current.addBodyDeclarations (moreDecls);
            }
        }
    }
    
    /**
     * Parses an interface from its 42 keyword through its closing 18; its members are parsed in
     * INTERFACE context, where method bodies are not expected.
     */
    private ClassDeclaration InterfaceDeclaration(JavaDocCommentStruct javaDocComment,
                                                Modifiers mods, List<AnnotationInstance> annotations)
      {
        IToken firstTok = mods == null ? _curTok : mods.getFirstToken();
        
        ClassDeclaration result = new ClassDeclaration();
        ClassDeclaration save_decl = _decl;
        _decl = result;

        result.setAnnotations(annotations);
        result.setInterface();

        // The 42 token is the fallback end of the header.
        IToken lastResort = _curTok;
        skip (42);

        result.setModifiers (mods);

        NameNode name = SimpleName();
        result.setName(name);

        List typeParams = TypeParametersOpt();
        result.setTypeParameters(typeParams);

        // any diagnostic applies here
        checkModifiers(result);
        // An interface lists its supertypes after 36, and they are kept as interface types, not as
        // a superclass.
        result.addInterfaceTypes (ExtendsInterfaceOpt());

        require (17);
        result.addBodyDeclarations (InterfaceBodyDeclarationsOpt());

        if (javaDocComment != null)
          {
            result.setJavaDocComment(javaDocComment._comment);
          }

        require (18);
        
        setHeaderLastToken(result, lastResort);
        
        // The range runs from the first legal modifier or the 42 to the last consumed token.
        setTokenRange(result, firstTok, _prevTok);
        
        recoverFromExtraBraces(save_decl, result);
        _decl = save_decl;

        return result;
      }

     /**
      * Parses an enum in ENUM context, so constructors in its body get the enum access check;
      * context and _decl are both restored at the end.
      */
     private ClassDeclaration EnumDeclaration(JavaDocCommentStruct comment, Modifiers modifiers, List<AnnotationInstance> annotations)
     {
         ParseContext save_context = _context;
         _context = ParseContext.ENUM;
         
         IToken firstTok = modifiers == null ? _curTok : modifiers.getFirstToken();
         // The 109 keyword is consumed before the declaration is created; firstTok already records
         // where it started.
         skip (109);
         ClassDeclaration decl = new ClassDeclaration();
         ClassDeclaration save_decl = _decl;
         _decl = decl;
         
         decl.setAnnotations(annotations);
         if (comment != null)
         {
             decl.setJavaDocComment(comment._comment);
         }
         decl.setEnum();
         decl.setModifiers (modifiers);
         NameNode name = SimpleName();
         decl.setName(name);
         checkModifiers(decl);
         
         // An enum may list interfaces after 37, and isCloseMatch accepts a misspelled keyword.
         List types = ImplementsOpt();
         if (types != null)
             decl.addInterfaceTypes( types );
        
         // found end of header
         decl.setHeaderLastToken(_prevTok);
         
         require (17);
         EnumBody(decl);
         require (18);
         
         setTokenRange(decl, firstTok, _prevTok);
         
         recoverFromExtraBraces(save_decl, decl);
         _context = save_context;
         _decl = save_decl;
         return decl;
     }

     /**
      * EnumBody :
      *   EnumConstantsOpt ','?  EnumBodyDeclarationsOpt
      * 
      * EnumBodyDeclarations:
      *    ; ClassBodyDeclarationsOpt
      *  
      * @param decl
      */
     private void EnumBody(ClassDeclaration decl)
     {
         // empty enum body
         if (_curTok.getType() == 18)
             return;

         // Annotations in front of the first constant are read here and handed to EnumConstants.
         List<AnnotationInstance> annotations = AnnotationInstanceOpt();
         if (_curTok.getType() == 16)
         {
             // A leading comma, as in { , }, is consumed silently.
             skip();
         }
         else if (_curTok.getType() == 12)
         {
           // Check for the following ambiguity
           // Declaration
           // 1    Enum Constant
           // 2    Variable with "(" type

           EnumConstants(decl, annotations);
         }
         // After the constants, a 14 introduces members such as fields, methods and constructors.
         if (_curTok.getType() == 14)
         {
             skip();
             IToken last = _curTok;
             // The current token is compared before and after each member, and the loop returns if
             // it did not move, so a token no member rule accepts cannot stall it.
             while (_curTok.getType() != 18)
             {
                 decl.addBodyDeclarations(ClassBodyDeclaration());
                 if (_curTok == last)
                   return;
                 last = _curTok;
             }
         }    
     }

     /**
      * Collects constants separated by 16, allowing a trailing comma, and returns at the first
      * token that is neither 12 nor 16; a constant is added only once its separator or end is
      * seen.
      */
     private void EnumConstants(ClassDeclaration decl, List<AnnotationInstance> annotations)
     {
         EnumConstant constant = null;
         do
         {
             if (_curTok.getType() == 12)
             {
                 constant = EnumConstant();
                 // Only the first constant gets the annotations passed in; later ones get the
                 // annotations read at the end of each pass.
                 if (annotations != null)
                 {
                     constant.setAnnotations(annotations);
                     annotations = null;
                 }
                 // if next token is an identifier, we can't be sure which one is part of the enum
                 // and which one is part of the class
                 if (_curTok.getType() == 12)
                 {
                     if (constant != null)
                     {
                       decl.addEnumConstant(constant);
                       constant = null;
                     }

                     require (16);
                     // In a do-while, continue jumps to the always-true test, so the annotation
                     // read at the bottom is skipped for this pass.
                     continue;
                 }
             }
             else if (_curTok.getType() == 16)
             {
                 skip();
                 
                 // Two commas in a row leave no pending constant, which is reported as a missing
                 // 12.
                 if (constant == null)
                 {
                     syntaxError(_prevTok, _curTok, 12);
                 }
                 else
                 {
                     // move onto next token
                     decl.addEnumConstant(constant);
                     constant = null;
                 }
             }
             else
             {
                 // Only 14 or 18 may end the list; anything else is reported as a missing 14.
                 if (_curTok.getType() != 14 &&
                     _curTok.getType() != 18)
                 {
                     require (14);
                 }
                 if (constant != null)
                   decl.addEnumConstant(constant);
                 return;
             }
             // Annotations read here belong to the next constant.
             annotations = AnnotationInstanceOpt();
         } while (true);
     }
     
         /**
          * 
          * EnumConstant :
          *    Identifier EnumConstantArgumentsOpt ClassBodyOpt
          */
     private EnumConstant EnumConstant()
     {
         IToken first = _curTok;
         EnumConstant constant = new EnumConstant();
         // A doc comment just before the constant's name is claimed by it.
         JavaDocCommentStruct commentStruct = JavaDocCommentOpt();
         if (commentStruct != null)
         {
             constant.setJavaDocComment(commentStruct._comment);
         }      
         NameNode identifier = SimpleName();
         constant.setName(identifier);
         
         // Without arguments the header ends at the name; with arguments it ends at their closing
         // 21.
         IToken last = identifier.getLastToken();
         if (_curTok.getType() == 20)
         {
             List<IToken> commas = null;
             if (_isLoaded)
                 commas = new ArrayList<IToken>(2);
             constant.addArguments(Arguments (commas));
             if (_isLoaded && commas.size() > 0)
                 constant.setCommaLocation(commas);
             last = _prevTok;
         }
         constant.setHeaderLastToken(last);
         
         // A constant may have its own body, parsed as class members.
         if (_curTok.getType() == 17)
         {
             skip();
             if (_curTok.getType() != 18)
             {
                 List<ClassBodyDeclaration> body = ClassBodyDeclarationsOpt();
                 if (body != null)
                     constant.addBodyDeclarations( body );
             }
             // The body's range ends at the current token, which is its closing 18 when present.
             last = _curTok;
             require(18);
         }
         
         setTokenRange(constant, first, last);
         return constant;
     }
     
     //
     // ExtendsOpt:
     //   extends Type
     //   epsilon
     //
     private ClassOrInterfaceType ExtendsOpt()
       {
         ClassOrInterfaceType result = null;

         // Accepts the 36 keyword or a close misspelling of it, and reads one class type.
         if (isCloseMatch(_curTok, 36))
           {
             skip();
             result = ClassOrInterfaceType();
             // A supertype may not use wildcard type arguments; wildcardsNotAllowed checks every
             // part of its name.
             if (result != null)
               wildcardsNotAllowed(Collections.singletonList(result));
           }

         return result;
       }

     private List ImplementsOpt()
       {
         List result = null;

         // Same as ExtendsOpt but for 37, with any number of types; without the keyword an empty
         // list comes back, never null.
         if (isCloseMatch(_curTok, 37))
           {
             skip();
             return wildcardsNotAllowed(UserTypeList());
           }
         return Collections.EMPTY_LIST;
       }

     private List ExtendsInterfaceOpt()
       {
         List result = null;

         // Same as ImplementsOpt but the keyword is 36.
         if (isCloseMatch(_curTok, 36))
           {
             skip();
             result = wildcardsNotAllowed(UserTypeList ());
           }

         if (result == null)
           return Collections.EMPTY_LIST;

         return result;
       }

     /**
      * Reports each wildcard among the type arguments of the names of the given class types (a
      * supertype, or a class to create) and returns the list.
      */
     private List wildcardsNotAllowed(List types)
       {
         // Walks every part linked through getNext, so a wildcard given to any part of a qualified
         // name is caught; the list is returned unchanged so the call can wrap the parser.
         for (Object type : types)
           for (NameNode n = ((ClassOrInterfaceType) type).getName(); n != null; n = n.getNext())
             for (Object arg : n.getTypeArguments())
               if (arg instanceof Wildcard)
                 syntaxError((IAstNode) arg, "java.syntax.wildcard.not-allowed");
         return types;
       }

     //
     //  TypeList:
    //   Type
    //   TypeList , Type
    //
    private List<ClassOrInterfaceType> UserTypeList()
      {
        List<ClassOrInterfaceType> userTypes = new ArrayList<ClassOrInterfaceType>();

        // Types that fail to parse are left out, so the list may be shorter than the written list,
        // or empty.
        ClassOrInterfaceType type = ClassOrInterfaceType();
        if (type != null)
          userTypes.add (type);

        while (_curTok.getType() == 16)
          {
            skip();
            type = ClassOrInterfaceType();
            if (type != null)
              userTypes.add(type);
          }

        return userTypes;
      }

    //
    // ClassOrInterfaceType:
    //   Name
    // TypeName: Name
    private ClassOrInterfaceType ClassOrInterfaceType()
    {
        // TypeName keeps type arguments on every part of the name.
        NameNode name = TypeName();
        if (name == null)
          return null;

        // The node spans exactly its name's tokens.
        ClassOrInterfaceType result = new ClassOrInterfaceType(name);
        setTokenRange(result, name.getFirstToken(), name.getLastToken());
        return result;
    }
    
    private NameNode TypeName()
    {
        return Name(true);
    }
    
    /**
     * Name:
     * <pre>
     *   Identifier
     *   Name '.' Identifier
     * </pre>
     */
    private NameNode Name()
      {
        // A name without type arguments, used where a 70 after a name must not be read as
        // generics.
        return Name(false);
      }

    /**
     * Name:
     * <pre>
     * Identifier
     * Identifier TypeArgumentsOpt
     * Name '.' Identifier
     * Name '.' Identifier TypeArgumentsOpt
     * </pre>
     * @param allowTypeArgs if true, generic information is kept.
     */
    private NameNode Name(boolean allowTypeArgs)
    {
        // The first identifier is recorded before require, so a node is still built from the
        // current token's text if require reports a mismatch.
        IToken id = _curTok;
        require(12);
        NameNode result = null;
        if (allowTypeArgs)
        {
            // When type arguments follow a part, that part becomes a TypeName carrying them;
            // otherwise a plain NameNode.
            List typeArgs = TypeArgumentsOpt();
            if (!typeArgs.isEmpty())
            {
                result = new TypeName(id.getLexeme());
                ((TypeName) result).setTypeArguments(typeArgs);
            }
        }
        if (result == null)
            result = new NameNode(id.getLexeme());
        // If require consumed nothing, _prevTok lies before id, and setTokenRange clamps the range
        // to id alone.
        setTokenRange(result, id, _prevTok);
        while (_curTok.getType() == 13)
        {
            // A 13 continues the name only when an identifier follows; after 15, 35, 40, 41, 58 or
            // 70 the 13 is left to the caller, which handles each of these (import on-demand,
            // class literal, qualified this and super, inner creation, explicit type arguments).
            switch (peek(1).getType())
            {
                case 12:
                    break;
                // a '.' followed by one of these tokens is not part of the name
                case 15:
                case 35:
                case 40:
                case 41:
                case 58:
                case 70:
                    return result;
                default:
                    // Any other token after 13 is reported; the 13 is consumed and the loop looks
                    // for another 13.
                    syntaxError(
                        getErrorLocation(12),
                        "java.syntax.identifier-expected",
                        new Object[]{ getNextLexeme() });
                    skip(13);
                    continue;
            }
            
            skip(13);
            id = _curTok;
            skip(12);
            NameNode part = null;

            if (allowTypeArgs)
            {
                List typeArgs = TypeArgumentsOpt();
                if (!typeArgs.isEmpty())
                {
                    // Each new part receives the name so far as its predecessor, so the returned
                    // node is the last part linked back through the earlier ones.
                    part = new TypeName(id.getLexeme(), result);
                    ((TypeName) part).setTypeArguments(typeArgs);
                }
            }
            if (part == null)
                part = new NameNode(id.getLexeme(), result);

            // Each part spans from the first part's first token, so the returned node covers the
            // whole dotted name.
            setTokenRange(part, result.getFirstToken(), _prevTok);
            result = part;
        }
        return result;
    }

    
    /**
     * Parses simple name.
     *
     * @return simple name or null if not found
     */
    private NameNode SimpleName()
      {
        // No exclusions: any misplaced token in front of an identifier may be dropped.
        return SimpleName(new int[0]);
      }
    
    /**
     * Parses a simple name.  Exclusion list is used to detect
     * known errors such as a missing ';' or ',' and spotting the '.' in the wrong
     * location.
     *
     */
    private NameNode SimpleName(int[] exclude)
      {
        // Recovery runs only when the current token cannot serve as a name; a keyword before a
        // following token that may come after a name still passes.
        if (_curTok.getType() != 12 &&
            !acceptAsIdentifier(_curTok, peek(1), false))
          {
            IToken next = peek(1);
            boolean delete = true;
            // If the current or next token is in exclude, it is taken as a real separator, so
            // nothing is skipped and the missing name is reported by require below.
            for (int i = 0; i < exclude.length; i++)
              if (_curTok.getType() == exclude[i] || next.getType() == exclude[i])
                {
                  delete = false;
                  break;
                }
            // Junk is dropped only when an identifier shows up one or two tokens ahead, so a name
            // still exists to resynchronize on.
            if (delete && (peek(1).getType() == 12 ||
                peek(2).getType() == 12))
              {
                // Note: If the identifier does appear in the next next location this
                // token may be part of a new variable declaration.
                // Skip all tokens until we find a new declaration
                IToken errorTok = _curTok;
                boolean report = true;
                // Skipping halts at an identifier, a keyword or a 108, reporting only the first
                // bad token.
                while (_curTok.getType() != 12 &&
                       !JavaLexer.isKeyword(_curTok) &&
                       _curTok.getType() != 108)
                {
                  if (report)
                    badToken(errorTok);
                  report = false;
                  skip();
                }
              }
          }

        // A successful match yields a one-token NameNode; a failed require yields null, which
        // callers must handle.
        IToken saved = _curTok;
        if (require (12))
          {
            NameNode result = new NameNode(saved.getLexeme());
            setTokenRange(result, saved, _prevTok);
            return result;
          }
        else
          return null;
      }


    /**
     * Parses members in CLASS context until 18 or type 0, restoring the caller's context
     * afterwards.
     */
    private List<ClassBodyDeclaration> ClassBodyDeclarationsOpt()
    {
      ParseContext save_context = _context;
      _context = ParseContext.CLASS;
      List<ClassBodyDeclaration> decls = new ArrayList<ClassBodyDeclaration>();
        l:
        while (_curTok.getType() != 18 &&
               _curTok.getType() != 0)
          {
            IToken start = _curTok;
            // A null result means no member could be parsed at the current token.
            List<ClassBodyDeclaration> decl = ClassBodyDeclaration();
            if (decl == null)
              {
                badToken(_curTok);
                while (_curTok != _eof)
                  {
                    // Recovery: report once, then skip until a modifier or a token that can start
                    // a member, and restart the outer loop there.
                    if (isModifier(_curTok.getType()))
                      continue l;

                    // The set covers the basic types 2 to 9, 12, 17, 28, 35, 38, 42, 108 and 109,
                    // the tokens the member rules dispatch on.
                    switch (_curTok.getType())
                      {
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 12:
                        case 17:
                        case 28:
                        case 35:
                        case 38:
                        case 42:
                        case 108:
                        case 109:
                          continue l;
                      }

                    skip();
                  }
              }
            else
              decls.addAll (decl);
          }
        _context = save_context;
        return decls;
      }

    /**
     * Parses interface members until 18 or type 0; on a null result a token is skipped only if the
     * position has not moved since the start or since the previous null result.
     */
    private List InterfaceBodyDeclarationsOpt()
      {
        ParseContext save_context = _context;
        _context = ParseContext.INTERFACE;
        List decls = new ArrayList();

        IToken lastPoint = _curTok;

        while (_curTok.getType() != 18
               && _curTok.getType() != 0)
          {
            List classBodyDeclaration = ClassBodyDeclaration();
            if (classBodyDeclaration == null)
              {
                if (_curTok == lastPoint)
                  {
                    badToken(_curTok);
                    skip();
                  }
                lastPoint = _curTok;
              }
            else
              decls.addAll(classBodyDeclaration);
          }
        _context = save_context;
        return decls;
      }

    private List<ClassBodyDeclaration> ClassBodyDeclaration()
      {
          // A stray 14 is consumed and yields no member.
          if (_curTok.getType() == 14)
            {
              skip();
              return Collections.emptyList();
            }

          // Initializer blocks are not allowed in interfaces, so there a 17 falls through to the
          // member rules.
          if (_context != ParseContext.INTERFACE &&
              _curTok.getType() == 17)
            {
              List<ClassBodyDeclaration> decl = new ArrayList(1);
              decl.add(InitializerBlock(false));
              return decl;
            }
          // A 28 directly followed by 17 is a static initializer; the 28 is consumed and the block
          // marked static.
          if (_context != ParseContext.INTERFACE &&
              _curTok.getType() == 28 &&
              peek(1).getType() == 17)
            {
              skip();
              List<ClassBodyDeclaration> decl = new ArrayList(1);
              decl.add(InitializerBlock(true));
              return decl;
            }

          // The pending doc comment is claimed before the modifiers so it goes to this member.
          JavaDocCommentStruct comment = JavaDocCommentOpt();
          List annotations = new ArrayList ();
          Modifiers mods = ModifiersOptAnnotationInstanceOpt(annotations, -1);

          return MemberDeclaration(comment, mods, annotations);
      }

    private InitializerBlock InitializerBlock(boolean isStatic)
      {
        Block block = Block();
        InitializerBlock result = new InitializerBlock(block, isStatic);
        setTokenRange(result, block.getFirstToken(), block.getLastToken());
        return result;
      }

    private List<ClassBodyDeclaration> MemberDeclaration(JavaDocCommentStruct javaDocComment,
                                     Modifiers mods, List annotations)
      {
        // Read before the dispatch, since a generic method or constructor writes <T> before the
        // return type or name.
        List<TypeParameter> typeParams = TypeParametersOpt(); // TypeParameters is optional for method declarations

        // error to check if there are type parameters but
        // the declaration is not a method
        if (!typeParams.isEmpty())
          {
            // Type parameters before a nested type declaration are reported; the declaration is
            // still parsed.
            switch (_curTok.getType())
              {
                case 35:
                case 42:
                case 108:
                case 109:
                    typeParamNotAllowed(typeParams);
                    break;
              }
          }
        
        switch (_curTok.getType())
          {
            case 12:
              // An identifier followed directly by 20 has no return type: outside interfaces it is
              // a constructor when the name is close to the class name.
              if (_context != ParseContext.INTERFACE &&
                peek(1).getType() == 20)
                {
                  if (acceptAsConstructorName(_curTok.getLexeme()))
                    {
                      return Collections.singletonList (ConstructorDeclaration (javaDocComment, mods, annotations, typeParams));
                    }
                  // Otherwise it is reported as a method missing its return type and parsed with a
                  // null type.
                  syntaxError(_curTok, "java.syntax.missing-return-type");
                  NameNode name  = SimpleName();
                  return MethodDeclaratorRest (mods, null, name, annotations, typeParams);
                }
              break;
            case 35:
              return Collections.singletonList (ClassDeclaration (javaDocComment, mods, annotations));
            case 38:
              return Collections.singletonList (VoidMethodDeclaration (javaDocComment, mods, annotations, typeParams));
            case 42:
              return Collections.singletonList (InterfaceDeclaration (javaDocComment, mods, annotations));
            case 108:
              return Collections.singletonList (AnnotationDeclaration(javaDocComment, mods, annotations));
            case 109:
              return Collections.singletonList (EnumDeclaration(javaDocComment, mods, annotations));
          }

        // Every remaining case starts with a type, as in a method or field declaration.
        return MethodOrFieldDeclaration (javaDocComment, mods, annotations, typeParams);
      }

    private boolean acceptAsConstructorName(String name)
      {
        // Nested types install themselves in _decl, so the name compared is that of the innermost
        // enclosing type.
        String expected = getCurrentClassName();
        if ( expected == null ||
            name == null )
            return false;
        
        // Example: for a class name of 6 characters the bound is (int) 3.0 = 3, and unlike
        // isCloseMatch equality passes, so the full name and any prefix of 3 to 6 characters count
        // as the constructor name.
        boolean isCloseMatch = 
           (int)(expected.length() * CLOSE_MATCH_PERCENTAGE) <= name.length();
        if (!isCloseMatch)
          return false;

        return expected.startsWith(name);
      }

    private String getCurrentClassName()
    {
        return _decl == null ? null : _decl.getName();
    }

    /**
     * Parses the type and name shared by methods and fields, then decides by the next token;
     * returns null only when there is neither a type nor an identifier.
     */
    private List<ClassBodyDeclaration> MethodOrFieldDeclaration(JavaDocCommentStruct javaDocComment, 
                            Modifiers mods,
                            List annotations, List typeParams)
      {
        Type type = Type();
        // Returning null lets the body loop report the token and resynchronize.
        if (type == null && _curTok.getType() != 12)
          return null;

        NameNode name = SimpleName();

        List<ClassBodyDeclaration> result;
        // A 20 after the name means a method; anything else is one or more fields.
        if (_curTok.getType() == 20)
          result = MethodDeclaratorRest(mods, type, name, annotations, typeParams);
        else
          {
            // error to check if there are type parameters but
            // the declaration is not a method
            if (!typeParams.isEmpty())
              typeParamNotAllowed(typeParams);

            result = FieldDeclaratorRest(mods, type, name, annotations);
          }
        
        int size = result.size();
        for (int i = 0; i < size; i++)
        {
          ClassBodyDeclaration decl = (ClassBodyDeclaration) result.get(i);
          
          // A declarator that already has a comment keeps it; the leading doc comment goes to the
          // rest.
          if (!decl.hasJavaDocComment() && javaDocComment != null)
            {
              decl.setJavaDocComment(javaDocComment._comment);
            }
        }

        return result;
      }

    /**
     * The header starts at the modifiers, else the type parameters, else the return type, else the
     * name; the name case asserts a name exists when everything else is missing.
     */
    private void setHeaderFirstToken(MethodDeclaration decl, Modifiers mods, Type type, NameNode name)
    {
        if (mods != null)
        {
            assert mods.getFirstToken() != null;
            decl.setHeaderFirstToken(mods.getFirstToken());
        }
        else if (!decl.getTypeParameters().isEmpty()) // <T> void m(): the range covers the type parameters
        {
            decl.setHeaderFirstToken(decl.getTypeParameters().get(0).getFirstToken());
        }
        else if (type != null)
        {
            assert type.getFirstToken() != null;
            decl.setHeaderFirstToken(type.getFirstToken());
        }
        else
        {
            assert name.getFirstToken() != null;
            decl.setHeaderFirstToken(name.getFirstToken());
        }
    }
    //
    // FieldDeclaratorRest:
    //   VariableDeclaratorRest {,  VariableDeclarator } ;
    //
    // VariableDeclarator:
    //   Identifier DimsOpt VariableInitializer
    //
    private List<ClassBodyDeclaration> FieldDeclaratorRest(Modifiers mods,
                                                   Type type,
                                                   NameNode name,
                                                   List annotations)
      {
        // Builds one FieldDeclaration per declarator; all share the modifiers and annotations,
        // each declarator's brackets extend its own type, and the list ends at the 14.
        List<ClassBodyDeclaration> fieldDecls = new ArrayList<ClassBodyDeclaration>();

        FieldDeclaration decl = new FieldDeclaration();
        decl.setAnnotations(annotations);
        decl.setModifiers(mods);
        decl.setName(name);

        // Checked once per declarator, so a bad modifier is reported on each field name.
        checkModifiers(decl);

        // Brackets after the name, as in int a[], are merged with the written type; separated=true
        // keeps them as a separate part.
        Dims dims = DimsOpt();
        Type fieldType = reconcileType(type, dims, true);

        decl.setType(fieldType);
        
        IToken first;
        // The first declarator starts at the modifiers, else the type, else the name, else the
        // current token when all were missing.
        if (mods != null)
            first = mods.getFirstToken();
        else
        {
            if (type != null)
                first = type.getFirstToken();
            else
            {
                if (name != null)
                    first = name.getFirstToken();
                else
                    first = _curTok;
            }
        }
        
        if (_curTok.getType() == 19)
        {
            skip();
            decl.setInitializer(VariableInitializer());
        }

        fieldDecls.add(decl);
        setTokenRange(decl, first, _prevTok);

        // Each later declarator is parsed by FieldDeclarator with the same modifiers, type and
        // annotations.
        while (_curTok.getType() == 16)
          {
            skip();
            IToken fdStart = _curTok;
            FieldDeclaration followDecl = FieldDeclarator(mods, type, annotations);
            // This replaces the range FieldDeclarator set, so each later declarator spans only its
            // own name, brackets and initializer.
            setTokenRange(followDecl, fdStart, _prevTok);
            fieldDecls.add(followDecl);
          }

        // Reported once for the whole declaration when the final 14 is missing.
        require(14);
        
        return fieldDecls;
      }

    /**
     * VariableDeclarator:
     *   Identifier DimsOpt VariableInitializer
     */
    private FieldDeclaration FieldDeclarator(Modifiers mods, Type type, List annotations)
      {
        // Parses one later declarator of a field list; its caller then sets the final range.
        FieldDeclaration result = new FieldDeclaration();
        result.setAnnotations(annotations);
        result.setModifiers(mods);
        result.setName(SimpleName());

        checkModifiers( result );
    
        // The brackets after this name apply to this declarator only, as in int a, b[].
        Dims dims = DimsOpt();
        Type fieldType = reconcileType(type, dims, true);

        result.setType(fieldType);

        IToken last = null;
        IToken first;
        if (mods != null)
            first = mods.getFirstToken();
        else
        {
            if (type != null)
            {
                first = type.getFirstToken();
                last = type.getLastToken();
            }
            else
                first = _prevTok;
        }
        if (last == null)
            last = _prevTok;

        if (_curTok.getType() == 19)
          {
            skip();
            result.setInitializer(VariableInitializer());
            last = _prevTok;
          }

        setTokenRange(result, first, last);
        return result;
      }

    //
    // MethodDeclarator:
    //   MethodOrFieldRest
    //
    // MethodOrFieldDecl:
    //   TypeL Identifier
    //
    // MethodOrFieldRest:
    //   VariableDeclaratorRest
    //   MethodDeclaratorRest
    //
    // MethodDeclaratorRest:
    //   FormalParameters DimsOpt ThrowsOpt (; | MethodBody)
    //
    // ThrowsOpt:
    //   throws TypeList
    //   Empty
    //
    // TypeList:
    //   Type
    //   TypeList, Type
    //
    private List<ClassBodyDeclaration> MethodDeclaratorRest(Modifiers mods, 
                                                            Type type,
                                                            NameNode name,
                                                            List<AnnotationInstance> annotations,
                                                            List<TypeParameter> typeParams)
      {
        // Parses the rest of a method after its name, using the type and type parameters the
        // caller already read.
        MethodDeclaration result = new MethodDeclaration(true);
        result.setTypeParameters( typeParams );
        result.setAnnotations(annotations);
        result.setName(name);
        result.setModifiers(mods);
        FormalParameters (result);
        // Brackets after the parameter list, as in int m()[], extend the return type.
        Dims dims = DimsOpt();
        
        Type returnType = reconcileType(type, dims, true);
        
        result.setReturnType(returnType);
        // Computed only after the return type is reconciled, because the header's first token may
        // be that type's.
        setHeaderFirstToken(result, mods, returnType, name);
        
        result.addThrowTypes (ThrowsOpt());

        // The header ends at the last token of the throws list, or at the closing 21 when there is
        // none.
        result.setHeaderLastToken(_prevTok);
        Block block = MethodBody();
        // A null block means the method had a 14 instead of a body, or it is in an interface.
        if (block != null)
          {
            result.setBlock (block);
            result.setBodyStartToken(block.getFirstToken());
            // A statement keyword right after the body means it closed too early; the statements
            // are parsed into this body.
            recoverFromExtraBraces(block);
          }

        checkModifiers(result);

        // The range runs from the header's first token to the end of the body or the 14.
        setTokenRange(result, result.getHeaderFirstToken(), _prevTok);

        List<ClassBodyDeclaration> list = new ArrayList(1);
        list.add(result);
        return list;
      }

    /**
     * void methods take their own path because Type() does not parse 38; the return type is built
     * directly as type code 0 over that token.
     */
    private MethodDeclaration VoidMethodDeclaration(JavaDocCommentStruct javaDocComment,
                                                   Modifiers mods,
                                                   List annotations,
                                                   List typeParams)
      {
        IToken first = _curTok;
        skip(38);
        MethodDeclaration method = new MethodDeclaration(true);
        method.setTypeParameters(typeParams);
        
        Type returnType = new Type(0);
        setTokenRange(returnType, first, first);
        method.setReturnType(returnType);
        method.setAnnotations(annotations);           
        if (javaDocComment != null)
        {
          method.setJavaDocComment(javaDocComment._comment);
        }

        method.setModifiers(mods);
        NameNode name = SimpleName();
        method.setName(name);
        setHeaderFirstToken(method, mods, returnType, name);

        FormalParameters (method);

        method.addThrowTypes (ThrowsOpt());
        method.setHeaderLastToken(_prevTok);
        // Same body handling as MethodDeclaratorRest: null for a 14 or in an interface, then
        // recovery from a body closed too early.
        Block blk = MethodBody();

        if (blk != null)
          {
            method.setBlock (blk);
            method.setBodyStartToken(blk.getFirstToken());
            recoverFromExtraBraces(blk);
          }

        checkModifiers(method);

        setTokenRange(method, method.getHeaderFirstToken(), _prevTok);

        return method;
      }

    //
    // MethodBody:
    //   Block
    //
    private Block MethodBody()
      {
        // Interface methods may not have a body, so a 14 is required and nothing more is read.
        if (_context == ParseContext.INTERFACE)
          {
            require (14);
            return null;
          }

        // A 14 ends a method without a body.
        if (_curTok.getType() == 14)
          {
            skip();
            return null;
          }

        return Block();
      }

    /**
     * Each of the five types is a statement keyword that Statement handles (43, 45, 49 and 50
     * begin statements, 44 is reported as a missing if), so none can start a member after a body.
     */
    private void recoverFromExtraBraces(Block block)
    {
        // a statement keyword after the body means the body was closed too early
        final int type = _curTok.getType();
        switch (type)
        {
            case 43:
            case 44:
            case 45:
            case 49:
            case 50:
                _ast.addDiagnostic(_curTok, "java.syntax.extra-right-brace-detected", new Object[0]);
                _preMismatch = _curTok;                    
                // The statements that follow are added to the body that just ended, up to the next
                // 18.
                BlockStatementsOpt(block);
                break;
            default:
                // do nothing, code following is a valid member
        }
    }
    //
    // ConstructorDeclaration:
    //   Modifiersopt TypeParametersopt Identifier FormalParameters Throwsopt ConstructorBody
    //
    // ConstructorBody:
    //       { ExplicitConstructorInvocationOpt BlockStatements }
    //
    // ExplicitConstructorInvocation:
    //   'this' Arguments';'
    //   'super' Arguments ';'
    //
    private MethodDeclaration ConstructorDeclaration(JavaDocCommentStruct javaDocComment, 
                                                    Modifiers mods,
                                                    List annotations, List typeParams)
      {
        // false marks a constructor; its range has no return type, so it starts at the modifiers,
        // type parameters or name.
        MethodDeclaration constr = new MethodDeclaration(false); // not method

        constr.setTypeParameters(typeParams);
        constr.setAnnotations(annotations);
        constr.setModifiers(mods);

        if (javaDocComment != null)
        {
          constr.setJavaDocComment(javaDocComment._comment);
        }

        NameNode name = SimpleName();
        constr.setName(name);
        setHeaderFirstToken(constr, mods, null, name);
        
        FormalParameters (constr);
        constr.addThrowTypes( ThrowsOpt() );
        constr.setHeaderLastToken(_prevTok);

        // Never null: ConstructorBody always builds a Block, even when its braces are missing.
        Block blk = ConstructorBody();
        constr.setBlock(blk);
        constr.setBodyStartToken(blk.getFirstToken());

        // Uses the constructor rules, including the enum access check when _context is ENUM.
        checkConstructorModifiers(constr);
        
        setTokenRange(constr, constr.getHeaderFirstToken(), _prevTok);

        return constr;
      }

    //
    // ConstructorBody:
    //   {  ExplicitConstructorInvocationOpt BlockStatements }
    //
    // ExplicitConstructorInvocation:
    //   this Arguments;
    //   super Arguments ';'
    //
    private Block ConstructorBody()
      {
        // Like Block, except that an explicit this(...) or super(...) call may come first and is
        // added as the first statement.
        Block block = new Block();

    	IToken first = _curTok;
        require (17);
        if (isExplicitConstructorInvocation())
          {
      	    ConstructorInvocation exConInv = ExplicitConstructorInvocation();
    	    if (exConInv != null)
      		  block.addStatement(exConInv.toStatement());
           }

        BlockStatementsOpt(block);

        require (18);
        setTokenRange(block, first, _prevTok);

        return block;
      }

    /**
     * Decides from lookahead alone whether the body starts with a this or super constructor call,
     * possibly qualified, without consuming anything.
     */
    private boolean isExplicitConstructorInvocation()
      {
        if (_curTok.getType() == 18)
          return false;

        // A leading 70 can only be type arguments before this or super at this point.
        if (_curTok.getType() == 70) // type arguments before this or super
          return true;
        else if (_curTok.getType() == 40 &&
                 peek(1).getType() == 20) // this (...)
          return true;
        else if (_curTok.getType() == 41 &&
                 peek(1).getType() == 20) // super (...)
          return true;

        // look for a qualified super (...) within the statement
        int i = 1;
        int braceLevel = 0;
        while(true)
        {
            switch (peek(i).getType())
              {
              case 0:
                return false;
              case 14:
                // A 14 at depth 0 ends the first statement without such a call.
                if (braceLevel == 0) return false;
                break;
              case 17:
                ++braceLevel;
                break;
              case 18:
                // An unmatched 18 means the statement or the body ended first.
                if (braceLevel == 0) return false;
                --braceLevel;
                break;
              case 41:
                if (braceLevel == 0 && peek(i + 1).getType() == 20)
                  return true;
                break;
              default:
                break;
              }
            ++i;
        }
      }
    
    /**
     * 
     * @return explicit constructor invocation object or null
     */
     private ConstructorInvocation ExplicitConstructorInvocation()
     {
         // Type arguments are valid in constructor invocations only
         IToken first = _curTok;
         // Type arguments are read first and are legal only in front of this or super.
         List<Type> typeArgs = TypeArgumentsOpt();
         ConstructorInvocation result;
         if (_curTok.getType() == 40)
         {
             result = new ConstructorInvocation();
             NameNode thisNode = new NameNode(
                 _curTok.getLexeme(), 
                 null, 
                 _curTok, 
                 _curTok);
             result.setThisNode(thisNode);
             skip();
             result.setTypeArguments(typeArgs);
             // The invocation's arguments are parsed into the node, with commas recorded when
             // _isLoaded is set.
             parseArguments (result);
         }
         else if (_curTok.getType() == 41)
         {
             result = new ConstructorInvocation();

             NameNode superNode = new NameNode(
                 _curTok.getLexeme(), 
                 null, 
                 _curTok,
                 _curTok);
             result.setSuperNode(superNode);

             skip();
             result.setTypeArguments(typeArgs);
             parseArguments(result);
         }
         else
         {
             // statement expression or anything else other than 
             // primary not allowed
             if (!typeArgs.isEmpty())
             {
                typeArgNotAllowed(typeArgs);
                return null;
             }
                 
          
             // Primary(true) allows a qualified super(...) at the end of the expression; it must
             // come back as a constructor invocation, node type 15.
             JavaNode node = Primary(true);

             if (node == null)
                 return null;
             else if (node.getNodeType() != 15)
             {
                 badToken(node.getFirstToken());
                 return null;
             }
             else
                 result = (ConstructorInvocation) node;
         }
         
         if (result == null)
             return null;
           
         // The call must end with a 14; its range then covers it.
         require(14); 
        
         setTokenRange(result, first, _prevTok);

         return result;
     }

    //
    // Arguments:
    //  ( ArgumentList.AssignmentExpression )
    //
    private List<Expression> Arguments(List<IToken> commas)
      {
        // Parses a parenthesized argument list; the commas list, when non-null, receives the comma
        // tokens in order.
        require (20);
        if (_curTok.getType() == 21)
        {
          skip();
          return Collections.emptyList();
        }

        List<Expression> args = new ArrayList<Expression>(2);

        Expression e = Expression();
        if (e != null)
          args.add(e);

        while (true)
          {
              // Each pass handles the token after an argument: 16 introduces the next one, 21 ends
              // the list, and an identifier on the same line is taken as a missing comma.
              switch (_curTok.getType())
                  {
                  case 12:
                      // an identifier on the same line is taken as an argument with a missing comma
                      if (_lineInfo.getLine(_prevTok.getEndingOffset()) ==
                          _lineInfo.getLine(_curTok.getStartingOffset()))
                      {
                          // In this case the identifier token is recorded in place of the absent
                          // comma.
                          if (commas != null)
                            commas.add(_curTok);
                          
                          // Reports the missing 16 without consuming anything, since the
                          // identifier is the next argument.
                          require(16);
                          
                          Expression g = Expression();
                          // If the argument cannot be parsed the list ends without looking for the
                          // 21.
                          if (g == null)
                              return args;
                          args.add(g);
                          continue;
                      }
                      break;
                  case 16:
                      {
                          if (commas != null)
                            commas.add(_curTok);

                          skip();

                          Expression f = Expression();
                          if (f != null)
                              args.add(f);
                          continue;
                      }
                  case 21:
                      skip();
                      return args;
                  default:
                      break;
                  }
              // Any other token means the 21 is missing; require reports it and the list ends.
              require ( 21 );
              return args;
          }
      }

    //
    // ThrowsOpt:
    //   throws TypeList
    //   Epsilon
    //
    private List<ClassOrInterfaceType> ThrowsOpt()
      {
        List<ClassOrInterfaceType> result = null;

        // Without 39 an empty list comes back, never null.
        if (_curTok.getType() == 39)
          {
            skip();
            result = UserTypeList();
          }
        if (result == null)
          {
            return Collections.emptyList();
          }

        return result;
      }

    //
    //   FormalParameters:
    //     ( ParameterList.Parameter )
    private void FormalParameters(MethodDeclaration decl)
      {
        // Handles junk between the name and the 20: when a 20 is one or two tokens ahead and the
        // current token cannot start a parameter, it is reported and tokens are skipped up to the
        // 20.
        int type = _curTok.getType();
        if (type != 20 &&
            type != 12 &&
            !isBasicType(type) &&
            type != 30 &&
            (peek(1).getType() == 20 ||
             peek(2).getType() == 20))
          {
            // unexpected tokens before the parameter list
            badToken(_curTok);
            // Ends because a 20 was seen within the next two tokens.
            while (_curTok.getType() != 20)
              skip();
          }
        
        require(20);
        if (_curTok.getType() != 21)
          {
            decl.addParameter (FormalParameter());
            // A variable-arity parameter must come last, so a comma after it is reported as a
            // missing 21.
            if (_curTok.getType() == 16 && decl.getLastParameter().isVarArg())
            {
                require (21);
            }
            while (_curTok.getType() == 16)
              {
                skip();
                decl.addParameter (FormalParameter());
                if (_curTok.getType() == 16 && decl.getLastParameter().isVarArg())
                        require (21);
              }
          }
        require (21);
      }

    //
    // Parameter:
    //   FINAL? TypeL Identifier DimsOpt
    private FormalParameter FormalParameter()
      {
          
        // Parameter annotations may appear both before and after 30; both runs are merged into one
        // list.
        List<AnnotationInstance> annotations = AnnotationInstanceOpt();
        FormalParameter result = new FormalParameter();
        IToken first = _curTok;
        // FinalOpt reads only 30; no other modifier is accepted on a parameter.
        result.setModifiers(FinalOpt());
        // annotations may also follow final: final @A T x
        List<AnnotationInstance> more = AnnotationInstanceOpt();
        if (annotations == null) annotations = more; else if (more != null) annotations.addAll(more);
        result.setAnnotations(annotations);

        Type type = Type();

        // give up when diagnostics are disabled (lookahead) and no type was found
        if ( !_allowDiags && type == null )
        {
            // During speculative lookahead with diagnostics off, a missing type makes the caller's
            // guess fail.
            return null;
        }

        // 110 marks variable arity; the token itself is stored on the parameter.
        IToken elipsis = elipsisOpt();
        result.setVarArg(elipsis != null, elipsis);

        // If the name is missing but the next token is 16 or 21, SimpleName skips nothing, so the
        // missing name is reported where the separator sits.
        NameNode name = SimpleName(new int[]{16, 21});
        result.setName(name);
        
        // Brackets after the name, as in String args[], extend the parameter's type.
        Dims dims = DimsOpt();

        result.setParameterType(reconcileType(type, dims, true));

        setTokenRange(result, first, _prevTok);
        return result;
      }

    /**
     * Reads a lone 30 and returns Modifiers with bit 32, the same bit the modifier table gives 30.
     */
    private Modifiers FinalOpt()
      {
        if (_curTok.getType() == 30)
          {
            skip();
            Modifiers mods = new Modifiers(32);
            setTokenRange(mods, _prevTok, _prevTok);
            return mods;
          }
        return null;
      }
    
    /**
     * Returns the 110 token after consuming it, or null when absent.
     */
    private IToken elipsisOpt()
      {
        if (_curTok.getType() == 110)
          {
            skip();
            return _prevTok;
          }
        return null;
      }

    //
    // VariableInitializer:
    //   ArrayInitializer
    //   Expression
    //
    private VariableInitializer VariableInitializer()
      {
        VariableInitializer result = new VariableInitializer();
        IToken first = _curTok;
        // A 17 starts a nested array initializer; anything else is an expression.
        if (_curTok.getType() == 17)
          {
            result.setArrayInitializer(ArrayInitializer());
          }
        else
          result.setInitializerExpression(Expression());

        setTokenRange(result, first, _prevTok);
        return result;
      }

      //
    // { VariableInitializers (opt) ,(opt) }
    //
    // Examples
    // { { 1, 2, 3 }, { 4 , 5, 6 }, { 7, 8, 9 } }
    // { new int[] {1,2,3}, new int[] {4,5,6}, new int[] {7,8,9} }
      private ArrayInitializer ArrayInitializer()
      {
        // Parses a braced list of initializers, allowing a trailing comma and the empty {,}.
        ArrayInitializer result = new ArrayInitializer();
        IToken first = _curTok;
        skip(17);

        // {,} holds no entry
        if (_curTok.getType() == 16 && peek(1).getType() == 18)
          skip();
        if (_curTok.getType() != 18)
          {

            result.addInitializer (VariableInitializer());
            // A comma followed by 18 is the trailing comma, consumed below rather than read as a
            // missing element.
            while ((_curTok.getType() == 16) && (peek(1).getType() != 18))
              {
                skip();
                VariableInitializer varInit = VariableInitializer();
                if (varInit != null)
                  result.addInitializer(varInit);
              }

            if (_curTok.getType() == 16)
              {
                skip();
              }
          }

        require(18);
        // The range includes the closing 18 because require runs first.
        setTokenRange(result, first, _prevTok);

        return result;
      }

      //
    // Type:
    //   BasicType DimsOpt
    //   Name DimsOpt
    private Type Type()
      {
        // An identifier starts a class type whose name may carry type arguments on any part; any
        // other token must be a basic type.
        IToken firstToken = _curTok;
        Type type;

        if (_curTok.getType() == 12)
          {
            type = ClassOrInterfaceType();
          }
        else
            type = BasicType();

        if (type == null)
            return null;

        // Example: in List<List<String>>[] the 68 closing the inner list sets _numGT to 2; the
        // inner genericsEnd spends one, leaving 1, so the inner type skips DimsOpt; the outer
        // genericsEnd spends the last one and the outer type takes the [].
        Dims dims = _numGT == 0 ? DimsOpt() : null; // prevent duplicate ">>" tokens from creating faulty arrays
        // separated=false makes brackets written right after the type one ArrayType, added to any
        // existing dimension.
        type = reconcileType(type, dims, false);
        setTokenRange(type, firstToken, _prevTok);

        return type;
      }

    /**
     * Consumes a 70 in type context and counts it as open; returns false and consumes nothing
     * otherwise.
     */
    private boolean genericsStart()
    {
        if (_curTok.getType() != 70)
            return false; // Typical case

        skip(70);
        ++_numUnmatchLT;
        return true;
    }

    /**
     * Closes one open type argument list, spending a closer left by a combined token before
     * requiring a 71 of its own.
     */
    private boolean genericsEnd()
    {
        // handles case of "List<List<Object>..."
        // token is split
        if (_numGT >= 1)
            --_numGT;
        else
            require(71);

        _numUnmatchLT--;
        // With no list still open, any closers left over came from a combined token that closed
        // more lists than were opened; the token is reported and the surplus dropped.
        if (_numUnmatchLT == 0 && _numGT != 0)
        {
            // create a diagnostic with the previous token since it was a
            // GT token.  The code below forces empty it.
            badToken(_prevTok);
            _numGT = 0;
        }
        return true;
    }

    //
    // TypeArgumentsOpt:
    //   < TypeArguments >
    //
    // TypeArguments:
    //   TypeArgument
    //   TypeArgument , TypeArguments
    //
    private List<Type> TypeArgumentsOpt()
    {
        // Returns an empty list when 70 is not current. The loop runs only while no combined
        // closer is pending, so an argument that ended in a combined closer also ends this list.
        // 68 credits two closers, 69 credits three, and 71 adds one, each ending this list. Any
        // other token stops the loop, and genericsEnd then requires 71.
        if (!genericsStart())
            return Collections.emptyList();

        // Each argument is a wildcard or a full type, which may itself hold nested arguments.
        List<Type> arguments = new ArrayList<Type>(2);

        // Need to handle case of "List<List<Object>>"
        // Need to handle numGT
        Type typeArg = TypeArgument();

        if (typeArg != null)
            arguments.add(typeArg);

        // A nested argument that ended with a combined closer leaves _numGT above zero, so this
        // list also ends without reading another token.
        loop:
        while (_numGT == 0)
        {
            switch (_curTok.getType())
            {
                case 16:
                    skip();
                    typeArg = TypeArgument();
                    if (typeArg != null)
                        arguments.add(typeArg);
                    continue;

                // closing tokens, which may close several argument lists at once
                case 68:
                    // Example: for Map<String, List<String>> the inner list reads 68, sets 2 and
                    // spends 1 in its genericsEnd; this outer list then sees 1 left and spends it
                    // without needing a 71.
                    _numGT = 2;
                    skip();
                    break loop;

                case 69:
                    _numGT = 3;
                    skip();
                    break loop;

                case 71:
                    ++_numGT;
                    skip();
                    break loop;

                default:
                    break loop;
            }
        }
        genericsEnd();
        // Even if 70 and a closer were consumed, an empty argument list comes back as the shared
        // empty list.
        if (arguments.isEmpty())
            return Collections.emptyList();

        return arguments;
    }

    //
    // TypeArgument
    //   Type
    //   Wildcard
    //
    private Type TypeArgument()
      {
        // An 82 starts a wildcard; anything else is parsed as a type.
        if (_curTok.getType() == 82)
          return Wildcard ();
        else
          return Type();
      }

    //
    // Wildcard :
    //  ? [ 'extends' Type | 'super' Type ]
    //
    private Wildcard Wildcard()
      {
        // Parses an 82, optionally bounded by 36 (upper bound) or 41 (lower bound) followed by one
        // class type.
        IToken first = _curTok;
        skip(82);
        Wildcard wcard = new Wildcard();

        boolean lowerBound = false;
        switch (_curTok.getType())
        {
          case 36:
            lowerBound = false;
            skip(36);
            break;
          case 41:
            lowerBound = true;
            skip(41);
            break;
          default:
            // unbounded wildcard
            setTokenRange(wcard, first, first);
            return wcard;
        }

        ClassOrInterfaceType type = ClassOrInterfaceType();
        // If the bound cannot be parsed the wildcard is returned without its bound.
        if (type == null)
          return wcard;
        if (lowerBound)
          wcard.setSuper( type );
        else
          wcard.setExtends( type );
        setTokenRange(wcard, first, _prevTok);
        return wcard;
      }

    //
    // TypeParametersOpt:
    //   < TypeParameters >
    //
    // TypeParameters:
    //   TypeParameter
    //   TypeParameter , TypeParameters
    //
    private List<TypeParameter> TypeParametersOpt()
    {
        // Type parameters use the same open and close counting as type arguments, so a combined
        // closer ends them correctly.
        if (!genericsStart())
            return Collections.emptyList();

        List<TypeParameter> params = TypeParameterList();

        genericsEnd();

        return params;
    }

    //
    // TypeParameters:
    //   TypeParameter
    //   TypeParameters , TypeParameter
    //
    private List<TypeParameter> TypeParameterList()
      {
        // Comma-separated parameters, with unparsable ones left out.
        List<TypeParameter> typeParams = new ArrayList<TypeParameter>(2);

        TypeParameter param = TypeParameter();
        if (param != null)
          typeParams.add( param );

        while (_curTok.getType() == 16)
          {
            skip();
            param = TypeParameter();
            if (param != null)
              typeParams.add( param );
          }
        // The shared empty list is returned when nothing parsed.
        if (typeParams.isEmpty())
          return Collections.emptyList();

        return typeParams;
      }

    //
    // TypeParameters:
    //   Identifier TypeParameterBounds
    //
    // TypeParameterBounds:
    //   TypeBound
    //   TypeBound & TypeBounds
    //
    // TypeBound:
    //   Extends "Type"
    //   Extends "ClassOrInterface"
    //
    // ClassOrInterface:
    //   [Type | <]
    private TypeParameter TypeParameter()
      {
        // Parses a type variable with optional bounds: one class type after 36, and more joined by
        // 77.
        IToken first = _curTok;
        TypeParameter typeParam = new TypeParameter();

        NameNode typeVar = SimpleName();
        typeParam.setTypeVariable(typeVar);

        if (_curTok.getType() == 36)
          {
            skip();

            List<ClassOrInterfaceType> bounds = new ArrayList<ClassOrInterfaceType>(2);

            ClassOrInterfaceType bound = ClassOrInterfaceType();
            if (bound != null)
              bounds.add (bound);
            while (_curTok.getType() == 77)
              {
                skip();
                ClassOrInterfaceType interfaceType = ClassOrInterfaceType();
                if (interfaceType != null)
                  bounds.add (interfaceType);
              }

            // Bounds are stored only when at least one parsed.
            if (!bounds.isEmpty())
              typeParam.setBounds(bounds);
          }
        else if (typeVar == null)
          return null;
        setTokenRange(typeParam, first, _prevTok);
        return typeParam;
      }

    //
    // BasicType:
    //   base types
    //
    private Type BasicType()
      {
        IToken typeToken = _curTok;
        Type result;

        // Each of the tokens 2 to 9 maps to its own Type code, and the token is consumed.
        switch (_curTok.getType())
          {
          case 2:
            skip();
            result = new Type(8);
            break;
          case 3:
            skip();
            result = new Type(1);
            break;
          case 4:
            skip();
            result = new Type(3);
            break;
          case 5:
            skip();
            result = new Type(4);
            break;
          case 6:
            skip();
            result = new Type(5);
            break;
          case 7:
            skip();
            result = new Type(2);
            break;
          case 8:
            skip();
            result = new Type(6);
            break;
          case 9:
            skip();
            result = new Type(7);
            break;
          default:
            // During speculative parsing the failure is silent; the caller sees null either way.
            if (_allowDiags)
                syntaxError(getErrorLocation(12), "java.syntax.type-expected",
                            new Object[]{getCurrentLexeme()} );
            return null;
          }
        
        // A basic type spans only its token.
        setTokenRange(result, _prevTok, _prevTok);
        
        return result;
      }

    private boolean isBasicType(int sym)
      {
        switch (sym)
          {
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
          case 8:
          case 9:
            return true;
          }
        return false;
      }

    //
    // DimsOpt:
    //   [ ] [] ...
    //   empty
    //
    private Dims DimsOpt()
      {
        // Counts pairs of 10 and 11; for example [][] gives a Dims of 2 covering all four tokens.
        Dims result = null;
        int number = 0;

        if (_curTok.getType() == 10)
          {
            IToken first = _curTok;

            skip();
            result = new Dims();

            number = 1;
            // A 10 must be closed right away; an expression inside the brackets is reported here,
            // not parsed.
            require (11);

            while (_curTok.getType() == 10)
              {
                skip();
                ++number;
                require(11);
              }
            result.setDims(number);

            setTokenRange(result, first, _prevTok);
          }

        return result;
      }

    //
    //   Block:
    //       { BlockStatements(opt) }
    private Block Block()
    {
        // A Block node is built even when its braces are missing; require reports each missing
        // brace.
        IToken firstTok = _curTok;
        Block block = new Block();

        require(17);
        BlockStatementsOpt(block);
        require(18);

        setTokenRange(block, firstTok, _prevTok);

        return block;
    }

    /**
     * Parses statements until 18 or type 0, recovering when a statement fails.
     */
    private void BlockStatementsOpt(Block block)
      {
        IToken startingPoint = _curTok;
        while (_curTok.getType() != 18 &&
               _curTok.getType() != 0)
        {
            Statement stmt = BlockStatement();
            if (stmt == null)
              {
                // check to see if this is a new method.  If it is then insert the
                // '}' and return back to the start of the calling method.
                getCheckPoint();
                boolean isDecl = isMethodOrClassDeclaration();
                restoreCheckPoint();
                if (isDecl)
                  {
                    // The block ends here, leaving the declaration for the enclosing class body to
                    // parse.
                    _ast.addDiagnostic(_curTok, "java.syntax.inserting-right-brace", new Object[0]);
                    _preMismatch = _curTok;                    
                    return;
                  }
                
                // check to see if we are not advancing.  If so advance one token forward.
                badToken(_curTok);
                if (_curTok == startingPoint)
                  {
                    // don't skip identifiers, since they may be local variable names
                    if (_curTok.getType() == 12)
                      {
                        // insert a name expression statement
                        NameNode idNode = new NameNode(_curTok.getLexeme(), null, _curTok, _curTok);
                        NameExpression nameExpr = new NameExpression(idNode);
                        setTokenRange(nameExpr, _curTok, _curTok);

                        StatementExpression stmtExpr = new StatementExpression(nameExpr);
                        setTokenRange(stmtExpr, _curTok, _curTok);

                        skip();

                        block.addStatement(stmtExpr);
                      }
                    else
                      skip();
                  }
              }
            else
                block.addStatement(stmt);
            // Tracks where the next statement starts, so the no-progress test above compares
            // against it.
            startingPoint = _curTok;
        }
      }

    // peeks ahead and checks to see if a method or field declaration
    private boolean isMethodOrFieldDeclaration()
      {
        // Claims and parses the pending doc comment, which the caller's checkpoint puts back.
        JavaDocCommentOpt();
        List annotations = new ArrayList ();
        ModifiersOptAnnotationInstanceOpt(annotations, -1);
        
        Type type = null;
        switch (_curTok.getType())
          {
          // type declarations are not members handled here
          case 35:
          // Type declarations count as not being members here.
          case 42:
          case 108:
          case 109:
            return false;
          // 38 can only start a void method.
          case 38:
            return true;
          default:
            type = Type();
            if (type == null)
              return false;
            
            NameNode name = SimpleName();
            if (name == null) 
            {
                // special case, if type object may be method name if
                // it is the last item in a member name expression chain                
                if (type.getTypeCode() != 9)
                    return false;
                NameNode typeName = ((ClassOrInterfaceType) type).getName();
                if (typeName.getNext() != null)
                    return false;
            }
                
            switch (_curTok.getType())
              {
              // A 14 or 19 after the name means a field.
              case 14:
              case 19:
                return true;
              // Otherwise the parameter list is parsed fully, and a method needs a 14, 17 or 39
              // after its closing 21.
              case 20: // could be method declaration, check for params, followed by '{', ';' or 'throws'
                skip();
                if (_curTok.getType() != 21)
                  {
                    FormalParameter param = FormalParameter();
                    if (param == null)
                      return false;
                    
                    // A comma after a variable-arity parameter cannot be a valid method header.
                    if (_curTok.getType() == 16 && param.isVarArg())
                        return false;
                    while (_curTok.getType() == 16)
                      {
                        require(16);
                        param = FormalParameter();
                        
                        if (_curTok.getType() == 16 && param != null && param.isVarArg())
                            return false;
                      }
                  }
                if (_curTok.getType() != 21)
                  return false;
                
                skip();
                switch (_curTok.getType())
                  {
                  case 14:
                  case 17:
                  case 39:
                    return true;
                  default:
                    return false;
                  }
                
              default:
                return false;
              }
          }
      }
    
    
    // Peeks aheads and checks if encountering a method or class declaration
    private boolean isMethodOrClassDeclaration()
      {
        JavaDocCommentOpt();
        List annotations = new ArrayList ();
        ModifiersOptAnnotationInstanceOpt(annotations, -1);
        
        Type type = null;
        switch (_curTok.getType())
          {
          // if token is a keyword for known member declaration,
          // then assume a new declaration is encountered
          case 35:
          case 38:
          case 42:
          case 108:
          case 109:
            return true;
          default:
            type = Type();
            if (type == null)
              return false;
            
            NameNode name = SimpleName();
            if (name == null)
              return false;
                
            switch (_curTok.getType())
              {
              case 20: // could be method declaration, check for params, followed by '{', or 'throws'
                skip();
                if (_curTok.getType() != 21)
                  {
                    FormalParameter param = FormalParameter();
                    if (param == null)
                      return false;
                    
                    if (_curTok.getType() == 16 && param.isVarArg())
                        return false;
                    while (_curTok.getType() == 16)
                      {
                        require(16);
                        param = FormalParameter();
                        
                        if (_curTok.getType() == 16 && param != null && param.isVarArg())
                            return false;
                      }
                  }
                if (_curTok.getType() != 21)
                  return false;
                
                skip();
                switch (_curTok.getType())
                  {
                  case 17:
                  case 39:
                    return true;
                  default:
                    return false;
                  }
              default:
                return false;
              }
          }
      }

    //
    //  BlockStatement:
    //   CLASS ClassDeclaration
    //   TypeDeclaration
    //   Statement
    //
    private Statement  BlockStatement()
      {
        // Annotations are read first and passed to a local class or variable; before any other
        // statement they are reported. Returns null when the local variable attempt rewinds (see
        // LocalVariableDeclarationStatement).
        List annotations = AnnotationInstanceOpt();
        // A local class is tried first, then a local variable; annotations go to either.
        if (isLocalClassDeclaration())
          {
            return LocalClassDeclaration(annotations);
          }
        else if (isLocalVariableDeclaration())
          {
            return LocalVariableDeclarationStatement(annotations);
          }
        // Annotations before any other statement have nothing to apply to, so each is reported.
        if (annotations != null)
          for (Object ann : annotations)
            _ast.addDiagnostic((AnnotationInstance) ann, "java.annotations.invalid-target");
        return Statement();
      }

    // returns true if the tokens start a local class declaration, possibly
    // preceded by modifiers; used for lookahead
    private boolean isLocalClassDeclaration()
      {
        // Looks past any run of modifiers and annotations and checks for 35 after them.
        if (_curTok.getType() == 35)
          return true;
        else if (isModifier(_curTok.getType()))
          {
            // Peek index 1 is the token after the current modifier, so the scan covers the rest of
            // the run.
            int i = 1;
            // A modifier advances one token and an annotation jumps past its whole use, for
            // example final @A(x) class.
            while (isModifier(peek(i).getType()) || peek(i).getType() == 108)
              i = isModifier(peek(i).getType()) ? i + 1 : peekPastAnnotation(i);
            return peek(i).getType() == 35;
          }
        else
          return false;
      }

    /** Lookahead only: the peek index just past the 10 11 pairs starting at peek index i. */
    private int peekPastDims(int i)
      {
        // Example: for the sequence 10, 11, 10, 11, 13 starting at i, the result is i + 4,
        // pointing at the 13.
        while (peek(i).getType() == 10 && peek(i + 1).getType() == 11)
          i += 2;
        return i;
      }

    /**
     * Lookahead only: the peek index just past the annotation use whose 108 is at peek index i,
     * its name and its parenthesized values included.
     */
    private int peekPastAnnotation(int i)
      {
        // Skips the 108 and the first identifier, then each 13 and 12 pair of a qualified name.
        for (i += 2; peek(i).getType() == 13 && peek(i + 1).getType() == 12; i += 2);
        if (peek(i).getType() != 20)
          return i;
        // Counts nested 20 and 21 from the opening 20 and returns the index after the matching 21;
        // example: @A(x) at index 1 gives 6.
        for (int depth = 0; peek(i) != _eof; i++)
          if (peek(i).getType() == 20)
            depth++;
          else if (peek(i).getType() == 21 && --depth == 0)
            return i + 1;
        // When _eof comes first the index where it was seen is returned.
        return i;
      }

    /**
     * Heuristic lookahead. A basic type counts unless its 10 11 pairs are followed by 13 (a class
     * literal such as int[].class). An identifier counts when type arguments follow it or any of
     * its qualified parts, when 10 11 pairs not followed by 13 follow the name, or when the next
     * token can serve as an identifier (a variable name after the type). After 30, only a basic
     * type or an identifier may follow.
     */
    private boolean isLocalVariableDeclaration()
      {
        if (isBasicType(_curTok.getType()))
          return peek(peekPastDims(1)).getType() != 13;
        else if (_curTok.getType() == 12)
          {
            if (isTypeArgument(1))
              return true;
            
            int i = 1;
            // Walks a dotted name; type arguments after any part mean a declaration, as in
            // a.b<String> x.
            while (peek(i).getType() == 13 &&
                   peek(i + 1).getType() == 12)
              {
                i += 2;
                if (isTypeArgument(i))
                  return true;
              }
            IToken next = peek(i);
            IToken nextNext  = peek(i + 1);
            
            // check for type and array declarations using the current lookahead
            // Array may appear as ident [] ...
            if (next.getType() == 10 && 
                nextNext.getType() == 11)
            {
                return peek(peekPastDims(i)).getType() != 13;
            }
            
            // check to see if there is a missing type
            return acceptAsIdentifier(next, nextNext, false);
          }
        else if (_curTok.getType() == 30)
          {
            // "final" and its annotations are followed by a type: a basic type or an identifier
            int i = 1;
            // Annotations after 30 are skipped before looking at the type.
            while (peek(i).getType() == 108)
              i = peekPastAnnotation(i);
            return isBasicType (peek(i).getType()) || peek(i).getType() == 12;
          }
        else
          return false;
      }

    private ClassDeclarationStatement LocalClassDeclaration(List annotations)
      {
        IToken firstTok = _curTok;

        // 1072 is 1024 + 32 + 16, the bits the modifier table gives 100, 30 and 29, so only those
        // may come before a local class; others are reported.
        int legal_local_modifiers = 1072;
        // annotations may also follow a modifier: final @A class L
        List<AnnotationInstance> all = annotations == null ? new ArrayList<AnnotationInstance>() : annotations;
        Modifiers mods = ModifiersOptAnnotationInstanceOpt(all, legal_local_modifiers);

        // Passing null annotations leaves them for setAnnotations below, which stores the merged
        // list.
        ClassDeclaration decl = ClassDeclaration(null, mods, null);
        decl.setAnnotations(all);

        ClassDeclarationStatement result = new ClassDeclarationStatement(decl);
        setTokenRange(result, firstTok, _prevTok);

        return result;
      }

    private Statement LocalVariableDeclarationStatement(List annotations)
      {
        IToken firstTok = _curTok;
        // Kept so a rewind can restore both the current and the previous token exactly.
        IToken savedPrevTok = _prevTok;
        LocalVariableDeclarationStatement result = new LocalVariableDeclarationStatement(null);
        LocalVariableDeclaration(result, annotations);

        // A 20 after the declarator means the text was a call such as foo bar(...), so the
        // declaration attempt is undone and null returned.
        if (_curTok.getType() == 20)
        {
            // must be an expression; rewind and let the caller parse it as a statement
            simulateCheckPoint( firstTok, savedPrevTok );
            return null;
        }
        
        require(14);
        setTokenRange(result, firstTok, _prevTok);

        return result;
      }

    //
    // LocalVariableDeclaration:
    //   FINAL? Type LocalVariableDeclarator
    //
    // LocalVariableDeclarator:
    //   Identifier DimsOpt
    //   Identifier DimsOpt "=" VariableInitializer
    private void LocalVariableDeclaration(LocalVariableDeclarationStatement stmt , List<AnnotationInstance> annotations)
      {
        // Reads an optional 30 and annotations, then one type shared by every declarator that
        // follows.
        IToken first = _curTok;
        Modifiers mods = FinalOpt();
        // annotations may also follow final: final @A T x
        List<AnnotationInstance> more = AnnotationInstanceOpt();
        if (annotations == null) annotations = more; else if (more != null) annotations.addAll(more);
        Type type = Type();
          
        stmt.addDeclarations( LocalVariableDeclarator(mods, type, annotations) );
        while(_curTok.getType() == 16)
          {
            skip();
            IToken declStart = _curTok;
            LocalVariableDeclaration decl = LocalVariableDeclarator(mods, type, annotations);
            setTokenRange(decl, declStart, _prevTok);
            stmt.addDeclarations( decl );
          }
        // The statement range is set here and widened by the caller to include the 14.
        setTokenRange(stmt, first, _prevTok);
      }
    
    
    /**
     * LocalVariableDeclarator
     * 
     *   Identifier DimsOpt
     *   Identifier DimsOpt "=" VariableInitializer
     */
    private LocalVariableDeclaration LocalVariableDeclarator(Modifiers mods, 
                                                             Type type, 
                                                             List<AnnotationInstance> annotations)
      {
        // The declarator starts at the modifiers, else at the type, else at its own name.
        IToken firstTok = _curTok;
        if (mods != null)
        {
            firstTok = mods.getFirstToken();
        }
        else if (type != null)
        {
            firstTok = type.getFirstToken();
        }
        NameNode name = SimpleName();
        Dims dims = DimsOpt();
        // Brackets after the name extend only this declarator's type.
        type = reconcileType(type, dims, true);
        
        VariableInitializer init = null;  
        if (_curTok.getType() == 19)
          {
            skip();
            init = VariableInitializer();
          }
        
        // The false argument is passed as is to the declaration node.
        LocalVariableDeclaration result = new LocalVariableDeclaration(
                name, type, mods, init, false);
        result.setAnnotations(annotations);
            
        setTokenRange(result, firstTok, _prevTok);
        
        return result;
      }

    private Statement Statement()
      {
        // Dispatches on the first token to the statement kinds; everything else, including
        // assignments and calls, becomes an expression statement.
        switch (_curTok.getType())
          {
          case 12:
            // checking for "label" usage
            if (peek(1).getType() == 22)
              return LabeledStatement();
            break;

          case 14:
            return EmptyStatement();

          case 17:
            return Block();

          case 49:
            return WhileStatement();

          case 32:
            return SynchronizedStatement();
          case 43:
            return IfStatement();
          case 44:
            // A 44 with no preceding if is reported, consumed, and the statement after it parsed
            // in its place.
            syntaxError(getErrorLocation(43), "java.syntax.missing-if");
            skip();
            return Statement();
          case 48:
            return DoWhileStatement();
          case 50:
            return ForStatement();
          case 45:
            return SwitchStatement();

          case 51:
            return BreakStatement();

          case 52:
            return ContinueStatement();

          case 55:
            return TryStatement();

          case 54:
            return ThrowStatement();

          case 53:
            return ReturnStatement();

          case 104:
                return AssertStatement();


          default:
            break;
          }

        return ExpressionStatement();
      }

    //
    // NOTE: Avoid one stack depth in Statement if the statement is a
    // label
    //   LabeledStatement:
    //        Identifier ':' Statement
    private Statement LabeledStatement()
    {
        IToken firstTok = _curTok;
        LabeledStatement stmt = new LabeledStatement(SimpleName());
        require(22);

        stmt.setStatement(Statement());
        setTokenRange(stmt, firstTok, _prevTok);

        return stmt;
    }

    private Statement IfStatement()
      {
        // The first token is set directly; the range ends at _prevTok after the optional else
        // branch.
        IfThenElseStatement stmt = new IfThenElseStatement();
        stmt.setFirstToken(_curTok);

        skip(43);
        stmt.setCondition(ParenExpression());
        stmt.setTrueStatement(Statement());

        if (_curTok.getType() == 44)
          {
            skip();
            // A 21 right after the else keyword is reported and consumed; the else branch then
            // stays empty.
            switch (_curTok.getType())
              {
                case 21:
                  syntaxError(getErrorLocation( -1), "java.syntax.malformed-else");
                  skip();
                  break;

                default:
                  stmt.setFalseStatement(Statement());
              }
          }
        stmt.setLastToken(_prevTok);
        return stmt;
      }

    //
    // WhileStatement:
    //   while ParenExpression Statement
    //
    private Statement WhileStatement()
      {
        IToken firstTok = _curTok;

        WhileStatement stmt = new WhileStatement();
        skip(49);

        stmt.setCondition(ParenExpression());
        stmt.setStatement(Statement());
        setTokenRange(stmt, firstTok, _prevTok);

        return stmt;
      }

    private Statement DoWhileStatement()
      {
        IToken firstTok = _curTok;
        DoStatement stmt = new DoStatement();
        skip(48);
        stmt.setStatement(Statement());
        // Recorded before require, so the node holds whatever token stands in that place even when
        // the 49 is missing.
        IToken possWhileToken = _curTok;
        require (49);
        stmt.setWhileToken(possWhileToken);
        stmt.setCondition (ParenExpression());

        require (14);
        setTokenRange(stmt, firstTok, _prevTok);

        return stmt;
      }

    /**
     * Decides between a classic and an enhanced for after reading the 20: a single declarator
     * without an initializer followed by 22 makes it enhanced.
     */
    private Statement ForStatement()
    {
        IToken firstTok = _curTok;

        ForStatement forStmt = null;

        skip(50);
        require(20);

        LocalVariableDeclarationStatement declStmt = null;
        boolean isEnhanced = false;
        boolean hasVarDecl = false;
        boolean parseVarDecl = false;
        List<AnnotationInstance> annotations = null;

        // check for variable declaration which symbolizes an enhanced for
        if (_curTok.getType() == 14)
        {
            hasVarDecl = true;
        }
        else
        {
            annotations = AnnotationInstanceOpt();
            // Annotations can only apply to a variable, so their presence means a declaration
            // follows.
            if (annotations != null && !annotations.isEmpty())
            {
                hasVarDecl = true;
            }
            else
            {
                hasVarDecl = isLocalVariableDeclaration();
            }
            parseVarDecl = hasVarDecl;
        }

        if (parseVarDecl)
        {
            declStmt = new LocalVariableDeclarationStatement( null );
            LocalVariableDeclaration(declStmt, annotations);

            // Example: for (String s : list) reads one declarator with no initializer and finds
            // 22, so it is enhanced.
            isEnhanced = _curTok.getType() == 22;
            if (isEnhanced)
            {
                // Several declarators or an initializer before 22 rule out the enhanced form, and
                // the classic path then reports the missing 14.
                if (declStmt.getNumDeclarations() > 1)
                    isEnhanced = false;

                LocalVariableDeclaration varDecl = declStmt.getFirst();
                if (varDecl.getInitializer() != null)
                    isEnhanced = false;
            }
        }

        if (isEnhanced)
        {
            EnhancedForStatement enForStmt = new EnhancedForStatement();
            enForStmt.setLocalVariableDeclaration( declStmt.getFirst() );
            require( 22 );
            Expression expr = Expression();
            enForStmt.setExpression( expr );

            forStmt = enForStmt;
        }
        else
        {
            forStmt = new ForStatement();
            // A parsed declaration becomes the single init statement; with the empty init part
            // declStmt is null and nothing is added.
            if (hasVarDecl)
            {
                if (declStmt != null)
                    forStmt.addInitStatement( declStmt );
            }
            else
            {
                // Otherwise the init part is a comma-separated list of expression statements.
                Statement stmtExpr = StatementExpression();
                if (stmtExpr != null)
                    forStmt.addInitStatement( stmtExpr );

                while (_curTok.getType() == 16)
                {
                    skip();
                    stmtExpr = StatementExpression();
                    if (stmtExpr != null)
                        forStmt.addInitStatement( stmtExpr );
                }
            }
            require(14);

            // The test and update parts are optional; only their 14 separators are required.
            if (_curTok.getType() != 14)
                forStmt.setTestExpression(Expression());

            require(14);

            if (_curTok.getType() != 21)
            {
                ForUpdate(forStmt);
            }
        }

        require(21);
        forStmt.setBody(Statement());

        setTokenRange(forStmt, firstTok, _prevTok);

        return forStmt;
    }

    /**
     * Parses a classic for's init part into forStmt: one local declaration, or comma-separated
     * expression statements.
     */
    private void ForInit(ForStatement forStmt)
      {
        List<AnnotationInstance> annotations = AnnotationInstanceOpt();

        if (isLocalVariableDeclaration()) {
          LocalVariableDeclarationStatement declStmt = new LocalVariableDeclarationStatement( null );
          LocalVariableDeclaration(declStmt,annotations);
          forStmt.addInitStatement( declStmt );
        }
        else
        {
          Statement stmt = StatementExpression();
          if (stmt != null)
            forStmt.addInitStatement( stmt );

          while (_curTok.getType() == 16)
            {
              skip();
              stmt = StatementExpression();
              if (stmt != null)
                forStmt.addInitStatement( stmt );
            }
        }
      }

    /**
     * Parses the comma-separated update expressions of a classic for.
     */
    private void ForUpdate(ForStatement forStmt)
      {
        Statement stmt = StatementExpression();
        if (stmt != null)
          forStmt.addUpdateStatement( stmt );

        while (_curTok.getType() == 16)
          {
            skip();
            stmt = StatementExpression();
            if (stmt != null)
              forStmt.addUpdateStatement( stmt );
          }
      }

    //
    // SwitchStatement:
    //   switch ParenExpression Block
    //
    private Statement SwitchStatement()
      {
        IToken firstTok = _curTok;

        SwitchStatement stmt = new SwitchStatement();
        skip(45);
        stmt.setSwitchExpression(ParenExpression());
        SwitchBlock( stmt );
        setTokenRange(stmt, firstTok, _prevTok);

        return stmt;
      }

    private void SwitchBlock(SwitchStatement stmt)
    {
        // Reads groups until 18 or type 0; a group with no label ends the loop so a bad token
        // cannot stall it.
        require(17);
        while(_curTok.getType() != 18 &&
              _curTok.getType() != 0)
        {
          SwitchBlockStatementGroup group = SwitchBlockStatementGroup();
          if (group == null)
              break;
          stmt.addSwitchBlock(group);
        }
        require(18);
      }

    private SwitchBlockStatementGroup SwitchBlockStatementGroup()
      {
        IToken firstTok = _curTok;
        SwitchBlockStatementGroup group = new SwitchBlockStatementGroup();
        SwitchLabels(group);
        // A group needs at least one label; without one nothing is consumed here and the caller
        // stops.
        if (group.getLabels().size() == 0)
          return null;

        boolean isEmpty = true;
        // Statements belong to this group until the next 46 or 47 label, the closing 18, or type
        // 0.
        while (_curTok.getType() != 46 &&
               _curTok.getType() != 47 &&
               _curTok.getType() != 18 &&
               _curTok.getType() != 0)
            {
              Statement stmt = BlockStatement();
            // A failed statement ends the group early with what it has.
            if (stmt == null)
              {
                setTokenRange(group, firstTok, _prevTok);
                return group;
              }
            group.addStatement(stmt);
            isEmpty = false;
            }

         // A label with no statements gets an EmptyStatement, so each group holds at least one.
         if (isEmpty)
           group.addStatement(new EmptyStatement());

        setTokenRange(group, firstTok, _prevTok);
        return group;
      }
    //
    // SwitchLabels:
    //   SwitchLabel
    //   SwitchLabels SwitchLabel
    //
    private void SwitchLabels(SwitchBlockStatementGroup group)
      {
        // The first label may fail and be left out; later ones are read while 46 or 47 stands.
        SwitchLabel label = SwitchLabel();
        if (label != null)
          group.addLabel(label);
        IToken lastPoint = _curTok;
        while(_curTok.getType() == 46 ||
              _curTok.getType() == 47)
           group.addLabel( SwitchLabel() );
      }

    //
    // SwitchLabel:
    //   case ConstantExpression :
    //   default :
    //
    private SwitchLabel SwitchLabel()
      {
        IToken firstTok = _curTok;

        SwitchLabel result;
        // 46 takes a case expression then 22; 47 takes only 22.
        if (_curTok.getType() == 46)
          {
            skip();
            result = new SwitchLabel();
            result.setCaseExpression (Expression());
            require(22);
          }
          else if (_curTok.getType() == 47)
          {
            skip();
            result = new SwitchLabel();
            require(22);
          }
          else
          {
            // Neither keyword: the missing 46 is reported, and an expression is tried so case-like
            // text still parses.
            require(46);
            result = new SwitchLabel();
            Expression e = Expression();
            // Without an expression this is not a label, and null tells SwitchLabels to add
            // nothing.
            if (e == null)
              return null;
            result.setCaseExpression(e);
            require(22);
          }

        setTokenRange(result, firstTok, _prevTok);

        return result;
      }

         private Statement BreakStatement()
      {
        IToken firstTok = _curTok;
        BreakStatement stmt  = new BreakStatement();
        skip(51);

        // An identifier after the keyword is the target label; its text is stored, not a name
        // node.
        if (_curTok.getType() == 12)
          {
            stmt.setLabel( _curTok.getLexeme() );
            skip();
          }
        require(14);
        setTokenRange(stmt, firstTok, _prevTok);

        return stmt;
      }

    //
    // ContinueStatement:
    //   'continue' IDENTIFIER? ';'
    //
    private Statement ContinueStatement()
      {
        IToken firstTok = _curTok;
        ContinueStatement stmt = new ContinueStatement();
        skip(52);

        if (_curTok.getType() == 12)
          {
            stmt.setLabel(_curTok.getLexeme());
            skip();
          }

        require(14);
        setTokenRange(stmt, firstTok, _prevTok);

        return stmt;
      }

    private Statement ThrowStatement()
    {
        IToken firstTok = _curTok;
        ThrowStatement stmt = new ThrowStatement();
        skip(54);

        stmt.setExpression(Expression());
        require(14);
        setTokenRange(stmt, firstTok, _prevTok);

        return stmt;
    }

    private Statement SynchronizedStatement()
      {
        IToken firstTok = _curTok;

        SynchronizedStatement stmt = new SynchronizedStatement();
        skip(32);

        stmt.setExpression(ParenExpression());
        stmt.setBlock(Block());
        setTokenRange(stmt, firstTok, _prevTok);

        return stmt;
      }

    private Statement TryStatement()
    {
      IToken firstTok = _curTok;
      TryStatement stmt = new TryStatement();
      skip(55);

      stmt.setBody(Block());
      CatchClausesOpt( stmt );
      stmt.setFinallyClause(FinallyOpt());
      setTokenRange( stmt, firstTok, _prevTok );

      // A try whose node reports isEmpty is flagged after its catch and finally parts are read.
      if (stmt.isEmpty())
      {
          _ast.addDiagnostic( stmt, "java.syntax.pointless-try" );
      }

      return stmt;
    }


    private void CatchClausesOpt(TryStatement stmt)
    {
        // Any number of catch clauses, each starting with 56.
        while (_curTok.getType() == 56)
          stmt.addCatchClause( CatchClause() );
    }

    private Catch CatchClause()
    {
        IToken firstTok = _curTok;
        Catch result = new Catch();

        skip(56);
        require(20);

        // A catch parameter is parsed like a method parameter, including its annotations, 30 and
        // brackets.
        FormalParameter param = FormalParameter();
        // a catch parameter has no variable arity
        if (param != null && param.isVarArg())
            badToken(param.getElipsisToken());
        result.setParameter(param);

        require(21);

        result.setBody(Block());

        setTokenRange(result, firstTok, _prevTok);

        return result;
    }

    private Finally FinallyOpt()
    {
        Finally result = null;
        if (_curTok.getType() == 57)
        {
            IToken firstTok = _curTok;

            skip();
            result = new Finally();
            result.setBody( Block() );

            setTokenRange(result, firstTok, _prevTok);
        }
        return result;
    }


    private Statement ReturnStatement()
      {
          IToken firstTok = _curTok;
        ReturnStatement stmt = new ReturnStatement();
        skip(53);
        // A return without an expression is allowed; the expression is parsed only when 14 does
        // not follow.
        if (_curTok.getType() != 14)
          stmt.setExpression(Expression());
        require(14);

        setTokenRange(stmt, firstTok, _prevTok);

        return stmt;
      }

    private Statement AssertStatement()
      {
        IToken firstTok = _curTok;

        AssertStatement stmt = new AssertStatement();
        skip(104);
        stmt.setCondition(Expression());
        // A 22 after the condition introduces the detail expression.
        if (_curTok.getType() == 22)
          {
            skip();
            stmt.setDetail(Expression());
          }
        require(14);
        setTokenRange(stmt, firstTok, _prevTok);
        return stmt;
      }

    private Statement ExpressionStatement()
      {
        IToken firstTok = _curTok;
        // A failed expression gives a null statement; setTokenRange ignores null and the caller
        // sees null.
        Statement stmt = StatementExpression();
        require(14);
        setTokenRange(stmt, firstTok, _prevTok);

        return stmt;
      }

    private Statement EmptyStatement()
      {
        IToken firstTok = _curTok;
        Statement stmt = new EmptyStatement();
        skip(14);
        setTokenRange(stmt, firstTok, _prevTok);

        return stmt;
      }

    //
    // StatementExpression:
    //   Expression
    //
    Statement StatementExpression()
      {
        // Expressions that are not valid as statements, parenthesized ones among them, are kept,
        // but reported.
        Expression expr = Expression();
        // No statement is built when the expression failed.
        if (expr == null)
          return null;
        
        if (!isStatementExpression(expr) || isParenthesized(expr))
            _ast.addDiagnostic(expr, "java.statement.expression");
    
        StatementExpression stmtExpr = new StatementExpression(expr);
        setTokenRange(stmtExpr, expr.getFirstToken(), expr.getLastToken());
        
        return stmtExpr;
    }

    /**
     * True when the whole expression is in parentheses: its first token is a 20 and the 21 that
     * closes it is its last token.
     */
    private boolean isParenthesized(Expression expr)
    {
        // Walks the stream from the expression's first token, counting 20 and 21, and stops when
        // the depth first returns to 0.
        int depth = 0;
        for (Iterator it = _tokenStream.getIterator(expr.getFirstToken().getStartingOffset(), false); it.hasNext(); )
        {
            IToken tok = (IToken) it.next();
            if (tok.getType() == 20)
                depth++;
            else if (tok.getType() == 21)
                depth--;
            if (depth == 0)
                return tok.getType() == 21 && tok.getStartingOffset() == expr.getLastToken().getStartingOffset();
        }
        return false;
    }

    //
    // Returns true if the expression may be used as a statement
    //
    boolean isStatementExpression(Expression expr)
    {
        // Calls and instance creations are valid statements as they stand.
        if (expr instanceof MethodInvocation)
            return true;
        if (expr instanceof ClassInstanceCreationExpression)
            return true;
        if (expr instanceof BinaryExpression)
        {
            BinaryExpression binExpr = (BinaryExpression) expr;
            // Opcodes 0 to 11 are the ones the operator table gives the types Expression treats as
            // assignment operators.
            switch (binExpr.getOpcode())
            {
                // assignment operators
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    return true;
                default:
                    break;
            }
        }
        else if (expr instanceof UnaryExpression)
        {
            UnaryExpression unExpr = (UnaryExpression) expr;
            // 31 and 32 are prefix increment and decrement as built by UnaryExpression, and 33 and
            // 34 are the postfix forms built by PostfixExpression.
            switch (unExpr.getOpcode())
            {
                // increment and decrement operators
                case 31:
                case 32:
                case 33:
                case 34:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Parses a parenthesized expression; the returned node does not include the parentheses, whose
     * missing tokens are only reported.
     */
    private Expression ParenExpression()
      {
        require(20);
        Expression expr = Expression();
        require(21);
        return expr;
      }


    //
    // Expression:
    //   Expression2
    //   Expression2 AssignmentOps Expression
    //
    private Expression Expression()
      {
        IToken first = _curTok;
        // The left side is read as a conditional expression; assignment is recognized only
        // afterwards.
        Expression expr = ConditionalExpression();

        switch (_curTok.getType())
          {
          case 19:
          case 83:
          case 84:
          case 85:
          case 86:
          case 87:
          case 88:
          case 89:
          case 90:
          case 91:
          case 92:
          case 93:
            {
              // The operator table turns the token into an opcode; 19 maps to 0.
              int op = operator[_curTok.getType()];
              skip();
              // report the left-hand side is not missing but invalid
              if (isValidLeftHandSide( expr ))
              {
                  // Assignment associates to the right: a = b = c parses a, sees 19, and recurses
                  // for b = c.
                  expr = new BinaryExpression(op, expr, Expression());
              }
              else
              {
                  // An invalid target such as a literal is reported and dropped, so the assignment
                  // node gets a null left side.
                  if (expr != null)
                      _ast.addDiagnostic(expr, "java.syntax.invalid-lhs");
                  expr = new BinaryExpression(op, null, Expression());
              }
              break;
            }
          }

        // The range spans from the first token to the end of the right side.
        setTokenRange(expr, first, _prevTok);

        return expr;
      }
    
    //
    // Checks for a valid left hand side of an expression
    //
    boolean isValidLeftHandSide(Expression expr)
    {
        // Only names, field accesses and array accesses are accepted as assignment targets.
        if (expr instanceof NameExpression)
            return true;
        if (expr instanceof FieldAccess)
            return true;
        if (expr instanceof ArrayAccess)
            return true;
        return false;
    }

    //
    // Expression2:
    //   Expression3 [ ? Expression : Expression2 ]
    //
    private Expression ConditionalExpression()
    {
        IToken first = _curTok;
        Expression expr = ConditionalOrExpression();
        // 82 starts the conditional operator; the middle part may be any expression and the last
        // part recurses, so conditionals associate to the right.
        if (_curTok.getType() == 82)
        {
            skip();
            Expression expr1 = Expression();
            require(22);

            expr = new TernaryExpression(37, expr, expr1, ConditionalExpression());
        }

        setTokenRange(expr, first, _prevTok);

        return expr;

    }

    /**
     * ConditionalOrExpression:
     *   ConditionalAndExpression
     *   ConditionalAndExpression  ||  ConditionalAndExpression
     */
    private Expression ConditionalOrExpression()
    {
        // This level and the binary levels below follow one pattern: parse the tighter level, then
        // loop while its operator stands, so operators associate to the left.
        Expression expr = ConditionalAndExpression();
        while (_curTok.getType() == 81)
        {
            skip();

            BinaryExpression binExpr = new BinaryExpression(12, expr, ConditionalAndExpression());
            
            // When the left operand failed, the range starts at _prevTok, which after parsing the
            // right side is that side's last token.
            IToken startToken = expr == null ? _prevTok : expr.getFirstToken(); 
            setTokenRange(binExpr, startToken, _prevTok);

            expr = binExpr;
        }

        return expr;
    }

    private Expression ConditionalAndExpression()
    {
        Expression expr = InclusiveOrExpression();
        while (_curTok.getType() == 80)
        {
            skip();
            BinaryExpression binExpr = new BinaryExpression(13, expr, InclusiveOrExpression());

            IToken startToken = expr == null ? _prevTok : expr.getFirstToken(); 
            setTokenRange(binExpr, startToken, _prevTok);

            expr = binExpr;
        }

        return expr;
    }

    private Expression InclusiveOrExpression()
    {
        Expression expr = ExclusiveOrExpression();
        while (_curTok.getType() == 79)
        {
            skip();
            BinaryExpression binExpr = new BinaryExpression(14, expr, ExclusiveOrExpression());

            IToken startToken = expr == null ? _prevTok : expr.getFirstToken(); 
            setTokenRange(binExpr, startToken, _prevTok);

            expr = binExpr;
        }

        return expr;
    }

    private Expression ExclusiveOrExpression()
    {
        Expression expr = AndExpression();
        while (_curTok.getType() == 78)
        {
            skip();
            BinaryExpression binExpr = new BinaryExpression(15, expr, AndExpression());

            IToken startToken = expr == null ? _prevTok : expr.getFirstToken(); 
            setTokenRange(binExpr, startToken, _prevTok);

            expr = binExpr;
        }

        return expr;
    }

    private Expression AndExpression()
    {
        Expression expr = EqualityExpression();
        while (_curTok.getType() == 77)
        {
            skip();
            BinaryExpression binExpr = new BinaryExpression(16, expr, EqualityExpression());
            
            IToken startToken = expr == null ? _prevTok : expr.getFirstToken(); 
            setTokenRange(binExpr, startToken, _prevTok);

            expr = binExpr;
        }

        return expr;

    }

    private Expression EqualityExpression()
    {
        Expression expr = RelationalExpression();
        // 75 and 76 are looked up in the operator table, giving opcodes 17 and 18.
        while (_curTok.getType() == 75 || _curTok.getType() == 76)
        {
            int op = operator[_curTok.getType()];
            skip();
            BinaryExpression binExpr = new BinaryExpression(op, expr, RelationalExpression());
            if (expr != null && binExpr != null)
            {
                setTokenRange(binExpr, expr.getFirstToken(), _prevTok);
                expr = binExpr;
            }

        }

        return expr;
    }

    private Expression RelationalExpression()
    {
        Expression expr = ShiftExpression();
        while (true)
            {
                switch (_curTok.getType())
                {
                // 70 and 71 are also type-argument brackets; here they are comparisons because
                // only the type rules and isTypeArgument read them as brackets.
                case 70:
                case 71:
                case 72:
                case 73:
                    {
                        int op = operator[_curTok.getType()];
                        skip();
                        BinaryExpression binExpr = new BinaryExpression(op, expr, ShiftExpression());

                        IToken startToken = expr == null ? _prevTok : expr.getFirstToken(); 
                        setTokenRange(binExpr, startToken, _prevTok);

                        expr = binExpr;
                    }
                    continue;

                // After 74 a type, not an expression, is parsed and wrapped in a TypeExpression so
                // it can be the right operand.
                case 74:
                    {
                        skip();
                        IToken first = _curTok;
                        Type type = Type();
                        TypeExpression typeExpr = new TypeExpression(type);
                        setTokenRange(typeExpr, first, _prevTok);
                        BinaryExpression instanceOf = new BinaryExpression(38, expr, typeExpr);

                        IToken startToken = expr == null ? _prevTok : expr.getFirstToken(); 
                        setTokenRange(instanceOf, startToken, _prevTok);

                        expr = instanceOf;
                    }
                    continue;
                }

                return expr;
            }
    }

    private Expression ShiftExpression()
    {
        Expression expr = AdditiveExpression();
        // 68 and 69 are shift operators here, but in TypeArgumentsOpt they close two or three
        // lists at once.
        while (_curTok.getType() == 67 ||
               _curTok.getType() == 68 ||
               _curTok.getType() == 69)
        {
            int op = operator[_curTok.getType()];
            skip();
            BinaryExpression binExpr = new BinaryExpression(op, expr, AdditiveExpression());

            IToken startToken = expr == null ? _prevTok : expr.getFirstToken(); 
            setTokenRange(binExpr, startToken, _prevTok);

            expr = binExpr;
        }

        return expr;
    }

    private Expression AdditiveExpression()
    {
        Expression expr = MultiplicativeExpression();
        while (_curTok.getType() == 61 ||
               _curTok.getType() == 62)
        {
            int op = operator[_curTok.getType()];
            skip();
            BinaryExpression binExpr = new BinaryExpression(op, expr, MultiplicativeExpression());

            IToken startToken = expr == null ? _prevTok : expr.getFirstToken(); 
            setTokenRange(binExpr, startToken, _prevTok);

            expr = binExpr;
        }

        return expr;

    }

    private Expression MultiplicativeExpression()
    {
        Expression expr = UnaryExpression();
        // 15 serves both as an operator here and as the on-demand marker after 13 in imports.
        while (_curTok.getType() == 15 ||
               _curTok.getType() == 65 ||
               _curTok.getType() == 66)
        {
            int op = operator[_curTok.getType()];
            skip();
            BinaryExpression binExpr = new BinaryExpression(op, expr, UnaryExpression());
            
            IToken startToken = expr == null ? _prevTok : expr.getFirstToken(); 
            setTokenRange(binExpr, startToken, _prevTok);

            expr = binExpr;
        }
        
        return expr;
    }

    //
    // Expression4:
    //   ++ UnaryExpression
    //   -- UnaryExpression
    //   + UnaryExpression
    //   - UnaryExpression
    //   Expression5
    //
    private Expression UnaryExpression()
      {
        // Prefix operators recurse on UnaryExpression, so --x and - -x nest to any depth.
        IToken first = _curTok;
        Expression expr;

        switch (_curTok.getType())
          {
          case 59:
            skip();
            // Prefix 59 and 60 give opcodes 31 and 32, distinct from the postfix 33 and 34.
            expr = new UnaryExpression(31, UnaryExpression());
            break;
          case 60:
            skip();
            expr = new UnaryExpression(32, UnaryExpression());
            break;
          case 61:
            skip();
            // Unary 61 and 62 reuse opcodes 26 and 27, the same values the operator table gives
            // them as binary operators.
            expr = new UnaryExpression(26, UnaryExpression());
            break;
          case 62:
            skip();
            expr = new UnaryExpression(27, UnaryExpression());
            break;
          default:
            return UnaryExpressionNotPlusMinus();
          }

        setTokenRange(expr, first, _prevTok);

        return expr;
      }

      //
    // UnaryExpressionNotPlusMinus:
    //   ~ UnaryExpression
    //   ! UnaryExpression
    //   CastExpression
    //   PostfixExpression
    //
    private Expression UnaryExpressionNotPlusMinus()
      {
        IToken first = _curTok;

        // 63 and 64 give opcodes 36 and 35, the same values the operator table holds for them.
        if (_curTok.getType() == 63)
          {
            skip();
            Expression expr = new UnaryExpression (36, UnaryExpression() );
            setTokenRange(expr, first, _prevTok);

            return expr;
          }
        else if (_curTok.getType() == 64)
          {
            skip();
            Expression expr = new UnaryExpression (35, UnaryExpression());
            setTokenRange(expr, first, _prevTok);

            return expr;
          }
        else if (isCastExpression())
        {
            return CastExpression();
        }
        else
            return PostfixExpression();
      }

    /**
     * Checks to see if specific token is the start of a type argument list,
     * i.e., '<' followed by:
     * <pre>
     * '?'
     * TypeX [], ...
     * TypeX <T,...>
     * </pre>
     * @param start index of token at location + 1
     * @return true if type argument list found, false otherwise
     */
    private boolean isTypeArgument(int start)
    {
        // start is a peek index. After 70, an 82 is enough. Otherwise tokens of types 10 to 13 are
        // skipped, and the first other token decides: 16, 70 or 71 mean type arguments. 68 and 69
        // close more lists than are open, so a < b >> 1 stays a comparison.
        // Example: 70, then 12, then 71 gives true.
        IToken tok = peek(start);
        // Anything but 70 at start is not a type argument list.
        if (tok.getType() != 70)
            return false;
        int index = start + 1;
        tok = peek(index);
        if (tok.getType() == 82)
            return true;
        // scan the tokens that may form a type argument
        find_end:
        while (true)
        {
            ++index;
            tok = peek(index);
            switch (tok.getType())
            {
                case 10:
                case 11:
                case 12:
                case 13:
                    continue find_end;

                case 16:
                case 70:
                case 71:
                    return true;

                default:
                    return false;
            }
        }
    }

    /**
     * Decides by lookahead alone whether a 20 starts a cast: a basic type, optionally with empty
     * brackets, then 21; or a class type with type arguments or empty brackets; or a class type in
     * parentheses followed by a token that can only start an operand.
     */
    private boolean isCastExpression()
    {
        // check for '(' and (primitive type (successive'[]') ')'
        // or '(' ident successive (('<' type '>') or ('[' ']')) ')'
        if (_curTok.getType() == 20)
        {
            // check for prim. type case, e.g. '(' prim_type ... 
            if (isBasicType(peek(1).getType()))
            {
                // check for prim. type cast, e.g. '(' prim_type ')'
                if (peek(2).getType() == 21)
                    return true;
                // array prim. types
                int i = 2;
                // check for succession of '[]'
                if (peek(i).getType() != 10)
                    return false;
                while (peek(i).getType() == 10)
                {
                    // error, non-empty '[]', assume not a cast expression
                    if (peek(i + 1).getType() != 11)
                        return false;
                    i += 2;
                }
                // Found array of prim. type and found ')'
                if (peek(i).getType() == 21)
                    return true;
            }
            // check for ref. type, e.g. '(' ident successive (('<' type '>') or ('[' ']')) ')' ...
            else if (peek(1).getType() == 12)
            {
                // Type arguments after the first name part settle it, as in (List<String>) x.
                if (isTypeArgument(2))
                    return true;
                int i = 2;
                // check for succession of '.' ident
                while(peek(i).getType() == 13 && peek(i+1).getType() == 12)
                {
                    i += 2;
                    if (isTypeArgument(i))
                        return true;
                }
                // check for successive '[]'
                if (peek(i).getType() == 10)
                {
                    // special case, must contain either '[]' '[]' ... or '[ ]'
                    while (peek(i).getType() == 10)
                    {
                        if (peek(i + 1).getType() != 11)
                            // error, non-empty '[]', assume not a cast expression
                            return false;
                        i += 2;
                    }
                    // found array type and found ')'
                    if (peek(i).getType() == 21 )
                        return true;
                }
                // check for ')' followed by another expression 
                // but not a binary operation followed by ( expr )
                else if ( peek(i).getType() == 21 &&
                          isUnaryExpressionNotPlusMinus(peek(i+1).getType()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The types that may start an operand other than through 59 to 62: every case PrimaryBase
     * dispatches on (literals 94 to 99, 20, 12, 40, 41, 58, basic types 2 to 9 and 38) plus 63 and
     * 64.
     */
    private boolean isUnaryExpressionNotPlusMinus(int sym)
    {
        switch(sym)
        {
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            
        case 12:
        case 20:
        case 38:
        case 40:
        case 41:
        case 58:
            
        case 63:
        case 64:
        case 94:
        case 95:
        case 96:
        case 97:
        case 98:
        case 99:
            return true;
        }
        return false;
    }
    //
    // CastExpression:
    //   ( Type ) UnaryExpression
    //   ( Type ) UnaryExpressionNotPlusMinus
    //
    private Expression CastExpression()
    {
        // Parses the cast after isCastExpression approved it; the type expression spans from the
        // 20 to the 21.
        CastExpression expr = new CastExpression();

        IToken leftParen = _curTok;

        require(20);
        if (_curTok.getType() == 12)
        {
            Type type = ClassOrInterfaceType();
            Dims dims = DimsOpt();
            require(21);

            // the reconcile type will set the cached elements
            Type reconType = reconcileType(type, dims, false);
            if ( reconType != null )
            {
                TypeExpression typeExpr = new TypeExpression(
                                                reconcileType(type, dims, false));
                setTokenRange(typeExpr, leftParen, _prevTok);
                expr.setTypeExpression(typeExpr);
            }
            // After a class type the operand is read without a leading 59 to 62 operator, matching
            // the lookahead that recognized the cast.
            expr.setExpression ( UnaryExpressionNotPlusMinus ());
        }
        else
        {
            // Any other token is taken as a basic type, whose operand may itself begin with a sign
            // or increment.
            Type type = BasicType();
            Dims dims = DimsOpt();
            require(21);

            Type reconType = reconcileType(type, dims, false);
            if ( reconType != null )
            {
                TypeExpression typeExpr = new TypeExpression(
                                                reconcileType(type, dims, false));
                setTokenRange(typeExpr, leftParen, _prevTok);
                expr.setTypeExpression(typeExpr);
            }
            expr.setExpression (UnaryExpression ());
        }

        setTokenRange(expr, leftParen, _prevTok);

        return expr;
    }

    private Expression PostfixExpression()
    {
        // Postfix operators apply after the whole primary, including its member and array
        // suffixes.
        Expression expr = Primary();

        while (_curTok.getType() == 59 ||
               _curTok.getType() == 60)
        {
            // Postfix 59 and 60 give opcodes 33 and 34, kept apart from the prefix 31 and 32.
            int op = _curTok.getType() ==  59 ?
                     33 : 34;

            skip();
            UnaryExpression unaryExpr = new UnaryExpression(op, expr);

            IToken startToken = expr == null ? _prevTok : expr.getFirstToken();
            setTokenRange(unaryExpr, startToken, _prevTok);

            expr = unaryExpr;
        }
        return expr;
    }

    private Expression Primary()
    {
        // false means a trailing qualified super(...) is reported when encountered.
        return Primary(false);
    }

    //
    // Primary:
    //   PrimaryBase PrimarySuffix*
    //
    private Expression Primary(boolean allowConstrInv)
    {
        // The suffix loop runs only on a successfully parsed base.
        Expression expr = PrimaryBase(allowConstrInv);
        return expr == null ? null : PrimarySuffix(expr, allowConstrInv);
    }

    //
    // PrimaryBase:
    //   LiteralExpression
    //   ParenExpression
    //   ThisExpression
    //   ClassLiteral
    //   MethodCallExpression
    //   NameExpression
    //   SuperExpression
    //   CreationExpression
    //
    private Expression PrimaryBase(boolean allowConstrInv)
    {
            Expression expr = null;
        switch (_curTok.getType())
            {
        case 94:
        case 95:
        case 96:
        case 97:
        case 98:
        case 99:
            expr = Literal();
            break;
        case 20:
            {
                    // The range of a parenthesized expression is widened to include the
                    // parentheses, which isParenthesized relies on.
                    IToken lparen = _curTok;
                expr = ParenExpression();
                    setTokenRange(expr, lparen, _prevTok);
            }
            break;
        case 12:
                // buildNameExpression may parse tentatively and retry, so name-based expressions
                // go through it.
                expr = buildNameExpression( allowConstrInv );
            break;
        case 40:
                expr = ThisExpression(null);
            break;
        case 41:
            expr = SuperExpression();
            break;
        case 58:
            expr = CreationExpression();
            break;
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 38:
            {
                int peekCount;
                // Skips 10 and 11 tokens after the basic type or 38 to see whether 13 and 35
                // follow.
                for (peekCount = 1; ; peekCount++)
                {
                    if (peek(peekCount).getType() != 10 &&
                        peek(peekCount).getType() != 11)
                        break;
                }
                    // The following code assume [] are pairs
                if (peek(peekCount).getType() == 13 &&
                    peek(peekCount + 1).getType() == 35)
                    expr = ClassLiteral();
                    else
                    {
                        syntaxError(getErrorLocation(-1), "java.syntax.expression-expected",
                            new Object[]{ getCurrentLexeme() });

                        expr = null;
                    }
            break;
            }

        default:
            // check for a keyword used as an identifier
            // if accepted, can only be a Name Expression
                if ( acceptAsIdentifier(_curTok, peek(1), true) )
                {
                    expr = buildNameExpression( allowConstrInv );
                }
                else
                {
                    syntaxError(getErrorLocation(-1), "java.syntax.expression-expected",
                        new Object[]{ getCurrentLexeme() });

                    expr = null;
                }
            break;
            }
            return expr;
        }

    /**
    * If an error happens (missing identifier) while parsing the NameExpression 
    * Prefer continue parsing an AssignmentExpression.  This prevents an infinite 
    * loop.
    *
    * NameExpression:
    *   Identifier
    *   MethodExpression
    *   ClassLiteral
    *   
    */
    private Expression buildNameExpression(boolean allowConstrInv)
    {
        Expression expr;
        // After a name followed by 14, 16, 19, 20 or 21 nothing odd can follow, so it is parsed
        // directly without a checkpoint.
        switch ( peek(1).getType() )
        {
            case 14:
            case 16:
            case 19:
            case 20:
            case 21:
                return NameExpression(allowConstrInv);
            default:
                // continue below
                break;
        }

        // Parse tentatively; the name may be followed by tokens that only make
        // sense after a recoverable error.
        CheckPoint checkPoint = getCheckPoint();

        expr = NameExpression( allowConstrInv );
        if ( expr == null )
        {
            // The flag must be read before restoreCheckPoint, since restoring does not keep it.
            boolean retry = checkPoint._hasRecoverableError;
            restoreCheckPoint();

            // The next few cases are the result of a missing identifier, a possible reserved
            // word, or an incorrect token before a missing identifier.
            if ( retry )
                expr = NameExpression( allowConstrInv );
            else
                syntaxError( getErrorLocation( -1 ), "java.syntax.expression-expected",
                             new Object[]{ getCurrentLexeme() } );
        }
        else
        {
            // On success the position parsed is kept, the checkpoint dropped, and the diagnostic
            // setting from before it put back.
            removeLastCheckPoint();
            _allowDiags = checkPoint._allowDiags;
        }

        return expr;
    }

    /**
     * Parses a name and what directly follows it: a call, a class literal, a qualified this or
     * super, generic method call syntax, or an array class literal; otherwise a plain name
     * expression.
     */
    private Expression NameExpression(boolean allowConstrInv)
    {
        Expression expr = null;
        IToken first = _curTok;
        // Name stops before a 13 followed by 35, 40, 41 or 70, so the branches below see the 13.
        NameNode name = Name();

        if (_curTok.getType() == 20)
        {
            MethodInvocation methodInv = new MethodInvocation();
            methodInv.setMethodName(name);

            List<IToken> commas = null;
            if (_isLoaded)
                commas = new ArrayList<IToken>();
            methodInv.setArguments(Arguments(commas));
            if (_isLoaded && commas.size() > 0)
                methodInv.setCommaLocation(commas);
            setTokenRange(methodInv, first, _prevTok);

            expr = methodInv;
        }
        else if (_curTok.getType() == 13 &&
            peek(1).getType() == 35)
        {
            // Consumes the 13 and the 35, turning the name into a class type for the literal.
            skip();
            skip();
            ClassOrInterfaceType type = new ClassOrInterfaceType(name);
            setTokenRange(type, name.getFirstToken(), name.getLastToken());
            expr = new ClassLiteral(type);
            setTokenRange(expr, first, _prevTok);
        }
        else if (_curTok.getType() == 13 &&
               peek(1).getType() == 40)
        {
            // Only the 13 is consumed; ThisExpression consumes the 40 and uses the name as the
            // qualifier.
            skip();
            expr = ThisExpression(name);
        }
        else if (_curTok.getType() == 13 &&
                 (peek(1).getType() == 41 ||
                  peek(1).getType() == 70))
        {
            skip(13);
            if (_curTok.getType() == 41)
            {
                NameNode superNode = new NameNode(
                    _curTok.getLexeme(),
                    null,
                    _curTok,
                    _curTok);

                // A super not followed by 20 is a member access through a qualified super, as in
                // o.super.x.
                if (peek(1).getType() != 20)
                {
                    // examples:
                    // o.super.o => superMemberName (fieldAccess)
                    // o.super.x() => superMemberName(methodInv)
                    skip(41); 
                    expr = SuperSuffix(name, superNode);
                }
                else 
                {
                    // this super invocation only occurs at the end
                    // of a term.

                    // example: Inner o = new Outer().super();
                    if ( !allowConstrInv )
                    {
                        // During a tentative parse, flagging the checkpoint lets
                        // buildNameExpression retry with diagnostics on.
                        if ( !_allowDiags )
                        {
                            CheckPoint checkPoint = getLastCheckPoint();
                            if ( checkPoint != null )
                                checkPoint._hasRecoverableError = true;
                            return null;
                        }

                        // else
                        badToken(_curTok);
                    }

                    expr = SuperConstructorInvocation(name, Collections.EMPTY_LIST);
                }
            }
            else
            {
                // o.<String>n()
                IToken ltTok = _curTok;
                // Explicit type arguments, as in o.<String>m(); they are read before deciding
                // between a method call and a constructor call.
                List<Type> typeArguments = TypeArgumentsOpt();  // error recovery

                if (_curTok.getType() == 41)
                {
                    // o.<String> super ()

                    // constructor invocation not allowed
                    if ( !allowConstrInv && !typeArguments.isEmpty() )
                    {
                        if ( !_allowDiags )
                        {
                            CheckPoint checkPoint = getLastCheckPoint();
                            if ( checkPoint != null )
                                checkPoint._hasRecoverableError = true;
                            return null;
                        }

                        // else
                        typeArgNotAllowed(typeArguments);
                    }

                    expr = SuperConstructorInvocation(name, typeArguments);
                }
                else
                {
                    MethodInvocation methodInv = new MethodInvocation();

                    NameNode methodname = SimpleName();
                    // If the method name is missing the qualifier stands in as the method name.
                    if (methodname == null)
                        methodname = name;
                    else
                    {
                        // The method name is linked to the qualifier through setNext.
                        methodname.setNext( name );
                    }

                    methodInv.setTypeArguments(typeArguments);
                    methodInv.setMethodName(methodname);
                    List commas = null;
                    if (_isLoaded)
                        commas = new ArrayList<IToken>();
                    methodInv.setArguments(Arguments(commas));
                    if (_isLoaded && commas.size() > 0)
                        methodInv.setCommaLocation(commas);
                    setTokenRange(methodInv, first, _prevTok);

                    expr = methodInv;
                }
            }
        }
        else if (_curTok.getType() == 10 &&
                 peek(1).getType() == 11)
        {
            Type type = new ClassOrInterfaceType(name);
            setTokenRange(type, name.getFirstToken(), name.getLastToken());

            Dims dims = DimsOpt();
            // During a tentative parse a missing 13 or 35 returns null without flagging the
            // checkpoint, so buildNameExpression reports that an expression was expected.
            if (!_allowDiags && _curTok.getType() != 13)
                return null;

            require(13);
            if (!_allowDiags && _curTok.getType() != 35)
                return null;

            require(35);

            expr = new ClassLiteral(reconcileType(type, dims, false));
            setTokenRange(expr, first, _prevTok);
        }

        if (expr == null)
        {
            // A bare name spans exactly its name's tokens.
            expr = new NameExpression(name);
            setTokenRange(expr, name.getFirstToken(), name.getLastToken());
        }

        return expr;
    }

    /**
     * Wraps the qualifying name in a NameExpression and delegates.
     */
    private ConstructorInvocation SuperConstructorInvocation(NameNode name, List typeArguments)
    {
        NameExpression nameExpr = new NameExpression( name );
        setTokenRange(nameExpr, name.getFirstToken(), name.getLastToken());
        return SuperConstructorInvocation( nameExpr, typeArguments );
    }

    private ConstructorInvocation SuperConstructorInvocation(Expression classExpr, List typeArguments)
    {
        // The 41 is required here; the super node is built from whatever token was consumed.
        require(41);
        NameNode superNode = new NameNode(
            _prevTok.getLexeme(),
            null,
            _prevTok,
            _prevTok);
        ConstructorInvocation constrInv =
            new ConstructorInvocation();
        constrInv.setClassExpression( classExpr );
        constrInv.setSuperNode(superNode);
        constrInv.setTypeArguments(typeArguments);

        parseArguments (constrInv);
        return constrInv;
    }

    /**
     * Fills the invocation's arguments, collecting comma tokens only when _isLoaded is set.
     */
    private void parseArguments(ConstructorInvocation constrInv)
    {
        List<IToken> commas = null;
        if (_isLoaded)
            commas = new ArrayList<IToken>();
        constrInv.addArguments(Arguments (commas));
        if (_isLoaded && commas.size() > 0)
            constrInv.setCommaLocation(commas);
    }
    private Expression ThisExpression(NameNode name)
      {
        skip( 40 );
        Expression expr = new ThisExpression(name);
        // A qualified this, such as Outer.this, starts at the qualifier.
        IToken first = name == null ? _prevTok : name.getFirstToken();
        setTokenRange( expr, first, _prevTok );

        return expr;
      }

    //
    // SuperExpression:
    //   super SuperSuffix
    //
    // Example:
    //   just super:
    //     super.serialVersionUID;
    //  A super field access.
    //     super.foo() // A super method invocation.
    //     TypeArguments[opt] super.foo()
    private Expression SuperExpression()
      {
        // Parses a super member access or method call from the 41 keyword.
        IToken first = _curTok;
        skip (41);
        NameNode superNode = new NameNode(_prevTok.getLexeme());
        setTokenRange(superNode, _prevTok, _prevTok);

        Expression expr = SuperSuffix (null, superNode);
        setTokenRange(expr, first, _prevTok);

        return expr;
      }

    //
    // SuperSuffix:
    //   [.TypeArgumentsopt Identifier]
    //   . IdentifierOpt Arguments
    //
    Expression SuperSuffix(NameNode className, NameNode superNode)
    {
        // With a qualifier the range starts at its first token, otherwise at the 13 after super.
        IToken first = className == null ? _curTok : className.getFirstToken();
        require(13);
        // Type arguments are allowed only when a call follows; on a field access they are
        // reported.
        List typeArgs = TypeArgumentsOpt();
        NameNode name = SimpleName();
        if (_curTok.getType() == 20)
            {
            MethodInvocation methodInv = new MethodInvocation();
            methodInv.setSuper(superNode);
            methodInv.setClassName( className );
            methodInv.setMethodName(name);
            List commas = null;
            if (_isLoaded)
                commas = new ArrayList<IToken>(2);
            methodInv.setArguments(Arguments(commas));
            if (_isLoaded && commas.size() > 0)
                methodInv.setCommaLocation(commas);
            setTokenRange(methodInv, first, _prevTok);

            return methodInv;
            }
        else
            {
            if (typeArgs != null && !typeArgs.isEmpty())
            typeArgNotAllowed(typeArgs);

            FieldAccess fieldAccess = new FieldAccess();
            fieldAccess.setSuper(superNode);
            fieldAccess.setClassName(className);
            fieldAccess.setFieldName(name);
            setTokenRange(fieldAccess, first, _prevTok);

            return fieldAccess;
	    }
    }

    //
    // PrimarySuffix:
    //   . Name
    //   . MethodCallExpression
    //   . this
    //   []
    //   . new  Creator
    //
    // NOTE: Avoid one stack depth by inlining Name (two only) into
    // MethodCallExpression
    //
    private Expression PrimarySuffix(Expression expr0, boolean allowConstrInv)
      {
        // Applies suffixes left to right, each wrapping the expression so far, and every wrapper's
        // range starts at the base's first token.
        Expression expr = expr0;
        IToken first = expr.getFirstToken();
        while (true)
        {
            if (_curTok.getType() == 13)
            {
                skip();

                // Type arguments after the 13 belong to the method call that must follow.
                List<Type> typeArgs = TypeArgumentsOpt();
                if (_curTok.getType() == 12)
                {

                    NameNode name = SimpleName();
                    if (_curTok.getType() == 20)
                    {
                        MethodInvocation methodInv = new MethodInvocation();
                        methodInv.setClassExpression(expr);
                        methodInv.setMethodName(name);
                        methodInv.setTypeArguments(typeArgs);
                        List commas = null;
                        if (_isLoaded)
                            commas = new ArrayList<IToken>(2);
                        methodInv.setArguments(Arguments(commas));
                        if (_isLoaded && commas.size() > 0)
                            methodInv.setCommaLocation(commas);
                        setTokenRange(methodInv, first, _prevTok);

                        expr = methodInv;
                    }
                    else
                    {
                        if (typeArgs != null && !typeArgs.isEmpty())
                        typeArgNotAllowed(typeArgs);

                        FieldAccess fieldAccess = new FieldAccess();
                        fieldAccess.setClassExpression(expr);
                        fieldAccess.setFieldName(name);
                        setTokenRange(fieldAccess, first, _prevTok);

                        expr = fieldAccess;
                    }
                }
                else if (_curTok.getType() == 58)
                {
                    // Type arguments before 58 are reported; InnerCreator reads its own after the
                    // 58.
                    if (typeArgs != null && !typeArgs.isEmpty())
                        typeArgNotAllowed( typeArgs );
                    expr = InnerCreator(expr);

                    setTokenRange(expr, first, _prevTok);
                }
                else if (_curTok.getType() == 41) {
                    // A qualified super call is valid only as a constructor's first statement,
                    // which Primary(true) signals.
                    if (!allowConstrInv)
                        badToken(_curTok);
                    expr = SuperConstructorInvocation(expr, Collections.EMPTY_LIST);
                }
            }
            else if (_curTok.getType() == 10)
            {
                // An array access; the subscript may be any expression, including an assignment.
                skip();
                ArrayAccess arrayAccess = new ArrayAccess();
                arrayAccess.setArrayExpression(expr);
                arrayAccess.setSubscriptExpression(Expression());
                require(11);

                setTokenRange(arrayAccess, first, _prevTok);

                expr = arrayAccess;
            }
            else return expr;
        }
      }

    //
    // NON-STATIC INNER CLASS CREATION SYNTAX (15.9.3)
    //
    //   Expression
    //      = Expression.new TypeArgumentsopt Identifier TypeArgumentsopt Arguments ClassBody?"
    private Expression InnerCreator(Expression instance)
    {
        // Parses outer.new Inner<T>(args) { body }; the qualifying expression is kept on the
        // creation node.
        ClassInstanceCreationExpression expr = new ClassInstanceCreationExpression();
        IToken first = _curTok;
        skip(58);
    
        expr.setQualifier(instance);
        // Type arguments right after 58 belong to the constructor; those after the name belong to
        // the class.
        List exprTypeArgs = TypeArgumentsOpt();
        expr.setTypeArguments(exprTypeArgs);
        NameNode name = SimpleName();
        
        List typeArgs = TypeArgumentsOpt();
        if (!typeArgs.isEmpty())
        {
            // Class type arguments turn the name into a TypeName, which wildcardsNotAllowed then
            // checks.
            name = new TypeName( name );
            ((TypeName) name).setTypeArguments( typeArgs );
        }
        ClassOrInterfaceType type = new ClassOrInterfaceType(name);
        wildcardsNotAllowed(Collections.singletonList(type));

        expr.setType(type);
    
        List<IToken> commas = null;
        if (_isLoaded)
            commas = new ArrayList<IToken>(2);
        expr.addArguments(Arguments(commas));
        if (_isLoaded && commas.size() > 0)
            expr.setCommaLocation(commas);
    
        // An anonymous body is parsed as class members.
        if (_curTok.getType() == 17)
        {
            skip();
    
            expr.setHasBody(true);
            expr.addBodyDeclarations(ClassBodyDeclarationsOpt());
        
            require(18);
        }
    
        setTokenRange(expr, first, _prevTok);
        return expr;
    }

    //
    // DimExprs:
    //   DimsExpr DimsExpr*
    //
    // DimExpr:
    //   [ Expression ]
    //
    private void DimExprs(ArrayCreationExpression expr)
      {
        // Reads the bracketed size expressions of an array creation; the first is required and the
        // rest continue until a 10 followed directly by 11.
        require (10);
        Expression dimExpr = Expression();
        if (dimExpr != null)
          expr.addDimensionExpressions (dimExpr);
        require (11);

        // stop at empty dimensions, which are parsed by DimsOpt
        while (_curTok.getType() == 10 &&
               peek(1).getType() != 11)
          {
            skip();
            dimExpr = Expression();
            if (dimExpr != null)
              expr.addDimensionExpressions (dimExpr);
            require (11);
          }
      }


    //
    // CreationExpression:
    //   new Creator
    //
    // Creator:
    //   ClassOrInterfaceType Arguments ClassBodyOpt
    //   ClassOrInterfaceType DimsExprs DimsOpt
    //
    private Expression CreationExpression()
      {
          IToken firstTok = _curTok;
        skip(58);
        Type type;
        boolean isArrayCreation = false;

        // Type arguments are read before the type; they are reported when an array is created.
        List typeArgs = TypeArgumentsOpt();

        // a basic type can only be used in an array creation
        if (isBasicType(_curTok.getType()))
        {
        	type = BasicType();
        	// A basic type followed by 20 is reported as a missing 12, then parsed as a class
        	// instance creation.
        	if (_curTok.getType() == 20 )
            {
                syntaxError(type.getFirstToken(), type.getFirstToken(), 12);
            }
        	else
                isArrayCreation = true;
        }
        else
        	type = ClassOrInterfaceType();
        
        Expression result;
        // A basic type or a 10 after the type makes this an array creation.
        if (isArrayCreation ||
            _curTok.getType() == 10 )
        {        	
        	if (typeArgs != null && !typeArgs.isEmpty())
        		typeArgNotAllowed(typeArgs);
        	
            ArrayCreationExpression expr = new ArrayCreationExpression();
            result = expr;
        
            expr.setType(type);
            // Empty brackets mean the sizes come from an initializer, as in new int[]{1, 2}, which
            // must follow.
            if (peek(1).getType() == 11)
            {
                // The extra dimension count comes from the empty bracket pairs.
                expr.setExtraDimensions(DimsOpt().getDims());
                if (_curTok.getType() == 17)
                {
                    expr.setInitializer(ArrayInitializer());
                }
        	    else
        		    syntaxError(getErrorLocation( -1), _curTok, 17);
            }
            else
            {
                DimExprs(expr);
        
                Dims dims = DimsOpt();
                expr.setExtraDimensions(dims == null ? 0 : dims.getDims());
            }
    
        }
        else
        {

            ClassInstanceCreationExpression expr = new ClassInstanceCreationExpression();
            expr.setTypeArguments(typeArgs);
            result = expr;
            // Type node 2 is a class type, used as is and checked for wildcards.
            if (type.getNodeType() == 2)
            {
                expr.setType((ClassOrInterfaceType)type);
                wildcardsNotAllowed(Collections.singletonList(type));
            }
            else
            {
                // A basic type in a constructor call position is replaced by a class type named by
                // its token's text, so the creation node still gets one.
                NameNode nameNode = new NameNode(type.getFirstToken().getLexeme());
                setTokenRange(nameNode, type.getFirstToken(), type.getFirstToken());                    
        
                ClassOrInterfaceType classOrInterfaceType = new ClassOrInterfaceType(nameNode);
                setTokenRange(classOrInterfaceType, nameNode.getFirstToken(), nameNode.getFirstToken());
        
                expr.setType(classOrInterfaceType);
            }
    
            List commas = null;
            if (_isLoaded)
                commas = new ArrayList<IToken>(2);
            expr.addArguments(Arguments (commas));
            if (_isLoaded && commas.size() > 0)
                expr.setCommaLocation(commas);
    
            // A 17 after the arguments starts an anonymous class body.
            if (_curTok.getType() == 17)
            {
              skip();
              expr.setHasBody (true);
              expr.addBodyDeclarations (ClassBodyDeclarationsOpt());
              require (18);
            }
        }

        setTokenRange(result, firstTok, _prevTok);

        return result;
    }
    
    //
    // ClassLiteral:
    //   Type. class
    //
    private Expression ClassLiteral()
      {
        IToken firstTok = _curTok;
        Type type;
        
        // 38 gives type code 0; otherwise a basic type with optional brackets.
        if (_curTok.getType() == 38)
          {
            type = new Type(0);
            setTokenRange(type, _curTok, _curTok);
            skip();
          }
        else
          {
            type = BasicType();
            Dims dims = DimsOpt();
            type = reconcileType(type, dims, false);
          }
        
          // Both 13 and 35 are required; a missing one is reported.
          require(13);
          require(35);

          Expression expr = new ClassLiteral(type);
        setTokenRange(expr, firstTok, _prevTok);
    
        return expr;
      }


    //
    //   Literal:
    //     Integer LiteralExpression
    //     Floating-point LiteralExpression
    //     Boolean LiteralExpression
    //     Character LiteralExpression
    //     String LiteralExpression
    //     Null LiteralExpression
    //
    private Expression Literal()
        {
        Expression expr;
        // Each literal token type maps to its own literal code, and the token's text is stored as
        // the value.
        switch (_curTok.getType())
            {
        case 94:
            expr = new Literal(4, _curTok.getLexeme());
            setTokenRange(expr, _curTok, _curTok);
            skip();
            break;
        case 95:
            expr = new Literal(6, _curTok.getLexeme());
            setTokenRange(expr, _curTok, _curTok);
            skip();
            break;
        case 96:
            expr = new Literal(8, _curTok.getLexeme());
            setTokenRange(expr, _curTok, _curTok);
            skip();
            break;
        case 97:
            expr = new Literal(2, _curTok.getLexeme());
            setTokenRange(expr, _curTok, _curTok);
            skip();
            break;
        case 98:
            expr = new Literal(11, _curTok.getLexeme());
            setTokenRange(expr, _curTok, _curTok);
            skip();
            break;
        case 99:
            expr = new Literal(12, _curTok.getLexeme());
            setTokenRange(expr, _curTok, _curTok);
            skip();
            break;
        default:
            expr = null;
            // PrimaryBase calls this only for 94 to 99, so any other type is a broken
            // precondition.
            assert false;
            break;
            }
        return expr;
        }

    /**
     * Sets a node's first and last tokens, tolerating a null node and repairing ranges that would
     * run backwards.
     */
    private void setTokenRange(JavaNode node, IToken first, IToken last)
      {
        if (node == null) return;

        // A null last token gives a one-token range.
        if (last == null)
          last = first;

        // When a rule consumed nothing, _prevTok lies before first; the range then collapses to
        // first.
        if (last.getStartingOffset() < first.getStartingOffset())
            last = first;
          
        node.setFirstToken(first);
        node.setLastToken(last);
      }


    /**
     * Indexed by token type; each of the 11 modifier types gets its own bit, and every other type
     * stays 0.
     */
    static int []modifier = new int [200];
    static
    {
        modifier[25] = 1;
        modifier[27] = 4;
        modifier[26] = 2;
        modifier[28] = 8;
        modifier[29] = 16;
        modifier[30] = 32;
        modifier[31] = 64;
        modifier[32] = 128;
        modifier[33] = 256;
        modifier[34] = 512;
        modifier[100] = 1024;
    }

    /**
     * Indexed by token type, giving the opcode stored in expression nodes; unlisted types read 0,
     * the same as 19, so only operator tokens may be looked up.
     */
    static int[] operator = new int[200];
    static
    {
        // 0 to 11 are the assignment opcodes recognized by isStatementExpression.
        operator[19] = 0;
        operator[86] = 1;
        operator[87] = 2;
        operator[83] = 3;
        operator[84] = 4;
        operator[91] = 5;
        operator[93] = 6;
        operator[92] = 7;
        operator[85] = 8;
        operator[88] = 9;
        operator[89] = 10;
        operator[90] = 11;

        // 12 to 16 are the logical and bitwise operators used by the binary expression levels.
        operator[81] = 12;
        operator[80] = 13;
        operator[79] = 14;
        operator[78] = 15;
        operator[77] = 16;

        operator[75] = 17;
        operator[76] = 18;

        operator[70] = 19;
        operator[71] = 20;
        operator[72] = 21;
        operator[73] = 22;

        operator[67] = 23;
        operator[68] = 24;
        operator[69] = 25;

        operator[61] = 26;
        operator[62] = 27;
        operator[15] = 28;
        operator[65] = 29;
        operator[66] = 30;

        // 35 and 36 match the opcodes UnaryExpressionNotPlusMinus builds directly.
        operator[64] = 35;
        operator[63] = 36;
    }


    
    /**
     * Reconcile between dimensions of Java node and its type
     */
    Type reconcileType(Type type, Dims dims, boolean separated)
    {
        
        // Without brackets the type is returned unchanged, possibly null.
        if (dims != null)
        {
            // Brackets written after a name are kept apart from the written type in a
            // MergeArrayType.
            if (separated && type != null)
                return new MergeArrayType(type, dims);
            
            Type result;
            // Brackets right after a type add to any existing dimension: int[] followed by [][]
            // gives an ArrayType of int with dimension 3.
            if (type instanceof ArrayType)
            {
                ArrayType arrayType = (ArrayType) type;
                result = new ArrayType(arrayType.getElementType(),
                     arrayType.getDimension() + dims.getDims());
            }
            else
                result = new ArrayType(type, dims.getDims());
            
            // The new node spans from the type's first token, or from the brackets when the type
            // is missing, to the last bracket.
            setTokenRange(result, 
                    type == null ? dims.getFirstToken() : type.getFirstToken(),
                    dims.getLastToken());
            return result; 
          }
        return type;
    }

    /**
     * Captures the parse state at a given point of time.  This is used to enable
     * smart lookahead.  The original algorithm allows for only a fixed look but
     * this algorithm allows for an unbounded look.
     */
    private static final class CheckPoint
    {
    	/**
    	 * The lookahead saved is only the unconsumed part, copied, so later changes to the live
    	 * buffer do not touch it.
    	 */
    	private final IToken _curTok;
    	private final IToken _prevTok;
    	private final IToken[] _lookahead;
        private final ParseContext _context;
        private final boolean _allowDiags;
        private final IToken _lastJavaDocToken;

        /**
         * Set by NameExpression when a tentative parse bails out in a case a non-tentative parse
         * accepts; buildNameExpression reads it to decide on a retry.
         */
        private boolean _hasRecoverableError = false;

    	private CheckPoint(IToken curTok, IToken prevTok, IToken[] lookahead, 
                          int lookaheadBegin, int lookaheadEnd, 
                          ParseContext context, boolean allowDiags, IToken lastJavaDocToken)
    	{
    		_curTok = curTok;
    		_prevTok = prevTok;
            _context = context;
            _allowDiags = allowDiags;
    		// Copies only indexes lookaheadBegin to lookaheadEnd; the restored buffer then starts
    		// at index 0.
    		_lookahead = new IToken[lookaheadEnd - lookaheadBegin];
    		System.arraycopy(lookahead, lookaheadBegin, _lookahead, 0, _lookahead.length);
            _lastJavaDocToken = lastJavaDocToken;
    	}
    }

    /**
     * Saves the parse state.  Note the method also disables diagnostics adding.
     * The behavior of check-point requires diags to be disabled
     *
     * @return the saved check point
     */
    private CheckPoint getCheckPoint()
    {
        // Captures position, lookahead, context, diagnostic setting and pending doc comment, so a
        // speculative parse can be undone completely.
        CheckPoint result =
    		new CheckPoint(_curTok, _prevTok, _lookahead, _lookaheadBegin, _lookaheadEnd,
                    _context, _allowDiags, _lastJavaDocToken);
        
        _checkPoints.add(result);
        // Diagnostics stay off until restoreCheckPoint or buildNameExpression puts the saved
        // setting back.
        _allowDiags = false;
        return result;
    }

    /**
     * Returns the last check point saved or null is there was no check point
     * saved.
     *
     * @return null if null encountered, last check point otherwise
     */
    private CheckPoint getLastCheckPoint()
    {
        // An empty stack gives null; NameExpression checks for this before flagging.
        if (_checkPoints.size() == 0)
            return null;
        return _checkPoints.get(_checkPoints.size() - 1);
    }

    /**
     * Returns the last check point and removes it.  The diag are not restored,
     * only the position.
     *
     * @return non-null check point
     */
    private CheckPoint removeLastCheckPoint()
    {
        CheckPoint checkPoint = getLastCheckPoint();
        assert checkPoint != null : "attempting to pop last checkpoint but none was found.";
        
        // Pops without restoring anything, so the parser stays where the speculative parse left
        // it.
        _checkPoints.remove(_checkPoints.size() - 1);
        return checkPoint;
    }
    /**
     * Restores the state of the parser, to say the position, into the last check
     * point that was saved.
     *
     */
    private void restoreCheckPoint()
    {
    	CheckPoint checkPoint = getLastCheckPoint();
        assert checkPoint != null : "attempt to restore check point but no check point was found.";

        _curTok = checkPoint._curTok;
        _prevTok = checkPoint._prevTok;
    	// The saved copy becomes the live buffer, read from index 0.
    	_lookahead = checkPoint._lookahead;
        _lookaheadBegin = 0;
    	_lookaheadEnd = checkPoint._lookahead.length;
        _context = checkPoint._context;
        _allowDiags = checkPoint._allowDiags;
        _lastJavaDocToken = checkPoint._lastJavaDocToken;
    	// The iterator is reopened right after the furthest token already held, so tokens after
    	// the saved lookahead are read again from the stream.
    	if (checkPoint._curTok != _eof)
    	{
    		// Example: with two saved lookahead tokens the stream restarts after the second; with
    		// none it restarts after the saved current token.
    		int start = _lookahead.length == 0 ? _curTok.getEndingOffset() : _lookahead[_lookahead.length - 1].getEndingOffset();
    		_tokens = _tokenStream.getIterator(start, false);
    	}
    }

    /**
     * Simulates a check point by setting the current token to the parser type.
     * The previous token must be set to the actual previous token.
     *
     * @param token token to set the current token to
     * @param prevToken the actual previous token
     */
    private void simulateCheckPoint(IToken token, IToken prevToken)
    {
        // Rewinds to a given token without a saved checkpoint: the iterator restarts after it, the
        // lookahead is emptied and the context set to CLASS; nothing happens when the token is
        // _eof.
        if (token == _eof)
            return;

        _tokens = _tokenStream.getIterator(token.getEndingOffset(), false);
        _curTok = token;
        _prevTok = prevToken;
        _lookaheadBegin = 0;
        _lookaheadEnd = 0;
        _context = ParseContext.CLASS;
    }
    
    /**
     * Remembers the latest Java Doc token; a previously remembered one that was
     * never used is reported.
     *
     * @param javaDocToken
     */
    private void updateLastJavaDocComment(IToken javaDocToken)
    {
        // Replaces the pending doc comment, reporting the old one as unused first when it was
        // never claimed.
        assert javaDocToken == null || javaDocToken != _lastJavaDocToken;
        
        // Add diagnostic only when building the Java doc.
        if (_lastJavaDocToken != null && _buildJavaDoc && 
                _lastJavaDocToken.getSize() > 5 &&  // 5 = /***/
                _lastJavaDocToken.getLexeme().charAt( 3 ) != '*')
        {
            _ast.addDiagnostic(_lastJavaDocToken, "java.syntax.unused-javadoc", new Object[]{}, Diagnostic.Severity.INFO);
        }
        
        _lastJavaDocToken = javaDocToken;
    }

    private void badToken(IToken token)
    {
        // Silent during speculative parsing.
        if (!_allowDiags)
            return;

        String lexeme;
        // The message shows the token's text for 12 and for a type 1 token that has text,
        // otherwise the lexer's name for the type.
        if (token.getType() == 12)
            lexeme = token.getLexeme(); 
        else if (token.getType() == 1 && token.getLexeme() != null)
            lexeme = token.getLexeme();
        else
            lexeme = JavaLexer.toName(token.getType());
        syntaxError(token, "java.syntax", new Object[]{lexeme});
    }
    
    private String getCurrentLexeme()
    {
        // _eof has no useful lexeme, so a fixed placeholder is shown for it.
        return _curTok == _eof ? "<end of file>" : _curTok.getLexeme(); 
    }
    private String getNextLexeme()
    {
        IToken token = peek(1);
        return token == _eof ? "<end of file>" : token.getLexeme();
    }
    private void syntaxError(IToken errorToken, String code)
    {
       syntaxError(errorToken, code, new Object[0]);
    }
    private void syntaxError(IToken errorToken, String code, String arg)
    {
       syntaxError(errorToken, code, new Object[]{arg});
    }
    /**
     * A second diagnostic at the same token as the previous one is dropped, which keeps one
     * mistake from producing a cascade at one spot.
     */
    private void syntaxError(IToken errorToken, String code, Object[] args)
    {
        // prevent duplicate diagnostics
        if (_preMismatch != errorToken)
        {
            _ast.addDiagnostic(errorToken, code, args);
            _preMismatch = errorToken;
        }
    }
    
    /**
     * Builds a missing-token message: the expected type's name, then what was found, which is the
     * current token's text when the error token is 12 and the type's name otherwise.
     */
    private void syntaxError(IToken location, IToken errorToken, int expectedTokenType)
    {
        String msg = "java.syntax.missing-token";
        String[] args = new String[2];
        args[0] = JavaLexer.toName(expectedTokenType);
        args[1] = errorToken.getType() == 12 ? getCurrentLexeme() : JavaLexer.toName(errorToken.getType());
        
        syntaxError(location, msg, args); 
    }
    
    /**
     * Reports only the first type parameter, standing for the whole list.
     */
    private void typeParamNotAllowed(List typeParams)
    {
        syntaxError((IAstNode) typeParams.get(0), "java.syntax.type-parameter.not-allowed");
    }
    private void typeArgNotAllowed(List typeArgs)
    {
        syntaxError((IAstNode) typeArgs.get(0), "java.syntax.type-argument.not-allowed");
    }
    
     /**
      * Diagnostics on nodes bypass the _preMismatch check and are always added.
      */
     private void syntaxError (IAstNode errorLocation, String msgCode)
     {   
         _ast.addDiagnostic(errorLocation, msgCode, new Object[]{});
     }
     
     /**
      * Picks where a missing token is reported: the previous token at the end of input, or for a
      * missing 14 when the previous token is not a 14, neither token was just reported, and the
      * previous token ends on an earlier line than the current one starts; otherwise the current
      * token.
      */
     private IToken getErrorLocation(int expectedTokenType)
     {
         if (_prevTok != null)
         {
             // Example: for int x = 1 followed by int y on the next line, the missing 14 is
             // reported at the 1, not at the second int.
             if (_curTok.getType() == 0 ||
                // a missing ';' is reported at the end of the previous line
                (expectedTokenType == 14 
                && _prevTok.getType() != expectedTokenType
                && _preMismatch != _curTok
                && _preMismatch != _prevTok
                && _lineInfo.getLine(_prevTok.getEndingOffset()) !=
                   _lineInfo.getLine(_curTok.getStartingOffset())))
             {
                 return _prevTok;
             } 
         }
         return _curTok;
     }
     
     /**
      * Decides if a token can be accepted as an identifier: either it is one, or
      * it is a keyword followed by a token that may follow an identifier.
      */
     private boolean acceptAsIdentifier(IToken tk, IToken nextTok, boolean reportError)
     {
         // pattern matching to catch cases
         if (tk.getType() == 12)
             return true;
         
         boolean accept = false;
         if ( JavaLexer.isKeyword( tk ) )
         {
            switch ( nextTok.getType() )
            {
                case 13:
                case 14:
                case 15:
                case 16:
                case 19:
                case 22:
                case 59:
                case 60:
                case 61:
                case 62:
                case 65:
                case 66:
                case 70:
                case 71:
                case 72:
                case 73:
                case 75:
                case 76:
                case 77:
                case 78:
                case 79:
                case 80:
                case 81:
                case 83:
                case 84:
                case 85:
                case 86:
                case 87:
                case 88:
                case 89:
                case 90:
                case 91:
                case 92:
                case 93:
                    accept = true;
                 	break;
                default:
                	break;
            }
        }
    
        // Callers that are only probing pass false, so lookahead does not report the conflict.
        if  (accept && reportError)
        {
            String msg = "java.syntax.identifier-keyword-conflict";
            syntaxError(tk, msg, JavaLexer.toName(tk.getType()));
        }

        return accept;
     }
  }
