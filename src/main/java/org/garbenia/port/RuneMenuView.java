/*
 * Builds the game's pause, title, multiplayer, character, save and settings menus as one fixed
 * 1536x1024 scene of hand-placed views, scaled to fit whatever size the view is laid out at. Each
 * show method sets `screen` and calls base(), which saves the outgoing page's focus and scroll
 * positions, updates the `history` stack and builds a fresh `page`; back() pops that stack and
 * rebuilds the earlier screen through restorePage(). Live state comes from the Host callbacks and
 * RuneSettings, and controls that must follow it register a Runnable in `refreshers`, which
 * refresh() runs. Modal overlays sit on top of the page, hide it from accessibility and trap focus
 * until back() closes them. The nested drawables and views paint the backdrop, logo, iron panels,
 * toggles, law icons and the rotating character previews.
 */
package org.garbenia.port;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.FocusFinder;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Root view of the menu. It fills its parent, and all menu content lives inside `scene` so one
 * scale and translation can fit the fixed layout to any screen.
 */
final class RuneMenuView extends FrameLayout {
  /**
   * Everything the menu needs from its owner. Status queries are polled again on each refresh(),
   * and the action methods are called straight from button handlers.
   */
  interface Host {
    RuneSettings settings();
    RuneHosting hosting();
    RuneDiscovery discovery();
    boolean multiplayer();
    String supportedRefreshRates();
    boolean refreshSupported(int hertz);
    String cameraStatus();
    void editTouch();
    void editHud();
    void testRumble();
    String rumbleStatus();
    String scalingStatus();
    String timingStatus();
    String controllerStatus();
    boolean ready();
    String metadata();
    /**
     * Starts a session of the given kind in the given slot. A false result makes runSession() show
     * a still-loading notice and keep the menu open instead of resuming.
     */
    boolean session(int kind,int slot);
    String multiplayerStatus();
    boolean multiplayerWaiting();
    void rejoinMultiplayer();
    void leaveMultiplayer();
    boolean hasInvitation();
    void chooseInvitation();
    void saveInvitation(int slot);
    void joinDiscovered(String key);
    void respawnMultiplayer();
    boolean dead();
    String characterRoster();
    /**
     * Fills `pixels` with a rendered preview. CharacterCard treats a negative result as no preview
     * for that skin and a result of 1 as new pixels to copy into its bitmap. Any other value
     * leaves the shown bitmap unchanged.
     */
    int characterPreview(int character,int skin,int[]pixels,float yaw);
    void characterPreviewRotation(int character,int skin,float yaw);
    void selectTextureArtwork(int mode);
    String textureInstallStatus();
    void resume();
    boolean practiceArena();
    void exit();
    void changeGameFiles();
  }

  /**
   * Shared sans-serif face for body text and buttons. Headings build a serif face where they are
   * created.
   */
  static final Typeface BODY_FONT=Typeface.create("sans-serif",Typeface.NORMAL);

  /**
   * The five main settings tabs, in the order settingsFrame() lists them. showSettings() also
   * accepts "Support" and "Connection" and turns any other name into "Video".
   */
  static final String[] TABS={"Video","Audio","Controls","Interface","Gameplay"};
  final Host host;
  final RuneSettings settings;
  /**
   * Backdrop for the title and pause screens. It stays null if the asset cannot be opened, and
   * Backdrop then paints only its overlays.
   */
  final Bitmap art;
  final Bitmap settingsArt;
  final Bitmap logoMark;
  final FrameLayout scene;
  /**
   * `page` is the root of the screen being shown and is replaced by every base() call. `modal` is
   * non-null only while an overlay is open, and it is always a child of `page`.
   */
  FrameLayout page,modal;
  TextView status;
  TextView settingHelp;
  private TextView textureInstallLabel;
  /**
   * Screen keys to return to, most recent on top. base() pushes the outgoing screen on forward
   * navigation and clears the stack whenever the title or pause screen is built.
   */
  final ArrayDeque<String> history=new ArrayDeque<>();
  /**
   * Keyed by screen string. Each value is the focusKey() of the control that had focus when that
   * screen was last torn down.
   */
  final HashMap<String,String> rememberedFocus=new HashMap<>();
  /**
   * Keyed by screen string. Each value holds x,y scroll pairs in the depth-first order that
   * scrollViews() finds scroll containers, so positions only land correctly when the rebuilt page
   * has the same containers in the same order.
   */
  final HashMap<String,int[]> rememberedScroll=new HashMap<>();
  /**
   * Screen key of the page currently built. It is empty right after open(), so the first base()
   * neither saves state nor pushes history.
   */
  String renderedPage="";
  /**
   * Set while back() or selectCategory() rebuild a page, so base() does not push the screen being
   * left onto history.
   */
  boolean returning;
  /**
   * `screen` names the page being built, such as "settings:Video:display" or "notices:licenses",
   * and restorePage() parses exactly these forms. `lastSettings` remembers the tab that settings
   * buttons reopen. `notice` overrides the status line until it is cleared.
   */
  String screen="pause",lastSettings="Video",notice="";
  /**
   * Readiness seen on the previous refresh(), used to detect the moment the host becomes ready.
   */
  private boolean lastReady;
  /**
   * True on the title menu, where Close and Back return to the title home instead of resuming the
   * game.
   */
  boolean titleMode;
  final RuneHostConfig hostConfig=new RuneHostConfig();
  /**
   * `hostAddress` is the chosen network address for a private hosted match. `hostFocus` is the
   * title of the last host choice pressed, so hostChoice() can refocus that button after the page
   * is rebuilt.
   */
  String hostAddress="",hostFocus="";
  /**
   * Player slot the next private invitation is for. showInvitations() clamps it to between 2 and
   * the player count, because the host's own device is slot 1.
   */
  int invitationSlot=2;
  /**
   * Per-page updaters that refresh() runs. base() clears them because each one captures views of
   * the page it was made for.
   */
  final ArrayList<Runnable> refreshers=new ArrayList<>();
  /**
   * Accessibility importance each page child had before modal() hid it, restored and emptied by
   * back().
   */
  final HashMap<View,Integer> hiddenAccessibility=new HashMap<>();
  /**
   * When false, Continue opens the load screen, chapter() shows the fixed name, and joining or
   * rejoining a match skips the confirmation about losing campaign progress.
   */
  boolean hasSession=true;

  /**
   * Writes the native texture pack status and, below it when non-empty, the host's artwork status
   * into the label built for the textures section. It does nothing before that section has been
   * shown.
   */
  void updateTextureInstallStatus(){
    if(textureInstallLabel==null) return;
    String artwork=host.textureInstallStatus();
    String pack=MainActivity.nativeTexturePackStatus();
    textureInstallLabel.setText(artwork.isEmpty()?pack:pack+"\n"+artwork);
  }

