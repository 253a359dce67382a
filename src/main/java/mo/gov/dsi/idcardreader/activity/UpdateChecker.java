/*
 * Background task that decides whether the app must or may update, and refreshes a downloaded
 * font. It reuses flags cached in shared preferences when they are recent; otherwise it posts the
 * stored build to the update service, saves any font it returns, and records the new build and
 * flags. Results reach the UI only through Runnables posted to the main thread, and the extra
 * diagnostic toasts appear only while ReaderFlags reports connected.
 */
package mo.gov.dsi.idcardreader.activity;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;

import mo.gov.dsi.idcardreader.AppContext;
import mo.gov.dsi.idcardreader.ReaderFlags;
import mo.gov.dsi.idcardreader.util.Base64Utils;
import mo.gov.dsi.idcardreader.util.JsonUtils;
import mo.gov.dsi.idcardreader.util.StringUtils;
import mo.gov.dsi.idcardreader.util.WebFetcher;

class UpdateChecker implements Runnable {


    final MainActivity owner;
    final Context context;
    Context appContext;

    /**
     * context is the caller's argument and appContext is the owner's application context. Posted
     * tasks use appContext for toasts and context for the language lookup.
     */
    UpdateChecker(MainActivity owner, Context appContext) {
        this.owner = owner;
        this.context = appContext;
        this.appContext = this.owner.getApplicationContext();
    }


    @Override
    public void run() {
        SharedPreferences prefs = appContext.getSharedPreferences("SFPF", Context.MODE_PRIVATE);
        String build = prefs.getString("app_build", "");
        if (ReaderFlags.getInstance().isConnected()) {
            AppContext.getInstance().postToMain(new BuildToastTask(this, build));
        }

        // The cache is used only when the saved format marker is "3" and the last query was under
        // an hour ago. For example, a query 59 minutes ago reuses the flags, while one 61 minutes
        // ago queries again.
        if (StringUtils.equal(prefs.getString("versionLastSave", "0"), "3")
                && System.currentTimeMillis() - MainActivity.lastQueryTime < 60 * 60 * 1000L     // 1 hour
                ) {
            owner.forceUpdate = prefs.getBoolean("forceUpdate", false);
            owner.updateAvailable = prefs.getBoolean("updateAvailable", false);
            AppContext.getInstance().postToMain(new ForceUpdateNotice(this));
            return;
        }


        // With no stored build, a default JSON with appVersion 3 and fontVersion 0 is sent.
        // Parsing then re-serializing normalizes the stored string before it is sent as the build=
        // body.
        String data = "build="
                + JsonUtils.toJson(JsonUtils.parseJson(
                StringUtils.isBlank(build) ? "{appVersion:'3',fontVersion:'0'}" : build)
        );

        String apiUrl = "https://service.example/contactinfo_v2/queryUpdate.do";
        InputStream is = WebFetcher.postRequest(apiUrl, data);
        String content = mo.gov.dsi.idcardreader.util.StreamUtils.readUtf8(is);
        if (ReaderFlags.getInstance().isConnected()) {
            AppContext.getInstance().postToMain(new UpdateToastTask(this, content));

        }
        // An empty or unparsable reply ends the run without updating lastQueryTime, so the next
        // resume queries again.
        if (StringUtils.isBlank(content)) {
            return;
        }


        Map<String, Object> map = JsonUtils.parseJson(content);
        if (map == null) return;

        boolean fontUpdateAvailable = false;
        if (map.get("font") != null) {
            fontUpdateAvailable = true;
        }

        if (ReaderFlags.getInstance().isConnected()) {
            AppContext.getInstance().postToMain(new FontAvailableToastTask(this,fontUpdateAvailable));
        }

        boolean fontUpdateSuccess = false;

        // The font is Base64-decoded and overwrites the file in the app's files directory. The
        // cached typeface is cleared only after the write completes, and any failure leaves
        // fontUpdateSuccess false.
        if (fontUpdateAvailable) {
            String base64Content = (String) map.get("font");
            File outputFile = new File(appContext.getFilesDir(), "dsiccc");
            try {
                byte[] fontBytes = Base64Utils.decodeBase64(base64Content);
                try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                    fos.write(fontBytes);
                }
                AppContext.getInstance().clearTypeface();
                fontUpdateSuccess = true;
            } catch (Exception e) {
                android.util.Log.e(UpdateChecker.class.getName(), e.getMessage(), e);
            }

        }

        if (ReaderFlags.getInstance().isConnected()) {
            AppContext.getInstance().postToMain(new FontSuccessToastTask(this, fontUpdateSuccess));
        }
        AppContext.getInstance().postToMain(new UpdateResultToastTask(this, map));

        // lastQueryTime is stamped even when the font write failed, but in that case the
        // preferences below are left unchanged.
        MainActivity.lastQueryTime = System.currentTimeMillis();

        SharedPreferences.Editor editor = prefs.edit();

        try {
            if (fontUpdateAvailable && !fontUpdateSuccess) {
                // the font could not be saved, keep the previous build info
            } else {
                // A build that is not a String is cast to a map and serialized to JSON, so
                // app_build stores text.
                Object newBuild = map.get("build");
                if (!(newBuild instanceof String)) {
                    newBuild = JsonUtils.toJson((Map) newBuild);
                }

                editor.putString("app_build", (String) newBuild);
                boolean forceUpdate = StringUtils.equalsIgnoreCase("true", String.valueOf(map.get("forceUpdate")));
                editor.putBoolean("forceUpdate", forceUpdate);
                editor.putString("versionLastSave", "3");
                // updateAvailable is also true whenever forceUpdate is, matching the flags
                // UpdateResultToastTask sets.
                editor.putBoolean("updateAvailable", forceUpdate || StringUtils.equalsIgnoreCase("true", String.valueOf(map.get("newVersion"))));
                if (ReaderFlags.getInstance().isConnected()) {
                    AppContext.getInstance().postToMain(new NewBuildToastTask(this, newBuild));
                }
            }
        } finally {
            editor.apply();
        }

    }
}
