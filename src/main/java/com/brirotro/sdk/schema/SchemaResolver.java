/*
 * Contract for producing a vvm schema from an e context and a Java Type; both methods may throw
 * vvl.
 */
package com.brirotro.sdk.schema;

import com.brirotro.sdk.serial.e;
import com.brirotro.sdk.serial.vvl;
import com.brirotro.sdk.serial.vvm;

import java.lang.reflect.Type;

public interface SchemaResolver {

    vvm resolveSchema(e context, Type type, boolean asInput) throws vvl;

    vvm resolveSchemaOf(e context, Type subjectType) throws vvl;

}
