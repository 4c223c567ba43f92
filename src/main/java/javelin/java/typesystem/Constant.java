/*
 * Wraps constant values of the primitive kinds and String in objects that report an int type code
 * through getTypeCode: 0 boolean, 1 byte, 2 char, 3 short, 4 int, 5 long, 6 float, 7 double, 8
 * string. The create factories pick the subclass from the Java argument type. cast produces a
 * constant for another code by Java widening or narrowing, and fits asks whether the value is
 * representable in that type. Byte and short results are carried by Constant.Integer, so they
 * report code 4. String constants can also be formed lazily from concatenation trees.
 */
package javelin.java.typesystem;

/**
 * The root of the classes used to denote constants. Constants may be of
 * primitive type or of type String, and their implementation classes are
 * organized in the static nested classes below.
 */
public abstract class Constant implements IConstant
{
    /**
     * Creates an IConstant instance representing the given value.
     */
    public static IConstant create(boolean bool)
    {
        // Each overload wraps the value in the matching subclass without any range check; a byte
        // or short argument resolves to the int overload by Java widening.
        return new Boolean(bool);
    }

    /**
     * Creates an IConstant instance representing the given value.
     */
    public static IConstant create(char c)
    {
        return new Character(c);
    }

    /**
     * Creates an IConstant instance representing the given value.
     */
    public static IConstant create(double d)
    {
        return new Double(d);
    }

    /**
     * Creates an IConstant instance representing the given value.
     */
    public static IConstant create(float f)
    {
        return new Float(f);
    }

    /**
     * Creates an IConstant instance representing the given value.
     */
    public static IConstant create(int i)
    {
        return new Integer(i);
    }

    /**
     * Creates an IConstant instance representing the given value.
     */
    public static IConstant create(long l)
    {
        return new Long(l);
    }

    /**
     * Creates an IConstant instance representing the given value.
     */
    public static IConstant create(java.lang.String s)
    {
        return new String(s);
    }

    //
    // implementation of interface methods (common to all subclasses)
    //

    public IConstant cast(int type)
    {
        // Fallback used by Boolean and String, which do not override cast: a constant converts
        // only to its own type code and yields null for any other, e.g. a Boolean asked for code 8
        // gives null.
        if(type == getTypeCode())
            return this;

        return null;
    }

    public boolean fits(int type)
    {
        // The fallback fits likewise accepts only the constant's own code; Boolean, Float, Double
        // and String rely on it, so a Float 1.0 does not fit code 7.
        if(type == getTypeCode())
            return true;
        return false;
    }

    //
    // methods and classes (protected and private) used internally
    //

    protected boolean fits(long value, int type)
    {
        // Range check for the integral codes 1 to 5, shared by Character, Integer and Long; e.g.
        // 200 fits CHAR and SHORT but not BYTE, and -1 fails CHAR because char is unsigned.
        switch(type)
        {
            case 1: //BYTE
                return -128 <= value && value <= 127;
            case 2: //CHAR
                return 0 <= value && value <= 65535;
            case 3: //SHORT
                return -32768 <= value && value <= 32767;
            case 4: //INT
                return -2147483648 <= value && value <= 2147483647;
            case 5: //LONG
                // Every long passes, so any integral constant fits LONG.
                return java.lang.Long.MIN_VALUE <= value && value <= java.lang.Long.MAX_VALUE;

            default:
                // Codes 0 and 6 to 8 land here: with assertions enabled this raises
                // AssertionError, otherwise the method returns false.
                assert false : "bad integral type";
        }
        return false;
    }

    // ===============================================================
    //
    // Type-specific classes for representing a constant
    //
    // ===============================================================

    public static class Boolean extends Constant
    {
        private boolean value;

        public Boolean(boolean value)
        {
            this.value = value;
        }

        public Object getValue()
        {
            // Hands out the shared Boolean.TRUE or Boolean.FALSE instance instead of allocating a
            // new wrapper.
            if(value)
                return java.lang.Boolean.TRUE;
            else
                return java.lang.Boolean.FALSE;
        }

        public boolean getBooleanValue()
        {
            return value;
        }

        public IConstant convertToString()
        {
            // The text comes from the wrapper's toString, so true becomes the String constant
            // "true".
            return new Constant.String(new java.lang.Boolean(value).toString());
        }

