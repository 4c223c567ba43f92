/*
 * Models a class being generated as a tree of nodes: the class with its constant pool, fields,
 * methods and attributes, plus statement and expression trees for method bodies. It writes the
 * class part to a DataBuffer in class file order. Every pool entry is created through
 * ConstantPool, which merges equal values and hands out indices. Fields, methods and attributes
 * therefore hold Constant objects and read their id only when written. The usual order is: build
 * the Class, set debug options, add members and attributes, optionally call optimize to renumber
 * the pool and code, then call write. Each statement and expression node's accept calls the
 * Visitor method for its type, and those methods do nothing by default.
 */
package javelin.java.codegen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * <p/>
 * This class hierarchy represents class files at a high level.
 * <p/>
 */
public abstract class BeAst {
    /**
     * Each concrete node calls the one Visitor method for its own type, so a visitor subclass
     * overrides only the cases it needs and inherits empty defaults for the rest.
     */
    public abstract void accept(Visitor v);

    /* BEGIN debugging */
    public void print(String indent) {
        // Prints only the part of the runtime class name after the last dot to standard error. A
        // nested node keeps its outer class in that part, so javelin.java.codegen.BeAst$Block
        // prints as BeAst$Block.
        String className = getClass().getName();
        int index = className.lastIndexOf('.');
        // A class in the default package has no dot, so lastIndexOf returns -1 and the full name
        // is printed unchanged.
        if (index > 0) {
            className = className.substring(index + 1);
        }
        System.err.println(indent + className);
    }

    /* END debugging */

    // Attribute types for introspection
    public static final int     CLASS = 1, CONSTANT_POOL = 2, CONSTANT = 3, FIELD = 4, METHOD = 5, LOCALVARIABLE = 6, INNERCLASS = 7;

    // Block types for introspection
    public static final int     BLOCK = 11, EXPRESSION = 12, IF_THEN = 13, IF_THEN_ELSE = 14, SWITCH = 15, WHILE_DO = 16, DO_WHILE = 17, FOR = 18, TRY = 19,
            BREAK = 20, CONTINUE = 21, SYNCHRONIZED = 22, RETURN = 23, THROW = 24, CASE = 25, DEFAULT = 26, EMPTY = 27, CATCH = 28, DECLARE = 29, DECLBLOCK = 30,
            FINALLY = 31;

    // Expression types for introspection
    public static final int     CONDITIONAL = 36, ADD = 37, AND = 38, ASSIGN = 39, CMPEQ = 40, CMPNE = 41, CMPLT = 42, CMPLE = 43, CMPGT = 44, CMPGE = 45, DIV = 46,
            LOGICAL_AND = 47, LOGICAL_OR = 48, MUL = 49, OR = 50, REM = 51, SHL = 52, SHR = 53, SUB = 54, USHR = 55, XOR = 56, ARRAYLENGTH = 57, D2F = 58, D2I = 59,
            D2L = 60, F2D = 61, F2I = 62, F2L = 63, I2B = 64, I2C = 65, I2D = 66, I2F = 67, I2L = 68, I2S = 69, L2D = 70, L2F = 71, L2I = 72, LOGICAL_NOT = 73,
            NEG = 74, NEWARRAY = 75, NOT = 76, POSTDECREMENT = 77, POSTINCREMENT = 78, INVOKEINTERFACE = 79, INVOKESPECIAL = 80, INVOKESTATIC = 81,
            INVOKEVIRTUAL = 82, ARRAYREF = 83, FIELDREF = 84, LOCALREF = 85, STATICREF = 86, LITERAL_INT = 87, LITERAL_LONG = 88, LITERAL_DOUBLE = 89,
            LITERAL_FLOAT = 90, LITERAL_NULL = 91, LITERAL_STRING = 92, LITERAL_CLASS = 93, ANEWARRAY = 94, CHECKCAST = 95, INSTANCEOF = 96, NEW = 97,
            NEWINITARRAY = 98, ANEWINITARRAY = 99, INVOKESPECIAL2 = 100, MULTIANEWARRAY = 101, DISCARD_INSTANCE = 102, NULLCHECK = 103, CONCAT_ASSIGN = 104,
            CONCAT = 105, STRINGOF = 106;

    /**
     * Node kind code, set by each constructor to one of the constants above. Expression nodes that
     * take a kind argument store whatever code the caller passes, so for BinaryExpr, UnaryExpr and
     * similar nodes this field is what tells the operators apart.
     */
    public int                  kind;

    /**
     * Root of one generated class. It owns the constant pool that every member and attribute built
     * for it draws on, and keeps interfaces, fields, methods and class attributes in insertion
     * order, which is also the order write emits them.
     */
    public static class Class extends BeAst {
        /**
         * Mask of the flag bits that setAccessFlags lets through; any other bit passed in is
         * dropped.
         */
        private final static int CLASS_FLAGS     = 0x6631;

        /**
         * Shared by every Field, Method, InnerClass and Attribute constructed with this Class,
         * because their constructors add their names into it; every id written later comes from
         * here.
         */
        public ConstantPool         constantPool;

        /**
         * Built up by setAccessFlags and clearAccessFlags and written verbatim by write.
         */
        public int                  accessFlags;
        public Constant             thisClass;
        /**
         * Null means no superclass; write then emits index 0 in its place.
         */
        public Constant             superClass;

        /**
         * Holds the ClassConstant objects returned by addInterface; write casts each element back
         * to ClassConstant.
         */
        public LinkedList           interfaces;
        public LinkedList           fields;
        public LinkedList           methods;
        /**
         * Class-level attributes, written in insertion order after the methods.
         */
        public LinkedList<Attribute>           attributes;

        // Write flags
        private boolean             genSourceInfo = true;              // include
                                                                        // source
                                                                        // file
                                                                        // in
                                                                        // class
                                                                        // file?
        private boolean             genLineInfo   = true;              // include
                                                                        // line
                                                                        // numbers
                                                                        // in
                                                                        // class
                                                                        // file?
        private boolean             genLocalInfo  = true;              // include
                                                                        // local
                                                                        // variable
                                                                        // names
                                                                        // in
                                                                        // class
                                                                        // file?

        public Class(String className) {
            kind = CLASS;
            constantPool = new ConstantPool();
            interfaces = new LinkedList();
            fields = new LinkedList();
            methods = new LinkedList();
            attributes = new LinkedList();
            // Adding the name here makes it the first pool entries. In a fresh pool the name's
            // Utf8 entry gets id 1 and the ClassConstant wrapping it gets id 2, leaving size() at
            // 3 until optimize renumbers.
            thisClass = constantPool.addClass(className);
        }

        public int getAccessFlags() {
            return accessFlags;
        }

        /**
         * Only ever adds bits, so a flag stays set until clearAccessFlags removes it. Bit 4 is
         * turned into bit 1 before masking: passing 4 alone adds 1, and since 4 & CLASS_FLAGS is
         * 0, the result is just 1.
         */
        public void setAccessFlags(int flags) {
            if ((flags & 4) != 0) {
                accessFlags |= 1;
            }
            // Bits outside CLASS_FLAGS are discarded. For example, 0x0009 contributes only 0x0001,
            // because bit 8 is not in the mask.
            accessFlags |= (flags & CLASS_FLAGS);
        }

        /**
         * Unlike setAccessFlags, this applies no mask or translation, so it can remove any bit,
         * including one added by the bit 4 rule.
         */
        public void clearAccessFlags(int flags) {
            accessFlags &= ~flags;
        }

        /**
         * A null name leaves superClass null instead of adding a pool entry; otherwise the name is
         * pooled as a Class entry.
         */
        public void setSuperClass(String superClassName) {
            if (superClassName != null) {
                superClass = constantPool.addClass(superClassName);
            } else {
                superClass = null;
            }
        }

        /**
         * The pool merges equal ClassConstants, but the list does not. Adding the same interface
         * twice stores the same constant twice, and write emits its index twice.
         */
        public void addInterface(String interfaceName) {
            interfaces.add(constantPool.addClass(interfaceName));
        }

        /**
         * The field must have been built with this Class so that its name and descriptor ids come
         * from this pool. Nothing here checks that or removes duplicates.
         */
        public void addField(Field field) {
            fields.add(field);
        }

        public void addMethod(Method method) {
            methods.add(method);
        }

        /**
         * genSourceInfo is read now, not at write time, so setDebugOptions must run first to
         * affect this call. Each call appends another SourceFile attribute.
         */
        public void setSourceFile(String fileName) {
            if (genSourceInfo) {
                attributes.add(new SourceFileAttribute(this, fileName));
            }
        }

        /**
         * Every call appends a fresh Deprecated attribute; the name's pool entry is shared, but
         * the attribute is not.
         */
        public void markDeprecated() {
            attributes.add(new DeprecatedAttribute(this));
        }

        /**
         * The bytes are written as given under the supplied attribute name, with the length taken
         * from the array; nothing here builds or checks their layout.
         */
        public void annotate(String name, byte[] annotation) {
            attributes.add(new UnknownAttribute(this, name, annotation));
        }

        /**
         * Only affects attributes created after this call. setSourceFile reads genSourceInfo, and
         * CodeAttribute's constructor reads genLineInfo and genLocalInfo when Method.setCode runs.
         */
        public void setDebugOptions(boolean genSourceInfo, boolean genLineInfo, boolean genLocalInfo) {
            this.genSourceInfo = genSourceInfo;
            this.genLineInfo = genLineInfo;
            this.genLocalInfo = genLocalInfo;
        }

        /**
         * Pool ids change here, so any id read earlier may no longer match. The pool is renumbered
         * before each method's code is asked to optimize.
         */
        public void optimize() {
            constantPool.optimize();

            // Tell methods to optimize their Bytecode
            Iterator methodIt = methods.iterator();
            while (methodIt.hasNext()) {
                // Casts each element, so methods must hold only Method objects.
                Method method = (Method) methodIt.next();
                method.optimize();
            }
        }

        /**
         * Emits the class in its fixed section order: header, pool, flags, this and super indices,
         * then counted lists of interfaces, fields, methods and attributes. Every member and
         * attribute must already be built, because their constructors add pool entries and the
         * pool is written before them.
         */
        public void write(DataBuffer output)
                throws IOException {
            // Write magic number, version numbers

            output.writeInt(0xcafebabe);
            // Minor version 0 followed by major version 49.
            output.writeShort(0);
            output.writeShort(49);

            // Write constant pool

            constantPool.write(output);

            // Write flags

            output.writeShort(accessFlags);

            // Write this, super classes

            output.writeShort(thisClass.id);
            // A class with no superclass gets index 0 here.
            output.writeShort(superClass == null ? 0
                    : superClass.id);

            // Write interfaces

            output.writeShort(interfaces.size());
            // Each interface entry is just the two-byte pool index of its ClassConstant.
            Iterator interfaceIt = interfaces.iterator();
            while (interfaceIt.hasNext()) {
                ClassConstant c = (ClassConstant) interfaceIt.next();
                output.writeShort(c.id);
            }

            // Write fields

            output.writeShort(fields.size());
            // Each Field writes its own flags, name id, descriptor id and attributes.
            Iterator fieldIt = fields.iterator();
            while (fieldIt.hasNext()) {
                Field field = (Field) fieldIt.next();
                field.write(output);
            }

            // Write methods

            output.writeShort(methods.size());
            Iterator methodIt = methods.iterator();
            while (methodIt.hasNext()) {
                Method method = (Method) methodIt.next();
                method.write(output);
            }

            // Write attributes

            output.writeShort(attributes.size());
            Iterator attributeIt = attributes.iterator();
            while (attributeIt.hasNext()) {
                final Attribute attribute = (Attribute) attributeIt.next();
                attribute.write(output);
            }
        }

        public void accept(Visitor v) {
            v.visitClass(this);
        }
    }

