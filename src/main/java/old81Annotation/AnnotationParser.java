package old81Annotation;

import java.io.FileReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the tables and reduction code to lr_parser; with the no-argument constructor a scanner
 * must be set through setScanner before parse is called, as getAst does.
 */
public class AnnotationParser extends lr_parser
{
	public AnnotationParser() {super();}
    public AnnotationParser(Scanner s) {super(s);}
    /**
     * The packed strings are unpacked once, when the class loads, into a shared static array that
     * the inherited parse loop reads through production_table().
     */
    protected final static short [][] _production_table =  unpackFromStrings(new String [] {
        "\000\033\000\002\011\004\000\002\002\004\000\002\003" +
        "\003\000\002\003\002\000\002\004\004\000\002\004\003" +
        "\000\002\012\003\000\002\012\003\000\002\012\003\000" +
        "\002\012\003\000\002\005\003\000\002\005\002\000\002" +
        "\006\004\000\002\006\003\000\002\013\004\000\002\013" +
        "\004\000\002\013\004\000\002\013\004\000\002\007\002" +
        "\000\002\007\003\000\002\010\004\000\002\010\003\000" +
        "\002\010\004\000\002\010\003\000\002\014\005\000\002" +
        "\014\005\000\002\014\004" });
    public short[][] production_table() {return _production_table;}
    /**
     * Unpacked the same way as the production table; the parse loop looks up shift and reduce
     * moves here through action_table().
     */
    protected final static short [][] _action_table =  unpackFromStrings(new String [] {
        "\000\037\000\020\002\ufffe\004\013\005\ufffe\006\ufffe\007" +
        "\004\021\007\025\005\001\002\000\020\002\ufffa\004\ufffa" +
        "\005\ufffa\006\ufffa\007\ufffa\021\ufffa\025\ufffa\001\002\000" +
        "\020\002\ufff8\004\ufff8\005\ufff8\006\ufff8\007\ufff8\021\ufff8" +
        "\025\ufff8\001\002\000\010\002\uffff\005\uffff\006\uffff\001" +
        "\002\000\020\002\ufff9\004\ufff9\005\ufff9\006\ufff9\007\ufff9" +
        "\021\ufff9\025\ufff9\001\002\000\020\002\ufffc\004\013\005" +
        "\ufffc\006\ufffc\007\004\021\007\025\005\001\002\000\010" +
        "\002\ufff6\005\016\006\021\001\002\000\004\002\014\001" +
        "\002\000\020\002\ufffb\004\ufffb\005\ufffb\006\ufffb\007\ufffb" +
        "\021\ufffb\025\ufffb\001\002\000\004\002\000\001\002\000" +
        "\004\002\001\001\002\000\022\002\ufffe\003\037\004\013" +
        "\005\ufffe\006\ufffe\007\004\021\007\025\005\001\002\000" +
        "\004\002\ufff7\001\002\000\010\002\ufff4\005\016\006\021" +
        "\001\002\000\016\002\uffef\003\023\005\uffef\006\uffef\022" +
        "\022\025\024\001\002\000\014\002\uffea\005\uffea\006\uffea" +
        "\022\022\025\024\001\002\000\010\002\ufff0\005\ufff0\006" +
        "\ufff0\001\002\000\006\010\032\012\031\001\002\000\014" +
        "\002\uffec\005\uffec\006\uffec\022\022\025\024\001\002\000" +
        "\010\002\ufff1\005\ufff1\006\ufff1\001\002\000\010\002\uffee" +
        "\005\uffee\006\uffee\001\002\000\010\002\uffed\005\uffed\006" +
        "\uffed\001\002\000\014\002\uffe7\005\uffe7\006\uffe7\022\uffe7" +
        "\025\uffe7\001\002\000\006\011\033\025\034\001\002\000" +
        "\014\002\uffe9\005\uffe9\006\uffe9\022\uffe9\025\uffe9\001\002" +
        "\000\014\002\uffe8\005\uffe8\006\uffe8\022\uffe8\025\uffe8\001" +
        "\002\000\010\002\uffeb\005\uffeb\006\uffeb\001\002\000\004" +
        "\002\ufff5\001\002\000\010\002\ufff2\005\ufff2\006\ufff2\001" +
        "\002\000\010\002\ufff3\005\ufff3\006\ufff3\001\002\000\010" +
        "\002\ufffd\005\ufffd\006\ufffd\001\002" });
    public short[][] action_table() {return _action_table;}
    /**
     * Unpacked the same way; supplies the goto entries used after a reduction through
     * reduce_table().
     */
    protected final static short [][] _reduce_table =  unpackFromStrings(new String [] {
        "\000\037\000\012\003\010\004\005\011\011\012\007\001" +
        "\001\000\002\001\001\000\002\001\001\000\002\001\001" +
        "\000\002\001\001\000\006\004\040\012\007\001\001\000" +
        "\010\005\014\006\016\013\017\001\001\000\002\001\001" +
        "\000\002\001\001\000\002\001\001\000\002\001\001\000" +
        "\010\003\037\004\005\012\007\001\001\000\002\001\001" +
        "\000\006\006\035\013\017\001\001\000\010\007\025\010" +
        "\026\014\024\001\001\000\006\010\034\014\024\001\001" +
        "\000\002\001\001\000\002\001\001\000\006\010\027\014" +
        "\024\001\001\000\002\001\001\000\002\001\001\000\002" +
        "\001\001\000\002\001\001\000\002\001\001\000\002\001" +
        "\001\000\002\001\001\000\002\001\001\000\002\001\001" +
        "\000\002\001\001\000\002\001\001\000\002\001\001" });
    public short[][] reduce_table() {return _reduce_table;}

