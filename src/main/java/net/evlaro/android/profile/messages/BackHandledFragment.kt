/*
 * Base fragment that tells its hosting activity which fragment is current, through
 * BackHandlerInterface.setSelectedFragment, each time the fragment starts. onCreate must find an
 * activity implementing that interface, and otherwise throws ClassCastException. Subclasses supply
 * handleBackPressed.
 */
package net.evlaro.android.profile.messages

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment

abstract class BackHandledFragment : Fragment() {
    private var backHandler: BackHandlerInterface? = null

    override fun onStart() {
        super.onStart()
        backHandler?.setSelectedFragment(this)
    }

    abstract fun handleBackPressed(): Boolean

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Failing in onCreate means a wrong host is caught before onStart ever calls the handler.
        if (activity !is BackHandlerInterface) {
            throw ClassCastException("Hosting activity must implement BackHandlerInterface")
        }
        backHandler = activity as BackHandlerInterface?
    }

    /**
     * This method can be used to clear the view cache.
     */
    open fun clearViewCache() {
        viewCache.clear()
    }

    @JvmField
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    interface BackHandlerInterface {
        fun setSelectedFragment(backHandledFragment: BackHandledFragment?)
    }
}
