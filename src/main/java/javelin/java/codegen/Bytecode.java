package javelin.java.codegen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * The instruction list of one method body. BytecodeGenerator emits into a Program, and
 * BeAst.CodeAttribute writes it out as the body of a Code attribute. Opcodes are the JVM's numbers
 * throughout.
 */
final class Bytecode {

    /** Opcode of the zero-size line entries; no JVM instruction uses it. */
    static final int LINE = -1;

    /**
     * Net stack effect of each opcode 0 to 201 on the path that falls through. The entries for
     * get/put and invoke (178 to 186) and multianewarray (197) are placeholders: those depend on
     * the operand and are computed by ConstantOp. jsr is 0 here because the subroutine pops the
     * return address it pushes; the analysis gives the target one more.
     */
    private static final int[] STACK_EFFECT = {
        0, 1, 1, 1, 1, 1, 1, 1, 1, 2,               //   0 nop .. lconst_0
        2, 1, 1, 1, 2, 2, 1, 1, 1, 1,               //  10 lconst_1 .. ldc_w
        2, 1, 2, 1, 2, 1, 1, 1, 1, 1,               //  20 ldc2_w .. iload_3
        2, 2, 2, 2, 1, 1, 1, 1, 2, 2,               //  30 lload_0 .. dload_1
        2, 2, 1, 1, 1, 1, -1, 0, -1, 0,             //  40 dload_2 .. daload
        -1, -1, -1, -1, -1, -2, -1, -2, -1, -1,     //  50 aaload .. istore_0
        -1, -1, -1, -2, -2, -2, -2, -1, -1, -1,     //  60 istore_1 .. fstore_2
        -1, -2, -2, -2, -2, -1, -1, -1, -1, -3,     //  70 fstore_3 .. iastore
        -4, -3, -4, -3, -3, -3, -3, -1, -2, 1,      //  80 lastore .. dup
        1, 1, 2, 2, 2, 0, -1, -2, -1, -2,           //  90 dup_x1 .. dadd
        -1, -2, -1, -2, -1, -2, -1, -2, -1, -2,     // 100 isub .. ldiv
        -1, -2, -1, -2, -1, -2, 0, 0, 0, 0,         // 110 fdiv .. dneg
        -1, -1, -1, -1, -1, -1, -1, -2, -1, -2,     // 120 ishl .. lor
        -1, -2, 0, 1, 0, 1, -1, -1, 0, 0,           // 130 ixor .. f2i
        1, 1, -1, 0, -1, 0, 0, 0, -3, -1,           // 140 f2l .. fcmpl
        -1, -3, -3, -1, -1, -1, -1, -1, -1, -2,     // 150 fcmpg .. if_icmpeq
        -2, -2, -2, -2, -2, -2, -2, 0, 0, 0,        // 160 if_icmpne .. ret
        -1, -1, -1, -2, -1, -2, -1, 0, 0, 0,        // 170 tableswitch .. putstatic
        0, 0, 0, 0, 0, 0, 0, 1, 0, 0,               // 180 getfield .. anewarray
        0, -1, 0, 0, -1, -1, 0, 0, -1, -1,          // 190 arraylength .. ifnonnull
        0, 0                                        // 200 goto_w, jsr_w
    };

    /**
     * True for the instructions after which control never falls through to the next one.
     */
    static boolean endsFlow(int opcode) {
        return opcode == 167 || opcode == 200 || opcode == 169 || opcode == 170 || opcode == 171
                || (opcode >= 172 && opcode <= 177) || opcode == 191;
    }

    static boolean isJsr(int opcode) {
        return opcode == 168 || opcode == 201;
    }

    /**
     * Slots taken by a value whose descriptor starts with c: 0 for V, 2 for J and D, else 1.
     */
    private static int slots(char c) {
        return c == 'V' ? 0 : c == 'J' || c == 'D' ? 2 : 1;
    }

    /**
     * Slots taken by the arguments of a method descriptor. Example: (I[JLjava/lang/String;D)V
     * gives 1 + 1 + 1 + 2 = 5.
     */
    private static int argumentSlots(String descriptor) {
        int count = 0;
        int i = 1;
        while (descriptor.charAt(i) != ')') {
            count += slots(descriptor.charAt(i));
            while (descriptor.charAt(i) == '[') {
                i++;
            }
            if (descriptor.charAt(i) == 'L') {
                i = descriptor.indexOf(';', i);
            }
            i++;
        }
        return count;
    }