    /**
     * Stays null until init_actions runs, and do_action dereferences it, so init_actions must be
     * called before the first reduction.
     */
    protected ParserActions action_obj;
 
    /** Creates the object holding the action code. */
    protected void init_actions()
    {
        action_obj = new ParserActions(this);
    }

    /** Invokes the action code for a reduction. */
     public Symbol do_action(
         int                        act_num,
         java.util.Stack    /*<Symbol>*/stack,
         int                        top)
         throws java.lang.Exception
    {
    	// The stack and top index are passed through unchanged; each action reads its right-hand
    	// symbols at top, top-1 and top-2.
    	return action_obj.doAction(act_num, stack, top);
    }

    /** Indicates start state. */
    public int start_state() {return 0;}
    /** Indicates start production. */
    public int start_production() {return 1;}

   /** <code>EOF</code> Symbol index. */
    public int EOF_sym() {return 0;}

    /** <code>error</code> Symbol index. */
    public int error_sym() {return 1;}

    /**
     * Non-static so it can hold the enclosing parser, which buildComment uses to reach the scanner
     * and case 1 uses to stop parsing.
     */
    class ParserActions
	{
	    
	    private final AnnotationParser parser;
	    /**
	     * Scratch state written by every action helper and read straight afterwards by doAction;
	     * the values carry no meaning between calls.
	     */
	    private Symbol result;
	    private int rhsize;
	    
	    ParserActions(AnnotationParser parser) { this.parser = parser; }

