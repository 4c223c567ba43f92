/*
 * Represents one group of case labels followed by its statements inside a switch. Labels are kept
 * compactly as null, one SwitchLabel or a List, and getLabels, addLabel and getChildren each
 * decode that encoding. Statements are kept as a list created on first use.
 */
package javelin.java.ast;

import com.bea.compiler.IAstNode;
import com.bea.languages.java.ast.ISwitchBlockStatementGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SwitchBlockStatementGroup extends JavaNode implements ISwitchBlockStatementGroup
{
    /**
     * Reverses both given lists in place and keeps them, so [L2, L1] becomes [L1, L2], and later
     * addLabel or addStatement calls append to those same lists. labels must not be null; a null
     * or empty statement list is replaced by a single EmptyStatement.
     */
    SwitchBlockStatementGroup ( List<SwitchLabel> labels, List<Statement> stmts )
    {
        Collections.reverse(labels);// Switch the order
        _labels = labels;

        // A group without statements gets a single empty statement
        if (stmts == null || stmts.isEmpty())
        {
            _stmts = new ArrayList<Statement>(1);
            _stmts.add(new EmptyStatement());
        }
        else
        {
            Collections.reverse(stmts);
            _stmts = stmts;
        }
    }


    public SwitchBlockStatementGroup ( )
    {
    }


    public int getNodeType ( )
    {
        return 28;
    }


    /**
     * A single label is returned in a new modifiable one-element list; a stored list is returned
     * as a read-only view.
     */
    public List<SwitchLabel> getLabels ( )
    {
        if (_labels == null)
            return Collections.emptyList();

        if (_labels instanceof SwitchLabel)
        {
            List<SwitchLabel> result = new ArrayList<SwitchLabel>(1);
            result.add((SwitchLabel)_labels);
            return result;
        }

        return Collections.unmodifiableList((List<SwitchLabel>)_labels);
    }


    /**
     * Grows the encoding: the first label is stored bare, the second promotes it to a list holding
     * both, and later ones are appended.
     */
    void addLabel ( SwitchLabel label )
    {
        assert !_readOnly : new UnsupportedOperationException("read-only object");

        if (_labels == null)
        {
            _labels = label;
        }
        else if (_labels instanceof SwitchLabel)
        {
            List labelList = new ArrayList(4);
            labelList.add(_labels);
            labelList.add(label);
            _labels = labelList;
        }
        else
        {
            ((List)_labels).add(label);
        }
    }


    public List<Statement> getStatements ( )
    {
        if (_stmts == null)
            return Collections.emptyList();

        return Collections.unmodifiableList(_stmts);
    }


    void addStatement ( Statement stmt )
    {
        assert !_readOnly : new UnsupportedOperationException("read-only object");

        if (_stmts == null)
            _stmts = new ArrayList<Statement>(4);

        _stmts.add(stmt);
    }


    /**
     * Children are all labels in order, followed by all statements.
     */
    public List<IAstNode> getChildren ( )
    {
        List<IAstNode> kids = new ArrayList<IAstNode>();

        if (_labels != null)
        {
            if (_labels instanceof List) kids.addAll((List)_labels);
            else                         kids.add((IAstNode)_labels);
        }

        if (_stmts != null)
            kids.addAll(_stmts);

        return kids;
    }


    private Object          _labels;
    private List<Statement> _stmts;
}
