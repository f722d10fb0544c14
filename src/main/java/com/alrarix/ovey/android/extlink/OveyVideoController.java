/*
 * Holds ControllerRootView, a RelativeLayout whose key events can be routed to an
 * OnKeyEventListener instead of going through normal view dispatch.
 */
package com.alrarix.ovey.android.extlink;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

public class OveyVideoController {
	private interface OnKeyEventListener {
		boolean dispatchKeyEvent(KeyEvent event);
	}

	public static class ControllerRootView extends RelativeLayout {
		private OnKeyEventListener listener;

		public ControllerRootView(Context context) {
			super(context);
		}

		public ControllerRootView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public ControllerRootView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		/**
		 * With a listener set, the listener's return value alone decides whether the key was
		 * handled, and the children never get the event through this path. Without a listener,
		 * normal dispatch applies.
		 */
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			if (listener == null) {
				return super.dispatchKeyEvent(event);
			}
			return listener.dispatchKeyEvent(event);
		}

		private void setOnKeyEventListener(OnKeyEventListener l) {
			listener = l;
		}
	}
}
