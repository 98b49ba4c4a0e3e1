/*
 * Offers a newer build of this app from a fixed JSON manifest on the vendor host, only when the
 * installer is not Google Play. A check is started either after a short delay or on request,
 * throttled by two stored timestamps, and limited to one at a time by the static BUSY flag. The
 * manifest is fetched and validated on a worker thread, then versions and minSdk are compared on
 * the UI thread. Any dialog goes through show, which ties it to the activity's lifecycle, and
 * declining or cancelling postpones automatic checks for a day.
 */
package com.brividex.studio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class WebsiteUpdates {
    private static final String PRODUCT = "pdf369";
    private static final String HOST = "apps-vendor.example";
    private static final String MANIFEST = "https://" + HOST + "/updates/pdf369-android-website.json";
    private static final long DAY = 24L * 60L * 60L * 1000L;
    /**
     * Static, so it spans every activity; set when a check starts and cleared on the UI thread
     * when it ends, making overlapping calls return early.
     */
    private static final AtomicBoolean BUSY = new AtomicBoolean();

    // Website updates are offered only when the app was not installed from Google Play.
    static boolean enabled(Activity activity) {
        try {
            // An unknown (null) installer is not the Play store package, so it counts as enabled;
            // a RuntimeException disables updates instead of propagating.
            return !"com.android.vending".equals(
                    activity.getPackageManager().getInstallerPackageName(activity.getPackageName()));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static void automatic(Activity activity) {
        if (!enabled(activity)) return;
        // Waits 1.8 seconds and then runs only if the activity still has window focus, so no check
        // starts behind a finishing or covered screen.
        activity.getWindow().getDecorView().postDelayed(() -> {
            if (visible(activity)) check(activity, false);
        }, 1800L);
    }

    static void check(Activity activity, boolean manual) {
        if (!enabled(activity) || activity.isFinishing() || activity.isDestroyed()) return;
        SharedPreferences preferences = activity.getSharedPreferences("website-app-updates-v1", Activity.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Automatic checks are skipped while a "later" postponement is active or within six hours
        // of the last successful check; manual ones ignore both, so checkedAt two hours ago blocks
        // only the automatic path.
        if (!manual && (now < preferences.getLong("laterUntil", 0L)
                || now - preferences.getLong("checkedAt", 0L) < 6L * 60L * 60L * 1000L)) return;
        // When a check is already running, a manual call still shows the toast but starts no
        // second thread.
        if (!BUSY.compareAndSet(false, true)) {
            if (manual) toast(activity, R.string.website_update_checking);
            return;
        }
        if (manual) toast(activity, R.string.website_update_checking);
        new Thread(() -> {
            long currentVersion = 0L;
            JSONObject manifest = null;
            Exception error = null;
            try {
                PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                // getLongVersionCode exists from API 28; older releases only have the int
                // versionCode.
                currentVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? info.getLongVersionCode() : info.versionCode;
                manifest = fetch(activity.getPackageName());
            } catch (Exception failed) {
                error = failed;
            }
            // Effectively final copies so the UI-thread lambda can capture them.
            Exception finalError = error;
            JSONObject remote = manifest;
            long current = currentVersion;
            activity.runOnUiThread(() -> {
                // Cleared before the visibility test so a check whose activity went away still
                // frees the flag for the next call.
                BUSY.set(false);
                if (!visible(activity)) return;
                if (finalError != null) {
                    if (manual) message(activity, R.string.website_update_error);
                    return;
                }
                // Written only after fetch and validate succeed, so a failed check does not start
                // the six-hour wait.
                preferences.edit().putLong("checkedAt", System.currentTimeMillis()).apply();
                // remote cannot be null here, since fetch either returns a validated manifest or
                // throws.
                if (remote.optLong("versionCode") <= current) {
                    if (manual) message(activity, R.string.website_update_current);
                    return;
                }
                if (remote.optInt("minSdk") > Build.VERSION.SDK_INT) {
                    if (manual) message(activity, R.string.website_update_android);
                    return;
                }
                String body = activity.getString(R.string.website_update_body, remote.optString("versionName"));
                // Notes follow a blank line only when present; validate caps them at 2,000
                // characters.
                if (!remote.optString("notes", "").isEmpty()) body += "\n\n" + remote.optString("notes");
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.website_update_available)
                        .setMessage(body)
                        .setPositiveButton(R.string.website_update_download, (ignored, which) -> {
                            try {
                                // An ActivityNotFoundException when no app handles the link is a
                                // RuntimeException and becomes an error dialog.
                                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(remote.optString("downloadUrl"))));
                            } catch (RuntimeException failed) {
                                message(activity, R.string.website_update_error);
                            }
                        })
                        .setNegativeButton(R.string.website_update_later, (ignored, which) -> later(preferences))
                        .setOnCancelListener(ignored -> later(preferences))
                        .create();
                show(activity, dialog);
            });
        }, "website-update-check").start();
    }

    static JSONObject validate(JSONObject manifest, String packageName) throws Exception {
        // Field mismatches throw IllegalArgumentException and absent or mistyped fields throw
        // JSONException, and check reports either as an error.
        if (manifest.getInt("schemaVersion") != 1
                || !PRODUCT.equals(manifest.getString("productId"))
                || !"android".equals(manifest.getString("platform"))
                || !"website".equals(manifest.getString("channel"))
                || !packageName.equals(manifest.getString("packageName"))) {
            throw new IllegalArgumentException("Wrong channel");
        }
        // The string form must be 1 to 10 digits with no leading zero and the value at most
        // 2,100,000,000, so 0, 007, 12.0 and 99999999999 are all rejected.
        if (!manifest.get("versionCode").toString().matches("[1-9][0-9]{0,9}")
                || manifest.getLong("versionCode") > 2_100_000_000L
                || !manifest.getString("versionName").matches("[0-9][A-Za-z0-9.\\-]{0,63}")) {
            throw new IllegalArgumentException("Invalid version");
        }
        // minSdk below 21 fails, and sha256 must be exactly 64 lowercase hex characters.
        if (manifest.getInt("minSdk") < 21 || !manifest.getString("sha256").matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Invalid metadata");
        }
        URL url = new URL(manifest.getString("downloadUrl"));
        if (!"https".equals(url.getProtocol()) || !HOST.equals(url.getHost())
                || (url.getPort() != -1 && url.getPort() != 443) || url.getUserInfo() != null
                || url.getRef() != null || url.getQuery() != null || !url.getPath().endsWith(".apk")
                || url.getPath().contains("..")) {
            throw new IllegalArgumentException("Untrusted URL");
        }
        if (manifest.optString("notes", "").length() > 2_000) {
            throw new IllegalArgumentException("Long notes");
        }
        return manifest;
    }

    private static JSONObject fetch(String packageName) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(MANIFEST).openConnection();
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(8_000);
        // Redirects are not followed, so a 3xx is not a 200 and throws below.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Update service unavailable");
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // The read that would take the total past 65,536 bytes throws before writing
                    // anything.
                    if (output.size() + count > 64 * 1024) throw new IOException("Manifest too large");
                    output.write(buffer, 0, count);
                }
                // Decoded as UTF-8 and passed through validate, so callers only ever receive a
                // manifest that met every rule.
                return validate(new JSONObject(output.toString("UTF-8")), packageName);
            }
        } finally { connection.disconnect(); }
    }

    private static boolean visible(Activity activity) {
        // A running activity without window focus counts as not visible, and results arriving then
        // are dropped without notice.
        return !activity.isFinishing() && !activity.isDestroyed() && activity.hasWindowFocus();
    }

    private static void later(SharedPreferences preferences) {
        // Only automatic checks read laterUntil.
        preferences.edit().putLong("laterUntil", System.currentTimeMillis() + DAY).apply();
    }

    private static void toast(Activity activity, int resource) {
        Toast.makeText(activity, resource, Toast.LENGTH_SHORT).show();
    }

    private static void message(Activity activity, int body) {
        if (!visible(activity)) return;
        show(activity, new AlertDialog.Builder(activity)
                .setTitle(R.string.website_update_check).setMessage(body)
                .setPositiveButton(android.R.string.ok, null).create());
    }

    private static void show(Activity owner, AlertDialog dialog) {
        // Rechecked here because the activity may have lost focus or finished since the caller's
        // own check.
        if (!visible(owner)) return;
        Application application = owner.getApplication();
        // Dismiss the dialog when its activity stops or is destroyed.
        Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {
                if (activity == owner) dialog.dismiss();
            }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {
                if (activity == owner) dialog.dismiss();
            }
        };
        application.registerActivityLifecycleCallbacks(callbacks);
        // Every dismissal, whether by button, cancel or these callbacks, unregisters them so the
        // application stops holding the activity and dialog.
        dialog.setOnDismissListener(ignored -> application.unregisterActivityLifecycleCallbacks(callbacks));
        try {
            dialog.show();
        } catch (RuntimeException lostWindow) {
            // A failed show fires no dismiss listener, so the callbacks are removed directly here.
            application.unregisterActivityLifecycleCallbacks(callbacks);
        }
    }
}
