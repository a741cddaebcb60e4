/*
 * Maps a DeviceModel to the Integer kept in the database and back, passing null through unchanged
 * in both directions.
 */
package com.brirotro.sdk.repository.local.database.convert;

import com.brirotro.sdk.model.DeviceModel;

public class BaseDeviceModelConverter {

    public Integer convertToDatabaseValue(DeviceModel entityProperty) {
        if (entityProperty == null) {
            return null;
        } else {
            return entityProperty.value;
        }
    }

    public DeviceModel convertToEntityProperty(Integer databaseValue) {
        if (databaseValue == null) {
            return null;
        } else {
            // Turning the stored number back into a model is left to DeviceModel.valueOf.
            return DeviceModel.valueOf(databaseValue);
        }
    }
}
