package it.ralvanex.pellavel.gui;

import java.util.ResourceBundle;

/**
 * The user texts, in the language ConfigParameter has set; OptionsDialog loads them again after a
 * change of language.
 */
public final class Messages {

    /**
     * Not final: it is reassigned on a change of language. Texts already set on components keep
     * the old language.
     */
    public static ResourceBundle bundle = ResourceBundle.getBundle("it/ralvanex/pellavel/gui/resource/lang/PellaVel");

    private Messages() {
    }
}
