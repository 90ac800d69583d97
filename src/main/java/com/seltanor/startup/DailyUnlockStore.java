/*
 * Keeps a once-per-day unlock marker and a per-day count of watched ads. The marker is a file
 * holding today's date string; the count lives in private shared preferences, stamped with the
 * date it was saved under. isUnlockedToday compares the file's first line with today's date and
 * deletes a stale marker. unlockToday writes through a temporary file, confirms the write by
 * reading it back, and only then clears the ad count. watchedAdsToday discards any count saved on
 * an earlier day, so both records expire at the day boundary from today().
 */
package com.seltanor.startup;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Daily advertisement unlock marker. The marker holds today's date string,
 * and every successful unlock starts a new advertisement progress cycle.
 */
public final class DailyUnlockStore {
    private static final String TAG = "DailyUnlockStore";

    private static final String PROGRESS_PREFS = "daily_ad_progress";
    private static final String KEY_DATE = "date";
    private static final String KEY_COUNT = "count";

    private final Context appContext;
    private final File unlockFile;

    public DailyUnlockStore(Context context) {
        appContext = context.getApplicationContext();
        // getExternalFilesDir can return null when external storage is unavailable, so the marker
        // then goes under internal storage instead.
        File externalRoot = appContext.getExternalFilesDir(null);
        File root = externalRoot == null
                ? appContext.getFilesDir()
                : externalRoot;
        // The "unlock" directory is not created here; unlockToday creates it before the first
        // write.
        unlockFile = new File(new File(root, "unlock"), "ad_unlock.dat");
    }

    public boolean isUnlockedToday() {
        // read() yields an empty string for a missing or unreadable file, so either case counts as
        // locked.
        String stored = read().trim();
        String today = today();

        if (today.equals(stored)) {
            return true;
        }

        // Only a non-empty, non-matching marker is deleted; a failed delete is just logged and the
        // result stays false.
        if (!stored.isEmpty() && unlockFile.exists() && !unlockFile.delete()) {
            Log.w(TAG, "Unable to remove expired unlock marker");
        }
        return false;
    }

    public boolean unlockToday() {
        String today = today();
        File parent = unlockFile.getParentFile();

        // If the directory cannot be created, nothing is written and the unlock fails.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }

        File temporaryFile = new File(unlockFile.getAbsolutePath() + ".tmp");
        byte[] content = today.getBytes(StandardCharsets.UTF_8);

        try (FileOutputStream output = new FileOutputStream(temporaryFile)) {
            output.write(content);
            output.flush();
            // Syncing forces the bytes to storage before the file is moved into place.
            output.getFD().sync();
        } catch (Exception ex) {
            Log.e(TAG, "Unable to write unlock marker", ex);
            return false;
        }

        // The old marker is removed before renaming; if that fails, the temporary file is
        // discarded and the old marker stays.
        if (unlockFile.exists() && !unlockFile.delete()) {
            temporaryFile.delete();
            return false;
        }

        // If renaming fails, the date is written straight into the marker without a sync, and the
        // temporary file is removed either way.
        if (!temporaryFile.renameTo(unlockFile)) {
            try (FileOutputStream output = new FileOutputStream(unlockFile)) {
                output.write(content);
                output.flush();
            } catch (Exception ex) {
                Log.e(TAG, "Unable to finalize unlock marker", ex);
                temporaryFile.delete();
                return false;
            }
            temporaryFile.delete();
        }

        // Success is judged by reading the marker back rather than by the write steps. Only then
        // is the count cleared, which starts a new ad cycle.
        boolean saved = today.equals(read().trim());
        if (saved) {
            saveWatchedAds(0);
        }
        return saved;
    }

    public int watchedAdsToday() {
        SharedPreferences preferences = appContext.getSharedPreferences(
                PROGRESS_PREFS,
                Context.MODE_PRIVATE
        );
        String savedDate = preferences.getString(KEY_DATE, "");
        // A count saved yesterday, or never saved (date ""), is cleared and reported as 0.
        if (!today().equals(savedDate)) {
            saveWatchedAds(0);
            return 0;
        }
        return Math.max(0, preferences.getInt(KEY_COUNT, 0));
    }

    public void saveWatchedAds(int count) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences(
                PROGRESS_PREFS,
                Context.MODE_PRIVATE
        ).edit();

        // Zero or a negative count clears both keys rather than storing them, so a cleared state
        // reads back as date "" and count 0.
        if (count <= 0) {
            editor.clear().apply();
            return;
        }

        // Stamping today's date lets watchedAdsToday reject this count after the day changes.
        editor.putString(KEY_DATE, today())
                .putInt(KEY_COUNT, count)
                .apply();
    }

    private String read() {
        if (!unlockFile.isFile()) {
            return "";
        }

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(unlockFile),
                        StandardCharsets.UTF_8
                )
        )) {
            // Only the first line is used; callers trim it.
            String line = reader.readLine();
            return line == null ? "" : line;
        } catch (Exception ex) {
            Log.w(TAG, "Unable to read unlock marker", ex);
            return "";
        }
    }

    private static String today() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // The fixed time zone makes the day roll over at midnight Asia/Shanghai time, whatever the
        // device's own zone is.
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return format.format(new Date());
    }
}
