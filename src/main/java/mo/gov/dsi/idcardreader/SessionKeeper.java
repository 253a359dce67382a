/*
 * Keeps a server session alive and fetches contact info. setKeepAlive(true) starts a thread that
 * checks the isAuthened endpoint, waits keepAliveInSec seconds (at least 30, default 60) and
 * repeats, for up to one day. If a check fails, the thread turns keep-alive off. Each new
 * setKeepAlive call replaces keepAliveTask and notifies the old task, which wakes, sees it is no
 * longer current and exits. fetchContactInfo runs on the IO pool through the job library and
 * returns a promise.
 */
package mo.gov.dsi.idcardreader;

import android.text.format.DateUtils;
import android.util.Log;

import async.job.Completable;
import async.job.Jobs;

import async.promise.Promise;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import mo.gov.dsi.idcardreader.auth.AppData;
import mo.gov.dsi.idcardreader.util.JsonUtils;
import mo.gov.dsi.idcardreader.util.StreamUtils;
import mo.gov.dsi.idcardreader.util.StringUtils;
import mo.gov.dsi.idcardreader.util.WebFetcher;

public class SessionKeeper {
    private long expiry = -1;
    private Runnable keepAliveTask = null;

    /**
     * Retries the POST for up to 3 seconds and stops at the first reply. Only a body equal to
     * "true" in any case counts, so a timeout or any other reply gives false.
     */
    public boolean checkAuthenticated() {
        long started = System.currentTimeMillis();
        String result = null;
        while (System.currentTimeMillis() - started < 3000) {
            try {
                result = StreamUtils.readUtf8(WebFetcher.postRequest("https://api.example/contactinfo_v2/isAuthened.do", ""));
                break;
            } catch (Exception e) {
            }
        }
        return StringUtils.equalsIgnoreCase(result, "true");
    }

    public Promise<Map, Throwable, Void> fetchContactInfo(final String id, final String dob) {
        Completable<Map> task = Jobs.create(new Completable.ResultSupplier<Map>() {
            @Override
            public Map get() throws UnsupportedEncodingException {
                Map<String, Object> data = new HashMap<>();
                data.put("id", id);
                data.put("dob", dob);
                // The request body is the JSON of id and dob, encoded with codec and URL-encoded
                // into form field p. The reply is decoded with the same codec and then parsed as
                // JSON.
                return JsonUtils.parseJson(WebFetcher.codec.decode(StreamUtils.readUtf8(WebFetcher.postRequest("https://api.example/contactinfo_v2/" + AppData.getInstance().getQueryKidInfo(), "p=" + URLEncoder.encode(WebFetcher.codec.encode(JsonUtils.toJson(data)), "utf-8")))));
            }
        });
        // Goes through the dispatcher installed by AppContext and lands on the IO pool.
        task.runOn(AppContext.PoolType.IO);
        return task.result();
    }

    public void setKeepAlive(boolean enabled) {
        // Read before locking so the old task can be woken after this lock is released.
        final Runnable prevTask = this.keepAliveTask;
        synchronized (this) {
            if (enabled) {
                // Each enable restarts the one-day window from now.
                this.expiry = System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS;
                Runnable task = new Runnable() {
                    public void run() {
                        // The loop ends when this task is replaced, when keep-alive is disabled
                        // and the task is set to null, or when expiry passes.
                        while (SessionKeeper.this.keepAliveTask == this && System.currentTimeMillis() < SessionKeeper.this.expiry) {
                            if (!SessionKeeper.this.checkAuthenticated()) {
                                // Only the current task turns keep-alive off; a replaced one just stops.
                                synchronized (SessionKeeper.this) {
                                    if (SessionKeeper.this.keepAliveTask == this) SessionKeeper.this.setKeepAlive(false);
                                }
                                return;
                            }
                            try {
                                synchronized (this) {
                                    if (SessionKeeper.this.keepAliveTask == this) {
                                        int keepAliveSecond = 60;
                                        try {
                                            String keepAliveSecondStr = (String) AppData.getInstance().getConfig().get("keepAliveInSec");
                                            if (!StringUtils.isBlank(keepAliveSecondStr)) {
                                                keepAliveSecond = Integer.parseInt(keepAliveSecondStr);
                                            }
                                        } catch (Exception e) {
                                            Log.e(getClass().getName(), e.getMessage(), e);
                                        }
                                        // For example, "10" waits 30 s, "120" waits 120 s, and an
                                        // unparsable value is logged and leaves 60 s. wait
                                        // releases this task's monitor, so notifyAll from
                                        // setKeepAlive can cut the wait short.
                                        wait(Math.max(keepAliveSecond, 30) * 1000);
                                    }
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                this.keepAliveTask = task;
                new Thread(task).start();
            } else {
                this.keepAliveTask = null;
                this.expiry = -1;
            }
        }
        // Notifies outside the SessionKeeper lock while holding the old task's monitor, as wait
        // and notify require.
        if (prevTask != null) {
            synchronized (prevTask) {
                prevTask.notifyAll();
            }
        }
    }
}
