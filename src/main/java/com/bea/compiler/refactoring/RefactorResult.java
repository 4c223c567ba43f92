/*
 * Collects what a refactoring produces: per-file edit sets, and follow-on actions for dependent
 * code paired with their options. Both are kept in insertion order and returned as the live lists.
 */
package com.bea.compiler.refactoring;

import com.bea.compiler.Pair;
import com.bea.compiler.options.IOptions;

import java.util.ArrayList;
import java.util.List;

public class RefactorResult
{
  public void addFileEdits(FileEdits edits)
  {
    _edits.add(edits);
  }
  
  /**
   * Duplicates are kept, since each call adds a new Pair even for the same action.
   */
  public void addActionForDeps(RefactorAction action, IOptions options)
  {
    Pair<RefactorAction, IOptions> actionAndOptions =
        new Pair<RefactorAction, IOptions>(action, options);
    _actionsAndOptions.add(actionAndOptions);
  }
  
  public Iterable<FileEdits> getFileEdits()
  {
    return _edits;
  }
  
  public Iterable<Pair<RefactorAction, IOptions>> getActionsAndOptions()
  {
    return _actionsAndOptions;
  }
  
  
  private final List<FileEdits> _edits = new ArrayList<FileEdits>();
  private final List<Pair<RefactorAction, IOptions>> _actionsAndOptions =
      new ArrayList<Pair<RefactorAction, IOptions>>();
}
