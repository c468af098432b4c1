/*
 * Map view that reports every intercepted touch event to an optional listener before the base
 * class decides on interception.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;

import net.obriro.android.widget.listener.OnInterceptTouchListener;

public class CBMapView extends MapView {

    private OnInterceptTouchListener mOnInterceptTouchListener;

    public CBMapView(Context context) {
        super(context);
    }

    public CBMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CBMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CBMapView(Context context, GoogleMapOptions options) {
        super(context, options);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mOnInterceptTouchListener != null) {
            // The listener only observes: any result of this call is ignored, so interception
            // stays with MapView; with no listener set the event goes straight to the base class.
            mOnInterceptTouchListener.onInterceptTouchEvent(event);
        }
        return super.onInterceptTouchEvent(event);
    }

    public void setOnInterceptTouchListener(OnInterceptTouchListener listener) {
        mOnInterceptTouchListener = listener;
    }
}
