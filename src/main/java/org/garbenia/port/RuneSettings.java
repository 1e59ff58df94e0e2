/*
 * Keeps the game's menu options as an ordered table of Items and persists each one in
 * SharedPreferences under a "menu." key. The constructor loads and clamps the saved values, then
 * overwrites many visual and audio options from the packed clarity and world integers. Those
 * packed fields act as the source of truth at startup. set is the single write path: it clamps,
 * persists, rebuilds the legacy keys ("enhanced", "upscale", "claritySettings", "worldFeatures"),
 * clears comparing, and can apply or drop a graphics preset. It then tells the listener.
 * clarity(), world(), lightingBits() and waterBits() re-encode the current values into the same
 * bit layouts the constructor decodes.
 */
package org.garbenia.port;

import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

final class RuneSettings{
 /**
  * Index 1 of PHYSICS is "Cinematic", the same index the physics item uses as its default.
  */
 static final int PHYSICS_DEFAULT=1;
 static final String[] PHYSICS={"Legacy","Cinematic","Standard"};
 static final String[] LEVELS={"Off","Low","Medium","High"},SWITCH={"Off","On"};
 /**
  * Receives an item key, or one of the extra keys "character", "playerName", "compare" or
  * "graphicsPreset".
  */
 interface Listener{void changed(String key);}
 static final class Item{
  /**
   * value is an index into choices when choices is non-null; otherwise it is a raw number whose
   * range is set by bounded.
   */
  final String key,name,hint;final String[] choices;final int defaultValue;int value;
  Item(String key,String name,String hint,String[] choices,int defaultValue){this.key=key;this.name=name;this.hint=hint;this.choices=choices;this.defaultValue=defaultValue;value=defaultValue;}
  /**
   * Examples: fov 90 shows "90°", aa 2 shows "4× MSAA", and master 100 (no choices) shows "100%".
   */
  String label(){return key.equals("fov")?value+"°":choices!=null?choices[value]:value+"%";}
 }
 /**
  * comparing is flipped by compare() and cleared by set for most visual keys. applyingPreset stops
  * nested set calls from re-entering the preset logic. The LinkedHashMap keeps items in the order
  * they were added.
  */
 boolean comparing; private boolean applyingPreset; final LinkedHashMap<String,Item> items=new LinkedHashMap<>(); final SharedPreferences prefs; Listener listener;
 RuneSettings(SharedPreferences prefs,int clarity,int world,boolean bloom,boolean upscale){
  // prefs must be assigned before any add call, because add reads the saved value through this
  // field.
  this.prefs=prefs;
  // The default of 3 selects "High (Flagship)". Because the constructor assigns value directly
  // rather than through set, a saved preset is not re-applied at startup.
  add("graphicsPreset","Graphics preset","Quickly apply tuned video defaults for your device (Performance / Mali, Balanced / Mid-Range, High / Flagship, or Ultra). Changing individual video options switches this to Custom.",new String[]{"Custom","Performance (Mali)","Balanced (Mid-Range)","High (Flagship)","Ultra"},3);
  add("resolution","Rendering resolution","Percentage of display width and height. Lower values reduce GPU work.",new String[]{"Native (100%)","75%","50%","25%"},2);
  add("scalingMethod","Scaling method","Hardware Scaling uses dedicated display hardware when available. Snapdragon GSR uses a software filter on the GPU. Android may fall back to GPU scaling. Native bypasses both.",new String[]{"Hardware Scaling","Snapdragon GSR"},0);
  add("aa","Anti-aliasing","Smooths geometry edges. Higher MSAA levels require more GPU work.",new String[]{"Off","2× MSAA","4× MSAA"},2);
  add("taa","Temporal anti-aliasing","Optional neighborhood-clamped temporal smoothing for static scenes. Off by default to avoid motion ghosting on fast melee swings.",SWITCH,0);
  add("fps","Frame rate target","Controls how many frames the game tries to produce each second. Separate from display refresh.",new String[]{"30 FPS","60 FPS","120 FPS","144 FPS","165 FPS","Custom…"},2);
  // Holds a raw frame rate rather than an index; bounded keeps it within 30–1000. The
  // refreshManual item below follows the same rule.
  add("fpsManual","Custom FPS","",null,120);
  add("refresh","Refresh rate","Requests a supported display mode. Android may choose another rate.",new String[]{"Automatic","60 Hz","90 Hz","120 Hz","144 Hz","165 Hz","Custom…"},3);
  add("refreshManual","Custom refresh","",null,120);
  add("pacing","Frame pacing","Synchronizes presentation with the display.",SWITCH,1);
  // Stored in degrees and clamped to 70–120 by bounded.
  add("fov","Field of view","Base horizontal view at 4:3. Wider screens expand the sides automatically.",null,90);
  add("wideView","Widescreen framing","Automatic preserves vertical visibility as the screen gets wider.",new String[]{"Original","Automatic"},1);
  add("bloom","Bloom & color","Subtle highlight glow and warmer color tuning.",new String[]{"Original","Enhanced"},1);
  add("cinematicPost","Cinematic post-processing","ACES filmic tone mapping, screen-space god rays, subtle vignette, and underwater caustics in Remastered lighting.",SWITCH,1);
  add("screenFlashes","Screen flashes","Color tint flashes when taking damage, picking up items, or using bloodlust (WinDrv.WindowsClient ScreenFlashes).",SWITCH,1);
  add("fireEffects","Fire & combat effects","Fuller flames, rising embers and motion-aligned sparks, debris and blood droplets. Includes outdoor breath for living characters. Cosmetic only, with a shared particle budget.",new String[]{"Original","Enhanced"},1);
  add("smoothAnimation","Smooth animation","Cubic 60/120 FPS skeletal interpolation, seamless 8-way locomotion transitions, subtle torso banking lean, dual-wield stance polish, and continuous 3D weapon trails. Visual only.",new String[]{"Original","Enhanced"},1);
  add("gore","Gore presentation","Enhanced adds cosmetic tumbling fragments, wound shading, impact blood and corpse settling. Pickupable limbs and match rules stay unchanged.",new String[]{"Original","Enhanced"},1);
  add("snow","Weather override","Automatic follows changing outdoor weather; multiplayer follows the host. Always Off disables precipitation. Other choices force local snow or Nordic rain without changing anyone else. Roofs provide shelter.",new String[]{"Automatic","Always Off","Light Snow","Heavy Snow","Nordic Rain"},0);
  add("sharp","Adaptive sharpening","Restores fine contrast while limiting bright edge halos.",LEVELS,1);
  add("filter","Texture filtering","Keeps angled textures clear; limited by GPU support.",new String[]{"8×","16×"},1);
  add("shadow","Shadow / midtone lift","Reveals dark detail while preserving deep blacks.",LEVELS,1);
  add("pixelLighting","Lighting mode","Remastered adds nearby moving shadows, stronger light and material highlights.",new String[]{"Original","Remastered"},1);
  add("materialLighting","Material lighting","Physical adds roughness-aware GGX highlights and metal response. Requires Remastered lighting.",new String[]{"Classic","Physical"},1);
  add("environmentProbes","Local environment lighting","Baked room color and broad reflections. Static scenery only; prepared when first enabled. Requires Remastered lighting.",SWITCH,1);
  add("materialMaps","Material maps","Generated normal and roughness detail for Remastered lighting.",new String[]{"Original","Enhanced"},0);
  add("texturePack","Texture artwork","Work-in-progress remastered artwork. Unfinished or unavailable textures keep their original artwork.",new String[]{"Original","WIP 2×","WIP 4×"},0);
  add("water","Water rendering","Enhanced adds animated water and underwater distortion. Full scene uses the older scene reflection. Crest adds simulated waves, foam and refraction (experimental). Restart Open Rune after switching to or from Crest.",new String[]{"Original","Enhanced","Full scene (legacy)","Crest (experimental)"},3);
  add("shadowLights","Shadow-casting lights","Maximum nearby shadow-casting lights. Higher counts cost more rendering time. Requires Remastered lighting.",new String[]{"One nearby","Three nearby","Four nearby","Six nearby","Eight nearby"},1);
  add("ambientOcclusion","Ambient occlusion","Experimental contact shading around corners and objects. Off is recommended at native resolution until this effect is faster.",LEVELS,0);
  add("volumetricFog","Volumetric fog & light shafts","Ray-marched atmospheric torch haze and outdoor sun shafts. Moderate GPU cost; best on High/Ultra.",SWITCH,0);
  add("ssgi","Global illumination (SSGI)","Real-time screen-space indirect bounce light from torches, lava and sky. High GPU cost; best on Ultra.",SWITCH,0);
  add("reflections","Glossy reflections (SSR)","Real-time screen-space reflections on wet stone, ice, water and metal surfaces. Moderate-High GPU cost.",SWITCH,0);
  add("detail","Surface detail","Generated relief on stone and wood. High strengthens shading.",LEVELS,0);
  add("depth","Surface depth","Parallax on stone and wood. High uses 16 steps and costs more GPU time.",LEVELS,0);
  add("soundRemaster","Sound effects","Layered gameplay sounds (WIP). Restart Open Rune to apply. Missing or incompatible replacements use the original sound.",new String[]{"Original","Remastered (WIP)"},0);
  add("environment","Environmental sound","Room reverb and sound muffling through walls.",SWITCH,1);
  add("hrtf","Headphone spatial audio","Directional binaural audio; best with stereo headphones.",SWITCH,0);
  // The three volume items have no choices, so they hold a number clamped to 0–100.
  add("master","Master volume","Overall game volume.",null,100); add("music","Music volume","Music and ambient score.",null,100); add("effects","Effects volume","Combat, voices and environmental sounds.",null,100);
  add("sensitivity","Look sensitivity","Touch and controller camera sensitivity.",new String[]{"Very low","Low","Normal","High","Very high"},2);
  add("invert","Invert vertical look","Reverse vertical touch and controller look.",SWITCH,0);
  add("targetLock","Target lock-on","Toggle camera lock onto nearby opponents with Move-stick double-tap or gamepad left-stick click.",SWITCH,1);
  add("touch","Touch controls","Shown when no gamepad is connected. Menu always remains available.",SWITCH,1);
  add("rumble","Rumble","Impact feedback on supported controllers or devices.",SWITCH,1); add("rumbleStrength","Rumble intensity","Without strength control, weaker feedback uses shorter pulses.",null,65);
  add("rumbleOutput","Vibration output","Automatic prefers the active controller, then the device vibrator.",new String[]{"Automatic","Controller","Device"},0);
  add("combatImpact","Combat impact feel","Adds subtle camera kick and brief melee hitstop on confirmed hits and shield blocks. Multiplayer keeps hitstop off.",new String[]{"Off","Shake only","Full"},2);
  add("perfectParry","Perfect parry & riposte","Raising your shield just before a melee hit staggers the attacker and opens a brief riposte window (single-player).",SWITCH,1);
  add("opacity","Control opacity","Adjust the visibility of the on-screen controls.",new String[]{"35%","50%","65%","80%","100%"},2);
  add("counter","Show FPS","Displays engine FPS; actual display timing is measured separately.",SWITCH,1);
  add("networkDiagnostics","Network diagnostics","Multiplayer frame times, acknowledged round-trip time, snapshot gaps and transport timeouts. Timeouts are not a packet-loss measurement.",SWITCH,0);
  add("playerNames","Player names","Show names above players and bots. Team markers stay visible when names are hidden. The scoreboard always shows names and bot labels.",SWITCH,1);
  add("classicDeathMessages","Classic death messages","Use classic Rune text death messages in multiplayer and arena matches (RuneMultiPlayer.bClassicDeathMessages).",SWITCH,0);
  add("autoPickup","Auto-pickup items","Automatically pick up weapons and runes on touch in multiplayer and arena matches (RuneMultiPlayer.bAutoPickup).",SWITCH,0);
  add("networkSmoothing","Network smoothing","Adaptive smooths remote movement against packet jitter with a bounded buffer. Local controls stay responsive; gameplay remains server controlled.",new String[]{"Original","Adaptive"},1);
  add("hud","HUD style","Themed meters with independently saved positions and sizes.",new String[]{"Original","Open Rune"},1);
  add("language","Game language","Selects the language for Rune's in-game text and localized audio packages (requires matching game files, e.g. GOG German). Auto uses Language= from System/Rune.ini. Restart Open Rune to apply.",new String[]{"Auto (Rune.ini)","English (int)","Deutsch (det)","Français (frt)","Italiano (itt)","Español (est)"},0);
  add("physics","Physics mode","Standard uses energetic articulated bodies, recoverable knockdowns, hit reactions and throwable props. Cinematic softens forces. Legacy uses original gameplay physics. Bosses and scripted scenes stay protected. Multiplayer follows host rules.",PHYSICS,PHYSICS_DEFAULT);
  add("kick","Combat kicks","F / right-stick click. Raised shields absorb damage and most knockback.",SWITCH,1);
  add("bash","Shield bash","Double-tap Block. Brief stagger and small shove; raised shields counter it.",SWITCH,1);
  add("normalBloodlust","Leap & rush availability","Normal combat is the default: neither move needs or spends bloodlust. The shared 4-second cooldown and shield requirement remain. Choose Bloodlust only to restore the old requirement. Multiplayer follows the host.",new String[]{"Bloodlust only","Normal combat"},1);
  add("bloodlustMoves","Giant leap & shield rush","Giant leap is multiplayer-only: double-tap Jump. Shield rush works in campaign and multiplayer: hold Block and press Attack. Available without bloodlust by default, with a shared 4-second cooldown. Rush requires a shield. Eligible enemies and bots can use them too. Multiplayer follows the host.",new String[]{"Off","On"},1);
  add("dualWield","Dual wield","Use two light weapons and a weaker crossed block. Your shield stays in inventory; turn this off to use it again. Compatible Vikings can dual wield too.",new String[]{"Off","On"},1);
  add("tactics","Enemy tactics","Tactical humanoids use spacing, delayed defense, kicks and shield bashes. Bosses and scripted scenes keep their original behavior.",new String[]{"Original","Tactical"},1);
  add("difficulty","New campaign difficulty","Applies when you start a new campaign. Saves retain their difficulty.",new String[]{"Easy","Medium","Hard","Very hard"},1);
  // One-time migration: on the first run without the flag, normalBloodlust is forced to Normal
  // combat and saved. The flag is then set so a later user choice is never overwritten.
  if(!prefs.getBoolean("menu.normalMovesDefaultV2",false)){items.get("normalBloodlust").value=1;prefs.edit().putInt("menu.normalBloodlust",1).putBoolean("menu.normalMovesDefaultV2",true).apply();}
  // Migrates the legacy "upscale" boolean only when no menu resolution has been saved: true maps
  // to 75% (index 1) and false to Native. The scaling method becomes Snapdragon GSR unless one was
  // saved.
  if(!prefs.contains("menu.resolution")&&prefs.contains("upscale")){items.get("resolution").value=upscale?1:0;if(!prefs.contains("menu.scalingMethod"))items.get("scalingMethod").value=1;}
  // The clarity layout is bits 0–1 for sharpening, bit 2 for 16× filtering and bits 3–4 for the
  // shadow lift. For example, clarity 13 (8+4+1) gives sharp 1, filter 1 and shadow 1.
  items.get("bloom").value=bloom?1:0; items.get("sharp").value=clarity&3;items.get("filter").value=(clarity&4)!=0?1:0;items.get("shadow").value=(clarity>>3)&3;
  // Lighting counts as Remastered if either bit 8 or bit 9 is set. Material maps use bit 10.
  items.get("pixelLighting").value=(world&0x300)!=0?1:0;items.get("materialMaps").value=(world>>10)&1;
  items.get("materialLighting").value=(world>>16)&1;
  items.get("environmentProbes").value=(world>>17)&1;
  items.get("volumetricFog").value=(world>>18)&1;items.get("ssgi").value=(world>>19)&1;items.get("reflections").value=(world>>20)&1;
  // Bit 11 clear means Original, and bit 13 set means Full scene. When bit 11 alone is set,
  // Enhanced and Crest cannot be told apart, so the saved menu.water decides. A saved 3 (or none
  // at all) keeps Crest; any other value gives Enhanced.
  items.get("water").value=(world&0x800)==0?0:(world&0x2000)!=0?2:prefs.getInt("menu.water",3)==3?3:1;
  // The packed int stores only an on/off flag for shadow lights (bit 12), so the saved index wins.
  // The bit is used only as the fallback, giving index 0 or 1, and the result is clamped to 0–4.
  items.get("shadowLights").value=bounded(items.get("shadowLights"),prefs.getInt("menu.shadowLights",(world>>12)&1));
  // Ambient occlusion uses two bits (14–15), so it can hold any of the four LEVELS.
  items.get("ambientOcclusion").value=(world>>14)&3;
  // Environment is bit 0 and HRTF is bit 3. Detail is enabled by bit 1 with its level in bits 4–5;
  // depth is enabled by bit 2 with its level in bits 6–7. If the option is enabled but its level
  // bits are 0, the level falls back to 2, so world 2 gives detail Medium.
  items.get("environment").value=world&1;items.get("hrtf").value=(world>>3)&1;items.get("detail").value=(world&2)==0?0:Math.max(1,((world>>4)&3)==0?2:((world>>4)&3));items.get("depth").value=(world&4)==0?0:Math.max(1,((world>>6)&3)==0?2:((world>>6)&3));}
 /**
  * The snow item is saved under "menu.snowOverride"; every other item uses "menu." plus its key. A
  * stored value out of range is clamped rather than rejected.
  */
 private void add(String k,String n,String h,String[] c,int d){Item i=new Item(k,n,h,c,d);i.value=bounded(i,prefs.getInt(k.equals("snow")?"menu.snowOverride":"menu."+k,d));items.put(k,i);}
 /**
  * Ranges: fov is 70–120, the manual rates are 30–1000, items without choices are 0–100, and all
  * others run from 0 to the last choice index. For example, set("aa",7) stores 2.
  */
 private static int bounded(Item i,int value){return i.key.equals("fov")?Math.max(70,Math.min(120,value)):i.key.equals("fpsManual")||i.key.equals("refreshManual")?Math.max(30,Math.min(1000,value)):Math.max(0,Math.min(i.choices==null?100:i.choices.length-1,value));}
 /**
  * fps index 5 and refresh index 6 are the "Custom…" entries and read the manual value. Refresh
  * index 0 ("Automatic") maps to 0. For example, fps index 2 returns 120.
  */
 int frameTarget(){return get("fps")==5?get("fpsManual"):new int[]{30,60,120,144,165}[get("fps")];} int refreshTarget(){return get("refresh")==6?get("refreshManual"):new int[]{0,60,90,120,144,165}[get("refresh")];}
 /**
  * Custom rates show their number, for example "Custom 90 FPS"; every other key uses Item.label.
  */
 String label(String k){return k.equals("fps")&&get(k)==5?"Custom "+frameTarget()+" FPS":k.equals("refresh")&&get(k)==6?"Custom "+refreshTarget()+" Hz":items.get(k).label();}
 /**
  * Stores the manual rate and selects the last choice ("Custom…"), saving both in one editor. This
  * bypasses set, so the graphics preset and comparing stay unchanged. The listener receives "fps"
  * or "refresh", not the Manual key.
  */
 void customRate(String k,int v){if((!k.equals("fps")&&!k.equals("refresh"))||v<30||v>1000)throw new IllegalArgumentException("Enter a whole number from 30 to 1000");items.get(k+"Manual").value=v;items.get(k).value=items.get(k).choices.length-1;prefs.edit().putInt("menu."+k+"Manual",v).putInt("menu."+k,items.get(k).value).apply();if(listener!=null)listener.changed(k);}
 /**
  * Remembers the current WIP quality before switching, so off followed by on restores it. For
  * example, texturePack 2 is saved as quality 2, set to 0, and later restored to 2. The restored
  * value is clamped to 1–2.
  */
 void textureWip(boolean on){if(get("texturePack")>0)prefs.edit().putInt("menu.textureWipQuality",get("texturePack")).apply();int q=Math.max(1,Math.min(2,prefs.getInt("menu.textureWipQuality",1)));set("texturePack",on?q:0);}
 /**
  * A valid code lies in 0–65535, with the slot in the low byte (below 36) and the variant in the
  * next byte. Slot 11 allows variants 0–1; every other slot allows only 0. For example, 0x010B
  * (slot 11, variant 1) is accepted, while 0x0105 falls back to -1 for the campaign or 0 for
  * multiplayer.
  */
 int characterChoice(boolean campaign){int v=prefs.getInt(campaign?"campaignCharacter":"multiplayerCharacter",campaign?-1:0),s=v&255;return v>=0&&v<=65535&&s<36&&((v>>8)&255)<(s==11?2:1)?v:campaign?-1:0;}
 /**
  * Encodes slot|(variant<<8), or -1 for a negative slot. Nothing is checked here, so out-of-range
  * values are caught only when read back.
  */
 void characterChoice(boolean campaign,int slot,int variant){int v=slot<0?-1:slot|(variant<<8);prefs.edit().putInt(campaign?"campaignCharacter":"multiplayerCharacter",v).apply();if(listener!=null)listener.changed("character");}
 /**
  * cleanPlayerName trims the name and collapses runs of spaces. A name is valid only if it is
  * already clean, 1–24 chars and at most 48 UTF-8 bytes. Surrogates (so nothing outside the BMP),
  * control and format chars, and any punctuation other than space ' . - _ are rejected. The getter
  * returns "" for a stored invalid name; the setter cleans its input and throws if the result is
  * still invalid.
  */
 static String cleanPlayerName(String n){return n==null?"":n.trim().replaceAll(" +"," ");} static boolean validPlayerName(String n){if(n==null||n.isEmpty()||!n.equals(cleanPlayerName(n))||n.length()>24||n.getBytes(StandardCharsets.UTF_8).length>48)return false;for(int i=0;i<n.length();i++){char c=n.charAt(i);if(Character.isSurrogate(c)||Character.isISOControl(c)||Character.getType(c)==Character.FORMAT||(!Character.isLetterOrDigit(c)&&c!=' '&&c!='\''&&c!='.'&&c!='-'&&c!='_'))return false;}return true;} String playerName(){String v=prefs.getString("multiplayer.playerName","");return validPlayerName(v)?v:"";} void playerName(String n){String v=cleanPlayerName(n);if(!validPlayerName(v))throw new IllegalArgumentException("Use 1–24 letters/numbers, spaces, apostrophe, dot, hyphen or underscore.");prefs.edit().putString("multiplayer.playerName",v).apply();if(listener!=null)listener.changed("playerName");}
 /**
  * The clamped value is saved first under the item's own key. A second editor then updates the
  * legacy keys, which are read back through get and so see the new value.
  */
 int get(String k){return items.get(k).value;} void set(String k,int v){Item i=items.get(k);i.value=bounded(i,v);prefs.edit().putInt(k.equals("snow")?"menu.snowOverride":"menu."+k,i.value).apply();
  SharedPreferences.Editor e=prefs.edit(); if(k.equals("bloom"))e.putBoolean("enhanced",get("bloom")!=0);
  if(k.equals("resolution"))e.putBoolean("upscale",get("resolution")!=0);
  // Rebuilds the whole clarity word from the current three items and marks clarity as enabled.
  if(k.equals("sharp")||k.equals("filter")||k.equals("shadow"))e.putBoolean("clarityEnabled",true).putInt("claritySettings",clarity());
  // Only bits 8–9 of the stored worldFeatures are replaced; world() serves as the fallback when
  // none is stored. All other stored bits are kept.
  if(k.equals("pixelLighting")) e.putInt("worldFeatures",(prefs.getInt("worldFeatures",world())&~0x300)|lightingBits());
  // These four keys rewrite worldFeatures entirely from world(), so any stored bits that world()
  // does not produce are lost.
  if(k.equals("detail")||k.equals("depth")||k.equals("environment")||k.equals("hrtf")) e.putInt("worldFeatures",world());
  // Maps each single-bit option to its flag: bit 10, 12, 16, 17, 18, 19 or 20. Any nonzero
  // shadowLights index sets the bit 12 flag.
  int bit=k.equals("materialMaps")?1024:k.equals("shadowLights")?4096:k.equals("materialLighting")?65536:k.equals("environmentProbes")?131072:k.equals("volumetricFog")?262144:k.equals("ssgi")?524288:k.equals("reflections")?1048576:0;
  if(bit!=0){e.putInt("worldFeatures",(prefs.getInt("worldFeatures",world())&~bit)|(i.value==0?0:bit));comparing=false;}
  // Clears bits 14–15 and writes the level there; for example, level 3 sets 0xc000.
  if(k.equals("ambientOcclusion")){e.putInt("worldFeatures",(prefs.getInt("worldFeatures",world())&~0xc000)|(i.value<<14));comparing=false;}
  // Clears bits 11 and 13 and writes waterBits(), so Full scene stores 0x2800 while Enhanced and
  // Crest both store 0x800.
  if(k.equals("water")){e.putInt("worldFeatures",(prefs.getInt("worldFeatures",world())&~0x2800)|waterBits());comparing=false;}
  // A nonzero texture choice is also remembered as the WIP quality that textureWip restores.
  e.apply(); if(k.equals("texturePack")){comparing=false;if(i.value>0)prefs.edit().putInt("menu.textureWipQuality",i.value).apply();}
  if(k.equals("fireEffects")||k.equals("smoothAnimation")||k.equals("cinematicPost")||k.equals("snow")||k.equals("gore"))comparing=false;
  if(k.equals("bloom")||k.equals("sharp")||k.equals("filter")||k.equals("shadow")||k.equals("pixelLighting")||k.equals("detail")||k.equals("depth")||k.equals("environment")||k.equals("hrtf"))comparing=false;
  // Choosing a nonzero preset applies it and returns early, so the listener hears "graphicsPreset"
  // only after all the preset's settings are written. Choosing Custom (0) is just stored.
  if(k.equals("graphicsPreset")&&i.value>0&&!applyingPreset){applyGraphicsPreset(i.value);return;}
  // A manual change to one of these preset-controlled keys outside a preset switches the preset to
  // Custom, both in memory and in prefs.
  if(!applyingPreset&&(k.equals("resolution")||k.equals("aa")||k.equals("taa")||k.equals("water")||k.equals("shadowLights")||k.equals("bloom")||k.equals("pixelLighting")||k.equals("volumetricFog")||k.equals("ssgi")||k.equals("reflections"))){
   Item p=items.get("graphicsPreset"); if(p!=null&&p.value!=0){p.value=0;prefs.edit().putInt("menu.graphicsPreset",0).apply();}
  }
  if(listener!=null)listener.changed(k);}
 /**
  * applyingPreset blocks both the early apply in set and the switch to Custom, so the nested set
  * calls neither recurse nor undo the preset. The listener still receives every individual key and
  * then "graphicsPreset". The finally block clears the flag even if a set call throws.
  */
 void applyGraphicsPreset(int preset){applyingPreset=true;try{Item p=items.get("graphicsPreset");if(p!=null){p.value=preset;prefs.edit().putInt("menu.graphicsPreset",preset).apply();}
      // Every preset enables the remastered lighting stack and cinematic post-processing.
      set("pixelLighting",1);set("materialLighting",1);set("environmentProbes",1);set("cinematicPost",1);
      // The branch numbers match the graphicsPreset choice indices, and each set value is a choice
      // index (resolution 2 is 50%, water 3 is Crest). Any other preset number applies only the
      // lighting stack above.
      if(preset==1){// Performance: reduced resolution, no MSAA, expensive effects off.
       set("resolution",2);set("aa",0);set("taa",1);set("water",1);set("shadowLights",0);set("bloom",0);
       set("volumetricFog",0);set("ssgi",0);set("reflections",0);
      }else if(preset==2){// Balanced: 2x MSAA, enhanced water, expensive effects off.
       set("resolution",2);set("aa",1);set("taa",0);set("water",1);set("shadowLights",0);set("bloom",1);
       set("volumetricFog",0);set("ssgi",0);set("reflections",0);
      }else if(preset==3){// High: 4x MSAA, Crest water, fog and reflections.
       set("resolution",2);set("aa",2);set("taa",0);set("water",3);set("shadowLights",1);set("bloom",1);
       set("volumetricFog",1);set("ssgi",0);set("reflections",1);
      }else if(preset==4){// Ultra: native resolution, more shadow lights and SSGI.
       set("resolution",0);set("aa",2);set("taa",0);set("water",3);set("shadowLights",3);set("bloom",1);
       set("volumetricFog",1);set("ssgi",1);set("reflections",1);
      }
 }finally{applyingPreset=false;} if(listener!=null)listener.changed("graphicsPreset");}

