/*
 * Gson model of a reply from the update check or from starting an update: the update id, its state
 * string and a plan whose "path" lists VersionInfo entries.
 */
package com.quasanix.android.fw_update.api;

import com.quasanix.android.fw_update.models.VersionInfo;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UpdateStatusResponse {

    @SerializedName("id")
    private String id;

    @SerializedName("state")
    private String state;

    @SerializedName("plan")
    private Plan plan;

    public String getId() {
        return id;
    }

    /**
     * Returns null when the reply carries no plan, so callers must check it before reading the
     * version list.
     */
    public Plan getPlan() {
        return plan;
    }

    public static class Plan {

        /**
         * Defaults to an empty list, so no "path" in the JSON gives an empty list rather than
         * null.
         */
        @SerializedName("path")
        private List<VersionInfo> versionInfos = new ArrayList<>();

        public List<VersionInfo> getVersionInfos() {
            return versionInfos;
        }
    }

    public String getState() {
        return state;
    }
}
