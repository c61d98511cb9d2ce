/*
 * Turns touches on a TextView's URLSpan links into listener calls through a GestureDetector.
 * onTouchEvent records the widget and text it was given, then feeds the event to the detector. The
 * detector's tap and long-press callbacks find the span under the touch with getSpan, which reads
 * those recorded fields. A tap reports the span's visible text, typed by getLinkType. A long press
 * reports the span's URL, and only when a span is hit.
 */
package com.evrorex.googleinapp.billing;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Reports taps and long presses on the links of a TextView to a listener instead of opening them.
 * A tap outside any link reports an empty text of type NONE.
 */
public class TextViewClickMovement extends LinkMovementMethod {

    /**
     * NONE is what getLinkType returns for text that matches no pattern, including the empty text
     * of a tap outside any link.
     */
    public enum LinkType {
        PHONE,
        WEB_URL,
        EMAIL_ADDRESS,
        NONE
    }

    public interface OnTextViewClickMovementListener {
        void onLinkClicked(String linkText, LinkType type);

        void onLongClick(String url);
    }

    private final OnTextViewClickMovementListener listener;
    private final GestureDetector gestureDetector;
    /**
     * Set by every onTouchEvent and read by getSpan; a long press fires after a delay and then
     * reads the values of the latest touch.
     */
    private TextView widget;
    private Spannable buffer;

    public TextViewClickMovement(final OnTextViewClickMovementListener listener, Context context) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                URLSpan span = getSpan(e);
                // The reported text is what the span covers in the buffer, not its URL: for a
                // phone link that is the digits as shown, such as 5551234567.
                String linkText = span == null ? "" : buffer.subSequence(buffer.getSpanStart(span), buffer.getSpanEnd(span)).toString();
                listener.onLinkClicked(linkText, getLinkType(linkText));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                URLSpan span = getSpan(e);
                // A long press outside any link reports nothing, unlike a tap, which always
                // reports.
                if (span != null)
                    listener.onLongClick(span.getURL());
            }
        });
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        this.widget = widget;
        this.buffer = buffer;
        // The result is true whatever the detector made of the event, so every touch is consumed
        // and the superclass handling of links and selection is never reached.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private URLSpan getSpan(MotionEvent event) {
        // Maps view coordinates into layout coordinates by removing padding and adding scroll: a
        // touch at x=30 with left padding 10 and no scroll looks at layout x=20.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        // Picks the character offset nearest to x on the line at y, so a touch past a line's end
        // still resolves to an offset on that line.
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        URLSpan[] spans = buffer.getSpans(offset, offset, URLSpan.class);
        // Only the first of overlapping spans is used.
        return spans.length > 0 ? spans[0] : null;
    }

    private static LinkType getLinkType(String linkText) {
        // Patterns are tried in this order and the first match wins, so text matching more than
        // one pattern gets the earlier type.
        if (Patterns.EMAIL_ADDRESS.matcher(linkText).matches())
            return LinkType.EMAIL_ADDRESS;
        if (Patterns.PHONE.matcher(linkText).matches())
            return LinkType.PHONE;
        if (Patterns.WEB_URL.matcher(linkText).matches())
            return LinkType.WEB_URL;
        return LinkType.NONE;
    }
}
