package old81Annotation;

/**
 * This interface is implemented by lexical analysers
 * that supply symbols to the parser.
 */
public interface Scanner {

  /**
   * Return the next token from the input.
   * 
   * @throws java.lang.Exception if lexing went wrong.
   */
  public Symbol next_token() throws java.lang.Exception;

}
