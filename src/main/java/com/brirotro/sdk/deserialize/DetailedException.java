/*
 * A binding exception that can carry ObjectInfo entries, each naming an object id, its type and
 * origin, and appends them to its message. The message-only constructors create an empty entry
 * list. The constructors taking a TypeDescriptor and ObjectIdContext store the context and leave
 * entries null. addEntry therefore needs an instance from the message-only constructors, and
 * getMessage returns the base message unchanged when entries is null.
 */
package com.brirotro.sdk.deserialize;

import com.brirotro.sdk.core.ConfigContext;
import com.brirotro.sdk.core.TypeDescriptor;
import com.brirotro.sdk.deser.ObjectIdContext;
import com.brirotro.sdk.serial.BindingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DetailedException extends BindingException {

    public static final long serialVersionUID = 1L;

    public List<ObjectInfo> entries;

    public ObjectIdContext context;

    public DetailedException(ConfigContext configuration, String msg, TypeDescriptor taskId, ObjectIdContext context) {
        super(configuration, msg, taskId);
        this.context = context;
    }

    public DetailedException(ConfigContext configContext,String message){
        super(configContext,message);
        entries = new ArrayList<ObjectInfo>();
    }

    @Deprecated
    public DetailedException(String msg, TypeDescriptor taskId, ObjectIdContext context) {
        super(msg, taskId);
        this.context = context;
    }

    @Deprecated
    public DetailedException(String msg){
        super(msg);
        entries = new ArrayList<ObjectInfo>();
    }

    public void addEntry(Object id, Class<?> clz, TypeDescriptor taskId) {
        this.entries.add(new ObjectInfo(id, clz, taskId));
    }

    public ObjectIdContext getContext(){
        return this.context;
    }

    public Object getContextObject() {
        // Requires a context; the message-only constructors leave it null.
        return context.getKey().key;
    }

    public List<ObjectInfo> getEntries() {
        return entries;
    }

    @Override
    public String getMessage() {
        String mes = super.getMessage();
        if (entries == null)
            return mes;

        // Entries follow the message with no separator, joined by ", " and closed by a period:
        // entries A and B give message + "A, B.", and an empty list gives message + ".".
        StringBuilder sb = new StringBuilder(mes);
        Iterator<ObjectInfo> it = entries.iterator();
        while (it.hasNext()) {
            ObjectInfo state = it.next();
            sb.append(state.toString());
            if (it.hasNext())
                sb.append(", ");
        }
        sb.append('.');
        return sb.toString();
    }
}
