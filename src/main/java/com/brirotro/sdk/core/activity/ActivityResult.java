package com.brirotro.sdk.core.activity;

public class ActivityResult {
    public boolean activity = false;
    public ActivityResult.Level level = Level.No;
    public double score = -1;

     /**
      * Depends on level alone; the activity field is not read, so the two can disagree.
      */
     public  boolean isActivity(){
         return level != Level.No;
     }

    public enum Level {
        No(1),
        Low(2),
        High(3);

        private final int value;


        /**
         * @param value The number associated with the enum type
         */
        Level(int value) {
            this.value = value;
        }

        public static Level valueOf(int value) {
            return forNumber(value);
        }

        /**
         * @param value The number of the enum type
         * @return The enum associated with the given number
         * or {@link #No} if the number is out of range
         */
        public static Level forNumber(int value) {
            for (Level type : Level.values()) {
                if (type.value == value) {
                    return type;
                }
            }
            // Unknown numbers fall back to No instead of throwing, e.g. forNumber(0) or
            // forNumber(4) returns No.
            return No;
        }
    }
}