        public int getTypeCode()
        {
            return 0; //BOOLEAN;
        }
    }

    public static class Character extends Constant
    {
        private char value;

        public Character(char value)
        {
            this.value = value;
        }

        public Object getValue()
        {
            return new java.lang.Character(value);
        }

        public char getCharacterValue()
        {
            return value;
        }

        public IConstant cast(int type)
        {
            switch(type)
            {
                case 0: //BOOLEAN
                    return null;
                case 1: //BYTE
                    return new Constant.Integer((byte)value);
                case 2: //CHAR
                    return this;
                case 3: //SHORT
                    return new Constant.Integer((short)value);
                case 4: //INT
                    return new Constant.Integer(value);
                case 5: //LONG
                    return new Constant.Long(value);
                case 6: //FLOAT
                    return new Constant.Float(value);
                case 7: //DOUBLE
                    return new Constant.Double(value);
                case 8: //STRING
                    return null;
            }
            return null;
        }

        public IConstant convertToString()
        {
            return new Constant.String(new java.lang.Character(value).toString());
        }

        /**
         * Passes the char's numeric value to the range check, e.g. 'A' (65) fits BYTE.
         */
        public boolean fits(int type)
        {
            return fits(value, type);
        }

        public int getTypeCode()
        {
            return 2; //CHAR;
        }
    }

    public static class Integer extends Constant
    {
        private int value;

        public Integer(int value)
        {
            this.value = value;
        }

        public Object getValue()
        {
            return new java.lang.Integer(value);
        }

        public int getIntValue()
        {
            return value;
        }

        /**
         * Narrowing keeps the low-order bits as Java does: 300 cast to BYTE gives 44 and 70000
         * cast to SHORT gives 4464, both still held in a Constant.Integer. Casting to FLOAT can
         * round values above 2^24.
         */
        public IConstant cast(int type)
        {
            switch(type)
            {
                case 0: //BOOLEAN
                    return null;
                case 1: //BYTE
                    return new Constant.Integer((byte)value);
                case 2: //CHAR
                    return new Constant.Character((char)value);
                case 3: //SHORT
                    return new Constant.Integer((short)value);
                case 4: //INT
                    return this;
                case 5: //LONG
                    return new Constant.Long(value);
                case 6: //FLOAT
                    return new Constant.Float(value);
                case 7: //DOUBLE
                    return new Constant.Double(value);
                case 8: //STRING
                    return null;
            }
            return null;
        }

        public IConstant convertToString()
        {
            return new Constant.String(new java.lang.Integer(value).toString());
        }

        public boolean fits(int type)
        {
            return fits(value, type);
        }

        public int getTypeCode()
        {
            return 4; //INT;
        }
    }

    public static class Long extends Constant
    {
        private long value;

        public Long(long value)
        {
            this.value = value;
        }

        public Object getValue()
        {
            return new java.lang.Long(value);
        }

        public long getLongValue()
        {
            return value;
        }

        /**
         * As for Integer, narrowing keeps the low bits, e.g. 4294967297L cast to INT gives 1; the
         * BYTE, CHAR and SHORT casts are applied directly to the long.
         */
        public IConstant cast(int type)
        {
            switch(type)
            {
                case 0: //BOOLEAN
                    return null;
                case 1: //BYTE
                    return new Constant.Integer((byte)value);
                case 2: //CHAR
                    return new Constant.Character((char)value);
                case 3: //SHORT
                    return new Constant.Integer((short)value);
                case 4: //INT
                    return new Constant.Integer((int)value);
                case 5: //LONG
                    return this;
                case 6: //FLOAT
                    return new Constant.Float(value);
                case 7: //DOUBLE
                    return new Constant.Double(value);
                case 8: //STRING
                    return null;
            }
            return null;
        }

        public IConstant convertToString()
        {
            return new Constant.String(new java.lang.Long(value).toString());
        }

        public boolean fits(int type)
        {
            return fits(value, type);
        }

        public int getTypeCode()
        {
            return 5; //LONG;
        }
    }

