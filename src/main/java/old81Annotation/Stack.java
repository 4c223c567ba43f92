/*
 * Keeps Symbols in an array-backed stack that starts at 512 slots and doubles when full; top
 * always equals size - 1, and topElem caches elems[top] for peek and pop.
 */
package old81Annotation;

/** This class represents a stack of Symbols.
 */
public class Stack {
	
  private Symbol[] elems = new Symbol[INITIAL_SIZE];
  private int size;
  private int top;
  private Symbol topElem;

  private static final int INITIAL_SIZE = 512;

  public Stack() {
      clear();
  }

  public final void clear() {
      size = 0;
      top = -1;
      topElem = null;
  }

  private void expand() {
  	 Symbol[] oldElems = elems;
  	 int oldLength = oldElems.length;
  	 int newLength = oldLength << 1; 

  	 elems = new Symbol[newLength];
	 System.arraycopy(oldElems, 0, elems, 0, size);
   } 

  public final int size() { return size; }

  public final int top() { return top; }

  public final boolean isEmpty() { return size == 0; }

  public final Symbol peek() { return topElem; }

  /**
   * Counts down from the top: peek(0) is the top element.
   */
  public final Symbol peek(int index) { return elems[top - index]; }

  public final Symbol get(int index) { return elems[index]; }

  public final Symbol pop() {
      Symbol item = topElem;
      size--;
      top--;
      topElem = (top >= 0) ? elems[top] : null;
      return item;
  }

  /**
   * Drops num elements at once and returns the old top; from size 5, pop(2) leaves size 3 with
   * topElem at elems[2].
   */
  public final Symbol pop(int num) {
      Symbol item = topElem;
      size -= num;
      top -= num;
      topElem = (top >= 0) ? elems[top] : null;
      return item;
  }	

  public final void push(Symbol item) {
      // Expands before writing, so elems[size] is in range.
      if (size == elems.length) 
          expand();		
      elems[size] = item;
      size++;
      top++;
      topElem = item;
  }
  public Object elementAt(int index) {
  	return elems[index];
  }

}