    /**
     * Pool that merges equal constants. Each add method builds a candidate Constant, and lookup
     * either returns the equal entry already stored or stores the candidate with the next free id.
     * Ids start at 1, and long and double entries occupy two ids, so ids line up with their
     * positions when written.
     */
    public static class ConstantPool extends BeAst {
        /**
         * Next id to hand out. Because slot 0 is never used, it also equals the pool count that
         * write emits.
         */
        private int           uniqueID  = 1;
        /**
         * Maps each constant to itself so that an equal candidate finds the stored instance. The
         * insertion order kept by LinkedHashMap is the order optimize walks when renumbering.
         */
        private LinkedHashMap constants;

        public ConstantPool() {
            kind = CONSTANT_POOL;
            // Initial capacity of 4095 entries; the map still grows past it.
            constants = new LinkedHashMap((1 << 12) - 1);
        }

        /**
         * Returns the next free id, one past the last slot in use. After adding an integer (id 1)
         * and a long (id 2, which also takes slot 3), it is 4.
         */
        int size() {
            return uniqueID;
        }

        /**
         * Builds an array indexed by id. Index 0 and the second slot after each long or double
         * stay null. With the integer and long example, the array has length 4 and holds null, the
         * integer, the long, null.
         */
        public Constant[] toArray() {
            Constant[] sorted = new Constant[uniqueID];
            Iterator it = constants.values().iterator();
            while (it.hasNext()) {
                Constant con = (Constant) it.next();
                sorted[con.id] = con;
            }
            return sorted;
        }

        /**
         * Returns the pooled instance equal to the argument, or stores the argument itself and
         * gives it an id. Callers must use the returned constant rather than the one they passed,
         * because a duplicate candidate is discarded and never receives an id.
         */
        private Constant lookup(Constant constant) {
            Constant found = (Constant) constants.get(constant);
            if (found != null) {
                return found;
            }
            constants.put(constant, constant);
            constant.id = uniqueID++;

            // Leave empty space for long and double constants
            if (constant.tag == Constant.CONSTANT_Long || constant.tag == Constant.CONSTANT_Double) {
                uniqueID++;
            }
            return constant;
        }

        public Constant addInteger(int value) {
            return lookup(new IntegerConstant(value));
        }

        public Constant addLong(long value) {
            return lookup(new LongConstant(value));
        }

        public Constant addFloat(float value) {
            return lookup(new FloatConstant(value));
        }

        public Constant addDouble(double value) {
            return lookup(new DoubleConstant(value));
        }

        public Constant addUTF8(final String value) {
            return lookup(new Utf8Constant(value));
        }

        /**
         * The Utf8 entry is added before the String entry that wraps it, so in a fresh pool they
         * get ids 1 and 2. A second call with the same text finds both existing entries and
         * returns the same StringConstant.
         */
        public Constant addString(final String string) {
            return lookup(new StringConstant(addUTF8(string)));
        }

        /**
         * Same two-step pattern as addString: the name's Utf8 entry first, then a Class entry
         * pointing at it.
         */
        public Constant addClass(final String className) {
            return lookup(new ClassConstant(addUTF8(className)));
        }

        /**
         * Adds up to three entries: the name and type Utf8 strings, then the pair. An existing
         * equal pair is returned unchanged.
         */
        public Constant addNameAndType(final String name, final String type) {
            return lookup(new NameAndTypeConstant(addUTF8(name), addUTF8(type)));
        }

        /**
         * Builds the class and name-and-type entries first, then looks up the reference, so
         * identical arguments always yield the same pooled FieldrefConstant.
         */
        public Constant addFieldRef(final String className, final String name, final String type) {
            return lookup(new FieldrefConstant(Constant.CONSTANT_Fieldref, addClass(className), addNameAndType(name, type)));
        }

        /**
         * Shares the FieldrefConstant class with field references; the tag keeps a method
         * reference separate from a field reference with the same class, name and type.
         */
        public Constant addMethodRef(final String className, final String name, final String type) {
            return lookup(new FieldrefConstant(Constant.CONSTANT_Methodref, addClass(className), addNameAndType(name, type)));
        }

        /**
         * Uses the given constants as they are, so their ids are written as found; they should
         * come from this pool.
         */
        public Constant addMethodRef(final Constant clazz, final Constant nameAndType) {
            return lookup(new FieldrefConstant(Constant.CONSTANT_Methodref, clazz, nameAndType));
        }

        /**
         * Same as addMethodRef, but tagged CONSTANT_InterfaceMethodref, so it forms a separate
         * pool entry.
         */
        public Constant addInterfaceMethodRef(final String className, final String name, final String type) {
            return lookup(new FieldrefConstant(Constant.CONSTANT_InterfaceMethodref, addClass(className), addNameAndType(name, type)));
        }

        /**
         * Renumbers every entry in two passes over the map's insertion order: first the constants
         * flagged isRefdByBytecode, then the rest, so flagged entries get the lowest ids. Long and
         * double entries still take two ids in either pass. Only ids change; the entries stay the
         * same, so size() ends at the value it had before.
         */
        public void optimize() {
            // Ids restart at 1; slot 0 stays unused, as in lookup.
            uniqueID = 1;

            // First the constants referenced by bytecode
            Iterator refIt = constants.values().iterator();
            while (refIt.hasNext()) {
                Constant con = (Constant) refIt.next();

                // Unflagged entries are left for the second pass.
                if (!con.isRefdByBytecode) {
                    continue;
                }

                con.id = uniqueID++;
                if (con.tag == Constant.CONSTANT_Long || con.tag == Constant.CONSTANT_Double) {
                    uniqueID++;
                }
            }

            // Then all other constants
            Iterator otherIt = constants.values().iterator();
            // Second pass: gives the unflagged entries ids after all flagged ones. With insertion
            // order A (unflagged), B (flagged), C (flagged long), the first pass gives B id 1 and
            // C id 2 (also taking 3), then A gets 4.
            while (otherIt.hasNext()) {
                Constant con = (Constant) otherIt.next();

                if (con.isRefdByBytecode) {
                    continue;
                }

                con.id = uniqueID++;
                if (con.tag == Constant.CONSTANT_Long || con.tag == Constant.CONSTANT_Double) {
                    uniqueID++;
                }
            }
        }

        /**
         * Writes the count as uniqueID, which counts slots including the unused slot 0, then each
         * entry in id order so that its position matches its id.
         */
        public void write(DataBuffer output)
                throws IOException {
            Constant[] sortedConstants = toArray();

            int n = sortedConstants.length;
            output.writeShort(n);
            for (int i = 1; i < n; i++) {
                // Null slots (index 0 and the second half of each long or double) produce no
                // bytes.
                if (sortedConstants[i] != null) {
                    sortedConstants[i].write(output);
                }
            }
        }

        public void accept(Visitor v) {
            v.visitConstantPool(this);
        }
    }

    /**
     * Base of all pool entries: tag holds the entry's class file tag, and id the index
     * ConstantPool assigned. Subclasses define equals and hashCode by tag and content so the pool
     * can merge equal entries.
     */
    public static abstract class Constant extends BeAst {
        public static final int CONSTANT_Utf8               = 1;
        public static final int CONSTANT_Integer            = 3;
        public static final int CONSTANT_Float              = 4;
        public static final int CONSTANT_Long               = 5;
        public static final int CONSTANT_Double             = 6;
        public static final int CONSTANT_Class              = 7;
        public static final int CONSTANT_String             = 8;
        public static final int CONSTANT_Fieldref           = 9;
        public static final int CONSTANT_Methodref          = 10;
        public static final int CONSTANT_InterfaceMethodref = 11;
        public static final int CONSTANT_NameAndType        = 12;

        public int              tag;
        /**
         * Zero until lookup stores the entry, and reassigned by ConstantPool.optimize, so it is
         * only reliable when writing.
         */
        public int              id;
        /**
         * ConstantPool.optimize reads this to give flagged entries the lowest ids.
         */
        public boolean          isRefdByBytecode;

        public abstract String toString();

        public abstract void accept(Visitor v);

        public abstract void write(DataBuffer output)
                throws IOException;
    }

    /**
     * Class entry: points at the Utf8 entry holding the class name and writes that entry's id.
     */
    public static class ClassConstant extends Constant { // CONSTANT_Class
        BeAst.Constant      name;

        public ClassConstant(BeAst.Constant name) {
            tag = CONSTANT_Class;
            this.name = name;
        }

        @Override
        public String toString() {
            return name.toString();
        }

        public void accept(Visitor v) {
            v.visitClassConstant(this);
        }

        @Override
        public void write(DataBuffer output)
                throws IOException {
            output.writeByte(tag);
            output.writeShort(name.id);
        }

        @Override
        public int hashCode() {
            // Hashes only the name entry, which agrees with equals because equal class entries
            // have equal names.
            return name.hashCode();
        }

        @Override
        public boolean equals(Object object) {
            // The tag check runs first, so the subclass cast only happens when the other constant
            // has the Class tag, which only ClassConstant uses.
            return tag == ((Constant) object).tag && name.equals(((ClassConstant) object).name);
        }
    }

    /**
     * Double entry; in the pool it occupies two ids.
     */
    public static class DoubleConstant extends Constant { // CONSTANT_Double
        public double value;

        public DoubleConstant(double value) {
            tag = CONSTANT_Double;
            this.value = value;
        }

        public String toString() {
            return Double.toString(value);
        }

        public void accept(Visitor v) {
            v.visitDoubleConstant(this);
        }

        @Override
        public void write(DataBuffer output)
                throws IOException {
            output.writeByte(tag);
            output.writeDouble(value);
        }

        @Override
        public int hashCode() {
            // Truncates to int, so values that differ only in their fraction, such as 1.25 and
            // 1.75, share hash 1; equals still tells them apart.
            return (int) value;
        }

        @Override
        public boolean equals(Object object) {
            // Compares bit patterns rather than using ==. doubleToLongBits collapses every NaN to
            // one pattern, so all NaNs share a single entry, while 0.0 and -0.0 stay separate
            // entries.
            return ((Constant) object).tag == tag && Double.doubleToLongBits(((DoubleConstant) object).value) == Double.doubleToLongBits(value);
        }
    }

    /**
     * One class serves field, method and interface method references; the tag passed in decides
     * which, and both referenced entries must already be pooled.
     */
    public static class FieldrefConstant extends Constant { // CONSTANT_Fieldref,
                                                            // CONSTANT_Methodref,
                                                            // CONSTANT_InterfaceMethodref
        BeAst.Constant      clazz;
        BeAst.Constant      nameAndType;

        public FieldrefConstant(int tag, BeAst.Constant clazz, BeAst.Constant nameAndType) {
            this.tag = tag;
            this.clazz = clazz;
            this.nameAndType = nameAndType;
        }

        @Override
        public String toString() {
            return clazz.toString() + "/" + nameAndType.toString();
        }

        public void accept(Visitor v) {
            v.visitFieldrefConstant(this);
        }

        @Override
        public void write(DataBuffer output)
                throws IOException {
            output.writeByte(tag);
            output.writeShort(clazz.id);
            output.writeShort(nameAndType.id);
        }

        @Override
        public int hashCode() {
            // Ignores the tag, so a field reference and a method reference to the same class, name
            // and type share a hash; equals separates them by tag.
            return clazz.hashCode() + nameAndType.hashCode();
        }

        @Override
        public boolean equals(Object object) {
            return tag == ((Constant) object).tag && clazz.equals(((FieldrefConstant) object).clazz) && nameAndType.equals(((FieldrefConstant) object).nameAndType);
        }
    }

    /**
     * Float entry using one id, with the same truncating hash and bit-pattern equality as
     * DoubleConstant.
     */
    public static class FloatConstant extends Constant { // CONSTANT_Float
        public float value;

        public FloatConstant(float value) {
            tag = CONSTANT_Float;
            this.value = value;
        }

        @Override
        public String toString() {
            return Float.toString(value);
        }

        public void accept(Visitor v) {
            v.visitFloatConstant(this);
        }

        @Override
        public void write(DataBuffer output)
                throws IOException {
            output.writeByte(tag);
            output.writeFloat(value);
        }

        @Override
        public int hashCode() {
            return (int) value;
        }

        @Override
        public boolean equals(Object object) {
            // Bit-pattern comparison: all NaN floats share one entry, and 0.0f and -0.0f are
            // distinct.
            return ((Constant) object).tag == tag && Float.floatToIntBits(((FloatConstant) object).value) == Float.floatToIntBits(value);
        }
    }

