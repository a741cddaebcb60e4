package com.brirotro.sdk.entity;

import java.util.Date;

/**
 * A stored data packet of one card, keyed by data type, packet size and byte index, with its time. Base of the packet tables.
 */
public abstract class CardEntity {
    private Long id;
    private long cardId;
    private int dataType;
    private int packetSize;
    private int byteIndex;
    private Date time;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getCardId() {
        return cardId;
    }

    public void setCardId(long cardId) {
        this.cardId = cardId;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getPacketSize() {
        return packetSize;
    }

    public void setPacketSize(int packetSize) {
        this.packetSize = packetSize;
    }

    public int getByteIndex() {
        return byteIndex;
    }

    public void setByteIndex(int byteIndex) {
        this.byteIndex = byteIndex;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
