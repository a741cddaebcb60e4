/*
 * Re-declares the inherited DeviceModel conversions to add @TypeConverter, which Room needs on
 * each converter method, while the logic stays in BaseDeviceModelConverter. Because these methods
 * are not static, Room creates an instance of this class to call them.
 */
package com.brirotro.sdk.repository.local.database.room;

import androidx.room.TypeConverter;

import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.repository.local.database.convert.BaseDeviceModelConverter;

public class DeviceModelConverter extends BaseDeviceModelConverter {

    @Override
    @TypeConverter
    public Integer convertToDatabaseValue(DeviceModel entityProperty) {
        return super.convertToDatabaseValue(entityProperty);
    }

    @Override
    @TypeConverter
    public DeviceModel convertToEntityProperty(Integer databaseValue) {
        return super.convertToEntityProperty(databaseValue);
    }

}