	    public final Symbol doAction(
	        int                        actionNumber,
	        java.util.Stack            stack,
	        int                        top)
	    	throws java.lang.Exception
		{
	        // Each case handles one production, so these numbers must stay in step with the
	        // production table.
	        switch (actionNumber)
	        {
	        	case 0: buildComment( stack, top); break;
			    // Besides building the start symbol, this case calls done_parsing, which ends the
			    // parse loop once the start production is reduced.
			    case 1: startComment( stack, top); parser.done_parsing(); break;
			    case 2: wordListHead( stack, top); break;
			    case 3: emptyWordList( stack, top); break;
			    case 4: prependWordList( stack, top); break;
			    case 5: singleWordList( stack, top); break;
			    case 6: emptyWord( stack, top); break;
			    case 7: wordFromToken7( stack, top); break;
			    case 8: wordFromToken8( stack, top); break;
			    case 9: wordFromToken9( stack, top); break;
			    case 10: tagListFromTag( stack, top); break;
			    case 11: emptyTagList( stack, top); break;
			    case 12: prependTagList( stack, top); break;
			    case 13: singleTag( stack, top); break;
			    case 14: tagWithWord( stack, top); break;
			    case 15: tagWithoutAttrs( stack, top); break;
			    case 16: tagWithAttrs( stack, top); break;
			    case 17: tagWithNameOnly( stack, top); break;
			    case 18: emptyAttrList( stack, top); break;
			    case 19: attrListFromAttr( stack, top); break;
			    case 20: prependAttrList( stack, top); break;
			    case 21: singleAttr( stack, top); break;
			    case 22: attrListTail( stack, top); break;
			    case 23: emptyAttr( stack, top); break;
			    case 24: quotedAttr( stack, top); break;
			    case 25: plainAttr( stack, top); break;
			    case 26: multAttr( stack, top); break;
			    default: throw new Exception("Invalid action number found in internal parse table");
	        }
	        // Runs for every action, so each new symbol inherits a token range from the symbols it
	        // replaces, using the rhsize the helper just set.
	        updateRange(result, stack, top, rhsize);
			return result;
		}       

			private void multAttr(java.util.Stack stack, int top) {
			AnnotationNode.Attribute RESULT =null;
		 	// Reduces two symbols: the attribute name sits one below the top and the value is on
		 	// top; the trailing 3 is the kind code passed to Attribute.
		 	String name = (String)((Symbol) stack.get(top-1)).value;
			String mult = (String)((Symbol) stack.peek()).value;
			
					RESULT = new AnnotationNode.Attribute(name, mult, 3);
				
			result = new Symbol(10/*Attr*/, RESULT);
			rhsize = 2;
			}

			private void plainAttr(java.util.Stack stack, int top) {
			AnnotationNode.Attribute RESULT =null;
		 	// Reduces three symbols: the name is two below the top and the value is on top, while
		 	// the middle symbol is skipped; kind code 1 is passed.
		 	String name = (String)((Symbol) stack.get(top-2)).value;
			String value = (String)((Symbol) stack.peek()).value;
			
					RESULT = new AnnotationNode.Attribute(name, value, 1);
				
			result = new Symbol(10/*Attr*/, RESULT);
			rhsize = 3;
			}

			private void quotedAttr(java.util.Stack stack, int top) {
			AnnotationNode.Attribute RESULT =null;
		 	String name = (String)((Symbol) stack.get(top-2)).value;
			String value = (String)((Symbol) stack.peek()).value;
			
					// Same three-symbol layout as plainAttr, but the value goes through
					// Attribute.dequote before it is stored, and kind code 2 is passed.
					RESULT = new AnnotationNode.Attribute(name, 
					AnnotationNode.Attribute.dequote(value), 2);
				
			result = new Symbol(10/*Attr*/, RESULT);
			rhsize = 3;
			}

			private void emptyAttr(java.util.Stack stack, int top) {
			AnnotationNode.Attribute RESULT =null;
		
			RESULT = null;
		
			// The value is null, so updateRange still copies a range onto the symbol but has no
			// node to update.
			result = new Symbol(6/*Optional Attr*/, RESULT);
			rhsize = 1;
			}

			private void attrListTail(java.util.Stack stack, int top) {
			AnnotationNode.Attribute RESULT =null;
		 	AnnotationNode.Attribute list = (AnnotationNode.Attribute)((Symbol) stack.peek()).value;
			
			RESULT = list;
		
			result = new Symbol(6/*Optional Attr*/, RESULT);
			rhsize = 2;
			}