    /**
     * Integer entry; the value serves as its own hash, so equal values land in the same bucket.
     */
    public static class IntegerConstant extends Constant { // CONSTANT_Integer
        public int value;

        public IntegerConstant(int value) {
            tag = CONSTANT_Integer;
            this.value = value;
        }

        @Override
        public String toString() {
            return Integer.toString(value);
        }

        public void accept(Visitor v) {
            v.visitIntegerConstant(this);
        }

        @Override
        public void write(DataBuffer output)
                throws IOException {
            output.writeByte(tag);
            output.writeInt(value);
        }

        @Override
        public int hashCode() {
            return value;
        }

        @Override
        public boolean equals(Object object) {
            return ((Constant) object).tag == tag && ((IntegerConstant) object).value == value;
        }
    }

    /**
     * Long entry; writes eight bytes and takes two ids in the pool.
     */
    public static class LongConstant extends Constant { // CONSTANT_Long
        public long value;

        public LongConstant(long value) {
            tag = CONSTANT_Long;
            this.value = value;
        }

        @Override
        public String toString() {
            return Long.toString(value);
        }

        public void accept(Visitor v) {
            v.visitLongConstant(this);
        }

        @Override
        public void write(DataBuffer output)
                throws IOException {
            output.writeByte(tag);
            output.writeLong(value);
        }

        @Override
        public int hashCode() {
            return ((int) value) ^ (((int) value) >>> 32);
        }

        @Override
        public boolean equals(Object object) {
            // Equality is the tag plus the exact value.
            return ((Constant) object).tag == tag && ((LongConstant) object).value == value;
        }
    }

    /**
     * Name-and-type pair referring to two Utf8 entries, one for the member name and one for its
     * descriptor.
     */
    public static class NameAndTypeConstant extends Constant { // CONSTANT_NameAndType
        BeAst.Constant      name;
        BeAst.Constant      descriptor;

        public NameAndTypeConstant(BeAst.Constant name, BeAst.Constant descriptor) {
            tag = CONSTANT_NameAndType;
            this.name = name;
            this.descriptor = descriptor;
        }

        @Override
        public String toString() {
            // Returns only the member name, so FieldrefConstant.toString shows class/name without
            // the descriptor.
            return name.toString();
        }

        public void accept(Visitor v) {
            v.visitNameAndTypeConstant(this);
        }

        @Override
        public void write(DataBuffer output)
                throws IOException {
            output.writeByte(tag);
            output.writeShort(name.id);
            output.writeShort(descriptor.id);
        }

        @Override
        public int hashCode() {
            return name.hashCode() + descriptor.hashCode();
        }

        @Override
        public boolean equals(Object object) {
            return tag == ((Constant) object).tag && name.equals(((NameAndTypeConstant) object).name) && descriptor.equals(((NameAndTypeConstant) object).descriptor);
        }
    }

    /**
     * String entry: wraps the Utf8 entry holding the text and writes only that entry's id.
     */
    public static class StringConstant extends Constant { // CONSTANT_String
        BeAst.Constant      string;

        public StringConstant(BeAst.Constant string) {
            tag = CONSTANT_String;
            this.string = string;
        }

        @Override
        public String toString() {
            // Wraps the text in double quotes, whereas the Utf8 entry's toString returns it bare.
            return "\"" + string.toString() + "\"";
        }

        public void accept(Visitor v) {
            v.visitStringConstant(this);
        }

        @Override
        public void write(DataBuffer output)
                throws IOException {
            output.writeByte(tag);
            output.writeShort(string.id);
        }

        @Override
        public int hashCode() {
            return string.hashCode();
        }

        @Override
        public boolean equals(Object object) {
            return tag == ((Constant) object).tag && string.equals(((StringConstant) object).string);
        }
    }

    /**
     * Holds a Java string; the byte encoding is left to DataBuffer.writeUTF8_2.
     */
    public static class Utf8Constant extends Constant { // CONSTANT_Utf8
        String value;

        public Utf8Constant(String value) {
            tag = CONSTANT_Utf8;
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        public void accept(Visitor v) {
            v.visitUtf8Constant(this);
        }

        @Override
        public void write(DataBuffer output)
                throws IOException {
            output.writeByte(tag);
            output.writeUTF8_2(value);
        }

        @Override
        public int hashCode() {
            // Delegates to String.hashCode, which matches the String.equals used by equals.
            return value.hashCode();
        }

        @Override
        public boolean equals(Object object) {
            return tag == ((Constant) object).tag && value.equals(((Utf8Constant) object).value);
        }
    }

    /**
     * Fields
     */

    public static class Field extends BeAst {
        /**
         * Owning class; its pool supplies the name, descriptor and attribute-name entries.
         */
        public Class        clazz;

        public Constant     name;
        public Constant     descriptor;
        /**
         * Raw flag bits, written as given without masking.
         */
        public int          accessFlags;
        public LinkedList<Attribute>  attributes;

        /**
         * Adds the name and descriptor to the class's pool as Utf8 entries but does not add the
         * field to the class; Class.addField must be called for it to be written.
         */
        public Field(Class clazz, String name, String descriptor) {
            kind = FIELD;

            this.clazz = clazz;

            this.name = clazz.constantPool.addUTF8(name);
            this.descriptor = clazz.constantPool.addUTF8(descriptor);
            attributes = new LinkedList();
        }

        public int getAccessFlags() {
            return accessFlags;
        }

        /**
         * ORs the bits in with no mask or translation, unlike Class.setAccessFlags.
         */
        public void setAccessFlags(int flags) {
            accessFlags |= flags;
        }

        public void clearAccessFlags(int flags) {
            accessFlags &= ~flags;
        }

        public void markDeprecated() {
            attributes.add(new DeprecatedAttribute(clazz));
        }

        public void markSynthetic() {
            attributes.add(new SyntheticAttribute(clazz));
        }

        /**
         * The value is written as its pool id, so it must be a constant from the same pool, for
         * example one from ConstantPool.addInteger or a literal's valueAsConstant.
         */
        public void setConstantValue(Constant value) {
            attributes.add(new ConstValueAttribute(clazz, value));
        }

        public void annotate(String name, byte[] annotation) {
            attributes.add(new UnknownAttribute(clazz, name, annotation));
        }

        /**
         * Writes the flags, name id and descriptor id, then the attribute count and each
         * attribute.
         */
        public void write(DataBuffer output)
                throws IOException {
            output.writeShort(accessFlags);
            output.writeShort(name.id);
            output.writeShort(descriptor.id); 

            output.writeShort(attributes.size());
            Iterator attributeIt = attributes.iterator();
            while (attributeIt.hasNext()) {
                final Attribute attribute = (Attribute) attributeIt.next();
                attribute.write(output);
            }
        }

        public void accept(Visitor v) {
            v.visitField(this);
        }
    }

    /**
     * Methods
     */

    public static class Method extends BeAst {
        /**
         * Owning class, whose pool and debug flags the method's attributes use.
         */
        public Class        clazz;

        public Constant     name;
        public Constant     descriptor;
        public int          accessFlags;
        public LinkedList<Attribute>  attributes;
        /**
         * Statement tree for the method body; write never reads it, but print does.
         */
        public Stmt         tree;

        public Method(Class clazz, String name, String descriptor) {
            kind = METHOD;

            this.clazz = clazz;

            this.name = clazz.constantPool.addUTF8(name);
            this.descriptor = clazz.constantPool.addUTF8(descriptor);
            attributes = new LinkedList();
        }

        public int getAccessFlags() {
            return accessFlags;
        }

        public void setAccessFlags(int flags) {
            accessFlags |= flags;
        }

        public void clearAccessFlags(int flags) {
            accessFlags &= ~flags;
        }

        public void setTree(Stmt tree) {
            this.tree = tree;
        }

        /**
         * An empty list adds nothing. Otherwise every element must be a pool Constant, because
         * ExceptionsAttribute writes each element's id.
         */
        public void setExceptions(LinkedList exceptions) {
            if (exceptions.size() > 0) {
                attributes.add(new ExceptionsAttribute(clazz, exceptions));
            }
        }

        /**
         * The CodeAttribute is built here, so it captures the class's genLineInfo and genLocalInfo
         * as they are now. addFirst places it ahead of attributes added earlier, and each call
         * adds another Code attribute.
         */
        public void setCode(final Bytecode.Program code) {
            attributes.addFirst(new CodeAttribute(clazz, code));
        }

        public void markDeprecated() {
            attributes.add(new DeprecatedAttribute(clazz));
        }

        public void markSynthetic() {
            attributes.add(new SyntheticAttribute(clazz));
        }

        public void annotate(String name, byte[] annotation) {
            attributes.add(new UnknownAttribute(clazz, name, annotation));
        }

        /**
         * Only CodeAttributes have anything to optimize; all other attributes are skipped.
         */
        public void optimize() {
            Iterator attributeIt = attributes.iterator();
            while (attributeIt.hasNext()) {
                Attribute attribute = (Attribute) attributeIt.next();

                if (attribute instanceof CodeAttribute) {
                    ((CodeAttribute) attribute).optimize();
                }
            }
        }

        /**
         * Same layout as Field.write: flags, name id, descriptor id, then the counted attributes.
         */
        public void write(DataBuffer output)
                throws IOException {
            output.writeShort(accessFlags);
            output.writeShort(name.id);
            output.writeShort(descriptor.id);

            output.writeShort(attributes.size());
            Iterator attributeIt = attributes.iterator();
            while (attributeIt.hasNext()) {
                final Attribute attribute = (Attribute) attributeIt.next();
                attribute.write(output);
            }
        }

        public void accept(Visitor v) {
            v.visitMethod(this);
        }

        // BEGIN debugging
        public void print(String indent) {
            String className = getClass().getName();
            int index = className.lastIndexOf('.');
            if (index > 0) {
                className = className.substring(index + 1);
            }
            // Prints the method's name, then, if a body tree is set, the tree indented four more
            // spaces.
            System.err.println(indent + className + " name: " + name.toString());
            if (tree != null) {
                tree.print(indent + "    ");
            }
        }
        // END debugging
    }

    /**
     * Inner Class
     */

    public static class InnerClass extends BeAst {
        /**
         * Class entry for the inner class; always set by the constructor.
         */
        public Constant     innerClassInfo;
        /**
         * Null when no outer class was given; written as index 0.
         */
        public Constant     outerClassInfo;
        /**
         * Null when no name was given; written as index 0.
         */
        public Constant     innerName;
        public int          accessFlags;

        /**
         * Registers the names in the pool immediately; a null outer class or inner name adds no
         * entry and leaves the field null. The record is not attached to the class here; it is
         * written only through an InnerClassesAttribute.
         */
        public InnerClass(Class clazz, String innerClass, String outerClass, String innerName, int accessFlags) {
            innerClassInfo = clazz.constantPool.addClass(innerClass);
            if (outerClass != null) {
                outerClassInfo = clazz.constantPool.addClass(outerClass);
            }
            if (innerName != null) {
                this.innerName = clazz.constantPool.addUTF8(innerName);
            }
            this.accessFlags = accessFlags;
        }

        public void accept(Visitor v) {
            v.visitInnerClass(this);
        }
    }

    /**
     * A method-local variable: its source name and type, size, slot number and the labels bounding
     * its live range. cName and cType are filled in later by LocalTableAttribute.
     */
    public static class LocalVariable extends BeAst {
        public String    name;
        public String    type;
        public int       size;
        /**
         * Set to -1 by the three-argument constructor until setSlot assigns a slot.
         */
        public int       slot;
        /**
         * Range start and end labels. LocalTableAttribute reads their block addresses, so both
         * must be set before that attribute is built.
         */
        public Bytecode.Label start;
        public Bytecode.Label end;
        /**
         * Pool entries for the name and type, set by LocalTableAttribute's constructor and null
         * before that.
         */
        public Constant  cName;
        public Constant  cType;
        /**
         * False from the first constructor, where no slot is given, and true from the second;
         * setSlot does not change it.
         */
        public boolean   assigned;

