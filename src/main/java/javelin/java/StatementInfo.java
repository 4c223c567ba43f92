/*
 * Tracks, for one statement, whether it can be reached and which registered local variables are
 * definitely assigned or definitely unassigned. Variables are registered with add, and each one's
 * list position is also its bit index in the DefAssign vectors, so shrink trims both from the end
 * together. DefAssign stores the bits in 64-bit words chained through _next, and its and/or
 * operations combine vectors from different paths. merge joins two paths, while copy gives a
 * branch its own vectors before it changes them.
 */
package javelin.java;

import com.bea.compiler.IAstNode;

import java.util.ArrayList;
import java.util.List;

/**
 * An instance of this class represents definite assignment information and
 * reachability information about a particular statement.
 * <p>
 * Some situations for definite assignment and reachability (loops, try/catch,
 * break/continue, etc.) can produce conditional situations - assignments
 * or reachability information that are TRUE if an expression condition is TRUE
 * and FALSE if that expression condition is FALSE. An example of such an
 * expression is:
 * <pre>
 * if (expr)
 *    <em>true-part</em>
 * else
 *    <em>false-part</em>
 * </pre>
 * In this case, the assignments in <em>true-part</em> should assume the same
 * variables assigned before this statement AND any assigned assuming that
 * expression <em>expr</em> is evaluated to TRUE. Conversely, the assignments
 * in <em>false-part</em> should assume the same variables assigned before this
 * statement AND any assigned assuming that expression <em>expr</em>
 * is evaluated to FALSE. The StatementInfo class
 * contains both DefAssign information for such expressions - one set of
 * information is for <em>expr</em> evaluating to TRUE and a separate set of
 * information is for <em>expr</em> evaluating to FALSE.
 */
final class StatementInfo {

  /**
   * Bit i of this vector belongs to the variable at position i in _variables.
   */
  private DefAssign _defAssign = new DefAssign();
  /**
   * Unlike _defAssign these two may be set to null through their setters, which the copy
   * constructor allows for.
   */
  private DefAssign _daFalse = new DefAssign();
  private DefAssign _daTrue = new DefAssign();
  /**
   * Created on the first add; null means no variable has been registered yet.
   */
  private List _variables;
  private boolean _reachable = true;
  /**
   * Reset to true whenever the statement becomes reachable again, so a later unreachable state can
   * be reported again.
   */
  private boolean _unreachableDiagnosticNeeded = true;

  public boolean isReachable() {
    return _reachable;
  }

  public void setReachable(boolean reachable) {
    _reachable = reachable;
    if (reachable) {
      _unreachableDiagnosticNeeded = true;
    }
  }
  public boolean getUnreachableDiagnosticNeeded() {
    return _unreachableDiagnosticNeeded;
  }

  public void setUnreachableDiagnosticNeeded(boolean value) {
    _unreachableDiagnosticNeeded = value;
  }

  public boolean needsUnreachableDiagnostic() {
    return !isReachable() && getUnreachableDiagnosticNeeded();
  }

  /**
   * Drops the most recently registered variables until size remain; DefAssign.shrink asserts that
   * size is not larger than the current count.
   */
  public void shrink(int size) {
    _defAssign.shrink(size);
    while (_variables != null && _variables.size() > size) {
      _variables.remove(_variables.size() - 1);
    }
  }

  /**
   * Registers a variable at the next index, which DefAssign.add marks definitely unassigned and
   * not assigned. Adding the same node twice gives it two indexes, and lookups find only the
   * first.
   */
  public void add(IAstNode variable) {
    if (_variables == null) {
      _variables = new ArrayList();
    }
    _variables.add(variable);
    _defAssign.add();
  }

  public IAstNode getVariable(int index) {
    return (IAstNode) _variables.get(index);
  }

  /**
   * Finds the variable by reference identity, not equals, and reads the bit at that index; an
   * unregistered node raises IllegalStateException.
   */
  public boolean isAssigned(IAstNode variable) {
    int len = _variables.size();
    for (int i = 0; i < len; ++i) {
      if (_variables.get(i) == variable) {
        return _defAssign.isAssigned(i);
      }
    }
    throw new IllegalStateException("variable " + variable + " not register with the DA vector " +
                                    this);
  }

  public boolean isUnassigned(IAstNode variable) {
    int len = _variables.size();
    for (int i = 0; i < len; ++i) {
      if (_variables.get(i) == variable) {
        return _defAssign.isUnassigned(i);
      }
    }
    throw new IllegalStateException("variable " + variable + " not registered with the DA vector " +
                                    this);
  }

