/*
 * Carries one request or reply between TIOService and TIOServiceConnection inside Message.obj, as
 * a Parcelable whose type byte decides which fields are filled and written. Each constructor fixes
 * the type: 1 holds handle and text, 2 only handle, 3 handle and data, 4 handle, value and data,
 * and 5 handle, value and extra. writeToParcel writes the type byte first and then that type's
 * fields. The Parcel constructor reads them back in the same order, so the two switches must
 * always change together.
 */
package com.garmelix.terminalio;

import android.os.Parcel;
import android.os.Parcelable;

class TIORequest implements Parcelable {
    public int handle;
    /**
     * Type code from 1 to 5. Any other value is parceled as the byte alone, and reading it back
     * leaves every other field at its default.
     */
    public byte type;
    public String text;
    public byte[] data;
    public int value;
    public int extra;


    public TIORequest(int handle, String name) {
        this.type = 1;
        this.text = name;
        this.handle = handle;
    }

    public TIORequest(int handle) {
        this.type = 2;
        this.handle = handle;
    }

    public TIORequest(int handle, byte[] data) {
        this.type = 3;
        this.data = data;
        this.handle = handle;
    }

    public TIORequest(int handle, byte[] data, int length) {
        this.type = 4;
        this.data = data;
        this.value = length;
        this.handle = handle;
    }

    /**
     * Type 5 with extra forced to 0, for callers that have no total to report.
     */
    public TIORequest(int handle, int sent) {
        this.type = 5;
        this.value = sent;
        this.handle = handle;
        extra = 0;
    }

    /**
     * Shared by progress, packet size, MTU and configure messages. For example,
     * notifySendProgress(7, 512, 2048) yields handle 7, value 512 and extra 2048.
     */
    public TIORequest(int handle, int sent, int length) {
        this.type = 5;
        this.value = sent;
        this.handle = handle;
        this.extra = length;
    }


    /**
     * Reads the type first and then only that type's fields. The order must match writeToParcel
     * field for field, or later fields are read from the wrong bytes.
     */
    public TIORequest(Parcel in) {
        type = in.readByte();
        switch (type) {
            case 1: {
                handle = in.readInt();
                text = in.readString();
                break;
            }
            case 2: {
                handle = in.readInt();
                break;
            }
            case 3: {
                handle = in.readInt();
                data = in.createByteArray();
                break;
            }
            case 4: {
                handle = in.readInt();
                value = in.readInt();
                data = in.createByteArray();
                break;
            }
            case 5: {
                handle = in.readInt();
                value = in.readInt();
                extra = in.readInt();
                break;
            }
        }
    }

    public static final Creator<TIORequest> CREATOR = new Creator<TIORequest>() {
        @Override
        public TIORequest createFromParcel(Parcel in) {
            return new TIORequest(in);
        }

        @Override
        public TIORequest[] newArray(int size) {
            return new TIORequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getText() {
        return text;
    }

    public byte[] getData() {
        return data;
    }

    public int getHandle() {
        return handle;
    }

    /**
     * Returns the same text as getText. Replies read it as the disconnect or connect-failure
     * message.
     */
    public String getLabel() {
        return text;
    }

    public int getValue() {
        return value;
    }

    public int getExtra() {
        return extra;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(type);
        switch (type) {
            case 1: {
                dest.writeInt(handle);
                dest.writeString(text);
                break;
            }
            case 2: {
                dest.writeInt(handle);
                break;
            }
            case 3: {
                dest.writeInt(handle);
                dest.writeByteArray(data);
                break;
            }
            case 4: {
                dest.writeInt(handle);
                dest.writeInt(value);
                dest.writeByteArray(data);
                break;
            }
            case 5: {
                dest.writeInt(handle);
                dest.writeInt(value);
                dest.writeInt(extra);
                break;
            }
        }
    }
}
