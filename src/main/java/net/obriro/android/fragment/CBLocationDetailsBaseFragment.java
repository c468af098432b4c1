/*
 * Abstract base for location detail fragments that hold a CBLocation and rebuild their content
 * through setup(). setup() runs once the view exists and again on every setLocation after that, so
 * subclasses can render from getLocation in one place. If the view is created before setLocation,
 * setup() runs with a null location.
 */
package net.obriro.android.fragment;

import android.os.Bundle;
import android.view.View;

import net.obriro.android.api.model.CBLocation;

public abstract class CBLocationDetailsBaseFragment extends CBBaseFragment {
    // Fields ----------------------------------------------------------------------------------------------------------
    private CBLocation mLocation;
    
    // Public Methods --------------------------------------------------------------------------------------------------
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        setup();
    }
    
    public void setLocation(CBLocation location) {
        mLocation = location;
        
        if (getView() != null) {
            setup();
        }
    }
    
    public final CBLocation getLocation() {
        return mLocation;
    }
    
    /**
     * Returns false by default; subclasses override it to handle the back press themselves.
     */
    public boolean onBackPressed() {
        return false;
    }
    
    // Protected Methods -----------------------------------------------------------------------------------------------
    protected void onParentScrollChanged(int left, int top, int oldLeft, int oldTop) {
        // no-op implementation
    }
    
    // Abstract Methods ------------------------------------------------------------------------------------------------
    protected abstract void setup();
    
}
