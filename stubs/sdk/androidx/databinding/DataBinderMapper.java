/*
 * Stand-in for AndroidX data binding's DataBinderMapper (databinding-runtime, not served): the app
 * has no data-bound layouts, so a mapper only lists the mappers it depends on.
 */
package androidx.databinding;

import java.util.Collections;
import java.util.List;

public abstract class DataBinderMapper {

    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
