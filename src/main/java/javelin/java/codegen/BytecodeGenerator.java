/*
 * Walks a method's tree as a visitor and emits JVM bytecode into a Bytecode.Program, then gives
 * the program its local slots and runs its branch, mapping and address passes. Statements become
 * labels and jumps, and conditions go through branchIfTrue and branchIfFalse, which short-circuit,
 * fold literal true and false, and pick compare instructions by operand type. Locals get slots as
 * their declarations are met, and each block, switch and for statement restores the next free slot
 * on exit so that sibling scopes reuse slots; temporaries are placed after all locals once the
 * walk ends. Break, continue and return leave enclosing statements through unwindToTargetStmt,
 * which releases monitors, runs finally code and records gaps so those exit paths stay outside the
 * handler ranges that visitTryStmt and visitSynchStmt record afterwards. The walk shares its state
 * through fields, most of which generateBytecodesForMethod resets, so one instance handles one
 * method at a time.
 */
package javelin.java.codegen;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Each visit method is reached through accept on a tree node and appends that node's code to
 * program. Expression visits leave the node's value on the operand stack unless the node is marked
 * ignored, as the assignment, increment and invoke visits show.
 */
final class BytecodeGenerator extends BeAst.Visitor
{

    public BytecodeGenerator()
    {
    }

    /**
     * Sets up fresh per-method state, walks the tree with this visitor, then gives slots to locals
     * and temporaries before the program's own passes run. Slot allocation has to wait until the
     * walk ends, because statements anywhere in the tree create temporaries and those are placed
     * after every local.
     */
    public Bytecode.Program generateBytecodesForMethod(BeAst.Method method)
    {
        theClass = method.clazz;
        blockScope = null;
        tempVariables = new LinkedList();
        tempCounter = 0;
        nextSlot = 0;
        program = new Bytecode.Program();
        method.tree.accept(this);
        allocateLocals();
        program.optimizeBranches();
        program.generateObjectToSourceMappings();
        program.assignAddresses();
        return program;
    }

    /**
     * Makes three passes over the final lists. The first finds the end of the highest slot any
     * declared local uses, the second gives each local still at -1 the next free slots, and the
     * third places every temporary above that, so no temporary shares a slot with a local.
     * Example: locals at slot 0 with size 1 and at slot 1 with size 2 give 3; temporaries of sizes
     * 1 and 2 then get slots 3 and 4, and maxLocals is 6.
     */
    private void allocateLocals()
    {
        // This count is local and starts from zero. The field of the same name tracks the scope
        // position during the walk and is not read here.
        int nextSlot = 0;
        for(java.util.Iterator i = program.localVariables.iterator(); i.hasNext();)
        {
            BeAst.LocalVariable variable = (BeAst.LocalVariable)i.next();
            if(variable.slot + variable.size > nextSlot)
                nextSlot = variable.slot + variable.size;
        }

        for(java.util.Iterator variables = program.localVariables.iterator(); variables.hasNext();)
        {
            BeAst.LocalVariable variable = (BeAst.LocalVariable)variables.next();
            if(variable.slot == -1)
            {
                variable.slot = nextSlot;
                nextSlot += variable.size;
            }
        }

        for(java.util.Iterator temps = tempVariables.iterator(); temps.hasNext();)
        {
            BeAst.LocalVariable temp = (BeAst.LocalVariable)temps.next();
            temp.slot = nextSlot;
            nextSlot += temp.size;
        }

        program.maxLocals = nextSlot;
    }

    /**
     * A variable that already has a slot moves the scope's next free slot to just past it.
     * Otherwise it takes the next free slot and advances it by its size, which is two for the
     * two-slot types. maxSlot keeps the highest point reached, and visitTryStmt uses it to place
     * the locals of a finally subroutine.
     */
    private void allocateLocal(BeAst.LocalVariable local)
    {
        if(local.slot != -1)
            nextSlot = local.slot + local.size;
        else
        {
            local.slot = nextSlot;
            nextSlot += local.size;
        }
        if(nextSlot > maxSlot)
            maxSlot = nextSlot;
    }

    /**
     * Temporaries are named $t0, $t1 and so on and get no slot here. allocateLocals places them
     * after all locals once the walk ends, so each one keeps its own slot for the whole method.
     */
    private BeAst.LocalVariable makeTemporary(int size)
    {
        String name = "$t" + tempCounter++;
        BeAst.LocalVariable tempVar = new BeAst.LocalVariable(name, null, size);
        tempVariables.add(tempVar);
        return tempVar;
    }

    /**
     * Starts an empty list for the declarations of a new scope and returns the enclosing list,
     * which the caller must pass back to closeScope. The chain of open scopes therefore lives on
     * the Java call stack.
     */
    LinkedList openScope()
    {
        LinkedList oldScope = blockScope;
        blockScope = new LinkedList();
        return oldScope;
    }

    /**
     * Ends the live range of each variable declared directly in the closing scope at one label
     * emitted here, then restores the enclosing scope. Variables of nested scopes were already
     * closed by their own blocks.
     */
    void closeScope(LinkedList oldScope)
    {
        for(java.util.Iterator i = blockScope.iterator(); i.hasNext();)
        {
            BeAst.LocalVariable variable = (BeAst.LocalVariable)i.next();
            variable.setEndOfRange(program.emitLabel(program.newLabel()));
        }

        blockScope = oldScope;
    }

    /**
     * Declarations inside get their own scope, and restoring nextSlot on exit lets the next
     * sibling block reuse the same slots. The break label exists only for a labelled block and is
     * emitted after the last statement, so a break to this block lands just past it.
     */
    public void visitBlock(BeAst.Block block)
    {
        LinkedList savedScope = openScope();
        int savedNextSlot = nextSlot;
        program.emitLineNumber(block.lineNumber);
        if(block.hasLabels())
            block.breakLabel = program.newLabel();
        for(java.util.Iterator i = block.stmts.iterator(); i.hasNext();)
        {
            BeAst.Stmt stmt = (BeAst.Stmt)i.next();
            stmt.accept(this);
        }

        if(block.hasLabels())
            program.emitLabel(block.breakLabel);
        nextSlot = savedNextSlot;
        closeScope(savedScope);
    }

    /**
     * Unlike visitBlock, this opens no scope and leaves nextSlot alone. Declarations here belong
     * to the enclosing block, switch or for statement and stay live until that statement ends.
     */
    public void visitDeclBlock(BeAst.DeclBlock block)
    {
        program.emitLineNumber(block.lineNumber);
        for(java.util.Iterator i = block.stmts.iterator(); i.hasNext();)
        {
            BeAst.Stmt stmt = (BeAst.Stmt)i.next();
            stmt.accept(this);
        }

    }

    public void visitEmptyStmt(BeAst.EmptyStmt exprStmt)
    {
    }

    /**
     * The range begins after the initializer, so the variable is not live in the code that
     * computes its own initial value. blockScope must be non-null here; it starts null for each
     * method, and only visitBlock, visitSwitchStmt and visitForStmt set it.
     */
    public void visitLocalVarDeclStmt(BeAst.LocalVarDeclStmt varDeclStmt)
    {
        program.emitLineNumber(varDeclStmt.lineNumber);
        BeAst.LocalVariable variable = varDeclStmt.variable;
        // A declaration already recorded is being emitted a second time, as happens when an
        // inlined finally block is generated at several exits. The copy gets its own entry in the
        // list and goes through allocateLocal again.
        if(program.localVariables.contains(variable))
            variable = variable.copy();
        allocateLocal(variable);
        program.localVariables.add(variable);
        blockScope.add(variable);
        if(varDeclStmt.expr != null)
            varDeclStmt.expr.accept(this);
        variable.setStartOfRange(program.emitLabel(program.newLabel()));
    }

    public void visitExprStmt(BeAst.ExprStmt exprStmt)
    {
        program.emitLineNumber(exprStmt.lineNumber);
        exprStmt.expr.accept(this);
    }

    public void visitIfThenStmt(BeAst.IfThenStmt ifStmt)
    {
        // A literal false condition emits nothing, not even the line number. A literal true emits
        // only the body, plus the break label when the statement is labelled, with no branches.
        if(ifStmt.expr.isLiteralFalse())
            return;
        if(ifStmt.expr.isLiteralTrue())
        {
            if(ifStmt.hasLabels())
                ifStmt.breakLabel = program.newLabel();
            ifStmt.stmt.accept(this);
            if(ifStmt.hasLabels())
                program.emitLabel(ifStmt.breakLabel);
        } else
        {
            // A false condition jumps past the body to endLabel. The break label, when there is
            // one, is placed at the same spot right after it.
            Bytecode.Label endLabel = program.newLabel();
            if(ifStmt.hasLabels())
                ifStmt.breakLabel = program.newLabel();
            program.emitLineNumber(ifStmt.lineNumber);
            branchIfFalse(ifStmt.expr, endLabel);
            ifStmt.stmt.accept(this);
            program.emitLabel(endLabel);
            if(ifStmt.hasLabels())
                program.emitLabel(ifStmt.breakLabel);
        }
    }

    public void visitIfThenElseStmt(BeAst.IfThenElseStmt ifStmt)
    {
        // Literal conditions emit only the branch that can run, plus the break label when the
        // statement is labelled.
        if(ifStmt.expr.isLiteralFalse() || ifStmt.expr.isLiteralTrue())
        {
            if(ifStmt.hasLabels())
                ifStmt.breakLabel = program.newLabel();
            (ifStmt.expr.isLiteralTrue() ? ifStmt.trueStmt : ifStmt.falseStmt).accept(this);
            if(ifStmt.hasLabels())
                program.emitLabel(ifStmt.breakLabel);
        } else
        {
            // The true branch ends with a jump over the else code, and both paths meet at
            // endLabel.
            Bytecode.Label elseLabel = program.newLabel();
            Bytecode.Label endLabel = program.newLabel();
            if(ifStmt.hasLabels())
                ifStmt.breakLabel = program.newLabel();
            program.emitLineNumber(ifStmt.lineNumber);
            branchIfFalse(ifStmt.expr, elseLabel);
            ifStmt.trueStmt.accept(this);
            branchUnconditionally(endLabel);
            program.emitLabel(elseLabel);
            ifStmt.falseStmt.accept(this);
            program.emitLabel(endLabel);
            if(ifStmt.hasLabels())
                program.emitLabel(ifStmt.breakLabel);
        }
    }

