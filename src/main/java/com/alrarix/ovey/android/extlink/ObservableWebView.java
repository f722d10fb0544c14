/*
 * A WebView that posts an EndScrollEvent on the application event bus for vertical scroll steps of
 * moderate size. Each event carries the current scroll offset, the unscaled content height and the
 * view height. Subscribers such as ExtWebLinkActivity.onEndScroll compare these values to decide
 * whether the end of the page has been reached. An event is posted for each qualifying scroll
 * change during scrolling, not once when scrolling stops.
 */
package com.alrarix.ovey.android.extlink;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.alrarix.ovey.android.OveyApplication;

public class ObservableWebView extends WebView {
	private static final String TAG = ObservableWebView.class.getSimpleName();
	
	/**
	 * A value object with equality and hashing over all three fields. Because it is an inner,
	 * non-static class, each instance holds a reference to the web view that posted it.
	 */
	public final class EndScrollEvent {
		int scrolledPosY;
		int contentHeight;
		int viewHeight;
		
		public EndScrollEvent(int scrolledPosY, int contentHeight, int viewHeight) {
			this.scrolledPosY = scrolledPosY;
			this.contentHeight = contentHeight;
			this.viewHeight = viewHeight;
		}
		
		public int getScrolledPosY() {
			return this.scrolledPosY;
		}
		
		public int getContentHeight() {
			return this.contentHeight;
		}
		
		public int getViewHeight() {
			return this.viewHeight;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o == this) return true;
			if (!(o instanceof EndScrollEvent)) return false;
			final EndScrollEvent other = (EndScrollEvent) o;
			if (this.getScrolledPosY() != other.getScrolledPosY()) return false;
			if (this.getContentHeight() != other.getContentHeight()) return false;
			if (this.getViewHeight() != other.getViewHeight()) return false;
			return true;
		}
		
		@Override
		public int hashCode() {
			// Starts at 1 and multiplies by 59 before adding each field, so equal events always
			// get equal hashes.
			final int PRIME = 59;
			int result = 1;
			result = result * PRIME + this.getScrolledPosY();
			result = result * PRIME + this.getContentHeight();
			result = result * PRIME + this.getViewHeight();
			return result;
		}
		
		@Override
		public String toString() {
			return "ObservableWebView.EndScrollEvent(scrolledPosY=" + this.getScrolledPosY() + ", contentHeight=" + this.getContentHeight() + ", viewHeight=" + this.getViewHeight() + ")";
		}
	}

	public ObservableWebView(Context context) {
		super(context);
	}
	
	public ObservableWebView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		// Only steps of 6 to 479 pixels post an event. A step of 5 or less, or of 480 or more such
		// as a jump from 0 to 1000, posts nothing. getScrollY() here equals t, the new offset.
		if (Math.abs(t - oldt) > 5 && Math.abs(t - oldt) < 480) {
			OveyApplication.getEventBus().post(new EndScrollEvent(getScrollY(), getContentHeight(), getHeight()));
		}
	}
	
	@Override
	protected int computeVerticalScrollExtent () {
		return super.computeVerticalScrollExtent();
	}
}
