/*
 * Stand-in for androidx.enterprise.feedback.KeyedAppState (androidx.enterprise:enterprise-feedback),
 * which no registry available to this build serves: a keyed state that an app reports to its
 * device-policy controller. Only the members the app calls.
 */
package androidx.enterprise.feedback;

public final class KeyedAppState {
    public static final int SEVERITY_INFO = 1;
    public static final int SEVERITY_ERROR = 2;

    private final String key;
    private final int severity;
    private final String message;
    private final String data;

    private KeyedAppState(String key, int severity, String message, String data) {
        this.key = key;
        this.severity = severity;
        this.message = message;
        this.data = data;
    }

    public String getKey() { return key; }
    public int getSeverity() { return severity; }
    public String getMessage() { return message; }
    public String getData() { return data; }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String key;
        private int severity = SEVERITY_INFO;
        private String message;
        private String data;

        public Builder setKey(String key) { this.key = key; return this; }
        public Builder setSeverity(int severity) { this.severity = severity; return this; }
        public Builder setMessage(String message) { this.message = message; return this; }
        public Builder setData(String data) { this.data = data; return this; }

        /**
         * This build() only requires a key; the library's builder also rejects a severity other
         * than SEVERITY_INFO or SEVERITY_ERROR and a key, message or data over its length limits.
         */
        public KeyedAppState build() {
            if (key == null) throw new IllegalStateException("key is required");
            return new KeyedAppState(key, severity, message, data);
        }
    }
}