  /**
   * Sets the assigned bit and clears the unassigned bit, finding the variable by identity as
   * isAssigned does.
   */
  public void assign(IAstNode variable) {
    int len = _variables.size();
    for (int i = 0; i < len; ++i) {
      if (_variables.get(i) == variable) {
        _defAssign.assign(i);
        return;
      }
    }
    throw new IllegalStateException("variable " + variable + " not registered with the DA vector " +
                                    this);
  }

  public int getSize() {
    return _defAssign.getSize();
  }


  /**
   * Writes one line per variable; if assertions are off, a variable flagged both assigned and
   * unassigned gets only the newline.
   */
  public StringBuilder toString(StringBuilder buf) {
    buf.append("Statement is " + (_reachable ? "" : "not ") + "reachable.");
    int len = (_variables == null ? 0 : _variables.size());
    for (int i = 0; i < len; ++i) {
      IAstNode variable = (IAstNode) _variables.get(i);
      buf.append(variable.toString());
      boolean assigned = _defAssign.isAssigned(i);
      boolean unassigned = _defAssign.isUnassigned(i);
      if (!assigned && !unassigned) {
        buf.append(" neither definitely assigned nor definitely unassigned");
      }
      else if (assigned && !unassigned) {
        buf.append(" definitely assigned");
      }
      else if (!assigned && unassigned) {
        buf.append(" definitely unassigned");
      }
      else {
        assert false : "inconsistent state: variable " + variable + " is both assigned AND unassigned";
      }
      buf.append('\n');
    }
    return buf;
  }

  public String toString() {
    return (toString(new StringBuilder())).toString();
  }

  public Object clone() {
    return copy();
  }

  /**
   * The given vector is stored, not copied, so later changes through either reference are shared.
   */
  public StatementInfo copy(DefAssign defAssign) {
    StatementInfo result = new StatementInfo(this);
    result.setDefiniteAssignment(defAssign);
    return result;
  }

  public StatementInfo copy() {
    StatementInfo result = new StatementInfo(this);
    return result;
  }

  /**
   * Pads the given vector until it covers every registered variable; with three variables and a
   * vector of size 1, two add calls make indexes 1 and 2 definitely unassigned.
   */
  void setDefiniteAssignment(DefAssign defAssign) {
    int size = (_variables == null ? 0 : _variables.size());
    while (size > defAssign._size) {
      defAssign.add();
    }
    _defAssign = defAssign;
  }

  DefAssign getDefiniteAssignment() {
    return _defAssign;
  }

  public DefAssign getDaTrue() {
    return _daTrue;
  }

  public void setDaTrue(DefAssign daTrue) {
    _daTrue = daTrue;
  }

  public DefAssign getDaFalse() {
    return _daFalse;
  }

  public void setDaFalse(DefAssign daFalse) {
    _daFalse = daFalse;
  }

  /**
   * Joins two paths: a variable keeps a definite state only if both paths agree, the result is
   * reachable if either path is, and the diagnostic flag stays set only if both need it.
   */
  public void merge(StatementInfo other) {
    _defAssign.and(other._defAssign);
    _reachable = _reachable || other._reachable;
    _unreachableDiagnosticNeeded =
        _unreachableDiagnosticNeeded && other._unreachableDiagnosticNeeded;
  }

  /**
   * Deep-copies the vectors and builds a new list holding the same node references, so the copy
   * can register or assign variables without changing this one.
   */
  private StatementInfo(StatementInfo other) {
    _defAssign = other._defAssign.copy();
    _daTrue = (other._daTrue == null ? null : other._daTrue.copy());
    _daFalse = (other._daFalse == null ? null : other._daFalse.copy());
    _variables = (other._variables == null ? null : new ArrayList(other._variables));
    _reachable = other._reachable;
    _unreachableDiagnosticNeeded = other._unreachableDiagnosticNeeded;
  }

  public StatementInfo() {
  }

  /**
   * Two parallel bit sets for _size variables; indexes 0 to 63 live in this node and later ones in
   * _next, offset by 64, whose _size counts only its own part. Bits past _size may keep stale
   * values after shrink or fill.
   */
  static final class DefAssign {
    private int _size;
    private long _assigned;
    private long _unassigned;
    private DefAssign _next;

    private DefAssign() {
    }

    private DefAssign(DefAssign other) {
      _size = other._size;
      _assigned = other._assigned;
      _unassigned = other._unassigned;
      if (other._next != null) {
        _next = other._next.copy();
      }
    }

    DefAssign copy() {
      return new DefAssign(this);
    }

    public Object clone() {
      return copy();
    }

    public boolean equals(Object o) {
      try {
        DefAssign other = (DefAssign) o;
        return equals(other);
      }
      catch (ClassCastException e) {
        return false;
      }
    }

