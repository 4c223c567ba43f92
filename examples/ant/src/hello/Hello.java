/*
 * Prints one line, "Hello from Ant", to standard output, taking the name from Greeter.
 */
package hello;

public class Hello
{
    public static void main(String[] args)
    {
        System.out.println("Hello from " + new Greeter().name());
    }
}
