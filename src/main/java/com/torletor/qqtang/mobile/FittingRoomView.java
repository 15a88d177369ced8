/*
 * Builds a vertical panel: a Model stage, a label of forge descriptions and four buttons. Every
 * state change goes through refresh. It takes the displayed items from FittingOutfit: the worn
 * items in original mode, or the worn items with trial overrides otherwise. It also updates the
 * button text and enabled state and flags whether a trail or bubble must be drawn. Model.onDraw
 * then reads these fields. read must load a role first, because with role 0 available rejects
 * every item and no actor is drawn.
 */
package com.torletor.qqtang.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.TreeMap;

import org.json.JSONObject;

/** Trial-outfit preview stage with compare, turn, walk and reset controls. */
final class FittingRoomView extends LinearLayout {
	private final GameArt art;
	private final FittingOutfit outfit=new FittingOutfit();
	private final Button compare,pose,clear; private final Model model;
	/**
	 * direction runs 0 to 3 and is cycled by the turn button. displayed is what refresh last chose
	 * to draw.
	 */
	private final TextView forgeLabel; private JSONObject forge=new JSONObject(); private boolean original,walking,previewBubble,previewTrail; private int direction=3,displayed[]=new int[0];

	FittingRoomView(Context context,GameArt assets,Runnable resetProfile) {
		super(context); art=assets; setOrientation(VERTICAL); setBackground(Aero.glass(context,0xffe6f5f8,0xffc3dde3,0xffa2bec8,6));
		model=new Model(context); addView(model,new LayoutParams(LayoutParams.MATCH_PARENT,0,1));
		forgeLabel=new TextView(context); forgeLabel.setTextSize(12); forgeLabel.setTextColor(0xff172a33); forgeLabel.setGravity(Gravity.CENTER); forgeLabel.setMaxLines(2); forgeLabel.setEllipsize(TextUtils.TruncateAt.END); addView(forgeLabel,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		LinearLayout actions=new LinearLayout(context); actions.setGravity(Gravity.CENTER);
		compare=control(actions,"看原装",()->{original=!original;refresh();});
		// Turning changes no items, so a redraw is enough and refresh is not needed.
		control(actions,"转身",()->{direction=(direction+1)%4;model.invalidate();});
		pose=control(actions,"走动",()->{walking=!walking;refresh();});
		// The callback runs after the local trial is cleared and redrawn.
		clear=control(actions,"重置",()->{outfit.clear();original=false;refresh();resetProfile.run();});
		addView(actions,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT); refresh();
	}

	private Button control(LinearLayout group,String label,Runnable action) {
		Button button=new Button(getContext()); button.setText(label); button.setTextSize(13); button.setAllCaps(false); button.setMinWidth(0); button.setMinimumWidth(0); button.setPadding(0,0,0,0); button.setSingleLine(true); button.setOnClickListener(view->action.run());
		group.addView(button,new LayoutParams(0,Aero.dp(getContext(),42),1));
		return button;
	}

	void read(int actor,JSONObject wornItems,JSONObject ownerForge) {
		forge=ownerForge; TreeMap<String,Integer> worn=new TreeMap<>();
		// Empty slot names and non-positive values are skipped; optInt gives 0 for a non-numeric
		// value, so those are dropped too.
		if (wornItems!=null) for (Iterator<String> slots=wornItems.keys();slots.hasNext();) { String slot=slots.next(); int item=wornItems.optInt(slot); if (!slot.isEmpty()&&item>0) worn.put(slot,item); }
		// With no worn items the role is set to 0, which disables previews.
		outfit.read(wornItems==null?0:actor,worn); refresh();
	}

	boolean available(JSONObject item) {
		return outfit.role()!=0&&item.optBoolean("compatible")&&!item.optString("slot").isEmpty()&&art.canPreviewItem(outfit.role(),item.optInt("item"));
	}
	boolean tried(JSONObject item) { return outfit.tried(item.optString("slot"),item.optInt("item")); }
	boolean changed(JSONObject item) { return outfit.changed(item.optString("slot")); }
	/**
	 * Putting on an item that has a trail starts walking so the trail shows; taking it off leaves
	 * walking as it was. Original mode is left so the change is visible.
	 */
	void tryOn(JSONObject item) { if (!available(item)) return; outfit.toggle(item.optString("slot"),item.optInt("item")); if (outfit.tried(item.optString("slot"),item.optInt("item"))&&art.hasTrail(new int[]{item.optInt("item")})) walking=true; original=false; refresh(); }
	int role() { return outfit.role(); }
	private void refresh() {
		// With nothing on trial there is nothing to compare, so original mode is forced off.
		if (outfit.count()==0) original=false; compare.setEnabled(outfit.count()>0); clear.setEnabled(outfit.count()>0); compare.setText(original?"看试穿":"看原装"); pose.setText(walking?"站立":"走动");
		// The LinkedHashSet drops repeated descriptions and keeps first-seen order.
		displayed=outfit.items(original); LinkedHashSet<String> labels=new LinkedHashSet<>(); for (int item:displayed) { String label=art.forgeDescription(item,forge); if (!label.isEmpty()) labels.add(label); } forgeLabel.setVisibility(labels.isEmpty()?GONE:VISIBLE); forgeLabel.setText(TextUtils.join(" · ",labels));
		previewTrail=art.hasTrail(displayed); previewBubble=false; for (int item:displayed) if (art.isBubbleItem(item)) { previewBubble=true; break; } model.setContentDescription(original||outfit.count()==0?"角色当前装扮":"角色试穿搭配"); model.invalidate();
	}

	private final class Model extends View {
		private final Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG); private final Rect bounds=new Rect(); private Bitmap panel;
		Model(Context context) {
			super(context);
			try (InputStream asset=context.getAssets().open("fitting-stage.webp")) { panel=BitmapFactory.decodeStream(asset); }
			catch (IOException ex) { Log.w("FittingRoom","PC shop display panel unavailable",ex); }
		}
		@Override protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (panel!=null) { bounds.set(0,0,getWidth(),getHeight()); canvas.drawBitmap(panel,null,bounds,paint); }
			if (outfit.role()==0) return;
			// The stage is 100 units wide, or 150 when a bubble or trail needs room, and 116 units
			// tall. A 300×232 view without either gives min(3, 2) = 2. A zero-sized view draws
			// nothing.
			float scale=Math.min(getWidth()/(previewBubble||previewTrail?150f:100f),getHeight()/116f); if (scale<=0) return;
			// The feet sit 34 units below the middle and frames advance every 140 ms. The actor
			// moves 20 units left to make room for the bubble drawn on its right.
			float base=getHeight()/2f+34f*scale; long time=SystemClock.uptimeMillis(); int frame=(int)(time/140); float centre=getWidth()/2f-(previewBubble?20f*scale:0);
			// Trails move opposite to the facing: direction 0 gives x -1, 2 gives x +1, 1 gives y
			// +1 and 3 gives y -1. The two copies are half of the 760 ms cycle apart, and each
			// drifts from 8 to 30 units out; at t = 0.5 that is 19 units.
			if (previewTrail&&walking) { float x=direction==0?-1:direction==2?1:0,y=direction==1?1:direction==3?-1:0; for (int i=0;i<2;i++) { float t=((time+i*380)%760)/760f,offset=(8+22*t)*scale; art.drawTrail(canvas,centre+x*offset,base+offset*y,scale,displayed,direction,t); } }
			if (previewBubble) art.drawBubble(canvas,getWidth()/2f+39f*scale,base,scale,art.bubbleStyle(displayed),frame,forge,displayed);
			// The 140 ms redraw loop runs only while the window has focus and the view is shown;
			// regaining focus starts it again.
			art.drawActor(canvas,centre,base,scale,outfit.role(),displayed,direction,frame,walking,forge); if (hasWindowFocus()&&isShown()) postInvalidateDelayed(140);
		}
		@Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); if (focused) invalidate(); }
	}
}
