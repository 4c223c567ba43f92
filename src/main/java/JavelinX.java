import com.bea.compiler.commandline.CmdCompiler;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.compilers.DefaultCompilerAdapter;

public class JavelinX extends DefaultCompilerAdapter
{
    public boolean execute()
    {
        // Reuses Ant's standard javac argument list, so the task's options carry over unchanged.
        String[] javacArgs = setupJavacCommand().getCommandline();
        attributes.log("Using JavelinX compiler", Project.MSG_VERBOSE);
        return CmdCompiler.exec(javacArgs, false);
    }

    // Ant takes an adapter it does not know for javac 1.1 and folds the sourcepath into the class path.
    protected boolean assumeJava1_2Plus()
    {
        return true;
    }
}
