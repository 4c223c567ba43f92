/*
 * Supplies the fixed name "Ant" that Hello prints in its greeting.
 */
package hello;

class Greeter
{
    String name()
    {
        return "Ant";
    }
}
