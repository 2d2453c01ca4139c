/*
 * Maps assets/config.json onto four sections through Gson and caches the last result in a static
 * field. load() must run first: until then getConfig() returns null, and each later load replaces
 * the cache. Gson fills the private fields by reflection, so a section or key absent from the file
 * stays null, false or 0, and the getters return that.
 */
package cn.net.solvono.sharetracesdk.model;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The SDK's settings, read from assets/config.json; JSON keys follow the field names.
 */
public class ConfigurationModel {
    /**
     * Shared by all callers and overwritten by every successful load, including one that yields
     * null.
     */
    private static ConfigurationModel config;

    private ProjectBean project;
    private AppLovinBean applovin;
    private OKSpin okSpin;
    private GooglePayModel googlePayModel;

    /**
     * Reads assets/config.json and keeps the result for getConfig(); a file holding no object
     * gives null.
     */
    public static ConfigurationModel load(Context context) throws IOException {
        // A missing file throws IOException from open() unwrapped; the reader is closed on every
        // path.
        try (Reader reader = new InputStreamReader(context.getAssets().open("config.json"), "UTF-8")) {
            // For example {"project":{"baseUrl":"x"}} leaves applovin, okSpin and googlePayModel
            // null.
            config = new Gson().fromJson(reader, ConfigurationModel.class);
            return config;
        } catch (RuntimeException e) {
            // Gson reports malformed JSON and type mismatches as runtime exceptions; these become
            // an IOException with the cause kept.
            throw new IOException("config.json can't be read", e);
        }
    }

    public static ConfigurationModel getConfig() {
        return config;
    }

    public ProjectBean getProject() {
        return project;
    }

    public AppLovinBean getApplovin() {
        return applovin;
    }

    public OKSpin getOkSpin() {
        return okSpin;
    }

    public GooglePayModel getGooglePayModel() {
        return googlePayModel;
    }

    public static class ProjectBean {
        private String gaKey;
        private String gaSecret;
        private String baseUrl;
        private String id1;
        private String id2;
        private String dataUrl;
        private boolean useOK;
        private boolean test;
        /**
         * Zero when absent from the JSON, like every int field here.
         */
        private int flushBulkSize;
        private int flushInterval;
        private boolean gzipData;

        public String getGaKey() {
            return gaKey;
        }

        public String getGaSecret() {
            return gaSecret;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public String getId1() {
            return id1;
        }

        public String getId2() {
            return id2;
        }

        public String getDataUrl() {
            return dataUrl;
        }

        public boolean isUseOK() {
            return useOK;
        }

        public boolean isTest() {
            return test;
        }

        public int getFlushBulkSize() {
            return flushBulkSize;
        }

        public int getFlushInterval() {
            return flushInterval;
        }

        public boolean isGzipData() {
            return gzipData;
        }
    }

    public static class AppLovinBean {
        private boolean debug;
        private String video;
        private String inter;
        private String banner;

        public boolean isDebug() {
            return debug;
        }

        public String getVideo() {
            return video;
        }

        public String getInter() {
            return inter;
        }

        public String getBanner() {
            return banner;
        }
    }

    public static class OKSpin {
        private String state;

        /**
         * Changes only this object in memory, not config.json.
         */
        public void setState(String state) {
            this.state = state;
        }
    }

    public static class GooglePayModel {
        private boolean useful;
        private String eventToken;
        private String[] productIDs;
        private String[] subIDs;

        public boolean isUseful() {
            return useful;
        }

        public String getEventToken() {
            return eventToken;
        }

        /**
         * Returns the array itself, so a caller's changes are seen by every later call; null when
         * the key is absent.
         */
        public String[] getProductIDs() {
            return productIDs;
        }

        public String[] getSubIDs() {
            return subIDs;
        }
    }
}
