/*
 * Each call to get yields an Elements by handing the processing environment to the module's
 * getElements. Both the module and the environment are requested from the Singleton scope found in
 * the held Scopes, each under a key of its class and class name, with a freshly made unscoped
 * provider passed along for the scope to use.
 */
package javax_.lang.model.util;

import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.util.Elements;

import org.parceler.internal.Parceler$$ParcelerModule$$UnscopedProvider$$0;
import org.parceler.internal.ParcelerModule;
import org.parceler.javaxannotation.processing.Parceler$$ProcessingEnvironment$$UnscopedProvider$$0;
import org.parceler.javaxinject.Provider;
import org.parceler.javaxinject.Singleton;
import org.parceler.transfuse.scope.Scope;
import org.parceler.transfuse.scope.ScopeKey;
import org.parceler.transfuse.scope.Scopes;

/**
 * Unscoped provider for Elements, built from the singleton-scoped ParcelerModule
 * and ProcessingEnvironment.
 */
public class Parceler$$Elements$$UnscopedProvider$$0 implements Provider<Elements> {
    /**
     * Set once at construction and passed to both nested providers, so all lookups go through the
     * same scopes.
     */
    private Scopes scopes;

    public Parceler$$Elements$$UnscopedProvider$$0(Scopes scopes) {
        this.scopes = scopes;
    }


    @Override
    public Elements get() {

        Parceler$$ParcelerModule$$UnscopedProvider$$0 parcelerModuleProvider = new Parceler$$ParcelerModule$$UnscopedProvider$$0(scopes);
        // One Singleton scope serves both lookups below; the module must be obtained first because
        // getElements is called on it.
        Scope scope = scopes.getScope( Singleton.class);
        ParcelerModule parcelerModule = (ParcelerModule) scope.getScopedObject(ScopeKey.get(ParcelerModule.class, ParcelerModule.class.getName()), parcelerModuleProvider);
        Parceler$$ProcessingEnvironment$$UnscopedProvider$$0 processingEnvironmentProvider = new Parceler$$ProcessingEnvironment$$UnscopedProvider$$0(scopes);
        ProcessingEnvironment processingEnvironment = (ProcessingEnvironment) scope.getScopedObject(ScopeKey.get(ProcessingEnvironment.class, ProcessingEnvironment.class.getName()), processingEnvironmentProvider);
        // The result comes straight from the module and is not stored by this provider.
        return parcelerModule.getElements(processingEnvironment);
    }

}
