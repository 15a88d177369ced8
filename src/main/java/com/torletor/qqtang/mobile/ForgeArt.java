/*
 * Reads forge.json once into a table of tracks indexed by level, variant and direction; each track
 * is a list of timed layers. draw picks a track and wraps the elapsed time into its duration. For
 * each active layer at the requested depth, it sets tint, alpha and blend mode on one shared
 * Paint, transforms the canvas and lets GameArt.drawMagic draw the frame. keys collects every
 * texture name a level and variant can use.
 */
package com.torletor.qqtang.mobile;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Draws forge effect tracks loaded from game-art/forge.json, layer by layer. */
final class ForgeArt {
	private static final int[] RGB_SHIFTS={0,8,16};
	private final Track[][][] tracks;
	private final Paint ink=new Paint();
	private final PorterDuffXfermode add=new PorterDuffXfermode(PorterDuff.Mode.ADD);
	private final LruCache<Integer,LightingColorFilter> filters=new LruCache<>(128);

	ForgeArt(AssetManager assets,int maxLevel,int variants) throws IOException,JSONException {
		JSONObject source;
		try (InputStream input=assets.open("game-art/forge.json");ByteArrayOutputStream bytes=new ByteArrayOutputStream()) {
			// The whole asset is buffered before parsing because JSONObject needs the full text.
			for (byte[] buffer=new byte[4096];;) { int length=input.read(buffer); if (length==-1) break; bytes.write(buffer,0,length); }
			source=new JSONObject(new String(bytes.toByteArray(),StandardCharsets.UTF_8));
		}
		// Row 0 is left empty, since levels start at 1. Each variant has four directions.
		tracks=new Track[maxLevel+1][variants][4];
		for (int level=1;level<=maxLevel;level++) for (int variant=0;variant<variants;variant++) {
			// All four directions share the Track from the "level:variant" key. A ":left" key
			// replaces direction 2 and ":right" replaces direction 0. A missing base key makes
			// getJSONArray throw, so construction fails.
			String base=level+":"+variant; Track[] directions=tracks[level][variant]; Arrays.fill(directions,new Track(source.getJSONArray(base)));
			if (source.has(base+":left")) directions[2]=new Track(source.getJSONArray(base+":left"));
			if (source.has(base+":right")) directions[0]=new Track(source.getJSONArray(base+":right"));
		}
		ink.setFilterBitmap(false);
	}

	/**
	 * Level 0 is rejected, matching the empty row.
	 */
	boolean supports(int level,int variant) { return level>0&&level<tracks.length&&variant>=0&&variant<tracks[level].length; }

	void keys(Set<String> output,int level,int variant) {
		if (!supports(level,variant)) return;
		for (Track track:tracks[level][variant]) for (Layer layer:track.layers) output.add(layer.texture);
	}

	void draw(GameArt art,Canvas canvas,float centreX,float centreY,float scale,int level,int variant,int direction,long elapsed,int depth) {
		if (!supports(level,variant)) return;
		// floorMod keeps the time non-negative and loops the track: with a duration of 600, an
		// elapsed 1450 becomes 250.
		Track track=tracks[level][variant][direction]; int time=(int)Math.floorMod(elapsed,(long)track.duration);
		for (Layer layer:track.layers) {
			// A layer is shown from start up to, but not including, end.
			if (layer.depth!=depth||time<layer.start||time>=layer.end) continue;
			int colour=layer.color(time); LightingColorFilter colourFilter=null;
			// White leaves the texture untinted. Other colours use a multiplying
			// LightingColorFilter, cached by colour, up to 128 entries.
			if (colour!=0xffffff) { colourFilter=filters.get(colour); if (colourFilter==null) { colourFilter=new LightingColorFilter(0xff000000|colour,0); filters.put(colour,colourFilter); } }
			// Every field of the shared Paint is set here, so nothing from the previous layer
			// carries over.
			ink.setColorFilter(colourFilter); ink.setAlpha(layer.alpha); ink.setXfermode(layer.additive?add:null);
			// The offset is scaled with the actor, the rotation turns about the layer's own
			// origin, and then the layer's size is applied.
			int saved=canvas.save(); canvas.translate(centreX+layer.x*scale,centreY+layer.y*scale); canvas.rotate(layer.angle); canvas.scale(layer.sx*scale,layer.sy*scale);
			// The frame is the time since the layer started divided by delay, as integers: start
			// 100, delay 50 and time 260 give frame 3.
			art.drawMagic(canvas,layer.texture,(time-layer.start)/layer.delay,ink); canvas.restoreToCount(saved);
		}
	}

	private static final class Track {
		final Layer[] layers; final int duration;
		/**
		 * A track lasts until its latest layer ends.
		 */
		Track(JSONArray source) throws JSONException { layers=new Layer[source.length()]; int end=0; for (int i=0;i<layers.length;i++) { layers[i]=new Layer(source.getJSONObject(i)); end=Math.max(end,layers[i].end); } duration=end; }
	}

	private static final class Layer {
		final String texture; final int start,end,delay,depth,alpha,fromRgb,toRgb; final boolean additive; final float x,y,sx,sy,angle;
		/**
		 * blend 1 means additive drawing; any other value draws normally.
		 */
		Layer(JSONObject source) throws JSONException { texture="magic"+source.getInt("sprite"); start=source.getInt("start"); end=source.getInt("end"); delay=source.getInt("delay"); depth=source.getInt("depth"); additive=source.getInt("blend")==1; alpha=source.getInt("alpha"); fromRgb=source.getInt("rgb"); toRgb=source.getInt("end_rgb"); x=(float)source.getDouble("x"); y=(float)source.getDouble("y"); sx=(float)source.getDouble("sx"); sy=(float)source.getDouble("sy"); angle=(float)source.getDouble("angle"); }
		int color(int time) {
			if (fromRgb==toRgb) return fromRgb;
			// draw only asks for times in [start, end), so percent stays in [0, 1).
			float percent=time-start; percent/=end-start; int colour=0;
			// Each 8-bit channel is blended and rounded on its own: going from 0 to 255 halfway
			// gives round(127.5) = 128.
			for (int shift:RGB_SHIFTS) { int old=fromRgb>>shift&0xff; colour|=Math.round(old+((toRgb>>shift&0xff)-old)*percent)<<shift; }
			return colour;
		}
	}
}
