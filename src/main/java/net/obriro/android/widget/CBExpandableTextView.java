/*
 * Shows text either in full with an optional collapse link after it, or cut to a set number of
 * lines with an ellipsis and an expand link, the link toggling between the two. The untrimmed text
 * lives in mOriginalText; setup rebuilds the displayed text from it using the current Layout, and
 * runs after each global layout, on outside text changes through the watcher, and when a setting
 * changes. setup detaches the watcher while it writes its own text so that text is not taken as
 * new original text. A listener hears when the trimmed state flips.
 */
package net.obriro.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.calrebex.android.text.TextWatcherAdapter;

import net.obriro.android.R;

/**
 * A {@link android.widget.TextView} that can be collapsed to a number of lines, with clickable
 * texts to expand and collapse it.
 */
public final class CBExpandableTextView extends CBTextView {

    /**
     * Placed before the expand link; the ellipsis marks where the trimmed text stops.
     */
    private static final String EXPAND_TEXT_PREFIX = " … ";
    /**
     * Puts the collapse link two lines below the full text.
     */
    private static final String COLLAPSE_TEXT_PREFIX = "\n\n";

    public interface OnTrimmedStateChangedListener {
        void onTrimmedStateChanged(CBExpandableTextView expandableTextView, boolean isTrimmed);
    }

    private CharSequence mOriginalText;
    private CharSequence mExpandText;
    private CharSequence mCollapseText;

    private int mCollapseLines;

    private int mExpandCollapseTextColor;

    private boolean mCollapsed;

    private boolean mTrimmed;

    private OnTrimmedStateChangedListener mTrimmedStateChangedListener;

    private final ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;
    private final TextWatcher mTextWatcher;

    /**
     * One span serves both links: it paints them in mExpandCollapseTextColor and flips the
     * collapsed state on click, which the LinkMovementMethod set in the constructor makes
     * reachable.
     */
    private final ClickableSpan mExpandCollapseClickableSpan = new ClickableSpan() {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(mExpandCollapseTextColor);
        }

