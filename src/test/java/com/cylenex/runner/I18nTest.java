/*
 * Checks I18n under Robolectric against the real "runner" preferences. A chosen code is stored
 * under "language" and drives t, and a code that is not supported resolves to English. An unknown
 * key comes back as the key itself, and "system" follows the device locale.
 */
package com.cylenex.runner;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class I18nTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("runner", Context.MODE_PRIVATE);

    @Test public void aStoredChoiceWinsAndAnUnknownCodeFallsBackToEnglish() {
        I18n i18n = new I18n(context, prefs);
        i18n.choose(context, "es");
        assertEquals("es", prefs.getString("language", null));
        assertEquals("Iniciar sesión", i18n.t("login"));
        // "fr" is not among the offered languages, so resolution falls back to "en".
        i18n.choose(context, "fr");
        assertEquals("en", i18n.resolved());
        assertEquals("Sign in", i18n.t("login"));
        assertEquals("no_such_key", i18n.t("no_such_key"));
    }

    @Test public void systemFollowsTheDeviceLocale() {
        // commit writes the value before the first I18n below is built.
        prefs.edit().putString("language", "system").commit();
        // A new I18n is built after each qualifier change, so each one starts under the current
        // device locale.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        assertEquals("登录", new I18n(context, prefs).t("login"));
        RuntimeEnvironment.setQualifiers("es-rMX");
        assertEquals("Iniciar sesión", new I18n(context, prefs).t("login"));
    }
}