    /**
     * Creates the labels of every case before the selector is evaluated, because the dispatch code
     * refers to them. Without a default case, unmatched values go to breakLabel, since
     * defaultLabel starts out as that label.
     */
    public void visitSwitchStmt(BeAst.SwitchStmt switchStmt)
    {
        LinkedList savedScope = openScope();
        int savedNextSlot = nextSlot;
        program.emitLineNumber(switchStmt.lineNumber);
        Bytecode.Label defaultLabel = switchStmt.breakLabel = program.newLabel();
        for(java.util.Iterator i = switchStmt.caseLabels.iterator(); i.hasNext();)
        {
            BeAst.CaseStmt caseStmt = (BeAst.CaseStmt)i.next();
            caseStmt.caseLabel = program.newLabel();
        }

        BeAst.CaseStmt defaultStmt = (BeAst.CaseStmt)switchStmt.defaultStmt;
        if(defaultStmt != null)
            defaultLabel = defaultStmt.caseLabel = program.newLabel();
        switchStmt.expr.accept(this);
        Object table[] = switchStmt.caseLabels.toArray();
        int NLABELS = table.length;
        // With no case labels nothing can match, so the selector is popped and control falls
        // straight into the body code.
        if(NLABELS == 0)
            program.emit(87);
        else
        if(switchStmt.isEnumType)
        {
            // The case constants are compared with the selector by reference, one at a time. The
            // selector is kept in a temporary and reloaded before each constant, and if_acmpeq
            // jumps to the matching case. The default entry is skipped in the loop and is reached
            // by the final goto.
            BeAst.LocalVariable tmp = makeTemporary(1);
            program.emit(58, tmp);
            int len = table.length;
            for(int i = 0; i < len; i++)
            {
                BeAst.CaseStmt caseStmt = (BeAst.CaseStmt)table[i];
                if(caseStmt != defaultStmt)
                {
                    program.emit(25, tmp);
                    caseStmt.fieldValue.accept(this);
                    program.emit(165, caseStmt.caseLabel);
                }
            }

            program.emit(167, defaultLabel);
        } else
        {
            // LOW and HIGH are read from the two ends of the sorted array, so the sort must put
            // the cases in ascending order of value. The lookupswitch pairs built below reuse this
            // order, and a lookupswitch needs its keys ascending.
            Arrays.sort(table);
            int LOW = ((BeAst.CaseStmt)table[0]).value;
            int HIGH = ((BeAst.CaseStmt)table[NLABELS - 1]).value;
            // RANGE is computed in long, so a span from Integer.MIN_VALUE to Integer.MAX_VALUE
            // gives 2^32 instead of overflowing.
            long RANGE = (long)HIGH - LOW + 1L;
            // Worked costs for the values 1, 2, 3 and 10: the table costs 4+10 for space plus 3*3
            // for time, which is 23, and the lookup costs 3+8 plus 3*4, also 23, so the tie goes
            // to tableswitch. For the values 1 and 100 the table costs 113 against 13, and
            // lookupswitch wins.
            long LOOKUP_SPACE_COST = 3 + 2 * NLABELS;
            long LOOKUP_TIME_COST = NLABELS;
            long TABLE_SPACE_COST = 4L + RANGE;
            long TABLE_TIME_COST = 3L;
            // Use a tableswitch when its weighted cost is no worse than a lookupswitch.
            if(TABLE_SPACE_COST + 3L * TABLE_TIME_COST <= LOOKUP_SPACE_COST + 3L * LOOKUP_TIME_COST)
            {
                // Fills one entry for each value from LOW to HIGH, and the values between cases
                // point at defaultLabel. Example: for cases 2 and 5, RANGE is 4 and the table
                // holds case 2, default, default, case 5.
                Bytecode.Label jumpTable[] = new Bytecode.Label[(int)RANGE];
                int tableIndex = 0;
                int jumpIndex = LOW;
                while(tableIndex < NLABELS) 
                {
                    for(; jumpIndex < ((BeAst.CaseStmt)table[tableIndex]).value; jumpIndex++)
                        jumpTable[jumpIndex - LOW] = defaultLabel;

                    jumpTable[jumpIndex - LOW] = ((BeAst.CaseStmt)table[tableIndex]).caseLabel;
                    tableIndex++;
                    jumpIndex++;
                }
                program.emit(170, defaultLabel, LOW, HIGH, jumpTable);
            } else
            {
                Bytecode.LookupSwitch.Pair pairs[] = new Bytecode.LookupSwitch.Pair[table.length];
                for(int i = 0; i < NLABELS; i++)
                {
                    BeAst.CaseStmt caseStmt = (BeAst.CaseStmt)table[i];
                    pairs[i] = new Bytecode.LookupSwitch.Pair(caseStmt.value, caseStmt.caseLabel);
                }

                program.emit(171, defaultLabel, pairs);
            }
        }
        // The bodies come after the dispatch. Each case entry only emits its label, so code that
        // reaches the end of one case without a break flows on into the next.
        for(java.util.Iterator stmts = switchStmt.caseStmts.iterator(); stmts.hasNext();)
        {
            BeAst.Stmt stmt = (BeAst.Stmt)stmts.next();
            stmt.accept(this);
        }

        program.emitLabel(switchStmt.breakLabel);
        // The slot position and scope are restored only after breakLabel, so variables declared in
        // the switch stay live until the whole statement ends.
        nextSlot = savedNextSlot;
        closeScope(savedScope);
    }

    /**
     * Emits only the label that visitSwitchStmt assigned, so it must be visited from inside that
     * switch after the labels are made.
     */
    public void visitCaseStmt(BeAst.CaseStmt caseStmt)
    {
        program.emitLabel(caseStmt.caseLabel);
    }

    /**
     * Puts the test after the body: one jump enters at the test, and the test's own branch to
     * bodyLabel is the loop back, with no extra jump on each pass. continue goes to the test. A
     * literal false condition emits nothing, so the body is never generated.
     */
    public void visitWhileStmt(BeAst.WhileStmt whileStmt)
    {
        if(whileStmt.expr.isLiteralFalse())
            return;
        Bytecode.Label bodyLabel = program.newLabel();
        whileStmt.breakLabel = program.newLabel();
        whileStmt.continueLabel = program.newLabel();
        program.emitLineNumber(whileStmt.lineNumber);
        branchUnconditionally(whileStmt.continueLabel);
        program.emitLabel(bodyLabel);
        whileStmt.stmt.accept(this);
        program.emitLabel(whileStmt.continueLabel);
        // The line number is emitted again so that the test code, which sits after the body, maps
        // back to the loop's line.
        program.emitLineNumber(whileStmt.lineNumber);
        branchIfTrue(whileStmt.expr, bodyLabel);
        program.emitLabel(whileStmt.breakLabel);
    }

    /**
     * The body runs once before any test. continue goes to the test at continueLabel, and a true
     * test jumps back to the top.
     */
    public void visitDoStmt(BeAst.DoStmt doStmt)
    {
        Bytecode.Label bodyLabel = program.newLabel();
        doStmt.breakLabel = program.newLabel();
        doStmt.continueLabel = program.newLabel();
        program.emitLabel(bodyLabel);
        doStmt.stmt.accept(this);
        program.emitLabel(doStmt.continueLabel);
        program.emitLineNumber(doStmt.lineNumber);
        branchIfTrue(doStmt.expr, bodyLabel);
        program.emitLabel(doStmt.breakLabel);
    }

    /**
     * The init statement is inside the new scope, so any variables it declares end with the loop.
     * With a test, the order is init, a jump to the test, body, update and then the test. Without
     * one, init falls straight into the body and the test position holds a jump back to it.
     * continue goes to the update.
     */
    public void visitForStmt(BeAst.ForStmt forStmt)
    {
        LinkedList savedScope = openScope();
        int savedNextSlot = nextSlot;
        Bytecode.Label bodyLabel = program.newLabel();
        Bytecode.Label testLabel = program.newLabel();
        forStmt.breakLabel = program.newLabel();
        forStmt.continueLabel = program.newLabel();
        program.emitLineNumber(forStmt.lineNumber);
        forStmt.initStmt.accept(this);
        if(forStmt.testExpr != null)
            branchUnconditionally(testLabel);
        program.emitLabel(bodyLabel);
        forStmt.bodyStmt.accept(this);
        program.emitLabel(forStmt.continueLabel);
        program.emitLineNumber(forStmt.lineNumber);
        forStmt.updateStmt.accept(this);
        program.emitLabel(testLabel);
        if(forStmt.testExpr == null)
            branchUnconditionally(bodyLabel);
        else
            branchIfTrue(forStmt.testExpr, bodyLabel);
        program.emitLabel(forStmt.breakLabel);
        nextSlot = savedNextSlot;
        closeScope(savedScope);
    }

    /**
     * A labelled break can name itself, because findTargetStmt checks the start statement first.
     * The target is then the break, unwindToTargetStmt returns at once, and the jump lands on the
     * break's own label right after it.
     */
    public void visitBreakStmt(BeAst.BreakStmt breakStmt)
    {
        if(breakStmt.hasLabels())
            breakStmt.breakLabel = program.newLabel();
        program.emitLineNumber(breakStmt.lineNumber);
        BeAst.Stmt targetStmt = findTargetStmt(breakStmt, breakStmt.targetLabel);
        unwindToTargetStmt(breakStmt, targetStmt);
        branchUnconditionally(targetStmt.breakLabel);
        if(breakStmt.hasLabels())
            program.emitLabel(breakStmt.breakLabel);
    }

    /**
     * Cleanup for each statement left behind runs before the jump. The target's continueLabel must
     * already be set, and the loop visits set it before visiting their bodies.
     */
    public void visitContinueStmt(BeAst.ContinueStmt continueStmt)
    {
        program.emitLineNumber(continueStmt.lineNumber);
        BeAst.Stmt targetStmt = findTargetStmt(continueStmt, continueStmt.targetLabel);
        unwindToTargetStmt(continueStmt, targetStmt);
        branchUnconditionally(targetStmt.continueLabel);
    }

    /**
     * The value is computed first. When finally code lies between here and the method root, the
     * value is parked in a temporary while unwindToTargetStmt emits the cleanup, then reloaded for
     * the typed return. Without a value, the plain return instruction is used.
     */
    public void visitReturnStmt(BeAst.ReturnStmt returnStmt)
    {
        program.emitLineNumber(returnStmt.lineNumber);
        if(returnStmt.expr != null)
            returnStmt.expr.accept(this);
        // The null target makes the unwind walk to the root, running every finally block and
        // releasing every monitor on the way out.
        BeAst.LocalVariable savedValue = saveReturnValue(returnStmt);
        unwindToTargetStmt(returnStmt, null);
        restoreReturnValue(returnStmt, savedValue);
        if(returnStmt.expr == null)
            program.emit(177);
        else
        switch(returnStmt.type)
        {
        case 2:
            program.emit(176);
            break;

        case 4:
        case 5:
        case 8:
        case 9:
        case 10:
            program.emit(172);
            break;

        case 6:
            program.emit(174);
            break;

        case 7:
            program.emit(175);
            break;

        case 11:
            program.emit(173);
            break;
        }
    }

    /**
     * Returns null without emitting anything when no try with a finally block encloses the return,
     * or when there is no value; monitors alone do not force a save. Otherwise the value moves
     * from the stack into a new temporary, two slots wide for types 7 and 11, with the store
     * opcode that matches the type. A type outside the switch also gives null and leaves the value
     * on the stack.
     */
    BeAst.LocalVariable saveReturnValue(BeAst.ReturnStmt returnStmt)
    {
        if(!haveFinallyBlocksOnPath(returnStmt, null))
            return null;
        if(returnStmt.expr == null)
            return null;
        BeAst.LocalVariable temp;
        switch(returnStmt.type)
        {
        case 2:
            temp = makeTemporary(1);
            program.emit(58, temp);
            break;

        case 4:
        case 5:
        case 8:
        case 9:
        case 10:
            temp = makeTemporary(1);
            program.emit(54, temp);
            break;

        case 6:
            temp = makeTemporary(1);
            program.emit(56, temp);
            break;

        case 7:
            temp = makeTemporary(2);
            program.emit(57, temp);
            break;

        case 11:
            temp = makeTemporary(2);
            program.emit(55, temp);
            break;

        default:
            temp = null;
            break;
        }
        return temp;
    }

    /**
     * Mirrors saveReturnValue: it loads the temporary with the load opcode for the type, putting
     * the value back on the stack for the return. A null temporary means nothing was saved, and
     * any value is still on the stack.
     */
    void restoreReturnValue(BeAst.ReturnStmt returnStmt, BeAst.LocalVariable savedValue)
    {
        if(savedValue == null)
            return;
        switch(returnStmt.type)
        {
        case 2:
            program.emit(25, savedValue);
            break;

        case 4:
        case 5:
        case 8:
        case 9:
        case 10:
            program.emit(21, savedValue);
            break;

        case 6:
            program.emit(23, savedValue);
            break;

        case 7:
            program.emit(24, savedValue);
            break;

        case 11:
            program.emit(22, savedValue);
            break;
        }
    }

