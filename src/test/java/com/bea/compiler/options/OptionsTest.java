package com.bea.compiler.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bea.languages.formatting.TextFormattingOptions;
import com.bea.languages.java.refactoring.JavaRenameOptions;

import javelin.java.IJavaFormattingOptions;
import javelin.java.JavaFormattingOptions;

import org.junit.Test;

public class OptionsTest {

    /** Java formatting options start at their defaults, take a new value and refuse a bad one. */
    @Test
    public void javaFormattingOptionsReadWriteAndReject() throws Exception {
        JavaFormattingOptions options = new JavaFormattingOptions(null);
        assertTrue(options.getBoolean("java.lines.ownLine.else"));

        options.getOption("java.lines.ownLine.else").setValue(Boolean.FALSE);
        assertFalse(options.getBoolean("java.lines.ownLine.else"));

        try {
            options.getOption("java.lines.before.class").setValue(Integer.valueOf(100));
            fail("100 is above the maximum 99");
        } catch (InvalidOptionValueException expected) {
        }
        assertEquals(1, options.getInteger("java.lines.before.class"));
    }

    /** JavaCodeFormatter compares brace styles with ==, so the value is the constant itself. */
    @Test
    public void enumOptionHandsBackTheChoiceInstance() throws Exception {
        JavaFormattingOptions options = new JavaFormattingOptions(null);
        options.getOption("java.braces.if").setValue(new String("java.braces.cuddled"));
        assertSame(IJavaFormattingOptions.BRACES_CUDDLED, options.getString("java.braces.if"));

        try {
            options.getOption("java.braces.switch").setValue("java.braces.indented2");
            fail("indented2 is not offered for switch");
        } catch (InvalidOptionValueException expected) {
        }
    }

    /** A clone's values change independently of the original's. */
    @Test
    public void cloneCopiesValues() throws Exception {
        JavaFormattingOptions options = new JavaFormattingOptions(null);
        JavaFormattingOptions copy = options.cloneOptions();
        copy.getOption("java.other.imports.sorted").setValue(Boolean.FALSE);
        assertTrue(options.getBoolean("java.other.imports.sorted"));
        assertFalse(copy.getBoolean("java.other.imports.sorted"));
    }

    /**
     * Merged as Javelin.getFormattingOptions does: a changed language option shows, keys the
     * language lacks fall back to the text options' defaults, and roots come from every set.
     */
    @Test
    public void mergedOptionsFallBackToDefaults() throws Exception {
        JavaFormattingOptions java = new JavaFormattingOptions(null);
        java.getOption("java.spaces.cast.after").setValue(Boolean.TRUE);
        MergedOptions merged = new MergedOptions();
        merged.mergeOptions(java);
        merged.mergeOptions(new TextFormattingOptions(null));

        assertTrue(merged.getBoolean("java.spaces.cast.after"));
        assertEquals(4, merged.getInteger("text.general.indent_columns"));
        assertEquals(5, merged.getRootKeys().length);
        assertEquals("java", merged.getSampleLanguageExtension("java.braces"));
    }

    /** The original name of a rename is read-only. */
    @Test
    public void readOnlyOptionRejectsValue() throws Exception {
        JavaRenameOptions rename = new JavaRenameOptions(JavaRenameOptions.RenameType.CLASS, "A");
        rename.setNewName("B");
        assertEquals("B", rename.getNewName());
        try {
            rename.getOption("refactor.java.rename.origName").setValue("C");
            fail("the original name is read-only");
        } catch (InvalidOptionValueException expected) {
        }
    }
}
