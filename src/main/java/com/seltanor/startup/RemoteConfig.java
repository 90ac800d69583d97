/*
 * Turns a remote JSON configuration into an immutable value object. It holds a numeric version,
 * update text and link, ad gating settings and ad identifiers. parse is the only way to build one.
 * Missing keys become empty strings, zero, false or fixed default texts. Malformed JSON or a
 * non-numeric version makes it throw.
 */
package com.seltanor.startup;

import java.math.BigDecimal;

import org.json.JSONObject;

public final class RemoteConfig {
    /**
     * Compared as a number, so "2" and "2.0" compare equal under compareTo.
     */
    public final BigDecimal version;
    public final String updateText;
    public final String downloadLink;
    /**
     * True only when "ad" is "ok", ignoring case and surrounding spaces.
     */
    public final boolean adsEnabled;
    public final int requiredAds;
    public final String adButton;
    public final String adText;
    public final String appId;
    public final String rewardPlacementId;

    private RemoteConfig(
            BigDecimal version,
            String updateText,
            String downloadLink,
            boolean adsEnabled,
            int requiredAds,
            String adButton,
            String adText,
            String appId,
            String rewardPlacementId
    ) {
        this.version = version;
        this.updateText = updateText;
        this.downloadLink = downloadLink;
        this.adsEnabled = adsEnabled;
        this.requiredAds = requiredAds;
        this.adButton = adButton;
        this.adText = adText;
        this.appId = appId;
        this.rewardPlacementId = rewardPlacementId;
    }

    public static RemoteConfig parse(String rawJson) throws Exception {
        if (rawJson == null) {
            // An empty string is not rejected here; the JSONObject constructor throws for it
            // instead.
            throw new IllegalArgumentException("配置内容为空");
        }

        String cleanedJson = rawJson.trim();
        // Strip a leading byte order mark
        if (!cleanedJson.isEmpty() && cleanedJson.charAt(0) == '\ufeff') {
            cleanedJson = cleanedJson.substring(1).trim();
        }

        JSONObject object = new JSONObject(cleanedJson);
        // opt keeps the raw type, so a JSON number or a string version is accepted alike.
        Object rawVersion = object.opt("ver");
        String cleanVer = rawVersion == null || rawVersion == JSONObject.NULL
                ? "0"
                : String.valueOf(rawVersion).trim();

        // A leading letter v is dropped before parsing; for example "V 1.2" becomes "1.2".
        if (cleanVer.startsWith("v") || cleanVer.startsWith("V")) {
            cleanVer = cleanVer.substring(1).trim();
        }

        // Any text that is not a decimal number after cleanup makes BigDecimal throw
        // NumberFormatException.
        BigDecimal parsedVersion = cleanVer.isEmpty()
                ? BigDecimal.ZERO
                : new BigDecimal(cleanVer);

        return new RemoteConfig(
                parsedVersion,
                clean(object.optString("text")),
                clean(object.optString("link")),
                "ok".equalsIgnoreCase(clean(object.optString("ad"))),
                Math.max(0, object.optInt("adcs", 0)),
                valueOr(object.optString("adbtn"), "观看广告"),
                valueOr(
                        object.optString("adtext"),
                        "观看指定次数广告即可解锁今日使用。"
                ),
                clean(object.optString("APPID")),
                clean(object.optString("JLID"))
        );
    }

    private static String valueOr(String value, String fallback) {
        String cleanedValue = clean(value);
        return cleanedValue.isEmpty() ? fallback : cleanedValue;
    }

    private static String clean(String value) {
        // Null-tolerant trim used for every string field.
        return value == null ? "" : value.trim();
    }
}
