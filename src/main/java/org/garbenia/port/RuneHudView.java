/*
 * Draws a game HUD of eight widgets (five stat bars, a message box, an FPS line and a score line)
 * over the game. It also provides an editor for moving and resizing those widgets with touch or a
 * gamepad. Live values arrive through update() and notify() and are painted by the inner HudCanvas
 * in layout units, where one unit is unit() pixels. begin() puts a copy of the saved RuneHudLayout
 * into layout. pick() and drag() then change that copy from touch, keys and stick motion, and they
 * share selected, grabbing, resizing and the start anchors. finish() either writes the copy to
 * prefs or drops it, and then notifies the Host.
 */
package org.garbenia.port;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

/** HUD overlay drawn on a canvas, with an editor for moving and resizing its widgets. */
final class RuneHudView extends FrameLayout {
  /**
   * closeHudEditor is called once per finish(), after edit state is cleared and the editor is
   * hidden.
   */
  interface Host { void closeHudEditor(); }
  static final int IVORY = 0xffeee8db;
  static final int GOLD = 0xffc8a56b;
  /**
   * Meter fill colours, indexed by bar widget index 0 to 4.
   */
  static final int[] COLORS = {0xffbd2429, 0xffc29a57, 0xff329ed6, 0xffe88e25, 0xff60c6c5};
  final SharedPreferences prefs;
  final Host host;
  final HudCanvas canvas;
  final FrameLayout editor, toolbar, inspector;
  final Button showPanels;
  final TextView selectedLabel, sizeLabel;
  final Button orientation;
  final SeekBar sizeSlider;
  /**
   * updating is true while refresh() sets the slider, so the slider listener ignores that change.
   * When modern is false, only widget 6 can show outside edit mode.
   */
  boolean updating, modern = true;
  /**
   * saved is the persisted layout and layout is the one drawn and edited. Outside edit mode they
   * are the same object. begin() swaps in a copy, so edits reach saved only through finish(true).
   */
  RuneHudLayout saved, layout;
  /**
   * stats[0] is a bitmask of which of the five bars are present. Bar i reads its current value
   * from index 2i+1 and its maximum from index 2i+2.
   */
  final float[] stats = new float[12];
  /**
   * messages holds combat field 0 and score holds field 1. A non-empty toast replaces messages in
   * the message box until toastUntil.
   */
  String messages = "", score = "", fpsText = "", toast = "";
  long toastUntil;
  boolean showFps = true;
  Bitmap previewBackground;
  boolean previewBackdrop;
  boolean editing;
  int selected = 0;
  /**
   * Set by gamepad input and cleared by touch, it decides whether the crosshair is drawn.
   */
  boolean controllerCursor;
  /**
   * The cursor is in layout units. axisX and axisY hold stick deflection after the dead zone, in
   * the range -1 to 1.
   */
  float cursorX = 400, cursorY = 300, axisX, axisY;
  /**
   * pick() records these anchors and drag() measures from them rather than adding steps, so
   * repeated moves do not build up rounding drift.
   */
  boolean grabbing, resizing; float startX, startY, startLeft, startTop, startSize;
  long lastCursorTime;
  /**
   * Moves the cursor at 650 units per second times the deflection. dt is capped at 0.05 s, so a
   * stalled frame moves at most 32.5 units. For example, full right deflection over 16 ms moves
   * 10.4 units. The task reposts only while the stick is off-centre and stops once editing ends.
   */
  final Runnable cursorTick = new Runnable() { @Override public void run() { if (!editing) return; long now = SystemClock.uptimeMillis(); float dt = Math.min(0.05f, (now - lastCursorTime) / 1000f); lastCursorTime = now; cursorX = RuneHudLayout.clamp(cursorX + axisX * 650f * dt, 0, vw()); cursorY = RuneHudLayout.clamp(cursorY + axisY * 650f * dt, 0, vh()); drag(cursorX, cursorY); canvas.invalidate(); if (axisX != 0 || axisY != 0) canvas.postOnAnimation(this); } };