        public LocalVariable(String name, String type, int size) {
            kind = LOCALVARIABLE;

            this.name = name;
            this.type = type;
            this.size = size;
            this.slot = -1;
            assigned = false;
        }

        public LocalVariable(String name, String type, int size, int slot) {
            kind = LOCALVARIABLE;

            this.name = name;
            this.type = type;
            this.size = size;
            this.slot = slot;
            assigned = true;
        }

        /** Copy constructor */

        private LocalVariable(LocalVariable local) {
            // Copies every field, but the labels and pool constants are shared references. Moving
            // a label therefore affects both variables, while setSlot on one leaves the other
            // alone.
            kind = LOCALVARIABLE;

            name = local.name;
            type = local.type;
            size = local.size;
            slot = local.slot;
            assigned = local.assigned;

            start = local.start;
            end = local.end;

            cName = local.cName;
            cType = local.cType;
        }

        public void setSlot(int slot) {
            this.slot = slot;
        }

        public void setStartOfRange(Bytecode.Label label) {
            start = label;
        }

        public void setEndOfRange(Bytecode.Label label) {
            end = label;
        }

        public void accept(Visitor v) {
            v.visitLocalVariable(this);
        }

        /** debugging */

        public void print(String indent) {
            String className = getClass().getName();
            int index = className.lastIndexOf('.');
            if (index > 0) {
                className = className.substring(index + 1);
            }
            System.err.println(indent + className + " name: " + name);
        }

        /** Returns a copy of this variable */

        public LocalVariable copy() {
            // Returns a separate variable object that still shares the original's labels and
            // constants.
            return new LocalVariable(this);
        }
    }

    /**
     * Attributes
     */

    public static abstract class Attribute {
        /**
         * Utf8 pool entry holding the attribute's name; every subclass constructor sets it.
         */
        public Constant name;

        /**
         * Returns the body's length in bytes, excluding the six-byte header of name index and
         * length. CodeAttribute adds those six bytes itself for each nested attribute.
         */
        public abstract int getLength();

        public abstract void write(DataBuffer output)
                throws IOException;

        public abstract void accept(Visitor v);
    }

    /**
     * Attribute whose body is the given text written through DataBuffer.writeUTF8_4; its size on
     * output comes only from that write, not from getLength.
     */
    public static class SourceDebugExtension extends Attribute {
        private final String _debugExt;

        public SourceDebugExtension(Class clazz, String debugExt) {
            name = clazz.constantPool.addUTF8("SourceDebugExtension");
            _debugExt = debugExt;
        }

        /**
         * Throws, so this attribute can only be written where nothing asks for its length, as in
         * the class, field and method attribute lists, which call write directly.
         */
        public int getLength() {
            throw new UnsupportedOperationException();
        }

        public void write(DataBuffer output) throws IOException {
            output.writeShort(name.id);
            output.writeUTF8_4(_debugExt);
        }

        /**
         * Visitor has no method for this attribute, so visiting it does nothing.
         */
        public void accept(Visitor v) {
        }
    }

    /**
     * Attribute holding a list of annotations under a name chosen by the caller.
     */
    public static class AnnotationsAttribute extends Attribute {
        public List<Annotation> _annotations;

        public AnnotationsAttribute(Class clazz, String name, List<Annotation> annotations) {
            this.name = clazz.constantPool.addUTF8(name);
            _annotations = annotations;
        }

        /**
         * Two bytes for the annotation count plus each annotation's own length; two annotations
         * with no pairs give 2 + 4 + 4 = 10.
         */
        public int getLength() {
            int length = 2;
            for (int i = 0; i < _annotations.size(); i++) {
                Annotation ann = _annotations.get(i);
                length += ann.getLength();
            }
            return length;
        }

        public void write(DataBuffer output)
                throws IOException {
            output.writeShort(name.id);
            output.writeInt(getLength());
            output.writeShort(_annotations.size());
            for (int i = 0; i < _annotations.size(); i++) {
                Annotation ann = _annotations.get(i);
                ann.write(output);
            }
        }

        public void accept(Visitor v) {
        }
    }

    /**
     * Holds a default element value; its body is exactly that value's encoding.
     */
    public static class AnnotationDefaultAttribute extends Attribute {
        public MemberValue _value;

        public AnnotationDefaultAttribute(Class clazz, MemberValue value) {
            name = clazz.constantPool.addUTF8("AnnotationDefault");
            _value = value;
        }

        public int getLength() {
            return _value.getLength();
        }

        public void write(DataBuffer output) throws IOException {
            output.writeShort(name.id);
            output.writeInt(getLength());
            _value.write(output);
        }

        public void accept(Visitor v) {
        }
    }

    /**
     * Holds one annotation list per parameter, under a name chosen by the caller.
     */
    public static class ParameterAnnotationsAttribute extends Attribute {
        private final List<List<Annotation>> _annotations;

        public ParameterAnnotationsAttribute(Class clazz, String name, List<List<Annotation>> annotations) {
            this.name = clazz.constantPool.addUTF8(name);
            _annotations = annotations;
        }

        /**
         * One byte for the parameter count, then for each parameter a two-byte annotation count
         * plus its annotations; two parameters with no annotations give 1 + 2 + 2 = 5.
         */
        public int getLength() {
            int length = 1;
            for (List<Annotation> param : _annotations) {
                length += 2;
                for (Annotation ann : param) {
                    length += ann.getLength();
                }
            }
            return length;
        }

        public void write(DataBuffer output)
                throws IOException {
            output.writeShort(name.id);
            output.writeInt(getLength());
            // The parameter count is written as a single byte, matching the 1 counted in
            // getLength.
            output.writeByte(_annotations.size());
            for (List<Annotation> param : _annotations) {
                output.writeShort(param.size());
                for (Annotation ann : param) {
                    ann.write(output);
                }
            }
        }

        public void accept(Visitor v) {
        }
    }

    /**
     * Wraps a method's bytecode program together with the debug attributes nested inside it.
     */
    public static class CodeAttribute extends Attribute {
        public Bytecode.Program       code;
        public LinkedList<Attribute>  attributes;

        /**
         * The nested debug attributes are decided once, here, from the class's flags and from
         * whether the program recorded any source mappings or local variables; calling
         * setDebugOptions later does not change them. Building them also adds their pool entries,
         * so this must happen before the pool is written.
         */
        public CodeAttribute(Class clazz, Bytecode.Program code) {
            name = clazz.constantPool.addUTF8("Code");
            this.code = code;
            attributes = new LinkedList();

            // Generate line and local variable information only if debugging is
            // enabled
            if (clazz.genLineInfo && code.objectToSourceMappings.size() > 0) {
                attributes.add(new LineTableAttribute(clazz, code.objectToSourceMappings));
            }
            if (clazz.genLocalInfo && code.localVariables.size() > 0) {
                attributes.add(new LocalTableAttribute(clazz, code.localVariables));
            }
        }

        /**
         * Delegates to the program; the nested tables built in the constructor are not rebuilt.
         */
        public void optimize() {
            code.optimize();
        }

        /**
         * The program's own length, plus two for the nested attribute count, plus six header bytes
         * and the body of each nested attribute. A 20-byte program with a three-entry line table
         * (2 + 4*3 = 14) gives 20 + 2 + 6 + 14 = 42.
         */
        public int getLength() {
            int length = code.getLength() + 2;
            Iterator attrIt = attributes.iterator();
            while (attrIt.hasNext()) {
                Attribute attr = (Attribute) attrIt.next();
                length += 6 + attr.getLength();
            }
            return length;
        }

        /**
         * getLength runs before any of the body is written, so the program's reported length must
         * match what code.write emits.
         */
        public void write(DataBuffer output)
                throws IOException {
            output.writeShort(name.id);
            output.writeInt(getLength());

            code.write(output);

            output.writeShort(attributes.size());
            Iterator attrIt = attributes.iterator();
            while (attrIt.hasNext()) {
                final Attribute attribute = (Attribute) attrIt.next();
                attribute.write(output);
            }
        }

        public void accept(Visitor v) {
            v.visitCodeAttribute(this);
        }
    }

    /**
     * Gives a field a constant initial value, written as the id of a pool entry.
     */
    public static class ConstValueAttribute extends Attribute {
        public Constant value;

        public ConstValueAttribute(Class clazz, Constant value) {
            name = clazz.constantPool.addUTF8("ConstantValue");
            this.value = value;
        }

        /**
         * Fixed two-byte body holding one pool index, matching the literal 2 that write emits.
         */
        public int getLength() {
            return 2;
        }

        public void write(DataBuffer output)
                throws IOException {
            output.writeShort(name.id);
            output.writeInt(2);
            output.writeShort(value.id);
        }

        public void accept(Visitor v) {
            v.visitConstValueAttribute(this);
        }
    }

    /**
     * Marker attribute with an empty body; only its name entry is pooled.
     */
    public static class DeprecatedAttribute extends Attribute {
        public DeprecatedAttribute(Class clazz) {
            name = clazz.constantPool.addUTF8("Deprecated");
        }

        public int getLength() {
            return 0;
        }

        public void write(DataBuffer output)
                throws IOException {
            output.writeShort(name.id);
            output.writeInt(0);
        }

        public void accept(Visitor v) {
            v.visitDeprecatedAttribute(this);
        }
    }

    /**
     * Lists the exception classes a method declares; each element must be a pool Constant.
     */
    public static class ExceptionsAttribute extends Attribute {
        public LinkedList exceptions;

        public ExceptionsAttribute(Class clazz, LinkedList exceptions) {
            name = clazz.constantPool.addUTF8("Exceptions");
            this.exceptions = exceptions;
        }

        /**
         * Two bytes for the count and two per exception, so three exceptions give 8.
         */
        public int getLength() {
            return 2 + 2 * exceptions.size();
        }

        public void write(DataBuffer output)
                throws IOException {
            output.writeShort(name.id);
            output.writeInt(getLength());

            output.writeShort(exceptions.size());
            Iterator exceptIt = exceptions.iterator();
            while (exceptIt.hasNext()) {
                Constant except = (Constant) exceptIt.next();
                output.writeShort(except.id);
            }
        }

        public void accept(Visitor v) {
            v.visitExceptionsAttribute(this);
        }
    }

    /**
     * Lists InnerClass records; each record becomes four two-byte fields.
     */
    public static class InnerClassesAttribute extends Attribute {
        public LinkedList innerClasses;

        public InnerClassesAttribute(Class clazz, LinkedList innerClasses) {
            name = clazz.constantPool.addUTF8("InnerClasses");
            this.innerClasses = innerClasses;
        }

        /**
         * Two bytes for the count and eight per record (four shorts each), so two records give 18.
         */
        public int getLength() {
            return 2 + 8 * innerClasses.size();
        }

        public void write(DataBuffer output)
                throws IOException {
            output.writeShort(name.id);
            output.writeInt(getLength());

            output.writeShort(innerClasses.size());
            Iterator innerIt = innerClasses.iterator();
            while (innerIt.hasNext()) {
                InnerClass innerClass = (InnerClass) innerIt.next();
                output.writeShort(innerClass.innerClassInfo.id);
                // A missing outer class or inner name is written as index 0.
                output.writeShort(innerClass.outerClassInfo == null ? 0
                        : innerClass.outerClassInfo.id);
                output.writeShort(innerClass.innerName == null ? 0
                        : innerClass.innerName.id);
                output.writeShort(innerClass.accessFlags);
            }
        }

        public void accept(Visitor v) {
            v.visitInnerClassesAttribute(this);
        }
    }

    /**
     * Line number table: pairs of bytecode address and source line, taken from ImmediateOp entries
     * whose address field is the address and whose immediate field is the line.
     */
    public static class LineTableAttribute extends Attribute {
        public ArrayList lineNumbers;

        public LineTableAttribute(Class clazz, Collection lineNumbers) {
            name = clazz.constantPool.addUTF8("LineNumberTable");
            // Filters in two steps. First it keeps only the last entry of each run with the same
            // address, then it drops entries that repeat the line of the previously kept entry.
            // For example, (0,10),(0,11),(3,11),(5,12) becomes (0,11),(3,11),(5,12) and then
            // (0,11),(5,12).
            this.lineNumbers = stripDuplicateLines(stripDuplicateAddresses(lineNumbers));
        }

