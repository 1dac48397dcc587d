/*
 * Maps a layout resource id to its binding class. Only the single-view lookup knows any layouts:
 * it matches the id against five layouts in turn, builds a new binding over the view, and returns
 * null for any other id. The view-array and tag lookups resolve nothing, and BR ids map to a name
 * only for BR._all.
 */
package androidx.databinding;

import android.view.View;

import com.solnodor.typeface.R;
import com.solnodor.typeface.databinding.ActivityCameraBinding;
import com.solnodor.typeface.databinding.ActivityLiveBinding;
import com.solnodor.typeface.databinding.ActivityPictureBinding;
import com.solnodor.typeface.databinding.ActivityWelcomeBinding;
import com.solnodor.typeface.databinding.ShowUserDialogBinding;

/**
 * The mapper DataBindingUtil loads: it hands each bound layout its binding class, as the data binding
 * compiler's generated mapper would.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Each match builds a fresh binding over the given view, which must be the root of that
        // very layout, or its findViewById lookups return null.
        if (layoutId == R.layout.activity_welcome) {
            return new ActivityWelcomeBinding(component, view);
        } else if (layoutId == R.layout.show_user_dialog) {
            return new ShowUserDialogBinding(component, view);
        } else if (layoutId == R.layout.activity_camera) {
            return new ActivityCameraBinding(component, view);
        } else if (layoutId == R.layout.activity_live) {
            return new ActivityLiveBinding(component, view);
        } else if (layoutId == R.layout.activity_picture) {
            return new ActivityPictureBinding(component, view);
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        // Any other id gives null.
        return id == com.solnodor.base.BR._all ? "_all" : null;
    }
}