  RuneHudView(Context context, SharedPreferences prefs, Host host) {
    // layout starts as the same object as saved, because outside edit mode nothing is edited.
    super(context); this.prefs = prefs; this.host = host; saved = RuneHudLayout.load(prefs); layout = saved;
    setClipChildren(false); setFocusableInTouchMode(true); setDefaultFocusHighlightEnabled(false);
    // The canvas is added first and fills the view, so the editor panels draw above the widgets.
    canvas = new HudCanvas(context); addView(canvas, new LayoutParams(-1, -1));
    // The editor is given a fixed 1536×1024 design size. The layout listener below scales it to
    // the view, and all child coordinates are in that space.
    editor = new FrameLayout(context); editor.setClipChildren(false); addView(editor, new LayoutParams(1536, 1024));
    toolbar = panel(editor, 0, 0, 1536, 58);
    text(toolbar, "Edit HUD", 28, 4, 240, 50, 28);
    text(toolbar, "Drag to move · corner to resize", 250, 4, 530, 50, 20);
    button(toolbar, "Cancel", 1110, 4, 180, 50, () -> finish(false));
    button(toolbar, "Save layout", 1300, 4, 210, 50, () -> finish(true));
    button(toolbar, "Hide panels", 850, 4, 230, 50, () -> panels(false));
    // This button is visible only while panels(false) has hidden the toolbar and inspector.
    showPanels = button(editor, "Show editor", 1300, 950, 210, 52, () -> panels(true));
    showPanels.setVisibility(GONE);
    inspector = panel(editor, 1010, 548, 500, 454);
    selectedLabel = text(inspector, "", 24, 15, 450, 40, 27);
    // Adding 8 before subtracting keeps the value non-negative, so stepping back from 0 goes to 7.
    button(inspector, "‹ Element", 24, 66, 216, 52, () -> select((selected + RuneHudLayout.COUNT - 1) % RuneHudLayout.COUNT));
    button(inspector, "Element ›", 254, 66, 222, 52, () -> select((selected + 1) % RuneHudLayout.COUNT));
    // Only bars 0 to 4 have an orientation. refresh() also disables this button for the other
    // widgets.
    orientation = button(inspector, "", 24, 132, 452, 52, () -> { if (selected < 5) { layout.items[selected].horizontal = !layout.items[selected].horizontal; refresh(); } });
    sizeLabel = text(inspector, "", 24, 198, 240, 40, 22);
    button(inspector, "−", 320, 192, 72, 52, () -> size(layout.items[selected].size - .05f));
    button(inspector, "+", 404, 192, 72, 52, () -> size(layout.items[selected].size + .05f));
    // Progress 0 to 150 maps to size 0.5 to 2.0 through (progress+50)/100, so progress 50 gives
    // 1.0. Only user changes made outside refresh() call size().
    sizeSlider = new SeekBar(context); sizeSlider.setMax(150); sizeSlider.setProgressTintList(ColorStateList.valueOf(GOLD)); sizeSlider.setThumbTintList(ColorStateList.valueOf(GOLD)); place(inspector, sizeSlider, 24, 246, 452, 46); sizeSlider.setContentDescription("Selected HUD size"); sizeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){ @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean user){ if (user && !updating) size((progress+50)/100f); } @Override public void onStartTrackingTouch(SeekBar seekBar){} @Override public void onStopTrackingTouch(SeekBar seekBar){} });
    button(inspector, "Reset element", 24, 300, 452, 50, () -> { layout.reset(selected); refresh(); });
    button(inspector, "Vertical preset", 24, 364, 216, 50, () -> { layout.preset(false); refresh(); });
    button(inspector, "Horizontal preset", 254, 364, 222, 50, () -> { layout.preset(true); refresh(); });
    text(inspector, "Stick: cursor · hold L3 / A: drag · B: cancel", 24, 417, 460, 28, 16);
    // The editor stays hidden until begin().
    editor.setVisibility(GONE);
    // Scales the editor about its top-left corner and centres it. For a 1920×1080 view, unit() is
    // min(1.25, 1.0547) = 1.0547, the editor is 1620 px wide, and translationX is 150.
    addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,obot)->{ float s = unit(); editor.setPivotX(0); editor.setPivotY(0); editor.setScaleX(s); editor.setScaleY(s); editor.setTranslationX((getWidth()-1536f*s)/2f); editor.setTranslationY((getHeight()-1024f*s)/2f); });
  }
  /**
   * Positions come from margins in the parent's unscaled design coordinates, and the editor's
   * scale applies to them afterwards.
   */
  private <T extends View> T place(FrameLayout parent, T view, int x, int y, int w, int h){ LayoutParams p = new LayoutParams(w,h); p.leftMargin=x; p.topMargin=y; parent.addView(view, p); return view; }
  private FrameLayout panel(FrameLayout parent, int x,int y,int w,int h){ FrameLayout f=new FrameLayout(getContext()); f.setBackground(new RuneMenuView.Iron(false,true)); return place(parent,f,x,y,w,h); }
  /**
   * Text sizes are given in pixels of the design space, so they scale along with the editor.
   */
  private TextView text(FrameLayout p,String s,int x,int y,int w,int h,int px){ TextView t=new TextView(getContext()); t.setText(s); t.setTextColor(IVORY); t.setTextSize(TypedValue.COMPLEX_UNIT_PX,px); t.setGravity(Gravity.CENTER_VERTICAL); return place(p,t,x,y,w,h); }
  private Button button(FrameLayout p,String s,int x,int y,int w,int h,Runnable r){ Button b=new Button(getContext()); b.setText(s); b.setAllCaps(false); b.setTextColor(IVORY); b.setTextSize(TypedValue.COMPLEX_UNIT_PX,21); b.setPadding(5,0,5,0); b.setMinHeight(0); b.setMinimumHeight(0); b.setBackground(new RuneMenuView.Iron(false,false)); b.setOnClickListener(v->r.run()); return place(p,b,x,y,w,h); }

  /**
   * Pixels per layout unit, chosen so 1536×1024 fits inside the view. The 0.1 floor keeps the
   * value non-zero before layout, while the view size is still 0.
   */
  float unit(){ return Math.max(.1f,Math.min(getWidth()/1536f,getHeight()/1024f)); }
  /**
   * The view size in layout units. One dimension is exactly 1536 or 1024, and the other is at
   * least that.
   */
  float vh(){ return getHeight()/unit(); } float vw(){ return getWidth()/unit(); }
  /**
   * The cursor starts at (400, 300), or at the view centre if the view is smaller. The backdrop
   * bitmap is drawn only when preview is true.
   */
  void begin(boolean preview, Bitmap background){ previewBackdrop=preview; previewBackground=background; layout=saved.copy(); editing=true; controllerCursor=false; cursorX=Math.min(400,vw()/2); cursorY=Math.min(300,vh()/2); axisX=axisY=0; grabbing=false; editor.setVisibility(VISIBLE); panels(true); setVisibility(VISIBLE); select(0); requestFocus(); }
  void panels(boolean shown){ toolbar.setVisibility(shown?VISIBLE:GONE); inspector.setVisibility(shown?VISIBLE:GONE); showPanels.setVisibility(shown?GONE:VISIBLE); }
  /**
   * Saving copies layout into saved and persists it, and both paths then point layout at saved. On
   * Cancel this throws the edited copy away.
   */
  void finish(boolean save){ if(save){ saved=layout.copy(); saved.save(prefs); } layout=saved; editing=false; previewBackdrop=false; previewBackground=null; axisX=axisY=0; grabbing=false; canvas.removeCallbacks(cursorTick); editor.setVisibility(GONE); host.closeHudEditor(); canvas.invalidate(); }
  void select(int n){ selected=n; refresh(); }
  /**
   * Element size is always kept between 0.5 and 2.0.
   */
  void size(float s){ layout.items[selected].size=RuneHudLayout.clamp(s,.5f,2f); refresh(); }
  /**
   * setProgress uses the same size-minus-50 mapping as the slider listener. The updating flag
   * stops that listener from calling size() again.
   */
  void refresh(){ updating=true; selectedLabel.setText(RuneHudLayout.NAMES[selected]); orientation.setEnabled(selected<5); orientation.setText(selected<5?(layout.items[selected].horizontal?"Orientation: Horizontal":"Orientation: Vertical"):"Independent size & position"); sizeLabel.setText("Size  "+Math.round(layout.items[selected].size*100)+"%"); sizeSlider.setProgress(Math.round(layout.items[selected].size*100)-50); updating=false; canvas.invalidate(); }

  /**
   * The combat string is split on U+001F, and limit -1 keeps empty trailing fields. The method
   * returns early when nothing changed and no toast is pending. An expired toast is cleared only
   * past that check. The content description names each present bar, so stats[0]=5 reads bars 0
   * and 2.
   */
  void update(float[] live, String combat, String fps, boolean showFps){ String[] combats=combat.split("\u001f",-1); String newScore=combats.length>1?combats[1]:"", newMessages=combats[0]; boolean combatChanged=!score.equals(newScore)||!messages.equals(newMessages); boolean fpsChanged=!fpsText.equals(fps)||this.showFps!=showFps; boolean changed=false; for(int i=0;i<12;i++){ changed|=stats[i]!=live[i]; stats[i]=live[i]; } messages=newMessages; score=newScore; fpsText=fps; this.showFps=showFps; if(!changed && !combatChanged && !fpsChanged && toast.isEmpty()) return; if(SystemClock.uptimeMillis()>toastUntil) toast=""; StringBuilder spoken=new StringBuilder(); for(int i=0;i<5;i++) if((((int)stats[0])&(1<<i))!=0) spoken.append(RuneHudLayout.NAMES[i]).append(": ").append(Math.round(Math.max(0,stats[i*2+1]))).append(" / ").append(Math.round(stats[i*2+2])).append(". "); canvas.setContentDescription(spoken+messages+(showFps?". "+fpsText:"")); canvas.invalidate(); }
  /**
   * The toast shows for 3500 ms and is cleared by the first update() after it expires.
   */
  void notify(String message){ toast=message; toastUntil=SystemClock.uptimeMillis()+3500; canvas.invalidate(); }
  /**
   * In edit mode all eight widgets show. Otherwise a widget shows when modern is set (or it is
   * widget 6) and its own rule holds: the bar's bit, a message or toast, the FPS flag, or a
   * non-empty score.
   */
  boolean visible(int i){ return editing || (modern || i==6) && (i<5?((1<<i)&(int)stats[0])!=0:i==5?(!messages.isEmpty()||!toast.isEmpty()):i==6?showFps:!score.isEmpty()); }
  /**
   * Bounds are in layout units: the top-left comes from the layout, and the base width and height
   * are multiplied by the widget's scale.
   */
  RectF bounds(int i){ float s=layout.scale(i,vw(),vh()); float x=layout.left(i,vw(),vh()),y=layout.top(i,vw(),vh()); return new RectF(x,y,x+layout.width(i)*s,y+layout.height(i)*s); }

  /**
   * The resize handle is a 26-unit square around the selected widget's bottom-right corner. It is
   * tested before the hit test, so it works even where widgets overlap. The hit test runs from 7
   * down to 0, so the widget drawn last, and therefore on top, wins. Empty space returns false
   * without starting a grab.
   */
  boolean pick(float x,float y){ RectF b=bounds(selected); if(Math.abs(x-b.right)<26&&Math.abs(y-b.bottom)<26){resizing=true;} else { resizing=false; boolean hit=false; for(int i=7;i>=0;i--) if(bounds(i).contains(x,y)){ select(i); hit=true; break; } if(!hit) return false; } b=bounds(selected); startX=x; startY=y; startLeft=b.left; startTop=b.top; startSize=layout.items[selected].size; grabbing=true; return true; }
  /**
   * Resizing projects the drag onto the base diagonal. For w=300, h=100 and dx=150, the size grows
   * by 45000/100000 = 0.45. move() then reapplies the start top-left so that corner stays fixed.
   */
  void drag(float x,float y){ if(!grabbing)return; if(resizing){ float dx=x-startX,dy=y-startY; float w=layout.width(selected),h=layout.height(selected); size(startSize+(dx*w+dy*h)/(w*w+h*h)); layout.move(selected,startLeft,startTop,vw(),vh()); } else { layout.move(selected,startLeft+x-startX,startTop+y-startY,vw(),vh()); canvas.invalidate(); } }
  /**
   * When not editing it returns false, so touches reach the views beneath. Any touch hides the
   * controller crosshair.
   */
  @Override public boolean dispatchTouchEvent(MotionEvent e){ if(!editing)return false; controllerCursor=false; return super.dispatchTouchEvent(e); }
  /**
   * B, Back and Escape cancel and Start saves, each only on the first down event. L1 adds 7 modulo
   * 8, which steps back one. A or L3 first tries editor buttons under the cursor and otherwise
   * picks a widget, and releasing ends the grab. The D-pad steps 10 units and drags while
   * grabbing. Every key returns true.
   */
  boolean key(KeyEvent e){ int k=e.getKeyCode(); boolean down=e.getAction()==KeyEvent.ACTION_DOWN; if(k==KeyEvent.KEYCODE_BUTTON_B||k==KeyEvent.KEYCODE_BACK||k==KeyEvent.KEYCODE_ESCAPE){ if(down&&e.getRepeatCount()==0) finish(false); return true; } if(k==KeyEvent.KEYCODE_BUTTON_START){ if(down&&e.getRepeatCount()==0) finish(true); return true; } if(k==KeyEvent.KEYCODE_BUTTON_L1||k==KeyEvent.KEYCODE_BUTTON_R1){ if(down)select((selected+(k==KeyEvent.KEYCODE_BUTTON_L1?7:1))%RuneHudLayout.COUNT); return true; } if(k==KeyEvent.KEYCODE_BUTTON_THUMBL||k==KeyEvent.KEYCODE_BUTTON_A){ controllerCursor=true; if(down&&e.getRepeatCount()==0){ if(!clickEditor(cursorX,cursorY)) pick(cursorX,cursorY); } else if(!down){ grabbing=false; refresh(); } return true; } if(k>=KeyEvent.KEYCODE_DPAD_UP&&k<=KeyEvent.KEYCODE_DPAD_RIGHT){ controllerCursor=true; if(down){ cursorX=cursorX+(k==KeyEvent.KEYCODE_DPAD_LEFT?-10:k==KeyEvent.KEYCODE_DPAD_RIGHT?10:0); cursorY=cursorY+(k==KeyEvent.KEYCODE_DPAD_UP?-10:k==KeyEvent.KEYCODE_DPAD_DOWN?10:0); cursorX=RuneHudLayout.clamp(cursorX,0,vw()); cursorY=RuneHudLayout.clamp(cursorY,0,vh()); drag(cursorX,cursorY); canvas.invalidate(); } return true; } return true; }
  /**
   * Converts the cursor from layout units to pixels, then into editor design coordinates by
   * removing the translation and dividing by the editor's scale, which equals unit().
   */
  private boolean clickEditor(float px,float py){ return clickAt(editor,(px*unit()-editor.getTranslationX())/unit(),(py*unit()-editor.getTranslationY())/unit()); }
  /**
   * Walks children from last to first, so the topmost is hit first. Each child's bounds are
   * compared in its parent's coordinates, and the point is offset before recursing. A disabled
   * button still consumes the click. A press on the slider sets the size from the x fraction, so
   * its midpoint gives 1.25.
   */
  private boolean clickAt(ViewGroup group,float x,float y){ if(group.getVisibility()!=VISIBLE)return false; for(int j=group.getChildCount()-1;j>=0;j--){ View child=group.getChildAt(j); if(child.getVisibility()!=VISIBLE||x<child.getLeft()||y<child.getTop()||x>child.getRight()||y>child.getBottom())continue; if(child instanceof ViewGroup&&clickAt((ViewGroup)child,x-child.getLeft(),y-child.getTop()))return true; if(child instanceof Button){ if(child.isEnabled()) child.performClick(); return true; } if(child instanceof SeekBar){ size(.5f+(x-child.getLeft())*1.5f/child.getWidth()); return true; } } return false; }
  /**
   * Restarts the cursor loop and resets lastCursorTime, so the first step uses a near-zero dt.
   */
  boolean motion(MotionEvent e){ controllerCursor=true; axisX=dead(e.getAxisValue(MotionEvent.AXIS_X)); axisY=dead(e.getAxisValue(MotionEvent.AXIS_Y)); lastCursorTime=SystemClock.uptimeMillis(); canvas.removeCallbacks(cursorTick); canvas.postOnAnimation(cursorTick); return true; }
  /**
   * Each axis has its own dead zone of 0.18, and the rest is rescaled so output runs from 0 to 1.
   * For example, 0.59 gives 0.5.
   */
  float dead(float v){return Math.abs(v)<.18f?0:Math.signum(v)*(Math.abs(v)-.18f)/.82f;}
  /**
   * Stops stick motion and any grab but stays in edit mode.
   */
  void suspend(){ axisX=axisY=0; grabbing=false; canvas.removeCallbacks(cursorTick); }
  /**
   * The crosshair is drawn after the children, so it sits above the editor panels. Its layout
   * coordinates are turned into pixels by multiplying by unit().
   */
  @Override protected void dispatchDraw(Canvas canvas){ super.dispatchDraw(canvas); if(editing&&controllerCursor){ float s=unit(); Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); p.setColor(0xfff5dab0); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2*s); canvas.drawCircle(cursorX*s,cursorY*s,9*s,p); canvas.drawLine((cursorX-15)*s,cursorY*s,(cursorX+15)*s,cursorY*s,p); canvas.drawLine(cursorX*s,(cursorY-15)*s,cursorX*s,(cursorY+15)*s,p); } }

  /** Draws the HUD widgets in layout units on a hardware layer. */
  final class HudCanvas extends View { final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); final Path path=new Path(); int pointer=-1; HudCanvas(Context c){super(c); setLayerType(LAYER_TYPE_HARDWARE,null);} @Override protected void onDraw(Canvas c){ super.onDraw(c); c.save(); float s=unit(); c.scale(s,s); if(editing&&previewBackdrop){ c.drawColor(0xff0b1013); if(previewBackground!=null){ p.setColor(0xffffffff); p.setStyle(Paint.Style.FILL); c.drawBitmap(previewBackground,null,new RectF(0,0,vw(),vh()),p); } } if(editing) c.drawColor(0x55000000); for(int i=0;i<RuneHudLayout.COUNT;i++) if(visible(i)) drawWidget(c,i); if(editing){ RectF b=bounds(selected); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2); p.setColor(0xffffd684); c.drawRect(b,p); p.setStyle(Paint.Style.FILL); p.setColor(GOLD); c.drawRect(b.right-10,b.bottom-10,b.right+10,b.bottom+10,p); } c.restore(); }
    /**
     * The helpers share the single Paint p, so each sets its own style and colour first. line()
     * resets the style to FILL for later fills.
     */
    void fill(Canvas c,float x,float y,float w,float h,int col){p.setStyle(Paint.Style.FILL);p.setColor(col);c.drawRect(x,y,x+w,y+h,p);} void line(Canvas c,float x1,float y1,float x2,float y2,int col,float w){p.setColor(col);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(w);c.drawLine(x1,y1,x2,y2,p);p.setStyle(Paint.Style.FILL);} void label(Canvas c,String t,float x,float y,float size,int col,boolean center){p.setStyle(Paint.Style.FILL);p.setColor(col);p.setTextSize(size);p.setTypeface(RuneMenuView.BODY_FONT);p.setTextAlign(center?Paint.Align.CENTER:Paint.Align.LEFT);c.drawText(t,x,y,p);} 
    /**
     * Draws a dark fill, a top highlight band up to 25 units tall and a gold border. The corner
     * ornament is drawn four times, mirrored by translating and scaling by -1: index 0 top-left, 1
     * top-right, 2 bottom-left, 3 bottom-right.
     */
    void frame(Canvas c,float w,float h){ fill(c,0,0,w,h,0xe80d1112); fill(c,2,2,w-4,Math.min(h/3f,25),0x332e3435); p.setColor(GOLD); p.setStrokeWidth(1.2f); p.setStyle(Paint.Style.STROKE); c.drawRect(1,1,w-1,h-1,p); for(int i=0;i<4;i++){c.save(); c.translate(i%2==0?0:w,i<2?0:h); c.scale(i%2==0?1:-1,i<2?1:-1); path.reset(); path.moveTo(2,17); path.lineTo(17,2); path.lineTo(23,2); path.lineTo(5,20); path.lineTo(5,11); path.lineTo(13,11); path.lineTo(13,4); c.drawPath(path,p); c.restore();} p.setStyle(Paint.Style.FILL); }
    /**
     * The glyph is designed in a roughly 40-unit box and scaled by r/40. A diamond outline is
     * drawn first, then the shape chosen by kind, which is the bar index.
     */
    void icon(Canvas c,int kind,float cx,float cy,float r){ c.save(); c.translate(cx,cy); float s=r/40f; c.scale(s,s); p.setColor(GOLD); p.setStrokeWidth(1.3f); p.setStyle(Paint.Style.STROKE); path.reset(); path.moveTo(0,-21); path.lineTo(21,0); path.lineTo(0,21); path.lineTo(-21,0); path.close(); c.drawPath(path,p); p.setColor(kind==2?0xff85d5f8:kind==3?0xffffbe56:0xffdecb9e); p.setStrokeWidth(2); path.reset(); if(kind==0){ p.setStyle(Paint.Style.FILL); c.drawOval(-10,-12,10,8,p); c.drawRect(-6,4,6,13,p); p.setColor(0xff101314); c.drawCircle(-4,-2,3,p); c.drawCircle(4,-2,3,p); path.moveTo(0,2); path.lineTo(-2,6); path.lineTo(2,6); path.close(); c.drawPath(path,p); for(int i=-4;i<=4;i+=4) line(c,i,8,i,13,0xff34291e,1); } else if(kind==1){ path.moveTo(-11,-10); path.lineTo(0,-14); path.lineTo(11,-10); path.lineTo(9,5); path.lineTo(0,14); path.lineTo(-9,5); path.close(); c.drawPath(path,p); c.drawLine(0,-13,0,13,p);} else if(kind==2){ path.moveTo(-4,15); path.lineTo(-4,-15); path.lineTo(8,-7); path.lineTo(-4,0); path.lineTo(8,6); path.lineTo(-4,14); c.drawPath(path,p);} else if(kind==3){ path.moveTo(0,15); path.cubicTo(-18,8,-6,-1,-7,-9); path.lineTo(-1,-4); path.lineTo(3,-16); path.cubicTo(4,-4,17,4,5,14); path.close(); p.setStyle(Paint.Style.FILL); c.drawPath(path,p); p.setColor(0xffffe1a4); c.drawOval(-3,2,4,13,p);} else { c.drawCircle(0,2,8,p); c.drawCircle(8,-10,3,p); c.drawCircle(-6,-13,2,p);} p.setStyle(Paint.Style.FILL); c.restore(); }
    /**
     * A clip reveals a fraction pct of the gradient bar. Vertical bars fill from the bottom and
     * horizontal bars from the left. For a horizontal bar with w=100 and pct 0.25, the clip ends
     * at x+2+24.
     */
    void meter(Canvas c,float x,float y,float w,float h,float pct,int col,boolean vertical){ p.setStyle(Paint.Style.FILL); p.setColor(0xff080c0d); c.drawRoundRect(x,y,x+w,y+h,Math.min(w,h)/2,Math.min(w,h)/2,p); pct=RuneHudLayout.clamp(pct,0,1); if(pct>0){ int c2=blend(col,1.35f); p.setShader(new LinearGradient(x,y,vertical?x+w:x,vertical?y:y+h,new int[]{col,c2,col},null,Shader.TileMode.CLAMP)); c.save(); c.clipRect(vertical?x+2:x+2,vertical?y+2+(h-4)*(1-pct):y+2,vertical?x+w-2:x+2+(w-4)*pct,y+h-2); c.drawRoundRect(x+2,y+2,x+w-2,y+h-2,4,4,p); c.restore(); p.setShader(null);} p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1); p.setColor(GOLD); c.drawRoundRect(x,y,x+w,y+h,Math.min(w,h)/2,Math.min(w,h)/2,p); p.setStyle(Paint.Style.FILL); }
    /**
     * Scales each channel and caps it at 255. Color.rgb gives an opaque result.
     */
    int blend(int c,float amount){ return Color.rgb(Math.min(255,(int)(Color.red(c)*amount)),Math.min(255,(int)(Color.green(c)*amount)),Math.min(255,(int)(Color.blue(c)*amount))); }
    /**
     * Translates to the widget's bounds and scales, so each widget is drawn in its unscaled width
     * and height. In edit mode, absent bars show sample values so they can still be placed.
     */
    void drawWidget(Canvas c,int i){ RectF r=bounds(i); float s=layout.scale(i,vw(),vh()),w=layout.width(i),h=layout.height(i); c.save(); c.translate(r.left,r.top); c.scale(s,s); if(i<5){ frame(c,w,h); boolean hor=layout.items[i].horizontal; float cur=stats[i*2+1],max=stats[i*2+2]; if(editing&&(((int)stats[0])&(1<<i))==0){ float[] ec={72,41,40,35,70}; float[] em={100,70,100,100,100}; cur=ec[i]; max=em[i]; }
      // Clamping max to at least 1 avoids dividing by zero. Bars 3 and 4 show a percentage and the
      // others show current / max.
      cur=Math.max(0,cur); max=Math.max(1,max); String value=i>=3?Math.round(cur/max*100)+"%":Math.round(cur)+" / "+Math.round(max); if(hor){ icon(c,i,26,25,36); label(c,RuneHudLayout.NAMES[i],57,18,18,IVORY,false); meter(c,57,26,w-145,14,cur/max,COLORS[i],false); label(c,value,w-44,35,16,IVORY,true);} else { float cx=w/2; icon(c,i,cx,29,36); label(c,RuneHudLayout.NAMES[i],cx,62,i==2?13:17,IVORY,true); meter(c,cx-10,76,20,h-114,cur/max,COLORS[i],true); label(c,value,cx,h-15,14,IVORY,true);} }
      else if(i==5){String text=!toast.isEmpty()?toast:messages; if(editing&&text.isEmpty())text="Checkpoint reached"; p.setTextSize(20); p.setTypeface(RuneMenuView.BODY_FONT); ArrayList<String> lines=new ArrayList<>(); for(String raw:text.split("\n")){while(!raw.isEmpty()){int used=Math.max(1,p.breakText(raw,true,w-32,null)); if(used<raw.length()){int sp=raw.lastIndexOf(' ',used); if(sp>0)used=sp;} lines.add(raw.substring(0,used)); raw=raw.substring(used).trim();}} int needH=Math.max(44,18+lines.size()*25); float avail=(vh()-r.top)/s-10; float yscale=Math.min(1,avail/needH); c.scale(1,yscale); frame(c,w,needH); for(int j=0;j<lines.size();j++)label(c,lines.get(j),w/2,30+j*25,20,IVORY,true);}
      else if(i==7){frame(c,w,h);label(c,"Score  "+(score.isEmpty()?"0":score),w/2,22,17,IVORY,true);} else {frame(c,w,h); String fpsLine=fpsText.isEmpty()?"FPS — · Native 100% · 4× MSAA":fpsText; p.setTypeface(RuneMenuView.BODY_FONT); p.setTextSize(17); float fit=Math.min(1,(w-28)/Math.max(1,p.measureText(fpsLine))); label(c,fpsLine,w/2,22,17*fit,IVORY,true);} c.restore(); }

    /**
     * Only the first pointer down is tracked, and coordinates are turned into layout units by
     * dividing by unit(). Lifting any other pointer is ignored.
     */
    @Override public boolean onTouchEvent(MotionEvent e){ if(!editing)return false; switch(e.getActionMasked()){ case MotionEvent.ACTION_DOWN:pointer=e.getPointerId(0); pick(e.getX()/unit(),e.getY()/unit());return true; case MotionEvent.ACTION_MOVE:int i=e.findPointerIndex(pointer); if(i>=0)drag(e.getX(i)/unit(),e.getY(i)/unit());return true; case MotionEvent.ACTION_POINTER_UP:if(e.getPointerId(e.getActionIndex())!=pointer)return true; // tracked pointer lifted: falls through to release
      // Ending the gesture drops the grab and refreshes the inspector to show the final size.
      case MotionEvent.ACTION_UP:case MotionEvent.ACTION_CANCEL:pointer=-1;grabbing=false;refresh();return true; default:return true; } } }
}
