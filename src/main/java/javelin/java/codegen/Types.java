package javelin.java.codegen;

/**
 * Questions about the type codes of the back end (IRTranslator.classifyType): 0 unknown, 1 void,
 * 2 reference, 4 boolean, 5 char, 6 float, 7 double, 8 byte, 9 short, 10 int, 11 long.
 */
final class Types {
    /**
     * True for the eight primitive codes, 4 to 11; void, reference and unknown are not primitive.
     */
    public static boolean isPrimitive(int typeCode) {
        return typeCode >= 4 && typeCode <= 11;
    }
}
