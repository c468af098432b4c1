/*
 * Shows a modal help overlay: a cutout view that covers the screen except for a highlighted shape,
 * and a bubble with an optional icon, an HTML message and up to three buttons. A caller builds a
 * DisplayParameters with its Builder and passes it with an ID to show(). show() hooks the
 * highlight view's layout, swaps the message's URL spans for HelpClickableSpan and calls setup().
 * setup() builds the highlight with updateHighlight() and places the bubble with updateBubble();
 * mHighlightPath is written by the first and read by the second, so the highlight must be current
 * before the bubble is moved. Layout changes re-run both updates, and clicks, link taps and
 * background touches go to the Listener.
 */
package net.obriro.android.fragment;

import android.animation.ObjectAnimator;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrebex.android.util.SafeComparator;

import net.obriro.android.CBApplication;
import net.obriro.android.CBColors;
import net.obriro.android.CBContextHelpManager;
import net.obriro.android.R;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.ViewUtil;
import net.obriro.android.widget.CBBubbleLayout;
import net.obriro.android.widget.CBCutOutView;

/**
 * Holds one help item at a time. mContextHelpId and mDisplayParameters are set together by show()
 * and cleared together by hide(), and most methods treat null parameters as "nothing shown".
 */
public final class CBContextHelpFragment extends CBBaseFragment {

    /** Contextual help listener */
    public interface Listener {
        /**
         * The four ID-taking callbacks pass mContextHelpId as it is at call time, so they receive
         * null when the fragment is showing nothing.
         */
        void onAcknowledged(final String contextHelpId);
        /**
         * Fired by the skip button and also by a background ACTION_DOWN when the parameters are
         * cancellable.
         */
        void onSkip(final String contextHelpId);
        void onSkipAll();
        /**
         * Fired by hide() with the ID that was showing before hide() cleared it.
         */
        void onHide(final String contextHelpId);
        /**
         * Called from HelpClickableSpan with the URL of the tapped link, instead of the link being
         * opened.
         */
        void onLinkPressed(final String contextHelpId, final String link);
    }

    /** Supported dialog buttons */
    public static final int BUTTON_MASK_NONE = 0;
    /**
     * Bit flags that can be combined. setup() shows each button only if its bit is set, e.g.
     * BUTTON_ACKNOWLEDGE | BUTTON_SKIP = 3 shows those two buttons and hides skip all.
     */
    public static final int BUTTON_ACKNOWLEDGE = 1 << 0;
    public static final int BUTTON_SKIP = 1 << 1;
    public static final int BUTTON_SKIP_ALL = 1 << 2;
    public static final int BUTTON_MASK_ALL = BUTTON_ACKNOWLEDGE | BUTTON_SKIP | BUTTON_SKIP_ALL;

    /** Highlight view display modes */
    public static final int VIEW_HIGHLIGHT_MODE_NONE = 0; // Single point at the anchor (center by default)
    /**
     * updateHighlight() turns each mode into a shape drawn around the highlight view's rect, and
     * throws IllegalArgumentException for any value outside 0 to 5.
     */
    public static final int VIEW_HIGHLIGHT_MODE_BOUNDS = 1; // Rect bounds
    public static final int VIEW_HIGHLIGHT_MODE_OVAL_INNER_BOUNDS = 2; // Oval + inner bounds
    public static final int VIEW_HIGHLIGHT_MODE_OVAL_OUTER_BOUNDS = 3; // Oval + outer bounds
    public static final int VIEW_HIGHLIGHT_MODE_CIRCLE_INNER_BOUNDS = 4; // Circle + inner bounds
    public static final int VIEW_HIGHLIGHT_MODE_CIRCLE_OUTER_BOUNDS = 5; // Circle + outer bounds

    /** Contextual help modal display parameters */
    public static final class DisplayParameters {
        public static final class Builder {
            /**
             * Builder defaults: not cancellable, touches intercepted, no highlight, all buttons,
             * no icon, no arrow gravity. build() copies these references, so a later setter call
             * that mutates an existing PointF or array also changes parameters already built.
             */
            private boolean mCancellable = false;
            private boolean mInterceptTouch = true;
            private Drawable mHighlightBackgroundDrawable = null;
            private Path mHighlightPath = null;
            private View mHighlightView = null;
            private int mHighlightViewMode = VIEW_HIGHLIGHT_MODE_NONE;
            /**
             * NaN marks "no scaling"; updateHighlight() checks Float.isNaN before scaling the
             * path.
             */
            private float mHighlightScale = Float.NaN;
            private PointF mHighlightRelativeAnchorPoint = null;
            private Animation mBubbleAnimation = null;
            private boolean[] mBubbleRoundedCorners = null;
            private int mBubbleArrowGravity = Gravity.NO_GRAVITY;
            /**
             * ID_NULL means no icon; setup() hides the bubble entirely when there is no icon and
             * no message.
             */
            private int mBubbleIconResId = CompatUtils.Resources.ID_NULL;
            private CharSequence mBubbleMessage = null;
            private int[] mBubbleMessageCompoundDrawables = null;
            private int mBubbleButtons = BUTTON_MASK_ALL;
            private PointF mBubbleRelativeAnchorPoint = null;
            private PointF mBubbleAnchorOffset = null;

            /** Set whether touching outside the bubble skips the contextual help */
            public Builder setCancellable(boolean cancellable) {
                // When true, the first ACTION_DOWN on the background calls skip(); touches on the
                // bubble itself are consumed by the bubble and do not count.
                mCancellable = cancellable;
                return this;
            }

            /** Controls whether the modal will consume the touch events outside the bubble */
            public Builder setInterceptTouch(boolean interceptTouch) {
                // The value is returned from the background touch listener, so true consumes
                // touches outside the bubble and false lets the fragment's root view handle them
                // normally.
                mInterceptTouch = interceptTouch;
                return this;
            }