			private void singleAttr(java.util.Stack stack, int top) {
			AnnotationNode.Attribute RESULT =null;
		 	AnnotationNode.Attribute attr = (AnnotationNode.Attribute)((Symbol) stack.peek()).value;
			
			RESULT = attr;
		
			result = new Symbol(6/*Optional Attr*/, RESULT);
			rhsize = 1;
			}

			private void prependAttrList(java.util.Stack stack, int top) {
			AnnotationNode.Attribute RESULT =null;
		 	AnnotationNode.Attribute attr = (AnnotationNode.Attribute)((Symbol) stack.get(top-1)).value;
			AnnotationNode.Attribute list = (AnnotationNode.Attribute)((Symbol) stack.peek()).value;
			
			// A null attribute is dropped and the tail is kept as it is; for example, a null
			// attribute followed by list [b] gives [b], while attribute a followed by [b] gives
			// [a, b] with a.next set to b.
			if (attr != null){	RESULT=attr; RESULT.next = list; } else RESULT = list;
		
			result = new Symbol(6/*Optional Attr*/, RESULT);
			rhsize = 2;
			}

			private void attrListFromAttr(java.util.Stack stack, int top) {
			AnnotationNode.Attribute RESULT =null;
		 	AnnotationNode.Attribute list = (AnnotationNode.Attribute)((Symbol) stack.peek()).value;
			
			RESULT=list;
		
			result = new Symbol(5/*Attr List*/, RESULT);
			rhsize = 1;
			}

			private void emptyAttrList(java.util.Stack stack, int top) {
			AnnotationNode.Attribute RESULT =null;
		
			RESULT=null; 
		
			result = new Symbol(5/*Attr List*/, RESULT);
			rhsize = 0;
			}

			private void tagWithNameOnly(java.util.Stack stack, int top) {
			AnnotationNode.Tag RESULT =null;
		 	String name = (String)((Symbol) stack.get(top-1)).value;
			
			RESULT=null;                                        
		
			result = new Symbol(9/*Tag*/, RESULT);
			rhsize = 2;
			}

			private void tagWithAttrs(java.util.Stack stack, int top) {
			AnnotationNode.Tag RESULT =null;
		 	String name = (String)((Symbol) stack.get(top-1)).value;
			AnnotationNode.Attribute list = (AnnotationNode.Attribute)((Symbol) stack.peek()).value;
			
			// substring(1) drops the first character of the tag token, so a token of length zero
			// would throw StringIndexOutOfBoundsException here.
			RESULT= new AnnotationNode.Tag(name.substring(1), list);
		
			result = new Symbol(9/*Tag*/, RESULT);
			rhsize = 2;
			}

			private void tagWithoutAttrs(java.util.Stack stack, int top) {
			AnnotationNode.Tag RESULT =null;
		 	String name = (String)((Symbol) stack.get(top-1)).value;
			
			RESULT=null;                                        
		
			result = new Symbol(9/*Tag*/, RESULT);
			rhsize = 2;
			}

			private void tagWithWord(java.util.Stack stack, int top) {
			AnnotationNode.Tag RESULT =null;
		 	String name = (String)((Symbol) stack.get(top-1)).value;
			AnnotationNode.Word text = (AnnotationNode.Word)((Symbol) stack.peek()).value;
			
			// Same name handling as tagWithAttrs, but the tag's second argument is the word taken
			// from the top of the stack instead of an attribute list.
			RESULT= new AnnotationNode.Tag(name.substring(1), text);         
		
			result = new Symbol(9/*Tag*/, RESULT);
			rhsize = 2;
			}

			private void singleTag(java.util.Stack stack, int top) {
			AnnotationNode.Tag RESULT =null;
		 	AnnotationNode.Tag tag = (AnnotationNode.Tag)((Symbol) stack.peek()).value;
			
			// Walks to the final attribute and copies its last token into tag.last; updateRange
			// only fills a node's last when it is still null, so this value wins and the tag's
			// range ends at its final attribute.
			RESULT=tag; if (tag !=null && tag.attrList != null) { 
				AnnotationNode.Attribute a = tag.attrList;
				while (a.next != null) 
					a  = a.next;
				tag.last = a.last;
			}
		
			result = new Symbol(4/*Tag List*/, RESULT);
			rhsize = 1;
			}

