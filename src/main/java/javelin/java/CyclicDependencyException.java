package javelin.java;

/**
 * Creating one prints the current stack trace to standard error.
 */
public class CyclicDependencyException extends RuntimeException
{
    public CyclicDependencyException()
    {
        // Print visual stack trace
        Thread.dumpStack();
    }
}