    /**
     * The descriptor of a field or method reference, read through its NameAndType.
     */
    private static String descriptorOf(BeAst.Constant ref) {
        BeAst.Constant nameAndType = ((BeAst.FieldrefConstant) ref).nameAndType;
        return ((BeAst.NameAndTypeConstant) nameAndType).descriptor.toString();
    }

    /**
     * One element of a Program: an instruction, a label position or a line entry. This class
     * itself is a one-byte instruction. address is the code offset set by layout; index is the
     * place in the list, renumbered before each pass that uses it.
     */
    static class Op {
        int        opcode;
        public int address;
        int        index;

        Op(int opcode) {
            this.opcode = opcode;
        }

        /** False for the zero-size label positions and line entries. */
        boolean isInstruction() {
            return true;
        }

        /** Size in bytes at the current address. */
        int size() {
            return 1;
        }

        int stackEffect() {
            return STACK_EFFECT[opcode];
        }

        void write(DataBuffer output)
                throws IOException {
            output.writeByte(opcode);
        }
    }

    /**
     * A position in the code that labels point at. Several labels placed with nothing emitted
     * between them share one Block. Blocks are never removed, so a label keeps a valid address
     * even when the code around it is dropped.
     */
    static class Block extends Op {
        Block() {
            super(LINE);
        }

        boolean isInstruction() {
            return false;
        }

        int size() {
            return 0;
        }

        void write(DataBuffer output) {
        }
    }

    /**
     * A branch target. block is null until emitLabel places it.
     */
    static class Label {
        public Block block;
    }

    /**
     * bipush, sipush and newarray with their immediate operand, and the line entries (opcode
     * LINE, immediate = source line), which take the address of the next instruction.
     */
    static class ImmediateOp extends Op {
        public int immediate;

        ImmediateOp(int opcode, int immediate) {
            super(opcode);
            this.immediate = immediate;
        }

        boolean isInstruction() {
            return opcode != LINE;
        }

        int size() {
            return opcode == LINE ? 0 : opcode == 17 ? 3 : 2;
        }

        void write(DataBuffer output)
                throws IOException {
            if (opcode == LINE) {
                return;
            }
            output.writeByte(opcode);
            if (opcode == 17) {
                output.writeShort(immediate);
            } else {
                output.writeByte(immediate);
            }
        }
    }

    /**
     * xload, xstore and ret. The slot is read at layout, since temporaries and catch variables
     * get theirs only after emission.
     */
    static class LocalOp extends Op {
        BeAst.LocalVariable variable;

        LocalOp(int opcode, BeAst.LocalVariable variable) {
            super(opcode);
            this.variable = variable;
        }

        int slot() {
            if (variable.slot < 0) {
                throw new IllegalStateException("local variable " + variable.name + " has no slot");
            }
            return variable.slot;
        }

        /** xload_n / xstore_n for slots 0 to 3 (ret has no such form), u1 up to 255, else wide. */
        int size() {
            int slot = slot();
            if (slot < 4 && opcode != 169) {
                return 1;
            }
            return slot <= 255 ? 2 : 4;
        }

        void write(DataBuffer output)
                throws IOException {
            int slot = slot();
            if (slot < 4 && opcode != 169) {
                // iload 21 .. aload 25 map to 26 .. 45, istore 54 .. astore 58 to 59 .. 78.
                output.writeByte((opcode <= 25 ? 26 + 4 * (opcode - 21) : 59 + 4 * (opcode - 54)) + slot);
            } else if (slot <= 255) {
                output.writeByte(opcode);
                output.writeByte(slot);
            } else {
                output.writeByte(196);
                output.writeByte(opcode);
                output.writeShort(slot);
            }
        }
    }

    /**
     * iinc; the wide form when the slot is above 255 or the increment outside a signed byte.
     */
    static class IincOp extends LocalOp {
        int increment;

        IincOp(int opcode, BeAst.LocalVariable variable, int increment) {
            super(opcode, variable);
            this.increment = increment;
        }

        private boolean isWide() {
            return slot() > 255 || increment < -128 || increment > 127;
        }

        int size() {
            return isWide() ? 6 : 3;
        }

