package com.elvalix.home;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

/**
 * Idioma do menu do app. Escolha 'auto' segue o celular; senão um dos idiomas de {@link #IDIOMAS}.
 * O jogo ganha esse idioma quando tem equivalente em {@link #idiomaDoJogo}.
 */
public final class BsfIdioma {

    private BsfIdioma() {
    }

    static final String PREFS = "bsf_app";
    static final String CHAVE = "app_idioma";
    static boolean reabrirConfig;

    // código guardado, sigla exibida, nome do idioma
    static final String[][] IDIOMAS = {
            {"pt", "PT-BR", "Português (Brasil)"}, {"en", "EN", "English"},
            {"pt-PT", "PT-PT", "Português (Portugal)"}, {"es-ES", "ES-ES", "Español (España)"}, {"es-419", "ES-LA", "Español (Latinoamérica)"},
            {"fr", "FR", "Français"}, {"de", "DE", "Deutsch"}, {"it", "IT", "Italiano"},
            {"ja", "JA", "日本語"}, {"ko", "KO", "한국어"}, {"ar", "AR", "العربية"}, {"ru", "RU", "Русский"},
            {"zh-CN", "ZH-CN", "简体中文"}, {"zh-TW", "ZH-TW", "繁體中文"}, {"tr", "TR", "Türkçe"},
            {"id", "ID", "Bahasa Indonesia"}, {"th", "TH", "ไทย"}, {"hi", "HI", "हिन्दी"},
    };

    private static volatile Context app;
    private static volatile String lingua = "pt";
    /**
     * Starts far enough in the past that the first atualiza() always reads the preferences:
     * uptimeMillis is never negative, so agora - lido is at least 10000, above the 1500 limit.
     */
    private static volatile long lido = -10000;

    private static Context app() {
        Context r = app;
        if (r == null) {
            try {
                // Used when no context has been stored yet. Any failure returns null: atualiza()
                // then keeps lingua, and tabela() returns an empty map without caching it.
                r = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (Throwable t) {
                return r;
            }
            app = r;
        }
        return r;
    }

    /** Idioma do celular mapeado para 1 dos IDIOMAS. Inglês por padrão. */
    static String doCelular() {
        Locale l = Locale.getDefault();
        String a = l.getLanguage();
        String c = l.getCountry();
        switch (a) {
            case "pt":
                // Portuguese with no country counts as Brazil. Any other country, e.g. pt_AO,
                // becomes pt-PT.
                return "BR".equals(c) || c.isEmpty() ? "pt" : "pt-PT";
            case "es":
                return "ES".equals(c) ? "es-ES" : "es-419";
            case "zh":
                // Traditional script or the TW, HK or MO regions pick zh-TW. Every other Chinese
                // locale, including a bare "zh", picks zh-CN.
                return "Hant".equals(l.getScript()) || "TW".equals(c) || "HK".equals(c) || "MO".equals(c) ? "zh-TW" : "zh-CN";
            case "ja":
            case "ko":
            case "ar":
            case "ru":
            case "fr":
            case "de":
            case "it":
            case "tr":
            case "id":
            case "th":
            case "hi":
                return a;
            // "in" is the legacy ISO code that Java's Locale reports for Indonesian.
            case "in":
                return "id";
            default:
                return "en";
        }
    }

    private static boolean valido(String cod) {
        for (String[] i : IDIOMAS) if (i[0].equals(cod)) return true;
        return false;
    }

    /** Lê a escolha (cache de 1,5s). Sem escolha válida = celular. */
    private static void atualiza() {
        long agora = SystemClock.uptimeMillis();
        // The preferences are read at most once per 1.5 s. Between reads, lingua keeps the last
        // value, so a change saved without resetting lido can show up to 1.5 s late.
        if (agora - lido < 1500) return;
        // lido is set before the context check. With no context, the retry also waits 1.5 s, and
        // lingua stays at its previous value, which is 'pt' at first.
        lido = agora;
        Context c = app();
        if (c == null) return;
        String s = c.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS).getString(CHAVE, null);
        // A stored code that is not in IDIOMAS is ignored in favour of the phone language, but it
        // stays in the preferences.
        lingua = (s == null || !valido(s)) ? doCelular() : s;
    }

    /** Código do idioma do app agora. Sempre não-nulo (começa em 'pt'). */
    public static String idioma() {
        atualiza();
        return lingua;
    }

    static String sigla() {
        return sigla(idioma());
    }

    static String sigla(String codigo) {
        for (String[] i : IDIOMAS) if (i[0].equals(codigo)) return i[1];
        // Unknown codes show EN, the same default as doCelular().
        return "EN";
    }

    /** Verdadeiro fora do português. */
    public static boolean traduz() {
        // True for every code except 'pt', including pt-PT. t(String[]) uses it to decide whether
        // to translate.
        return !"pt".equals(idioma());
    }

