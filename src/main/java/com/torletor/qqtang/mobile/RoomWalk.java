/*
 * Predicts the local player's pixel-by-pixel walk inside a room and records it as runs of steps to
 * send to a server. While a direction is held, advance turns elapsed time into whole pixels, moves
 * only through passable points, and appends to or extends runs in pending. take and takePrefix
 * drain those runs. reconcile jumps to a server position and replays the in-flight and
 * still-pending runs on top of it. open must come first, since passable reads bounds and blocked.
 */
package com.torletor.qqtang.mobile;

import java.util.ArrayList;
import java.util.Collections;

final class RoomWalk {
  static final class Run { final int dir; int pixels; Run(int dir, int pixels) { this.dir = dir; this.pixels = pixels; } }
  /**
   * Direction indexes 0..3 step right, up, left and down, with y growing downward.
   */
  private static final int[] DX = {1,0,-1,0}, DY = {0,-1,0,1};
  final ArrayList<Run> pending = new ArrayList<>();
  boolean active, held;
  int x, y, direction = 3;
  private double speed, remainder;
  private int[] bounds;
  private int[][] blocked;
  private long lastTime;
  private int queued, batchLimit = 260;

  /**
   * Clamped to 260..624 pixels. reset restores 260.
   */
  void setBatchLimit(int pixels) { batchLimit = Math.max(260, Math.min(624, pixels)); }

  void reset() { active = held = false; pending.clear(); queued = 0; remainder = 0; batchLimit = 260; }

  void open(int x, int y, int direction, double speed, int[] bounds, int[][] blocked, long now) {
    reset(); this.x=x; this.y=y; this.direction=direction; this.speed=speed; this.bounds=bounds;
    this.blocked=blocked; lastTime=now; active=true;
  }

  boolean walking() {
    return active && held && passable(x + DX[direction], y + DY[direction]);
  }

  boolean passable(int px, int py) {
    // bounds and each blocked rectangle are inclusive left, top, right, bottom.
    if (px < bounds[0] || py < bounds[1] || px > bounds[2] || py > bounds[3]) return false;
    for (int[] r : blocked) if (px >= r[0] && px <= r[2] && py >= r[1] && py <= r[3]) return false;
    return true;
  }

  private int move(int dir, int amount) {
    int moved=0;
    while (moved < amount && passable(x+DX[dir], y+DY[dir])) { x += DX[dir]; y += DY[dir]; moved++; }
    return moved;
  }

  void input(int dir, boolean down, long now) {
    advance(now);
    // Leftover fractional pixels carry over only while the same direction stays held. A release, a
    // fresh press or a turn discards them.
    if (!held || !down || direction != dir) remainder = 0;
    direction = dir; held = down;
  }

  void advance(long now) {
    if (!active) return;
    long elapsed = Math.max(0, now - lastTime); lastTime = now;
    if (!held || elapsed == 0) return;
    // At most 1000 ms counts per call, and fractions carry forward. At 0.12 px/ms, 55 ms gives 6
    // px with 0.6 left over.
    double exact = speed * Math.min(1000, elapsed) + remainder;
    int whole = (int)exact; remainder = exact - whole;
    boolean coalesce = !pending.isEmpty() && pending.get(pending.size()-1).dir == direction;
    int allowed = batchLimit-queued;
    // No new run starts once 32 are queued, and queued never exceeds batchLimit. Time consumed
    // under either limit is lost rather than deferred.
    if (!coalesce && pending.size() >= 32) return;
    int moved = move(direction, Math.min(whole, allowed));
    if (moved == 0) return;
    if (coalesce) pending.get(pending.size()-1).pixels += moved; else pending.add(new Run(direction, moved));
    queued += moved;
  }

  ArrayList<Run> take(long now) { advance(now); return takePrefix(queued); }
  int queuedAt(long now) { advance(now); return queued; }

  ArrayList<Run> takePrefix(int amount) {
    ArrayList<Run> sent=new ArrayList<>();
    int remaining=Math.min(queued,amount);
    while (remaining>0) {
      // Splits the front run when amount ends inside it. For example, runs [right 10, up 5] with
      // amount 12 send [right 10, up 2] and keep [up 3].
      Run run=pending.get(0); int part=Math.min(remaining,run.pixels);
      sent.add(new Run(run.dir,part)); run.pixels-=part; remaining-=part; queued-=part;
      if (run.pixels==0) pending.remove(0);
    }
    return sent;
  }

  int reconcile(int serverX, int serverY, long now) { return reconcile(serverX, serverY, now, Collections.emptyList()); }

  int reconcile(int serverX, int serverY, long now, Iterable<ArrayList<Run>> inFlight) {
    advance(now);
    int oldX=x, oldY=y;
    x=serverX; y=serverY;
    for (ArrayList<Run> segment : inFlight)
      for (Run run : segment) move(run.dir, run.pixels);
    for (Run run : pending) move(run.dir, run.pixels);
    // Returns the Manhattan distance the prediction moved. Replayed runs can cover less than
    // recorded if the way is now blocked.
    return Math.abs(oldX-x)+Math.abs(oldY-y);
  }

  /**
   * Starts from px/py, not from x/y, and returns only one coordinate. When not active, every step
   * counts as passable.
   */
  int project(int px, int py, int dir, int pixels, boolean horizontal) {
    int moved=0;
    while (moved<pixels) {
      int nx=px+DX[dir], ny=py+DY[dir];
      if (!active || passable(nx,ny)) { px=nx; py=ny; moved++; } else break;
    }
    return horizontal ? px : py;
  }
}