            /** Set a custom background drawable for the cutout view */
            public Builder setHighlightBackgroundDrawable(final Drawable drawable) {
                // Applied in setup() only when a bubble is shown, because setup() returns earlier
                // when there is no icon and no message.
                mHighlightBackgroundDrawable = drawable;
                return this;
            }

            /** Sets the path to highlight using a cutout effect. */
            public Builder setHighlightPath(final Path path) {
                // Used only when no highlight view is set. The path is read in root view
                // coordinates, because updateHighlight() later shifts it by the fragment view's
                // position in the root.
                mHighlightPath = path;
                return this;
            }

            /** Sets the view whose bounds to highlight using the cutout path, and the highlight mode. */
            public Builder setHighlightView(final View highlightView, int highlightViewMode) {
                // The view must share this fragment's root view, or updateHighlight() throws
                // IllegalStateException. A layout listener is added to it so the highlight follows
                // its moves.
                mHighlightView = highlightView;
                mHighlightViewMode = highlightViewMode;
                return this;
            }

            /** Set the scale to apply to the cutout bounds */
            public Builder setHighlightScale(float scale) {
                // Scales the finished highlight path about the centre of its bounds, e.g. 1.2
                // turns a 100 by 100 shape into 120 by 120 with the same centre.
                mHighlightScale = scale;
                return this;
            }

            /**
             * Sets the anchor point in the highlight to attach the bubble to, expressed in percentages (0 ... 1).
             * The passed coordinates will be clamped between 0 and 1.
             */
            public Builder setHighlightRelativeAnchorPoint(float relativeX, float relativeY) {
                // The PointF is created once and reused, so repeated calls overwrite the same
                // point. Example of clamping: (1.3, -0.2) is stored as (1, 0).
                if (mHighlightRelativeAnchorPoint == null) {
                    mHighlightRelativeAnchorPoint = new PointF();
                }
                mHighlightRelativeAnchorPoint.set(Math.max(0, Math.min(1, relativeX)), Math.max(0, Math.min(1, relativeY)));
                return this;
            }

            /** Set a custom bubble animation */
            public Builder setBubbleAnimation(Animation animation) {
                // A custom Animation replaces the default scale-up played in setup() when the
                // bubble is shown.
                mBubbleAnimation = animation;
                return this;
            }

            /**
             * Specify whether each of the bubble corners is rounded or not.
             * The corner values (true / false) are given in the following order:
             *
             * top left, top right, bottom right, bottom left
             */
            public Builder setBubbleRoundedCorners(boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft) {
                // One flag per corner in the order top left, top right, bottom right, bottom left.
                // A false corner still gets the small radius from BUBBLE_CORNER_RADIUS_NOT_ROUNDED
                // rather than a sharp one.
                if (mBubbleRoundedCorners == null) {
                    mBubbleRoundedCorners = new boolean[4];
                }
                mBubbleRoundedCorners[0] = topLeft;
                mBubbleRoundedCorners[1] = topRight;
                mBubbleRoundedCorners[2] = bottomRight;
                mBubbleRoundedCorners[3] = bottomLeft;
                return this;
            }

            /** Set the gravity of the bubble arrow head */
            public Builder setBubbleArrowGravity(int gravity) {
                // Besides being handed to the bubble, a gravity other than NO_GRAVITY makes
                // updateBubble() place the arrow as a fraction along the bubble's edge.
                mBubbleArrowGravity = gravity;
                return this;
            }

            /** Set the bubble icon resource */
            public Builder setBubbleIconResId(int iconResId) {
                mBubbleIconResId = iconResId;
                return this;
            }

            /**
             * Set the bubble message, parsed as HTML. URL clicks are reported to the listener.
             */
            public Builder setBubbleMessage(final String message) {
                // The HTML is converted once here. show() later replaces URL spans inside this
                // same object, so the converted text is shared by every show() of these
                // parameters.
                mBubbleMessage = message != null ? CompatUtils.Html.fromHtml(message) : null;
                return this;
            }

            /** Set compound drawables for the message */
            public Builder setBubbleMessageCompoundDrawables(int start, int top, int end, int bottom) {
                // Drawable resource IDs in start, top, end, bottom order, passed to
                // setCompoundDrawablesRelativeWithIntrinsicBounds, where 0 means no drawable on
                // that side.
                if (mBubbleMessageCompoundDrawables == null) {
                    mBubbleMessageCompoundDrawables = new int[4];
                }
                mBubbleMessageCompoundDrawables[0] = start;
                mBubbleMessageCompoundDrawables[1] = top;
                mBubbleMessageCompoundDrawables[2] = end;
                mBubbleMessageCompoundDrawables[3] = bottom;
                return this;
            }

            /** Choose the visible bubble buttons */
            public Builder setBubbleButtons(int buttons) {
                // Combine BUTTON_ACKNOWLEDGE, BUTTON_SKIP and BUTTON_SKIP_ALL; BUTTON_MASK_NONE
                // hides all three.
                mBubbleButtons = buttons;
                return this;
            }

            /**
             * Sets the anchor point in the bubble to attach to the highlight, expressed in percentages (0 ... 1).
             * The passed coordinates will be clamped between 0 and 1.
             */
            public Builder setBubbleRelativeAnchorPoint(float relativeX, float relativeY) {
                // The bubble point that is pinned to the highlight anchor. Example: (0.5, 0) pins
                // the middle of the bubble's top edge. It also sets the pivot of the default show
                // animation and the arrow position.
                if (mBubbleRelativeAnchorPoint == null) {
                    mBubbleRelativeAnchorPoint = new PointF();
                }
                mBubbleRelativeAnchorPoint.set(Math.max(0, Math.min(1, relativeX)), Math.max(0, Math.min(1, relativeY)));
                return this;
            }

