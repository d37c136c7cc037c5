package com.gartetra.port.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.PowerManager;
import android.os.SystemClock;

import com.elvalix.home.BsfIdioma;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Coletor de métricas REAIS do aparelho — sem dado de demonstração.
 *
 * Tudo aqui é lido da fonte de verdade (procfs, API do Android, devfreq do
 * driver). Onde o aparelho não expõe a métrica, o campo vale -1.
 *
 * Chame {@link #sample()} periodicamente; leia os campos depois.
 */
public final class SystemStats {

    private static final long CLK_TCK = 100L; // sysconf(_SC_CLK_TCK) no Linux

    private final Context context;
    private final ActivityManager am;
    private final PowerManager pm;
    private final int cores;

    // campos lidos pela UI (voláteis: escritos pelo worker, lidos pela UI)
    public volatile float cpuPercent = -1f;
    public volatile float cpuGhz = -1f;
    public volatile float gpuPercent = -1f;
    public volatile float gpuMhz = -1f;
    public volatile long  appRamBytes = -1;
    public volatile long  freeRamBytes = -1;
    public volatile long  totalRamBytes = -1;
    public volatile float batteryTempC = -1f;
    public volatile boolean charging;
    public volatile int   batteryLevel = -1;
    public volatile int   thermalStatus = -1;   // THERMAL_* (-1 = não informado)
    public volatile float cpuTempC = -1f;       // °C, -1 = não informado pelo aparelho
    public volatile float gpuTempC = -1f;

    // rótulos dos níveis de status térmico do PowerManager (0..6), traduzidos por BsfIdioma
    static final String[] THERMAL = {"NORMAL", "LEVE", "MODERADO", "SEVERO",
            "CRITICO", "EMERGENCIA", "DESLIGANDO"};

    public SystemStats(Context ctx) {
        // The application context is kept so this object holds no Activity.
        this.context = ctx.getApplicationContext();
        this.am = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        this.pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        // There is at least one core, so the CPU percentage never divides by zero.
        this.cores = Math.max(1, Runtime.getRuntime().availableProcessors());
    }

    /**
     * If any step throws, the rest of this tick is skipped, and the fields keep their last values.
     */
    public void sample() {
        try {
            sampleCpu();
            sampleCpuFreq();
            sampleGpu();
            sampleRam();
            sampleThermal();
        } catch (Throwable ignored) {}
    }

    // ---- CPU % : deltas de utime+stime de /proc/self/stat do NOSSO processo.
    private long lastCpuTicks = -1, lastWallMs;

    private void sampleCpu() {
        String line = readLine("/proc/self/stat");
        if (line == null) return;
        // formato: pid (comm) state ... utime stime ...
        int end = line.lastIndexOf(')');
        // lastIndexOf is used because the command name in parentheses may itself contain spaces or
        // ')'; the +2 skips ") " so that split index 0 is the state field.
        String[] parts = line.substring(end + 2).split(" ");
        // após ')': state=0 ... utime=11, stime=12 (índices deste split)
        if (parts.length < 13) return;
        // Indexes 11 and 12 after the state field are utime and stime, both in clock ticks.
        long ticks = Long.parseLong(parts[11]) + Long.parseLong(parts[12]);
        long now = SystemClock.elapsedRealtime();
        // The first call only stores the baseline, so cpuPercent stays -1 until the second sample.
        // Requiring time to advance avoids dividing by zero.
        if (lastCpuTicks >= 0 && now > lastWallMs) {
            // Example: 50 ticks over 1 s on 8 cores gives 0.5 / (1 × 8), which is 6.25%.
            float cpuSec = (ticks - lastCpuTicks) / (float) CLK_TCK;
            float wallSec = (now - lastWallMs) / 1000f;
            // normalizado pelos núcleos: 100% = todo o aparelho ocupado
            cpuPercent = Math.min(100f, 100f * cpuSec / (wallSec * cores));
        }
        lastCpuTicks = ticks;
        lastWallMs = now;
    }

    // ---- Freq CPU : maior cur_freq entre os núcleos
    private void sampleCpuFreq() {
        long max = 0;
        for (int i = 0; i < cores; i++) {
            long khz = readLong("/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq");
            if (khz > max) max = khz;
        }
        // scaling_cur_freq is in kHz, so 2400000 becomes 2.4 GHz. If no core is readable, the
        // field is -1.
        cpuGhz = max > 0 ? max / 1_000_000f : -1f;
    }

    // ---- GPU : devfreq do driver. Varia MUITO por fabricante.
    // O caminho que responde uma vez é fixado (paths ruins não viram custo por tick).
    private static final String[] GPU_BUSY = {
            "/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage",
            "/sys/kernel/gpu/gpu_busy",
            "/sys/kernel/ged/hal/gpu_utilization",
            "/sys/class/misc/mali0/device/utilization",
    };
    private static final String[] GPU_FREQ = {
            "/sys/class/kgsl/kgsl-3d0/gpuclk",
            "/sys/class/kgsl/kgsl-3d0/devfreq/cur_freq",
            "/sys/kernel/gpu/gpu_clock",
            "/sys/kernel/ged/hal/current_freqency",
    };
    /**
     * Once a path becomes null it is never retried, so a path that fails once stays disabled.
     */
    private String gpuBusyPath = "", gpuFreqPath = ""; // "" = ainda não procurado, null = inexistente

    private void sampleGpu() {
        if (gpuBusyPath != null) {
            if (gpuBusyPath.isEmpty()) gpuBusyPath = firstReadable(GPU_BUSY);
            if (gpuBusyPath != null) {
                String v = readLine(gpuBusyPath);
                if (v != null && gpuBusyPath.contains("/ged/")) v = v.trim().split("\\s+")[0];
                gpuPercent = v == null ? -1f : parsePercent(v);
                if (gpuPercent > 100) gpuPercent = -1f;
                if (v == null) gpuBusyPath = null; // parou de responder: descarta
            }
        }
        if (gpuFreqPath != null) {
            if (gpuFreqPath.isEmpty()) gpuFreqPath = firstReadable(GPU_FREQ);
            if (gpuFreqPath != null) {
                long hz;
                if (gpuFreqPath.contains("/ged/")) {
                    // ged: a frequência vem na última coluna
                    String line = readLine(gpuFreqPath);
                    String[] f = line == null ? new String[0]
                            : line.trim().split("\\s+");
                    long mhz = -1;
                    try { if (f.length > 0) mhz = Long.parseLong(f[f.length - 1]); }
                    catch (NumberFormatException ignored) {}
                    // The last column is taken as MHz and scaled by 1000. For example, 800 becomes
                    // 800000, which the range test below divides by 1000, giving 800 MHz.
                    hz = mhz > 0 ? mhz * 1000L : -1;
                } else {
                    hz = readLong(gpuFreqPath);
                }
                // The unit is inferred from size. 800000000 is read as Hz, 800000 as kHz, and
                // anything up to 100000 is used as MHz.
                gpuMhz = hz > 0 ? (hz > 100_000_000L ? hz / 1_000_000f
                              : hz > 100_000L ? hz / 1_000f : hz) : -1f;
                // A path that stops giving a positive value is dropped for good and is never
                // searched again.
                if (hz <= 0) gpuFreqPath = null;
            }
        }
    }

    private static float parsePercent(String s) {
        // aceita "37" ou "1500 1800" (ocupado total)
        String[] f = s.trim().replace("%", "").split("\\s+");
        try {
            // A two-value line is read as busy over total. For example, "1500 1800" gives 83.3%.
            // If the total is not positive, the first value is used as is.
            if (f.length >= 2 && Long.parseLong(f[1]) > 0)
                return Long.parseLong(f[0]) * 100f / Long.parseLong(f[1]);
            return Float.parseFloat(f[0]);
        } catch (NumberFormatException e) { return -1f; }
    }

    private static String firstReadable(String[] paths) {
        // canRead alone is not enough, because some sysfs nodes pass it and still fail to read. A
        // real read is required.
        for (String p : paths) if (new File(p).canRead() && readLine(p) != null) return p;
        return null;
    }

    // ---- RAM : do app (RSS do processo, PSS como reserva) e do aparelho (MemoryInfo)
    @SuppressWarnings("deprecation")
    private void sampleRam() {
        String rss = readKey("/proc/self/status", "VmRSS:");
        if (rss != null) {
            // A line such as "VmRSS:   123456 kB" keeps only its digits, giving 123456 × 1024
            // bytes.
            appRamBytes = Long.parseLong(rss.replaceAll("[^0-9]", "")) * 1024L; // kB
        } else {
            appRamBytes = Debug.getPss() * 1024L; // fallback: PSS em kB
        }
        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            freeRamBytes = mi.availMem;
            totalRamBytes = mi.totalMem;
        }
    }

    // ---- Térmica/bateria : temperatura da bateria (registro sticky, sem
    // permissão) + status térmico do PowerManager (níveis 0..6, API 29+).
    private List<String> cpuZones, gpuZones;

    private void sampleThermal() {
        // With a null receiver this only returns the last sticky battery intent and registers
        // nothing.
        Intent batt = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batt != null) {
            int t = batt.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
            // The extra is in tenths of a degree, so 312 becomes 31.2 °C.
            batteryTempC = t == Integer.MIN_VALUE ? -1f : t / 10f;
            int lv = batt.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int sc = batt.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Example: a level of 45 on a scale of 50 gives 90%.
            batteryLevel = lv >= 0 && sc > 0 ? Math.round(lv * 100f / sc) : -1;
            int st = batt.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            charging = st == BatteryManager.BATTERY_STATUS_CHARGING
                    || st == BatteryManager.BATTERY_STATUS_FULL;
        }
        if (pm != null)
            thermalStatus = pm.getCurrentThermalStatus();
        // Zonas térmicas por tipo (a ordem index não é confiável entre
        // ROMs). temp vem em milli-°C.
        if (cpuZones == null) findZones();
        cpuTempC = maxTemp(cpuZones);
        gpuTempC = maxTemp(gpuZones);
    }

    private void findZones() {
        cpuZones = new ArrayList<>();
        gpuZones = new ArrayList<>();
        File dir = new File("/sys/class/thermal");
        File[] zones = dir.listFiles();
        // With no listing, both lists stay empty, so the temperatures stay at -1.
        if (zones == null) return;
        for (File z : zones) {
            if (!z.getName().startsWith("thermal_zone")) continue;
            String type = readLine(z.getPath() + "/type");
            if (type == null || readLong(z.getPath() + "/temp") <= 0) continue;
            String t = type.toLowerCase(Locale.ROOT);
            if (t.contains("gpu")) gpuZones.add(z.getPath() + "/temp");
            else if (t.contains("cpu") || t.contains("tsens") || t.contains("cluster"))
                cpuZones.add(z.getPath() + "/temp");
        }
    }

    private static float maxTemp(List<String> paths) {
        float max = -1f;
        for (String p : paths) {
            long v = readLong(p);
            if (v <= 0) continue;
            // Readings up to 1000 are taken as °C, and above that as milli-°C, so 45000 becomes
            // 45.0. Results outside 0..150 are ignored.
            float c = v > 1000 ? v / 1000f : v; // milli-°C na maioria; alguns dão °C direto
            if (c > 0 && c < 150 && c > max) max = c;
        }
        return max;
    }

    /** Rótulo do status térmico para exibir na UI. */
    public String thermalLabel() {
        // Any status outside the label table, including -1, shows "N/D".
        if (thermalStatus >= 0 && thermalStatus < THERMAL.length)
            return BsfIdioma.t(THERMAL[thermalStatus]);
        return "N/D";
    }

    // ---- formatação
    static String gb(long bytes) { return String.format(Locale.US, "%.1f GB", bytes / 1073741824f); }

    // ---- leitura de arquivos do sistema
    private static String readLine(String path) {
        try (BufferedReader r = new BufferedReader(new FileReader(path))) {
            return r.readLine();
        } catch (Exception e) { return null; }
    }
    private static long readLong(String path) {
        String s = readLine(path);
        if (s == null) return -1;
        try { return Long.parseLong(s.trim().split("\\s+")[0]); }
        catch (NumberFormatException e) { return -1; }
    }
    private static String readKey(String path, String key) {
        try (BufferedReader r = new BufferedReader(new FileReader(path))) {
            String s;
            while ((s = r.readLine()) != null) if (s.startsWith(key)) return s;
        } catch (Exception ignored) {}
        return null;
    }
}