			private void prependTagList(java.util.Stack stack, int top) {
			AnnotationNode.Tag RESULT =null;
		 	AnnotationNode.Tag tag = (AnnotationNode.Tag)((Symbol) stack.get(top-1)).value;
			AnnotationNode.Tag list = (AnnotationNode.Tag)((Symbol) stack.peek()).value;
			
			// A null tag is dropped and the list is passed on unchanged; otherwise the tag is
			// linked ahead of the list and its end is extended to its final attribute, as in
			// singleTag.
			if (tag==null) { RESULT=list;}else {
				RESULT=tag ; RESULT.next=list; 
				if (tag.attrList != null) { 
					AnnotationNode.Attribute a = tag.attrList;
					while (a.next != null) 
						a  = a.next;
					tag.last = a.last;
				}
			}
		
			result = new Symbol(4/*Tag List*/, RESULT);
			rhsize = 2;
			}

			private void emptyTagList(java.util.Stack stack, int top) {
			AnnotationNode.Tag RESULT =null;
		
			RESULT=null; 
		
			result = new Symbol(3/*Optional Tag List*/, RESULT);
			rhsize = 0;
			}

			private void tagListFromTag(java.util.Stack stack, int top) {
			AnnotationNode.Tag RESULT =null;
		 	AnnotationNode.Tag list = (AnnotationNode.Tag)((Symbol) stack.peek()).value;
			
			RESULT=list; 
		
			result = new Symbol(3/*Optional Tag List*/, RESULT);
			rhsize = 1;
			}

			private void wordFromToken9(java.util.Stack stack, int top) {
			AnnotationNode.Word RESULT =null;
		 	String word = (String)((Symbol) stack.peek()).value;
			
			// The three wordFrom actions differ only in the production they reduce; each wraps the
			// top token's text in a new Word.
			RESULT= new AnnotationNode.Word(word);
		
			result = new Symbol(8/*Optional Word*/, RESULT);
			rhsize = 1;
			}

			private void wordFromToken8(java.util.Stack stack, int top) {
			AnnotationNode.Word RESULT =null;
		 	String word = (String)((Symbol) stack.peek()).value;
			
			RESULT= new AnnotationNode.Word(word); 
		
			result = new Symbol(8/*Optional Word*/, RESULT);
			rhsize = 1;
			}

			private void wordFromToken7(java.util.Stack stack, int top) {
			AnnotationNode.Word RESULT =null;
		 	String word = (String)((Symbol) stack.peek()).value;
			
			RESULT= new AnnotationNode.Word(word); 
		
			result = new Symbol(8/*Optional Word*/, RESULT);
			rhsize = 1;
			}

			private void emptyWord(java.util.Stack stack, int top) {
			AnnotationNode.Word RESULT =null;
		
			// Creates a Word holding null rather than returning null, so prependWordList can
			// always set next on the result of any word action shown here.
			RESULT= new AnnotationNode.Word(null);
		
			result = new Symbol(8/*Optional Word*/, RESULT);
			rhsize = 1;
			}

			private void singleWordList(java.util.Stack stack, int top) {
			AnnotationNode.Word RESULT =null;
		 	AnnotationNode.Word word = (AnnotationNode.Word)((Symbol) stack.peek()).value;
			
			RESULT= word;
		
			result = new Symbol(2/*Word List*/, RESULT);
			rhsize = 1;
			}

