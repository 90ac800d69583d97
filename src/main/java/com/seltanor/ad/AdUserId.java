/*
 * Supplies a per-install user id for reward ad requests. The first call builds a seed from the
 * Android ID, the package name and a random UUID, hashes it, prefixes it and stores it in private
 * preferences; later calls read the stored value back.
 */
package com.seltanor.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

public final class AdUserId {
    private static final String PREFS = "reward_identity";
    private static final String KEY = "device_user_id";

    private AdUserId() {
    }

    public static String get(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences preferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String existing = preferences.getString(KEY, "");
        // A stored empty string counts as absent and causes a new id to be generated.
        if (existing != null && !existing.isEmpty()) {
            return existing;
        }

        String androidId = "";
        try {
            androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable ignored) {
        }
        // The random UUID keeps ids distinct even when the Android ID is missing or shared, so the
        // result is not reproducible and only persistence keeps it stable.
        String seed = (androidId == null ? "" : androidId)
                + "|" + appContext.getPackageName()
                + "|" + UUID.randomUUID();
        String generated = "juzi_" + hash(seed);
        preferences.edit().putString(KEY, generated).apply();
        return generated;
    }

    private static String hash(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(32);
            // Keeps 16 of the 32 SHA-256 bytes, giving 32 hex characters.
            for (int i = 0; i < 16; i++) {
                builder.append(String.format(Locale.ROOT, "%02x", digest[i]));
            }
            return builder.toString();
        } catch (Exception error) {
            // Without a digest, a dash-free UUID still yields 32 hex characters.
            return UUID.randomUUID().toString().replace("-", "");
        }
    }
}
