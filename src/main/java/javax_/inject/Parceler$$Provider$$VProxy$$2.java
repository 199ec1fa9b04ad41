/*
 * Stands in for a Provider until the real one arrives through load. Each call to get, equals,
 * hashCode or toString first checks that a delegate is present and then forwards to it; before
 * that, each throws VirtualProxyException.
 */
package javax_.inject;

import org.parceler.javaxinject.Provider;
import org.parceler.transfuse.util.DelayedLoad;
import org.parceler.transfuse.util.VirtualProxyException;

public class Parceler$$Provider$$VProxy$$2 implements Provider, DelayedLoad<Provider>
{

    private Provider delegate = null;

    @Override
    public void load( Provider delegateInput )
    {
        this.delegate = delegateInput;
    }

    private void checkDelegate()
    {
        // Passing null to load leaves the proxy as unusable as never calling load, and a later
        // load replaces the delegate.
        if ( delegate == null )
        {
            throw new VirtualProxyException( "Trying to use a proxied instance before initialization" );
        }
    }

    @Override
    public  java.lang.Object get() {
        checkDelegate();
        return delegate.get();
    }


    @Override
    public boolean equals( java.lang.Object object )
    {
        checkDelegate();
        return delegate.equals( object );
    }


    @Override
    public int hashCode()
    {
        checkDelegate();
        return delegate.hashCode();
    }


    @Override
    public String toString()
    {
        checkDelegate();
        return delegate.toString();
    }


}
