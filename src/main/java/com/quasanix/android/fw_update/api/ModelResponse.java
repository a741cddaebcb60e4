/*
 * Gson model of a model search. getId returns the id of the first entry in "results", or null when
 * no model matched.
 */
package com.quasanix.android.fw_update.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ModelResponse {

    @SerializedName("results")
    private List<Model> models = new ArrayList<>();

    /**
     * Any match after the first is ignored.
     */
    public String getId() {
        return models.isEmpty() ? null : models.get(0)
                .id;
    }

    public static class Model {
        @SerializedName("id")
        private String id;

        private Model() {}
    }

}