        @Override
        public void onClick(View widget) {
            setCollapsed(!isCollapsed());
        }
    };

    public CBExpandableTextView(Context context) {
        this(context, null, 0);
    }

    public CBExpandableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CBExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setMovementMethod(LinkMovementMethod.getInstance());

        mGlobalLayoutListener = this::onGlobalLayout;

        mTextWatcher = new TextWatcherAdapter() {
            @Override
            public final void afterTextChanged(Editable s) {
                CBExpandableTextView.this.onTextChanged();
            }
        };

        // Starts from the XML text; the defaults here are three lines, expanded, and a link color
        // equal to the text color.
        mOriginalText = getText();

        mCollapseLines = 3;

        mExpandText = null;
        mCollapseText = null;

        mExpandCollapseTextColor = getCurrentTextColor();

        mCollapsed = false;
        mTrimmed = false;

        addTextChangedListener(mTextWatcher);

        // Attributes are read after the text watcher is attached; nothing is rebuilt here, so the
        // first layout pass applies them.
        initialize(context, attrs);
    }

    /**
     * Attribute reads fall back to the defaults set in the constructor; the expand and collapse
     * texts stay null when absent, so no link span is added.
     */
    private final void initialize(Context context, AttributeSet attr) {
        if (attr != null) {
            final TypedArray a = context.obtainStyledAttributes(attr, R.styleable.CBExpandableTextView);
            mCollapseLines = a.getInteger(R.styleable.CBExpandableTextView_collapseLines, mCollapseLines);
            mExpandText = a.getString(R.styleable.CBExpandableTextView_expandText);
            mCollapseText = a.getString(R.styleable.CBExpandableTextView_collapseText);
            mExpandCollapseTextColor = a.getColor(R.styleable.CBExpandableTextView_expandCollapseTextColor, mExpandCollapseTextColor);
            mCollapsed = a.getBoolean(R.styleable.CBExpandableTextView_collapsed, mCollapsed);
            a.recycle();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Trimming needs a Layout with line counts, so setup runs again after every layout pass of
        // the window the view is in.
        getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed on detach so the observer no longer calls into a view that has left the window.
        getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
        super.onDetachedFromWindow();
    }

    private final void onGlobalLayout() {
        setup();
    }

    private final void onTextChanged() {
        mOriginalText = getText();
        setup();
    }

    private final void setup() {
        final boolean trimmed = mTrimmed;
        final CharSequence text = mOriginalText;

        // Nothing happens for empty text or a non-positive line count; the displayed text is then
        // left as it is.
        if(text != null && text.length() != 0 && mCollapseLines > 0) {
            // The watcher is off during the rebuild so the setText calls below do not replace
            // mOriginalText with the trimmed or labelled text; every path out of this block adds
            // it back.
            removeTextChangedListener(mTextWatcher);
            if(mCollapsed) {
                final Layout layout = getLayout();
                if(layout != null) {
                    final int lines = layout.getLineCount();
                    // Text within the line limit is left as shown, with no link added and mTrimmed
                    // unchanged.
                    if (lines > mCollapseLines) {
                        final int lastLineIndex = mCollapseLines - 1;
                        final String expandText = String.format("%1$s%2$s", EXPAND_TEXT_PREFIX, mExpandText != null ? mExpandText : "");
                        final TextPaint paint = layout.getPaint();
                        // add a little bit more space so we can be sure, that we actually fit everything
                        final float offset = paint.measureText(expandText) * 1.1f;
                        final float widthLeft = layout.getWidth() - offset;

                        final int textEnd;
                        // Example: a layout width of 300 px and an ellipsis plus link measuring 50
                        // px give offset 55 and widthLeft 245; if the last kept line is 280 px
                        // wide the text is cut at the character nearest 245 px, if the link alone
                        // overflows the width the whole last line is dropped, and if the line is
                        // narrower than 245 px it ends where the line visibly ends.
                        if (widthLeft <= layout.getLineWidth(lastLineIndex)) {
                            if (widthLeft > 0) {
                                textEnd = layout.getOffsetForHorizontal(lastLineIndex, widthLeft);
                            } else {
                                textEnd = layout.getLineStart(lastLineIndex);
                            }
                        } else {
                            textEnd = layout.getLineVisibleEnd(lastLineIndex);
                        }

                        final SpannableStringBuilder builder = new SpannableStringBuilder();
                        builder.append(text.subSequence(0, textEnd));
                        builder.append(expandText);

                        final int expandTextLength = mExpandText != null ? mExpandText.length() : 0;
                        if (expandTextLength > 0) {
                            // The link text is the tail of the builder, so its start is the
                            // builder length minus the link length.
                            final int expandTextStart = builder.length() - expandTextLength;
                            final int expandTextEnd = expandTextStart + expandTextLength;
                            builder.setSpan(mExpandCollapseClickableSpan, expandTextStart, expandTextEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        mTrimmed = true;
                        setText(builder);
                    }
                } else {
                    // Without a Layout nothing can be measured; the watcher is restored and the
                    // next global layout retries, without notifying the listener.
                    addTextChangedListener(mTextWatcher);
                    return;
                }
            } else {
                final SpannableStringBuilder builder = new SpannableStringBuilder();
                // Expanded: the full original text, with the collapse link appended only when a
                // collapse text is set.
                builder.append(text.subSequence(0, text.length()));
                final int collapseTextLength = mCollapseText != null ? mCollapseText.length() : 0;
                if (collapseTextLength > 0) {
                    builder.append(COLLAPSE_TEXT_PREFIX);
                    builder.append(mCollapseText);
                    final int collapseTextStart = builder.length() - collapseTextLength;
                    final int collapseTextEnd = collapseTextStart + collapseTextLength;
                    builder.setSpan(mExpandCollapseClickableSpan, collapseTextStart, collapseTextEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                mTrimmed = false;
                // Set only when it differs: setText can request a layout pass, which runs setup again.
                if (!TextUtils.equals(getText(), builder)) {
                    setText(builder);
                }
            }
            addTextChangedListener(mTextWatcher);
            // notify the listener about a changed trimmed state
            if (trimmed != mTrimmed && mTrimmedStateChangedListener != null) {
                mTrimmedStateChangedListener.onTrimmedStateChanged(this, mTrimmed);
            }
        }
    }

    public final int getCollapseLines() {
        return mCollapseLines;
    }

    public final void setCollapseLines(int collapseLines) {
        // Takes effect right away; a value of 0 or less makes setup do nothing.
        mCollapseLines = collapseLines;
        setup();
    }

    public final boolean isCollapsed() {
        return mCollapsed;
    }

    public final void setCollapsed(boolean collapsed) {
        mCollapsed = collapsed;
        // The original text is shown first, so a collapse measures it and not the collapse label
        // below it; the text watcher then runs setup.
        setText(mOriginalText);
    }

    public final boolean isTrimmed() {
        return mTrimmed;
    }

    public CharSequence getExpandText() {
        return mExpandText;
    }

    public void setExpandText(CharSequence expandText) {
        mExpandText = expandText;
        setup();
    }

    public CharSequence getCollapseText() {
        return mCollapseText;
    }

    public void setCollapseText(CharSequence collapseText) {
        mCollapseText = collapseText;
        setup();
    }

    public final void setOnTrimmedStateChanged(OnTrimmedStateChangedListener listener) {
        mTrimmedStateChangedListener = listener;
    }
}