    /**
     * No cleanup is emitted here. The handlers of enclosing try and synchronized statements cover
     * this code, because only unwindToTargetStmt cuts gaps out of their ranges.
     */
    public void visitThrowStmt(BeAst.ThrowStmt throwStmt)
    {
        program.emitLineNumber(throwStmt.lineNumber);
        throwStmt.expr.accept(this);
        program.emit(191);
    }

    /**
     * Lays out the try body, then each catch body, then the finally subroutine when it is not
     * inlined, then a catch-any handler when there is a finally block, with all normal paths
     * meeting at endLabel. Every normal exit from the try or a catch runs the finally code, either
     * as an inlined copy or as a jsr to finallyStart. Handlers are recorded only after the bodies,
     * because the gaps that break, continue and return add to tryStmt.gaps are known only then.
     */
    public void visitTryStmt(BeAst.TryStmt tryStmt)
    {
        if(tryStmt.hasLabels())
            tryStmt.breakLabel = program.newLabel();
        Bytecode.Label tryStart = program.newLabel();
        Bytecode.Label tryEnd = program.newLabel();
        Bytecode.Label finallyStart = program.newLabel();
        Bytecode.Label finallyHandlerStart = program.newLabel();
        Bytecode.Label finallyHandlerEnd = program.newLabel();
        Bytecode.Label endLabel = program.newLabel();
        // finallyLabel is the jsr target that unwindToTargetStmt uses for exits from inside this
        // statement.
        if(tryStmt.finallyBlock != null)
            tryStmt.finallyLabel = finallyStart;
        // Gaps are appended in emission order as pairs of start and end labels. tryGaps counts the
        // ones that fall in the try body, and later ones belong to the catch bodies.
        tryStmt.gaps = new java.util.ArrayList();
        program.emitLabel(tryStart);
        tryStmt.tryBlock.accept(this);
        int tryGaps = tryStmt.gaps.size();
        program.emitLabel(tryEnd);
        program.emitLineNumber(tryStmt.tryBlock.endLineNumber);
        // The normal exit runs the finally code after tryEnd, so it lies outside the ranges
        // covered by the handlers recorded below.
        if(tryStmt.finallyBlock != null)
            if(tryStmt.finallyIsInlined)
                tryStmt.finallyBlock.accept(this);
            else
                program.emit(168, finallyStart);
        branchUnconditionally(endLabel);
        Bytecode.Label catchStarts[] = new Bytecode.Label[tryStmt.catchBlocks.size()];
        Bytecode.Label catchEnds[] = new Bytecode.Label[tryStmt.catchBlocks.size()];
        // catchGaps[i] to catchGaps[i+1] is the slice of tryStmt.gaps made inside catch body i,
        // and it starts where the try body's gaps end. Example: with 2 gaps in the try body and 2
        // more made in the first catch, catchGaps begins 2, 4.
        int catchGaps[] = new int[tryStmt.catchBlocks.size() + 1];
        catchGaps[0] = tryGaps;
        int nCatches = 0;
        for(java.util.Iterator i = tryStmt.catchBlocks.iterator(); i.hasNext();)
        {
            BeAst.CatchBlock catchBlock = (BeAst.CatchBlock)i.next();
            // At handler entry the stack holds only the exception, so the level is set to one and
            // the exception is stored into the catch variable. Marking the variable assigned keeps
            // visitAssignExpr from setting a start of range for it later.
            program.setStackLevel(1);
            catchStarts[nCatches] = program.newLabel();
            program.emitLabel(catchStarts[nCatches]);
            program.emit(58, catchBlock.variable);
            catchBlock.variable.assigned = true;
            catchBlock.stmt.accept(this);
            catchGaps[nCatches + 1] = tryStmt.gaps.size();
            catchEnds[nCatches] = program.newLabel();
            program.emitLabel(catchEnds[nCatches]);
            program.emitLineNumber(catchBlock.stmt.endLineNumber);
            if(tryStmt.finallyBlock != null)
                if(tryStmt.finallyIsInlined)
                    tryStmt.finallyBlock.accept(this);
                else
                    program.emit(168, finallyStart);
            branchUnconditionally(endLabel);
            // Each catch covers only the try body, less its gaps, so an exception thrown in a
            // catch body or in finally code is not caught by a sibling catch.
            recordExceptionHandler(tryStart, tryEnd, tryStmt.gaps, 0, tryGaps, catchStarts[nCatches], catchBlock.type);
            nCatches++;
        }

        program.emitLabel(finallyStart);
        if(tryStmt.finallyBlock != null && !tryStmt.finallyIsInlined)
        {
            int savedNextSlot = nextSlot;
            nextSlot = maxSlot;
            program.setStackLevel(1);
            BeAst.LocalVariable temp = makeTemporary(1);
            program.emit(58, temp);
            tryStmt.finallyBlock.accept(this);
            program.emit(169, temp);
            nextSlot = savedNextSlot;
        }
        program.emitLabel(finallyHandlerStart);
        if(tryStmt.finallyBlock != null)
        {
            program.setStackLevel(1);
            BeAst.LocalVariable temp = makeTemporary(1);
            program.emit(58, temp);
            program.emitLabel(finallyHandlerEnd);
            program.recordExceptionHandler(finallyHandlerStart, finallyHandlerEnd, finallyHandlerStart, null);
            if(tryStmt.finallyIsInlined)
                tryStmt.finallyBlock.accept(this);
            else
                program.emit(168, finallyStart);
            program.emit(25, temp);
            program.emit(191);
            // A null type catches any exception. The covered ranges are the try body and each
            // catch body, and they exclude the finally copies placed after tryEnd and catchEnds
            // and the gaps of the jumps out of them.
            recordExceptionHandler(tryStart, tryEnd, tryStmt.gaps, 0, tryGaps, finallyHandlerStart, null);
            for(int i = 0; i < nCatches; i++)
                recordExceptionHandler(catchStarts[i], catchEnds[i], tryStmt.gaps, catchGaps[i], catchGaps[i + 1], finallyHandlerStart, null);

        }
        // Normal exits from the try and from every catch jump here, past the subroutine and the
        // catch-any handler.
        program.emitLabel(endLabel);
        if(tryStmt.hasLabels())
            program.emitLabel(tryStmt.breakLabel);
    }

    /**
     * Records the handler for start..end less the gaps held in gaps[from..to), in pairs of start
     * and end labels.
     */
    private void recordExceptionHandler(Bytecode.Label start, Bytecode.Label end, java.util.List gaps, int from, int to, Bytecode.Label handler, BeAst.Constant type)
    {
        // Example: with start S, end E, gaps g1, g2, g3, g4, from 0 and to 4, the ranges S to g1,
        // g2 to g3 and g4 to E are recorded. When from equals to, only start to end is recorded.
        // from and to must mark off whole pairs.
        for(int i = from; i < to; i += 2)
        {
            program.recordExceptionHandler(start, (Bytecode.Label)gaps.get(i), handler, type);
            start = (Bytecode.Label)gaps.get(i + 1);
        }
        program.recordExceptionHandler(start, end, handler, type);
    }

    /**
     * visitTryStmt lays out catch blocks itself, so visiting one on its own emits nothing.
     */
    public void visitCatchBlock(BeAst.CatchBlock catchBlock)
    {
    }

    /**
     * Emits the finally statement wherever it is visited. The caller decides whether that is an
     * inlined copy at an exit or the body of the subroutine.
     */
    public void visitFinallyBlock(BeAst.FinallyBlock finallyBlock)
    {
        finallyBlock.stmt.accept(this);
    }

    /**
     * The lock expression is evaluated once and duplicated: one copy goes to a temporary for the
     * releases, and monitorenter consumes the other. The body's normal end releases the lock and
     * jumps past the handler to L5. Exits by break, continue or return release it through
     * unwindToTargetStmt, which reads lockVariable.
     */
    public void visitSynchStmt(BeAst.SynchStmt synchStmt)
    {
        if(synchStmt.hasLabels())
            synchStmt.breakLabel = program.newLabel();
        Bytecode.Label L1 = program.newLabel();
        Bytecode.Label L2 = program.newLabel();
        Bytecode.Label L3 = program.newLabel();
        Bytecode.Label L4 = program.newLabel();
        Bytecode.Label L5 = program.newLabel();
        program.emitLineNumber(synchStmt.lineNumber);
        synchStmt.expr.accept(this);
        program.emit(89);
        synchStmt.lockVariable = makeTemporary(1);
        program.emit(58, synchStmt.lockVariable);
        program.emit(194);
        program.emitLabel(L1);
        // gaps must exist before the body is visited, because unwindToTargetStmt appends to it for
        // exits from the body.
        synchStmt.gaps = new java.util.ArrayList();
        synchStmt.stmt.accept(this);
        program.emit(25, synchStmt.lockVariable);
        program.emit(195);
        program.emitLabel(L2);
        branchUnconditionally(L5);
        // The handler starts with the thrown exception as its only stack entry, releases the lock,
        // and rethrows the exception with athrow.
        program.setStackLevel(1);
        program.emitLabel(L3);
        program.emit(25, synchStmt.lockVariable);
        program.emit(195);
        program.emitLabel(L4);
        program.emit(191);
        // L1 to L2, less the gaps of the jumps out of the body, covers the body and the normal
        // monitorexit. L3 to L4 covers the handler's own monitorexit and points back to L3, so a
        // failing release goes through the handler again before the exception propagates.
        recordExceptionHandler(L1, L2, synchStmt.gaps, 0, synchStmt.gaps.size(), L3, null);
        program.recordExceptionHandler(L3, L4, L3, null);
        program.emitLabel(L5);
        if(synchStmt.hasLabels())
            program.emitLabel(synchStmt.breakLabel);
    }

    /**
     * With a label, the search starts at the statement itself, so a labelled break that names its
     * own label targets itself. Without a label, it starts at the parent and stops at the nearest
     * statement of kind 16, 17 or 18, or of kind 15 as well when the start is of kind 20.
     */
    private BeAst.Stmt findTargetStmt(BeAst.Stmt startStmt, String label)
    {
        BeAst.Stmt target;
        if(label != null)
        {
            for(target = startStmt; target != null; target = target.getParent())
                if(target.hasLabel(label))
                    break;

        } else
        {
            for(target = startStmt.getParent(); target != null; target = target.getParent())
            {
                if(target.kind == 16 || target.kind == 17 || target.kind == 18)
                    break;
                if(startStmt.kind != 20 || target.kind != 15)
                    continue;
                break;
            }

        }
        assert target != null : "break or continue label not found";
        return target;
    }