            /**
             * Sets an anchor point offset
             */
            public Builder setBubbleAnchorOffset(float offsetX, float offsetY) {
                // Not clamped; the values are added in pixels to the bubble translation after both
                // anchor points are applied, e.g. (0, 10) moves the bubble 10 px down.
                if (mBubbleAnchorOffset == null) {
                    mBubbleAnchorOffset = new PointF();
                }
                mBubbleAnchorOffset.set(offsetX, offsetY);
                return this;
            }

            /** Build the display parameters object */
            public DisplayParameters build() {
                // Passes the builder's references as they are, so the arrays and PointFs in the
                // result are the builder's own objects.
                return new DisplayParameters(mCancellable,
                                             mInterceptTouch,
                                             mHighlightBackgroundDrawable,
                                             mHighlightPath,
                                             mHighlightView,
                                             mHighlightViewMode,
                                             mHighlightScale,
                                             mHighlightRelativeAnchorPoint,
                                             mBubbleAnimation,
                                             mBubbleRoundedCorners,
                                             mBubbleArrowGravity,
                                             mBubbleIconResId,
                                             mBubbleMessage,
                                             mBubbleMessageCompoundDrawables,
                                             mBubbleButtons,
                                             mBubbleRelativeAnchorPoint,
                                             mBubbleAnchorOffset);
            }
        }

        /**
         * Immutable holder read by setup(), updateHighlight() and updateBubble(); null fields mean
         * the feature is off.
         */
        public final boolean cancellable;
        public final boolean interceptTouch;
        public final Drawable highlightBackgroundDrawable;
        public final Path highlightPath;
        /**
         * Strong reference to a view outside this fragment. The fragment's layout listener is
         * attached to it while it is shown and resumed.
         */
        public final View highlightView;
        public final int highlightViewMode;
        public final float highlightScale;
        public final PointF highlightRelativeAnchorPoint;
        public final Animation bubbleAnimation;
        public final boolean[] bubbleRoundedCorners;
        public final int bubbleArrowGravity;
        public final int bubbleIconResId;
        public final CharSequence bubbleMessage;
        public final int[] bubbleMessageCompoundDrawables;
        public final int bubbleButtons;
        public final PointF bubbleRelativeAnchorPoint;
        public final PointF bubbleAnchorOffset;

        private DisplayParameters(boolean cancellable,
                                  boolean interceptTouch,
                                  Drawable highlightBackgroundDrawable,
                                  Path highlightPath,
                                  View highlightView,
                                  int highlightViewMode,
                                  float highlightScale,
                                  PointF highlightRelativeAnchorPoint,
                                  Animation bubbleAnimation,
                                  boolean[] bubbleRoundedCorners,
                                  int bubbleArrowGravity,
                                  int bubbleIcon,
                                  CharSequence bubbleMessage,
                                  int[] bubbleMessageCompoundDrawables,
                                  int bubbleButtons,
                                  PointF bubbleRelativeAnchorPoint,
                                  PointF bubbleAnchorOffset) {
            this.cancellable = cancellable;
            this.interceptTouch = interceptTouch;
            this.highlightBackgroundDrawable = highlightBackgroundDrawable;
            this.highlightPath = highlightPath;
            this.highlightView = highlightView;
            this.highlightViewMode = highlightViewMode;
            this.highlightScale = highlightScale;
            this.highlightRelativeAnchorPoint = highlightRelativeAnchorPoint;
            this.bubbleAnimation = bubbleAnimation;
            this.bubbleRoundedCorners = bubbleRoundedCorners;
            this.bubbleArrowGravity = bubbleArrowGravity;
            this.bubbleIconResId = bubbleIcon;
            this.bubbleMessage = bubbleMessage;
            this.bubbleMessageCompoundDrawables = bubbleMessageCompoundDrawables;
            this.bubbleButtons = bubbleButtons;
            this.bubbleRelativeAnchorPoint = bubbleRelativeAnchorPoint;
            this.bubbleAnchorOffset = bubbleAnchorOffset;
        }
    }

    /**
     * Bundle key; only the ID survives a state save, not the display parameters.
     */
    private static final String EXTRA_CONTEXT_HELP_ID = "CONTEXT_HELP_ID";

    /** Animation durations (ms) */
    private static final int BACKGROUND_SHOW_ANIMATION_DURATION = 250;
    /**
     * Both the cutout fade-in and the default bubble scale-up last 250 ms.
     */
    private static final int BUBBLE_SHOW_ANIMATION_DURATION = 250;

    /** Bubble corner radii */
    private static final int BUBBLE_CORNER_RADIUS_ROUNDED_DP = 15;
    private static final int BUBBLE_CORNER_RADIUS_NOT_ROUNDED_DP = 3;
    /**
     * Converted from dp to pixels once, when the class is loaded, using the application's display
     * metrics, then truncated by the int cast; e.g. 3 dp at density 1.5 gives 4.5, stored as 4.
     */
    private static final int BUBBLE_CORNER_RADIUS_ROUNDED;
    private static final int BUBBLE_CORNER_RADIUS_NOT_ROUNDED;

