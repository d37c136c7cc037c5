package com.elvalix.home;

import android.content.Context;
import android.content.SharedPreferences;

import com.solsarex.port.BsfBridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Configuração padrão empacotada em assets/bsf/padrao/: preferências e save são replicados
 * uma única vez, sem sobrescrever o que o jogador já personalizou. O export grava o
 * config_atual.txt na pasta de arquivos externos do app.
 */
public final class BsfPadrao {

    private static final String MARCA = "padrao_aplicado_v1";

    // Arquivos de preferências exportados.
    static final String[] ARQUIVOS = {"naruto", "pad_settings", "xv_monitor", "xv_menu", "bsf_app"};

    private BsfPadrao() {
    }

    /** Grava todas as prefs atuais (todos os arquivos acima) num .txt na pasta de arquivos externos do app. */
    static void exporta(Context ctx) {
        exporta(ctx, "config_atual.txt", ARQUIVOS);
    }

    /** Grava as prefs dos arquivos dados em arquivo, na pasta de arquivos externos do app. Nunca lança. */
    public static void exporta(Context ctx, String arquivo, String... nomes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (String nome : nomes) {
                Map<String, ?> all = ctx.getSharedPreferences(nome, Context.MODE_PRIVATE).getAll();
                // getAll() não garante ordem — ordena por chave pra uma saída estável.
                for (Map.Entry<String, ?> e : new TreeMap<>(all).entrySet()) {
                    Object v = e.getValue();
                    String tipo;
                    if (v instanceof Boolean) tipo = "b";
                    else if (v instanceof Integer) tipo = "i";
                    else if (v instanceof Long) tipo = "l";
                    else if (v instanceof Float) tipo = "f";
                    else if (v instanceof String) tipo = "s";
                    else continue; // outros tipos (ex.: conjuntos de strings) são ignorados
                    // The backslash is escaped first so the backslashes added for tab and newline
                    // are not doubled.
                    String val = String.valueOf(v).replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
                    // One line per value: file, key, type letter, value, tab-separated, for
                    // example naruto, xv_fps, i, 1.
                    sb.append(nome).append('\t').append(e.getKey()).append('\t').append(tipo).append('\t').append(val).append('\n');
                }
            }
            File saida = new File(ctx.getExternalFilesDir(null), arquivo);
            try (FileOutputStream fo = new FileOutputStream(saida)) {
                fo.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // falhas são ignoradas
        }
    }

    /**
     * Aplica o padrão do assets uma única vez (marca gravada em bsf_app).
     * Nunca sobrescreve uma preferência já existente (presente = intocável); o save padrão só é
     * copiado se ainda não houver save.
     */
    static void aplica(Context ctx) {
        SharedPreferences marca = ctx.getSharedPreferences("bsf_app", Context.MODE_MULTI_PROCESS);
        if (marca.getBoolean(MARCA, false)) return;

        try (InputStream in = ctx.getAssets().open("bsf/padrao/config.txt");
             BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            Map<String, SharedPreferences.Editor> editores = new TreeMap<>();
            Map<String, SharedPreferences> abertos = new TreeMap<>();
            String linha;
            while ((linha = r.readLine()) != null) {
                // Limit 4 keeps a trailing empty field, so a line ending in a tab loads an empty
                // string; any further tab stays inside the value.
                String[] partes = linha.split("\t", 4);
                if (partes.length < 4 || linha.startsWith("#")) continue;
                SharedPreferences sp = abertos.get(partes[0]);
                if (sp == null) {
                    // bsf_app is opened in the same mode as the marker at the top of aplica.
                    sp = ctx.getSharedPreferences(partes[0], "bsf_app".equals(partes[0]) ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
                    abertos.put(partes[0], sp);
                    editores.put(partes[0], sp.edit());
                }
                // contains() sees only committed values, not this batch, so if the asset repeats a
                // key the later line wins.
                if (sp.contains(partes[1])) continue; // já personalizado — nunca sobrescreve
                SharedPreferences.Editor ed = editores.get(partes[0]);
                // The doubled backslash is set aside first, so the backslash it stands for never
                // joins a following n or t; a stored value holds no NUL.
                String val = partes[3].replace("\\\\", "\u0000").replace("\\n", "\n").replace("\\t", "\t").replace("\u0000", "\\");
                try {
                    switch (partes[2]) {
                        // parseBoolean never throws; anything other than "true", in any case,
                        // becomes false.
                        case "b": ed.putBoolean(partes[1], Boolean.parseBoolean(val)); break;
                        case "i": ed.putInt(partes[1], Integer.parseInt(val)); break;
                        case "l": ed.putLong(partes[1], Long.parseLong(val)); break;
                        case "f": ed.putFloat(partes[1], Float.parseFloat(val)); break;
                        default: ed.putString(partes[1], val); break; // "s" e qualquer tipo desconhecido
                    }
                } catch (NumberFormatException ignored) {
                    // valor corrompido no asset – pula esse campo específico, resto continua normal
                }
            }
            // Nothing is committed until the whole asset is read; a read error drops every pending
            // value.
            for (SharedPreferences.Editor ed : editores.values()) ed.commit();
        } catch (Exception e) {
            // Sem config.txt no assets, ou falhou a ler – segue mesmo assim
        }

        try {
            File save = BsfBridge.saveFile(ctx);
            // A null save path skips the copy, and an existing save is never replaced.
            if (save != null && !save.exists()) {
                try (InputStream in = ctx.getAssets().open("bsf/padrao/DBXV.sav")) {
                    BsfBridge.replaceSave(ctx, BsfBridge.readFully(in));
                }
            }
        } catch (Exception e) {
            // Sem DBXV.sav no assets, ou falhou — segue sem save padrão
        }

        // Set even when either step above failed, so the defaults are never retried on a later
        // start.
        marca.edit().putBoolean(MARCA, true).commit();
    }
}