    /**
     * Traduz 1 texto PT para o idioma do app: em português devolve como veio; para outro idioma usa a
     * tabela do asset, com a inglesa como reserva. Sem entrada devolve o português.
     */
    public static String t(String pt) {
        if (pt == null || pt.isEmpty()) return pt;
        String l = idioma();
        if ("pt".equals(l)) return pt;
        String tr = tabela(l).get(pt);
        // Lookup order is the language's table, then the English table, then the Portuguese key
        // itself. In 'fr', for example, a missing entry shows the English text if that table has
        // one.
        if (tr == null && !"en".equals(l)) tr = tabela("en").get(pt);
        return tr != null ? tr : pt;
    }

    /** Versão para matriz: traduz cada texto; em português devolve a mesma matriz. */
    public static String[] t(String[] pt) {
        // In 'pt' the same array instance is returned, not a copy.
        if (pt == null || !traduz()) return pt;
        String[] r = new String[pt.length];
        for (int i = 0; i < pt.length; i++) r[i] = t(pt[i]);
        return r;
    }

    /** Par explícito: 'pt' no português, 'en' no inglês, tradução da tabela nos demais. */
    public static String e(String pt, String en) {
        String l = idioma();
        if ("pt".equals(l)) return pt;
        if ("en".equals(l)) return en;
        // Unlike t(), this falls back to the given English text rather than the English table.
        String tr = tabela(l).get(pt);
        return tr != null ? tr : en;
    }

    // cache da tabela por idioma (lida do asset)
    private static final HashMap<String, HashMap<String, String>> TABELAS = new HashMap<>();

    private static HashMap<String, String> tabela(String cod) {
        synchronized (TABELAS) {
            HashMap<String, String> m = TABELAS.get(cod);
            if (m != null) return m;
            m = new HashMap<>();
            Context c = app();
            // With no context nothing is cached, so a later call tries the asset again.
            if (c != null) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(
                        c.getAssets().open("bsf/idioma_" + cod + ".txt"), StandardCharsets.UTF_8))) {
                    String l;
                    while ((l = in.readLine()) != null) {
                        int s = l.indexOf(" >> ");
                        // A line needs " >> " after at least one character. Lines without it, or
                        // starting with '#', are skipped, and for duplicate keys the last line
                        // wins.
                        if (s <= 0 || l.startsWith("#")) continue; // # = comentário
                        m.put(desfaz(l.substring(0, s)), desfaz(l.substring(s + 4)));
                    }
                } catch (Exception e) {
                    // A missing or unreadable asset still caches the partial (possibly empty) map
                    // below, so the file is not opened again and lookups fall back.
                    Log.w("BsfIdioma", "idioma_" + cod, e);
                }
                TABELAS.put(cod, m);
            }
            return m;
        }
    }

    // a tabela guarda \n \t \\ e ␣ (espaço) codificados
    static String desfaz(String s) {
        // ␣ is replaced before escapes are read, so it keeps leading or trailing spaces that would
        // otherwise sit unseen next to " >> ".
        s = s.replace('␣', ' ');
        if (s.indexOf('\\') < 0) return s;
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // A lone trailing backslash is kept. Any other escaped character is copied without the
            // backslash, e.g. "\x" gives "x".
            if (ch == '\\' && i + 1 < s.length()) {
                char q = s.charAt(i + 1);
                b.append(q == 'n' ? '\n' : q == 't' ? '\t' : q); // \\ vira \
                i++;
            } else b.append(ch);
        }
        return b.toString();
    }

    /** Escolha CRUA (nulo = não escolheu, segue o celular). */
    static String escolhido() {
        Context c = app();
        if (c == null) return null;
        String s = c.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS).getString(CHAVE, null);
        // Null both when nothing is saved and when the saved code is not in IDIOMAS.
        return s != null && valido(s) ? s : null;
    }

    /**
     * Idioma do jogo (xv_idioma) que acompanha este do app. Sem equivalente no jogo devolve -1.
     */
    static int idiomaDoJogo(String codigoApp) {
        switch (codigoApp) {
            case "pt": case "pt-PT": return 0;
            case "en": return 1;
            case "es-ES": case "es-419": return 2;
            case "fr": return 3;
            case "it": return 4;
            case "de": return 5;
            case "ru": return 7;
            default: return -1;
        }
    }

    /** Grava a escolha ('auto' = segue o celular), ajusta o idioma do jogo e recria a tela. */
    static void muda(Activity a, BsfPrefs prefs, String cod, boolean reabrirConfig) {
        SharedPreferences.Editor ed = a.getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS).edit();
        if ("auto".equals(cod)) {
            ed.remove(CHAVE); // volta a seguir o celular
        } else {
            ed.putString(CHAVE, cod);
            if (prefs != null) {
                int ig = idiomaDoJogo(cod);
                // 'auto' never reaches this, so xv_idioma keeps its previous value when returning
                // to the phone language.
                prefs.put("xv_idioma", ig < 0 ? 1 : ig); // ig<0: jogo fica em inglês
            }
        }
        // commit() writes synchronously, so the choice is stored before recreate() rebuilds the
        // screen and idioma() reads it again.
        ed.commit();
        // Forces the next idioma() to reread instead of returning the cached language for up to
        // 1.5 s.
        lido = -10000; // descarta o cache
        // Kept in a static field so it is still set after recreate().
        BsfIdioma.reabrirConfig = reabrirConfig; // volta à Configuração direto
        a.recreate();
    }
}
