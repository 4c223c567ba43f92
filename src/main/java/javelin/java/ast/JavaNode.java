/*
 * Base class for the Java AST nodes: it records each node's first and last tokens, maps node-type
 * codes to names for debugging, and renders nodes as text. print writes one line per node to
 * standard error and recurses through getChildren, indenting each level four spaces deeper than
 * its parent. toString formats the node through a JavaAstPrinter, and print appends that text only
 * for node types 0, 4 and 111. Because print casts every child, each node that getChildren returns
 * must itself be a JavaNode.
 */
package javelin.java.ast;

import com.bea.compiler.AstNode;
import com.bea.compiler.IToken;
import com.bea.languages.java.ast.IJavaAstNode;

import java.util.Iterator;

import javelin.java.JavaAstPrinter;

public abstract class JavaNode
  extends AstNode
  implements IJavaAstNode
{

  /**
   * Stores into the inherited _first field; being package-private, only code in this package sets
   * a node's token bounds.
   */
  void setFirstToken( IToken token )
  {
    _first = token;
  }

  void setLastToken( IToken token )
  {
    _last = token;
  }

  /**
   * Codes with no case here, such as 9, 22, 43, 54, 106 and 111, fall to the default and give
   * "<UNKNOWN NODE TYPE>"; for example 100, the code a JavaDocComment returns, maps to "COMMENT".
   */
  public static String debug_nodeToConstant( int nodeType )
  {
    switch( nodeType )
    {
      case 0:
        return "LITERAL";
      case 1:
        return "TYPE";
      case 2:
        return "CLASSORINTERFACETYPE";
      case 3:
        return "ARRAYTYPE";
      case 4:
        return "NAME";
      case 5:
        return "COMPILATIONUNIT";
      case 6:
        return "IMPORTDECLARATION";
      case 7:
        return "MODIFIERS";
      case 8:
        return "CLASSDECLARATION";
      case 10:
        return "FIELDDECLARATION";
      case 11:
        return "METHODDECLARATION";
      case 12:
        return "FORMALPARAMETER";
      case 13:
        return "INITIALIZERBLOCK";
      case 14:
        return "CONSTRUCTORDECLARATION";
      case 15:
        return "CONSTRUCTORINVOCATION";
      case 16:
        return "ARRAYINITIALIZER";
      case 17:
        return "VARIABLEINITIALIZER";
      case 18:
        return "BLOCK";
      case 19:
        return "CLASSDECLARATIONSTATEMENT";
      case 20:
        return "LOCALVARIABLEDECLARATIONSTATEMENT";
      case 21:
        return "LOCALVARIABLEDECLARATION";
      case 23:
        return "EMPTYSTATEMENT";
      case 24:
        return "LABELEDSTATEMENT";
      case 25:
        return "STATEMENTEXPRESSION";
      case 26:
        return "IFTHENELSESTATEMENT";
      case 27:
        return "SWITCHSTATEMENT";
      case 28:
        return "SWITCHBLOCKSTATEMENTGROUP";
      case 29:
        return "SWITCHLABEL";
      case 30:
        return "WHILESTATEMENT";
      case 31:
        return "DOSTATEMENT";
      case 32:
        return "FORSTATEMENT";
      case 33:
        return "IDENTIFIEROPT";
      case 34:
        return "BREAKSTATEMENT";
      case 35:
        return "CONTINUESTATEMENT";
      case 36:
        return "RETURNSTATEMENT";
      case 37:
        return "THROWSTATEMENT";
      case 38:
        return "SYNCHRONIZEDSTATEMENT";
      case 39:
        return "TRYSTATEMENT";
      case 40:
        return "CATCH";
      case 41:
        return "FINALLY";
      case 42:
        return "ASSERTSTATEMENT";
      case 44:
        return "CLASSLITERAL";
      case 45:
        return "THISEXPRESSION";
      case 46:
        return "CLASSINSTANCECREATIONEXPRESSION";
      case 47:
        return "ARRAYCREATIONEXPRESSION";
      case 48:
        return "DIMS";
      case 49:
        return "FIELDACCESS";
      case 50:
        return "METHODINVOCATION";
      case 51:
        return "ARRAYACCESS";
      case 52:
        return "CASTEXPRESSION";
      case 53:
        return "ASSIGNMENTOPERATOR";
      case 55:
        return "UNARYEXPRESSION";
      case 56:
        return "BINARYEXPRESSION";
      case 57:
        return "TERNARYEXPRESSION";
      case 58:
        return "NAMEEXPRESSION";
      case 59:
        return "TYPEEXPRESSION";
      case 60:
        return "OPERATOR";
      case 100:
        return "COMMENT";
      case 101:
        return "MERGEARRAYTYPE";
      default:
        return "<UNKNOWN NODE TYPE>";
    }
  }

  public void print( String indent )
  {
    // No newline yet: the switch below decides whether the line ends with the node's formatted
    // text or with nothing.
    System.err.print( indent + getClass().getName() + "(" + getStartingOffset() + ", " + getEndingOffset() + ") " );
    // Codes 0 and 4 (LITERAL and NAME in debug_nodeToConstant) and 111 also print toString output;
    // every other node prints only its class and offset range.
    switch( getNodeType() )
    {
      case 0:
      case 4:
      case 111:
        System.err.println( toString() );
        break;
      default:
        System.err.println();
        break;
    }
    final String newIndent = indent + "    ";
    // The cast below throws ClassCastException on any child that is not a JavaNode; recursion
    // depth equals the subtree's depth.
    for( Iterator it = getChildren().iterator(); it.hasNext(); )
    {
      JavaNode subnode = (JavaNode)it.next();
      subnode.print( newIndent );
    }
  }

  @Override
  public String toString()
  {
    // A new printer on each call, so no output from an earlier call is carried into this one.
    JavaAstPrinter formatter = new JavaAstPrinter();
    formatter.formatNode( this );
    return formatter.getOutput();
  }

}
