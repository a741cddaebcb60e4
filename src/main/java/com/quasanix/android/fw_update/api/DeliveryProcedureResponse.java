/*
 * Gson model of a delivery-procedure search. getId returns the delivery method of the first entry
 * in "results", or null when the list is empty.
 */
package com.quasanix.android.fw_update.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DeliveryProcedureResponse {

    @SerializedName("results")
    private List<DeliveryProcedure> deliveryProcedures = new ArrayList<>();

    /**
     * Only the first result is used; any further entries are ignored.
     */
    public String getId() {
        return deliveryProcedures.isEmpty() ? null : deliveryProcedures.get(0)
                .id;
    }

    public static class DeliveryProcedure {
        @SerializedName("delivery_method")
        private String id;

        private DeliveryProcedure() {}
    }
}
