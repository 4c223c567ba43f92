/*
 * Registers four general text-formatting options under "text.general" keys (tab use, tab width,
 * indent width and right margin) on top of DefaultOptions, and supplies a sample text for the
 * "text" root. The copy constructor backs cloneOptions, so a copy keeps this subclass's type.
 */
package com.bea.languages.formatting;

import com.bea.compiler.DiagnosticResourceCache;
import com.bea.compiler.options.BooleanOption;
import com.bea.compiler.options.DefaultOptions;
import com.bea.compiler.options.IOption;
import com.bea.compiler.options.IntegerOption;

import java.util.ArrayList;

public class TextFormattingOptions extends DefaultOptions
        implements ITextFormattingOptions {

    //
    // Constants.
    //
    protected static final String SAMPLE_TEXT =
            "Left justified text.\n" +
            "    Indented 4 spaces.\n" +
            "        Indented 8 spaces.\n" +
            "          Indented 10 spaces.\n" +
            "            Indented 12 spaces.\n" +
            "\tIndented 1 tab.\n" +
            "A very long line to demonstrate the right margin at column " +
            "...     70 _______80 _______90 ______100 ______110 ______" +
            "120 ______130 ______140 ______150 ______160 ______170 ______" +
            "180 ______190 ______200";

    /**
     * Creates a TextFormattingOptions instance.
     */
    public TextFormattingOptions() {
        super();
    }


     /**
      * Constructs a TextFormattingOptions instance using the specified resource cache.
      * @param resources The diagnostic resource cache.
      */
     public TextFormattingOptions(DiagnosticResourceCache resources) {
         super(resources);
     }


    /**
     * Creates a copy of the specified options.
     * @param orig The originating options instance to copy.
     */
    protected TextFormattingOptions(TextFormattingOptions orig) {
        super(orig);
    }

    /**
     * Adds one boolean option and three integer options, each with its literal arguments, to the
     * list passed in.
     */
    protected void createDefaultOptions(ArrayList<IOption> optionList) {
        optionList.add(new BooleanOption("text.general.use_tabs", false));
        optionList.add(new IntegerOption("text.general.tab_columns", 4, 1, 20));
        optionList.add(new IntegerOption("text.general.indent_columns", 4, 1, 20));
        optionList.add(new IntegerOption("text.general.right_margin_columns", 80, 1, 1000));
    }

    /**
     * Returns the ROOTS array reference directly rather than a new array.
     */
    public String[] getRootKeys() {
        return ROOTS;
    }

    /**
     * Goes through the protected copy constructor, which hands this instance to super(orig).
     */
    public TextFormattingOptions cloneOptions() {
        return new TextFormattingOptions(this);
    }

    /**
     * The "text" root gets SAMPLE_TEXT; any other name gets null.
     */
    public String getSampleText(String heirarchicalName) {
        // The sample indents lines by 4, 8, 10 and 12 spaces and by one tab, then ends with a long
        // line marked every ten columns from 70 to 200, so margin and tab settings show up in it.
        return "text".equals(heirarchicalName) ? SAMPLE_TEXT : null;
    }

    /**
     * Returns null for every name.
     */
    public String getSampleLanguageExtension(String hierarchicalName) {
        return null;
    }
}
