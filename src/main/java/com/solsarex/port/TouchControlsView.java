/*
 * Wraps a VirtualPadView as the game's touch pad: the constructor forwards each pad state from
 * PadInputBridge to listener.onState and registers openMenu as the pad's menu opener. The first
 * openMenu call builds an XvMenu over the parent layout, and later calls toggle it. The edit-mode
 * methods delegate to the base class and report the selected control's name, scale and off flag
 * through onSelection, with nameOf turning control ids into labels.
 */
package com.solsarex.port;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.elvalix.home.BsfIdioma;
import com.gartetra.port.gamepad.PadInputBridge;
import com.gartetra.port.gamepad.VirtualPadView;
import com.gartetra.port.ui.XvMenu;
import com.gartetra.port.ui.XvMonitor;

/**
 * Port touch pad built on {@link VirtualPadView}; pad state is forwarded to the game
 * listener through {@link PadInputBridge}.
 */
public class TouchControlsView extends VirtualPadView {

    /**
     * Only onState and onStretch must be implemented; onEditing and onSelection default to doing
     * nothing.
     */
    public interface Listener {
        void onState(int buttons, int lx, int ly, int rx, int ry,
                     int lt, int rt);
        default void onEditing(boolean editMode) {
        }

        default void onSelection(String name, float scale, boolean off, boolean canToggle) {
        }

        void onStretch(boolean openWider);
    }

    private final Listener listener;
    private XvMenu menu;

    public TouchControlsView(Context context, Listener listener, boolean stretch) {
        super(context);
        this.listener = listener;
        // The lambda passes all seven values to the listener unchanged.
        PadInputBridge.setSink((buttons, lx, ly, rx, ry, lt, rt) -> listener.onState(buttons, lx, ly, rx, ry, lt, rt));
        setMenuOpener(this::openMenu);
    }

    /**
     * Opens the control menu (lazy-created; needs a ViewGroup host to overlay on)
     */
    private void openMenu() {
        // Once built, the menu is reused, and each later call only toggles it.
        if (menu != null) {
            menu.toggle();
            return;
        }
        // Without an Activity context and a ViewGroup parent, the method returns without building
        // anything, so a later call can try again.
        if (!(getContext() instanceof Activity) || !(getParent() instanceof ViewGroup))
            return;
        menu = new XvMenu((Activity) getContext(), new XvMenu.Host() {
            @Override
            public VirtualPadView pad() {
                return TouchControlsView.this;
            }

            @Override
            public XvMonitor monitor() {
                // Hands over the most recently created StatsOverlayView, which is null if none has
                // been created.
                return StatsOverlayView.current;
            }

            @Override
            public void exitGame() {
            }

            @Override
            public void restartGame() {
            }

            @Override
            public void setOutputHeight(int screenHeight) {
            }
        }, (ViewGroup) getParent());
        // Toggled right after creation so the first call opens the menu.
        menu.toggle();
    }

    public boolean isEditing() {
        return isEditMode();
    }

    public void setEditing(boolean edit) {
        // Returning early when the mode is unchanged keeps the listener from hearing about a
        // change that didn't happen.
        if (edit == isEditMode()) return;
        // The callback ignores its argument and reads the current selection again through
        // notifySelection.
        setEditMode(edit, i -> notifySelection());
        listener.onEditing(edit);
        // Entering edit mode also reports the current selection; leaving it sends only
        // onEditing(false).
        if (edit) notifySelection();
    }

    public void releaseAllTouches() {
        releaseAll();
    }

    public void resetLayout() {
        resetAllLayout();
        notifySelection();
    }

    public float getOpacity() {
        return padOpacity();
    }

    public void setOpacity(float alpha) {
        setPadOpacity(alpha);
    }

    public void setSelectedScale(float s) {
        setEditScale(s);
    }

    public void setSelectedOff(boolean off) {
        setEditOff(off);
        notifySelection();
    }

    private void notifySelection() {
        int sel = editSelection();
        // A negative selection means none and is reported as a null name; ids 0 and 1 never report
        // a toggle option.
        listener.onSelection(sel < 0 ? null : nameOf(sel), editScale(), editOff(), sel >= 0 && sel != 0 && sel != 1);
    }

    /**
     * Ids 13, 14 and anything above 23 fall to the default, a generic label passed through
     * BsfIdioma.t.
     */
    private static String nameOf(int id) {
        switch (id) {
            case 0:
                return "Analógico";
            case 1:
                return "Câmera";
            case 2:
                return "Direcional";
            case 3:
                return "Pulo / subir (A)";
            case 4:
                return "Ki (B)";
            case 5:
                return "Ataque fraco (X)";
            case 6:
                return "Ataque forte (Y)";
            case 7:
                return "LB";
            case 8:
                return "RB";
            case 9:
                return "LT";
            case 10:
                return "RT";
            case 11:
                return "Menu (Back)";
            case 12:
                return "Pausa (Start)";
            case 15:
                return "Especial 1 (RT + X)";
            case 16:
                return "Especial 2 (RT + Y)";
            case 17:
                return "Especial 3 (RT + B)";
            case 18:
                return "Especial 4 (RT + A)";
            case 19:
                return "Mirar";
            case 20:
                return "Defesa";
            case 21:
                return "Ultimate 1 (LT + RT + X)";
            case 22:
                return "Ultimate 2 (LT + RT + Y)";
            case 23:
                return "Evasiva (LT + RT + A)";
            default:
                return BsfIdioma.t("Botão");
        }
    }
}