        void write(DataBuffer output)
                throws IOException {
            if (isWide()) {
                output.writeByte(196);
                output.writeByte(opcode);
                output.writeShort(slot());
                output.writeShort(increment);
            } else {
                output.writeByte(opcode);
                output.writeByte(slot());
                output.writeByte(increment);
            }
        }
    }

    /**
     * An instruction with a constant-pool operand. ldc_w is written as ldc once the pool ids are
     * final and the id fits in a byte (narrow, set by layout). dimensions is for multianewarray.
     */
    static class ConstantOp extends Op {
        BeAst.Constant constant;
        int            dimensions;
        boolean        narrow;

        ConstantOp(int opcode, BeAst.Constant constant, int dimensions) {
            super(opcode);
            this.constant = constant;
            this.dimensions = dimensions;
        }

        int size() {
            switch (opcode) {
            case 19:
                return narrow ? 2 : 3;
            case 185:
                return 5;
            case 197:
                return 4;
            default:
                return 3;
            }
        }

        int stackEffect() {
            switch (opcode) {
            case 178:
                return slots(descriptorOf(constant).charAt(0));
            case 179:
                return -slots(descriptorOf(constant).charAt(0));
            case 180:
                return slots(descriptorOf(constant).charAt(0)) - 1;
            case 181:
                return -slots(descriptorOf(constant).charAt(0)) - 1;
            case 182:
            case 183:
            case 184:
            case 185:
                String descriptor = descriptorOf(constant);
                int result = slots(descriptor.charAt(descriptor.indexOf(')') + 1));
                return result - argumentSlots(descriptor) - (opcode == 184 ? 0 : 1);
            case 197:
                return 1 - dimensions;
            default:
                return STACK_EFFECT[opcode];
            }
        }

        void write(DataBuffer output)
                throws IOException {
            if (opcode == 19 && narrow) {
                output.writeByte(18);
                output.writeByte(constant.id);
                return;
            }
            output.writeByte(opcode);
            output.writeShort(constant.id);
            if (opcode == 185) {
                // The count includes the receiver; the last byte is always 0.
                output.writeByte(1 + argumentSlots(descriptorOf(constant)));
                output.writeByte(0);
            } else if (opcode == 197) {
                output.writeByte(dimensions);
            }
        }
    }

    /**
     * if*, goto and jsr. When the offset does not fit in 16 bits the branch is wide: goto_w,
     * jsr_w, or for a conditional the inverse condition skipping a goto_w (8 bytes).
     */
    static class BranchOp extends Op {
        Label   target;
        boolean wide;

        BranchOp(int opcode, Label target) {
            super(opcode);
            this.target = target;
        }

        int offset() {
            return target.block.address - address;
        }

        boolean fitsShort() {
            int offset = offset();
            return offset >= -32768 && offset <= 32767;
        }

        int size() {
            if (!wide) {
                return 3;
            }
            return opcode == 167 || opcode == 168 ? 5 : 8;
        }

        void write(DataBuffer output)
                throws IOException {
            if (!wide) {
                output.writeByte(opcode);
                output.writeShort(offset());
            } else if (opcode == 167 || opcode == 168) {
                output.writeByte(opcode == 167 ? 200 : 201);
                output.writeInt(offset());
            } else {
                // ifeq/ifne, iflt/ifge ... pair up from 153, ifnull/ifnonnull from 198.
                int base = opcode >= 198 ? 198 : 153;
                output.writeByte(base + ((opcode - base) ^ 1));
                output.writeShort(8);
                output.writeByte(200);
                // goto_w sits 3 bytes after this instruction.
                output.writeInt(offset() - 3);
            }
        }
    }

    /**
     * The 0 to 3 zero bytes after a switch opcode that put its operands at a multiple of 4.
     */
    static int switchPadding(int address) {
        return 3 - address % 4;
    }

    /**
     * The start shared by tableswitch and lookupswitch: the opcode, the padding and the offset
     * of the default target; the subclass writes the rest.
     */
    static abstract class Switch extends Op {
        Label defaultTarget;

        Switch(int opcode, Label defaultTarget) {
            super(opcode);
            this.defaultTarget = defaultTarget;
        }

        int size() {
            return 1 + switchPadding(address) + 4;
        }