    /**
     * strictfp makes the float and double conversions in this class follow strict IEEE 754
     * evaluation.
     */
    public static strictfp class Float extends Constant
    {
        private float value;

        public Float(float value)
        {
            this.value = value;
        }

        public Object getValue()
        {
            return new java.lang.Float(value);
        }

        public float getFloatValue()
        {
            return value;
        }

        /**
         * Float to integral codes follows Java rules: the value is truncated toward zero, NaN
         * becomes 0, and INT and LONG clamp out-of-range values to their limits. BYTE, CHAR and
         * SHORT first convert to int and then keep the low bits, so 300.7f cast to BYTE gives 44.
         */
        public IConstant cast(int type)
        {
            switch(type)
            {
                case 0: //BOOLEAN
                    return null;
                case 1: //BYTE
                    return new Constant.Integer((byte)value);
                case 2: //CHAR
                    return new Constant.Character((char)value);
                case 3: //SHORT
                    return new Constant.Integer((short)value);
                case 4: //INT
                    return new Constant.Integer((int)value);
                case 5: //LONG
                    return new Constant.Long((long)value);
                case 6: //FLOAT
                    return this;
                case 7: //DOUBLE
                    return new Constant.Double(value);
                case 8: //STRING
                    return null;
            }
            return null;
        }

        public IConstant convertToString()
        {
            // Uses Float.toString, so 1.0f becomes the String constant "1.0".
            return new Constant.String(new java.lang.Float(value).toString());
        }

        public int getTypeCode()
        {
            return 6; //FLOAT;
        }
    }

    public static strictfp class Double extends Constant
    {
        private double value;

        public Double(double value)
        {
            this.value = value;
        }

        public Object getValue()
        {
            return new java.lang.Double(value);
        }

        public double getDoubleValue()
        {
            return value;
        }

        /**
         * Follows the same rules as Float; the FLOAT case rounds to nearest, so 1e40 cast to FLOAT
         * becomes Infinity.
         */
        public IConstant cast(int type)
        {
            switch(type)
            {
                case 0: //BOOLEAN
                    return null;
                case 1: //BYTE
                    return new Constant.Integer((byte)value);
                case 2: //CHAR
                    return new Constant.Character((char)value);
                case 3: //SHORT
                    return new Constant.Integer((short)value);
                case 4: //INT
                    return new Constant.Integer((int)value);
                case 5: //LONG
                    return new Constant.Long((long)value);
                case 6: //FLOAT
                    return new Constant.Float((float)value);
                case 7: //DOUBLE
                    return this;
                case 8: //STRING
                    return null;
            }
            return null;
        }

        public IConstant convertToString()
        {
            return new Constant.String(new java.lang.Double(value).toString());
        }

        public int getTypeCode()
        {
            return 7; //DOUBLE;
        }
    }

    public static class String extends Constant
    {
        private java.lang.String value;

        public String(java.lang.String value)
        {
            this.value = value;
        }

        public Object getValue()
        {
            return value;
        }

        /**
         * Goes through getValue rather than the field so that a StringConcatConstant builds its
         * text first.
         */
        public java.lang.String getStringValue()
        {
            return (java.lang.String)getValue();
        }

        /**
         * Appends this constant's text to a shared buffer, which lets a concatenation tree gather
         * all its pieces in one pass.
         */
        protected void getValue(StringBuilder buf)
        {
            buf.append(value);
        }

        protected void setValue(java.lang.String value)
        {
            this.value = value;
        }

        public IConstant convertToString()
        {
            return this;
        }

        public int getTypeCode()
        {
            return 8; //STRING;
        }
    }

    /**
     * A string constant made of two operands; its text is computed on first request and then
     * cached in the inherited field.
     */
    public static class StringConcatConstant extends Constant.String
    {
        private Constant.String arg1;
        private Constant.String arg2;

        public StringConcatConstant(Constant.String arg1, Constant.String arg2)
        {
            // A null text marks the value as not yet built, which getValue tests for.
            super(null);

            this.arg1 = arg1;
            this.arg2 = arg2;
        }

        public Object getValue()
        {
            // Builds the text once: for ("a" + "b") + "c" both operands are walked into one
            // buffer, giving "abc", which is stored so later calls skip the walk.
            if(super.getValue() == null)
            {
                StringBuilder buf = new StringBuilder();
                getValue(buf);
                setValue(buf.toString());
            }

            return super.getValue();
        }

        /**
         * Nested concatenation operands recurse through this override instead of their own
         * getValue, so building the outer text leaves the inner nodes' caches empty.
         */
        public void getValue(StringBuilder buf)
        {
            arg1.getValue(buf);
            arg2.getValue(buf);
        }
    }
}
