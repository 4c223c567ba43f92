package com.bea.languages.formatting;

/** Formatting options that are related to layout and whitespace. */
public interface ITextFormattingOptions
{
	/**
	 * Option keys for layout and whitespace.
	 */
	public static final String USE_TABS = "text.general.use_tabs";
	public static final String TAB_COLUMNS = "text.general.tab_columns";
	public static final String INDENT_COLUMNS = "text.general.indent_columns";
	public static final String RIGHT_MARGIN = "text.general.right_margin_columns";
	
	/**
	 * Every key above starts with this "text" root.
	 */
	public static final String[] ROOTS =
	{
		"text"
	};
}
