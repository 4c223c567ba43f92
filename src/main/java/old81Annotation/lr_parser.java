package old81Annotation;

/**
 * Table-driven LALR(1) driver for the parsers of this package (AnnotationParser).
 * A subclass supplies the three parse tables, the start state and production, the
 * numbers of the EOF and error symbols, and the action code (do_action).
 *
 * Tables, as written by the CUP generator and decoded by unpackFromStrings:
 * <ul>
 * <li>production table: one row {lhs non-terminal, right-hand side length} per production;</li>
 * <li>action table: one row per state of pairs {terminal, action}, closed by {-1, default action};
 *     an action k &gt; 0 shifts to state k-1, k &lt; 0 reduces by production -k-1, 0 is an error;</li>
 * <li>reduce table: one row per state of pairs {non-terminal, goto state}, closed by {-1, -1}.</li>
 * </ul>
 *
 * The parse stack is a java.util.Stack of Symbols whose parse_state is the state entered
 * on pushing them; do_action reads the right-hand side of a production at stack.get(top-k),
 * top being the index of the top element.
 *
 * Syntax errors are reported on System.err. Recovery: the stack is popped down to a state
 * that shifts the error symbol, the error symbol is shifted, and input is skipped until a
 * token that state can take. If no state takes error, or the input ends while skipping,
 * parse() throws.
 */
public abstract class lr_parser {

  /** Set by done_parsing(), from the action of the start production. */
  private boolean _done_parsing;

  /** The scanner supplying the tokens. */
  private Scanner _scanner;

  public lr_parser() {
  }

  public lr_parser(Scanner s) {
    setScanner(s);
  }

  public void setScanner(Scanner s) {
    _scanner = s;
  }

  public Scanner getScanner() {
    return _scanner;
  }

  public abstract short[][] production_table();

  public abstract short[][] action_table();

  public abstract short[][] reduce_table();

  /** Creates the object holding the action code; called at the start of each parse. */
  protected abstract void init_actions() throws java.lang.Exception;

  /** Runs the action of production act_num and returns the Symbol of its left-hand side. */
  public abstract Symbol do_action(int act_num, java.util.Stack stack, int top)
      throws java.lang.Exception;

  public abstract int start_state();

  public abstract int start_production();

  public abstract int EOF_sym();

  public abstract int error_sym();

  /** Ends the parse after the current reduction. */
  public void done_parsing() {
    _done_parsing = true;
  }

  /**
   * Parses the input of the scanner.
   *
   * @return the Symbol built by the action of the start production
   * @throws java.lang.Exception if the scanner or an action fails, or a syntax error
   *         cannot be recovered from
   */
  public Symbol parse() throws java.lang.Exception {
    short[][] productions = production_table();
    short[][] actions = action_table();
    short[][] gotos = reduce_table();
    init_actions();

    java.util.Stack stack = new java.util.Stack();
    stack.push(new Symbol(0, start_state()));
    Symbol lhs = null;
    Symbol token = _scanner.next_token();
    // whether a token was shifted since the last error, so that an error right after a
    // recovery skips input rather than recovering on the same token forever
    boolean shifted = true;

    _done_parsing = false;
    while (!_done_parsing) {
      int act = lookup(actions[state(stack)], token.sym);
      if (act > 0) {
        token.parse_state = act - 1;
        stack.push(token);
        shifted = true;
        token = _scanner.next_token();
      } else if (act < 0) {
        int prod = -act - 1;
        lhs = do_action(prod, stack, stack.size() - 1);
        for (int i = productions[prod][1]; i > 0; i--)
          stack.pop();
        lhs.parse_state = lookup(gotos[state(stack)], productions[prod][0]);
        stack.push(lhs);
      } else {
        System.err.println("Syntax error at " + describe(token));
        if (!shifted) {
          if (token.sym == EOF_sym())
            throw new Exception("Can't recover from previous error(s)");
          token = _scanner.next_token();
        }
        token = recover(stack, actions, token);
        shifted = false;
      }
    }
    return lhs;
  }

  /**
   * Pops the stack to a state shifting error, shifts error and skips input up to a token
   * that the new state takes; returns that token.
   */
  private Symbol recover(java.util.Stack stack, short[][] actions, Symbol token)
      throws java.lang.Exception {
    int act;
    while ((act = lookup(actions[state(stack)], error_sym())) <= 0) {
      if (stack.size() <= 1)
        throw new Exception("Can't recover from previous error(s)");
      stack.pop();
    }
    stack.push(new Symbol(error_sym(), act - 1));
    while (lookup(actions[state(stack)], token.sym) == 0) {
      if (token.sym == EOF_sym())
        throw new Exception("Can't recover from previous error(s)");
      token = _scanner.next_token();
    }
    return token;
  }

  private static int state(java.util.Stack stack) {
    return ((Symbol) stack.peek()).parse_state;
  }

  /** Finds key in a row of {key, value} pairs closed by {-1, default}. */
  private static int lookup(short[] row, int key) {
    for (int i = 0; i < row.length; i += 2) {
      if (row[i] == key || row[i] == -1)
        return row[i + 1];
    }
    return 0;
  }

  private static String describe(Symbol token) {
    if (token.first == null)
      return "symbol #" + token.sym;
    return "\"" + token.first.getText() + "\" (offset " + token.first.getStart() + ")";
  }

  /**
   * Decodes a table from the strings of the generator: two chars for the number of rows,
   * then for each row two chars for its length and one char per element, stored as the
   * element plus 2.
   */
  protected static short[][] unpackFromStrings(String[] sa) {
    StringBuffer sb = new StringBuffer(sa[0]);
    for (int i = 1; i < sa.length; i++)
      sb.append(sa[i]);
    int n = 0;
    int rows = (sb.charAt(n) << 16) | sb.charAt(n + 1);
    n += 2;
    short[][] result = new short[rows][];
    for (int i = 0; i < rows; i++) {
      int len = (sb.charAt(n) << 16) | sb.charAt(n + 1);
      n += 2;
      result[i] = new short[len];
      for (int j = 0; j < len; j++)
        result[i][j] = (short) (sb.charAt(n++) - 2);
    }
    return result;
  }
}