			private void prependWordList(java.util.Stack stack, int top) {
			AnnotationNode.Word RESULT =null;
		 	AnnotationNode.Word word = (AnnotationNode.Word)((Symbol) stack.get(top-1)).value;
			AnnotationNode.Word list = (AnnotationNode.Word)((Symbol) stack.peek()).value;
			
			// Dereferences word without a check; this relies on the word actions above, which each
			// create a Word object.
			RESULT= word; RESULT.next = list; 
		
			result = new Symbol(2/*Word List*/, RESULT);
			rhsize = 2;
			}

			private void emptyWordList(java.util.Stack stack, int top) {
			AnnotationNode.Word RESULT =null;
		
			RESULT=null; 
		
			result = new Symbol(1/*Optional Word List*/, RESULT);
			rhsize = 0;
			}

			private void wordListHead(java.util.Stack stack, int top) {
			AnnotationNode.Word RESULT =null;
		 	AnnotationNode.Word list = (AnnotationNode.Word)((Symbol) stack.peek()).value;
			
			RESULT= list; 
		
			result = new Symbol(1/*Optional Word List*/, RESULT);
			rhsize = 1;
			}

			private void startComment(java.util.Stack stack, int top) {
			AnnotationNode.Comment RESULT =null;
		 	// Takes the symbol one below the top as the result; the top symbol is reduced away
		 	// without being read.
		 	AnnotationNode.Comment startVal = (AnnotationNode.Comment)((Symbol) stack.get(top-1)).value;
			
			RESULT= startVal;
		
			result = new Symbol(0/*Start*/, RESULT);
			rhsize = 2;
			}

			private void buildComment(java.util.Stack stack, int top) {
			AnnotationNode.Comment RESULT =null;
		 	AnnotationNode.Word text = (AnnotationNode.Word)((Symbol) stack.get(top-1)).value;
			AnnotationNode.Tag list = (AnnotationNode.Tag)((Symbol) stack.peek()).value;
			
			// The tag list is passed first and the text second, which is the reverse of their
			// order on the stack.
			RESULT= new AnnotationNode.Comment(list, text); 
					// A comment with neither text nor tags gets its range from the scanner
					// instead, because updateRange would find no token on the reduced symbols.
					if (text==null && list==null){
						AnnotationScanner scanner = (AnnotationScanner)parser.getScanner();
						RESULT.first = scanner.getFirst(); RESULT.last=scanner.getLast();
						// When the scanner saw no token at all, a new empty token serves as both
						// first and last, so the comment's range is never null.
						if (RESULT.first == null) RESULT.last = RESULT.first = new Token(9, "", 0, 0);
					}
			result = new Symbol(7/*Comment*/, RESULT);
			rhsize = 2;
			}


		private void updateRange(Symbol result,
			java.util.Stack stack, int top, int rhsize) {

			// Symbols on the right-hand side occupy top-(rhsize-1) through top, leftmost first; an
			// empty right-hand side leaves the range unset and also skips the node update below.
			switch(rhsize) {

			case 0 : return;
			case 1 : { Symbol s0 = ( Symbol) stack.peek();
				result.first = s0.first;
				result.last = s0.last;
				break;
			}
			case 2 : { Symbol s0 = ( Symbol) stack.peek();
				Symbol s1 = ( Symbol) stack.get(top-1);
				result.first = s1.first;
				// first comes from the left symbol and falls back to the right one, while last
				// comes from the right symbol and falls back to the left one; for example, if
				// s1.first is null and s0 spans tokens 5 to 7, the result starts at 5.
				if (result.first==null) {
					result.first = s0.first;
				}
				result.last = s0.last;
				if (result.last==null) {
					result.last = s1.last;
				}
				break;
			}
			case 3 : { Symbol s0 = ( Symbol) stack.peek();
				Symbol s1 = null;
				// Three symbols use the same fallback idea, going from s2 to s1 to s0 for first
				// and from s0 to s1 for last; s1 is fetched only when a fallback needs it.
				Symbol s2 = ( Symbol) stack.get(top-2);
				result.first = s2.first;
				if (result.first==null) {
					s1 = ( Symbol) stack.get(top-1);
					result.first = s1.first;
					if (result.first==null) {
						result.first = s0.first;
					}
				}
				result.last = s0.last;
				if (result.last==null) {
					s1 = ( Symbol) stack.get(top-1);
					result.last = s1.last;
					if (result.first==null) {
						result.first = s2.last;
					}
				}
				break;
			}
			default : {
				int i;
				// For longer right-hand sides, first is searched from the leftmost symbol
				// rightwards and last from the rightmost symbol leftwards; for rhsize 4, first
				// checks top-3 and then top-2, while last checks top and then top-1.
				for (i=rhsize-1; i >= 0; i--) {
					result.first = ((Symbol) stack.get(top-i)).first;
					if (result.first != null) {
						break;
					}
				}
				for (i=0; i < rhsize; i++) {
					result.last = ((Symbol) stack.get(top-i)).last;
					if (result.last != null) {
						break;
					}
				}
				break;
			}
			}
			// Only node fields that are still null are filled, so ranges that actions set
			// beforehand, such as in singleTag and buildComment, are kept.
			if (result.value != null) {
				AnnotationNode n = (AnnotationNode)result.value;
				if (n.first==null) {
					n.first = result.first;
				}
				if (n.last==null) {
					n.last = result.last;
				}
			}
		}
	}    