  /**
   * Loads the saved host battle laws and physics mode into hostConfig, decodes the two background
   * assets and the logo, and installs the layout listener that scales the scene. No page exists
   * until open() is called.
   */
  RuneMenuView(Context context,Host host){
    super(context);
    this.host=host;
    settings=host.settings();
    // Saved host laws are masked to 16 bits, and normalBloodlust is derived from the NORMAL bit the
    // same way showBattleLaws() derives it after each toggle.
    hostConfig.laws=settings.prefs.getInt("laws.host",RuneBattleLaws.HOST_DEFAULT)&RuneBattleLaws.ALL;
    hostConfig.normalBloodlust=(hostConfig.laws&RuneBattleLaws.NORMAL)!=0;
    // Clamped to 0..2 because the value indexes RuneSettings.PHYSICS and is cycled with modulo 3.
    hostConfig.physics=Math.max(0,Math.min(2,settings.prefs.getInt("laws.hostPhysics",1)));
    Bitmap loadedArt=null;
    try(InputStream stream=context.getAssets().open("menu-background.png")) {
      loadedArt=BitmapFactory.decodeStream(stream);
    }catch(IOException ignored){}
    art=loadedArt;
    Bitmap loadedSettings=null;
    try(InputStream stream=context.getAssets().open("settings-background.png")) {
      loadedSettings=BitmapFactory.decodeStream(stream);
    }catch(IOException ignored){}
    settingsArt=loadedSettings;
    // The logo resource is looked up by name at run time. Logo draws its image only when the
    // decoded bitmap is non-null.
    logoMark=BitmapFactory.decodeResource(getResources(),
        getResources().getIdentifier("open_rune_mark","drawable",context.getPackageName()));
    setBackgroundColor(0xff080b0c);
    // A clickable root consumes touches that reach it, so taps on empty menu areas do not pass
    // through to views underneath.
    setClickable(true);
    setDefaultFocusHighlightEnabled(false);

    scene=new FrameLayout(context);
    scene.setClipChildren(false);
    scene.setDefaultFocusHighlightEnabled(false);
    // All coordinates that place() receives are in this 1536x1024 design space. The layout
    // listener below maps it onto the real view size.
    addView(scene,new LayoutParams(1536,1024));
    // Scale the fixed 1536x1024 scene to fit and center it in the view.
    addOnLayoutChangeListener((view,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->{
      // For a 1920x1080 view the scale is min(1.25, 1.0547) = 1.0547, so the scene is 1620 wide,
      // and X is shifted by (1920-1620)/2 = 150 while Y stays 0.
      float width=right-left;
      float height=bottom-top;
      float scale=Math.min(width/1536f,height/1024f);
      // Scaling about the top-left corner lets the two translations alone center the scaled scene.
      scene.setPivotX(0);
      scene.setPivotY(0);
      scene.setScaleX(scale);
      scene.setScaleY(scale);
      scene.setTranslationX((width-1536f*scale)/2);
      scene.setTranslationY((height-scale*1024f)/2);
    });
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
  }

  /**
   * Resets navigation so the first page has nothing to remember or push. The update check runs
   * with its second argument false, while the Support screen's button passes true.
   */
  void open(boolean title){
    RuneUpdates.check(getContext(),false);
    titleMode=title;
    history.clear();
    renderedPage="";
    showHome();
  }

  /**
   * The notice stays on the status line until a screen clears it or another notice replaces it.
   */
  void setNotice(String message){
    notice=message;
    refresh();
  }

  /**
   * Focus goes into the open overlay when there is one, so a controller never lands behind it.
   */
  void focusFirst(){
    FrameLayout target=modal!=null?modal:page;
    if(target!=null) focusFirstControl(target);
  }

  /**
   * Runs the current page's updaters, refocuses the home menu once the host turns ready, and picks
   * the status-line text.
   */
  void refresh(){
    boolean nowReady=host.ready();
    // Iterates a copy, so the list can change while the updaters run.
    for(Runnable refresher:new ArrayList<>(refreshers)) refresher.run();
    // Only on the not-ready to ready transition. The first three home buttons are disabled until
    // then, so focus may not have found a usable control earlier.
    if(!lastReady&&nowReady&&(screen.equals("title")||screen.equals("pause"))&&
        modal==null&&page!=null) focusFirstControl(page);
    lastReady=nowReady;
    // Checks in order: an explicit notice, the visual compare preview, then screen-specific hints,
    // then readiness. For example, with no notice and no comparison, "settings:Gameplay:campaign"
    // shows the new-campaign hint, while an unready host on any other screen shows the loading
    // text.
    if(status!=null) status.setText(!notice.isEmpty()?notice:
      settings.comparing?"Original visual preview · saved choices retained":
      screen.equals("hostRules")?"Applies to the new hosted match":
      screen.endsWith(":campaign")?"New campaign only · saves retain their difficulty":
      (screen.endsWith(":combat")||screen.endsWith(":enemies"))?(host.multiplayer()?"Host-controlled during multiplayer":"Campaign preference · multiplayer uses host rules"):
      nowReady?(screen.equals("death")||screen.equals("multiplayer")||
          screen.equals("host")||screen.equals("maps")||screen.equals("invitations") ?
          "":"Changes apply immediately"):"Preparing the world…");
  }

  /**
   * One step back, checked in this order: close an open overlay; stay on the death screen; refuse
   * to leave an empty map rotation; cancel a running discovery search; pop history; and finally
   * resume the game or rebuild home.
   */
  void back(){
    if(modal!=null){
      page.removeView(modal);
      modal=null;
      // Restores the accessibility state that modal() recorded for every page child.
      for(Map.Entry<View,Integer>entry:hiddenAccessibility.entrySet()){
        entry.getKey().setImportantForAccessibility(entry.getValue());
      }
      hiddenAccessibility.clear();
      return;
    }
    // The death screen can only be left through its own buttons.
    if(screen.equals("death")) return;
    // Keeps the rule that a hosted match always has at least one map.
    if(screen.equals("maps")&&hostConfig.maps.isEmpty()){
      notice="Choose at least one map.";
      refresh();
      return;
    }
    if(screen.equals("findgames")){
      RuneDiscovery discovery=host.discovery();
      if(discovery!=null&&discovery.busy()) discovery.command("cancel",null);
    }
    if(!history.isEmpty()){
      String destination=history.pop();
      returning=true;
      // `returning` is reset in finally so an exception while building a page cannot leave later
      // navigation unrecorded.
      try{
        restorePage(destination);
      }finally{
        returning=false;
      }
    }else if(screen.equals("pause")||screen.equals("title")){
      // On the title screen in title mode there is nothing to go back to, so the press is ignored.
      if(!titleMode) host.resume();
    }else{
      showHome();
    }
  }

  /**
   * Rebuilds a screen from its key. Settings keys carry one or two parts after "settings:", and
   * notice keys carry an asset path. Keys not listed, including "pause", "title" and "death", fall
   * through to showHome(), which itself picks the multiplayer or death screen when those apply.
   */
  private void restorePage(String destination){
    if(destination.startsWith("settings:")){
      // "settings:Video:display" splits into three parts and opens the display section;
      // "settings:Audio" splits into two and opens the tab list.
      String[]parts=destination.split(":");
      if(parts.length==3) showSection(parts[1],parts[2]);
      else showSettings(parts[1]);
      return;
    }
    // substring(8) strips the "notices:" prefix, so "notices:licenses/x" reopens the asset
    // directory "licenses/x".
    if(destination.startsWith("notices:")){
      showNotices(destination.substring(8));
      return;
    }
    if(destination.startsWith("notice:")){
      showNoticeText(destination.substring(7));
      return;
    }
    switch(destination){
      case "newLaws": showBattleLaws("new"); break;
      case "campaignLaws": showBattleLaws("campaign"); break;
      case "matchLaws": showBattleLaws("match"); break;
      case "hostLaws": showBattleLaws("host"); break;
      case "multiplayer": showMultiplayer(); break;
      case "characters": showCharacters(false); break;
      case "campaignCharacters": showCharacters(true); break;
      case "findgames": showFindGames(false); break;
      case "host": showHostSetup(); break;
      case "hostRules": showHostRules(); break;
      case "advancedJoin": showAdvancedJoin(); break;
      case "maps": showHostMaps(); break;
      case "invitations": showInvitations(); break;
      case "load": showSaves(false); break;
      case "save": showSaves(true); break;
      case "developer": showDeveloper(); break;
      case "about": showAbout(); break;
      default: showHome();
    }
  }

  /**
   * Battle-law buttons are identified by their "law:" tag because their content description
   * changes between On and Off, which would stop focus from being found again after the row is
   * rebuilt. Other views use their content description, then their text, and unlabelled views give
   * an empty key.
   */
  private String focusKey(View view){
    if(view==null) return "";
    if(view.getTag() instanceof String&&((String)view.getTag()).startsWith("law:"))
      return (String)view.getTag();
    if(view.getContentDescription()!=null) return view.getContentDescription().toString();
    return view instanceof TextView?((TextView)view).getText().toString():"";
  }

  /**
   * Pre-order, depth-first collection. base() and its posted restore both use it, so the saved
   * pairs line up with the rebuilt containers by position.
   */
  private void scrollViews(View view,ArrayList<View>out){
    if(view instanceof ScrollView||view instanceof HorizontalScrollView) out.add(view);
    if(view instanceof ViewGroup){
      ViewGroup group=(ViewGroup)view;
      for(int i=0;i<group.getChildCount();i++) scrollViews(group.getChildAt(i),out);
    }
  }

  /**
   * Walks the whole tree and every focusable match requests focus, so when two views share a key
   * the last one in traversal order keeps it. An empty key never matches.
   */
  private void restoreFocus(View view,String key){
    if(!key.isEmpty()&&key.equals(focusKey(view))&&view.isFocusable()){
      view.requestFocusFromTouch();
      return;
    }
    if(view instanceof ViewGroup){
      ViewGroup group=(ViewGroup)view;
      for(int i=0;i<group.getChildCount();i++) restoreFocus(group.getChildAt(i),key);
    }
  }

  /**
   * Drops any settings entries on top of history, then rebuilds as a return so the tab being left
   * is not pushed. Switching tabs therefore never grows the stack, and Back leaves settings in one
   * step.
   */
  private void selectCategory(String categoryName){
    while(!history.isEmpty()&&history.peek().startsWith("settings:")) history.pop();
    // Keeps the caller's flag instead of forcing it back to false, so a tab switch made during
    // back() leaves back() in charge of resetting it.
    boolean wasReturning=returning;
    returning=true;
    try{
      showSettings(categoryName);
    }finally{
      returning=wasReturning;
    }
  }

  @Override
  public View focusSearch(View focused,int direction){
    if(modal!=null){
      View result=FocusFinder.getInstance().findNextFocus(modal,focused,direction);
      return result!=null?result:focused;
    }
    return super.focusSearch(focused,direction);
  }

  /**
   * Returns the first focusable leaf view, in child order, that accepts focus. Hidden or disabled
   * subtrees are skipped whole, and groups are never focused themselves.
   */
  private View focusFirstControl(View view){
    if(!view.isShown()||!view.isEnabled()) return null;
    if(view instanceof ViewGroup){
      ViewGroup group=(ViewGroup)view;
      for(int i=0;i<group.getChildCount();i++){
        View found=focusFirstControl(group.getChildAt(i));
        if(found!=null) return found;
      }
      return null;
    }
    if(view.isFocusable()&&view.requestFocusFromTouch()) return view;
    return null;
  }

  /**
   * Turns controller and keyboard keys into menu navigation inside the overlay or page. It always
   * returns true, so every key is consumed.
   */
  boolean controllerKey(KeyEvent event){
    FrameLayout target=modal!=null?modal:page;
    if(target==null) return true;
    View focused=target.findFocus();
    // A focused group, or a control that has since been disabled, counts as no focus.
    boolean hasFocus=focused!=null&&focused.isEnabled()&&!(focused instanceof ViewGroup);
    // The first key press only places focus on the first usable control; hasFocus stays false, so
    // that press does not also move focus.
    if(!hasFocus) focused=focusFirstControl(target);
    if(focused==null) return true;
    int code=event.getKeyCode();
    int direction=0;
    if(code==KeyEvent.KEYCODE_DPAD_UP) direction=View.FOCUS_UP;
    if(code==KeyEvent.KEYCODE_DPAD_DOWN) direction=View.FOCUS_DOWN;
    if(code==KeyEvent.KEYCODE_DPAD_LEFT) direction=View.FOCUS_LEFT;
    if(code==KeyEvent.KEYCODE_DPAD_RIGHT) direction=View.FOCUS_RIGHT;
    if(code==KeyEvent.KEYCODE_TAB)
      direction=event.isShiftPressed()?View.FOCUS_BACKWARD:View.FOCUS_FORWARD;
    // Direction keys are consumed on both down and up, but focus moves only on the down event.
    if(direction!=0){
      if(event.getAction()==KeyEvent.ACTION_DOWN&&hasFocus){
        // A focused SeekBar gets the key first, so left and right adjust its value when it handles
        // them. Tab always moves focus.
        if(focused instanceof SeekBar&&code!=KeyEvent.KEYCODE_TAB&&
            focused.dispatchKeyEvent(event)) return true;
        View next=FocusFinder.getInstance().findNextFocus(target,focused,direction);
        if(next!=null) next.requestFocusFromTouch();
      }
      return true;
    }
    // Confirm keys are re-sent to the focused control as Enter with the same action and timing, so
    // the control sees a matching down and up pair.
    if(code==KeyEvent.KEYCODE_BUTTON_A||code==KeyEvent.KEYCODE_DPAD_CENTER||
        code==KeyEvent.KEYCODE_ENTER)
      focused.dispatchKeyEvent(new KeyEvent(event.getDownTime(),event.getEventTime(),
          event.getAction(),KeyEvent.KEYCODE_ENTER,event.getRepeatCount()));
    return true;
  }

  /**
   * Positions a child absolutely through margins in a FrameLayout and returns it for further
   * setup. Coordinates and sizes are scene units.
   */
  private <T extends View> T place(FrameLayout parent,T view,int x,int y,int width,int height){
    LayoutParams layout=new LayoutParams(width,height);
    layout.leftMargin=x;
    layout.topMargin=y;
    parent.addView(view,layout);
    return view;
  }

  /**
   * Shared palette: INK text on light, IVORY body text, GOLD highlights and focus, MUTED secondary
   * text.
   */
  static final int INK=0xff101314,IVORY=0xffeee8db,GOLD=0xffedbd68,MUTED=0xffaaa9a3;

  /**
   * Text sizes are set in pixel units, which the scene's scale then resizes along with everything
   * else.
   */
  private TextView label(FrameLayout parent,String text,int x,int y,int width,int height,
                         int size,int color,boolean serif){
    TextView view=new TextView(getContext());
    view.setText(text);
    view.setTextColor(color);
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
    view.setGravity(Gravity.CENTER_VERTICAL);
    view.setFontFeatureSettings("kern");
    view.setIncludeFontPadding(false);
    view.setTypeface(serif?Typeface.create("serif",Typeface.NORMAL):BODY_FONT);
    return place(parent,view,x,y,width,height);
  }

  /**
   * Creates a flat button on an Iron background. `primary` draws the corner ornaments.
   */
  private Button button(FrameLayout parent,String text,int x,int y,int width,int height,
                        boolean primary,Runnable action){
    Button button=new Button(getContext());
    button.setText(text);
    button.setAllCaps(false);
    button.setTextSize(TypedValue.COMPLEX_UNIT_PX,25);
    button.setTextColor(IVORY);
    button.setTypeface(BODY_FONT);
    button.setPadding(12,0,12,0);
    button.setMinHeight(0);
    button.setMinimumHeight(0);
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    button.setDefaultFocusHighlightEnabled(false);
    button.setStateListAnimator(null);
    button.setBackground(new Iron(false,primary));
    // Taking focus on click keeps the controller focus and the gold border on the button the user
    // just touched.
    button.setOnClickListener(view->{
      view.requestFocusFromTouch();
      action.run();
    });
    // Focus is shown as a gold border foreground, because the default focus highlight is turned
    // off.
    button.setOnFocusChangeListener((view,focused)->{
      GradientDrawable border=new GradientDrawable();
      border.setColor(0);
      border.setStroke(2,GOLD);
      button.setForeground(focused?border:null);
      button.invalidate();
      // Buttons tagged with a settings key also update the details panel as focus reaches them.
      if(focused&&view.getTag() instanceof String&&
          settings.items.containsKey((String)view.getTag())) updateHelp((String)view.getTag());
    });
    return place(parent,button,x,y,width,height);
  }


  /**
   * Adds an ornamented panel to the page with a spaced serif heading and a divider at y 80, so
   * callers place their content below that line.
   */
  private FrameLayout panel(int x,int y,int width,int height,String title){
    FrameLayout panel=place(page,new FrameLayout(getContext()),x,y,width,height);
    panel.setBackground(new Iron(false,true));
    TextView heading=label(panel,title,40,24,width-80,54,27,0xffc1b8a7,true);
    heading.setLetterSpacing(0.15f);
    View rule=new View(getContext());
    rule.setBackgroundColor(0x554e504c);
    place(panel,rule,36,80,width-72,1);
    return panel;
  }

  /**
   * Tears down the current page and starts a new one for `screen`. The order matters: the outgoing
   * page's focus and scroll must be saved under `renderedPage` before it is overwritten, and
   * history must be updated before all per-page state is cleared.
   */
  private void base(String title){
    // Nothing is saved when no page has been rendered since open().
    if(page!=null&&!renderedPage.isEmpty()){
      rememberedFocus.put(renderedPage,focusKey(page.findFocus()));
      ArrayList<View>scrolls=new ArrayList<>();
      scrollViews(page,scrolls);
      int[]positions=new int[scrolls.size()*2];
      for(int i=0;i<scrolls.size();i++){
        positions[i*2]=scrolls.get(i).getScrollX();
        positions[i*2+1]=scrolls.get(i).getScrollY();
      }
      rememberedScroll.put(renderedPage,positions);
    }
    // Home screens are the root of navigation, so reaching one empties the stack.
    if(screen.equals("title")||screen.equals("pause")) {
      history.clear();
    }else if(!returning&&!renderedPage.isEmpty()&&!screen.equals(renderedPage)){
      // Navigating forward to a screen already on the stack unwinds to it instead of pushing. With
      // history ["multiplayer"] and `screen` "multiplayer", the loop finds it on top and the pop
      // leaves the stack empty, so repeated round trips never build a cycle.
      if(history.contains(screen)){
        while(!history.isEmpty()&&!history.peek().equals(screen)) history.pop();
        if(!history.isEmpty()) history.pop();
      }else{
        history.push(renderedPage);
      }
    }
    // Rebuilding the same screen, such as after a law toggle, meets neither branch above because
    // `screen` already equals `renderedPage`.
    renderedPage=screen;
    // Cleared before the new page is built, so updateHelp() and refresh() never write into views
    // of the page being discarded.
    settingHelp=null;
    refreshers.clear();
    hiddenAccessibility.clear();
    status=null;
    modal=null;
    scene.removeAllViews();
    page=new FrameLayout(getContext());
    place(scene,page,0,0,1536,1024);
    place(page,new Backdrop(getContext()),0,0,1536,1024);
    // Pages without a title show the large logo. Titled pages get a smaller logo at top-left,
    // above the back arrow and heading.
    place(page,new Logo(getContext(),logoMark),title.isEmpty()?112:136, title.isEmpty()?48:28,
        title.isEmpty()?390:240,title.isEmpty()?110:68);
    final String destination=screen;
    // Restores scroll and focus after the new page has been laid out, since scrolling an
    // unmeasured view has no effect.
    page.post(()->{
      // Skipped if another screen was built before this runnable ran.
      if(!screen.equals(destination)) return;
      ArrayList<View>scrolls=new ArrayList<>();
      scrollViews(page,scrolls);
      int[]positions=rememberedScroll.get(destination);
      // Only pairs present in both the saved array and the rebuilt page are applied, so a page
      // that gained or lost scroll views does not index out of range.
      if(positions!=null) for(int i=0;i<scrolls.size()&&i*2+1<positions.length;i++)
        scrolls.get(i).scrollTo(positions[i*2],positions[i*2+1]);
      restoreFocus(page,rememberedFocus.getOrDefault(destination,""));
    });
    // Titled pages get a back arrow and a Close button. Close returns to the title home in title
    // mode and resumes the game otherwise.
    if(!title.isEmpty()){
      button(page,"‹",55,20,58,64,false,this::back).setBackgroundColor(Color.TRANSPARENT);
      label(page,title,86,104,1180,70,44,IVORY,true);
      button(page,"×  Close",1355,20,135,64,false,()->{
        if(titleMode) showHome();
        else host.resume();
      }).setBackgroundColor(Color.TRANSPARENT);
    }
  }

  /**
   * Adds the bottom bar with the status line and Back. `reset` is passed true only from
   * showSection(), which also offers the section reset and, on the physics section outside
   * multiplayer, the playground.
   */
  private void footer(boolean reset){
    FrameLayout bar=place(page,new FrameLayout(getContext()),0,906,1536,118);
    bar.setBackgroundColor(0xee0b1011);
    status=label(bar,notice,62,28,830,60,21,MUTED,false);
    // Computed once here so the reset action clears exactly the keys this section showed, even if
    // `screen` changes before the confirm is pressed.
    final String[]keys=keysFor(screen);
    // Reset skips host-controlled keys, ends any visual comparison, tells the settings listener
    // that "compare" changed, and rebuilds the section so every control shows its default.
    if(reset&&keys.length>0)button(bar,"Reset this section",955,24,300,58,false,()->confirm(
      "Reset this section?","Only the controls in this section will return to their defaults. Other sections and layouts are kept.","Reset",()->{for(String key:keys)if(!hostControlled(key))settings.set(key,settings.items.get(key).defaultValue);settings.comparing=false;host.settings().listener.changed("compare");restorePage(screen);}));
    // The playground turns physics on first when it is 0, then starts session kind 9 in slot 0.
    if(reset&&screen.endsWith(":physics")&&!host.multiplayer())button(bar,"Physics playground",62,24,480,58,false,()->confirm(
      "Enter physics playground?","This replaces the live scene. Campaign saves stay separate. Use lifts a prop or intact corpse; Attack or Throw launches it.","Enter",()->{if(settings.get("physics")==0)settings.set("physics",1);runSession(9,0);}));
    button(bar,"Back",1285,24,220,58,true,this::back);
  }

  /**
   * Takes the text after the last colon, so "settings:Video:display" gives the keys of "display".
   * Non-settings screens get an empty array, which hides the reset button.
   */
  private String[]keysFor(String destination){
    return destination.startsWith("settings:")?RuneMenuSections.keys(destination.substring(
      destination.lastIndexOf(':')+1)):new String[0];
  }

  /**
   * Builds the title or pause home, unless the game is in multiplayer or the player is dead
   * outside title mode; those cases show their own screens instead.
   */
  void showHome(){
    if(host.multiplayer()){
      showMultiplayer();
      return;
    }
    if(!titleMode&&host.dead()){
      showDeath();
      return;
    }
    screen=titleMode?"title":"pause";
    base("");
    if(!titleMode){
      label(page,"Paused",112,190,550,92,64,IVORY,true);
    }
    label(page,chapter(),1055,38,420,55,23,0xffbab6ac,true).setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
    // Menu items are handled by index, so the two arrays must stay in step with the choice checks
    // in the click handler below.
    String[] labels=titleMode
        ?new String[]{"Continue","New campaign","Load game","Settings","Multiplayer","Quit"}
        :new String[]{"Resume","Save game","Load game","Settings","Return to title"};
    int top=titleMode?240:300;
    for(int i=0;i<labels.length;i++){
      int choice=i;
      // `choice` is a per-iteration copy of `i` so each lambda sees its own index.
      Button item=button(page,labels[i],76,top+i*96,474,86,false,()->{
        if(titleMode){
          if(choice==0) {
            if(hasSession) host.resume();
            else showSaves(false);
          }
          if(choice==1) showBattleLaws("new");
          if(choice==2) showSaves(false);
          if(choice==3) showSettings(lastSettings);
          if(choice==4) showMultiplayer();
          if(choice==5) confirm("Leave Open Rune?","Save before quitting to keep your current progress.","Quit",host::exit);
        }else{
          if(choice==0) host.resume();
          if(choice==1) showSaves(true);
          if(choice==2) showSaves(false);
          if(choice==3) showSettings(lastSettings);
          if(choice==4){
            titleMode=true;
            showHome();
          }
        }
      });
      item.setBackground(new Iron(false,false));
      TextView glyph=label(page,"›",508,top+i*96,32,86,36,MUTED,true);
      item.setTextSize(TypedValue.COMPLEX_UNIT_PX,36);
      item.setTypeface(Typeface.create("serif",Typeface.NORMAL));
      item.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
      item.setPadding(38,0,12,0);
      // The first three items need a ready host: Continue, New campaign and Load on the title;
      // Resume, Save and Load when paused. They are dimmed and disabled, with their arrow glyph,
      // until it is ready.
      if(i<3)refreshers.add(()->{boolean ready=host.ready();item.setEnabled(ready);item.setAlpha(ready?1f:0.42f);
        glyph.setAlpha(ready?1f:0.35f);});
    }
    // The loading card covers the space to the right of the menu until the host reports ready.
    FrameLayout loading=place(page,new FrameLayout(getContext()),610,370,620,124);
    loading.setBackground(new Iron(false,true));
    loading.setDefaultFocusHighlightEnabled(false);
    ProgressBar engineSpinner=new ProgressBar(getContext());
    engineSpinner.setIndeterminate(true);
    engineSpinner.setIndeterminateTintList(ColorStateList.valueOf(GOLD));
    place(loading,engineSpinner,28,34,56,56);
    label(loading,"Loading engine…",106,20,486,44,30,IVORY,true);
    label(loading,"Preparing shaders and game world. Please wait…",106,66,486,38,20,MUTED,false);
    // Hidden with GONE once ready, so it takes no focus or touches.
    refreshers.add(()->loading.setVisibility(host.ready()?GONE:VISIBLE));

    FrameLayout utility=place(page,new FrameLayout(getContext()),0,938,1536,86);
    utility.setBackgroundColor(0xdc080d0e);
    View utilityBorder=new View(getContext());
    utilityBorder.setBackgroundColor(0xff78674e);
    place(utility,utilityBorder,0,0,1536,1);
    String[]quickTabs={"Video","Audio","Controls"};
    int quickX=52;
    for(int i=0;i<quickTabs.length;i++){
      String tab=quickTabs[i];
      Button quick=button(utility,tab,quickX,12,145,60,false,()->showSettings(tab));
      quick.setBackgroundColor(Color.TRANSPARENT);
      quick.setTypeface(Typeface.create("serif",Typeface.NORMAL));
      View divider=new View(getContext());
      divider.setBackgroundColor(0xff685942);
      place(utility,divider,quickX-6,25,1,28);
      quickX+=155;
    }
    // The crash and update buttons share one position. The update button hides whenever a crash is
    // pending, so at most one of them is visible.
    Button cornerCrash=button(utility,"Crash report ready",800,12,350,60,true,
        ()->showSection("Support","crash-report"));
    refreshers.add(()->cornerCrash.setVisibility(
        RuneCrashReporter.hasPendingCrash(getContext())?View.VISIBLE:View.GONE));
    Button cornerUpdate=button(utility,"Update available",800,12,350,60,false,
        ()->showSection("Support","updates"));
    refreshers.add(()->cornerUpdate.setVisibility(
        RuneCrashReporter.hasPendingCrash(getContext())||!RuneUpdates.current.available
            ?View.GONE:View.VISIBLE));
    label(utility,RuneUpdates.identity(),535,12,250,60,18,MUTED,false)
        .setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
    button(utility,"About & support",1220,12,260,60,false,this::showAbout)
        .setBackgroundColor(Color.TRANSPARENT);
    refresh();
  }

  /**
   * Adds paired Add and Remove bot buttons to a hosting screen. Errors thrown by the hosting
   * object become the status notice instead of escaping the click.
   */
  private void hostBotControls(int x,int y,int width){
    RuneHosting hosting=host.hosting();
    // Two equal buttons with a 16-unit gap between them: for width 590 each is 287 wide.
    int half=(width-16)/2;
    Button add=button(page,"Add bot ("+hosting.bots+")",x,y,half,64,false,()->{
      try{hosting.changeBot(true);}catch(RuntimeException e){setNotice(e.getMessage());}
    });
    Button remove=button(page,"Remove bot",x+half+16,y,half,64,false,()->{
      try{hosting.changeBot(false);}catch(RuntimeException e){setNotice(e.getMessage());}
    });
    refreshers.add(()->{
      add.setText("Add bot ("+hosting.bots+")");
      // Bots stay below players-1, so at least one slot is never taken by a bot. With 4 slots, Add
      // is disabled at 3 bots.
      add.setEnabled(hosting.ready()&&hosting.bots<hosting.players-1);
      remove.setEnabled(hosting.ready()&&hosting.bots>0);
    });
  }

  /**
   * Opens a modal to edit the saved player name and the name-tag switch, then runs `done`, or
   * returns to the multiplayer screen when `done` is null.
   */
  void playerProfile(Runnable done){
    FrameLayout profile=modal(settings.playerName().isEmpty()?"Choose your player name":
        "Multiplayer profile","Your name is saved between matches. You can change it here at any time.",540);
    EditText name=new EditText(getContext());
    name.setSingleLine(true);
    name.setTextColor(Color.WHITE);
    name.setHintTextColor(0xaaffffff);
    name.setHighlightColor(0x66c79b55);
    name.setHint("Enter player name");
    name.setBackground(new Iron(false,false));
    name.setPadding(18,8,18,8);
    name.setTextSize(TypedValue.COMPLEX_UNIT_PX,26);
    name.setTypeface(BODY_FONT);
    name.setText(settings.playerName());
    name.setSelectAllOnFocus(true);
    // Input is capped at 24 characters here. Any further rule comes from settings.playerName(),
    // whose IllegalArgumentException message is shown under the field.
    name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
    place(profile,name,42,195,730,70);
    // A one-element array lets the click handler rename the very button it belongs to, which is
    // assigned only after the lambda is built.
    Button[]nameTags={null};
    nameTags[0]=button(profile,
        settings.get("playerNames")!=0?"Player names: On":"Player names: Off · team markers stay",
        42,285,730,64,false,()->{settings.set("playerNames",1-settings.get("playerNames"));
          nameTags[0].setText(settings.get("playerNames")!=0?"Player names: On":"Player names: Off · team markers stay");});
    TextView error=label(profile,"",42,360,730,52,20,GOLD,false);
    // The modal is closed with back() before `done` runs, so `done` can open another screen or
    // modal.
    Runnable save=()->{
      try{
        settings.playerName(name.getText().toString());
        InputMethodManager imm=(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(name.getWindowToken(),0);
        back();
        if(done!=null) done.run(); else showMultiplayer();
      }catch(IllegalArgumentException e){
        error.setText(e.getMessage());
      }
    };
    button(profile,"Save",430,440,342,64,true,save);
    button(profile,"Cancel",42,440,340,64,false,this::back);
    // The keyboard's Done key saves, the same as the Save button.
    name.setOnEditorActionListener((view,actionId,event)->{
      if(actionId==EditorInfo.IME_ACTION_DONE){
        save.run();
        return true;
      }
      return false;
    });
    name.requestFocus();
    // Posted so the keyboard is requested after the field has taken focus in the attached window.
    name.post(()->{
      InputMethodManager imm=(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.showSoftInput(name,InputMethodManager.SHOW_IMPLICIT);
    });
  }

  /**
   * Shows one of three layouts: inside a live match; hosting a match this device is not playing
   * in; or the entry page to find, host or join games.
   */
  void showMultiplayer(){
    screen="multiplayer";
    base("");
    label(page,"Multiplayer",112,190,1100,92,64,IVORY,true);
    button(page,"Player profile",1080,200,350,64,false,()->playerProfile(null));
    RuneHosting hosting=host.hosting();
    if(host.multiplayer()){
      // This local scroll view hides the `status` field; the field itself is set to the notice
      // label at the end of the method.
      ScrollView status=place(page,new ScrollView(getContext()),740,290,700,500);
      TextView text=new TextView(getContext());
      text.setTextColor(IVORY);
      text.setTextSize(TypedValue.COMPLEX_UNIT_PX,27);
      text.setTypeface(BODY_FONT);
      text.setText(host.multiplayerStatus());
      status.addView(text,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.WRAP_CONTENT));
      refreshers.add(()->text.setText(host.multiplayerStatus()));
      Button primary=button(page,host.dead()?"Respawn":"Resume match",112,310,590,82,true,()->{
        if(host.dead()) host.respawnMultiplayer();
        else host.resume();
      });
      // While the connection is pending the main button shows a waiting message and stays
      // disabled.
      refreshers.add(()->{
        primary.setText(host.multiplayerWaiting()?"Waiting for connection…":
          host.dead()?"Respawn":"Resume match");
        primary.setEnabled(!host.multiplayerWaiting()&&host.ready());
      });
      button(page,"Settings",112,410,590,82,false,()->showSettings(lastSettings));
      if(hosting.ready()) button(page,"Invite players",112,510,590,82,false,this::showInvitations);
      button(page,hosting.active()?"Stop hosted match":"Leave match",112,610,590,82,false,()->
        confirm("Leave this match?",hosting.active()?
          "You are the host. This ends the match for everyone.":
          "You will disconnect. Other players can keep playing.","Leave",host::leaveMultiplayer));
      if(hosting.ready()) hostBotControls(112,710,590);
      label(page,"The match continues while this menu is open.",112,785,590,40,22,MUTED,false);
    }else if(hosting.active()){
      TextView activeStatus=label(page,hosting.message,112,300,1250,90,29,IVORY,false);
      refreshers.add(()->activeStatus.setText(hosting.message));
      label(page,(hosting.discoverable?"Public match":"Hosting on "+hosting.address)+" · "+
          hosting.players+" player slots",112,390,1250,70,27,MUTED,false);
      // Join and invite appear only once the hosting object reports ready.
      if(hosting.ready()){
        button(page,"Join hosted match",112,490,590,82,true,()->hosting.rejoin());
        button(page,"Invite players",740,490,590,82,false,this::showInvitations);
      }
      button(page,"Stop hosting",112,610,590,82,false,()->confirm("Stop hosting?",
        "Connected players will leave this match.","Stop",hosting::stop));
      button(page,"Back",112,715,590,82,false,this::back);
      if(hosting.ready()) hostBotControls(740,610,590);
    }else{
      // Neither playing nor hosting: the entry page for finding, hosting or joining games.
      label(page,"Deathmatch · Team Deathmatch · Arena · HeadBall",112,295,1300,72,30,IVORY,false);
      label(page,"Find a public game, host your own, or use a private invitation.\nPlayers need matching Open Rune builds and game files.",112,370,1250,100,26,MUTED,false);
      button(page,"Host game",740,500,590,82,false,()->{hostConfig.normalBloodlust=(hostConfig.laws&RuneBattleLaws.NORMAL)!=0;showHostSetup();});
      Button advancedJoin=button(page,"Advanced joining",112,710,590,82,false,this::showAdvancedJoin);
      Button rejoin=button(page,"Rejoin last match",112,605,590,82,false,()->{
        if(hasSession) confirm("Rejoin this match?","Unsaved campaign progress will be replaced. Existing saves are kept.","Join",host::rejoinMultiplayer);
        else host.rejoinMultiplayer();
      });
      refreshers.add(()->{advancedJoin.setEnabled(host.ready());
        rejoin.setEnabled(host.hasInvitation()&&host.ready());});
      button(page,"Find games",112,500,590,82,true,()->showFindGames(true));
      button(page,"Back",112,825,300,64,false,this::back);
      Button characters=button(page,"Character & skin",740,605,590,82,false,()->
        showCharacters(false));
      refreshers.add(()->characters.setEnabled(host.ready()));
      // A failed hosting attempt is shown through the notice, unless another notice is already
      // pending.
      if(hosting.state.equals("error")&&(notice==null||notice.isEmpty())) notice=hosting.message;
    }
    // Shown in all three layouts, below them.
    button(page,"Connection settings",740,825,590,64,false,()->showSettings("Connection"));
    // The notice label is placed last so refresh() writes into it.
    status=label(page,notice,112,925,1290,55,22,MUTED,false);
    refresh();
  }

  /**
   * Lists the roster as a scrollable strip of live preview cards with a Select button under each,
   * for multiplayer or for the campaign. The same layout serves both, keyed by `campaign`.
   */
  void showCharacters(boolean campaign){
    screen=campaign?"campaignCharacters":"characters";
    base("");
    label(page,campaign?"Campaign character":"Multiplayer character",112,185,1300,85,56,IVORY,true);
    label(page,"Tap a character for a closer look and skins, or use Select below its card.",112,278,1300,65,26,MUTED,false);
    // Each roster line is split on "|": field 1 is the display name and field 2 the skin count.
    String[]characters=host.characterRoster().trim().split("\n");
    HorizontalScrollView scroller=place(page,new HorizontalScrollView(getContext()),112,350,1290,362);
    scroller.setHorizontalScrollBarEnabled(false);
    scroller.setFillViewport(false);
    LinearLayout strip=new LinearLayout(getContext());
    strip.setOrientation(LinearLayout.HORIZONTAL);
    scroller.addView(strip,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    ArrayList<CharacterCard>cards=new ArrayList<>();
    ArrayList<Button>selectButtons=new ArrayList<>();
    TextView selectedLabel=label(page,"",112,785,1290,55,28,IVORY,false);
    // The choice packs the character index in the low byte and the skin above it.
    Runnable refreshCharacters=()->{
      // A negative choice means the original story character, shown with skin 0. A choice of 0x203
      // gives character 3 with skin 2.
      int selected=settings.characterChoice(campaign);
      int selectedCharacter=selected<0?-1:selected&0xFF;
      int selectedSkin=selected<0?0:selected>>8;
      selectedLabel.setText(selectedCharacter<0?"Original story character":
        "Selected: "+characters[selectedCharacter].split("\\|",-1)[1]+" · "+
        characterSkinName(selectedSkin));
      for(int i=0;i<cards.size();i++){
        boolean active=i==selectedCharacter;
        CharacterCard card=cards.get(i);
        // Only the selected card previews the chosen skin; every other card shows skin 0.
        card.previewSkin=active?selectedSkin:0;
        card.setSelected(active);
        card.setTextColor(active?GOLD:IVORY);
        String[]info=characters[i].split("\\|",-1);
        int skins=Integer.parseInt(info[2]);
        card.setContentDescription(info[1]+", enlarge preview"+
          (skins>1?", "+skins+" skins":"")+(active?", selected":""));
        Button select=selectButtons.get(i);
        select.setText(active?"Selected ✓":"Select");
        select.setContentDescription("Select "+info[1]);
        select.setSelected(active);
      }
    };
    for(int i=0;i<characters.length;i++){
      String[]info=characters[i].split("\\|",-1);
      int skins=Integer.parseInt(info[2]);
      FrameLayout wrap=new FrameLayout(getContext());
      // Each card slot is 312 wide plus a 14 right margin, which is the 326 step used for
      // scrolling below.
      LinearLayout.LayoutParams item=new LinearLayout.LayoutParams(312,356);
      item.rightMargin=14;
      strip.addView(wrap,item);
      int character=i;
      CharacterCard card=place(wrap,new CharacterCard(i),0,0,312,280);
      card.setAllCaps(false);
      card.setTypeface(Typeface.create("serif",Typeface.BOLD));
      card.setText(info[1]);
      card.setTextSize(TypedValue.COMPLEX_UNIT_PX,29);
      card.setPadding(12,8,12,12);
      card.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
      card.setBackground(new CharacterCardBackground());
      card.setFocusable(true);
      // Tapping a card opens the enlarged preview. Select below it picks the card directly.
      card.setOnClickListener(view->showCharacterDetail(
          campaign,character,info[1],skins,card,refreshCharacters));
      card.setOnFocusChangeListener((view,focused)->{
        if(focused){
          // Scrolls so the focused card sits one slot in from the left edge. Character 4 scrolls
          // to 4*326-326 = 978, and the first card stays at 0.
          scroller.smoothScrollTo(Math.max(0,character*326-326),0);
          card.invalidate();
        }
      });
      if(skins>1){
        TextView count=label(wrap,skins+" skins",196,12,104,36,21,GOLD,true);
        count.setBackgroundColor(0xee101617);
        count.setGravity(Gravity.CENTER);
        count.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      }
      Button select=button(wrap,"Select",0,292,312,60,false,()->{
        // Stores the card's current preview skin, which is the saved skin for the selected card
        // and 0 for any other.
        settings.characterChoice(campaign,character,card.previewSkin);
        refreshCharacters.run();
      });
      select.setOnFocusChangeListener((view,focused)->{
        if(focused) scroller.smoothScrollTo(
          Math.max(0,character*326-326),0);
      });
      cards.add(card);
      selectButtons.add(select);
    }
    button(page,"‹ Previous",112,724,250,54,false,()->
      scroller.smoothScrollBy(-326,0));
    button(page,"Next ›",1150,724,250,54,false,()->
      scroller.smoothScrollBy(326,0));
    button(page,"Back",112,850,300,76,false,this::back);
    if(campaign) button(page,"Original story character",850,850,550,76,false,()->{
      settings.characterChoice(true,-1,0);
      refreshCharacters.run();});
    // Added to the refreshers so the labels and selection follow settings changes made elsewhere.
    refreshers.add(refreshCharacters);
    refreshCharacters.run();
    int selected=settings.characterChoice(campaign);
    int selectedIndex=selected<0?0:selected&0xFF;
    // Posted until after layout, so the strip can scroll to the saved character with one card
    // shown before it.
    scroller.post(()->scroller.scrollTo(Math.max(0,
        selectedIndex*326-326),0));
  }

  /**
   * Skin 0 is "Default", skin 1 is "Jarl", and later skins are numbered from one, so skin 2 is
   * "Skin 3".
   */
  private String characterSkinName(int skin){
    return skin==0?"Default":skin==1?"Jarl":"Skin "+(skin+1);
  }

  /**
   * Opens a large overlay with a rotatable preview and one button per skin. Choosing a skin only
   * changes the preview; Select saves it, closes the overlay, runs `onSelected` to refresh the
   * grid and gives focus back to the source card.
   */
  private void showCharacterDetail(boolean campaign,int character,String name,int skins,
                                   CharacterCard source,Runnable onSelected){
    // 1120 wide by 850 tall, centered; the four-argument Iron turns off its focus highlight for
    // the panel.
    FrameLayout layer=modal(name,"",850,1120);
    layer.setBackground(new Iron(false,true,false,false));
    // The detailed card renders a larger preview and reacts to drags; see CharacterCard.
    CharacterCard preview=place(layer,new CharacterCard(character,true),40,112,520,630);
    preview.previewSkin=source.previewSkin;
    preview.setBackground(new Iron(false,false,false,false));
    preview.setStateListAnimator(null);
    // Not focusable, so controller navigation moves only between the buttons, while touch drags
    // still reach its onTouchEvent.
    preview.setFocusable(false);
    preview.setClickable(false);
    preview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    label(layer,"Drag to rotate · Flick to spin",40,755,520,44,23,MUTED,false);
    label(layer,"Choose a look",610,130,450,60,34,IVORY,true);
    TextView skinName=label(layer,"",610,198,450,60,29,GOLD,false);
    label(layer,skins>1?"Preview any skin, then select your character below."
        :"This character has one original skin.",610,270,450,100,25,MUTED,false);
    ScrollView scroller=place(layer,new ScrollView(getContext()),610,380,450,220);
    LinearLayout column=new LinearLayout(getContext());
    column.setOrientation(LinearLayout.VERTICAL);
    scroller.addView(column);
    ArrayList<Button>skinButtons=new ArrayList<>();
    // Shows the previewed skin's name and its position, such as "Jarl · 2 / 4", and ticks its
    // button.
    Runnable refreshSkinButtons=()->{
      skinName.setText(characterSkinName(preview.previewSkin)+" · "+
        (preview.previewSkin+1)+" / "+skins);
      for(int i=0;i<skinButtons.size();i++){
        skinButtons.get(i).setSelected(i==preview.previewSkin);
        skinButtons.get(i).setText(characterSkinName(i)+(i==preview.previewSkin?"   ✓":""));
      }
    };
    for(int skin=0;skin<skins;skin++){
      int actualSkin=skin;
      FrameLayout wrap=new FrameLayout(getContext());
      column.addView(wrap,new LinearLayout.LayoutParams(450,76));
      Button skinButton=button(wrap,characterSkinName(skin),0,0,450,66,false,()->{
        preview.previewSkin=actualSkin;
        refreshSkinButtons.run();});
      skinButtons.add(skinButton);
    }
    refreshSkinButtons.run();
    // Focus is moved back to the source card after the overlay closes, so the grid keeps its place
    // for controller users.
    Button select=button(layer,"Select this character",610,650,450,78,true,()->{
      settings.characterChoice(campaign,character,preview.previewSkin);
      back();
      onSelected.run();
      source.requestFocusFromTouch();
    });
    button(layer,"Back to characters",610,748,450,66,false,()->{
      back();
      source.requestFocusFromTouch();
    });
    button(layer,"×",1026,25,54,54,false,()->{
      back();
      source.requestFocusFromTouch();
    });
    // Select gets focus first, so confirming immediately saves the previewed skin.
    select.requestFocusFromTouch();
  }

  /**
   * Lists public matches from the discovery service, one button per result. With `autoRefresh` a
   * browse command is sent after the page is built.
   */
  void showFindGames(boolean autoRefresh){
    screen="findgames";
    base("");
    label(page,"Find games",112,185,1250,85,58,IVORY,true);
    RuneDiscovery discovery=host.discovery();
    // Without a discovery object only an error and Back are shown.
    if(discovery==null){
      label(page,"Game discovery could not start.",112,310,1200,100,30,IVORY,false);
      button(page,"Back",112,825,300,76,false,this::back);
      return;
    }
    label(page,"Public games · matching game files required",112,280,1250,65,26,MUTED,false);
    label(page,discovery.message,112,345,1250,75,27,IVORY,false);
    ScrollView scroll=place(page,new ScrollView(getContext()),112,440,1298,340);
    LinearLayout list=new LinearLayout(getContext());
    list.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(list);
    for(int row=0;row<discovery.rows.length();row++){
      JSONObject match=discovery.rows.optJSONObject(row);
      // Rows that are not JSON objects are skipped.
      if(match==null) continue;
      String key=match.optString("key");
      Button candidate=new Button(getContext());
      candidate.setAllCaps(false);
      candidate.setTypeface(BODY_FONT);
      candidate.setTextColor(IVORY);
      candidate.setTextSize(TypedValue.COMPLEX_UNIT_PX,27);
      candidate.setText(match.optString("name")+" · "+match.optString("mode")+"\n"+
          match.optString("map")+" · "+match.optInt("players")+" / "+match.optInt("capacity")+
          (match.optInt("available")==0?" · Full":" · Join"));
      candidate.setSingleLine(false);
      candidate.setMaxLines(2);
      candidate.setIncludeFontPadding(false);
      candidate.setPadding(24,6,24,6);
      candidate.setMinHeight(0);
      candidate.setMinimumHeight(0);
      candidate.setGravity(Gravity.CENTER);
      candidate.setStateListAnimator(null);
      candidate.setOnFocusChangeListener((view,focused)->{
        GradientDrawable border=new GradientDrawable();
        border.setColor(0);
        border.setStroke(2,GOLD);
        candidate.setForeground(focused?border:null);
      });
      candidate.setBackground(new Iron(false,false));
      // A row is disabled while a join is in progress or when the match reports no free slots.
      candidate.setEnabled(!discovery.phase.equals("joining")&&match.optInt("available")>0);
      list.addView(candidate,new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,116));
      // Joining replaces the current session, so a confirmation appears only when there is one.
      candidate.setOnClickListener(view->{
        Runnable join=()->host.joinDiscovered(key);
        if(hasSession) confirm("Join this game?",
            "Unsaved campaign progress will be replaced. Your saves are kept.","Join",join);
        else join.run();
      });
    }
    // The same button reads Cancel while discovery is busy, because back() cancels the running
    // search before leaving.
    button(page,discovery.busy()?"Cancel":"Back",112,825,300,76,false,this::back);
    button(page,"Refresh",1030,825,380,76,true,()->discovery.command("browse",null)).setEnabled(
        !discovery.busy());
    label(page,"Refresh to look for more games.",112,920,1298,50,22,MUTED,false);
    refresh();
    if(autoRefresh) discovery.command("browse",null);
  }

  /**
   * Returns the smallest listed value above `current`, or wraps to the first one. With
   * {2,4,6,8,12,16}: 8 gives 12, 16 gives 2, and an unlisted 5 gives 6. `values` must be ascending
   * and non-empty.
   */
  private int nextChoice(int current,int[]values){
    for(int value:values)if(value>current)return value;
    return values[0];
  }
  /**
   * Adds a captioned button for one host setting. Pressing it records its title in `hostFocus`
   * before running the action, so the rebuilt page refocuses the same button.
   */
  private void hostChoice(String title,String value,int x,int y,Runnable action){
    label(page,title,x,y,610,34,23,MUTED,false);
    Button button=button(page,value,x,y+40,610,64,false,()->{hostFocus=title;action.run();});
    button.setContentDescription(title+": "+value);
    if(title.equals(hostFocus))button.requestFocus();
  }
  /**
   * Offers two private ways to join: opening an invitation file through the host, or typing the
   * host's 64-character identity into a modal.
   */
  private void showAdvancedJoin(){
    screen="advancedJoin";
    base("Advanced joining");
    FrameLayout panel=panel(84,230,1368,600,"PRIVATE CONNECTIONS");
    button(panel,"Open invitation file",40,110,620,78,false,host::chooseInvitation);
    button(panel,"Join with host identity",40,220,620,78,false,()->{
      FrameLayout prompt=modal("Host identity","Paste the 64-character identity shared by the host.",440);
      EditText identity=new EditText(getContext());
      identity.setSingleLine(true);
      identity.setTextColor(IVORY);
      identity.setTextSize(24);
      place(prompt,identity,42,205,730,70);
      button(prompt,"Join",410,335,364,66,true,()->{
        String value=identity.getText().toString().trim();
        // The identity must be exactly 64 hex digits and is lowercased before joining. A bad value
        // keeps the modal open and shows a notice.
        if(!value.matches("[0-9a-fA-F]{64}")){
          notice="Enter the full 64-character host identity.";
          refresh();
          return;
        }
        back();
        host.joinDiscovered(value.toLowerCase(Locale.ROOT));
      });
      button(prompt,"Cancel",42,335,330,66,false,this::back);
    });
    label(panel,"Most players can use Find games.\n\nPrivate invitation files reserve one player slot. Host identities connect through discovery. Keep invitations private.",720,110,580,330,26,MUTED,false);
    footer(false);
    refresh();
  }

  /**
   * Builds the host setup page from `hostConfig`. Every choice edits the config and rebuilds this
   * same page, so the values shown are always current.
   */
  private void showHostSetup(){
    screen="host";
    notice="";
    base("Host a match");
    // Brings the config in line with the installed game before anything is shown.
    hostConfig.normalize(host.hosting().game);
    ArrayList<String>addresses=host.hosting().addresses();
    // Keeps the chosen address if it is still offered, otherwise takes the first address, or empty
    // when there are none.
    if(!addresses.contains(hostAddress)) hostAddress=addresses.isEmpty()?"":addresses.get(0);
    button(page,"Match name: "+hostConfig.matchName,112,220,1298,74,false,()->{
      EditText field=new EditText(getContext());
      field.setSingleLine(true);
      field.setText(hostConfig.matchName);
      field.setSelectAllOnFocus(true);
      field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(48)});
      new AlertDialog.Builder(getContext()).setTitle("Match name").setView(field)
          .setNegativeButton("Cancel",null).setPositiveButton("Save",(dialog,which)->{
            String matchName=field.getText().toString().trim();
            // Accepts 1 to 48 printable ASCII characters, space through tilde. Any other value
            // keeps the old name and shows a notice.
            if(!matchName.matches("[ -~]{1,48}")){
              setNotice("Use 1–48 simple letters, numbers or symbols."); return;
            }
            hostConfig.matchName=matchName; showHostSetup();
          }).show();
    });
    hostChoice("Game mode",hostConfig.name(),112,320,()->{
      // Steps to the next of the four modes, wrapping around. A mode not in the list has index -1
      // and moves to the first.
      hostConfig.mode=RuneHostConfig.MODES[
          (Arrays.asList(RuneHostConfig.MODES).indexOf(hostConfig.mode)+1)%4];
      showHostSetup();
    });
    hostChoice("Visibility",hostConfig.discoverable?"Public · Find games":"Private invitation",
        800,320,()->{hostConfig.discoverable=!hostConfig.discoverable;showHostSetup();});
    // Capacity steps through 2, 4, 6, 8, 12 and 16, then back to 2.
    hostChoice("Player capacity · includes you",Integer.toString(hostConfig.players),112,435,()->{
      hostConfig.players=nextChoice(hostConfig.players,new int[]{2,4,6,8,12,16});
      showHostSetup();
    });
    hostChoice("Starting bots",Integer.toString(hostConfig.bots),800,435,()->{
      // Starting bots cycle from 0 to players-1. With 4 slots the values are 0, 1, 2, 3, then 0.
      hostConfig.bots=(hostConfig.bots+1)%hostConfig.players;showHostSetup();
    });
    hostChoice("Laws of Battle","Players and bots",112,665,()->showBattleLaws("host"));
    hostChoice("Map rotation",hostConfig.maps.isEmpty()?"Choose maps":
      hostConfig.maps.get(0)+(hostConfig.maps.size()>1?" + "+(hostConfig.maps.size()-1)+" more":""),
      112,550,this::showHostMaps);
    hostChoice("Match rules",(hostConfig.score==0?"No score limit":hostConfig.score+" points")+" · "+
        (hostConfig.minutes==0?"No time limit":hostConfig.minutes+" min"),800,550,this::showHostRules);

    label(page,"Player capacity includes the host, other players and bots.\nThe host must remain open while others play.",112,780,1298,50,20,MUTED,false);
    button(page,"Back",112,840,300,76,false,this::back);
    Button start=button(page,"Start & join",1030,840,380,76,true,()->confirm("Start this match?",
        (hostConfig.discoverable?"Your match will appear in Find games. ":
          hostAddress.equals("127.0.0.1")?"Offline private match on this device with bots. ":
            "Share a separate invitation with each player. ")+
        "Unsaved campaign progress will be replaced; saved games are kept.","Host",()->{
          try{host.hosting().start(hostConfig,hostAddress);showMultiplayer();
          }catch(RuntimeException e){setNotice(e.getMessage());}
        }));
    // Start needs a ready host, at least one map, and either a public match or a network address.
    refreshers.add(()->start.setEnabled(host.ready()&&
        (hostConfig.discoverable||!hostAddress.isEmpty())&&!hostConfig.maps.isEmpty()));
    status=label(page,"",445,840,550,76,23,MUTED,false);
    refresh();
  }

