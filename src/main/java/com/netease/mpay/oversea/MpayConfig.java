/*
 * Holds SDK configuration types. GameLanguage ties each language a game may choose to the Locale
 * its texts are read in; the example passes one of these values to initialize.
 */
package com.netease.mpay.oversea;

import java.util.Locale;

public class MpayConfig {

    /**
     * The languages a game can run the SDK in. Each names the locale its texts are read in.
     */
    public enum GameLanguage {
        EN(Locale.ENGLISH),
        JA(Locale.JAPANESE),
        KO(Locale.KOREAN),
        ZH_TW(Locale.TRADITIONAL_CHINESE);

        private final Locale locale;

        GameLanguage(Locale locale) {
            this.locale = locale;
        }

        public Locale getLocale() {
            return locale;
        }
    }
}
