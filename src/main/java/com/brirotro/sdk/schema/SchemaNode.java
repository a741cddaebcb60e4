/*
 * Wraps one vvt value so that Jackson builds it from that value through the @JsonCreator
 * constructor and writes it out as that value through @JsonValue. Equality compares the wrapped
 * values and treats two null nodes as equal, while hashCode and toString call straight into the
 * node.
 */
package com.brirotro.sdk.schema;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.brirotro.sdk.c4.vvt;
import com.brirotro.sdk.serial.vvm;

@Deprecated
public class SchemaNode {
    public final vvt node;

    @JsonCreator
    public SchemaNode(vvt node) {
        this.node = node;
    }

    public static vvm anySchema() {
        vvt s = com.brirotro.sdk.c4.vvm.vve_3.o();
        s.l1("type", "any");
        return s;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null) return false;
        if (!(o instanceof SchemaNode)) return false;
        SchemaNode oc = (SchemaNode) o;
        if (this.node == null) return oc.node == null;
        return this.node.equals(oc.node);
    }

    @Override
    public int hashCode() {
        return this.node.hashCode();
    }

    @Override
    public String toString() {
        vvt node = this.node;
        return node.toString();
    }

    @JsonValue
    public vvt getNode() {
        return node;
    }

}