        void write(DataBuffer output)
                throws IOException {
            output.writeByte(opcode);
            for (int i = switchPadding(address); i > 0; i--) {
                output.writeByte(0);
            }
            output.writeInt(defaultTarget.block.address - address);
        }
    }

    static class TableSwitch extends Switch {
        int     low;
        int     high;
        Label[] targets;

        TableSwitch(int opcode, Label defaultTarget, int low, int high, Label[] targets) {
            super(opcode, defaultTarget);
            this.low = low;
            this.high = high;
            this.targets = targets;
        }

        int size() {
            return super.size() + 8 + 4 * targets.length;
        }

        void write(DataBuffer output)
                throws IOException {
            super.write(output);
            output.writeInt(low);
            output.writeInt(high);
            for (int i = 0; i < targets.length; i++) {
                output.writeInt(targets[i].block.address - address);
            }
        }
    }

    static class LookupSwitch extends Switch {
        Pair[] pairs;

        /**
         * The pairs are sorted by value, as the JVM requires.
         */
        LookupSwitch(int opcode, Label defaultTarget, Pair[] pairs) {
            super(opcode, defaultTarget);
            this.pairs = pairs.clone();
            Arrays.sort(this.pairs, new Comparator<Pair>() {
                public int compare(Pair a, Pair b) {
                    return a.value < b.value ? -1 : a.value == b.value ? 0 : 1;
                }
            });
        }

        int size() {
            return super.size() + 4 + 8 * pairs.length;
        }

        void write(DataBuffer output)
                throws IOException {
            super.write(output);
            output.writeInt(pairs.length);
            for (int i = 0; i < pairs.length; i++) {
                output.writeInt(pairs[i].value);
                output.writeInt(pairs[i].target.block.address - address);
            }
        }

        /**
         * One case value and where it jumps.
         */
        static class Pair {
            int   value;
            Label target;

            public Pair(int value, Label target) {
                this.value = value;
                this.target = target;
            }
        }
    }

    /**
     * One exception-table entry; a null type catches everything.
     */
    static class ExceptionHandler {
        Label          start;
        Label          end;
        Label          handler;
        BeAst.Constant type;

        ExceptionHandler(Label start, Label end, Label handler, BeAst.Constant type) {
            this.start = start;
            this.end = end;
            this.handler = handler;
            this.type = type;
        }

        /** An empty range, e.g. from an empty try block, is not written: the JVM rejects it. */
        boolean isEmpty() {
            return start.block.address >= end.block.address;
        }
    }

    /**
     * The code of one method. The generator emits into it, then calls optimizeBranches,
     * generateObjectToSourceMappings and assignAddresses; after that addresses are valid. optimize
     * runs once the constant pool has its final ids, and write emits the Code attribute body.
     */
    static class Program {
        /** Declared locals (this, parameters, catch variables, locals); temporaries are not here. */
        public Collection<BeAst.LocalVariable> localVariables = new ArrayList<BeAst.LocalVariable>();
        /** Set by BytecodeGenerator.allocateLocals, temporaries included. */
        public int                             maxLocals;
        /** The line entries in code order, each followed by an instruction. */
        public Collection<ImmediateOp>         objectToSourceMappings = new ArrayList<ImmediateOp>();

        private ArrayList<Op>                  ops = new ArrayList<Op>();
        /** In call order: inner handlers before outer ones, specific catches before catch-alls. */
        private ArrayList<ExceptionHandler>    handlers = new ArrayList<ExceptionHandler>();
        /** Running stack depth during emission, read and reset by the generator. */
        private int                            stackLevel;
        /** Computed from the code by analyze. */
        private int                            maxStack;
        private int                            length;
        /** Set by optimize: the pool ids are final, so ldc can be chosen. */
        private boolean                        idsFinal;

        public Program() {
        }

        public Label newLabel() {
            return new Label();
        }

        /**
         * Places label at the current position and returns it.
         */
        public Label emitLabel(Label label) {
            if (label.block != null) {
                throw new IllegalStateException("label placed twice");
            }
            Op last = ops.isEmpty() ? null : ops.get(ops.size() - 1);
            if (last instanceof Block) {
                label.block = (Block) last;
            } else {
                label.block = new Block();
                ops.add(label.block);
            }
            return label;
        }

        /**
         * Statements without a line pass 0, which records nothing.
         */
        public void emitLineNumber(int line) {
            if (line > 0) {
                ops.add(new ImmediateOp(LINE, line));
            }
        }

