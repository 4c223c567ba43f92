/*
 * Holds the settings of a Java rename as two string options keyed under ID: the original name and
 * the new name. The rename kind and original name live in final fields outside the option list, so
 * the copy constructor copies them by hand next to the superclass copy.
 */
package com.bea.languages.java.refactoring;

import com.bea.compiler.options.DefaultOptions;
import com.bea.compiler.options.IOption;
import com.bea.compiler.options.InvalidOptionValueException;
import com.bea.compiler.options.StringOption;

import java.util.ArrayList;

public class JavaRenameOptions extends DefaultOptions
{
    public static final String ID = "refactor.java.rename";

    public static final String[] ROOTS =
    {
        ID
    };

    private static final String ORIG_NAME = ID + ".origName";
    private static final String NEW_NAME = ID + ".newName";

    public static enum RenameType { CLASS, METHOD, FIELD, VARIABLE }

    public JavaRenameOptions(RenameType type, String originalName)
    {
        _type = type;
        _origName = originalName;
        createOptions();
    }

    protected JavaRenameOptions(JavaRenameOptions orig) {
        super(orig);
        _type = orig._type;
        _origName = orig._origName;
    }

    public void createDefaultOptions(ArrayList<IOption> list) {
        list.add(new StringOption(ORIG_NAME, _origName, true));
        // The new name starts out equal to the original name, so getNewName returns the old name
        // until setNewName changes it.
        list.add(new StringOption(NEW_NAME, _origName));
    }

    public RenameType getType()           { return _type;     }
    public String getOriginalName()       { return _origName; }

    public String getNewName()            { return getOption(NEW_NAME).getValue().toString();       }
    public void setNewName(String newName)
      throws InvalidOptionValueException  { getOption(NEW_NAME).setValue(newName);                  }

    /**
     * Goes through the protected copy constructor so the rename kind and original name carry over
     * to the clone.
     */
    public JavaRenameOptions cloneOptions() { return new JavaRenameOptions(this); }

    public String[] getRootKeys()           { return ROOTS;                       }

    private final RenameType _type;
    private final String     _origName;
}