    /**
     * Compares only the first _size bits: with _size 3 the mask is 0b111, so higher bits are
     * ignored; past 64 the words must match fully and the rest is compared in _next.
     */
    boolean equals(DefAssign d) {
      if (_size != d._size) {
        return false;
      }
      else if (_size < 64) {
        // clear out the bits we don't care about for the comparison
        long mask = (1L << _size) - 1L;

        // note: cannot just compare (a == b) b/c we may encounter non-zero values for non-specified bits
        return (_assigned & mask) == (d._assigned & mask) &&
               (_unassigned & mask) == (d._unassigned & mask);
      }
      else if (_size == 64) {
        return _assigned == d._assigned && _unassigned == d._unassigned;
      }
      else {
        return _assigned == d._assigned && _unassigned == d._unassigned && _next.equals(d._next);
      }
    }

    boolean isAssigned(int index) {
      assert (0 <= index) && (index < _size) : "invalid variable";
      if (index < 64) {
        return (_assigned & (1L << index)) != 0L;
      }
      else {
        return _next.isAssigned(index - 64);
      }
    }

    boolean isUnassigned(int index) {
      assert (0 <= index) && (index < _size) : "invalid variable";
      if (index < 64) {
        return (_unassigned & (1L << index)) != 0L;
      }
      else {
        return _next.isUnassigned(index - 64);
      }
    }

    /**
     * Passes index minus 64 to _next even when the bit was set here; a negative offset fails the
     * range check, so only the owning node changes. Index 70 sets bit 6 of _next.
     */
    private void assign(int index) {
      if (0 <= index && index < 64) {
        _assigned |= (1L << index);
        _unassigned &= ~(1L << index);
      }
      if (_next != null) {
        _next.assign(index - 64);
      }
    }

    /**
     * Intersects both bit sets with d after cutting this vector to d's size if d is shorter; a
     * null d changes nothing. The andas, andun, or, oras and orun variants handle null and size
     * the same way.
     */
    DefAssign and(DefAssign d) {
      if (d == null) {
        return this;
      }
      if (d._size < _size) {
        shrink(d._size);
      }
      _assigned &= d._assigned;
      _unassigned &= d._unassigned;
      if (_next != null) {
        _next.and(d._next);
      }
      return this;
    }

    void andas(DefAssign d) {
      if (d == null) {
        return;
      }
      if (d._size < _size) {
        shrink(d._size);
      }
      _assigned &= d._assigned;
      if (_next != null) {
        _next.andas(d._next);
      }
    }

    DefAssign andun(DefAssign d) {
      if (d == null) {
        return this;
      }
      if (d._size < _size) {
        shrink(d._size);
      }
      _unassigned &= d._unassigned;
      if (_next != null) {
        _next.andun(d._next);
      }
      return this;
    }

    void or(DefAssign d) {
      if (d == null) {
        return;
      }
      if (d._size < _size) {
        shrink(d._size);
      }
      _assigned |= d._assigned;
      _unassigned |= d._unassigned;
      if (_next != null) {
        _next.or(d._next);
      }
    }

    void oras(DefAssign d) {
      if (d == null) {
        return;
      }
      if (d._size < _size) {
        shrink(d._size);
      }
      _assigned |= d._assigned;
      if (_next != null) {
        _next.oras(d._next);
      }
    }

    void orun(DefAssign d) {
      if (d == null) {
        return;
      }
      if (d._size < _size) {
        shrink(d._size);
      }
      _unassigned |= d._unassigned;
      if (_next != null) {
        _next.orun(d._next);
      }
    }

    /**
     * Sets every bit of both words in every node to val, including bits past _size, so fill(true)
     * makes each variable read as both assigned and unassigned.
     */
    DefAssign fill(boolean val) {
      long nval = (val ? -1L : 0L);
      _unassigned = _assigned = nval;
      if (_next != null) {
        _next.fill(val);
      }
      return this;
    }

    int getSize() {
      return _size;
    }

    /**
     * The new index starts unassigned and not assigned. Going from 64 to 65 variables creates
     * _next with one bit, bit 0 set in _unassigned; later additions grow _next.
     */
    void add() {
      _size++;
      if (_size <= 64) {
        _assigned &= ~(1L << (_size - 1));
        _unassigned |= (1L << (_size - 1));
      }
      else if (_size == 65) {
        _next = new DefAssign();
        _next._size = 1;
        _next._assigned = 0;
        _next._unassigned = 1L;
      }
      else {
        _next.add();
      }
    }

    /**
     * Lowers _size without clearing higher bits; at 64 or fewer the chain is dropped, otherwise
     * _next is cut to newSize minus 64.
     */
    private void shrink(int newSize) {
      assert newSize <= _size : "larger size not supported";
      _size = newSize;
      if (_size <= 64) {
        _next = null;
      }
      else {
        _next.shrink(newSize - 64);
      }
    }
  }

}
