package com.solsarex.port;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.elvalix.home.BsfHook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Entrada do app. Sem o extra do motor, o BsfHook troca esta tela pela tela inicial; com ele,
 * fica invisível, abre o jogo e, quando o jogo volta, grava os motivos de saída e fecha.
 */
public class LauncherActivity extends Activity {

    /** Taxas da tela escolhidas no menu; a 0 não pede taxa (o jogo segue o frame generation). */
    static final int[] SCREEN_HZ_VALUES = {0, 60, 90, 120};

    /** Existe enquanto o jogo roda com um driver de GPU que não é o do sistema. */
    private static final String DRIVER_TESTING = "gpu_driver_testing";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Diag.install(this);
        Diag.newSection(this);
        BsfHook.intercept(this);
        if (!isFinishing() && getIntent().getBooleanExtra("play", false)) launchGame();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the game: the hook's second call records the exit reasons and finishes.
        BsfHook.intercept(this);
    }

    private void launchGame() {
        SharedPreferences prefs = getSharedPreferences("naruto", MODE_PRIVATE);
        if (!prefs.getString("gpu_driver", "").isEmpty()) {
            try {
                new File(getExternalFilesDir(null), DRIVER_TESTING).createNewFile();
            } catch (IOException ignored) {
            }
        }
        startActivity(new Intent(this, NarutoActivity.class)
                .putExtra("gameDirectory", prefs.getString("gameDirectory", null)));
    }

    /** Grava em exit_reasons.txt as últimas saídas do processo do app, como o Android as guardou. */
    private void recordGameExitReasons() {
        File dir = getExternalFilesDir(null);
        // The game came back, so the driver it ran on is not on trial any more.
        new File(dir, DRIVER_TESTING).delete();
        StringBuilder s = new StringBuilder();
        SimpleDateFormat when = new SimpleDateFormat("dd/MM HH:mm:ss", Locale.US);
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ApplicationExitInfo e : am.getHistoricalProcessExitReasons(getPackageName(), 0, 10)) {
            s.append(when.format(new Date(e.getTimestamp()))).append(" [").append(e.getProcessName())
                    .append(" ").append(e.getPid()).append("] motivo ").append(e.getReason())
                    .append(", status ").append(e.getStatus()).append(": ").append(e.getDescription())
                    .append('\n');
        }
        try (FileOutputStream o = new FileOutputStream(new File(dir, "exit_reasons.txt"))) {
            o.write(s.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }
}
