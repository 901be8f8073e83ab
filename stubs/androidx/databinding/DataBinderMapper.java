// Stand-in for androidx.databinding.DataBinderMapper (databinding-runtime AAR): finds the binding
// class for a layout id; a mapper that knows none asks the mappers it depends on, in order.
package androidx.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

public abstract class DataBinderMapper {
    public ViewDataBinding getDataBinder(Object bindingComponent, View view, int layoutId) {
        for (DataBinderMapper dependency : collectDependencies()) {
            ViewDataBinding binding = dependency.getDataBinder(bindingComponent, view, layoutId);
            if (binding != null) {
                return binding;
            }
        }
        return null;
    }

    public int getLayoutId(String tag) {
        for (DataBinderMapper dependency : collectDependencies()) {
            int id = dependency.getLayoutId(tag);
            if (id != 0) {
                return id;
            }
        }
        return 0;
    }

    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