    /**
     * Emits the cleanup for each statement left on the way from start up to target, innermost
     * first. That is monitorexit for kind 22 and the finally code for kind 19. A null target walks
     * to the root, as a return does. With a finally block on the way, the cleanup from each try
     * statement left, and from after each monitorexit, to the end is a gap in that statement's
     * protected ranges.
     */
    private void unwindToTargetStmt(BeAst.Stmt start, BeAst.Stmt target)
    {
        // A break that targets itself leaves nothing, so it emits no cleanup and no gap.
        if(start == target)
            return;
        // Gaps are recorded only when some try on the path has a finally block. passed collects
        // every gap list opened on the way, so that one end label below can close them all.
        LinkedList passed = haveFinallyBlocksOnPath(start, target) ? new LinkedList() : null;
        BeAst.Stmt stmt = start;
        // The target itself also gets cleanup when it is a try or synchronized statement, because
        // its kind is checked before the while test ends the walk; a break out of a labelled try
        // therefore runs that try's finally code.
        do
        {
            // Reaching the root ends the walk, which is how a null target from a return stops.
            if((stmt = stmt.getParent()) == null)
                break;
            if(stmt.kind == 22)
            {
                BeAst.SynchStmt synchStmt = (BeAst.SynchStmt)stmt;
                program.emit(25, synchStmt.lockVariable);
                program.emit(195);
                if(passed != null)
                {
                    // The gap for a synchronized statement starts after its monitorexit, so the
                    // release itself stays covered by that statement's handler.
                    synchStmt.gaps.add(program.emitLabel(program.newLabel()));
                    passed.add(synchStmt.gaps);
                }
                continue;
            }
            if(stmt.kind == 19)
            {
                BeAst.TryStmt tryStmt = (BeAst.TryStmt)stmt;
                if(passed != null)
                {
                    // For a try, the gap starts before its finally code, so both the finally code
                    // and any later cleanup lie outside that try's handlers.
                    tryStmt.gaps.add(program.emitLabel(program.newLabel()));
                    passed.add(tryStmt.gaps);
                }
                if(tryStmt.finallyBlock != null)
                    if(tryStmt.finallyIsInlined)
                        tryStmt.finallyBlock.accept(this);
                    else
                        program.emit(168, tryStmt.finallyLabel);
                continue;
            }
            // A kind 31 node makes the walk step over its parent without emitting any cleanup for
            // it. If that parent is the target, the walk stops there.
            if(stmt.kind != 31 || (stmt = stmt.getParent()) != target)
                continue;
            break;
        } while(stmt != target);
        if(passed != null)
        {
            // One label after all the cleanup code ends the gap in each list and pairs with the
            // start added above.
            Bytecode.Label gapEnd = program.emitLabel(program.newLabel());
            for(Iterator i = passed.iterator(); i.hasNext();)
                ((java.util.List)i.next()).add(gapEnd);
        }
    }

    /**
     * Walks the same path as unwindToTargetStmt, target included, stepping over the parent of each
     * kind 31 node. It answers true at the first try with a finally block and false once it passes
     * the target or reaches the root.
     */
    private boolean haveFinallyBlocksOnPath(BeAst.Stmt start, BeAst.Stmt target)
    {
        BeAst.Stmt stmt = start;
        do
        {
            stmt = stmt.getParent();
            if(stmt == null)
                return false;
            if(stmt.kind == 19)
            {
                BeAst.TryStmt tryStmt = (BeAst.TryStmt)stmt;
                if(tryStmt.finallyBlock != null)
                    return true;
            } else
            if(stmt.kind == 31)
                stmt = stmt.getParent();
        } while(stmt != target);
        return false;
    }

    /**
     * Only one arm runs, but the program tracks a single stack level along the emitted code. The
     * level is reset before the right arm; otherwise the left arm's value would be counted twice
     * at endLabel.
     */
    public void visitTernaryExpr(BeAst.TernaryExpr ternaryExpr)
    {
        Bytecode.Label elseLabel = program.newLabel();
        Bytecode.Label endLabel = program.newLabel();
        branchIfFalse(ternaryExpr.cond, elseLabel);
        int savedStackLevel = program.getStackLevel();
        ternaryExpr.left.accept(this);
        branchUnconditionally(endLabel);
        program.setStackLevel(savedStackLevel);
        program.emitLabel(elseLabel);
        ternaryExpr.right.accept(this);
        program.emitLabel(endLabel);
    }

    /**
     * Arithmetic kinds evaluate left, then right, and pick the opcode by result type; a type not
     * listed for a kind emits no operator. Comparisons and kinds 47 and 48 become a 0 or 1 value
     * through visitBooleanExpr, and assignments and string concatenations go to their own methods.
     */
    public void visitBinaryExpr(BeAst.BinaryExpr binaryExpr)
    {
        switch(binaryExpr.kind)
        {
        case 37:
            binaryExpr.left.accept(this);
            binaryExpr.right.accept(this);
            switch(binaryExpr.type)
            {
            case 6:
                program.emit(98);
                break;

            case 7:
                program.emit(99);
                break;

            case 10:
                program.emit(96);
                break;

            case 11:
                program.emit(97);
                break;
            }
            break;

        case 38:
            binaryExpr.left.accept(this);
            binaryExpr.right.accept(this);
            switch(binaryExpr.type)
            {
            case 4:
                program.emit(126);
                break;

            case 10:
                program.emit(126);
                break;

            case 11:
                program.emit(127);
                break;
            }
            break;

        case 39:
            visitAssignExpr(binaryExpr);
            break;

        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
        case 47:
        case 48:
            visitBooleanExpr(binaryExpr);
            break;

        case 46:
            binaryExpr.left.accept(this);
            binaryExpr.right.accept(this);
            switch(binaryExpr.type)
            {
            case 6:
                program.emit(110);
                break;

            case 7:
                program.emit(111);
                break;

            case 10:
                program.emit(108);
                break;

            case 11:
                program.emit(109);
                break;
            }
            break;

        case 49:
            binaryExpr.left.accept(this);
            binaryExpr.right.accept(this);
            switch(binaryExpr.type)
            {
            case 6:
                program.emit(106);
                break;

            case 7:
                program.emit(107);
                break;

            case 10:
                program.emit(104);
                break;

            case 11:
                program.emit(105);
                break;
            }
            break;

        case 50:
            binaryExpr.left.accept(this);
            binaryExpr.right.accept(this);
            switch(binaryExpr.type)
            {
            case 4:
                program.emit(128);
                break;

            case 10:
                program.emit(128);
                break;

            case 11:
                program.emit(129);
                break;
            }
            break;

        case 51:
            binaryExpr.left.accept(this);
            binaryExpr.right.accept(this);
            switch(binaryExpr.type)
            {
            case 6:
                program.emit(114);
                break;

            case 7:
                program.emit(115);
                break;

            case 10:
                program.emit(112);
                break;

            case 11:
                program.emit(113);
                break;
            }
            break;

        case 52:
            binaryExpr.left.accept(this);
            binaryExpr.right.accept(this);
            switch(binaryExpr.type)
            {
            case 10:
                program.emit(120);
                break;

            case 11:
                program.emit(121);
                break;
            }
            break;

        case 53:
            binaryExpr.left.accept(this);
            binaryExpr.right.accept(this);
            switch(binaryExpr.type)
            {
            case 10:
                program.emit(122);
                break;

            case 11:
                program.emit(123);
                break;
            }
            break;

        case 54:
            binaryExpr.left.accept(this);
            binaryExpr.right.accept(this);
            switch(binaryExpr.type)
            {
            case 6:
                program.emit(102);
                break;

            case 7:
                program.emit(103);
                break;

            case 10:
                program.emit(100);
                break;

            case 11:
                program.emit(101);
                break;
            }
            break;

        case 55:
            binaryExpr.left.accept(this);
            binaryExpr.right.accept(this);
            switch(binaryExpr.type)
            {
            case 10:
                program.emit(124);
                break;

            case 11:
                program.emit(125);
                break;
            }
            break;

        case 56:
            binaryExpr.left.accept(this);
            binaryExpr.right.accept(this);
            switch(binaryExpr.type)
            {
            case 4:
                program.emit(130);
                break;

            case 10:
                program.emit(130);
                break;

            case 11:
                program.emit(131);
                break;
            }
            break;

        case 104:
            visitConcatAssignExpr(binaryExpr);
            break;

        case 105:
            visitConcatExpr(binaryExpr);
            break;

        // Kind 102 evaluates the left side for its effects, drops its value, and leaves the right
        // side's value as the result.
        case 102:
            binaryExpr.left.accept(this);
            program.emit(87);
            binaryExpr.right.accept(this);
            break;

        default:
            break;
        }
    }

    /**
     * The target's operands go on the stack before the right side, followed by the store. When the
     * result is used, a dup form copies the value beneath the target's operands so that it
     * survives the store. That is dup_x2 beneath an array and index, dup_x1 beneath an instance,
     * and plain dup for locals and statics, with the dup2 forms for types 7 and 11, whose values
     * take two slots.
     */
    public void visitAssignExpr(BeAst.BinaryExpr assignExpr)
    {
        switch(assignExpr.left.kind)
        {
        case 83:
            BeAst.ArrayRefExpr arrayRef = (BeAst.ArrayRefExpr)assignExpr.left;
            arrayRef.array.accept(this);
            arrayRef.index.accept(this);
            assignExpr.right.accept(this);
            switch(assignExpr.type)
            {
            case 6:
                if(!assignExpr.ignored)
                    program.emit(91);
                program.emit(81);
                break;

            case 7:
                if(!assignExpr.ignored)
                    program.emit(94);
                program.emit(82);
                break;

            case 4:
            case 8:
                if(!assignExpr.ignored)
                    program.emit(91);
                program.emit(84);
                break;

            case 5:
                if(!assignExpr.ignored)
                    program.emit(91);
                program.emit(85);
                break;

            case 9:
                if(!assignExpr.ignored)
                    program.emit(91);
                program.emit(86);
                break;

            case 10:
                if(!assignExpr.ignored)
                    program.emit(91);
                program.emit(79);
                break;

            case 11:
                if(!assignExpr.ignored)
                    program.emit(94);
                program.emit(80);
                break;

            case 2:
                if(!assignExpr.ignored)
                    program.emit(91);
                program.emit(83);
                break;
            }
            break;

        case 84:
            BeAst.FieldRefExpr fieldRef = (BeAst.FieldRefExpr)assignExpr.left;
            fieldRef.instance.accept(this);
            assignExpr.right.accept(this);
            switch(assignExpr.type)
            {
            case 7:
            case 11:
                if(!assignExpr.ignored)
                    program.emit(93);
                putField(fieldRef);
                break;

            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
                if(!assignExpr.ignored)
                    program.emit(90);
                putField(fieldRef);
                break;

            case 4:
            case 2:
                if(!assignExpr.ignored)
                    program.emit(90);
                putField(fieldRef);
                break;
            }
            break;

        case 85:
            BeAst.LocalRefExpr localRef = (BeAst.LocalRefExpr)assignExpr.left;
            switch(assignExpr.type)
            {
            case 2:
                assignExpr.right.accept(this);
                if(!assignExpr.ignored)
                    program.emit(89);
                program.emit(58, localRef.variable);
                break;

            case 5:
            case 8:
            case 9:
            case 10:
                // Types 5, 8, 9 and 10 try an iinc first. When the shape does not match, control
                // falls into the general store of case 4.
                if(matchIncrementExpression(assignExpr))
                    break;
                // fall through

            case 4:
                assignExpr.right.accept(this);
                if(!assignExpr.ignored)
                    program.emit(89);
                program.emit(54, localRef.variable);
                break;

            case 6:
                assignExpr.right.accept(this);
                if(!assignExpr.ignored)
                    program.emit(89);
                program.emit(56, localRef.variable);
                break;

            case 7:
                assignExpr.right.accept(this);
                if(!assignExpr.ignored)
                    program.emit(92);
                program.emit(57, localRef.variable);
                break;

            case 11:
                assignExpr.right.accept(this);
                if(!assignExpr.ignored)
                    program.emit(92);
                program.emit(55, localRef.variable);
                break;
            }
            // The first assignment starts the variable's live range right after the store, and
            // later assignments leave the range alone.
            if(!localRef.variable.assigned)
            {
                localRef.variable.assigned = true;
                localRef.variable.setStartOfRange(program.emitLabel(program.newLabel()));
            }
            break;

        case 86:
            BeAst.FieldRefExpr staticRef = (BeAst.FieldRefExpr)assignExpr.left;
            // A static reached through an instance expression still evaluates that expression for
            // its effects, then pops it, since the store needs no object.
            if(staticRef.instance != null)
            {
                staticRef.instance.accept(this);
                program.emit(87);
            }
            assignExpr.right.accept(this);
            switch(assignExpr.type)
            {
            case 7:
            case 11:
                if(!assignExpr.ignored)
                    program.emit(92);
                putStatic(staticRef);
                break;

            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
                if(!assignExpr.ignored)
                    program.emit(89);
                putStatic(staticRef);
                break;

            case 4:
            case 2:
                if(!assignExpr.ignored)
                    program.emit(89);
                putStatic(staticRef);
                break;
            }
            break;

        default:
            // Only the four target kinds above can be assigned, and any other kind is rejected
            // here.
            throw new IllegalStateException("Illegal assignment kind:" + assignExpr.left.kind);
        }
    }

