package javelin.mirror.apt;

import com.bea.compiler.IApplication;

import javelin.CPL;
import javelin.EnvironmentBuilder;
import javelin.client.ClientUtilsImpl;
import javelin.java.IJavaLocator;
import javelin.java.typesystem.IClass;
import javelin.java.typesystem.ITypeInfo;

/**
 * An implementation of an EnvironmentBuilder that delegates to an
 * existing EnvironmentBuilder.  On expire() the wrapped environment is
 * replaced by a freshly created base environment, so clients holding
 * onto this object always resolve against the latest environment.
 * Access to the wrapped environment is synchronized.
 */
public class MirrorEnvironment extends EnvironmentBuilder
{
    public MirrorEnvironment(EnvironmentBuilder env)
    {
        super((CPL)env.getCPL());
        _env = env;
    }

    public IClass getResolvedType(ITypeInfo type, int desiredphase)
    {
        synchronized (_lock)
        {
            // The lock is held for the whole resolution, so expire() cannot swap the environment
            // in the middle of it.
            return getEnv().getResolvedType(type, desiredphase);
        }
    }


    public void expire()
    {
        // Once the application is closed, no new base environment is built and the current one
        // stays in use.
        IApplication app2 = getEnv().getCPL().getApplication();

        if (app2.isClosed())
        {
            return;
        }

        final ClientUtilsImpl impl2 = ClientUtilsImpl.get(app2);
        // Built outside the lock so that only the swap itself is synchronized.
        EnvironmentBuilder env2 = impl2.createBaseEnvironment((CPL)_env.getCPL());

        synchronized (_lock)
        {
            _env = env2;
        }
    }


    private EnvironmentBuilder getEnv()
    {
        EnvironmentBuilder env = null;

        synchronized (_lock)
        {
            // Only the read is locked; callers use the snapshot afterwards, and it may already
            // have been replaced.
            env = _env;
        }

        return env;
    }


    public IJavaLocator getLocator()
    {
        EnvironmentBuilder env = null;

        synchronized (_lock)
        {
            env = _env;
        }

        // Null whenever the current wrapped environment is not an
        // AnnotationProcessorEnvironmentImpl, including after expire() if the replacement is of
        // another kind.
        if (env instanceof AnnotationProcessorEnvironmentImpl)
        {
            return ((AnnotationProcessorEnvironmentImpl)env).getJavaLocator();
        }
        return null;
    }


    private final Object _lock = new Object();
    private EnvironmentBuilder _env;
}