 /**
  * Inverse of the constructor's decoding; for example, sharp 1, filter 1 and shadow 1 pack to 13.
  */
 int clarity(){return get("sharp")|(get("filter")<<2)|(get("shadow")<<3);}
 int lightingBits(){return get("pixelLighting")!=0?0x300:0;}
 /**
  * Enhanced and Crest both return 0x800; Full scene returns 0x2800.
  */
 int waterBits(){return get("water")==0?0:(get("water")==2?8192:0)|0x800;}
 /**
  * Converts the shadowLights index into a light count; for example, index 3 gives 6.
  */
 int shadowBudget(){return new int[]{1,3,4,6,8}[get("shadowLights")];}

 /**
  * Packs the current values into the worldFeatures layout. A detail or depth level of 0 leaves its
  * enable bit clear. For example, environment 1 and detail 2 with everything else 0 give 1|2|32 =
  * 35.
  */
 int world(){return get("environment")|(get("hrtf")<<3)|(get("detail")>0?2:0)|(get("depth")>0?4:0)|(get("detail")<<4)|(get("depth")<<6)|lightingBits()|(get("materialMaps")<<10)|waterBits()|(get("shadowLights")>0?0x1000:0)|(get("ambientOcclusion")<<14)|(get("materialLighting")<<16)|(get("environmentProbes")<<17)|(get("volumetricFog")<<18)|(get("ssgi")<<19)|(get("reflections")<<20);}
 /**
  * reset routes each key through set, so presets may switch to Custom and the listener fires once
  * per key. Resetting graphicsPreset, whose default is 3, applies the High preset and can
  * overwrite keys reset earlier in the array.
  */
 void compare(){comparing^=true;if(listener!=null)listener.changed("compare");} void reset(String[]k){for(String x:k)set(x,items.get(x).defaultValue);}
}