    static {
        final DisplayMetrics displayMetrics = CBApplication.getInstance().getResources().getDisplayMetrics();
        BUBBLE_CORNER_RADIUS_ROUNDED = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BUBBLE_CORNER_RADIUS_ROUNDED_DP, displayMetrics);
        BUBBLE_CORNER_RADIUS_NOT_ROUNDED = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BUBBLE_CORNER_RADIUS_NOT_ROUNDED_DP, displayMetrics);
    }

    /**
     * Used here only to count how many help items were shown, through the SESSION_HINTS_COUNT
     * property.
     */
    private final CBContextHelpManager mContextHelpManager = CBContextHelpManager.getInstance();
    private String mContextHelpId = null;
    private DisplayParameters mDisplayParameters = null;
    /**
     * Reused for every update. It holds the current highlight in the fragment view's coordinates
     * and is also what updateBubble() reads to find the anchor.
     */
    private final Path mHighlightPath = new Path();
    private Listener mListener;

    private CBCutOutView mCutOutView;
    private CBBubbleLayout mBubbleContainer;
    private ImageView mBubbleIconImageView;
    private TextView mBubbleMessageTextView;
    private Button mBubbleAcknowledgeButton;
    private Button mBubbleSkipButton;
    private Button mBubbleSkipAllButton;

    /**
     * Installed on both the bubble and the fragment root. The bubble returns true so its touches
     * never reach the background logic, and the root defers to onBackgroundTouch().
     */
    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int id = v.getId();
            if (id == R.id.container_bubble) {
                return true; // Consume touches on the bubble
            } else if (id == R.id.fragment_context_help) {
                return onBackgroundTouch(event);
            }
            return false;
        }
    };

    /**
     * Each button only forwards to the public method of the same name; none of them hides the
     * bubble, which is left to the listener.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_acknowledge:
                    acknowledge();
                    break;
                case R.id.button_skip:
                    skip();
                    break;
                case R.id.button_skip_all:
                    skipAll();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shared by the highlight view, the bubble and the cutout view. The highlight view is matched
     * by reference first because it belongs to another layout and its ID cannot be relied on.
     */
    private final View.OnLayoutChangeListener mLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
            // The null check also guards onHighlightViewLayoutChanged(), which calls
            // updateBubble() without checking the parameters itself.
            if (mDisplayParameters != null && mDisplayParameters.highlightView == v) {
                onHighlightViewLayoutChanged(l, t, r, b, oldL, oldT, oldR, oldB);
                return;
            }
            final int id = v.getId();
            if (id == R.id.container_bubble) {
                onBubbleLayoutChanged(l, t, r, b, oldL, oldT, oldR, oldB);
            } else if (id == R.id.view_cut_out) {
                onCutOutViewLayoutChanged(l, t, r, b, oldL, oldT, oldR, oldB);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the ID is restored. Display parameters are not saved, so setup shows nothing until
        // show() is called again.
        if (savedInstanceState != null) {
            mContextHelpId = savedInstanceState.getString(EXTRA_CONTEXT_HELP_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the fragment manager adds the returned view to the container.
        final View view = inflater.inflate(R.layout.fragment_context_help, container, false);
        view.setOnTouchListener(mTouchListener);

        // Cutout view
        mCutOutView = (CBCutOutView) view.findViewById(R.id.view_cut_out);
        // Starts invisible so that setup() can tell the first show apart and fade the cutout in
        // only then.
        mCutOutView.addOnLayoutChangeListener(mLayoutChangeListener);
        mCutOutView.setVisibility(View.INVISIBLE);

        // Bubble
        mBubbleContainer = (CBBubbleLayout) view.findViewById(R.id.container_bubble);
        mBubbleContainer.addOnLayoutChangeListener(mLayoutChangeListener);
        mBubbleIconImageView = (ImageView) mBubbleContainer.findViewById(R.id.image);
        mBubbleMessageTextView = (TextView) mBubbleContainer.findViewById(R.id.text_message);
        // Needed for ClickableSpan taps in the message to be delivered; setup() sets it again
        // whenever it sets a message.
        mBubbleMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mBubbleAcknowledgeButton = (Button) mBubbleContainer.findViewById(R.id.button_acknowledge);
        mBubbleSkipButton = (Button) mBubbleContainer.findViewById(R.id.button_skip);
        mBubbleSkipAllButton = (Button) mBubbleContainer.findViewById(R.id.button_skip_all);
        mBubbleContainer.setOnTouchListener(mTouchListener);
        mBubbleContainer.findViewById(R.id.button_acknowledge).setOnClickListener(mClickListener);
        mBubbleContainer.findViewById(R.id.button_skip).setOnClickListener(mClickListener);
        mBubbleContainer.findViewById(R.id.button_skip_all).setOnClickListener(mClickListener);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // show() may have stored parameters before the view existed, in which case setup()
        // returned early; it is run again here once the views are in place.
        setup();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause(): the highlight view is followed only while the fragment is
        // resumed.
        if (mDisplayParameters != null && mDisplayParameters.highlightView != null) {
            mDisplayParameters.highlightView.addOnLayoutChangeListener(mLayoutChangeListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mDisplayParameters != null && mDisplayParameters.highlightView != null) {
            mDisplayParameters.highlightView.removeOnLayoutChangeListener(mLayoutChangeListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the ID is saved; on restore, onCreate() reads it back but nothing is drawn until
        // show() is called again.
        outState.putString(EXTRA_CONTEXT_HELP_ID, mContextHelpId);
    }

    /** Get the ID of the currently displayed help */
    public String getContextHelpId() {
        return mContextHelpId;
    }

    private final boolean onBackgroundTouch(final MotionEvent event) {
        if (mDisplayParameters != null) {
            // Reacting only to ACTION_DOWN makes one gesture skip once, not once for every move
            // and up event.
            if (mDisplayParameters.cancellable && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                skip();
            }
            // With parameters present the event is consumed exactly when interceptTouch is true;
            // with nothing shown the touch is never consumed.
            return mDisplayParameters.interceptTouch;
        }
        return false;
    }

    /**
     * Reports the link with the ID current at tap time.
     */
    private final void onLinkPressed(final String url) {
        if (mListener != null) {
            mListener.onLinkPressed(mContextHelpId, url);
        }
    }

    /**
     * The highlight view moved or resized, so the path is rebuilt first and the bubble then
     * repositioned from the new path.
     */
    private final void onHighlightViewLayoutChanged(int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
        updateHighlight();
        updateBubble();
    }

    /**
     * The guard is needed because this listener stays attached after hide(), and updateHighlight()
     * would then reset and push an empty path.
     */
    private final void onCutOutViewLayoutChanged(int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
        if (mDisplayParameters != null) {
            updateHighlight();
        }
    }

    /**
     * updateBubble() reads mDisplayParameters without a null check, so the call is skipped when
     * nothing is shown.
     */
    private final void onBubbleLayoutChanged(int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
        if (mDisplayParameters != null) {
            updateBubble();
        }
    }

    /**
     * Applies mDisplayParameters to the views. It is safe to call before the view exists (it
     * returns early) and is re-run by show(), hide() and onViewCreated().
     */
    private final void setup() {
        if (getView() == null) {
            return;
        }

        // Nothing to display
        if (mDisplayParameters == null) {
            // Clears the highlight and hides the bubble; the cutout keeps its visibility and
            // alpha.
            mCutOutView.setCutOutPath(null);
            mBubbleContainer.setVisibility(View.GONE);
            return;
        }

        // Update the highlight and fade in the cutout view
        updateHighlight();
        // updateHighlight() has already pushed the path; this replaces it with null when the path
        // is empty, e.g. when there is neither a highlight view nor a highlight path.
        mCutOutView.setCutOutPath(mHighlightPath.isEmpty() ? null : mHighlightPath);
        // Only the first show fades in, since the cutout stays VISIBLE afterwards; later show()
        // calls swap the path without animating.
        if (mCutOutView.getVisibility() != View.VISIBLE) {
            mCutOutView.setVisibility(View.VISIBLE);
            mCutOutView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removing itself first makes the fade run once. Alpha is set to 0 just before
                    // the first frame so the view never flashes fully opaque.
                    mCutOutView.getViewTreeObserver().removeOnPreDrawListener(this);
                    mCutOutView.setAlpha(0);
                    mCutOutView.animate().alpha(1).setDuration(BACKGROUND_SHOW_ANIMATION_DURATION).setInterpolator(new AccelerateInterpolator()).start();
                    return true;
                }
            });
        }

        // Hide the bubble if there is neither icon nor message
        if (mDisplayParameters.bubbleIconResId == CompatUtils.Resources.ID_NULL
                && (mDisplayParameters.bubbleMessage == null || mDisplayParameters.bubbleMessage.length() == 0)) {
            // No icon and an empty or null message: the cutout stays but the bubble is hidden.
            // Returning here also skips the background drawable, the corners, the buttons and the
            // positioning below.
            mBubbleContainer.setVisibility(View.GONE);
            return;
        }

        // Update the cutout background
        if (mDisplayParameters.highlightBackgroundDrawable != null) {
            mCutOutView.setBackground(mDisplayParameters.highlightBackgroundDrawable);
        }

        // Show the bubble
        mBubbleContainer.setVisibility(View.VISIBLE);
        // A custom Animation is started at once; otherwise the default scale-up waits for the next
        // draw so the bubble's size is known for its pivot.
        if (mDisplayParameters.bubbleAnimation != null) {
            mBubbleContainer.startAnimation(mDisplayParameters.bubbleAnimation);
        } else {
            mBubbleContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    mBubbleContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                    mBubbleContainer.setScaleX(0.8f);
                    mBubbleContainer.setScaleY(0.8f);
                    // Read once into a local, because hide() may have cleared the field before
                    // this draw callback runs.
                    final DisplayParameters displayParameters = mDisplayParameters;
                    if (displayParameters != null && displayParameters.bubbleRelativeAnchorPoint != null) {
                        // Scaling about the bubble anchor makes it grow out of the pinned point,
                        // e.g. anchor (0.5, 1) on a 200 by 100 bubble gives pivot (100, 100).
                        mBubbleContainer.setPivotX(displayParameters.bubbleRelativeAnchorPoint.x * mBubbleContainer.getWidth());
                        mBubbleContainer.setPivotY(displayParameters.bubbleRelativeAnchorPoint.y * mBubbleContainer.getHeight());
                    }
                    // Grows from 80% to 100% with an overshoot tension of 2, so it briefly passes
                    // full size before settling.
                    mBubbleContainer.animate().scaleX(1).scaleY(1).setDuration(BUBBLE_SHOW_ANIMATION_DURATION).setInterpolator(new OvershootInterpolator(2)).start();
                    return true;
                }
            });
        }

        // Update the corners
        if (mDisplayParameters.bubbleRoundedCorners == null) {
            // Without per-corner flags, all four corners use the rounded radius.
            final int cornerRadius = BUBBLE_CORNER_RADIUS_ROUNDED;
            mBubbleContainer.setBubbleCorners(cornerRadius, cornerRadius, cornerRadius, cornerRadius);
        } else {
            // Array order matches setBubbleCorners: top left, top right, bottom right, bottom
            // left.
            mBubbleContainer.setBubbleCorners(mDisplayParameters.bubbleRoundedCorners[0] ? BUBBLE_CORNER_RADIUS_ROUNDED : BUBBLE_CORNER_RADIUS_NOT_ROUNDED,
                                              mDisplayParameters.bubbleRoundedCorners[1] ? BUBBLE_CORNER_RADIUS_ROUNDED : BUBBLE_CORNER_RADIUS_NOT_ROUNDED,
                                              mDisplayParameters.bubbleRoundedCorners[2] ? BUBBLE_CORNER_RADIUS_ROUNDED : BUBBLE_CORNER_RADIUS_NOT_ROUNDED,
                                              mDisplayParameters.bubbleRoundedCorners[3] ? BUBBLE_CORNER_RADIUS_ROUNDED : BUBBLE_CORNER_RADIUS_NOT_ROUNDED);
        }

        // Update the arrow gravity
        mBubbleContainer.setBubbleArrowGravity(mDisplayParameters.bubbleArrowGravity);

        // Update the icon
        if (mDisplayParameters.bubbleIconResId != CompatUtils.Resources.ID_NULL) {
            // The icon is shown and given a wiggle each time setup() runs with an icon.
            mBubbleIconImageView.setImageResource(mDisplayParameters.bubbleIconResId);
            mBubbleIconImageView.setVisibility(View.VISIBLE);

            // Start icon animation
            final ObjectAnimator iconAnimator = ObjectAnimator.ofFloat(mBubbleIconImageView, "rotation",
                                                                       0, 1.25f, -2.5f, 3.75f, -5f, 6.25f, -7.5f, 6.25f, -5f, 3.75f, -2.5f, 1.25f, 0);
            // The keyframes above are rotation angles in degrees that alternate in sign, grow to
            // 7.5 and shrink back to 0, played over 1.5 seconds.
            iconAnimator.setDuration(1500);
            // Width and height are 0 before the icon's first layout, so the pivot cannot be
            // centred yet.
            int iconWidth = mBubbleIconImageView.getWidth();
            int iconHeight = mBubbleIconImageView.getHeight();
            if (iconWidth > 0 && iconHeight > 0) {
                mBubbleIconImageView.setPivotX(iconWidth * 0.5f);
                mBubbleIconImageView.setPivotY(iconHeight * 0.5f);
                iconAnimator.start();
            } else {
                // Waits for a layout that gives the icon a positive size, then removes itself so
                // the animation starts only once.
                mBubbleIconImageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
                        final int iconWidth = mBubbleIconImageView.getWidth();
                        final int iconHeight = mBubbleIconImageView.getHeight();
                        // Layouts with a zero size are ignored and the listener stays attached for
                        // the next one.
                        if (iconWidth <= 0 || iconHeight <= 0) {
                            return;
                        }
                        mBubbleIconImageView.removeOnLayoutChangeListener(this);
                        mBubbleIconImageView.setPivotX(iconWidth * 0.5f);
                        mBubbleIconImageView.setPivotY(iconHeight * 0.5f);
                        iconAnimator.start();
                    }
                });
            }
        } else {
            mBubbleIconImageView.setImageDrawable(null);
            mBubbleIconImageView.setVisibility(View.GONE);
        }

        // Update the message
        if (mDisplayParameters.bubbleMessage != null) {
            // A non-null but empty message is still shown here when there is an icon, just with no
            // text.
            mBubbleMessageTextView.setText(mDisplayParameters.bubbleMessage);
            mBubbleMessageTextView.setVisibility(View.VISIBLE);
            mBubbleMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());

            // When no compound drawables are given, those already on the text view are left
            // unchanged.
            if (mDisplayParameters.bubbleMessageCompoundDrawables != null) {
                mBubbleMessageTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(mDisplayParameters.bubbleMessageCompoundDrawables[0],
                                                                                       mDisplayParameters.bubbleMessageCompoundDrawables[1],
                                                                                       mDisplayParameters.bubbleMessageCompoundDrawables[2],
                                                                                       mDisplayParameters.bubbleMessageCompoundDrawables[3]);
            }
        } else {
            // Cleared and hidden so that an icon-only bubble does not keep the previous message.
            mBubbleMessageTextView.setText(null);
            mBubbleMessageTextView.setVisibility(View.GONE);
        }

        // Update the buttons
        mBubbleAcknowledgeButton.setVisibility((mDisplayParameters.bubbleButtons & BUTTON_ACKNOWLEDGE) != 0 ? View.VISIBLE : View.GONE);
        // Each button is VISIBLE only if its bit is set in bubbleButtons, e.g. the default
        // BUTTON_MASK_ALL (7) shows all three.
        mBubbleSkipButton.setVisibility((mDisplayParameters.bubbleButtons & BUTTON_SKIP) != 0 ? View.VISIBLE : View.GONE);
        mBubbleSkipAllButton.setVisibility((mDisplayParameters.bubbleButtons & BUTTON_SKIP_ALL) != 0 ? View.VISIBLE : View.GONE);

        // Update the bubble position
        if (mBubbleContainer.isLaidOut() && !mBubbleContainer.isLayoutRequested()) {
            // Before the first layout, or with a layout pending, the bubble size is not final;
            // onBubbleLayoutChanged() then calls updateBubble() once layout completes.
            updateBubble();
        }
    }

    /**
     * Rebuilds mHighlightPath in the root view's coordinates, applies the optional scale, then
     * shifts it into the fragment view's coordinates. It ends by handing the path to the cutout
     * view, including when nothing is shown.
     */
    private final void updateHighlight() {
        // Reset first, so with no parameters or no root view the cutout receives an empty path.
        mHighlightPath.reset();
        if (mDisplayParameters != null) {
            final View view = getView();
            // The root view is used as the shared coordinate space for the highlight view and the
            // fragment's own view; it is cast to ViewParent below.
            final View parent = view != null ? view.getRootView() : null;
            if (parent == null) {
                return;
            }
            // Output array filled by ViewUtil.getViewPositionInParent and reused, first for the
            // highlight view and then for the fragment view.
            final int positionInParent[] = new int[2];

            // Add highlight
            if (mDisplayParameters.highlightView != null) {
                // Coordinates from different roots would not share an origin, so a highlight view
                // outside this root is rejected.
                if (mDisplayParameters.highlightView.getRootView() != parent) {
                    throw new IllegalStateException("Highlight view not attached to the same root parent view");
                }

                // Get the highlight view position
                ViewUtil.getViewPositionInParent(mDisplayParameters.highlightView, (ViewParent) parent, positionInParent);

                // Add geometry
                final RectF tempRect = new RectF(positionInParent[0], positionInParent[1], positionInParent[0] + mDisplayParameters.highlightView.getWidth(), positionInParent[1] + mDisplayParameters.highlightView.getHeight());
                // Mode NONE adds a zero-size rect at the anchor. Example: bounds (100, 200) to
                // (300, 260) give the point (200, 230) by default, or (100, 260) with anchor (0,
                // 1).
                if (mDisplayParameters.highlightViewMode == VIEW_HIGHLIGHT_MODE_NONE) {
                    final float pivotX;
                    final float pivotY;
                    if (mDisplayParameters.highlightRelativeAnchorPoint != null) {
                        pivotX = tempRect.left + mDisplayParameters.highlightRelativeAnchorPoint.x * tempRect.width();
                        pivotY = tempRect.top + mDisplayParameters.highlightRelativeAnchorPoint.y * tempRect.height();
                    } else {
                        pivotX = tempRect.left + tempRect.width() * 0.5f;
                        pivotY = tempRect.top + tempRect.height() * 0.5f;
                    }
                    // Because this path has zero width and height, updateBubble()'s highlight
                    // anchor adds nothing more in this mode.
                    mHighlightPath.addRect(new RectF(pivotX, pivotY, pivotX, pivotY), Path.Direction.CW);
                } else if (mDisplayParameters.highlightViewMode == VIEW_HIGHLIGHT_MODE_BOUNDS) {
                    mHighlightPath.addRect(tempRect, Path.Direction.CW);
                } else if (mDisplayParameters.highlightViewMode == VIEW_HIGHLIGHT_MODE_OVAL_INNER_BOUNDS) {
                    mHighlightPath.addOval(tempRect, Path.Direction.CW);
                } else if (mDisplayParameters.highlightViewMode == VIEW_HIGHLIGHT_MODE_OVAL_OUTER_BOUNDS) {
                    final RectF tempOval = new RectF(tempRect);
                    // Each side is pushed out by half of (sqrt 2 - 1) times the size, so the oval
                    // is sqrt 2 times as large and passes through the rect's corners, e.g. width
                    // 100 becomes about 141.4.
                    final float rx = ((float) Math.sqrt(2)) - 1;
                    final float ry = ((float) Math.sqrt(2)) - 1;
                    tempOval.inset(tempRect.width() * -0.5f * rx,
                            tempRect.height() * -0.5f * ry);
                    mHighlightPath.addOval(tempOval, Path.Direction.CW);
                } else if (mDisplayParameters.highlightViewMode == VIEW_HIGHLIGHT_MODE_CIRCLE_INNER_BOUNDS) {
                    // Half the shorter side, so the circle fits inside, e.g. a 100 by 60 rect
                    // gives radius 30.
                    mHighlightPath.addCircle(tempRect.centerX(), tempRect.centerY(), Math.min(tempRect.width(), tempRect.height()) * 0.5f, Path.Direction.CW);
                } else if (mDisplayParameters.highlightViewMode == VIEW_HIGHLIGHT_MODE_CIRCLE_OUTER_BOUNDS) {
                    // Half the diagonal, so the circle passes through all four corners, e.g. a 60
                    // by 80 rect gives radius 50.
                    mHighlightPath.addCircle(tempRect.centerX(), tempRect.centerY(), (float) Math.sqrt(Math.pow(tempRect.width(), 2) + Math.pow(tempRect.height(), 2)) * 0.5f, Path.Direction.CW);
                } else {
                    throw new IllegalArgumentException("Invalid highlight view mode");
                }

            } else if (mDisplayParameters.highlightPath != null) {
                // Copied into mHighlightPath, so the caller's path is not changed by the scale and
                // offset that follow.
                mHighlightPath.addPath(mDisplayParameters.highlightPath);
            }

            // Apply transformations
            if (!Float.isNaN(mDisplayParameters.highlightScale)) {
                // Bounds are recomputed from the finished shape so the scale keeps its centre
                // fixed.
                final RectF tempRect = new RectF();
                mHighlightPath.computeBounds(tempRect, false);
                final Matrix matrix = new Matrix();
                matrix.setScale(mDisplayParameters.highlightScale, mDisplayParameters.highlightScale, tempRect.centerX(), tempRect.centerY());
                mHighlightPath.transform(matrix);
            }

            // Adjust according to parent position
            ViewUtil.getViewPositionInParent(view, (ViewParent) parent, positionInParent);
            // Subtracting the fragment view's position in the root turns root coordinates into
            // coordinates local to the fragment view.
            mHighlightPath.offset(-positionInParent[0], -positionInParent[1]);
        }

        // Update the cutout view
        mCutOutView.setCutOutPath(mHighlightPath);
    }

    /**
     * Moves the bubble through its translation so the bubble anchor lands on the highlight anchor.
     * It reads mDisplayParameters without a null check, so callers must make sure it is set.
     */
    private final void updateBubble() {
        if (mBubbleContainer == null) {
            return;
        }

        // Compute the anchor position, relative to the cutout view
        float anchorX = 0;
        float anchorY = 0;
        // With an empty path the anchor starts at (0, 0), and only the bubble anchor and the
        // offset move the bubble.
        if (!mHighlightPath.isEmpty()) {
            // Use the path bounds position
            final RectF tempRect = new RectF();
            mHighlightPath.computeBounds(tempRect, false);
            anchorX = tempRect.left;
            anchorY = tempRect.top;

            // Adjust by the relative pivot, if present
            if (mDisplayParameters.highlightRelativeAnchorPoint != null) {
                // Example: bounds (40, 300) to (240, 400) with anchor (0.5, 1) give (140, 400).
                anchorX += mDisplayParameters.highlightRelativeAnchorPoint.x * tempRect.width();
                anchorY += mDisplayParameters.highlightRelativeAnchorPoint.y * tempRect.height();
            }
        }

        // Adjust by relative pivot
        if (mDisplayParameters.bubbleRelativeAnchorPoint != null) {
            // Continuing the example, bubble anchor (0.5, 0) on a 200 px wide bubble gives (40,
            // 400), which puts the bubble's top middle on the anchor.
            anchorX -= mDisplayParameters.bubbleRelativeAnchorPoint.x * mBubbleContainer.getWidth();
            anchorY -= mDisplayParameters.bubbleRelativeAnchorPoint.y * mBubbleContainer.getHeight();
        }

        // Adjust by offset
        if (mDisplayParameters.bubbleAnchorOffset != null) {
            // With offset (0, 10) the example ends at a translation of (40, 410).
            anchorX += mDisplayParameters.bubbleAnchorOffset.x;
            anchorY += mDisplayParameters.bubbleAnchorOffset.y;
        }

        // Update the translation
        mBubbleContainer.setTranslationX(anchorX);
        mBubbleContainer.setTranslationY(anchorY);

        // Set the arrow position mode and position, if a gravity is set
        if (mDisplayParameters.bubbleArrowGravity != Gravity.NO_GRAVITY) {
            // In fraction mode the arrow position is a fraction along the bubble edge.
            mBubbleContainer.setBubbleArrowPositionMode(CBBubbleLayout.ARROW_POSITION_MODE_FRACTION);
            if (mDisplayParameters.bubbleArrowGravity != Gravity.NO_GRAVITY) {
                // TOP or BOTTOM gravity follows the bubble anchor's x, any other gravity its y,
                // and 0.5 (the centre) is used when there is no bubble anchor; e.g. TOP with
                // anchor (0.25, 0) puts the arrow a quarter of the way along.
                mBubbleContainer.setBubbleArrowPosition(mDisplayParameters.bubbleRelativeAnchorPoint != null ? (Gravity.isVertical(mDisplayParameters.bubbleArrowGravity) ? mDisplayParameters.bubbleRelativeAnchorPoint.x : mDisplayParameters.bubbleRelativeAnchorPoint.y) : 0.5f);
            }
        }
    }

    /** Show the help bubble with given id and display parameters */
    public void show(final String contextHelpId, final DisplayParameters displayParameters) {
        if (contextHelpId == null || contextHelpId.length() == 0) {
            // An empty ID is rejected with the same exception as null.
            throw new NullPointerException("Missing contextual help ID");
        }
        // Showing the ID already on screen is ignored, so its parameters are not replaced and the
        // counter is not bumped.
        if (mDisplayParameters != null && SafeComparator.STRING.compare(mContextHelpId, contextHelpId) == 0) {
            return; // Same ID, ignore
        }

        // Remove highlight view listener
        if (mDisplayParameters != null && mDisplayParameters.highlightView != null) {
            // The previous item's highlight view is unhooked; it is replaced without a hide() or
            // onHide() callback.
            mDisplayParameters.highlightView.removeOnLayoutChangeListener(mLayoutChangeListener);
        }

        // Store ID and parameters
        mContextHelpManager.setProperty("SESSION_HINTS_COUNT", mContextHelpManager.getProperty("SESSION_HINTS_COUNT", 0) + 1);
        // Counted before the new state is stored; e.g. the first accepted show in a session raises
        // the property from its default 0 to 1.
        mContextHelpId = contextHelpId;
        mDisplayParameters = displayParameters;

        // Add highlight view listener
        if (mDisplayParameters.highlightView != null) {
            // Added here as well as in onResume(), so the highlight tracks layout changes from the
            // moment of show().
            mDisplayParameters.highlightView.addOnLayoutChangeListener(mLayoutChangeListener);
        }

        // Replace clickable spans with our own
        if (mDisplayParameters.bubbleMessage instanceof Spannable) {
            // The spans are rewritten inside the shared message object, so a later show() of the
            // same parameters finds no URLSpans left to replace.
            final Spannable spannable = (Spannable) mDisplayParameters.bubbleMessage;
            final URLSpan spans[] = spannable.getSpans(0, spannable.length(), URLSpan.class);
            final int length = ArrayUtil.length(spans);
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    final URLSpan span = spans[i];
                    // The new span takes the old span's start, end and flags before the old one is
                    // removed, so the link covers exactly the same text.
                    spannable.setSpan(new HelpClickableSpan(span.getURL()), spannable.getSpanStart(span), spannable.getSpanEnd(span), spannable.getSpanFlags(span));
                    spannable.removeSpan(span);
                }
            }
        }

        // Does nothing visible until the view exists; onViewCreated() runs it again then.
        setup();
    }

    /** Hide the help bubble */
    public void hide() {
        // Captured before clearing, so onHide() receives the ID that was hidden, or null when
        // nothing was shown.
        final String contextHelpId = mContextHelpId;

        // Remove highlight view listener
        if (mDisplayParameters != null && mDisplayParameters.highlightView != null) {
            mDisplayParameters.highlightView.removeOnLayoutChangeListener(mLayoutChangeListener);
        }

        // Unset ID and display parameters
        mContextHelpId = null;
        // Both fields are cleared, so the layout callbacks and onBackgroundTouch() treat the
        // fragment as empty from now on.
        mDisplayParameters = null;

        // Clears the cutout path and hides the bubble before the listener is told.
        setup();
        if (mListener != null) {
            mListener.onHide(contextHelpId);
        }
    }

    /** Acknowledge the current tip */
    public void acknowledge() {
        // Only notifies the listener; it neither hides the bubble nor clears the ID.
        if (mListener != null) {
            mListener.onAcknowledged(mContextHelpId);
        }
    }

    /** Skip the current tip */
    public void skip() {
        // Only notifies the listener; also reached from a background touch when the parameters are
        // cancellable.
        if (mListener != null) {
            mListener.onSkip(mContextHelpId);
        }
    }

    /** Skip all tips */
    public void skipAll() {
        // Only notifies the listener, without an ID, since it concerns all items.
        if (mListener != null) {
            mListener.onSkipAll();
        }
    }

    /** Set the contextual help listener */
    public void setListener(Listener listener) {
        // A null listener makes the button, link and hide notifications do nothing.
        mListener = listener;
    }

    /**
     * Replaces URLSpan in the message so a tap reports the link through the listener instead of
     * opening it.
     */
    private final class HelpClickableSpan extends ClickableSpan {
        private final String mUrl;

        public HelpClickableSpan(final String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            // Delegates to the fragment, which adds the current help ID.
            onLinkPressed(mUrl);
        }

        @Override
        public final void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Links are drawn in CBColors.BLUE without an underline, overriding the default link
            // colour and underline set by super.
            ds.setColor(CBColors.BLUE);
            ds.setUnderlineText(false);
        }
    }
}