	/**
	 * Pairs the parsed root with an error flag, so callers can tell an empty or failed parse from
	 * a good one without catching exceptions.
	 */
	public static class ParseResult{
		final AnnotationNode _root;
		final boolean _hasError;
		public ParseResult(AnnotationNode root, boolean err){_root = root; _hasError=err;}
		public AnnotationNode getRoot(){return _root;}
		public boolean hasError(){return _hasError;}
	}
	
	public static ParseResult getAst(String s, int start, int len){
		String parseText = s.substring(start+3,start+len-2);
		StringReader reader = new StringReader(parseText);
		AnnotationScanner scanner = new AnnotationScanner(reader);
		AnnotationNode parseTree = null;
		try{
			AnnotationParser parser = new AnnotationParser();
			parser.setScanner(scanner);
			parseTree = (AnnotationNode)parser.parse().value;
			// The result is flagged as an error when the scanner reported a problem or when the
			// parse produced no tree, even if no exception was thrown.
			boolean hasError = scanner.hasError() || parseTree == null;
			return new ParseResult(parseTree, hasError);
		}catch(Exception ex){
			System.err.println("=========Parser Error============");
			ex.printStackTrace();
			// parseTree is assigned only when parse returns, so if parse throws, this result
			// carries a null root and the error flag.
			return new ParseResult(parseTree, true);
		}
	}
	
	public static void main(String args[]){
		try{
			FileReader fileReader = new FileReader(args[0]);

			char[] buffer = new char[256];
			StringBuffer sb = new StringBuffer(10000);
			while (true){
				// read returns -1 at end of file, and the cast to char turns that into 65535,
				// which is larger than the buffer length, so the loop stops.
				char read = (char)fileReader.read(buffer, 0, buffer.length);
				if (read > 0 && read <= buffer.length)
					sb.append(buffer,0,read);
				else
					break;
			}
			fileReader.close();
			
			
			List nodes = new ArrayList(30);
			String txt = sb.toString();
			int comment = sb.indexOf("/**");
			if (comment == -1) return; // no comments to parse

			int count = 0;
			while (comment != -1){
				int cend = sb.indexOf("*/", comment+3);
				if (cend == -1) return; // unterminated comment
				ParseResult pr = getAst(txt, comment, cend+2-comment);
				AnnotationNode parseTree = pr.getRoot();
				if (parseTree != null){
					System.err.println("=============ParseTree================\n" + parseTree + "\n\n");
					nodes.add(parseTree);
					count++;
				}else{
					System.err.println("");
				}
				// The next search starts just after this comment's closer, so comments are handled
				// in order and do not overlap.
				comment = sb.indexOf("/**", cend+1);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
}
}
