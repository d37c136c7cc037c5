/*
 * Wraps the "naruto" preferences for the menu: typed reads that clamp stored values, writes that
 * are applied asynchronously, and three graphics presets matched against the current values. The
 * constructor runs a one-time reset, keyed on xv_defaults_version, before anything else reads the
 * prefs. The render size is derived from the window's current bounds and the stored scale and
 * screen mode. Game folder checks list the folder's files, and the GPU driver choice is stored as
 * a folder string.
 */
package com.elvalix.home;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Environment;

import com.solsarex.port.GpuDrivers;

import java.io.File;
import java.util.Arrays;

final class BsfPrefs {
    static final String PREFS = "naruto", SCREEN = "menu_screen_v3", SCALE = "xv_native_scale", FPS = "xv_fps",
            AA = "xv_antialiasing", SHARP = "xv_sharpness", UPSCALING = "xv_upscaling", STATS = "menu_stats", FRAMEGEN = "xv_framegen", FG_QUALITY = "xv_fg_quality",
            LANGUAGE = "xv_idioma", GAME_DIR = "gameDirectory", DRIVER = "gpu_driver", TOUCH_WITH_PAD = "touch_with_controller", DEFAULT_GAME_DIR = "DRAGON BALL XENOVERSE";
    static final String BLUR = "xv_motion_blur", GLARE = "xv_glare", SHADOWS = "xv_shadows", DOF = "xv_dof", HDR = "xv_hdr", CITY_LIGHT = "xv_city_light", PERFORMANCE = "xv_performance";
    static final String[] LANGUAGE_NAMES = {"PT-BR", "ENGLISH", "ESPAÑOL", "FRANÇAIS", "ITALIANO", "DEUTSCH", "POLSKI", "РУССКИЙ"};
    static final String[] FPS_NAMES={"30","60","LIVRE"}, SCREEN_NAMES={"16:9","ESTICAR","WIDE"}, AA_NAMES={"DESLIGADO","FXAA"}, UPSCALING_NAMES={"NORMAL","FSR"}, SHARP_NAMES={"OFF","BAIXA","MÉDIA","ALTA"}, FRAMEGEN_NAMES={"OFF","2x","3x","4x"}, FG_QUALITY_NAMES={"RECOMENDADO","ALTO","ULTRA"};
    static final String[] PRESET_NAMES={"LEVE","RECOMENDADO","QUALIDADE"};
    static final int SCALE_DEFAULT = 50, SCALE_MIN = 12, SCALE_MAX = 200;
    /**
     * Columns follow currentPreset and applyPreset: scale, AA, shadows, glare, blur, depth of
     * field, HDR, performance; for example, LEVE is scale 35 with only performance on.
     */
    private static final int[][] PRESETS={{35,0,0,0,0,0,0,1},{50,0,1,1,0,0,1,0},{75,1,1,1,1,1,1,0}};
    static final int[] SCALE_PRESETS={12,15,20,25,30,35,40,50,60,75,100};
    static final String[] DADOS={"data.cpk","data2.cpk","movie.cpk","movie2.cpk"};
    final SharedPreferences p; private final Activity atividade;
    BsfPrefs(Activity a){atividade=a;p=a.getSharedPreferences(PREFS,Context.MODE_PRIVATE);resetToDefaultsOnUpdate();}
    /**
     * Clamps to 0..n-1, so a stored 5 with n=3 reads as 2 and a negative value reads as 0.
     */
    int choice(String key,int n,int d){int v=p.getInt(key,d);return Math.max(0,Math.min(n-1,v));}
    boolean flag(String key,boolean d){return p.getBoolean(key,d);}
    void put(String k,int v){p.edit().putInt(k,v).apply();} void put(String k,boolean v){p.edit().putBoolean(k,v).apply();}
    int scale(){return Math.max(SCALE_MIN,Math.min(SCALE_MAX,p.getInt(SCALE,SCALE_DEFAULT)));}
    boolean performance(){return p.getBoolean(PERFORMANCE,false);}
    /**
     * Unset flags use the same defaults as elsewhere and the scale is clamped first; -1 means no
     * preset matches every column exactly.
     */
    int currentPreset(){int[]a={scale(),p.getInt(AA,0),binario(SHADOWS,true),binario(GLARE,true),binario(BLUR,false),binario(DOF,false),binario(HDR,true),binario(PERFORMANCE,false)};for(int i=0;i<PRESETS.length;i++) if(Arrays.equals(PRESETS[i],a)) return i;return -1;}
    private int binario(String k,boolean d){return p.getBoolean(k,d)?1:0;}
    void applyPreset(int i){int[]v=PRESETS[i];p.edit().putInt(SCALE,v[0]).putInt(AA,v[1]).putBoolean(SHADOWS,v[2]==1).putBoolean(GLARE,v[3]==1).putBoolean(BLUR,v[4]==1).putBoolean(DOF,v[5]==1).putBoolean(HDR,v[6]==1).putBoolean(PERFORMANCE,v[7]==1).apply();}
    void restoreDefaults(){p.edit().remove(SCALE).remove(FPS).remove(SCREEN).remove(AA).remove(UPSCALING).remove(PERFORMANCE).remove(STATS).remove(BLUR).remove(GLARE).remove(SHADOWS).remove(DOF).remove(HDR).remove(CITY_LIGHT).remove(SHARP).remove(FRAMEGEN).remove(FG_QUALITY).remove("menu_screen_hz").remove("stretch").apply();}
    /**
     * Runs only while xv_defaults_version is below 1: it clears the graphics settings but keeps
     * the player's scale, then records version 1 so it does not repeat.
     */
    private void resetToDefaultsOnUpdate(){if(p.getInt("xv_defaults_version",0)>=1) return;int manter=p.getInt(SCALE,SCALE_DEFAULT);restoreDefaults();p.edit().putInt(SCALE,manter).putInt("xv_defaults_version",1).apply();}
    /**
     * Long side first, whatever the orientation; zero-sized bounds fall back to 1920×1080.
     */
    int[] nativeSize(){Rect b=atividade.getWindowManager().getCurrentWindowMetrics().getBounds();int l=Math.max(b.width(),b.height()),s=Math.min(b.width(),b.height());return l>0&&s>0?new int[]{l,s}:new int[]{1920,1080};}
    /**
     * Halving, rounding and doubling keep the height even and at least 2: 1080 at 50% gives 270,
     * so 540.
     */
    int heightFor(int pct){int h=nativeSize()[1],s=Math.round(h*pct/200f);return Math.max(2,s*2);}
    /**
     * WIDE applies only on screens wider than about 16:9; otherwise the width follows 16:9 from
     * the height. For a 2400×1080 screen at 50%, the height is 540 and WIDE gives 1200, or 960
     * otherwise; the third element flags wide.
     */
    int[] renderSize(){int[] n=nativeSize();boolean wide=choice(SCREEN,3,2)==2&&(float)n[0]/n[1]>1.7877778f;int pct=scale(),h=Math.max(2,Math.round(n[1]*pct/200f)*2),w=wide?Math.max(2,Math.round(n[0]*pct/200f)*2):Math.round(h*16f/9f/2f)*2;return new int[]{w,h,wide?1:0};}
    /**
     * With free FPS the frame generation multiplier is forced to 1, so no ×N suffix is shown; a
     * null driver reads as the system one.
     */
    String summary(){int[]r=renderSize();int fps=choice(FPS,3,0),fg=fps==2?1:new int[]{1,2,3,4}[choice(FRAMEGEN,4,0)];GpuDrivers.Driver d=driver();return r[0]+"×"+r[1]+"  ·  "+(fps==0?"30":fps==2?BsfIdioma.t("LIVRE"):"60")+BsfIdioma.t(" FPS")+(fg>1?" ×"+fg:"")+"  ·  "+BsfIdioma.t(SCREEN_NAMES[choice(SCREEN,3,2)])+BsfIdioma.t("  ·  DRIVER: ")+(d==null?BsfIdioma.t("SISTEMA"):d.name);}
    String gameDir(){return p.getString(GAME_DIR,null);} static boolean hasFileAccess(){return Environment.isExternalStorageManager();}
    /**
     * Null or unlistable folders count as not a game folder; the executable name match ignores
     * case.
     */
    static boolean isGameDir(String dir){if(dir==null)return false;File[] files=new File(dir).listFiles();if(files==null)return false;for(File f:files)if(f.getName().equalsIgnoreCase("DBXV.exe")&&f.isFile())return true;return false;}
    /**
     * Null or unlistable folders count as all four data files missing, and empty files count as
     * missing. The game is ready only with all-files access, the executable and every data file.
     */
    static int dadosFaltando(String dir){if(dir==null)return DADOS.length;File[] files=new File(dir).listFiles();if(files==null)return DADOS.length;int falta=0;for(String nome:DADOS){boolean ok=false;for(File f:files)if(f.getName().equalsIgnoreCase(nome)&&f.isFile()&&f.length()>0){ok=true;break;}if(!ok)falta++;}return falta;}static boolean jogoCompleto(String dir){return isGameDir(dir)&&dadosFaltando(dir)==0;}boolean ready(){return hasFileAccess()&&jogoCompleto(gameDir());}
    /**
     * A stored folder that still holds the executable is kept; otherwise only the default folder
     * at the storage root is tried, and it is saved only if it matches.
     */
    void autoDetectGameDir(){if(!hasFileAccess())return;String atual=gameDir();if(atual!=null&&isGameDir(atual))return;File padrao=new File(Environment.getExternalStorageDirectory(),DEFAULT_GAME_DIR);if(isGameDir(padrao.getAbsolutePath()))p.edit().putString(GAME_DIR,padrao.getAbsolutePath()).apply();}
    /**
     * Any failure while looking up the driver yields null, the same as unsupported.
     */
    GpuDrivers.Driver driver(){try{return GpuDrivers.supported()?GpuDrivers.find(atividade,p.getString(DRIVER,"")):null;}catch(Throwable t){return null;}} void selectDriver(String folder){p.edit().putString(DRIVER,folder).apply();}
    /**
     * Runs only while no driver is stored. On Adreno it takes the first non-experimental driver,
     * replaced by any later one whose name contains Gen8. An empty string is stored when none is
     * found, so the key exists and this never runs again.
     */
    void chooseDefaultDriver(){if(p.contains(DRIVER))return;GpuDrivers.Driver best=null;try{if(GpuDrivers.adreno())for(GpuDrivers.Driver d:GpuDrivers.installed(atividade))if(!d.experimental()&&(best==null||d.name.contains("Gen8")))best=d;}catch(Throwable ignored){}p.edit().putString(DRIVER,best==null?"":best.folder).apply();}
}