        /**
         * Two bytes for the count plus four per entry, counted after filtering.
         */
        public int getLength() {
            return 2 + 4 * lineNumbers.size();
        }

        public void write(DataBuffer output)
                throws IOException {
            output.writeShort(name.id);
            output.writeInt(getLength());

            output.writeShort(lineNumbers.size());
            Iterator lineIt = lineNumbers.iterator();
            while (lineIt.hasNext()) {
                Bytecode.ImmediateOp line = (Bytecode.ImmediateOp) lineIt.next();
                output.writeShort(line.address);
                output.writeShort(line.immediate);
            }
        }

        public void accept(Visitor v) {
            v.visitLineTableAttribute(this);
        }

        /**
         * Holds one pending entry and adds it only when a later entry has a different address, so
         * in a run of equal addresses the last entry wins. Only neighbouring entries are compared,
         * so equal addresses separated by another address both survive.
         */
        private ArrayList stripDuplicateAddresses(Collection lines) {
            ArrayList newLines = new ArrayList();
            Bytecode.ImmediateOp pend = null;
            Iterator it = lines.iterator();
            while (it.hasNext()) {
                Bytecode.ImmediateOp line = (Bytecode.ImmediateOp) it.next();
                if (pend != null && pend.address != line.address) {
                    newLines.add(pend);
                }
                pend = line;
            }
            // The last pending entry has no successor to trigger its addition, so it is added
            // here; empty input returns an empty list.
            if (pend != null) {
                newLines.add(pend);
            }
            return newLines;
        }

        /**
         * Compares each entry with the last one kept, not the last one seen, so the run
         * (0,7),(2,7),(4,7) collapses to its first entry (0,7).
         */
        private ArrayList stripDuplicateLines(Collection lines) {
            ArrayList newLines = new ArrayList();
            Bytecode.ImmediateOp last = null;
            Iterator it = lines.iterator();
            while (it.hasNext()) {
                Bytecode.ImmediateOp line = (Bytecode.ImmediateOp) it.next();
                if (last != null && last.immediate == line.immediate) {
                    continue;
                }
                newLines.add(line);
                last = line;
            }
            return newLines;
        }
    }

    /**
     * Local variable table built from the program's variables, keeping only those whose range is
     * non-empty.
     */
    public static class LocalTableAttribute extends Attribute {
        public LinkedList localVariables;

        /**
         * Pools each kept variable's name and type here and stores them on the variable objects
         * themselves, overwriting any earlier cName and cType.
         */
        public LocalTableAttribute(Class clazz, Collection localVariables) {
            name = clazz.constantPool.addUTF8("LocalVariableTable");
            this.localVariables = new LinkedList();
            Iterator it = localVariables.iterator();
            while (it.hasNext()) {
                LocalVariable local = (LocalVariable) it.next();

                // A variable whose start and end labels sit at the same block address covers no
                // code and is left out; this difference is the same length that write emits.
                if (local.end.block.address - local.start.block.address == 0) {
                    continue;
                }

                local.cName = clazz.constantPool.addUTF8(local.name);
                local.cType = clazz.constantPool.addUTF8(local.type);

                this.localVariables.add(local);
            }
        }

        /**
         * Two bytes for the count plus ten per variable (five shorts each), so three variables
         * give 32.
         */
        public int getLength() {
            return 2 + 10 * localVariables.size();
        }

        public void write(DataBuffer output)
                throws IOException {
            output.writeShort(name.id);
            output.writeInt(getLength());

            output.writeShort(localVariables.size());
            Iterator it = localVariables.iterator();
            while (it.hasNext()) {
                LocalVariable local = (LocalVariable) it.next();

                output.writeShort(local.start.block.address);
                // The range is written as a start address and a length: the end address minus the
                // start.
                output.writeShort(local.end.block.address - local.start.block.address);
                output.writeShort(local.cName.id);
                output.writeShort(local.cType.id);
                output.writeShort(local.slot);
            }
        }

        public void accept(Visitor v) {
            v.visitLocalTableAttribute(this);
        }
    }

    /**
     * Names the source file; Class.setSourceFile creates it only when genSourceInfo is on.
     */
    public static class SourceFileAttribute extends Attribute {
        public Constant fileName;

        public SourceFileAttribute(Class clazz, String fileName) {
            name = clazz.constantPool.addUTF8("SourceFile");
            this.fileName = clazz.constantPool.addUTF8(fileName);
        }

        /**
         * Fixed two-byte body holding one pool index.
         */
        public int getLength() {
            return 2;
        }

        public void write(DataBuffer output)
                throws IOException {
            output.writeShort(name.id);
            output.writeInt(2);
            output.writeShort(fileName.id);
        }

        public void accept(Visitor v) {
            v.visitSourceFileAttribute(this);
        }
    }

    /**
     * Marker attribute with an empty body, like DeprecatedAttribute.
     */
    public static class SyntheticAttribute extends Attribute {
        public SyntheticAttribute(Class clazz) {
            name = clazz.constantPool.addUTF8("Synthetic");
        }

        public int getLength() {
            return 0;
        }

        public void write(DataBuffer output)
                throws IOException {
            output.writeShort(name.id);
            output.writeInt(0);
        }

        public void accept(Visitor v) {
            v.visitSyntheticAttribute(this);
        }
    }

    /**
     * Holds a signature string as a Utf8 pool entry; the body is that entry's two-byte index.
     */
    public static class SignatureAttribute extends Attribute {
        private Constant     _signature;

        public SignatureAttribute(Class clazz, String signature) {
            name = clazz.constantPool.addUTF8("Signature");
            _signature = clazz.constantPool.addUTF8(signature);
        }

        public int getLength() {
            return 2;
        }

        public void write(DataBuffer output)
                throws IOException {
            output.writeShort(name.id);
            output.writeInt(2);
            output.writeShort(_signature.id);
        }

        public void accept(Visitor v) {
            v.visitSignatureAttribute(this);
        }
    }

    /**
     * Names the class, and the method or constructor (none for an initializer), whose code holds
     * a local or anonymous class.
     */
    public static class EnclosingMethodAttribute extends Attribute {
        /**
         * Class entry for the enclosing class; always set.
         */
        private Constant     _class;
        private Constant     _method;

        public EnclosingMethodAttribute(Class clazz, String className, String methodName, String methodType) {
            name = clazz.constantPool.addUTF8("EnclosingMethod");
            _class = clazz.constantPool.addClass(className);
            // Without a method name, no name-and-type entry is created and write emits index 0;
            // methodType is then ignored.
            _method = methodName == null ? null : clazz.constantPool.addNameAndType(methodName, methodType);
        }

        /**
         * Two indices of two bytes each, the second possibly 0.
         */
        public int getLength() {
            return 4;
        }

        public void write(DataBuffer output)
                throws IOException {
            output.writeShort(name.id);
            output.writeInt(4);
            output.writeShort(_class.id);
            output.writeShort(_method == null ? 0 : _method.id);
        }

        public void accept(Visitor v) {
            v.visitEnclosingMethodAttribute(this);
        }
    }

    /**
     * Attribute with a caller-supplied name and an opaque body; the annotate methods of Class,
     * Field and Method all use it.
     */
    public static class UnknownAttribute extends Attribute {
        public byte[] bytes;

        public UnknownAttribute(Class clazz, String name, byte[] bytes) {
            this.name = clazz.constantPool.addUTF8(name);
            this.bytes = bytes;
        }

        /**
         * The body length is the array length, so the array must not be null.
         */
        public int getLength() {
            return bytes.length;
        }

        public void write(DataBuffer output)
                throws IOException {
            output.writeShort(name.id);
            output.writeInt(bytes.length);
            output.writeBytes(bytes);
        }

        public void accept(Visitor v) {
            v.visitUnknownAttribute(this);
        }
    }

    /**
     * Statements
     */

    public static abstract class Stmt extends BeAst {
        /**
         * Source line range of the statement, both 0 until setLineNumber runs; the one-argument
         * form leaves endLineNumber unchanged.
         */
        public int        lineNumber    = 0;
        public int        endLineNumber = 0;
        /**
         * Source labels attached to this statement, in the order added; duplicates are kept.
         */
        private LinkedList   labels        = new LinkedList();
        /**
         * Set by the container that adopts the statement (Block.addStmt, the loop and if
         * constructors and the like); null for a statement not yet placed in a tree.
         */
        private Stmt      parent        = null;

        /**
         * Jump targets filled in during code generation, not by these nodes; transient keeps them
         * out of Java serialization.
         */
        public transient Bytecode.Label breakLabel;
        public transient Bytecode.Label continueLabel;

        public void setLineNumber(int lineNumber) {
            this.lineNumber = lineNumber;
        }

        public void setLineNumber(int lineNumber, int endLineNumber) {
            this.lineNumber = lineNumber;
            this.endLineNumber = endLineNumber;
        }

        public boolean hasLabels() {
            return labels.size() > 0;
        }

        /**
         * Linear search with String.equals; a null argument returns false because equals(null) is
         * false for every stored label.
         */
        public boolean hasLabel(String label) {
            Iterator labelIt = labels.iterator();
            while (labelIt.hasNext()) {
                String l = (String) labelIt.next();
                if (l.equals(label)) {
                    return true;
                }
            }
            return false;
        }

        public void addLabel(String label) {
            labels.add(label);
        }

        public void setParent(BeAst.Stmt parent) {
            this.parent = parent;
        }

        public BeAst.Stmt getParent() {
            return parent;
        }

        public abstract void accept(Visitor p);
    }

    /**
     * Ordered statement list; addStmt sets each child's parent.
     */
    public static class Block extends Stmt {
        public LinkedList stmts;

        public Block() {
            kind = BLOCK;
            stmts = new LinkedList();
        }

        /**
         * The statement must be non-null, and adding it to a second container overwrites its
         * parent link.
         */
        public void addStmt(Stmt stmt) {
            stmt.setParent(this);
            stmts.add(stmt);
        }

        public void accept(Visitor v) {
            v.visitBlock(this);
        }

        // BEGIN debugging
        public void print(String indent) {
            // Prints the children at the block's own indent, without printing the block itself.
            Iterator sIt = stmts.iterator();
            while (sIt.hasNext()) {
                BeAst stmt = (BeAst) sIt.next();
                stmt.print(indent);
            }
        }
        // END debugging
    }

    /**
     * Break carrying the target label name exactly as the caller gave it.
     */
    public static class BreakStmt extends Stmt {
        public String targetLabel;

        public BreakStmt(String targetLabel) {
            kind = BREAK;
            this.targetLabel = targetLabel;
        }

        public void accept(Visitor v) {
            v.visitBreakStmt(this);
        }
    }

    /**
     * One case or default entry of a switch: kind CASE or DEFAULT, with either an int value or an
     * enum field expression.
     */
    public static class CaseStmt extends Stmt
            implements Comparable {
        /**
         * For an enum case or a default this stays 0, which is the value compareTo then sees.
         */
        public int                  value;              // set when value is an
                                                        // int
        public Expr                 fieldValue;         // set when value is an
                                                        // enum constant
        public transient Bytecode.Label caseLabel;

        /**
         * No value: kind DEFAULT marks the default entry, which SwitchStmt.addStmt records as
         * defaultStmt.
         */
        public CaseStmt() {
            kind = DEFAULT;
        }

        public CaseStmt(int value) {
            kind = CASE;
            this.value = value;
        }

        public CaseStmt(Expr value) {
            kind = CASE;
            fieldValue = value;
        }

        public void accept(Visitor v) {
            v.visitCaseStmt(this);
        }

        /**
         * Orders by int value only, using comparisons instead of subtraction, which could
         * overflow. For Integer.MIN_VALUE against 1, the difference wraps to Integer.MAX_VALUE and
         * would order them backwards. Enum cases all compare equal here, because their value stays
         * 0.
         */
        public int compareTo(Object that) { // orders by int case value
            int thatValue = ((CaseStmt) that).value;
            if (value < thatValue) {
                return -1;
            }
            if (value > thatValue) {
                return 1;
            }
            return 0;
        }

    }