    /**
     * Matches a kind 37 sum of the same local and a kind 87 int literal, with the literal on
     * either side, or a kind 54 difference with the literal on the right. It emits iinc by k, or
     * by -k for the difference, in place of load, arithmetic and store. When the result is used,
     * the new value is loaded back. Example: v = v - 5 becomes iinc v by -5. It returns false and
     * emits nothing for any other shape, so the caller uses the general store.
     */
    private boolean matchIncrementExpression(BeAst.BinaryExpr assignExpr)
    {
        BeAst.LocalVariable v = ((BeAst.LocalRefExpr)assignExpr.left).variable;
        if(assignExpr.right.kind == 37)
        {
            BeAst.BinaryExpr rhsExpr = (BeAst.BinaryExpr)assignExpr.right;
            if(rhsExpr.right.kind == 87)
            {
                int k = ((BeAst.IntLiteral)rhsExpr.right).value;
                if(rhsExpr.left.kind == 85)
                {
                    BeAst.LocalRefExpr localExpr = (BeAst.LocalRefExpr)rhsExpr.left;
                    if(localExpr.variable == v && k >= -32768 && k < 32767)
                    {
                        program.emit(132, v, k);
                        if(!assignExpr.ignored)
                            program.emit(21, v);
                        return true;
                    }
                }
            } else
            if(rhsExpr.left.kind == 87)
            {
                int k = ((BeAst.IntLiteral)rhsExpr.left).value;
                if(rhsExpr.right.kind == 85)
                {
                    BeAst.LocalRefExpr localExpr = (BeAst.LocalRefExpr)rhsExpr.right;
                    if(localExpr.variable == v && k >= -32768 && k < 32767)
                    {
                        program.emit(132, v, k);
                        if(!assignExpr.ignored)
                            program.emit(21, v);
                        return true;
                    }
                }
            }
        } else
        if(assignExpr.right.kind == 54)
        {
            BeAst.BinaryExpr rhsExpr = (BeAst.BinaryExpr)assignExpr.right;
            if(rhsExpr.right.kind == 87)
            {
                int k = ((BeAst.IntLiteral)rhsExpr.right).value;
                if(rhsExpr.left.kind == 85)
                {
                    BeAst.LocalRefExpr localExpr = (BeAst.LocalRefExpr)rhsExpr.left;
                    if(localExpr.variable == v && k >= -32767 && k < 32768)
                    {
                        program.emit(132, v, -k);
                        if(!assignExpr.ignored)
                            program.emit(21, v);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Most kinds evaluate the child and apply a single conversion or arithmetic opcode, and the
     * type-dependent kinds pick that opcode by the node's type.
     */
    public void visitUnaryExpr(BeAst.UnaryExpr unaryExpr)
    {
        switch(unaryExpr.kind)
        {
        case 69:
            unaryExpr.child.accept(this);
            program.emit(147);
            break;

        case 70:
            unaryExpr.child.accept(this);
            program.emit(138);
            break;

        case 71:
            unaryExpr.child.accept(this);
            program.emit(137);
            break;

        case 72:
            unaryExpr.child.accept(this);
            program.emit(136);
            break;

        case 63:
            unaryExpr.child.accept(this);
            program.emit(140);
            break;

        case 64:
            unaryExpr.child.accept(this);
            program.emit(145);
            break;

        case 57:
            unaryExpr.child.accept(this);
            program.emit(190);
            break;

        case 62:
            unaryExpr.child.accept(this);
            program.emit(139);
            break;

        case 60:
            unaryExpr.child.accept(this);
            program.emit(143);
            break;

        case 58:
            unaryExpr.child.accept(this);
            program.emit(144);
            break;

        case 61:
            unaryExpr.child.accept(this);
            program.emit(141);
            break;

        case 65:
            unaryExpr.child.accept(this);
            program.emit(146);
            break;

        case 68:
            unaryExpr.child.accept(this);
            program.emit(133);
            break;

        case 67:
            unaryExpr.child.accept(this);
            program.emit(134);
            break;

        case 66:
            unaryExpr.child.accept(this);
            program.emit(135);
            break;

        case 59:
            unaryExpr.child.accept(this);
            program.emit(142);
            break;

        case 78:
        case 77:
            visitPostIncrementDecrementExpr(unaryExpr);
            break;

        case 73:
            visitBooleanExpr(unaryExpr);
            break;

        case 74:
            unaryExpr.child.accept(this);
            switch(unaryExpr.type)
            {
            case 6:
                program.emit(118);
                break;

            case 7:
                program.emit(119);
                break;

            case 10:
                program.emit(116);
                break;

            case 11:
                program.emit(117);
                break;
            }
            break;

        // newarray takes its element type from the node's type.
        case 75:
            unaryExpr.child.accept(this);
            program.emit(188, unaryExpr.type);
            break;

        // XOR with -1 flips every bit. For type 11 the -1 is widened with i2l first so that both
        // operands are long.
        case 76:
            unaryExpr.child.accept(this);
            switch(unaryExpr.type)
            {
            case 10:
                program.emit(2);
                program.emit(130);
                break;

            case 11:
                program.emit(2);
                program.emit(133);
                program.emit(131);
                break;
            }
            break;

        // The child's value stays on the stack. getClass is called on a copy and its result
        // dropped, so a null value throws NullPointerException at this point.
        case 103:
            unaryExpr.child.accept(this);
            program.emit(89);
            program.emit(182, theClass.constantPool.addMethodRef("java/lang/Object", "getClass", "()Ljava/lang/Class;"));
            program.emit(87);
            break;

        default:
            break;
        }
    }

    /**
     * Each kind evaluates the child and applies one instruction that takes the node's type as
     * operand: anewarray for kind 94, checkcast for kind 95 and instanceof for kind 96.
     */
    public void visitUnaryTypeExpr(BeAst.UnaryTypeExpr unaryExpr)
    {
        switch(unaryExpr.kind)
        {
        case 94:
            unaryExpr.child.accept(this);
            program.emit(189, unaryExpr.type);
            break;

        case 95:
            unaryExpr.child.accept(this);
            program.emit(192, unaryExpr.type);
            break;

        case 96:
            unaryExpr.child.accept(this);
            program.emit(193, unaryExpr.type);
            break;
        }
    }

    /**
     * The old value is the result when the result is used. It is copied beneath the target's
     * operands before the new value is computed and stored. A field read through a cast (kind 95)
     * is the target, and the cast applies to the value read.
     */
    public void visitPostIncrementDecrementExpr(BeAst.UnaryExpr unaryExpr)
    {
        boolean increment = unaryExpr.kind == 78;
        BeAst.UnaryTypeExpr cast = unaryExpr.child.kind == 95 ? (BeAst.UnaryTypeExpr)unaryExpr.child : null;
        BeAst.Expr child = cast != null ? cast.child : unaryExpr.child;
        switch(child.kind)
        {
        case 83:
            // Stack for an array element: array, index; dup2 gives array, index, array, index; the
            // load gives array, index, old; dup_x2 puts old beneath the array. Then 1 is pushed,
            // added or subtracted, and the new value stored, which leaves old behind when it is
            // used. Types 7 and 11 use dup2_x2.
            BeAst.ArrayRefExpr arrayRef = (BeAst.ArrayRefExpr)unaryExpr.child;
            arrayRef.array.accept(this);
            arrayRef.index.accept(this);
            switch(unaryExpr.type)
            {
            case 6:
                program.emit(92);
                program.emit(48);
                if(!unaryExpr.ignored)
                    program.emit(91);
                program.emit(12);
                program.emit(increment ? 98 : 102);
                program.emit(81);
                break;

            case 7:
                program.emit(92);
                program.emit(49);
                if(!unaryExpr.ignored)
                    program.emit(94);
                program.emit(15);
                program.emit(increment ? 99 : 103);
                program.emit(82);
                break;

            case 8:
                program.emit(92);
                program.emit(51);
                if(!unaryExpr.ignored)
                    program.emit(91);
                program.emit(4);
                program.emit(increment ? 96 : 100);
                program.emit(84);
                break;

            case 5:
                program.emit(92);
                program.emit(52);
                if(!unaryExpr.ignored)
                    program.emit(91);
                program.emit(4);
                program.emit(increment ? 96 : 100);
                program.emit(85);
                break;

            case 9:
                program.emit(92);
                program.emit(53);
                if(!unaryExpr.ignored)
                    program.emit(91);
                program.emit(4);
                program.emit(increment ? 96 : 100);
                program.emit(86);
                break;

            case 10:
                program.emit(92);
                program.emit(46);
                if(!unaryExpr.ignored)
                    program.emit(91);
                program.emit(4);
                program.emit(increment ? 96 : 100);
                program.emit(79);
                break;

            case 11:
                program.emit(92);
                program.emit(47);
                if(!unaryExpr.ignored)
                    program.emit(94);
                program.emit(10);
                program.emit(increment ? 97 : 101);
                program.emit(80);
                break;

            case 2:
                program.emit(92);
                program.emit(50);
                if(!unaryExpr.ignored)
                    program.emit(91);
                ((BeAst.BoxPostIncrementExpr)unaryExpr).incr.accept(this);
                program.emit(83);
                break;
            }
            break;

        case 84:
            // Stack for a field: instance; dup and getfield give instance, old. dup_x1, or dup2_x1
            // for types 7 and 11, keeps old beneath the instance before the new value is computed
            // and stored.
            BeAst.FieldRefExpr fieldRef = (BeAst.FieldRefExpr)child;
            fieldRef.instance.accept(this);
            switch(unaryExpr.type)
            {
            case 6:
                program.emit(89);
                getField(fieldRef);
                if(!unaryExpr.ignored)
                    program.emit(90);
                program.emit(12);
                program.emit(increment ? 98 : 102);
                putField(fieldRef);
                break;

            case 7:
                program.emit(89);
                getField(fieldRef);
                if(!unaryExpr.ignored)
                    program.emit(93);
                program.emit(15);
                program.emit(increment ? 99 : 103);
                putField(fieldRef);
                break;

            case 8:
            case 9:
            case 10:
                program.emit(89);
                getField(fieldRef);
                if(!unaryExpr.ignored)
                    program.emit(90);
                program.emit(4);
                program.emit(increment ? 96 : 100);
                putField(fieldRef);
                break;

            case 5:
                program.emit(89);
                getField(fieldRef);
                if(!unaryExpr.ignored)
                    program.emit(90);
                program.emit(4);
                program.emit(increment ? 96 : 100);
                putField(fieldRef);
                break;

            case 11:
                program.emit(89);
                getField(fieldRef);
                if(!unaryExpr.ignored)
                    program.emit(93);
                program.emit(10);
                program.emit(increment ? 97 : 101);
                putField(fieldRef);
                break;

            case 2:
                program.emit(89);
                getField(fieldRef);
                if(cast != null)
                    program.emit(192, cast.type);
                if(!unaryExpr.ignored)
                    program.emit(90);
                ((BeAst.BoxPostIncrementExpr)unaryExpr).incr.accept(this);
                putField(fieldRef);
                break;
            }
            break;

        case 85:
            BeAst.LocalRefExpr localRef = (BeAst.LocalRefExpr)unaryExpr.child;
            switch(unaryExpr.type)
            {
            case 6:
                program.emit(23, localRef.variable);
                if(!unaryExpr.ignored)
                    program.emit(89);
                program.emit(12);
                program.emit(increment ? 98 : 102);
                program.emit(56, localRef.variable);
                break;

            case 7:
                program.emit(24, localRef.variable);
                if(!unaryExpr.ignored)
                    program.emit(92);
                program.emit(15);
                program.emit(increment ? 99 : 103);
                program.emit(57, localRef.variable);
                break;

            // For types 5, 8 and 9, the sum is narrowed back to the variable's width before the
            // store, with i2c, i2b and i2s respectively.
            case 5:
                program.emit(21, localRef.variable);
                if(!unaryExpr.ignored)
                    program.emit(89);
                program.emit(4);
                program.emit(increment ? 96 : 100);
                program.emit(146);
                program.emit(54, localRef.variable);
                break;

            case 8:
                program.emit(21, localRef.variable);
                if(!unaryExpr.ignored)
                    program.emit(89);
                program.emit(4);
                program.emit(increment ? 96 : 100);
                program.emit(145);
                program.emit(54, localRef.variable);
                break;

            case 9:
                program.emit(21, localRef.variable);
                if(!unaryExpr.ignored)
                    program.emit(89);
                program.emit(4);
                program.emit(increment ? 96 : 100);
                program.emit(147);
                program.emit(54, localRef.variable);
                break;

            // Type 10 needs no stack arithmetic: the old value is loaded only when it is used, and
            // iinc then changes the slot in place by 1 or -1.
            case 10:
                if(!unaryExpr.ignored)
                    program.emit(21, localRef.variable);
                program.emit(132, localRef.variable, increment ? 1 : -1);
                break;

            case 11:
                program.emit(22, localRef.variable);
                if(!unaryExpr.ignored)
                    program.emit(92);
                program.emit(10);
                program.emit(increment ? 97 : 101);
                program.emit(55, localRef.variable);
                break;

            // The old value is loaded and copied when used, then incr's code runs, and its result
            // is stored back into the local.
            case 2:
                program.emit(25, localRef.variable);
                if(!unaryExpr.ignored)
                    program.emit(89);
                ((BeAst.BoxPostIncrementExpr)unaryExpr).incr.accept(this);
                program.emit(58, localRef.variable);
                break;
            }
            break;

        case 86:
            // A static reached through an instance evaluates that expression for its effects and
            // pops it. The old value then comes from getstatic and is copied with dup or dup2 when
            // used.
            BeAst.FieldRefExpr staticRef = (BeAst.FieldRefExpr)unaryExpr.child;
            if(staticRef.instance != null)
            {
                staticRef.instance.accept(this);
                program.emit(87);
            }
            switch(unaryExpr.type)
            {
            case 6:
                getStatic(staticRef);
                if(!unaryExpr.ignored)
                    program.emit(89);
                program.emit(12);
                program.emit(increment ? 98 : 102);
                putStatic(staticRef);
                break;

            case 7:
                getStatic(staticRef);
                if(!unaryExpr.ignored)
                    program.emit(92);
                program.emit(15);
                program.emit(increment ? 99 : 103);
                putStatic(staticRef);
                break;

            case 8:
            case 9:
            case 10:
                getStatic(staticRef);
                if(!unaryExpr.ignored)
                    program.emit(89);
                program.emit(4);
                program.emit(increment ? 96 : 100);
                putStatic(staticRef);
                break;

            case 5:
                getStatic(staticRef);
                if(!unaryExpr.ignored)
                    program.emit(89);
                program.emit(4);
                program.emit(increment ? 96 : 100);
                putStatic(staticRef);
                break;

            case 11:
                getStatic(staticRef);
                if(!unaryExpr.ignored)
                    program.emit(92);
                program.emit(10);
                program.emit(increment ? 97 : 101);
                putStatic(staticRef);
                break;

            case 2:
                getStatic(staticRef);
                if(!unaryExpr.ignored)
                    program.emit(89);
                ((BeAst.BoxPostIncrementExpr)unaryExpr).incr.accept(this);
                putStatic(staticRef);
                break;
            }
            break;
        }
    }

    /**
     * A shared node reuses the array and index already on the stack: dup2 copies them instead of
     * evaluating the two expressions again. The load opcode follows the element type, and types 4
     * and 8 share baload.
     */
    public void visitArrayRefExpr(BeAst.ArrayRefExpr arrayRefExpr)
    {
        if(arrayRefExpr.shared)
            program.emit(92);
        else
        {
            arrayRefExpr.array.accept(this);
            arrayRefExpr.index.accept(this);
        }
        switch(arrayRefExpr.type)
        {
        case 6:
            program.emit(48);
            break;

        case 7:
            program.emit(49);
            break;

        case 4:
        case 8:
            program.emit(51);
            break;

        case 5:
            program.emit(52);
            break;

        case 9:
            program.emit(53);
            break;

        case 10:
            program.emit(46);
            break;

        case 11:
            program.emit(47);
            break;

        case 2:
            program.emit(50);
            break;
        }
    }

    /**
     * For a static field of kind 86, an instance expression is evaluated for its effects and
     * popped unless the node is shared. For an instance field, a shared node copies the object
     * already on the stack with dup instead of evaluating it again.
     */
    public void visitFieldRefExpr(BeAst.FieldRefExpr fieldRefExpr)
    {
        if(fieldRefExpr.kind == 86)
        {
            if(fieldRefExpr.instance != null && !fieldRefExpr.shared)
            {
                fieldRefExpr.instance.accept(this);
                program.emit(87);
            }
            getStatic(fieldRefExpr);
        } else
        {
            if(fieldRefExpr.shared)
                program.emit(89);
            else
                fieldRefExpr.instance.accept(this);
            getField(fieldRefExpr);
        }
    }

    /**
     * Types 4, 5, 8, 9 and 10 all load with iload, while 6, 7, 11 and 2 use fload, dload, lload
     * and aload. A type outside these emits nothing.
     */
    public void visitLocalRefExpr(BeAst.LocalRefExpr localRefExpr)
    {
        BeAst.LocalVariable variable = localRefExpr.variable;
        switch(localRefExpr.type)
        {
        case 2:
            program.emit(25, variable);
            break;

        case 4:
            program.emit(21, variable);
            break;

        case 5:
            program.emit(21, variable);
            break;

        case 6:
            program.emit(23, variable);
            break;

        case 7:
            program.emit(24, variable);
            break;

        case 8:
            program.emit(21, variable);
            break;

        case 9:
            program.emit(21, variable);
            break;

        case 10:
            program.emit(21, variable);
            break;

        case 11:
            program.emit(22, variable);
            break;
        }
    }

    /**
     * Creates the array with the initializer count as its length, using anewarray with
     * referenceType for kind 99 and newarray otherwise, then stores each element at its index.
     * Each store starts with dup, so the array stays on the stack as the result. Example: three
     * initializers push 3, create the array, and store at indexes 0, 1 and 2.
     */
    public void visitInitArrayExpr(BeAst.InitArrayExpr initArrayExpr)
    {
        int arrayLength = initArrayExpr.initializers.size();
        if(initArrayExpr.kind == 99)
        {
            pushIntegerLiteral(arrayLength);
            program.emit(189, initArrayExpr.referenceType);
        } else
        {
            pushIntegerLiteral(arrayLength);
            program.emit(188, initArrayExpr.type);
        }
        int element = 0;
        for(java.util.Iterator i = initArrayExpr.initializers.iterator(); i.hasNext();)
        {
            BeAst.Expr expr = (BeAst.Expr)i.next();
            program.emit(89);
            pushIntegerLiteral(element++);
            expr.accept(this);
            switch(initArrayExpr.type)
            {
            case 6:
                program.emit(81);
                break;

            case 7:
                program.emit(82);
                break;

            case 4:
            case 8:
                program.emit(84);
                break;

            case 5:
                program.emit(85);
                break;

            case 9:
                program.emit(86);
                break;

            case 10:
                program.emit(79);
                break;

            case 11:
                program.emit(80);
                break;

            case 2:
                program.emit(83);
                break;

            default:
                assert false;
                break;
            }
        }

    }

    /**
     * Pushes one count for each listed dimension and creates the array with a single
     * multianewarray, whose dimension operand is that count.
     */
    public void visitNewArrayExpr(BeAst.NewArrayExpr newArrayExpr)
    {
        int nDims = newArrayExpr.counts.size();
        for(java.util.Iterator i = newArrayExpr.counts.iterator(); i.hasNext();)
        {
            BeAst.Expr expr = (BeAst.Expr)i.next();
            expr.accept(this);
        }

        program.emit(197, newArrayExpr.arrayType, nDims);
    }

    /**
     * Kind 100 duplicates the instance, so one copy is left after invokespecial consumes the
     * other. Kind 81 uses invokestatic, so its instance expression is evaluated only for its
     * effects and popped. An ignored result is popped, with pop2 for types 7 and 11; types not
     * listed are not popped.
     */
    public void visitInvokeExpr(BeAst.InvokeExpr invokeExpr)
    {
        if(invokeExpr.instance != null)
        {
            invokeExpr.instance.accept(this);
            if(invokeExpr.kind == 100)
                program.emit(89);
            if(invokeExpr.kind == 81)
                program.emit(87);
        }
        for(java.util.Iterator i = invokeExpr.arguments.iterator(); i.hasNext();)
        {
            BeAst.Expr argExpr = (BeAst.Expr)i.next();
            argExpr.accept(this);
        }

        switch(invokeExpr.kind)
        {
        case 79:
            program.emit(185, invokeExpr.method);
            break;

        case 100:
        case 80:
            program.emit(183, invokeExpr.method);
            break;

        case 81:
            program.emit(184, invokeExpr.method);
            break;

        case 82:
            program.emit(182, invokeExpr.method);
            break;
        }
        if(invokeExpr.ignored)
            switch(invokeExpr.type)
            {
            case 7:
            case 11:
                program.emit(88);
                break;

            case 2:
            case 6:
            case 4:
            case 5:
            case 8:
            case 9:
            case 10:
                program.emit(87);
                break;
            }
    }

    /**
     * Emits only the new instruction for the type, and nothing here invokes a constructor.
     */
    public void visitNewExpr(BeAst.NewExpr newExpr)
    {
        program.emit(187, newExpr.typeSpec);
    }

    public void visitIntLiteral(BeAst.IntLiteral literalExpr)
    {
        pushIntegerLiteral(literalExpr.value);
    }

    /**
     * 0 and 1 have their own constant opcodes. Any other value goes through the constant pool with
     * ldc2_w.
     */
    public void visitLongLiteral(BeAst.LongLiteral literalExpr)
    {
        long value = literalExpr.value;
        if(value == 0L)
            program.emit(9);
        else
        if(value == 1L)
            program.emit(10);
        else
            program.emit(20, theClass.constantPool.addLong(value));
    }

    /**
     * Values are matched by bit pattern rather than by ==, so -0.0f, whose bits are not zero, is
     * loaded from the constant pool instead of becoming positive zero. The two other patterns
     * select fconst_1 and fconst_2.
     */
    public void visitFloatLiteral(BeAst.FloatLiteral literalExpr)
    {
        float value = literalExpr.value;
        int bits = Float.floatToIntBits(value);
        if(bits == 0)
            program.emit(11);
        else
        if(bits == 0x3f800000)
            program.emit(12);
        else
        if(bits == 0x40000000)
            program.emit(13);
        else
            program.emit(19, theClass.constantPool.addFloat(value));
    }

    /**
     * As with floats, matching by bit pattern keeps -0.0 out of dconst_0, and the second pattern
     * selects dconst_1.
     */
    public void visitDoubleLiteral(BeAst.DoubleLiteral literalExpr)
    {
        double value = literalExpr.value;
        long bits = Double.doubleToLongBits(value);
        if(bits == 0L)
            program.emit(14);
        else
        if(bits == 0x3ff0000000000000L)
            program.emit(15);
        else
            program.emit(20, theClass.constantPool.addDouble(value));
    }

    /**
     * Strings always go through the constant pool and are loaded with ldc.
     */
    public void visitStringLiteral(BeAst.StringLiteral literalExpr)
    {
        String value = literalExpr.value;
        program.emit(19, theClass.constantPool.addString(value));
    }

    public void visitNullLiteral(BeAst.NullLiteral literalExpr)
    {
        program.emit(1);
    }

    public void visitClassLiteral(BeAst.ClassLiteral literalExpr)
    {
        program.emit(19, literalExpr.valueAsConstant(theClass.constantPool));
    }

    /**
     * Turns a condition into an int 0 or 1 by way of the branch code: 1 when the condition holds,
     * and 0 after a jump to falseLabel.
     */
    public void visitBooleanExpr(BeAst.Expr expr)
    {
        Bytecode.Label falseLabel = program.newLabel();
        Bytecode.Label endLabel = program.newLabel();
        branchIfFalse(expr, falseLabel);
        program.emit(4);
        branchUnconditionally(endLabel);
        program.emitLabel(falseLabel);
        program.emit(3);
        program.emitLabel(endLabel);
    }

    private void branchUnconditionally(Bytecode.Label label)
    {
        program.emit(167, label);
    }

    /**
     * Jumps to target when expr is true and falls through otherwise, without building a 0 or 1
     * value. Kind 73 turns into branchIfFalse on the child. Kind 48 jumps when either side is true
     * and tests the right side only when the left did not jump. Kind 47 jumps only when both sides
     * are true and skips the right side when the left is false. A literal false emits nothing at
     * all.
     */
    private void branchIfTrue(BeAst.Expr expr, Bytecode.Label target)
    {
        if(expr.isLiteralFalse())
            return;
        if(expr.isLiteralTrue())
            branchUnconditionally(target);
        else
        if(expr.kind == 73)
            branchIfFalse(((BeAst.UnaryExpr)expr).child, target);
        else
        if(expr.kind == 48)
        {
            branchIfTrue(((BeAst.BinaryExpr)expr).left, target);
            branchIfTrue(((BeAst.BinaryExpr)expr).right, target);
        } else
        if(expr.kind == 47)
        {
            Bytecode.Label skipLabel = program.newLabel();
            branchIfFalse(((BeAst.BinaryExpr)expr).left, skipLabel);
            branchIfTrue(((BeAst.BinaryExpr)expr).right, target);
            program.emitLabel(skipLabel);
        } else
        if(expr.kind == 36)
        {
            Bytecode.Label elseLabel = program.newLabel();
            Bytecode.Label endLabel = program.newLabel();
            branchIfFalse(((BeAst.TernaryExpr)expr).cond, elseLabel);
            branchIfTrue(((BeAst.TernaryExpr)expr).left, target);
            branchUnconditionally(endLabel);
            program.emitLabel(elseLabel);
            branchIfTrue(((BeAst.TernaryExpr)expr).right, target);
            program.emitLabel(endLabel);
        } else
        if(expr.kind >= 40 && expr.kind <= 45)
            compareAndBranch(true, expr, target);
        else
        {
            // Any other expression is computed as an int and tested against zero with ifne.
            expr.accept(this);
            program.emit(154, target);
        }
    }

    /**
     * Mirrors branchIfTrue and jumps when expr is false. Kind 48 skips past the right side once
     * the left is true, so it jumps only when both sides are false. Kind 47 jumps as soon as
     * either side is false. Kind 36 tests whichever arm its condition selects.
     */
    private void branchIfFalse(BeAst.Expr expr, Bytecode.Label target)
    {
        if(expr.isLiteralFalse())
        {
            branchUnconditionally(target);
            return;
        }
        if(expr.isLiteralTrue())
            return;
        if(expr.kind == 73)
            branchIfTrue(((BeAst.UnaryExpr)expr).child, target);
        else
        if(expr.kind == 48)
        {
            Bytecode.Label skipLabel = program.newLabel();
            branchIfTrue(((BeAst.BinaryExpr)expr).left, skipLabel);
            branchIfFalse(((BeAst.BinaryExpr)expr).right, target);
            program.emitLabel(skipLabel);
        } else
        if(expr.kind == 47)
        {
            branchIfFalse(((BeAst.BinaryExpr)expr).left, target);
            branchIfFalse(((BeAst.BinaryExpr)expr).right, target);
        } else
        if(expr.kind == 36)
        {
            Bytecode.Label elseLabel = program.newLabel();
            Bytecode.Label endLabel = program.newLabel();
            branchIfFalse(((BeAst.TernaryExpr)expr).cond, elseLabel);
            branchIfFalse(((BeAst.TernaryExpr)expr).left, target);
            branchUnconditionally(endLabel);
            program.emitLabel(elseLabel);
            branchIfFalse(((BeAst.TernaryExpr)expr).right, target);
            program.emitLabel(endLabel);
        } else
        if(expr.kind >= 40 && expr.kind <= 45)
            compareAndBranch(false, expr, target);
        else
        {
            // Otherwise ifeq jumps when the computed value is zero.
            expr.accept(this);
            program.emit(153, target);
        }
    }

    /**
     * Dispatches on the comparison's operand type to the matching helper, and types 4 and 10 both
     * use the int compares. A type not listed emits nothing.
     */
    private void compareAndBranch(boolean branchTrue, BeAst.Expr expr, Bytecode.Label target)
    {
        BeAst.Expr left = ((BeAst.BinaryExpr)expr).left;
        BeAst.Expr right = ((BeAst.BinaryExpr)expr).right;
        switch(expr.type)
        {
        case 2:
            referenceCompareAndBranch(branchTrue, left, right, expr.kind, target);
            break;

        case 4:
        case 10:
            integerCompareAndBranch(branchTrue, left, right, expr.kind, target);
            break;

        case 6:
            floatCompareAndBranch(branchTrue, left, right, expr.kind, target);
            break;

        case 7:
            doubleCompareAndBranch(branchTrue, left, right, expr.kind, target);
            break;

        case 11:
            longCompareAndBranch(branchTrue, left, right, expr.kind, target);
            break;

        default:
            break;
        }
    }

    /**
     * Op 41 is handled as op 40 with the branch sense flipped. A literal of kind 91 on either side
     * means only the other side is evaluated, tested with ifnull or ifnonnull. Otherwise both
     * sides are evaluated and compared with if_acmpeq or if_acmpne.
     */
    private void referenceCompareAndBranch(boolean branchTrue, BeAst.Expr left, BeAst.Expr right, int op, Bytecode.Label target)
    {
        assert op == 40 || op == 41;
        if(op == 41)
            branchTrue = !branchTrue;
        if(right.kind == 91)
        {
            left.accept(this);
            program.emit(branchTrue ? 198 : 199, target);
        } else
        if(left.kind == 91)
        {
            right.accept(this);
            program.emit(branchTrue ? 198 : 199, target);
        } else
        {
            left.accept(this);
            right.accept(this);
            program.emit(branchTrue ? 165 : 166, target);
        }
    }

    /**
     * dcmpl and dcmpg differ only for NaN, where they give -1 and 1. Each op picks the one whose
     * NaN result fails its true test, so with a NaN operand every op except 41 takes the false
     * path. Example: op 45 with branchTrue uses dcmpl, then ifge; NaN gives -1, and the branch is
     * not taken.
     */
    private void doubleCompareAndBranch(boolean branchTrue, BeAst.Expr left, BeAst.Expr right, int op, Bytecode.Label target)
    {
        left.accept(this);
        right.accept(this);
        switch(op)
        {
        case 45:
            program.emit(151);
            program.emit(branchTrue ? 156 : 155, target);
            break;

        case 43:
            program.emit(152);
            program.emit(branchTrue ? 158 : 157, target);
            break;

        case 44:
            program.emit(151);
            program.emit(branchTrue ? 157 : 158, target);
            break;

        case 42:
            program.emit(152);
            program.emit(branchTrue ? 155 : 156, target);
            break;

        case 41:
            program.emit(151);
            program.emit(branchTrue ? 154 : 153, target);
            break;

        case 40:
            program.emit(151);
            program.emit(branchTrue ? 153 : 154, target);
            break;
        }
    }

    /**
     * Uses the same scheme as doubleCompareAndBranch, with fcmpl and fcmpg.
     */
    private void floatCompareAndBranch(boolean branchTrue, BeAst.Expr left, BeAst.Expr right, int op, Bytecode.Label target)
    {
        left.accept(this);
        right.accept(this);
        switch(op)
        {
        case 45:
            program.emit(149);
            program.emit(branchTrue ? 156 : 155, target);
            break;

        case 43:
            program.emit(150);
            program.emit(branchTrue ? 158 : 157, target);
            break;

        case 44:
            program.emit(149);
            program.emit(branchTrue ? 157 : 158, target);
            break;

        case 42:
            program.emit(150);
            program.emit(branchTrue ? 155 : 156, target);
            break;

        case 41:
            program.emit(149);
            program.emit(branchTrue ? 154 : 153, target);
            break;

        case 40:
            program.emit(149);
            program.emit(branchTrue ? 153 : 154, target);
            break;
        }
    }

    /**
     * A literal zero on either side is not evaluated, and the other side is compared against zero
     * with a one-operand if. A zero on the left reverses the ordering test, because the operands
     * swap places: op 45 with branchTrue uses ifle there, where a zero on the right uses ifge.
     * Equality tests need no reversal. Otherwise both sides go on the stack and an if_icmp form
     * compares them.
     */
    private void integerCompareAndBranch(boolean branchTrue, BeAst.Expr left, BeAst.Expr right, int op, Bytecode.Label target)
    {
        if(right.isLiteralZero())
        {
            left.accept(this);
            switch(op)
            {
            case 45:
                program.emit(branchTrue ? 156 : 155, target);
                break;

            case 43:
                program.emit(branchTrue ? 158 : 157, target);
                break;

            case 44:
                program.emit(branchTrue ? 157 : 158, target);
                break;

            case 42:
                program.emit(branchTrue ? 155 : 156, target);
                break;

            case 41:
                program.emit(branchTrue ? 154 : 153, target);
                break;

            case 40:
                program.emit(branchTrue ? 153 : 154, target);
                break;
            }
        } else
        if(left.isLiteralZero())
        {
            right.accept(this);
            switch(op)
            {
            case 45:
                program.emit(branchTrue ? 158 : 157, target);
                break;

            case 43:
                program.emit(branchTrue ? 156 : 155, target);
                break;

            case 44:
                program.emit(branchTrue ? 155 : 156, target);
                break;

            case 42:
                program.emit(branchTrue ? 157 : 158, target);
                break;

            case 41:
                program.emit(branchTrue ? 154 : 153, target);
                break;

            case 40:
                program.emit(branchTrue ? 153 : 154, target);
                break;
            }
        } else
        {
            left.accept(this);
            right.accept(this);
            switch(op)
            {
            case 45:
                program.emit(branchTrue ? 162 : 161, target);
                break;

            case 43:
                program.emit(branchTrue ? 164 : 163, target);
                break;

            case 44:
                program.emit(branchTrue ? 163 : 164, target);
                break;

            case 42:
                program.emit(branchTrue ? 161 : 162, target);
                break;

            case 41:
                program.emit(branchTrue ? 160 : 159, target);
                break;

            case 40:
                program.emit(branchTrue ? 159 : 160, target);
                break;
            }
        }
    }

    /**
     * lcmp turns the two longs into -1, 0 or 1. The one-operand if forms then test that against
     * zero with the same op mapping as the int case with zero on the right.
     */
    private void longCompareAndBranch(boolean branchTrue, BeAst.Expr left, BeAst.Expr right, int op, Bytecode.Label target)
    {
        left.accept(this);
        right.accept(this);
        program.emit(148);
        switch(op)
        {
        case 45:
            program.emit(branchTrue ? 156 : 155, target);
            break;

        case 43:
            program.emit(branchTrue ? 158 : 157, target);
            break;

        case 44:
            program.emit(branchTrue ? 157 : 158, target);
            break;

        case 42:
            program.emit(branchTrue ? 155 : 156, target);
            break;

        case 41:
            program.emit(branchTrue ? 154 : 153, target);
            break;

        case 40:
            program.emit(branchTrue ? 153 : 154, target);
            break;
        }
    }

    /**
     * Picks the shortest form: iconst for -1 to 5, bipush for the byte range, sipush for the short
     * range, where 0xffff8000 is -32768 as an int, and ldc from the constant pool beyond that.
     * Example: 100 uses bipush, 1000 uses sipush and 100000 uses ldc.
     */
    private void pushIntegerLiteral(int value)
    {
        switch(value)
        {
        case -1:
            program.emit(2);
            break;

        case 0:
            program.emit(3);
            break;

        case 1:
            program.emit(4);
            break;

        case 2:
            program.emit(5);
            break;

        case 3:
            program.emit(6);
            break;

        case 4:
            program.emit(7);
            break;

        case 5:
            program.emit(8);
            break;

        default:
            if(value >= -128 && value <= 127)
            {
                program.emit(16, value);
                break;
            }
            if(value >= 0xffff8000 && value <= 32767)
                program.emit(17, value);
            else
                program.emit(19, theClass.constantPool.addInteger(value));
            break;
        }
    }

    /**
     * When a read accessor is set, it replaces getfield with invokestatic, and the instance
     * already on the stack becomes its argument.
     */
    private void getField(BeAst.FieldRefExpr fieldRef)
    {
        if(fieldRef.readAccessor != null)
            program.emit(184, fieldRef.readAccessor);
        else
            program.emit(180, fieldRef.field);
    }

    /**
     * Same pattern for statics, except that the accessor is called with no object on the stack.
     */
    private void getStatic(BeAst.FieldRefExpr fieldRef)
    {
        if(fieldRef.readAccessor != null)
            program.emit(184, fieldRef.readAccessor);
        else
            program.emit(178, fieldRef.field);
    }

    /**
     * With a write accessor, the instance and the new value on the stack become the invokestatic
     * arguments in place of putfield.
     */
    private void putField(BeAst.FieldRefExpr fieldRef)
    {
        if(fieldRef.writeAccessor != null)
            program.emit(184, fieldRef.writeAccessor);
        else
            program.emit(181, fieldRef.field);
    }

    private void putStatic(BeAst.FieldRefExpr fieldRef)
    {
        if(fieldRef.writeAccessor != null)
            program.emit(184, fieldRef.writeAccessor);
        else
            program.emit(179, fieldRef.field);
    }

    /**
     * Builds the old value plus the right side in a new StringBuilder and stores the result. For a
     * field, the stack after the constructor runs sb, instance; dup_x1 gives instance, sb,
     * instance; getfield gives instance, sb, old. After the appends it is instance, sb, and
     * toString leaves instance, str. The optional dup_x1 keeps str under the store. A field read
     * through a cast (kind 95) is the target, and the cast applies to the value read.
     */
    private void visitConcatAssignExpr(BeAst.BinaryExpr assignExpr)
    {
        BeAst.UnaryTypeExpr cast = assignExpr.left.kind == 95 ? (BeAst.UnaryTypeExpr)assignExpr.left : null;
        switch(cast != null ? cast.child.kind : assignExpr.left.kind)
        {
        case 84:
            BeAst.FieldRefExpr fieldRef = (BeAst.FieldRefExpr)(cast != null ? cast.child : assignExpr.left);
            program.emit(187, theClass.constantPool.addClass("java/lang/StringBuilder"));
            program.emit(89);
            program.emit(183, theClass.constantPool.addMethodRef("java/lang/StringBuilder", "<init>", "()V"));
            fieldRef.instance.accept(this);
            program.emit(90);
            getField(fieldRef);
            if(cast != null)
                program.emit(192, cast.type);
            program.emit(182, theClass.constantPool.addMethodRef("java/lang/StringBuilder", "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;"));
            appendToStringBuilder(assignExpr.right);
            program.emit(182, theClass.constantPool.addMethodRef("java/lang/StringBuilder", "toString", "()Ljava/lang/String;"));
            if(!assignExpr.ignored)
                program.emit(90);
            putField(fieldRef);
            break;

        // For a static, the builder receives the old value from getstatic; any instance expression
        // is evaluated for its effects and popped first. dup keeps a copy of the new string when
        // the result is used.
        case 86:
            BeAst.FieldRefExpr staticRef = (BeAst.FieldRefExpr)assignExpr.left;
            program.emit(187, theClass.constantPool.addClass("java/lang/StringBuilder"));
            program.emit(89);
            program.emit(183, theClass.constantPool.addMethodRef("java/lang/StringBuilder", "<init>", "()V"));
            if(staticRef.instance != null)
            {
                staticRef.instance.accept(this);
                program.emit(87);
            }
            getStatic(staticRef);
            program.emit(182, theClass.constantPool.addMethodRef("java/lang/StringBuilder", "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;"));
            appendToStringBuilder(assignExpr.right);
            program.emit(182, theClass.constantPool.addMethodRef("java/lang/StringBuilder", "toString", "()Ljava/lang/String;"));
            if(!assignExpr.ignored)
                program.emit(89);
            putStatic(staticRef);
            break;

        // The old string is read from the local with aload, and the new one is stored back with
        // astore, copied first with dup when the result is used.
        case 85:
            BeAst.LocalRefExpr localRef = (BeAst.LocalRefExpr)assignExpr.left;
            program.emit(187, theClass.constantPool.addClass("java/lang/StringBuilder"));
            program.emit(89);
            program.emit(183, theClass.constantPool.addMethodRef("java/lang/StringBuilder", "<init>", "()V"));
            program.emit(25, localRef.variable);
            program.emit(182, theClass.constantPool.addMethodRef("java/lang/StringBuilder", "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;"));
            appendToStringBuilder(assignExpr.right);
            program.emit(182, theClass.constantPool.addMethodRef("java/lang/StringBuilder", "toString", "()Ljava/lang/String;"));
            if(!assignExpr.ignored)
                program.emit(89);
            program.emit(58, localRef.variable);
            break;

        // Stack for an array element: sb; the array and index give sb, arr, idx; dup2_x1 gives
        // arr, idx, sb, arr, idx; aaload gives arr, idx, sb, old. After the appends and toString
        // it is arr, idx, str, and dup_x2 keeps str beneath the array when it is used.
        case 83:
            BeAst.ArrayRefExpr arrayRef = (BeAst.ArrayRefExpr)assignExpr.left;
            program.emit(187, theClass.constantPool.addClass("java/lang/StringBuilder"));
            program.emit(89);
            program.emit(183, theClass.constantPool.addMethodRef("java/lang/StringBuilder", "<init>", "()V"));
            arrayRef.array.accept(this);
            arrayRef.index.accept(this);
            program.emit(93);
            program.emit(50);
            program.emit(182, theClass.constantPool.addMethodRef("java/lang/StringBuilder", "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;"));
            appendToStringBuilder(assignExpr.right);
            program.emit(182, theClass.constantPool.addMethodRef("java/lang/StringBuilder", "toString", "()Ljava/lang/String;"));
            if(!assignExpr.ignored)
                program.emit(91);
            program.emit(83);
            break;
        }
    }

    /**
     * One builder serves the whole chain, because appendToStringBuilder flattens nested
     * concatenations of kind 105 into successive appends.
     */
    private void visitConcatExpr(BeAst.BinaryExpr expr)
    {
        program.emit(187, theClass.constantPool.addClass("java/lang/StringBuilder"));
        program.emit(89);
        program.emit(183, theClass.constantPool.addMethodRef("java/lang/StringBuilder", "<init>", "()V"));
        appendToStringBuilder(expr.left);
        appendToStringBuilder(expr.right);
        program.emit(182, theClass.constantPool.addMethodRef("java/lang/StringBuilder", "toString", "()Ljava/lang/String;"));
    }

    /**
     * Walks nested kind 105 nodes left to right, so their operands are appended in order to the
     * builder already on the stack, and each append returns the builder for the next one. A kind
     * 106 node appends its child with the overload for its type, falling back to the Object
     * overload; anything else is appended as a String. Example: (a + b) + c gives three appends on
     * one builder.
     */
    private void appendToStringBuilder(BeAst.Expr expr)
    {
        if(expr.kind == 105)
        {
            BeAst.BinaryExpr concatExpr = (BeAst.BinaryExpr)expr;
            appendToStringBuilder(concatExpr.left);
            appendToStringBuilder(concatExpr.right);
        } else
        if(expr.kind == 106)
        {
            BeAst.UnaryExpr stringOfExpr = (BeAst.UnaryExpr)expr;
            stringOfExpr.child.accept(this);
            switch(stringOfExpr.type)
            {
            case 6:
                program.emit(182, theClass.constantPool.addMethodRef("java/lang/StringBuilder", "append", "(F)Ljava/lang/StringBuilder;"));
                break;

            case 7:
                program.emit(182, theClass.constantPool.addMethodRef("java/lang/StringBuilder", "append", "(D)Ljava/lang/StringBuilder;"));
                break;

            case 8:
            case 9:
            case 10:
                program.emit(182, theClass.constantPool.addMethodRef("java/lang/StringBuilder", "append", "(I)Ljava/lang/StringBuilder;"));
                break;

            case 11:
                program.emit(182, theClass.constantPool.addMethodRef("java/lang/StringBuilder", "append", "(J)Ljava/lang/StringBuilder;"));
                break;

            case 4:
                program.emit(182, theClass.constantPool.addMethodRef("java/lang/StringBuilder", "append", "(Z)Ljava/lang/StringBuilder;"));
                break;

            case 5:
                program.emit(182, theClass.constantPool.addMethodRef("java/lang/StringBuilder", "append", "(C)Ljava/lang/StringBuilder;"));
                break;

            case 2:
            default:
                program.emit(182, theClass.constantPool.addMethodRef("java/lang/StringBuilder", "append", "(Ljava/lang/Object;)Ljava/lang/StringBuilder;"));
                break;
            }
        } else
        {
            expr.accept(this);
            program.emit(182, theClass.constantPool.addMethodRef("java/lang/StringBuilder", "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;"));
        }
    }

    /**
     * Output for the method being generated, replaced on each generateBytecodesForMethod call.
     */
    private Bytecode.Program program;
    /**
     * Class whose constant pool receives the constants and the method and class references the
     * code uses.
     */
    private BeAst.Class theClass;
    /**
     * Declarations of the innermost open scope; null until the first scope opens.
     */
    private LinkedList blockScope;
    /**
     * Temporaries made during the walk, which allocateLocals places after all locals.
     */
    private LinkedList tempVariables;
    /**
     * Numbers the temporary names within one method.
     */
    private int tempCounter;
    /**
     * Next free slot in the current scope, restored when a block, switch or for statement ends.
     */
    private int nextSlot;
    /**
     * Highest slot end that allocateLocal has reached; visitTryStmt starts the finally
     * subroutine's locals here.
     */
    private int maxSlot;
}
