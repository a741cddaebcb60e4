/*
 * A mutable set of upload options built by chaining, since each setter and putExtra returns the
 * same instance. Saving and uploading both start off, RTS upload starts on, and extras holds
 * free-form values.
 */
package com.brirotro.sdk.repository.device;

import java.util.HashMap;
import java.util.Map;

public class UploaderStrategy {

    public boolean save;
    public boolean upload;

    public boolean rtsUploadEnable = true;

    public Map<String, Object> extras;

    public UploaderStrategy() {
        this(false, false);
    }

    /**
     * The arguments come in upload-then-save order, the reverse of the field declarations.
     */
    public UploaderStrategy(boolean upload, boolean save) {
        this.upload = upload;
        this.save = save;
        extras = new HashMap<>();
    }

    public UploaderStrategy putExtra(String key, Object value) {
        // A repeated key replaces the earlier value.
        extras.put(key, value);
        return this;
    }

    /**
     * If RTS data can be uploaded
     *
     * @param enable boolean, true: can be upload, false: can NOT be upload
     * @return UploaderStrategy
     */
    public UploaderStrategy setRTSUploadEnable(boolean enable) {
        this.rtsUploadEnable = enable;
        return this;
    }
    public UploaderStrategy setSave(boolean save) {
        this.save = save;
        return this;
    }

    public UploaderStrategy setUpload(boolean upload) {
        this.upload = upload;
        return this;
    }
}