    /**
     * Catch clause: the exception variable, the caught type as a pool constant, and the handler
     * body, whose parent becomes this clause.
     */
    public static class CatchBlock extends Stmt {
        public LocalVariable variable;
        public Constant      type;
        public Stmt          stmt;

        public CatchBlock(LocalVariable variable, Constant type, Stmt stmt) {
            kind = CATCH;

            this.variable = variable;
            this.type = type;
            this.stmt = stmt;

            // The handler body must be non-null. This links the body to the catch clause;
            // TryStmt.addCatchBlock then links the clause to its try.
            stmt.setParent(this);
        }

        public void accept(Visitor v) {
            v.visitCatchBlock(this);
        }

        // BEGIN debugging
        public void print(String indent) {
            super.print(indent);
            if (stmt != null) {
                stmt.print(indent + "    ");
            }
        }

        // END debugging
    }

    /**
     * Wraps a finally body and becomes that body's parent.
     */
    public static class FinallyBlock extends Stmt {
        public Stmt stmt;

        public FinallyBlock(Stmt stmt) {
            kind = FINALLY;

            this.stmt = stmt;

            stmt.setParent(this);
        }

        public void accept(Visitor v) {
            v.visitFinallyBlock(this);
        }

        /**
         * Prints its own name, then the body indented four spaces.
         */
        public void print(String indent) {
            super.print(indent);
            if (stmt != null) {
                stmt.print(indent + "    ");
            }
        }
    }

    public static class ContinueStmt extends Stmt {
        public String targetLabel;

        public ContinueStmt(String targetLabel) {
            kind = CONTINUE;
            this.targetLabel = targetLabel;
        }

        public void accept(Visitor v) {
            v.visitContinueStmt(this);
        }
    }

    /**
     * Statement list like Block, but with kind DECLBLOCK and no print override, so print shows
     * only its name.
     */
    public static class DeclBlock extends Stmt {
        public LinkedList stmts;

        public DeclBlock() {
            kind = DECLBLOCK;
            stmts = new LinkedList();
        }

        public void addStmt(Stmt stmt) {
            stmt.setParent(this);
            stmts.add(stmt);
        }

        public void accept(Visitor v) {
            v.visitDeclBlock(this);
        }
    }

    /**
     * Do-while loop; only the body gets a parent link, since the condition is an expression.
     */
    public static class DoStmt extends Stmt {
        public Expr expr;
        public Stmt stmt;

        public DoStmt(Expr expr, Stmt stmt) {
            kind = DO_WHILE;

            this.expr = expr;
            this.stmt = stmt;

            stmt.setParent(this);
        }

        public void accept(Visitor v) {
            v.visitDoStmt(this);
        }
    }

    public static class EmptyStmt extends Stmt {
        public EmptyStmt() {
            kind = EMPTY;
        }

        public void accept(Visitor v) {
            v.visitEmptyStmt(this);
        }
    }

    public static class ExprStmt extends Stmt {
        public Expr expr;

        /**
         * Wraps an expression that is evaluated only for its effects.
         */
        public ExprStmt(Expr expr) {
            kind = EXPRESSION;

            this.expr = expr;
            // Marks the expression as ignored; LocalVarDeclStmt sets the same flag on an
            // initializer.
            expr.ignored = true;
        }

        public void accept(Visitor v) {
            v.visitExprStmt(this);
        }
    }

    /**
     * For loop with one init and one update statement. All three statements must be non-null
     * because each gets a parent link, while testExpr is stored as given.
     */
    public static class ForStmt extends Stmt {
        public Stmt initStmt;
        public Expr testExpr;
        public Stmt updateStmt;
        public Stmt bodyStmt;

        /**
         * initStmt and updateStmt are single statements rather than statement
         * lists.
         */
        public ForStmt(Stmt initStmt, Expr testExpr, Stmt updateStmt, Stmt bodyStmt) {
            kind = FOR;

            this.initStmt = initStmt;
            this.testExpr = testExpr;
            this.bodyStmt = bodyStmt;
            this.updateStmt = updateStmt;

            // Parent links go to the init, update and body statements; the test expression gets
            // none because expressions are not statements.
            initStmt.setParent(this);
            updateStmt.setParent(this);
            bodyStmt.setParent(this);
        }

        public void accept(Visitor v) {
            v.visitForStmt(this);
        }
    }

    public static class IfThenElseStmt extends Stmt {
        public Expr expr;
        public Stmt trueStmt;
        public Stmt falseStmt;

        /**
         * Both branches must be non-null statements, since both get a parent link; IfThenStmt
         * covers the case without an else.
         */
        public IfThenElseStmt(Expr expr, Stmt trueStmt, Stmt falseStmt) {
            kind = IF_THEN_ELSE;
            this.expr = expr;
            this.trueStmt = trueStmt;
            this.falseStmt = falseStmt;

            trueStmt.setParent(this);
            falseStmt.setParent(this);
        }

        public void accept(Visitor v) {
            v.visitIfThenElseStmt(this);
        }
    }

    public static class IfThenStmt extends Stmt {
        public Expr expr;
        public Stmt stmt;

        public IfThenStmt(Expr expr, Stmt stmt) {
            kind = IF_THEN;

            this.expr = expr;
            this.stmt = stmt;

            stmt.setParent(this);
        }

        public void accept(Visitor v) {
            v.visitIfThenStmt(this);
        }
    }

    /**
     * Local variable declaration, with or without an initializer.
     */
    public static class LocalVarDeclStmt extends Stmt {
        public LocalVariable variable;
        public Expr          expr;

        /**
         * No initializer: expr stays null.
         */
        public LocalVarDeclStmt(LocalVariable variable) {
            kind = DECLARE;

            this.variable = variable;
            expr = null;
        }

        public LocalVarDeclStmt(LocalVariable variable, Expr expr) {
            kind = DECLARE;

            this.variable = variable;
            this.expr = expr;
            // The initializer is marked ignored, as ExprStmt does for its expression; a
            // declaration without an initializer must use the one-argument constructor.
            expr.ignored = true;
        }

        public void accept(Visitor v) {
            v.visitLocalVarDeclStmt(this);
        }

        // BEGIN debugging
        public void print(String indent) {
            super.print(indent);
            if (variable != null) {
                variable.print(indent + "    ");
            }
        }

        // END debugging
    }

    public static class ReturnStmt extends Stmt {
        public int  type;
        public Expr expr;

        /**
         * Void return: expr is null and type keeps its default of 0.
         */
        public ReturnStmt() { // void return
            kind = RETURN;
            expr = null;
        }

        /**
         * type is the return type code given by the caller, stored unchanged.
         */
        public ReturnStmt(int type, Expr expr) {
            kind = RETURN;

            this.type = type;
            this.expr = expr;
        }

        public void accept(Visitor v) {
            v.visitReturnStmt(this);
        }
    }

    /**
     * Switch over an int or enum expression. caseStmts keeps every added statement in order, while
     * caseLabels and defaultStmt point at the case and default entries among them.
     */
    public static class SwitchStmt extends Stmt {
        public Expr     expr;
        public LinkedList caseStmts;
        public LinkedList caseLabels;
        public Stmt     defaultStmt;
        /**
         * Tells whether the cases hold enum field expressions rather than int values.
         */
        public boolean  isEnumType;

        public SwitchStmt(Expr expr, boolean isEnumType) {
            kind = SWITCH;

            this.expr = expr;
            this.isEnumType = isEnumType;
            caseStmts = new LinkedList();
            caseLabels = new LinkedList();
        }

        /**
         * Every statement goes into caseStmts. CASE entries are also appended to caseLabels, and a
         * DEFAULT entry becomes defaultStmt, with a second default replacing the first. Other
         * statements (the case bodies) appear only in caseStmts.
         */
        public void addStmt(Stmt stmt) {
            stmt.setParent(this);
            caseStmts.add(stmt);
            if (stmt.kind == CASE) {
                caseLabels.add(stmt);
            } else if (stmt.kind == DEFAULT) {
                defaultStmt = stmt;
            }
        }

        public void accept(Visitor v) {
            v.visitSwitchStmt(this);
        }
    }

    /**
     * Synchronized block; the body gets a parent link.
     */
    public static class SynchStmt extends Stmt {
        public Expr   expr;
        public Stmt   stmt;

        /**
         * Filled in during code generation, not by this node; transient keeps it out of Java
         * serialization.
         */
        public transient LocalVariable lockVariable;
        /**
         * Start and end labels, in pairs, of the cleanup code that a jump out of the body runs
         * after its monitorexit; that code is left out of the body's protected range.
         */
        public transient ArrayList gaps;

        public SynchStmt(Expr expr, Stmt stmt) {
            kind = SYNCHRONIZED;
            this.expr = expr;
            this.stmt = stmt;

            stmt.setParent(this);
        }

        public void accept(Visitor v) {
            v.visitSynchStmt(this);
        }
    }

    public static class ThrowStmt extends Stmt {
        public Expr expr;

        public ThrowStmt(Expr expr) {
            kind = THROW;
            this.expr = expr;
        }

        public void accept(Visitor v) {
            v.visitThrowStmt(this);
        }

        // BEGIN debugging
        public void print(String indent) {
            super.print(indent);
            if (expr != null) {
                expr.print(indent + "    ");
            }
        }

        // END debugging
    }

    /**
     * Try statement with its body, catch clauses in the order added, and an optional finally
     * statement.
     */
    public static class TryStmt extends Stmt {
        public Stmt                 tryBlock;
        public LinkedList           catchBlocks;
        public Stmt                 finallyBlock;
        /**
         * False until setInline changes it.
         */
        public boolean              finallyIsInlined = false;

        /**
         * Jump target for the finally code, set during code generation; transient, like the other
         * labels.
         */
        public transient Bytecode.Label finallyLabel;
        /**
         * Start and end labels, in pairs, of the cleanup code that a jump out of the try body or
         * of a catch body runs; that code is left out of this statement's protected ranges.
         */
        public transient ArrayList gaps;

        public TryStmt(Stmt tryBlock) {
            kind = TRY;
            this.tryBlock = tryBlock;
            catchBlocks = new LinkedList();
            tryBlock.setParent(this);
        }

        /**
         * Appends the clause and makes this try its parent; catch order is preserved.
         */
        public void addCatchBlock(CatchBlock catchBlock) {
            catchBlocks.add(catchBlock);
            catchBlock.setParent(this);
        }

        /**
         * Replaces any earlier finally and sets its parent, so the argument must be non-null. If
         * this is never called, finallyBlock stays null, which print handles.
         */
        public void setFinally(Stmt finallyBlock) {
            this.finallyBlock = finallyBlock;
            finallyBlock.setParent(this);
        }

        public void setInline(boolean inline) {
            finallyIsInlined = inline;
        }

        public void accept(Visitor v) {
            v.visitTryStmt(this);
        }

        // BEGIN debugging
        public void print(String indent) {
            // Prints the try body indented, while catch clauses and the finally are printed at
            // this statement's own indent.
            super.print(indent);
            tryBlock.print(indent + "    ");

            Iterator cIt = catchBlocks.iterator();
            while (cIt.hasNext()) {
                BeAst stmt = (BeAst) cIt.next();
                stmt.print(indent);
            }
            if (finallyBlock != null) {
                finallyBlock.print(indent);
            }
        }
        // END debugging
    }

    /**
     * While loop; the body gets a parent link.
     */
    public static class WhileStmt extends Stmt {
        public Expr expr;
        public Stmt stmt;

        public WhileStmt(Expr expr, Stmt stmt) {
            kind = WHILE_DO;

            this.expr = expr;
            this.stmt = stmt;

            stmt.setParent(this);
        }

        public void accept(Visitor v) {
            v.visitWhileStmt(this);
        }
    }

    /**
     * Expressions
     */

    public static abstract class Expr extends BeAst {
        /**
         * Set by ExprStmt and LocalVarDeclStmt to mark that the surrounding statement does not use
         * the value.
         */
        boolean ignored;
        boolean shared;
        /**
         * Type code of the expression's value; 0 unless a constructor received one.
         */
        int     type;

