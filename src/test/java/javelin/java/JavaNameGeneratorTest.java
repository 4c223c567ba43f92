package javelin.java;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JavaNameGeneratorTest {

    /**
     * Anonymous classes count 1, 2, ...; local classes count per name, apart from the anonymous
     * ones, giving the binary names Outer$1, Outer$1Local, Outer$2Local, Outer$1Other.
     */
    @Test
    public void namesFollowBinaryNameConvention() {
        JavaNameGenerator gen = new JavaNameGenerator();
        assertEquals("1", gen.getAnonymousName());
        assertEquals("1Local", gen.getLocalName("Local"));
        assertEquals("2", gen.getAnonymousName());
        assertEquals("2Local", gen.getLocalName("Local"));
        assertEquals("1Other", gen.getLocalName("Other"));
    }
}