        public void emit(int opcode) {
            add(new Op(opcode));
        }

        /** bipush, sipush, newarray (whose BeAst type code is the JVM atype). */
        public void emit(int opcode, int value) {
            add(new ImmediateOp(opcode, value));
        }

        public void emit(int opcode, Label target) {
            add(new BranchOp(opcode, target));
        }

        public void emit(int opcode, BeAst.LocalVariable variable) {
            add(new LocalOp(opcode, variable));
        }

        public void emit(int opcode, BeAst.LocalVariable variable, int increment) {
            add(new IincOp(opcode, variable, increment));
        }

        public void emit(int opcode, BeAst.Constant constant) {
            // ldc operands get the lowest ids in ConstantPool.optimize, so that most fit in ldc's
            // one-byte index.
            if (opcode == 19) {
                constant.isRefdByBytecode = true;
            }
            add(new ConstantOp(opcode, constant, 0));
        }

        public void emit(int opcode, BeAst.Constant constant, int dimensions) {
            add(new ConstantOp(opcode, constant, dimensions));
        }

        public void emit(int opcode, Label defaultTarget, int low, int high, Label[] targets) {
            add(new TableSwitch(opcode, defaultTarget, low, high, targets));
        }

        public void emit(int opcode, Label defaultTarget, LookupSwitch.Pair[] pairs) {
            add(new LookupSwitch(opcode, defaultTarget, pairs));
        }

        private void add(Op op) {
            ops.add(op);
            stackLevel += op.stackEffect();
        }

        public void recordExceptionHandler(Label start, Label end, Label handler, BeAst.Constant type) {
            handlers.add(new ExceptionHandler(start, end, handler, type));
        }

        public int getStackLevel() {
            return stackLevel;
        }

        public void setStackLevel(int level) {
            stackLevel = level;
        }

        /**
         * Removes unreachable instructions with their line entries, then threads jumps to gotos
         * and drops gotos to the next instruction. The generator leaves dead gotos after returns,
         * and a branch to the end of the code fails verification even when dead.
         */
        public void optimizeBranches() {
            renumber();
            checkLabels();
            int[] depth = analyze();
            ArrayList<Op> kept = new ArrayList<Op>(ops.size());
            // Walking backwards, a line entry goes with the next instruction after it.
            boolean nextDead = false;
            for (int i = ops.size() - 1; i >= 0; i--) {
                Op op = ops.get(i);
                if (op.isInstruction()) {
                    nextDead = depth[i] < 0;
                    if (nextDead) {
                        continue;
                    }
                } else if (op instanceof ImmediateOp && nextDead) {
                    continue;
                }
                kept.add(op);
            }
            Collections.reverse(kept);
            ops = kept;
            renumber();

            for (Op op : ops) {
                if (!(op instanceof BranchOp) || isJsr(op.opcode)) {
                    continue;
                }
                BranchOp branch = (BranchOp) op;
                // Bounded, since gotos can form a cycle.
                for (int hops = 0; hops < 100; hops++) {
                    Op next = instructionFrom(branch.target.block.index);
                    if (next == null || next == branch || next.opcode != 167) {
                        break;
                    }
                    branch.target = ((BranchOp) next).target;
                }
            }

            kept = new ArrayList<Op>(ops.size());
            for (Op op : ops) {
                if (op.opcode == 167 && instructionFrom(op.index + 1) == instructionFrom(((BranchOp) op).target.block.index)) {
                    continue;
                }
                kept.add(op);
            }
            ops = kept;
        }

        /**
         * Collects the line entries that have an instruction after them, in code order. One at
         * the very end would have the address code_length, which the JVM rejects.
         */
        public void generateObjectToSourceMappings() {
            ArrayList<ImmediateOp> lines = new ArrayList<ImmediateOp>();
            boolean instructionAfter = false;
            for (int i = ops.size() - 1; i >= 0; i--) {
                Op op = ops.get(i);
                if (op.isInstruction()) {
                    instructionAfter = true;
                } else if (op instanceof ImmediateOp && instructionAfter) {
                    lines.add((ImmediateOp) op);
                }
            }
            Collections.reverse(lines);
            objectToSourceMappings = lines;
        }