        public abstract void accept(Visitor p);

        /**
         * Defaults for non-literal expressions: every query answers false, zero or null, and the
         * literal subclasses override the ones that apply to them.
         */
        public boolean isLiteral() {
            return false;
        }

        public boolean isLiteralTrue() {
            return false;
        }

        public boolean isLiteralFalse() {
            return false;
        }

        public boolean isLiteralZero() {
            return false;
        }

        public boolean isLiteralOne() {
            return false;
        }

        public int valueAsInt() {
            return 0;
        }

        public long valueAsLong() {
            return 0L;
        }

        public float valueAsFloat() {
            return 0.0f;
        }

        public double valueAsDouble() {
            return 0.0;
        }

        /**
         * Returns the pool entry for this expression's value, added to the given pool, or null
         * when the expression has none.
         */
        public Constant valueAsConstant(ConstantPool pool) {
            return null;
        }
    }

    /**
     * Array element access: array and index subexpressions plus the element's type code.
     */
    public static class ArrayRefExpr extends Expr {
        public Expr array;
        public Expr index;

        public ArrayRefExpr(int type, Expr array, Expr index) {
            kind = ARRAYREF;

            this.type = type;
            this.array = array;
            this.index = index;
        }

        public void accept(Visitor v) {
            v.visitArrayRefExpr(this);
        }
    }

    /**
     * Two-operand expression; kind selects the operator from the expression codes.
     */
    public static class BinaryExpr extends Expr {
        public Expr left;
        public Expr right;

        public BinaryExpr(int kind, int type, Expr left, Expr right) {
            this.kind = kind;
            this.type = type;

            this.left = left;
            this.right = right;
        }

        /**
         * Leaves type at 0.
         */
        public BinaryExpr(int kind, Expr left, Expr right) {
            this.kind = kind;

            this.left = left;
            this.right = right;
        }

        public void accept(Visitor v) {
            v.visitBinaryExpr(this);
        }
    }

    /**
     * Field access in three forms: a static reference when instance is null, an instance field
     * otherwise, or, through the last constructor, a pair of read and write accessor constants in
     * place of the field constant.
     */
    public static class FieldRefExpr extends Expr {
        public Constant field;
        public Expr     instance;        // null for static references
        public Constant readAccessor;
        public Constant writeAccessor;

        /**
         * Static form: kind STATICREF and no instance.
         */
        public FieldRefExpr(int type, Constant field) {
            kind = STATICREF;

            this.type = type;
            this.field = field;
            this.instance = null;
            this.readAccessor = null;
            this.writeAccessor = null;
        }

        /**
         * Instance form: kind FIELDREF with the object expression.
         */
        public FieldRefExpr(int type, Constant field, Expr instance) {
            kind = FIELDREF;

            this.type = type;
            this.field = field;
            this.instance = instance;
            this.readAccessor = null;
            this.writeAccessor = null;
        }

        /**
         * The caller supplies the kind instead of STATICREF or FIELDREF.
         */
        public FieldRefExpr(int kind, int type, Constant field, Expr instance) {
            this.kind = kind;

            this.type = type;
            this.field = field;
            this.instance = instance;
            this.readAccessor = null;
            this.writeAccessor = null;
        }

        /**
         * Accessor form: field stays null, and readAccessor and writeAccessor take its place.
         */
        public FieldRefExpr(int kind, int type, Constant readAccessor, Constant writeAccessor, Expr instance) {
            this.kind = kind;

            this.type = type;
            this.instance = instance;
            this.readAccessor = readAccessor;
            this.writeAccessor = writeAccessor;
        }

        public void accept(Visitor v) {
            v.visitFieldRefExpr(this);
        }
    }

    /**
     * Array creation with initial elements, either of a reference element type (ANEWINITARRAY) or
     * of a primitive element type code (NEWINITARRAY).
     */
    public static class InitArrayExpr extends Expr {
        public Constant       referenceType; // For Object and array element types
        public List initializers;

        /**
         * Reference element form: type is fixed at 2, and the element type is kept as a pool
         * constant.
         */
        public InitArrayExpr(Constant elementType, List initializers) {
            kind = ANEWINITARRAY;
            type = 2;

            referenceType = elementType; 

            this.initializers = initializers;
        }

        /**
         * Primitive form: the element type code becomes the expression's type, and referenceType
         * stays null.
         */
        public InitArrayExpr(int elementType, List initializers) {
            kind = NEWINITARRAY;
            type = elementType;

            this.initializers = initializers;
        }

        public void accept(Visitor v) {
            v.visitInitArrayExpr(this);
        }
    }

    /**
     * Method call: kind selects the invoke form, method is the pool reference, instance is the
     * receiver or null, and arguments are in call order.
     */
    public static class InvokeExpr extends Expr {
        public Constant method;
        public Expr     instance;    // may be null
        public List arguments;

        public InvokeExpr(int kind, int type, Constant method, Expr instance, List arguments) {
            this.kind = kind;
            this.type = type;

            this.method = method;
            this.instance = instance;
            this.arguments = arguments;
        }

        /**
         * Form without a receiver; instance is null.
         */
        public InvokeExpr(int kind, int type, Constant method, List arguments) {
            this.kind = kind;
            this.type = type;

            this.method = method;
            this.instance = null;
            this.arguments = arguments;
        }

        public void accept(Visitor v) {
            v.visitInvokeExpr(this);
        }

        // BEGIN debugging
        public void print(String indent) {
            String className = getClass().getName();
            int index = className.lastIndexOf('.');
            if (index > 0) {
                className = className.substring(index + 1);
            }
            // Prints the method constant through its toString, which for a pooled reference is
            // class/name.
            System.err.println(indent + className + " method: " + method);
        }

        // END debugging
    }

    /**
     * Reference to a local variable.
     */
    public static class LocalRefExpr extends Expr {
        public LocalVariable variable;

        public LocalRefExpr(int type, LocalVariable variable) {
            kind = LOCALREF;

            this.type = type;
            this.variable = variable;
        }

        /**
         * Leaves type at 0 and variable null for the caller to fill in.
         */
        public LocalRefExpr() {
            kind = LOCALREF;
        }

        public void accept(Visitor v) {
            v.visitLocalRefExpr(this);
        }

    }

    /**
     * Multi-dimensional array creation: the array type constant and one count expression per given
     * dimension.
     */
    public static class NewArrayExpr extends Expr {
        public Constant arrayType;
        public LinkedList  counts;

        public NewArrayExpr(Constant arrayType, LinkedList counts) {
            kind = MULTIANEWARRAY;

            this.arrayType = arrayType;
            this.counts = counts;
        }

        public void accept(Visitor v) {
            v.visitNewArrayExpr(this);
        }
    }

    /**
     * Object allocation of the class named by typeSpec.
     */
    public static class NewExpr extends Expr {
        public Constant typeSpec;

        public NewExpr(Constant typeSpec) {
            kind = NEW;

            this.typeSpec = typeSpec;
        }

        public void accept(Visitor v) {
            v.visitNewExpr(this);
        }
    }

    /**
     * Conditional expression cond ? left : right.
     */
    public static class TernaryExpr extends Expr {
        public Expr cond;
        public Expr left;
        public Expr right;

        public TernaryExpr(Expr cond, Expr left, Expr right) {
            kind = CONDITIONAL;

            this.cond = cond;
            this.left = left;
            this.right = right;
        }

        public void accept(Visitor v) {
            v.visitTernaryExpr(this);
        }
    }

    /**
     * One-operand expression; kind chooses the operator or conversion, such as NEG or I2L.
     */
    public static class UnaryExpr extends Expr {
        public Expr child;

        public UnaryExpr(int kind, int type, Expr child) {
            this.kind = kind;
            this.type = type;

            this.child = child;
        }

        /**
         * Leaves type at 0.
         */
        public UnaryExpr(int kind, Expr child) {
            this.kind = kind;

            this.child = child;
        }

        public void accept(Visitor v) {
            v.visitUnaryExpr(this);
        }
    }

    /**
     * Unary node with an extra increment expression. Its type is fixed at 2, and because it
     * inherits accept, it is visited as an ordinary UnaryExpr.
     */
    public static class BoxPostIncrementExpr extends UnaryExpr {
        public Expr incr;
        
        public BoxPostIncrementExpr(int kind, Expr child, Expr incr) {
            super(kind, 2, child);
            this.incr = incr;
         
        }
    }
    
    /**
     * Unary node whose type operand is a pool constant rather than an int code.
     */
    public static class UnaryTypeExpr extends Expr {
        /**
         * This Constant field hides the int type inherited from Expr: inside this class, type is
         * the constant, and the inherited int stays 0.
         */
        public Constant type;
        public Expr     child;

        public UnaryTypeExpr(int kind, Constant type, Expr child) {
            this.kind = kind;

            this.type = type;
            this.child = child;
        }

        public void accept(Visitor v) {
            v.visitUnaryTypeExpr(this);
        }

    }

    /**
     * Literals
     */

    public static class DoubleLiteral extends Expr {
        /**
         * Double literal; valueAsConstant pools it as a DoubleConstant.
         */
        public double value;

        public DoubleLiteral(double value) {
            kind = LITERAL_DOUBLE;
            this.value = value;
        }

        public void accept(Visitor v) {
            v.visitDoubleLiteral(this);
        }

        @Override
        public boolean isLiteral() {
            return true;
        }

        /**
         * Uses ==, so -0.0 also counts as zero and NaN never does.
         */
        @Override
        public boolean isLiteralZero() {
            return value == 0.0;
        }

        /**
         * Narrowing follows Java cast rules: 3.9 gives 3, NaN gives 0, and 1e20 saturates to
         * Integer.MAX_VALUE.
         */
        @Override
        public int valueAsInt() {
            return (int) value;
        }

        @Override
        public long valueAsLong() {
            return (long) value;
        }

        @Override
        public float valueAsFloat() {
            return (float) value;
        }

        @Override
        public double valueAsDouble() {
            return value;
        }

        @Override
        public Constant valueAsConstant(ConstantPool pool) {
            return pool.addDouble(value);
        }
    }

    /**
     * Float literal with the same conversion rules as DoubleLiteral.
     */
    public static class FloatLiteral extends Expr {
        public float value;

        public FloatLiteral(float value) {
            kind = LITERAL_FLOAT;
            this.value = value;
        }

        public void accept(Visitor v) {
            v.visitFloatLiteral(this);
        }

        @Override
        public boolean isLiteral() {
            return true;
        }

        /**
         * -0.0f also counts as zero.
         */
        @Override
        public boolean isLiteralZero() {
            return value == 0.0f;
        }

        @Override
        public int valueAsInt() {
            return (int) value;
        }

        @Override
        public long valueAsLong() {
            return (long) value;
        }

        @Override
        public float valueAsFloat() {
            return value;
        }

        @Override
        public double valueAsDouble() {
            return value;
        }

        @Override
        public Constant valueAsConstant(ConstantPool pool) {
            return pool.addFloat(value);
        }
    }

    /**
     * Int literal, also used for boolean values: nonzero reads as true and zero as false.
     */
    public static class IntLiteral extends Expr {
        public int value;

        public IntLiteral(int value) {
            kind = LITERAL_INT;
            this.value = value;
        }

        public void accept(Visitor v) {
            v.visitIntLiteral(this);
        }

        @Override
        public boolean isLiteral() {
            return true;
        }

        /**
         * Any nonzero value is true, not only 1, so IntLiteral(5).isLiteralTrue() returns true.
         */
        @Override
        public boolean isLiteralTrue() {
            return value == 0 ? false : true;
        }

        @Override
        public boolean isLiteralFalse() {
            return value == 0 ? true : false;
        }

        @Override
        public boolean isLiteralZero() {
            return value == 0;
        }

        /**
         * Not declared on Expr, so callers need an IntLiteral reference to ask it.
         */
        public boolean isLiteralMinusOne() {
            return value == -1;
        }

        @Override
        public int valueAsInt() {
            return value;
        }

        @Override
        public long valueAsLong() {
            return value;
        }

        @Override
        public float valueAsFloat() {
            return value;
        }

