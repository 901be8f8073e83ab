// Stand-in for androidx.databinding.DataBinderMapper (databinding-runtime AAR): a module's list of
// layout bindings, with the mappers of the modules it depends on. The code's binding classes are
// plain view holders, so a mapper here only names its dependencies.
package androidx.databinding;

import java.util.Collections;
import java.util.List;

public abstract class DataBinderMapper {
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