        /**
         * Lays out the code and computes max_stack. Before that, aconst_null; athrow is appended
         * when something would point at the end of the code: a branch, switch or handler target
         * there, a last jsr (which must return to a following instruction) or a last conditional
         * branch. Locals whose range is missing or reversed, and exact duplicates, are removed,
         * since the JVM rejects such LocalVariableTable entries.
         */
        public void assignAddresses() {
            renumber();
            if (needsSentinel()) {
                ops.add(new Op(1));
                ops.add(new Op(191));
                renumber();
            }
            analyze();
            layout();

            ArrayList<BeAst.LocalVariable> seen = new ArrayList<BeAst.LocalVariable>();
            for (Iterator<BeAst.LocalVariable> it = localVariables.iterator(); it.hasNext();) {
                BeAst.LocalVariable local = it.next();
                if (local.start == null || local.end == null || local.start.block == null || local.end.block == null
                        || local.start.block.address > local.end.block.address || isDuplicate(seen, local)) {
                    it.remove();
                } else {
                    seen.add(local);
                }
            }
        }

        /**
         * Runs after the constant pool is renumbered: ldc_w with an id up to 255 becomes ldc, and
         * the code is laid out again.
         */
        public void optimize() {
            idsFinal = true;
            layout();
        }

        /**
         * The Code attribute body up to, not including, its own attributes.
         */
        public int getLength() {
            checkLayout();
            return 2 + 2 + 4 + length + 2 + 8 * countHandlers();
        }

        public void write(DataBuffer output)
                throws IOException {
            checkLayout();
            if (length < 1 || length > 65535) {
                throw new IllegalStateException("code length " + length + " is outside 1..65535");
            }
            output.writeShort(maxStack);
            output.writeShort(maxLocals);
            output.writeInt(length);
            for (Op op : ops) {
                op.write(output);
            }
            output.writeShort(countHandlers());
            for (ExceptionHandler handler : handlers) {
                if (handler.isEmpty()) {
                    continue;
                }
                output.writeShort(handler.start.block.address);
                output.writeShort(handler.end.block.address);
                output.writeShort(handler.handler.block.address);
                output.writeShort(handler.type == null ? 0 : handler.type.id);
            }
        }

        private int countHandlers() {
            int count = 0;
            for (ExceptionHandler handler : handlers) {
                if (!handler.isEmpty()) {
                    count++;
                }
            }
            return count;
        }

        private void renumber() {
            for (int i = 0; i < ops.size(); i++) {
                ops.get(i).index = i;
            }
        }

        /** The first instruction at or after index, or null at the end. */
        private Op instructionFrom(int index) {
            for (int i = index; i < ops.size(); i++) {
                if (ops.get(i).isInstruction()) {
                    return ops.get(i);
                }
            }
            return null;
        }

        /** Every label a branch, switch or handler refers to; elements may repeat. */
        private ArrayList<Label> targetLabels() {
            ArrayList<Label> labels = new ArrayList<Label>();
            for (Op op : ops) {
                if (op instanceof BranchOp) {
                    labels.add(((BranchOp) op).target);
                } else if (op instanceof TableSwitch) {
                    labels.add(((TableSwitch) op).defaultTarget);
                    labels.addAll(Arrays.asList(((TableSwitch) op).targets));
                } else if (op instanceof LookupSwitch) {
                    labels.add(((LookupSwitch) op).defaultTarget);
                    for (LookupSwitch.Pair pair : ((LookupSwitch) op).pairs) {
                        labels.add(pair.target);
                    }
                }
            }
            for (ExceptionHandler handler : handlers) {
                labels.add(handler.handler);
            }
            return labels;
        }

        private void checkLabels() {
            ArrayList<Label> labels = targetLabels();
            for (ExceptionHandler handler : handlers) {
                labels.add(handler.start);
                labels.add(handler.end);
            }
            for (Label label : labels) {
                if (label.block == null) {
                    throw new IllegalStateException("branch or handler refers to a label never placed");
                }
            }
        }

