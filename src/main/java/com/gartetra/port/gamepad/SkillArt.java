package com.gartetra.port.gamepad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;

/** Arte dos ataques especiais do joystick, e a qual asset pertence cada skill. */
final class SkillArt {
    private SkillArt() {}

    /** Fator de escala da arte do botão. */
    static final float FRAME = 1.05f;

    /** ID do skill -> arquivo png em assets/pad; null se o skill não tem arte. */
    static String assetOf(int skillId) {
        // IDs without a case have no art; load then returns null without opening any asset.
        switch (skillId) {
            case 9:  return "pad/voar.png";
            case 15: return "pad/kamehameha.png";
            case 16: return "pad/kienzan.png";
            case 17: return "pad/carregar_ki.png";
            case 18: return "pad/genki_dama.png";
            case 19: return "pad/mira.png";
            case 20: return "pad/defesa.png";
            case 21: return "pad/ultimate1.png";
            case 22: return "pad/ultimate2.png";
            case 23: return "pad/evasiva.png";
            default:  return null;
        }
    }

    static Bitmap load(Context c, int skillId) {
        String a = assetOf(skillId);
        if (a == null) return null;
        // The stream is closed on both success and failure.
        try (InputStream in = c.getAssets().open(a)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.w("SkillArt", "arte nao encontrada: " + a, e);
            return null;
        }
    }
}
