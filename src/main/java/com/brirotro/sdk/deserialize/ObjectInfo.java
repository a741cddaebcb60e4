/*
 * Holds, in final fields, one object id together with its type and the TypeDescriptor where it
 * appeared, as an entry of DetailedException. toString renders it for that exception's message,
 * printing "NULL" in place of an absent type.
 */
package com.brirotro.sdk.deserialize;

import com.brirotro.sdk.core.TypeDescriptor;

public class ObjectInfo {
    public final Object objectId;
    public final Class<?> type;
    public final TypeDescriptor origin;

    public ObjectInfo(Object objectId, Class<?> type, TypeDescriptor origin) {
        this.objectId = objectId;
        this.type = type;
        this.origin = origin;
    }

    @Override
    public String toString () {
        return String.format("Object id [%s] (for %s) at %s",
                objectId, (type == null) ? "NULL" : type.getName(), origin);
    }

    public Object getObjectId() {
        return objectId;
    }

    public TypeDescriptor getOrigin() {
        return origin;
    }

    public Class<?> getType () {
        return type;
    }
}