  /**
   * Shows one toggle row per battle law, for four sources: "new" and "campaign" edit the campaign
   * laws, "host" edits the laws for the next hosted match, and "match" shows the live host's laws
   * read-only. Each toggle saves the change and rebuilds the page.
   */
  private void showBattleLaws(String source){
    boolean multiplayer=source.equals("host")||source.equals("match");
    boolean live=source.equals("match");
    screen=source.equals("host")?"hostLaws":source.equals("match")?"matchLaws":
        source.equals("new")?"newLaws":"campaignLaws";
    base("Laws of Battle / "+(multiplayer?"Multiplayer":"Single player"));
    // Live laws come from the native engine, host laws from hostConfig, and campaign laws from
    // settings.
    int laws=live?MainActivity.nativeBattleLaws():
        (multiplayer?hostConfig.laws:RuneBattleLaws.campaign(settings));
    ScrollView scroll=place(panel(84,200,1368,674,live?"CURRENT HOST RULES":
        multiplayer?"NEW HOSTED MATCH · PLAYERS AND BOTS":"CAMPAIGN · PLAYERS AND ELIGIBLE ENEMIES"),
        new ScrollView(getContext()),24,100,1320,550);
    scroll.setFillViewport(false);
    scroll.setClipToPadding(false);
    scroll.setPadding(0,0,14,8);
    scroll.setVerticalScrollBarEnabled(true);
    scroll.setScrollbarFadingEnabled(false);
    scroll.setContentDescription("Laws of Battle rules");
    LinearLayout list=new LinearLayout(getContext());
    list.setOrientation(LinearLayout.VERTICAL);
    scroll.addView(list,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT));
    // Row i controls the law bit 1<<i.
    for(int i=0;i<RuneBattleLaws.NAMES.length;i++){
      int bit=1<<i;
      // Campaign-locked bits: disabled in campaign; 1024: campaign only; Crossed-weapon block and
      // Dual-sword start need Dual wield.
      boolean lockedRow=live||(!multiplayer&&(bit&RuneBattleLaws.CAMPAIGN_LOCKED)!=0)||(multiplayer&&bit==1024)||
          ((bit==RuneBattleLaws.CROSS||bit==RuneBattleLaws.DUAL_SWORDS)&&(laws&RuneBattleLaws.DUAL)==0);
      // The toggle shows the effective laws, which may differ from the raw stored bits.
      boolean enabled=(RuneBattleLaws.effective(laws)&bit)!=0;
      FrameLayout row=new FrameLayout(getContext());
      row.setBackground(new Iron(false,false,enabled,false));
      LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,166);
      layoutParams.bottomMargin=12;
      list.addView(row,layoutParams);
      BattleLawIcon icon=new BattleLawIcon(getContext(),i,lockedRow);
      place(row,icon,20,36,78,78);
      label(row,RuneBattleLaws.NAMES[i],116,15,1010,40,28,lockedRow?MUTED:IVORY,false);
      // The restriction text follows the same order as the lock rules above, so the first one that
      // applies is the one shown.
      String restriction=!multiplayer&&(bit&RuneBattleLaws.CAMPAIGN_LOCKED)!=0?"Disabled in campaign":
          multiplayer&&bit==1024?"Campaign only":
          ((bit==RuneBattleLaws.CROSS||bit==RuneBattleLaws.DUAL_SWORDS)&&(laws&RuneBattleLaws.DUAL)==0)?"Requires dual wield":
          live?"Host rule":"";
      String summary=(restriction.isEmpty()?"":restriction+" · ")+RuneBattleLaws.HELP[i];
      TextView detail=label(row,summary,116,63,1050,90,23,MUTED,false);
      detail.setGravity(Gravity.TOP);
      detail.setLineSpacing(2,1);
      // The toggle is only a picture of the state: the transparent full-row button below takes
      // clicks, focus and accessibility.
      ToggleButton toggle=place(row,new ToggleButton(getContext()),1190,53,80,54);
      toggle.setTextOn("");
      toggle.setTextOff("");
      toggle.setChecked(enabled);
      toggle.setBackground(new ToggleArt());
      toggle.setPadding(0,0,0,0);
      toggle.setMinWidth(0);
      toggle.setMinimumWidth(0);
      toggle.setMinHeight(0);
      toggle.setMinimumHeight(0);
      toggle.setStateListAnimator(null);
      toggle.setClickable(false);
      toggle.setFocusable(false);
      toggle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      toggle.setAlpha(lockedRow?0.45f:1f);
      Button act=button(row,"",0,0,1288,166,false,()->{
        if(multiplayer){
          // XOR flips just this bit. For host laws, normalBloodlust and the saved preference are
          // updated at once.
          hostConfig.laws^=bit;
          hostConfig.normalBloodlust=(hostConfig.laws&RuneBattleLaws.NORMAL)!=0;
          settings.prefs.edit().putInt("laws.host",hostConfig.laws).apply();
        }else{
          RuneBattleLaws.campaign(settings,RuneBattleLaws.campaign(settings)^bit);
        }
        // Rebuilding the same screen does not touch history, and focus returns to this row through
        // its "law:" tag.
        showBattleLaws(source);
      });
      act.setTag("law:"+i);
      act.setBackgroundColor(Color.TRANSPARENT);
      act.setContentDescription(RuneBattleLaws.NAMES[i]+", "+
          (enabled?"On":"Off")+(restriction.isEmpty()?"":", "+restriction));
      act.setEnabled(!lockedRow);
    }
    FrameLayout bottom=place(page,new FrameLayout(getContext()),0,906,1536,118);
    bottom.setBackgroundColor(0xee0b1011);
    button(bottom,"Back",50,24,210,58,false,this::back);
    label(bottom,live?"Rules are set by the host":"Applies to players and eligible enemies",300,24,600,58,22,MUTED,false);
    // Only the "new" source offers starting the campaign. The other editable sources offer a
    // button that cycles the physics mode.
    if(source.equals("new"))button(bottom,"Begin campaign",1000,24,470,58,true,()->
      confirm("Start a new campaign?","Use these Laws of Battle. Unsaved progress will be replaced; existing save slots are kept.","Begin",()->
        runSession(1,9)));
    else if(!live)button(bottom,"Physics: "+RuneSettings.PHYSICS[
      multiplayer?hostConfig.physics:settings.get("physics")],930,24,540,58,false,()->{
        // Host physics is saved under its own preference; campaign physics goes through settings.
        if(multiplayer){hostConfig.physics=(hostConfig.physics+1)%3;settings.prefs.edit()
          .putInt("laws.hostPhysics",hostConfig.physics).apply();}
        else settings.set("physics",(settings.get("physics")+1)%3);
        showBattleLaws(source);
      });
  }

  /**
   * Edits team layout, score and time limits, physics, and mode-specific extras of the next hosted
   * match. Each choice edits `hostConfig` and rebuilds this page.
   */
  private void showHostRules(){
    screen="hostRules";
    base("Match rules");
    // Team size applies only outside the "dm" mode. Arena team size cycles 1 to 4, and team count
    // cycles 2, 3, 4, then 2; the config is normalized again after either change.
    if(!hostConfig.mode.equals("dm"))hostChoice(hostConfig.mode.equals("arena")?"Arena team size":"Teams",
      hostConfig.mode.equals("arena")?hostConfig.arenaSize+" vs "+hostConfig.arenaSize:
      Integer.toString(hostConfig.teams),112,240,()->{if(hostConfig.mode.equals("arena"))hostConfig.arenaSize=hostConfig.arenaSize%4+1;else hostConfig.teams=hostConfig.teams==4?2:hostConfig.teams+1;hostConfig.normalize(host.hosting().game);showHostRules();});
    // Score and time limit are never both zero. If a step sets the score to 0 while there is no
    // time limit, the time limit becomes 10 minutes.
    hostChoice(hostConfig.mode.equals("arena")?"Round limit":"Score limit",hostConfig.score==0?"No limit":Integer.toString(hostConfig.score),800,240,()->{hostConfig.score=nextChoice(hostConfig.score,new int[]{0,5,10,20,30,50,100});if(hostConfig.score==0&&hostConfig.minutes==0)hostConfig.minutes=10;showHostRules();});
    // Likewise, reaching no time limit while there is no score limit sets the score limit to 20.
    hostChoice("Time limit",hostConfig.minutes==0?"No limit":hostConfig.minutes+" minutes",112,360,()->{hostConfig.minutes=nextChoice(hostConfig.minutes,new int[]{0,5,10,15,20,30,60});if(hostConfig.minutes==0&&hostConfig.score==0)hostConfig.score=20;showHostRules();});
    hostChoice("Laws of Battle","Choose permitted moves",800,360,()->showBattleLaws("host"));
    hostChoice("Physics mode",RuneSettings.PHYSICS[hostConfig.physics],112,580,()->{hostConfig.physics=(hostConfig.physics+1)%3;settings.prefs.edit().putInt("laws.hostPhysics",hostConfig.physics).apply();showHostRules();});
    if(hostConfig.mode.equals("headball"))hostChoice("Severed limbs score",hostConfig.limbs?"On":"Off",112,480,()->{hostConfig.limbs=!hostConfig.limbs;showHostRules();});
    // The network choice is offered only for private matches. It cycles through the offered
    // addresses, and an empty address is shown as offline.
    if(!hostConfig.discoverable){ArrayList<String>addresses=host.hosting().addresses();
      hostChoice("Network",hostAddress.equals("127.0.0.1")||hostAddress.isEmpty()?"Offline (this device)":hostAddress,800,480,()->{if(!addresses.isEmpty())hostAddress=addresses.get((addresses.indexOf(hostAddress)+1)%addresses.size());showHostRules();});}
    label(page,"These rules apply to the new hosted match. Campaign preferences are unchanged.\nKicks, shield bash, dual wield and bloodlust moves follow the host’s supported combat rules.",112,650,1298,130,25,MUTED,false);
    footer(false);refresh();
  }

  /**
   * Edits the ordered map rotation for the next hosted match: the selected list on the left with
   * reorder and remove buttons, and the maps that can be added on the right. Every change rebuilds
   * this page.
   */
  private void showHostMaps(){
    screen="maps";
    notice="";
    base("Map rotation");
    label(page,hostConfig.name()+" · selected order · up to 32 maps",84,198,1350,55,26,MUTED,false);
    FrameLayout selected=panel(44,270,712,570,"SELECTED ROTATION");
    FrameLayout available=panel(780,270,712,570,"AVAILABLE MAPS");
    ScrollView selectedScroll=place(selected,new ScrollView(getContext()),26,95,660,450);
    LinearLayout selectedList=new LinearLayout(getContext());
    selectedList.setOrientation(LinearLayout.VERTICAL);
    selectedScroll.addView(selectedList);
    // `item` captures each row's index, so up and down swap it with its neighbour. Up is disabled
    // on the first row and down on the last, which keeps the swap indices in range.
    for(int i=0;i<hostConfig.maps.size();i++){
      String map=hostConfig.maps.get(i);
      FrameLayout row=new FrameLayout(getContext());
      selectedList.addView(row,new LinearLayout.LayoutParams(660,82));
      label(row,(i+1)+". "+map,0,0,370,74,25,IVORY,false);
      int item=i;
      Button up=button(row,"↑",375,6,72,64,false,()->{Collections.swap(hostConfig.maps,item,item-1);showHostMaps();});
      up.setEnabled(i>0);
      up.setContentDescription("Move "+map+" earlier");
      Button down=button(row,"↓",455,6,72,64,false,()->{Collections.swap(hostConfig.maps,item,item+1);showHostMaps();});
      down.setEnabled(i+1<hostConfig.maps.size());
      down.setContentDescription("Move "+map+" later");
      button(row,"Remove",535,6,120,64,false,()->{hostConfig.maps.remove(item);showHostMaps();});
    }
    ScrollView availableScroll=place(available,new ScrollView(getContext()),26,95,660,450);
    LinearLayout availableList=new LinearLayout(getContext());
    availableList.setOrientation(LinearLayout.VERTICAL);
    availableScroll.addView(availableList);
    for(String map:hostConfig.available(host.hosting().game)){
      FrameLayout row=new FrameLayout(getContext());
      availableList.addView(row,new LinearLayout.LayoutParams(660,82));
      // A map can be added once, and only while fewer than 32 are chosen. The check is repeated in
      // the handler as well as in the enabled state.
      Button add=button(row,(hostConfig.maps.contains(map)?"✓  ":"+  ")+map,0,4,660,72,false,()->{
        if(hostConfig.maps.size()<32&&!hostConfig.maps.contains(map)){hostConfig.maps.add(map);showHostMaps();}
      });
      add.setEnabled(!hostConfig.maps.contains(map)&&hostConfig.maps.size()<32);
    }
    // This button and back() both refuse to leave with an empty rotation.
    button(page,"Back",112,865,300,68,false,()->{
      if(hostConfig.maps.isEmpty()){setNotice("Choose at least one map.");return;}
      back();
    });
    label(page,hostConfig.maps.size()+(hostConfig.maps.size()==1?" map selected":" maps selected"),800,865,610,68,25,GOLD,false);
    status=label(page,"",112,950,1290,50,22,MUTED,false);refresh();
  }

  /**
   * Shows invitation options for the match this device hosts, and falls back to the multiplayer
   * page when hosting is not ready.
   */
  void showInvitations(){
    RuneHosting hosting=host.hosting();
    if(!hosting.ready()){showMultiplayer();return;}
    screen="invitations";
    notice="";
    base("");
    // Slot 1 belongs to the host, so invitations start at slot 2 and cannot exceed the player
    // count.
    invitationSlot=Math.max(2,Math.min(invitationSlot,hosting.players));
    label(page,"Invite players",112,185,1250,85,58,IVORY,true);
    // Public matches assign slots themselves, so the page shows only the discovery status.
    if(hosting.discoverable){
      label(page,"Public match · friends choose Multiplayer → Find games",112,300,1250,100,30,IVORY,false);
      TextView publicStatus=label(page,hosting.discoveryStatus,112,420,1250,140,28,MUTED,false);
      refreshers.add(()->publicStatus.setText(hosting.discoveryStatus));
      label(page,"Player slots are assigned automatically. Keep this host open.\nSome networks may block peer connections; private invitations remain available for other matches.",112,610,1250,130,26,MUTED,false);
      button(page,"Back",112,825,300,76,false,this::back);
      refresh();
      return;
    }
    label(page,"Hosting on "+hosting.address+" · your device uses player slot 1",112,290,1250,70,28,IVORY,false);
    label(page,"Send a different invitation to each player. They choose Multiplayer → Join with invitation.\nKeep invitations private; anyone holding one can use that slot.\nThe host must stay open. For remote play, use a shared VPN or reachable direct connection.",112,380,1250,160,26,MUTED,false);
    hostChoice("Invitation slot","Player "+invitationSlot,112,565,()->{
      // Cycles 2 up to the player count, then back to 2.
      invitationSlot=invitationSlot>=hosting.players?2:invitationSlot+1;showInvitations();
    });
    button(page,"Share invitation",800,605,610,64,true,()->{
      try{hosting.share(invitationSlot);}catch(Exception e){setNotice("Could not share: "+e.getMessage());}
    });
    button(page,"Save invitation file",800,705,610,64,false,()->host.saveInvitation(invitationSlot));
    button(page,"Back",112,825,300,76,false,this::back);
    status=label(page,"",455,820,955,95,24,MUTED,false);refresh();
  }

  /**
   * Shown when the player dies outside multiplayer. Back is disabled here, so the player must
   * retry, load or return to the title.
   */
  private void showDeath(){
    if(host.multiplayer()){
      showMultiplayer();
      return;
    }
    screen="death";
    base("");
    label(page,"You have fallen",112,190,900,92,64,IVORY,true);
    boolean arena=host.practiceArena();
    TextView reason=label(page,"",112,282,1150,65,28,MUTED,false);
    // Arena fights restart with session kind 8 and checkpoints with kind 4, both in slot 10.
    Button fight=button(page,arena?"Restart fight":"Retry checkpoint",112,388,590,86,true,
      ()->runSession(host.practiceArena()?8:4,10));
    Button load=button(page,"Load game",112,492,590,86,false,()->showSaves(false));
    button(page,"Return to title",112,596,590,86,false,()->{titleMode=true;showHome();});
    refreshers.add(()->{
      // Slot 10 is the checkpoint file; without it the retry button stays disabled outside the
      // arena.
      File save=saveFile(10);
      boolean available=save!=null&&save.isFile();
      fight.setEnabled(host.ready()&&(arena||available));
      reason.setText(arena?"Restart this practice fight. Your campaign saves are kept.":
          available?"Return to a checkpoint or load a saved game.":
          "No checkpoint is available. Load a saved game or return to the title.");
      load.setEnabled(host.ready());
    });
    status=label(page,notice,112,726,1150,110,25,MUTED,false);
    refresh();
  }

  /**
   * Takes the first metadata line, removes a ".run" or ".rsa" ending in any case, and splits camel
   * case into words, so "DarkForest.RSA" becomes "Dark Forest". With no session or an empty line,
   * a fixed name is shown.
   */
  private String chapter(){
    if(!hasSession) return "Open Rune";
    String[]parts=host.metadata().split("\n");
    if(parts.length==0||parts[0].isEmpty()) return "Open Rune";
    return parts[0].replaceAll("(?i)\\.(run|rsa)$","").replaceAll("([a-z])([A-Z])","$1 $2");
  }

  /**
   * Shows the list of sections for one settings tab. Each row opens showSection() with the tab
   * remembered in lastSettings.
   */
  void showSettings(String tab){
    if(!Arrays.asList(TABS).contains(tab)&&!tab.equals("Support")&&!tab.equals("Connection")) tab="Video";
    lastSettings=tab;
    screen="settings:"+tab;
    settingsFrame(tab,tab);
    FrameLayout panel=panel(370,216,1122,650,tab.equals("Support")?"HELP & SUPPORT":tab.toUpperCase(Locale.ROOT));
    String[]sections=RuneMenuSections.sections(tab);
    // Section rows are 98 apart starting at y 96, so at most about five fit in the 650-high panel.
    for(int i=0;i<sections.length;i++){
      String section=sections[i];
      FrameLayout item=place(panel,new FrameLayout(getContext()),36,96+i*98,1050,84);
      item.setBackground(new Iron(false,false));
      label(item,RuneMenuSections.title(section),26,10,940,36,26,IVORY,false);
      label(item,RuneMenuSections.subtitle(section),26,47,940,28,19,MUTED,false);
      label(item,"›",996,0,36,84,34,MUTED,true).setGravity(Gravity.CENTER);
      Button open=button(item,"",0,0,1050,84,false,()->showSection(lastSettings,section));
      open.setBackgroundColor(Color.TRANSPARENT);
      open.setContentDescription(RuneMenuSections.title(section)+", "+RuneMenuSections.subtitle(section));
    }
    if(tab.equals("Video")&&settings.comparing)button(panel,"Restore my visuals",36,586,1050,52,false,()->{
      settings.compare();showSettings("Video");});
    footer(false);
    refresh();
    // Posted after base()'s own restore, so remembered focus wins, and the first section is
    // focused only when nothing was remembered.
    panel.post(()->{if(rememberedFocus.getOrDefault(screen,"").isEmpty())focusFirstControl(panel);});
  }

  /**
   * Builds the titled page with the tab column on the left. The active tab is drawn with
   * ornaments, and the Connection tab appears only while it is the one shown.
   */
  private void settingsFrame(String active,String detail){
    base(detail);
    int y=210;
    for(String tab:TABS){
      // Tab buttons go through selectCategory(), so switching tabs replaces the settings entry in
      // history instead of adding one.
      button(page,tab,44,y,292,62,tab.equals(active),()->selectCategory(tab));
      y+=76;
    }
    button(page,"About & support",44,690,292,62,active.equals("Support"),()->selectCategory("Support"));
    if(active.equals("Connection")) button(page,"Connection",44,780,292,62,true,()->showSettings("Connection"));
  }

  /**
   * Shows one settings section: the controls on the left, a details panel on the right, and
   * section-specific extras below the controls. Long sections get a scroll view sized to leave
   * room for those extras.
   */
  private void showSection(String tab,String section){
    // The combat section is the battle-law page: live host laws during multiplayer, campaign laws
    // otherwise.
    if(section.equals("combat")){showBattleLaws(host.multiplayer()?"match":"campaign");return;}
    lastSettings=tab;
    screen="settings:"+tab+":"+section;
    settingsFrame(tab,tab+" / "+RuneMenuSections.title(section));
    FrameLayout panel=panel(370,216,750,650,RuneMenuSections.title(section).toUpperCase(Locale.ROOT));
    FrameLayout helpPanel=panel(1140,216,352,650,"DETAILS");
    settingHelp=label(helpPanel,RuneMenuSections.help(section),26,100,300,470,23,IVORY,false);
    String[] rows=RuneMenuSections.keys(section);
    int automaticHeight=0;
    // Sliders, which have no choices, take 102 units and choice rows 74. Keys ending in "Manual"
    // are skipped because customRate() edits them.
    for(String key:rows) if(!key.endsWith("Manual"))automaticHeight+=settings.items.get(key).choices==null?102:74;
    // Space kept free below the controls for each section's extra widgets.
    int reserved=section.equals("effects")?116:section.equals("vibration")?168:section.equals("display")?112:
        section.equals("textures")?154:
        section.equals("camera")?170:(section.equals("touch")||section.equals("hud")||section.equals("campaign"))?100:24;
    // The display section reserves 112, leaving 446: five choice rows (370) fit directly, while
    // seven (518) need scrolling.
    int viewportHeight=558-reserved;
    FrameLayout content=panel;
    int hostX=36,hostY=92,hostWidth=678;
    // Scrolling is used only when the rows overflow and at least 180 units of viewport remain.
    if(automaticHeight>viewportHeight&&viewportHeight>=180){
      ScrollView viewport=place(panel,new ScrollView(getContext()),36,92,678,viewportHeight);
      viewport.setFillViewport(false);
      viewport.setClipChildren(true);
      viewport.setClipToPadding(true);
      viewport.setVerticalScrollBarEnabled(true);
      viewport.setScrollbarFadingEnabled(false);
      viewport.setContentDescription(RuneMenuSections.title(section)+" controls");
      viewport.setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
      content=new FrameLayout(getContext());
      viewport.addView(content,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.WRAP_CONTENT));
      // Inside the scroll view rows start at its origin and are narrower, leaving room for the
      // scroll bar.
      hostX=0;hostY=0;hostWidth=664;
    }
    int row=hostY;
    for(String key:rows) if(!key.endsWith("Manual")){
      if(settings.items.get(key).choices==null){slider(content,key,hostX,row,hostWidth);row+=102;}
      else{row(content,key,hostX,row,hostWidth,74);row+=74;}
    }
    // The next free y is just below the rows, or just below the viewport when the rows scroll.
    row=content==panel?row+14:viewportHeight+92+14;
    if(section.equals("display")){
      TextView methodStatus=label(panel,host.scalingStatus()+"\n"+host.timingStatus(),36,548,678,88,19,MUTED,false);
      refreshers.add(()->methodStatus.setText(host.scalingStatus()+"\n"+host.timingStatus()));
    }
    if(section.equals("camera")){
      TextView cameraStatus=label(panel,host.cameraStatus(),36,400,678,150,24,GOLD,false);
      refreshers.add(()->cameraStatus.setText(host.cameraStatus()));
    }
    if(section.equals("textures")){
      // Kept in a field so updateTextureInstallStatus() can write to it when the install status
      // changes.
      textureInstallLabel=label(panel,"",36,490,678,136,21,MUTED,false);
      refreshers.add(this::updateTextureInstallStatus);
      updateTextureInstallStatus();
    }
    if(section.equals("effects")){
      Button compare=button(panel,"",36,554,678,64,false,()->{
        settings.compare();refresh();});
      refreshers.add(()->compare.setText(settings.comparing?"Restore my visuals":"Compare original visuals"));
    }
    // The edit buttons sit below the rows, but never above y 300.
    if(section.equals("touch"))button(panel,"Edit touch controls",36,row>300?row:300,678,72,false,host::editTouch);
    if(section.equals("hud"))button(panel,"Edit HUD layout",36,row>300?row:300,678,72,false,host::editHud);
    if(section.equals("campaign"))button(panel,"Campaign character & skin",36,250,678,72,false,
        ()->showCharacters(true));
    if(section.equals("gamepad"))label(panel,host.controllerStatus(),36,106,678,96,25,GOLD,false);
    if(section.equals("gamepad"))label(panel,"Move / look: left / right stick\nJump: A · Crouch / dive: B\nAttack: X / RT · Block: LB / LT (timed = parry)\nUse: Y · Target lock-on: left-stick click (L3)\nThrow: RB · Kick: right-stick click (R3)\nRune Power: Select / View · Pause: Start\nWeapons: D-pad · Shield bash: double-tap Block\nTwo-hand slam: 2× Jump, then Attack\nBloodlust: double-tap Jump or Block + Attack",36,220,678,390,23,IVORY,false);
    if(section.equals("input"))label(panel,"Keyboard: WASD move · Enter attack · Space jump\nRight Ctrl block (timed = parry) · Left Ctrl use\nL key or Middle-Mouse: target lock-on\nE Rune Power · F kick · Q throw · Escape menu",36,Math.max(350,row+8),678,210,23,MUTED,false);
    if(section.equals("vibration")){
      button(panel,"Test vibration",36,492,678,64,false,host::testRumble);
      TextView rumbleStatus=label(panel,host.rumbleStatus(),36,564,678,72,20,MUTED,false);
      refreshers.add(()->rumbleStatus.setText(host.rumbleStatus()));
    }
    if(section.equals("updates")){
      label(panel,RuneUpdates.identity(),36,92,678,80,23,GOLD,false);
      TextView updateStatus=label(panel,RuneUpdates.current.message,36,180,678,90,24,IVORY,false);
      Button check=button(panel,"Check for updates",36,280,328,64,false,
          ()->RuneUpdates.check(getContext(),true));
      Button startup=button(panel,"",386,280,328,64,false,()->RuneUpdates.setAutomatic(
          getContext(),!RuneUpdates.automatic(getContext())));
      Button open=button(panel,"Open releases page",36,365,678,64,false,()->{
        if(!RuneUpdates.open(getContext()))setNotice("Could not open your browser.");});
      TextView notes=label(panel,"",36,450,678,170,22,MUTED,false);
      notes.setMovementMethod(new ScrollingMovementMethod());
      notes.setVerticalScrollBarEnabled(true);
      // One updater drives the whole updates panel from RuneUpdates.current, so a check finishing
      // in the background shows up on the next refresh.
      refreshers.add(()->{
        RuneUpdates.Result update=RuneUpdates.current;
        updateStatus.setText(update.message);
        check.setEnabled(!update.busy);
        startup.setText(RuneUpdates.automatic(getContext())?"Startup checks: On":"Startup checks: Off");
        open.setText(update.available?"View update & downloads":"Open releases page");
        notes.setText(update.notes.isEmpty()?"The client and host must use compatible network and gameplay rules. Your saves, settings and game files stay separate from updates.":
            update.notes);
      });
    }
    if(section.equals("crash-report")){
      // A pending crash is an alert that has not been dismissed; the saved report may exist
      // without one.
      boolean crashLogExists=RuneCrashReporter.hasCrashReport(getContext());
      boolean pending=RuneCrashReporter.hasPendingCrash(getContext());
      label(panel,(pending?"A crash report was captured from your last session.":
          crashLogExists?"Saved crash report available (last-crash.txt).":
          "No recent crash recorded."),
          36,92,678,76,24,pending?GOLD:IVORY,false);
      label(panel,RuneCrashReporter.summaryLine(getContext()),36,174,678,86,21,MUTED,false);
      button(panel,crashLogExists?"Report crash on GitHub (pre-filled)":"Report a bug or feature request on GitHub",
          36,274,678,68,true,()->setNotice(RuneCrashReporter.openGitHubIssue(getContext())
              ?"Crash log copied to clipboard; opening GitHub."
              :"Could not open your browser."));
      if(crashLogExists)button(panel,"Share crash log",36,356,328,64,false,()->{
        if(!RuneCrashReporter.shareCrashLog(getContext()))setNotice("No crash log to share.");});
      if(pending)button(panel,"Dismiss alert",386,356,328,64,false,()->{
        RuneCrashReporter.clearPendingCrash(getContext());
        setNotice("Crash alert dismissed.");
        showSection("Support","crash-report");});
      label(panel,"Nothing is uploaded automatically. Tapping Report on GitHub copies the full report to your clipboard and opens a pre-filled issue you can review before submitting.",36,442,678,160,21,MUTED,false);
    }
    if(section.equals("support")){
      button(panel,"Licenses & notices",36,120,678,72,false,()->showNotices("licenses"));
      button(panel,"Change game files (Steam / GOG)",36,210,678,72,false,
              ()->confirm("Change game files","Select a different Rune Classic (Steam) or Rune Gold (GOG) folder? Your saves, settings, and texture packs will be kept.","Continue",host::changeGameFiles));
      button(panel,"Developer tools",36,300,678,72,false,this::showDeveloper);
      label(panel,"Open Rune · SurrealEngine fork\nNative ARM64 · Vulkan\nRequires your original Rune game files (Steam or GOG).",
          36,410,678,170,24,MUTED,false);
    }
    // Section pages are the only ones whose footer offers Reset.
    footer(true);
    refresh();
    panel.post(()->{if(rememberedFocus.getOrDefault(screen,"").isEmpty())focusFirstControl(panel);});
    // These lines run after refresh() and set the status text again for these sections.
    if(section.equals("campaign")) status.setText("Applies to a new campaign; saves retain their difficulty.");
    if(section.equals("combat")||section.equals("enemies"))status.setText(host.multiplayer()?"Host-controlled during multiplayer":"Campaign preference · multiplayer uses host rules");
  }

  /**
   * Keys the host decides during multiplayer. The menu refuses to change them then, and Reset
   * skips them.
   */
  private boolean hostControlled(String key){
    return host.multiplayer()&&Arrays.asList("difficulty","tactics","kick","bash",
        "dualWield","bloodlustMoves","normalBloodlust","physics").contains(key);
  }

  /**
   * Returns why a setting cannot be used now, or an empty string when it can. row() then draws an
   * Unavailable button in place of the control.
   */
  private String dependency(String key){
    if(key.equals("soundRemaster")&&!new File(RuneGameFiles.gameDir(getContext()),"SoundPacks/OpenRune-Layered-v1/runtime.json").isFile()) return "Optional sound pack is not installed. Original sounds will be used.";
    if((key.equals("materialMaps")||key.equals("shadowLights")||key.equals("materialLighting")||
        key.equals("environmentProbes"))&&settings.get("pixelLighting")!=1)
      return "Requires Remastered lighting. Your saved choice is kept.";
    if(key.equals("scalingMethod")&&settings.get("resolution")==0)
      return "Native resolution bypasses upscaling. Your saved method is kept.";
    return "";
  }

  /**
   * Writes the setting's name, hint and any host or dependency warning into the details panel. It
   * does nothing outside section pages, where `settingHelp` is null.
   */
  private void updateHelp(String key){
    if(settingHelp==null) return;
    RuneSettings.Item item=settings.items.get(key);
    String warning=hostControlled(key)?"Host-controlled in this match.":dependency(key);
    settingHelp.setText(item.name+"\n\n"+item.hint+(warning.isEmpty()?"":"\n\n"+warning));
  }

  /**
   * Opens a numeric entry overlay for the custom FPS target or refresh rate, starting from the
   * stored "Manual" value. A valid number is saved through settings.customRate(); a bad one leaves
   * the overlay open with an error.
   */
  private void customRate(String key){
    boolean refresh=key.equals("refresh");
    FrameLayout layer=modal(refresh?"Custom refresh rate":"Custom FPS target",
        refresh?"Enter a supported display rate from 30 to 1000 Hz.":"Enter a game target from 30 to 1000 FPS.",500);
    EditText edit=new EditText(getContext());
    edit.setSingleLine(true);
    edit.setTextColor(IVORY);
    edit.setTextSize(TypedValue.COMPLEX_UNIT_PX,28);
    edit.setBackgroundTintList(ColorStateList.valueOf(GOLD));
    edit.setHighlightColor(0x66edbd68);
    edit.setInputType(InputType.TYPE_CLASS_NUMBER);
    edit.setImeOptions(EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    edit.setContentDescription(refresh?"Custom refresh rate value":"Custom FPS target value");
    edit.setText(String.valueOf(settings.get(key+"Manual")));
    edit.setSelectAllOnFocus(true);
    place(layer,edit,42,210,730,70);
    TextView error=label(layer,"",42,288,730,75,22,0xffffb890,false);
    // Hides the keyboard. Apply runs this first, so the keyboard closes even when the value is
    // then rejected.
    Runnable close=()->{
      InputMethodManager imm=(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if(imm!=null)imm.hideSoftInputFromWindow(edit.getWindowToken(),0);
    };
    button(layer,"Cancel",42,400,300,62,false,()->{close.run();back();});
    Runnable apply=()->{
      close.run();
      int value;
      try{value=Integer.parseInt(edit.getText().toString().trim());}
      catch(NumberFormatException e){
        error.setText("Enter a whole number from 30 to 1000.");
        return;
      }
      if(value<30||value>1000){
        error.setText("Enter a whole number from 30 to 1000.");
        return;
      }
      // Refresh rates must also be reported as supported by the display; FPS targets need only the
      // 30 to 1000 range.
      if(refresh&&!host.refreshSupported(value)){
        error.setText("This display does not report support for "+value+" Hz.");
        return;
      }
      settings.customRate(key,value);
      back();
      refresh();
    };
    button(layer,"Apply",430,400,342,62,true,apply);
    edit.setOnEditorActionListener((view,actionId,event)->{
      if(actionId==EditorInfo.IME_ACTION_DONE||
          (event!=null&&event.getKeyCode()==KeyEvent.KEYCODE_ENTER&&event.getAction()==KeyEvent.ACTION_DOWN)){
        apply.run();
        return true;
      }
      return false;
    });
  }

  /**
   * Lays out a column of choice rows of equal height at x 36.
   */
  private void rows(FrameLayout panel,String[] keys,int top,int height,int width){
    for(int i=0;i<keys.length;i++) row(panel,keys[i],36,top+i*height,width,height);
  }

  /**
   * Draws one setting row in one of three forms: a plain "Host rules" label during multiplayer, an
   * "Unavailable · why?" button when dependency() reports a problem, or the name plus either an
   * On/Off switch or a ‹ value › stepper.
   */
  private void row(FrameLayout panel,String key,int x,int y,int width,int height){
    RuneSettings.Item item=settings.items.get(key);
    // These keys show only the host label during multiplayer. Physics is host-controlled too, but
    // it is not in this list.
    if(host.multiplayer()&&(key.equals("kick")||key.equals("bash")||key.equals("tactics")||
        key.equals("dualWield")||key.equals("bloodlustMoves")||key.equals("normalBloodlust")||
        key.equals("difficulty"))){
      label(panel,item.name,x+6,y,width-240,height,24,IVORY,false);
      label(panel,"Host rules",x+width-230,y,230,height,23,GOLD,false);
      return;
    }
    // The why button is tagged with the key, so focusing it also updates the details panel.
    String warning=dependency(key);
    if(!warning.isEmpty()){
      label(panel,item.name,x+6,y,width-250,height,24,MUTED,false);
      button(panel,"Unavailable · why?",x+width-250,y+8,250,height-16,false,()->{
        updateHelp(key); notice=warning; refresh();
      }).setTag(key);
      return;
    }
    // Wider panels get a 270-unit control, narrower ones 260.
    int control=width>700?270:260;
    TextView name=label(panel,item.name+(key.equals("ambientOcclusion")?" · Experimental":""),
        x+6,y,width-control-18,height,24,IVORY,false);
    name.setMaxLines(2);
    name.setContentDescription(item.name+". "+item.hint);
    // Tapping the setting name opens the full list of choices.
    name.setOnClickListener(view->{
      updateHelp(key);
      choices(key);
    });
    if(item.choices==RuneSettings.SWITCH){
      ToggleButton toggle=new ToggleButton(getContext());
      toggle.setAllCaps(false);
      toggle.setTextOn("On");
      toggle.setTextOff("Off");
      toggle.setChecked(item.value!=0);
      toggle.setTextColor(IVORY);
      toggle.setTextSize(TypedValue.COMPLEX_UNIT_PX,24);
      toggle.setPadding(76,0,0,0);
      toggle.setBackground(new ToggleArt());
      toggle.setStateListAnimator(null);
      place(panel,toggle,x+width-170,y+8,170,height-16);
      toggle.setTag(key);
      toggle.setOnFocusChangeListener((view,focused)->{if(focused)updateHelp(key);});
      toggle.setOnCheckedChangeListener((button,checked)->{
        updateHelp(key);
        // refresh() calls setChecked, which fires this listener again. Returning when the stored
        // value already matches stops that from writing the setting and refreshing again.
        if(item.value==(checked?1:0))return;
        settings.set(key,checked?1:0);
        refresh();
      });
      refreshers.add(()->{
        toggle.setChecked(item.value!=0);
        toggle.setContentDescription(item.name+": "+item.label());
      });
      View rule=new View(getContext());
      rule.setBackgroundColor(0x554e504c);
      place(panel,rule,x,y+height-1,width,1);
      return;
    }
    // Short rows get a thinner margin around the stepper box.
    int inset=height<=44?3:9;
    FrameLayout box=place(panel,new FrameLayout(getContext()),x+width-control,y+inset,control,height-inset*2);
    box.setBackground(new Iron(false,false));
    Button left=button(box,"‹",0,0,50,height-inset*2,false,()->cycle(key,-1));
    Button right=button(box,"›",control-50,0,50,height-inset*2,false,()->cycle(key,1));
    Button value=button(box,"",50,0,control-100,height-inset*2,false,()->choices(key));
    left.setTag(key); right.setTag(key); value.setTag(key);
    left.setBackgroundColor(Color.TRANSPARENT);
    right.setBackgroundColor(Color.TRANSPARENT);
    value.setBackgroundColor(Color.TRANSPARENT);
    left.setContentDescription("Decrease "+item.name);
    right.setContentDescription("Increase "+item.name);
    value.setTextSize(TypedValue.COMPLEX_UNIT_PX,22);
    if(key.equals("texturePack")){value.setSingleLine(true);value.setPadding(4,0,4,0);}
    // The value text is written only by this updater, so the label stays blank until the page
    // calls refresh().
    refreshers.add(()->{
      value.setText(settings.label(key));
      value.setContentDescription(item.name+": "+settings.label(key));
    });
    View rule=new View(getContext());
    rule.setBackgroundColor(0x554e504c);
    place(panel,rule,x,y+height-1,width,1);
  }

  /**
   * Steps a setting by `delta` with wrap-around, skipping unsupported refresh rates, and sends the
   * last FPS or refresh choice to the custom-rate overlay instead of storing it.
   */
  private void cycle(String key,int delta){
    updateHelp(key);
    if(hostControlled(key))return;
    RuneSettings.Item item=settings.items.get(key);
    // Adding the length keeps the result non-negative: with five choices, stepping left from 0
    // gives (0-1+5)%5 = 4.
    int next=(item.value+delta+item.choices.length)%item.choices.length;
    // Unsupported refresh rates are stepped over. The loop always stops, at the latest on the last
    // entry, which is the custom rate.
    if(key.equals("refresh")){
      while(next<item.choices.length-1&&!host.refreshSupported(new int[]{0,60,90,120,144,165}[next]))
        next=(next+delta+item.choices.length)%item.choices.length;
    }
    if((key.equals("fps")||key.equals("refresh"))&&next==item.choices.length-1){
      customRate(key);
      return;
    }
    // Texture packs go through the host, which applies the artwork, instead of being written to
    // settings.
    if(key.equals("texturePack"))host.selectTextureArtwork(next);
    else settings.set(key,next);
    // These two keys change what dependency() reports for other rows, so the whole section is
    // rebuilt.
    if(key.equals("resolution")||key.equals("pixelLighting"))restorePage(screen);
    else refresh();
  }

  /**
   * Draws a named 0–100 slider, or 70–120 for field of view, with the current value shown on the
   * right. Only moves made by the user write the setting.
   */
  private void slider(FrameLayout panel,String key,int x,int y,int width){
    RuneSettings.Item item=settings.items.get(key);
    label(panel,item.name,x,y,width-110,38,25,IVORY,false);
    TextView amount=label(panel,item.label(),x+width-100,y,100,38,24,GOLD,false);
    amount.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
    int minimum=key.equals("fov")?70:0;
    int maximum=key.equals("fov")?120:100;
    SeekBar seek=new SeekBar(getContext());
    seek.setMax(maximum-minimum);
    // The SeekBar always starts at 0, so the value is offset by the minimum: a field of view of 90
    // is progress 20.
    seek.setProgress(item.value-minimum);
    seek.setProgressTintList(ColorStateList.valueOf(GOLD));
    seek.setThumbTintList(ColorStateList.valueOf(GOLD));
    seek.setProgressBackgroundTintList(ColorStateList.valueOf(0xff454642));
    seek.setContentDescription(item.name);
    place(panel,seek,x-8,y+38,width+16,52);
    seek.setOnFocusChangeListener((view,focused)->{if(focused)updateHelp(key);});
    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
      public void onProgressChanged(SeekBar bar,int progress,boolean user){
        if(user){updateHelp(key);settings.set(key,progress+minimum);amount.setText(item.label());}
      }
      public void onStartTrackingTouch(SeekBar bar){updateHelp(key);}
      public void onStopTrackingTouch(SeekBar bar){}
    });
  }

  /**
   * Default modal width is 816.
   */
  private FrameLayout modal(String title,String body,int height){
    return modal(title,body,height,816);
  }

  /**
   * Opens a centered overlay panel on the page and returns it for the caller to fill. Only one
   * overlay exists at a time.
   */
  private FrameLayout modal(String title,String body,int height,int width){
    // An existing overlay is closed first, which also restores the page's accessibility.
    if(modal!=null) back();
    hiddenAccessibility.clear();
    // Page children are hidden from accessibility, together with their descendants, while the
    // overlay is up; back() restores the recorded values.
    for(int i=0;i<page.getChildCount();i++){
      View child=page.getChildAt(i);
      hiddenAccessibility.put(child,child.getImportantForAccessibility());
      child.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }
    modal=place(page,new FrameLayout(getContext()),0,0,1536,1024);
    modal.setBackgroundColor(0xc9000000);
    modal.setClickable(true);
    modal.setDefaultFocusHighlightEnabled(false);
    modal.setFocusableInTouchMode(true);
    // Focus leaves the page as soon as the overlay opens, and focusSearch() then keeps it inside.
    modal.requestFocus();
    // Centered in the scene: a 360-tall dialog starts at y 332.
    FrameLayout panel=place(modal,new FrameLayout(getContext()),(1536-width)/2,
        (1024-height)/2,width,height);
    panel.setBackground(new Iron(false,true));
    label(panel,title,42,25,width-145,66,36,IVORY,true);
    label(panel,body,42,105,730,100,24,MUTED,false);
    return panel;
  }

  /**
   * Opens an overlay listing every choice of a setting, with the current one ticked and
   * emphasised. Host-controlled settings show a notice instead.
   */
  private void choices(String key){
    if(hostControlled(key)){
      notice="This setting is controlled by the host.";
      refresh();
      return;
    }
    RuneSettings.Item item=settings.items.get(key);
    // 68 units per choice plus 260 for the title and hint: five choices make a 600-tall dialog.
    FrameLayout layer=modal(item.name,item.hint,item.choices.length*68+260);
    for(int i=0;i<item.choices.length;i++){
      int choice=i;
      // Refresh rates the display does not report as supported are shown but disabled; the last
      // entry, the custom rate, is always enabled.
      boolean enabled=!key.equals("refresh")||i==item.choices.length-1||host.refreshSupported(
          new int[]{0,60,90,120,144,165}[i]);
      Button option=button(layer,item.choices[i]+(enabled?"":" · Not supported")+(i==item.value?"   ✓":""),
          42,212+i*68,730,60,i==item.value,()->{
            // The custom entry replaces this overlay with the entry overlay instead of storing an
            // index.
            if((key.equals("fps")||key.equals("refresh"))&&choice==item.choices.length-1){
              customRate(key);
              return;
            }
            // The overlay is closed before the setting changes, so a page rebuild below starts
            // with no overlay open.
            back();
            if(key.equals("texturePack"))host.selectTextureArtwork(choice);
            else settings.set(key,choice);
            if(key.equals("resolution")||key.equals("pixelLighting"))restorePage(screen);
            else refresh();
          });
      option.setEnabled(enabled);
      if(!enabled)option.setTextColor(MUTED);
    }
    button(layer,"×",738,24,52,52,false,()->back());
  }

  /**
   * Opens a two-button confirmation. The affirm button closes the overlay before running the
   * action, so the action may open pages or overlays of its own.
   */
  void confirm(String title,String body,String affirm,Runnable action){
    FrameLayout layer=modal(title,body,360);
    button(layer,"Cancel",42,245,330,66,false,()->back());
    button(layer,affirm,410,245,364,66,true,()->{
      back();
      action.run();
    });
  }

  /**
   * Asks the host to start a session, and resumes the game when it accepts; otherwise the menu
   * stays and explains that loading is still under way.
   */
  private void runSession(int kind,int slot){
    if(host.session(kind,slot)){
      notice="Preparing your saga…";
      host.resume();
    }else{
      notice="The world is still loading. Try again in a moment.";
      refresh();
    }
  }

  private File saveFile(int slot){
    String[]parts=host.metadata().split("\n");
    if(parts.length<3)return null;
    return new File(parts[1],"Save"+slot+"."+parts[2]);
  }

  /**
   * Lists save slots with their date and saved map name. Saving uses session kind 2 for the quick
   * save and 6 for manual slots, while loading uses kind 7. Loading, or saving over a used slot,
   * asks first.
   */
  void showSaves(boolean save){
    screen=save?"save":"load";
    base(save?"Save game":"Load game");
    label(page,save?"Choose a slot. Existing saves ask before being replaced."
        :"Your quick save, checkpoint and manual saves.",86,194,1320,60,25,MUTED,false);
    ScrollView slotScroll=place(panel(44,276,1448,580,save?"SAVE YOUR SAGA":"RETURN TO YOUR SAGA"),
        new ScrollView(getContext()),30,94,1388,466);
    slotScroll.setFillViewport(false);
    LinearLayout list=new LinearLayout(getContext());
    list.setOrientation(LinearLayout.VERTICAL);
    slotScroll.addView(list);
    // Slot 9 is the quick save, slot 10 the checkpoint.
    int[]slots=save?new int[]{9,0,1,2,3,4,5,6,7,8}:
        new int[]{9,10,0,1,2,3,4,5,6,7,8};
    // Each slot is read from disk as the page is built, so dates reflect the moment the page was
    // opened.
    for(int slot:slots){
      File source=saveFile(slot);
      boolean used=source!=null&&source.isFile();
      String title=slot==9?"Quick save":
        slot==10?"Checkpoint":"Manual save "+(slot+1);
      String detail=used?new SimpleDateFormat("MMM d, yyyy · h:mm a",Locale.US).format(new Date(source.lastModified())):"Empty slot";
      if(used)try{
        // A side file next to the save may hold the map name, which is shown before the date; read
        // errors simply leave the date alone.
        File label=new File(source.getParent(),"Save"+slot+".mapname");
        if(label.isFile())detail=new String(Files.readAllBytes(label.toPath()),
          StandardCharsets.UTF_8).trim()+"  ·  "+detail;
      }catch(IOException ignored){}
      FrameLayout row=new FrameLayout(getContext());
      LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,92);
      params.bottomMargin=12;
      list.addView(row,params);
      row.setBackground(new Iron(false,false));
      label(row,title,25,10,490,38,29,IVORY,true);
      label(row,detail,25,53,1030,30,21,MUTED,false);
      boolean highlighted=save||used;
      Button action=button(row,save?"Save":"Load",1110,14,235,64,highlighted,()->{
        Runnable run=()->runSession(save?(slot==9?2:6):7,slot);
        if(save&&!used)run.run();
        else confirm(save?"Replace this save?":"Load this save?",
          save?"The current contents of "+title.toLowerCase(Locale.US)+" will be replaced."
              :"Your unsaved progress will be replaced.",save?"Save":"Load",run);
      });
      // Loading needs an existing file, and both actions need a ready host.
      action.setEnabled(host.ready()&&(save||used));
      action.setContentDescription((save?"Save to ":"Load ")+title);
    }
    footer(false);
    refresh();
  }

  /**
   * Offers a test combat arena, started as session kind 5 in slot 9 after confirmation.
   */
  private void showDeveloper(){
    screen="developer";
    base("Developer tools");
    FrameLayout panel=panel(44,276,1448,580,"VALIDATION");
    label(panel,"These tools are for testing the port. Starting the combat arena replaces the current unsaved session; campaign saves remain available.",
        42,104,1300,125,29,MUTED,false);
    button(panel,"New combat arena",42,290,620,80,false,()->confirm("Start a test fight?",
        "Save any campaign progress first.","Start fight",()->
            runSession(5,9)));
    footer(false);
    refresh();
  }

  private void showAbout(){showSettings("Support");}

  /**
   * Lists the entries of an asset directory as buttons. An entry that is itself a directory opens
   * a nested list with the key "notices:"+path, and a file opens as text.
   */
  private void showNotices(String directory){
    screen="notices:"+directory;
    base("Licenses & notices");
    ScrollView list=place(page,new ScrollView(getContext()),70,210,1396,650);
    LinearLayout rows=new LinearLayout(getContext());
    rows.setOrientation(LinearLayout.VERTICAL);
    list.addView(rows);
    try{
      for(String name:getContext().getAssets().list(directory)){
        Button item=new Button(getContext());
        item.setText(name);
        item.setAllCaps(false);
        item.setTextColor(IVORY);
        item.setTextSize(TypedValue.COMPLEX_UNIT_PX,25);
        item.setPadding(24,16,24,16);
        item.setIncludeFontPadding(false);
        item.setMinHeight(76);
        item.setMinimumHeight(76);
        item.setSingleLine(false);
        item.setGravity(Gravity.CENTER);
        item.setBackground(new Iron(false,false));
        LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.bottomMargin=12;
        rows.addView(item,layout);
        item.setOnClickListener(view->{
          String path=directory+"/"+name;
          try{
            // An asset path that lists children is treated as a directory.
            if(getContext().getAssets().list(path).length>0) showNotices(path);
            else showNoticeText(path);
          }catch(IOException e){setNotice("Could not open notice.");}
        });
      }
    }catch(IOException e){setNotice("Could not list notices.");}
    footer(false);
    refresh();
  }

  /**
   * Reads a whole asset into a selectable text view, decoded as UTF-8.
   */
  private void showNoticeText(String file){
    screen="notice:"+file;
    base("License");
    ScrollView panel=place(page,new ScrollView(getContext()),80,210,1376,650);
    TextView text=new TextView(getContext());
    text.setTextColor(IVORY);
    text.setTextSize(TypedValue.COMPLEX_UNIT_PX,24);
    text.setTextIsSelectable(true);
    text.setPadding(24,24,24,24);
    text.setBackgroundColor(0xee101415);
    panel.addView(text);
    // Reads in 8 KB chunks into memory until the stream ends, then decodes the whole buffer at
    // once.
    try(InputStream input=getContext().getAssets().open(file);ByteArrayOutputStream output=new ByteArrayOutputStream()){
      int count;
      byte[]buffer=new byte[8192];
      while((count=input.read(buffer))!=-1)output.write(buffer,0,count);
      text.setText(new String(output.toByteArray(),StandardCharsets.UTF_8));
    }catch(IOException e){text.setText("Could not open notice.");}
    footer(false);
  }

  /**
   * Paints the scene background. On the home screens it animates fires over the title art and
   * redraws every frame; elsewhere it shows the settings art with a dim layer. A dark left
   * gradient and a decorative border follow in both cases.
   */
  final class Backdrop extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    Backdrop(Context context) {
      super(context);
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      // Reads the outer `screen`, so the same view changes look when a page is rebuilt.
      boolean title = screen.equals("pause") || screen.equals("title");
      // Non-home pages use the settings art when it loaded, and otherwise fall back to the title
      // art.
      Bitmap image = !title && settingsArt != null ? settingsArt : art;
      if (image != null) canvas.drawBitmap(image, null, new Rect(0, 0,
              1536, 1024), paint);
      if (title) {
        double time = SystemClock.uptimeMillis() * .001;
        // x, y, size, phase, flame count, ember count for each fire in the title art.
        float[][] braziers = {
                {1403f, 582f, 92f, 0f, 5f, 8f}, {770f, 478f, 66f, 1.3f, 4f, 5f},
                {1263f, 562f, 56f, 2.7f, 4f, 4f}, {1009f, 549f, 40f, 4.1f, 3f, 3f},
                {1148f, 566f, 38f, 5.4f, 3f, 3f}, {921f, 495f, 22f, 3.2f, 2f, 1f},
                {1106f, 520f, 22f, 6.1f, 2f, 1f}
        };
        paint.setStyle(Paint.Style.FILL);
        // ADD blending brightens the art underneath instead of covering it, which gives the
        // fire-light look.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        for (float[] brazier : braziers)
          drawBrazier(canvas, brazier[0], brazier[1], brazier[2], brazier[3],
                  Math.round(brazier[4]), Math.round(brazier[5]), time);
        drawFloorGlow(canvas, time);
        paint.setShader(null);
        paint.setXfermode(null);
        // Schedules the next frame only on home screens, so other pages redraw only when
        // invalidated.
        postInvalidateOnAnimation();
      }
      else {
        paint.setColor(0x2505090a);
        canvas.drawRect(0, 0, 1536, 1024, paint);
      }
      // Darkens the left side behind the menu text and fades to clear at 700 units on home screens
      // or 1100 elsewhere. Shaders take the paint's alpha, so it is made opaque first.
      paint.setAlpha(255);
      paint.setShader(new LinearGradient(0, 0, title ? 700 : 1100, 0,
              new int[]{0xe5000405, 0x50030708, 0}, new float[]{0, .65f, 1},
              Shader.TileMode.CLAMP));
      canvas.drawRect(0, 0, 1536, 1024, paint);
      paint.setShader(null);
      paint.setColor(0xff443a2b);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(2);
      canvas.drawLine(10, 0, 10, 1024, paint);
      canvas.drawLine(39, 0, 39, 1024, paint);
      // A zigzag pair drawn between the two border lines, repeating every 96 units down the whole
      // height.
      for (int y = -50; y < 1024; y += 96) {
        Path right = new Path();
        right.moveTo(15, y);
        right.lineTo(32, y + 18);
        right.lineTo(15, y + 37);
        right.lineTo(32, y + 56);
        right.lineTo(15, y + 75);
        right.lineTo(32, y + 94);
        canvas.drawPath(right, paint);
        Path left = new Path();
        left.moveTo(31, y);
        left.lineTo(16, y + 17);
        left.lineTo(31, y + 34);
        left.lineTo(16, y + 51);
        left.lineTo(31, y + 68);
        left.lineTo(16, y + 85);
        canvas.drawPath(left, paint);
      }
      paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Sums three sines of rising frequency around 0.72. The amplitudes add to 0.28, so the result
     * stays between 0.44 and 1.0.
     */
    private float flicker(double time, double offset) {
      double wave = Math.sin(3.4 * time + offset) * .15;
      wave += Math.sin(6.3 * time + 2.1 * offset) * .08;
      wave += Math.sin(10.7 * time + 3.7 * offset) * .05;
      return (float) (.72 + wave);
    }

    /**
     * Draws three stacked flattened ovals of fire light on the floor, each with its own flicker
     * and drift.
     */
    private void drawFloorGlow(Canvas canvas, double time) {
      // `glow` ranges 0.38 to 1.0 and `spark` 0.3 to 1.0. Multiplying by 172 and shifting into the
      // top byte gives the center alpha: a glow of 0.5 gives 86.
      float glow = (float) ((Math.sin(time * 3.1 + 0.8) * .5 + .5) * .36 + .38
              + (Math.sin(6.5 * time + 2.4) * .5 + .5) * .26);
      float spark = (float) ((Math.sin(3.9 * time + 2.1) * .5 + .5) * .42 + .3
              + (Math.sin(7.8 * time + 0.5) * .5 + .5) * .28);
      float drift = (float) (Math.sin(time * 2.4 + 1.1) * 6);
      float spread = .24f * glow + .82f;
      float squash = .22f * glow + .82f;
      float outerX = drift + 805f;
      paint.setAlpha(255);
      float outerRadius = 135f * spread;
      // The edge color carries no alpha byte, so each gradient fades to transparent at its radius.
      paint.setShader(new RadialGradient(outerX, 896f, Math.max(1, outerRadius),
              0xff7514 | (int) (172f * glow) << 24, 0xff7514, Shader.TileMode.CLAMP));
      float outerHeight = 38f * squash;
      canvas.drawOval(new RectF(outerX - outerRadius, 896f - outerHeight, outerX + outerRadius,
              outerHeight + 896f), paint);
      float innerX = 802f - .6f * drift;
      // The inner radius grows with `spark`, from 0.8 to 1.08 times 82.
      float innerRadius = (.28f * spark + .8f) * 82f;
      paint.setShader(new RadialGradient(innerX, 912f, Math.max(1, innerRadius),
              (int) (205f * spark) << 24 | 0xffdb60, 0xff9620, Shader.TileMode.CLAMP));
      float innerHeight = (spark * .25f + .8f) * 20f;
      canvas.drawOval(new RectF(innerX - innerRadius, 912f - innerHeight, innerX + innerRadius,
              innerHeight + 912f), paint);
      float emberX = drift * .8f + 824f;
      float emberRadius = spread * 62f;
      paint.setShader(new RadialGradient(emberX, 948f, Math.max(1, emberRadius),
              (int) (glow * 138f) << 24 | 0xff9424, 0xff9424, Shader.TileMode.CLAMP));
      float emberHeight = squash * 16f;
      canvas.drawOval(new RectF(emberX - emberRadius, 948f - emberHeight, emberX + emberRadius,
              emberHeight + 948f), paint);
    }

    /**
     * Draws one fire: a wide core glow, then `flames` tongues, each an outer and an inner oval,
     * then `embers` rising sparks. `phase` keeps each fire out of step with the others.
     */
    private void drawBrazier(Canvas canvas, float x, float y, float size, float phase,
                             int flames, int embers, double time) {
      float flare = flicker(time, phase);
      float sway = (float) (Math.sin(2.3 * time + 1.7 * phase) * size * .065);
      // The core glow is 1.6 to 1.82 times the fire size, centered a little above the base.
      float coreRadius = (.22f * flare + 1.6f) * size;
      float coreX = x + sway * .5f, coreY = y - .55f * size;
      // The last ember's alpha would otherwise fade this fire's gradients.
      paint.setAlpha(255);
      paint.setShader(new RadialGradient(coreX, coreY, Math.max(1, coreRadius),
              (Math.min(255, (int) (flare * 72)) << 24) | 0xff6610, 0xff6610,
              Shader.TileMode.CLAMP));
      canvas.drawCircle(coreX, coreY, coreRadius, paint);
      for (int i = 0; i < flames; i++) {
        double v = phase + 1.93 * i;
        float personal = (float) (Math.sin((0.75 * i + 3.1) * time + v) * .21 + .66
                + Math.sin((1.3 * i + 6.8) * time + 1.7 * v) * .13);
        // Spreads the flames evenly across ±0.26 of the size: with five flames, flame 0 sits at
        // -0.26 size and flame 4 at +0.26 size. A single flame stays centered.
        float spread = flames > 1 ? (i / (float) (flames - 1) - .5f) * size * .52f : 0;
        double lateral = Math.sin((0.6 * i + 2.7) * time + v) * size;
        float offset = spread / (.3f * size + 1);
        float width = (.13f * personal + .42f) * size * (1f - Math.abs(offset) * .18f);
        float height = size * (personal * .5f + 1.15f) * (1f - Math.abs(offset) * .25f);
        float fx = spread + x + ((float) (lateral * .09) + sway);
        float top = y - .48f * height;
        paint.setShader(new RadialGradient(fx, top, Math.max(1, height * .6f),
                (Math.min(255, (int) (128 * personal)) << 24) | 0xff7a14, 0xff4808,
                Shader.TileMode.CLAMP));
        canvas.drawOval(new RectF(fx - width * .62f, y - height * 1.08f, fx + width * .62f, y + size * .06f), paint);
        paint.setShader(new RadialGradient(fx, top + height * .12f, Math.max(1, height * .42f),
                (Math.min(255, (int) (160 * personal)) << 24) | 0xffe072, 0xff8c18,
                Shader.TileMode.CLAMP));
        canvas.drawOval(new RectF(fx - width * .36f, y - height * .78f, fx + width * .36f, y + size * .02f), paint);
      }
      paint.setShader(null);
      // The shader is cleared first so embers use a plain paint color.
      for (int i = 0; i < embers; i++) {
        double period = .55 * i + 2.4;
        // `age` loops from 0 to 1 over each ember's own period, so the sparks rise on different
        // cycles.
        double age = ((time * .45 + phase * .37 + i * .29) % period) / period;
        float ex = (float) (x + Math.sin(time * 1.8 + i * 2.3 + phase) * (size * .36 * (age + .25))
                + (i % 2 == 0 ? 1 : -1) * age * size * .2);
        float ey = (float) (y - size * .35 - age * size * 2.5);
        // sin(pi*age) fades each ember in and out, reaching full alpha halfway up its rise.
        float a = (float) Math.sin(Math.PI * age);
        float radius = (float) Math.max(1.8, size * .036 * (1 - age * .55));
        paint.setColor(((int) (215 * a) << 24) | 0xffc646);
        canvas.drawCircle(ex, ey, radius, paint);
      }
    }
  }

  /**
   * Draws the logo mark and wordmark in a 390 by 110 design box scaled to the view's size.
   */
  static final class Logo extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Bitmap mark;

    Logo(Context context, Bitmap mark) {
      super(context);
      setContentDescription("Open Rune");
      this.mark = mark;
    }

    @Override
    protected void onDraw(Canvas canvas) {
      canvas.save();
      canvas.scale(getWidth() / 390f, getHeight() / 110f);
      if (mark != null) canvas.drawBitmap(mark, null, new RectF(0, 0, 110, 110), paint);
      paint.setTypeface(Typeface.create("serif", Typeface.NORMAL));
      paint.setTextSize(24);
      paint.setColor(GOLD);
      canvas.drawText("OPEN", 124, 35, paint);
      paint.setTypeface(Typeface.create("serif", Typeface.BOLD));
      paint.setTextSize(65);
      paint.setShader(new LinearGradient(0, 40, 0, 101, IVORY, 0xffb6a17a, Shader.TileMode.CLAMP));
      canvas.drawText("RUNE", 120, 96, paint);
      paint.setShader(null);
      canvas.restore();
    }
  }

  /**
   * Dark metal drawable used for panels and buttons. It fills a gradient, draws a border that
   * turns gold when active, and optionally draws mirrored ornaments in the corners.
   */
  static final class Iron extends Drawable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final boolean gold;
    final boolean ornament;
    final boolean selected;
    final boolean interactive;

    Iron(boolean gold,boolean ornament) {
      this(gold,ornament,false);
    }

    Iron(boolean gold,boolean ornament,boolean selected) {
      this(gold,ornament,selected,true);
    }

    Iron(boolean gold,boolean ornament,boolean selected,boolean interactive) {
      this.gold = gold;
      this.ornament = ornament;
      this.selected = selected;
      this.interactive = interactive;
    }

    @Override
    public void draw(Canvas canvas) {
      Rect region = getBounds();
      boolean focused = false;
      // Only interactive instances react to pressed and focused states; the four-argument
      // constructor can turn this off.
      if (interactive)
        for (int state : getState())
          focused |= (state == android.R.attr.state_pressed ||
                  state == android.R.attr.state_focused);
      // Active means gold, selected, or pressed or focused; active instances get the bright fill,
      // a 2-unit gold border and, with ornaments, gold corners.
      boolean active = gold || focused || selected;
      paint.setStyle(Paint.Style.FILL);
      paint.setShader(new LinearGradient(region.left, region.top, region.right, region.bottom,
              gold ? 0xff825520 : active ? 0xde382a13 : 0xe9101415,
              gold ? 0xffc58c3e : active ? 0xee1d180e : 0xe90c0f10, Shader.TileMode.CLAMP));
      canvas.drawRect(region, paint);
      paint.setShader(null);
      paint.setStrokeWidth(active ? 2 : 1);
      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(active ? GOLD : ornament ? 0xff786044 : 0xff3e4140);
      canvas.drawRect(region.left + 1, region.top + 1, region.right - 1, region.bottom - 1, paint);
      // One corner path is drawn four times, translated to each corner and mirrored with a
      // negative scale on x, y or both.
      if (ornament || gold)
        for (int i = 0; i < 4; i++) {
          canvas.save();
          canvas.translate(i % 2 == 0 ? region.left : region.right,
                  i < 2 ? region.top : region.bottom);
          canvas.scale(i % 2 == 0 ? 1 : -1, i < 2 ? 1 : -1);
          Path corner = new Path();
          corner.moveTo(4, 27);
          corner.lineTo(17, 14);
          corner.lineTo(24, 21);
          corner.lineTo(17, 28);
          corner.lineTo(5, 16);
          corner.lineTo(16, 5);
          corner.lineTo(31, 20);
          canvas.drawPath(corner, paint);
          canvas.restore();
        }
      paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Stateful and invalidating on each change, so focus and press changes redraw the frame.
     */
    @Override
    public boolean isStateful() {
      return true;
    }

    @Override
    protected boolean onStateChange(int[] states) {
      invalidateSelf();
      return true;
    }

    /**
     * Alpha and color filters are ignored.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
    }

    @Override
    public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }
  }

  /**
   * Card frame for the character grid. Selected cards get a warmer fill and a gold border, and
   * focused ones a thicker 6-unit border.
   */
  static final class CharacterCardBackground extends Drawable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    @Override
    public void draw(Canvas canvas) {
      Rect region = getBounds();
      boolean selected = false;
      boolean focused = false;
      for (int state : getState()) {
        selected |= state == android.R.attr.state_selected;
        focused |= state == android.R.attr.state_focused;
      }
      paint.setColor(selected ? 0xff353024 : 0xff1a2021);
      paint.setStyle(Paint.Style.FILL);
      canvas.drawRect(region, paint);
      paint.setColor(selected || focused ? GOLD : 0xff685942);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(focused ? 6 : 3);
      canvas.drawRect(region.left + 4, region.top + 4, region.right - 4, region.bottom - 4, paint);
    }

    @Override
    public boolean isStateful() {
      return true;
    }

    @Override
    protected boolean onStateChange(int[] states) {
      invalidateSelf();
      return true;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
    }

    @Override
    public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }
  }

  /**
   * Round badge for one battle law, built from control glyphs. Locked laws are drawn through a
   * translucent layer.
   */
  static final class BattleLawIcon extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path path = new Path();
    final int law;
    final boolean locked;

    BattleLawIcon(Context context, int law, boolean locked) {
      super(context);
      this.law = law;
      this.locked = locked;
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Draws one glyph centered at x,y after rotating and scaling it.
     */
    void glyph(Canvas canvas, int icon, float x, float y, float scale, float degrees) {
      canvas.save();
      canvas.translate(x, y);
      canvas.rotate(degrees);
      canvas.scale(scale, scale);
      RuneControlIcons.draw(canvas, icon, paint, path);
      canvas.restore();
    }

    /**
     * Draws the glyph flipped horizontally, so two calls can form a mirrored pair.
     */
    void mirrored(Canvas canvas, int icon, float x, float y, float scale) {
      canvas.save();
      canvas.translate(x, y);
      canvas.scale(-scale, scale);
      RuneControlIcons.draw(canvas, icon, paint, path);
      canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
      canvas.save();
      // Drawing happens in a 78 by 78 design box scaled to the view.
      canvas.scale(getWidth() / 78f, getHeight() / 78f);
      // The extra layer makes everything inside draw at 110 of 255 alpha, and the matching restore
      // below composites it.
      if (locked) canvas.saveLayerAlpha(0, 0, 78, 78, 110);
      paint.setColor(0xff30291f);
      paint.setStyle(Paint.Style.FILL);
      canvas.drawCircle(39, 39, 38, paint);
      // Each law index picks its own glyph combination; indexes not listed, including 11, use the
      // default glyph.
      switch (law) {
        case 0: glyph(canvas, RuneTouchLayout.KICK, 39, 39, .88f, 0); break;
        case 1: glyph(canvas, RuneTouchLayout.BLOCK, 39, 39, .88f, 0); break;
        case 2:
          glyph(canvas, RuneTouchLayout.ATTACK, 25, 39, .7f, -45);
          glyph(canvas, RuneTouchLayout.ATTACK, 53, 39, .7f, -45);
          break;
        case 3:
          glyph(canvas, RuneTouchLayout.ATTACK, 39, 39, .88f, 0);
          mirrored(canvas, RuneTouchLayout.ATTACK, 39, 39, .88f);
          break;
        case 4: glyph(canvas, RuneTouchLayout.JUMP, 39, 39, .9f, 0); break;
        case 5:
          glyph(canvas, RuneTouchLayout.BLOCK, 31, 39, .74f, 0);
          glyph(canvas, RuneTouchLayout.JUMP, 58, 39, .45f, 90);
          break;
        case 6:
          glyph(canvas, RuneControlIcons.HAMMER, 39, 34, .85f, 0);
          glyph(canvas, RuneTouchLayout.JUMP, 39, 65, .34f, 180);
          break;
        case 7: glyph(canvas, RuneControlIcons.CORPSE_LIFT, 39, 39, .88f, 0); break;
        case 8: glyph(canvas, RuneTouchLayout.USE, 39, 39, .88f, 0); break;
        case 9: glyph(canvas, RuneTouchLayout.DIVE, 39, 39, .88f, 0); break;
        case 10: glyph(canvas, RuneTouchLayout.ATTACK, 39, 39, .88f, 0); break;
        case 12:
          glyph(canvas, RuneTouchLayout.USE, 30, 32, .65f, 0);
          glyph(canvas, RuneTouchLayout.JUMP, 57, 54, .45f, 0);
          break;
        case 13: glyph(canvas, RuneTouchLayout.ATTACK, 39, 39, .92f, 0); break;
        case 14:
          glyph(canvas, RuneTouchLayout.ATTACK, 27, 39, .72f, -20);
          mirrored(canvas, RuneTouchLayout.ATTACK, 51, 39, .72f);
          break;
        case 15: glyph(canvas, RuneControlIcons.CORPSE_LIFT, 39, 39, .85f, 0); break;
        default: glyph(canvas, RuneTouchLayout.POWER, 39, 39, .88f, 0);
      }
      if (locked) canvas.restore();
      canvas.restore();
    }
  }

  /**
   * Draws the On/Off switch: a rounded track with a knob on the left when off and on the right
   * when checked, plus a gold box when focused.
   */
  static final class ToggleArt extends Drawable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    public void draw(Canvas canvas) {
      boolean checked = false, focused = false;
      for (int state : getState()) {
        checked |= state == android.R.attr.state_checked;
        focused |= state == android.R.attr.state_focused;
      }
      Rect bounds = getBounds();
      float y = bounds.centerY();
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(checked ? 0xff614323 : 0xff272c2e);
      // The track spans x 8 to 72 from the left of the bounds and is centered vertically, so
      // controls using it should be at least 80 wide.
      canvas.drawRoundRect(8, y - 18, 72, y + 18, 18, 18, paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(2);
      paint.setColor(checked ? GOLD : 0xff6a6d6e);
      canvas.drawRoundRect(8, y - 18, 72, y + 18, 18, 18, paint);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(checked ? GOLD : 0xff959793);
      canvas.drawCircle(checked ? 54 : 26, y, 14, paint);
      if (focused) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(GOLD);
        canvas.drawRect(1, 1, bounds.right - 1, bounds.bottom - 1, paint);
      }
    }

    @Override
    public boolean isStateful() {
      return true;
    }

    @Override
    protected boolean onStateChange(int[] states) {
      invalidateSelf();
      return true;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
    }

    @Override
    public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }
  }

  /**
   * A button that shows a live character render from the host. Grid cards are small and refresh on
   * a timer; the expanded card in the detail overlay renders larger, every frame, and can be
   * dragged or flicked to turn the model.
   */
  final class CharacterCard extends Button {
    final Paint previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Rect visible = new Rect();
    final int character;
    final boolean expanded;
    /**
     * Render size in pixels: 192 by 224 for grid cards and 384 by 448 for the expanded card.
     */
    final int pixelWidth, pixelHeight;
    Bitmap preview;
    int[] pixels;
    /**
     * `lastSkin` starts at -1 so the first animation tick always treats the skin as new.
     */
    int previewSkin = 0, lastSkin = -1;
    /**
     * `yaw` is the model's turn in radians, kept within one full turn; `spinVelocity` is radians
     * per second.
     */
    float yaw = 0f, spinVelocity, lastTouchX;
    /**
     * INVALID_POINTER_ID is negative, which the animation uses to tell that no finger is down.
     */
    int touchPointer = MotionEvent.INVALID_POINTER_ID;
    long lastTouchTime, lastPreviewTime;
    boolean unavailable = false;

    CharacterCard(int row) { this(row, false); }

    CharacterCard(int row, boolean detailed) {
      super(RuneMenuView.this.getContext());
      character = row;
      expanded = detailed;
      pixelWidth = detailed ? 384 : 192;
      pixelHeight = detailed ? 448 : 224;
    }

    /**
     * Only the expanded card handles drags itself, and only from the touchscreen. Grid cards keep
     * normal button clicks.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
      if (!expanded) return super.onTouchEvent(event);
      if (!event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)) return false;
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          touchPointer = event.getPointerId(0); lastTouchX = event.getX();
          // Stops the parent from intercepting the drag as a scroll until the finger lifts.
          lastTouchTime = event.getEventTime(); spinVelocity = 0; getParent().requestDisallowInterceptTouchEvent(true);
          return true;
        case MotionEvent.ACTION_MOVE: {
          int pointer = event.findPointerIndex(touchPointer);
          if (pointer < 0) return true;
          // A drag across the full width turns the model twice around.
          float x = event.getX(pointer), delta = (x - lastTouchX) * (float) Math.PI * 4f
                  / Math.max(1, getWidth()); long elapsed = event.getEventTime() - lastTouchTime;
          // Dragging 130 px across a 520-wide card turns by 130*4pi/520 = pi, half a turn.
          // Velocity is delta over elapsed milliseconds, capped at 18 radians per second either
          // way.
          yaw = (yaw + delta) % (float) (Math.PI * 2); if (elapsed > 0)
            spinVelocity = Math.max(-18f, Math.min(18f, delta * 1000f / elapsed));
          lastTouchX = x; lastTouchTime = event.getEventTime();
          host.characterPreviewRotation(character, previewSkin, yaw);
          return true; }
        // If the tracked finger lifts while another stays down, tracking moves to the other finger
        // and any spin is cleared.
        case MotionEvent.ACTION_POINTER_UP:
          if (event.getPointerId(event.getActionIndex()) == touchPointer) {
            int replacement = event.getActionIndex() == 0 ? 1 : 0;
            touchPointer = event.getPointerId(replacement);
            lastTouchX = event.getX(replacement);
            lastTouchTime = event.getEventTime(); spinVelocity = 0;
          }
          return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          // A release more than 100 ms after the last move counts as a hold, not a flick, so the
          // model stops instead of spinning on.
          if (event.getActionMasked() == MotionEvent.ACTION_CANCEL
                  || event.getEventTime() - lastTouchTime > 100) spinVelocity = 0;
          touchPointer = MotionEvent.INVALID_POINTER_ID;
          getParent().requestDisallowInterceptTouchEvent(false);
          return true;
      }
      return true;
    }

    /**
     * Per-card loop: coasts any flick, asks the host for a new frame when the card is visible, and
     * schedules itself again while attached.
     */
    final Runnable animate = new Runnable() {
        @Override public void run() {
          long now = SystemClock.uptimeMillis();
            // The first tick after attach uses no time step, and gaps longer than 0.1 s count as
            // 0.1 s so a stall does not jump the spin.
            float seconds = lastPreviewTime == 0 ? 0
                    : Math.min(.1f, (now - lastPreviewTime) / 1000f);
            lastPreviewTime = now;
          if (expanded && touchPointer < 0
                  && Math.abs(spinVelocity) > .02f) {
            yaw = (yaw + spinVelocity * seconds) % (float) (Math.PI * 2);
            // Exponential damping: after one second the spin keeps about e^-2.5, roughly 8
            // percent.
            spinVelocity = (float) (spinVelocity * Math.exp(seconds * -2.5f));
          }
          // Grid cards pause while an overlay covers them; the expanded card inside the overlay
          // keeps rendering. Cards less than 21 pixels visible are skipped too.
          if ((modal == null || expanded) && isShown() && getLocalVisibleRect(visible)
                  && visible.width() > 20) {
            if (pixels == null) pixels = new int[pixelWidth * pixelHeight];
            // A skin change drops the old bitmap, so the waiting text shows instead of the
            // previous skin.
            if (lastSkin != previewSkin) { preview = null; lastSkin = previewSkin; unavailable = false; }
            // Grid cards pass NaN as the yaw, and only the expanded card sends its own rotation.
            int redraw = host.characterPreview(character, previewSkin, pixels,
                    expanded ? yaw : Float.NaN);
            if (redraw < 0) { unavailable = true; invalidate(); }
            if (redraw == 1) {
              if (preview == null) preview = Bitmap.createBitmap(pixelWidth, pixelHeight,
                      Bitmap.Config.ARGB_8888);
              preview.setPixels(pixels, 0, pixelWidth, 0, 0, pixelWidth, pixelHeight);
              invalidate();
            }
          }
          // The expanded card repeats every frame. Grid cards repeat every 16 ms when visible and
          // not covered, and every 100 ms otherwise; detaching stops the loop.
          if (isAttachedToWindow()) {
            if (expanded) postOnAnimation(this);
            else postDelayed(this, modal == null && isShown() && getLocalVisibleRect(visible)
                  ? 16L : 100L);
          }
        }
    };

    /**
     * Starts the loop each time the card is attached.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); post(animate); }

    /**
     * Stops the loop and releases the pixel buffers; a later attach rebuilds them.
     */
    @Override protected void onDetachedFromWindow() {
      removeCallbacks(animate);
      preview = null;
      pixels = null;
      super.onDetachedFromWindow();
    }

    /**
     * Fits the preview by aspect ratio. A 312x280 grid card keeps 52 units for its name, giving
     * height min(228, 296*224/192) = 228, width 195 and top 8; a 520x630 expanded card gets 588 by
     * 504, centered at top 21.
     */
    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      if (preview != null) {
        float drawHeight = Math.min(getHeight() - (expanded ? 16 : 52),
                (getWidth() - 16f) * pixelHeight / pixelWidth);
        float drawWidth = pixelWidth * drawHeight / pixelHeight;
        float top = expanded ? (getHeight() - drawHeight) / 2f : 8f;
        canvas.drawBitmap(preview, null, new RectF((getWidth() - drawWidth) / 2f, top,
                (getWidth() + drawWidth) / 2f, drawHeight + top), previewPaint);
      } else {
        previewPaint.setColor(MUTED); previewPaint.setTextSize(21); previewPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(unavailable ? "Preview unavailable" : "Preparing preview…",
                getWidth() / 2f, getHeight() / 2f, previewPaint);
      }
    }
  }
}