        @Override
        public double valueAsDouble() {
            return value;
        }

        @Override
        public Constant valueAsConstant(ConstantPool pool) {
            return pool.addInteger(value);
        }
    }

    /**
     * Long literal; pools as a LongConstant, which takes two pool ids.
     */
    public static class LongLiteral extends Expr {
        public long value;

        public LongLiteral(long value) {
            kind = LITERAL_LONG;
            this.value = value;
        }

        public void accept(Visitor v) {
            v.visitLongLiteral(this);
        }

        @Override
        public boolean isLiteral() {
            return true;
        }

        @Override
        public boolean isLiteralZero() {
            return value == 0L;
        }

        public boolean isLiteralMinusOne() {
            return value == -1L;
        }

        /**
         * Keeps the low 32 bits: 0x100000005L gives 5.
         */
        @Override
        public int valueAsInt() {
            return (int) value;
        }

        @Override
        public long valueAsLong() {
            return value;
        }

        @Override
        public float valueAsFloat() {
            return (float) value;
        }

        @Override
        public double valueAsDouble() {
            return (double) value;
        }

        @Override
        public Constant valueAsConstant(ConstantPool pool) {
            return pool.addLong(value);
        }
    }

    /**
     * null literal; it inherits every default, so isLiteral is false and valueAsConstant returns
     * null.
     */
    public static class NullLiteral extends Expr {
        public NullLiteral() {
            kind = LITERAL_NULL;
        }

        public void accept(Visitor v) {
            v.visitNullLiteral(this);
        }
    }

    /**
     * String literal; isLiteral stays false, yet valueAsConstant pools it as a String entry.
     */
    public static class StringLiteral extends Expr {
        public String value;

        public StringLiteral(String value) {
            kind = LITERAL_STRING;
            this.value = value;
        }

        public void accept(Visitor v) {
            v.visitStringLiteral(this);
        }

        @Override
        public Constant valueAsConstant(ConstantPool pool) {
            return pool.addString(value);
        }
    }

    /**
     * Class literal holding a constant that is already pooled.
     */
    public static class ClassLiteral extends Expr {
        private final Constant _value;

        public ClassLiteral(Constant value) {
            kind = LITERAL_CLASS;
            _value = value;
        }

        public void accept(Visitor v) {
            v.visitClassLiteral(this);
        }

        @Override
        public boolean isLiteral() {
            return true;
        }

        /**
         * Ignores the pool argument and returns the stored constant, which must therefore already
         * belong to the pool being written.
         */
        @Override
        public Constant valueAsConstant(ConstantPool pool) {
            return _value;
        }
    }

    /**
     * One annotation: its type as a Utf8 entry plus its element-value pairs.
     */
    public static class Annotation {
        public Constant    _type;
        public List<MemberValuePair> _pairs;

        Annotation(Class clazz, String type, List<MemberValuePair> pairs) {
            _type = clazz.constantPool.addUTF8(type);
            _pairs = pairs;
        }

        /**
         * Four bytes for the type index and pair count, plus each pair; one pair with a constant
         * value gives 4 + 2 + 3 = 9.
         */
        int getLength() {
            int length = 4;
            for (MemberValuePair pair : _pairs) {
                length += pair.getLength();
            }
            return length;
        }

        public void write(DataBuffer output)
                throws IOException {
            output.writeShort(_type.id);
            output.writeShort(_pairs.size());
            for (MemberValuePair pair : _pairs) {
                pair.write(output);
            }
        }
    }

    /**
     * Element name as a Utf8 entry, together with its value.
     */
    public static class MemberValuePair {
        public Constant _name;
        public MemberValue _value;

        MemberValuePair(Class clazz, String name, MemberValue value) {
            _name = clazz.constantPool.addUTF8(name);
            _value = value;
        }

        /**
         * Two bytes for the name index plus the value's encoding.
         */
        int getLength() {
            return 2 + _value.getLength();
        }

        public void write(DataBuffer output)
                throws IOException {
            output.writeShort(_name.id);
            _value.write(output);
        }
    }

    /**
     * Encoded element value. getLength must equal the number of bytes write emits, because
     * enclosing attributes write their length before their body.
     */
    public static abstract class MemberValue {
        public abstract int getLength();

        public abstract void write(DataBuffer output)
                throws IOException;
    }

    /**
     * Element value pointing at one pool constant, preceded by a tag character chosen by the
     * caller and written as one byte.
     */
    public static class MemberValueConstant extends MemberValue {
        public char     _tag;
        public Constant _constant;

        public MemberValueConstant(char tag, Constant constant) {
            _tag = tag;
            _constant = constant;
        }

        /**
         * One tag byte plus a two-byte index.
         */
        public int getLength() {
            return 3;
        }

        public void write(DataBuffer output)
                throws IOException {
            output.writeByte(_tag);
            output.writeShort(_constant.id);
        }
    }

    /**
     * Enum element value: the tag 'e', then the type and constant-name indices.
     */
    public static class MemberValueEnum extends MemberValue {
        public Constant _type;
        public Constant _constant;

        /**
         * Takes the constant before the type, the reverse of the string overload's parameter
         * order.
         */
        public MemberValueEnum(Constant constant, Constant type) {
            _constant = constant;
            _type = type;
        }

        public MemberValueEnum(Class clazz, String type, String constant) {
            _type = clazz.constantPool.addUTF8(type);
            _constant = clazz.constantPool.addUTF8(constant);
        }

        /**
         * One tag byte plus two two-byte indices.
         */
        public int getLength() {
            return 5;
        }

        public void write(DataBuffer output)
                throws IOException {
            output.writeByte('e');
            output.writeShort(_type.id);
            output.writeShort(_constant.id);
        }
    }

    /**
     * Nested annotation, tagged '@'; its length is one tag byte plus the annotation.
     */
    public static class MemberValueAnnotation extends MemberValue {
        public Annotation _annotation;

        public MemberValueAnnotation(Annotation annotation) {
            _annotation = annotation;
        }

        public int getLength() {
            return 1 + _annotation.getLength();
        }

        public void write(DataBuffer output)
                throws IOException {
            output.writeByte('@');
            _annotation.write(output);
        }
    }

    /**
     * Array element value: the '[' tag, a two-byte count, then each element.
     */
    public static class MemberValueArray extends MemberValue {
        public List _array;

        public MemberValueArray(List array) {
            _array = array;
        }

        /**
         * Tag and count take 3 bytes, so an array of two constant values gives 3 + 3 + 3 = 9.
         * Every element must be a MemberValue, or the cast fails.
         */
        public int getLength() {
            int length = 3;
            for (int i = 0; i < _array.size(); i++) {
                MemberValue v = (MemberValue) _array.get(i);
                length += v.getLength();
            }
            return length;
        }

        public void write(DataBuffer output)
                throws IOException {
            output.writeByte('[');
            output.writeShort(_array.size());
            for (int i = 0; i < _array.size(); i++) {
                MemberValue v = (MemberValue) _array.get(i);
                v.write(output);
            }
        }
    }

    /**
     * Base visitor with an empty method for each node type whose accept calls one, so subclasses
     * override only what they need. The annotation, annotation-default, parameter-annotation and
     * source-debug-extension attributes have empty accept methods and no counterpart here.
     */
    abstract static class Visitor {
        // Attributes

        public void visitClass(Class clazz) {
        }

        public void visitField(Field field) {
        }

        public void visitMethod(Method method) {
        }

        public void visitLocalVariable(LocalVariable variable) {
        }

        // Constants

        public void visitConstantPool(ConstantPool method) {
        }

        public void visitClassConstant(ClassConstant constant) {
        }

        public void visitDoubleConstant(DoubleConstant constant) {
        }

        public void visitFieldrefConstant(FieldrefConstant constant) {
        }

        public void visitFloatConstant(FloatConstant constant) {
        }

        public void visitIntegerConstant(IntegerConstant constant) {
        }

        public void visitLongConstant(LongConstant constant) {
        }

        public void visitNameAndTypeConstant(NameAndTypeConstant constant) {
        }

        public void visitStringConstant(StringConstant constant) {
        }

        public void visitUtf8Constant(Utf8Constant constant) {
        }

        // Class attributes

        public void visitCodeAttribute(CodeAttribute attribute) {
        }

        public void visitConstValueAttribute(ConstValueAttribute attribute) {
        }

        public void visitDeprecatedAttribute(DeprecatedAttribute attribute) {
        }

        public void visitExceptionsAttribute(ExceptionsAttribute attribute) {
        }

        public void visitLineTableAttribute(LineTableAttribute attribute) {
        }

        public void visitLocalTableAttribute(LocalTableAttribute attribute) {
        }

        public void visitSourceFileAttribute(SourceFileAttribute attribute) {
        }

        public void visitSignatureAttribute(SignatureAttribute attribute) {
        }

        public void visitEnclosingMethodAttribute(EnclosingMethodAttribute attribute) {
        }

        public void visitSyntheticAttribute(SyntheticAttribute attribute) {
        }

        public void visitUnknownAttribute(UnknownAttribute attribute) {
        }

        // Special attributes

        public void visitInnerClassesAttribute(InnerClassesAttribute attribute) {
        }

        public void visitInnerClass(InnerClass innerClass) {
        }

        // Statements

        public void visitBlock(Block block) {
        }

        public void visitDeclBlock(DeclBlock block) {
        }

        public void visitEmptyStmt(EmptyStmt stmt) {
        }

        public void visitLocalVarDeclStmt(LocalVarDeclStmt stmt) {
        }

        public void visitExprStmt(ExprStmt stmt) {
        }

        public void visitIfThenStmt(IfThenStmt ifStmt) {
        }

        public void visitIfThenElseStmt(IfThenElseStmt ifStmt) {
        }

        public void visitSwitchStmt(SwitchStmt switchStmt) {
        }

        public void visitCaseStmt(CaseStmt caseStmt) {
        }

        public void visitWhileStmt(WhileStmt whileStmt) {
        }

        public void visitDoStmt(DoStmt doStmt) {
        }

        public void visitForStmt(ForStmt forStmt) {
        }

        public void visitBreakStmt(BreakStmt breakStmt) {
        }

        public void visitContinueStmt(ContinueStmt continueStmt) {
        }

        public void visitReturnStmt(ReturnStmt returnStmt) {
        }

        public void visitThrowStmt(ThrowStmt throwStmt) {
        }

        public void visitSynchStmt(SynchStmt synchStmt) {
        }

        public void visitTryStmt(TryStmt tryStmt) {
        }

        public void visitCatchBlock(CatchBlock catchBlock) {
        }

        public void visitFinallyBlock(FinallyBlock finallyBlock) {
        }

        // Expressions

        public void visitTernaryExpr(TernaryExpr ternaryExpr) {
        }

        public void visitBinaryExpr(BinaryExpr binaryExpr) {
        }

        public void visitUnaryExpr(UnaryExpr unaryExpr) {
        }

        public void visitUnaryTypeExpr(UnaryTypeExpr unaryExpr) {
        }

        public void visitArrayRefExpr(ArrayRefExpr arrayRefExpr) {
        }

        public void visitFieldRefExpr(FieldRefExpr fieldRefExpr) {
        }

        public void visitLocalRefExpr(LocalRefExpr localRefExpr) {
        }

        public void visitInitArrayExpr(InitArrayExpr initArrayExpr) {
        }

        public void visitNewArrayExpr(NewArrayExpr newArrayExpr) {
        }

        public void visitInvokeExpr(InvokeExpr invokeExpr) {
        }

        public void visitNewExpr(NewExpr invokeExpr) {
        }

        // Literals

        public void visitIntLiteral(IntLiteral literalExpr) {
        }

        public void visitLongLiteral(LongLiteral literalExpr) {
        }

        public void visitFloatLiteral(FloatLiteral literalExpr) {
        }

        public void visitDoubleLiteral(DoubleLiteral literalExpr) {
        }

        public void visitStringLiteral(StringLiteral literalExpr) {
        }

        public void visitNullLiteral(NullLiteral literalExpr) {
        }

        public void visitClassLiteral(ClassLiteral literalExpr) {
        }
    }

}
