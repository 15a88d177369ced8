/*
 * Wraps this scroll view in a FrameLayout panel that also holds a round jump-to-latest button,
 * centred at the bottom. A follow flag decides whether each layout pins the view to the end. Touch
 * dispatch clears the flag once a drag passes the touch slop, and sets it again if the drag ends
 * at the bottom. While not following, callers should call rememberVisibleLine before changing the
 * lines, so the next layout can put the top visible line back at the same screen position.
 */
package com.torletor.qqtang.mobile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Chat log that follows new lines unless the user scrolled away, with a button to jump back to the latest one. */
final class ChatHistory extends ScrollView {
	/**
	 * Callers add panel to their layout, not this view, because panel holds both this view and the
	 * button.
	 */
	final FrameLayout panel;
	private final TextView latest;
	private boolean follow=true, dragging;
	private View anchor;
	private int offset;
	private float downY;

	ChatHistory(Context context) {
		super(context);
		panel=new FrameLayout(context);
		panel.addView(this,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
		latest=new TextView(context); latest.setText("↓"); latest.setTextSize(24f); latest.setTextColor(Color.WHITE); latest.setGravity(Gravity.CENTER); latest.setContentDescription("返回最新消息");
		GradientDrawable button=new GradientDrawable(); button.setShape(GradientDrawable.OVAL); button.setColor(0xe0335364); latest.setBackground(button);
		int size=Aero.dp(context,44), margin=Aero.dp(context,6);
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(size,size,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL); params.bottomMargin=margin;
		panel.addView(latest,params); latest.setVisibility(GONE); latest.setOnClickListener(view -> { dragging=false; follow=true; anchor=null; bottom(); });
	}

	void rememberVisibleLine(LinearLayout lines) {
		// Only the first anchor taken before a layout is kept, because onLayout clears it; while
		// following there is nothing to restore.
		if (follow||anchor!=null) return;
		for (int index=0;index<lines.getChildCount();index++) {
			View line=lines.getChildAt(index);
			// The first line whose bottom is below the scroll top is the topmost visible one.
			// Offset is negative when it is cut off: scrollY 300 with the line's top at 280 gives
			// -20.
			if (line.getBottom()>getScrollY()) { anchor=line; offset=line.getTop()-getScrollY(); return; }
		}
	}

	private void bottom() { if (getChildCount()>0) scrollTo(0,getChildAt(0).getHeight()); latest.setVisibility(GONE); }

	@Override protected void onLayout(boolean changed,int left,int top,int right,int bottom) {
		super.onLayout(changed,left,top,right,bottom);
		// Scrolling to the anchor's new top minus the saved offset keeps that line still when
		// lines above it grow. A line that has been removed has no parent and is skipped.
		if (follow&&!dragging) bottom(); else if (anchor!=null&&anchor.getParent()!=null) scrollTo(0,anchor.getTop()-offset);
		anchor=null; latest.setVisibility(follow||!canScrollVertically(1)?GONE:VISIBLE);
	}

	@Override public boolean dispatchTouchEvent(MotionEvent event) {
		int action=event.getActionMasked();
		if (action==MotionEvent.ACTION_DOWN) { downY=event.getY(); dragging=false; anchor=null; }
		if (action==MotionEvent.ACTION_MOVE&&Math.abs(event.getY()-downY)>ViewConfiguration.get(getContext()).getScaledTouchSlop()) { dragging=true; follow=false; }
		boolean consumed=super.dispatchTouchEvent(event);
		if (action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL) {
			// Following resumes only if the drag left nothing more to scroll down.
			if (dragging) follow=!canScrollVertically(1);
			dragging=false; latest.setVisibility(follow?GONE:VISIBLE);
		}
		return consumed;
	}

	@Override protected void onScrollChanged(int left,int top,int oldLeft,int oldTop) {
		super.onScrollChanged(left,top,oldLeft,oldTop);
		// latest is still null if a scroll callback arrives before the constructor has assigned
		// it.
		if (latest==null) return;
		// A downward scroll the user is not dragging, such as a fling that reaches the end, turns
		// following back on.
		if (!dragging&&top>oldTop&&!canScrollVertically(1)) follow=true;
		latest.setVisibility(!follow&&canScrollVertically(1)?VISIBLE:GONE);
	}
}