        private boolean needsSentinel() {
            int last = -1;
            for (Op op : ops) {
                if (op.isInstruction()) {
                    last = op.index;
                }
            }
            if (last < 0) {
                return false;
            }
            int opcode = ops.get(last).opcode;
            if (ops.get(last) instanceof BranchOp && opcode != 167) {
                return true;
            }
            for (Label label : targetLabels()) {
                if (label.block.index > last) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Follows every path from the entry and from the handlers that cover reached code, and
         * returns the stack depth before each element (-1 where unreachable). Sets maxStack. Where
         * two paths meet, the first depth found is kept. A jsr target starts one deeper; the
         * instruction after a jsr is taken as reached.
         */
        private int[] analyze() {
            int n = ops.size();
            int[] depth = new int[n];
            Arrays.fill(depth, -1);
            maxStack = 0;
            ArrayList<int[]> work = new ArrayList<int[]>();
            work.add(new int[] { 0, 0 });
            while (!work.isEmpty()) {
                while (!work.isEmpty()) {
                    int[] entry = work.remove(work.size() - 1);
                    flow(entry[0], entry[1], depth, work);
                }
                for (ExceptionHandler handler : handlers) {
                    int handlerIndex = handler.handler.block.index;
                    if (depth[handlerIndex] < 0 && coversReached(handler, depth)) {
                        work.add(new int[] { handlerIndex, 1 });
                    }
                }
            }
            return depth;
        }

        private boolean coversReached(ExceptionHandler handler, int[] depth) {
            for (int i = handler.start.block.index; i < handler.end.block.index; i++) {
                if (depth[i] >= 0 && ops.get(i).isInstruction()) {
                    return true;
                }
            }
            return false;
        }

        private void flow(int i, int d, int[] depth, ArrayList<int[]> work) {
            for (; i < ops.size() && depth[i] < 0; i++) {
                depth[i] = d;
                Op op = ops.get(i);
                if (!op.isInstruction()) {
                    continue;
                }
                int after = d + op.stackEffect();
                maxStack = Math.max(maxStack, Math.max(d, after));
                if (op instanceof BranchOp) {
                    int targetDepth = after;
                    if (isJsr(op.opcode)) {
                        targetDepth = d + 1;
                        maxStack = Math.max(maxStack, targetDepth);
                    }
                    work.add(new int[] { ((BranchOp) op).target.block.index, targetDepth });
                } else if (op instanceof TableSwitch) {
                    work.add(new int[] { ((TableSwitch) op).defaultTarget.block.index, after });
                    for (Label target : ((TableSwitch) op).targets) {
                        work.add(new int[] { target.block.index, after });
                    }
                } else if (op instanceof LookupSwitch) {
                    work.add(new int[] { ((LookupSwitch) op).defaultTarget.block.index, after });
                    for (LookupSwitch.Pair pair : ((LookupSwitch) op).pairs) {
                        work.add(new int[] { pair.target.block.index, after });
                    }
                }
                if (endsFlow(op.opcode)) {
                    return;
                }
                d = after;
            }
        }

        /**
         * Sets every address. Branches start short; any whose offset does not fit is widened and
         * the addresses are computed again, until nothing changes. Widening only grows the code,
         * so this ends. Switch padding follows the addresses on each round.
         */
        private void layout() {
            for (Op op : ops) {
                if (op instanceof BranchOp) {
                    ((BranchOp) op).wide = false;
                } else if (op instanceof ConstantOp && op.opcode == 19) {
                    ((ConstantOp) op).narrow = idsFinal && ((ConstantOp) op).constant.id <= 255;
                }
            }
            boolean widened;
            do {
                int address = 0;
                for (Op op : ops) {
                    op.address = address;
                    address += op.size();
                }
                length = address;
                widened = false;
                for (Op op : ops) {
                    if (op instanceof BranchOp && !((BranchOp) op).wide && !((BranchOp) op).fitsShort()) {
                        ((BranchOp) op).wide = true;
                        widened = true;
                    }
                }
            } while (widened);
        }

        /**
         * Lays out again if a constant chosen for ldc has since moved above 255.
         */
        private void checkLayout() {
            for (Op op : ops) {
                if (op instanceof ConstantOp && ((ConstantOp) op).narrow && ((ConstantOp) op).constant.id > 255) {
                    layout();
                    return;
                }
            }
        }

        private static boolean isDuplicate(Collection<BeAst.LocalVariable> seen, BeAst.LocalVariable local) {
            for (BeAst.LocalVariable other : seen) {
                if (other.slot == local.slot && other.name.equals(local.name)
                        && other.start.block.address == local.start.block.address
                        && other.end.block.address == local.end.block.address) {
                    return true;
                }
            }
            return false;
        }
    }
}
