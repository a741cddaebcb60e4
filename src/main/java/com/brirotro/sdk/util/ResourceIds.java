/*
 * Gives callers int string resource IDs through the nested StringIds class, for use wherever
 * Android takes a string resource ID, such as Resources.getString.
 */
package com.brirotro.sdk.util;

import com.dorsaza.app.digistatgateway.R;

public final class ResourceIds {

    /**
     * Holds two kinds of entries. The STRING_ constants carry literal values written into this
     * file, and nothing here keeps them in step with the generated R class. The ERROR_, STATUS_
     * and TYPE_ constants read R.string fields of the app module, so they take whatever IDs that
     * build assigns.
     */
    public final static class StringIds {

        /**
         * A STRING_ name and its value are separate: changing the name does not change the value,
         * and the entries are not sorted by name, so find them by name rather than by position.
         */
        public final static int STRING_7F1000DC = 2131755228;

        public final static int STRING_7F1000E0 = 2131755232;

        public final static int STRING_7F1000EA = 2131755242;

        public final static int STRING_7F1000EC = 2131755244;

        public final static int STRING_7F1000ED = 2131755245;

        public final static int STRING_7F1000EE = 2131755246;

        public final static int STRING_7F100124 = 2131755300;

        public final static int STRING_7F100125 = 2131755301;

        public final static int STRING_7F100126 = 2131755302;

        public final static int STRING_7F100127 = 2131755303;

        public final static int STRING_7F10012D = 2131755309;

        public final static int STRING_7F10016D = 2131755373;

        public final static int STRING_7F1001A2 = 2131755426;

        public final static int STRING_7F1001AD = 2131755437;

        public final static int STRING_7F1001D1 = 2131755473;

        public final static int STRING_7F1001D3 = 2131755475;

        public final static int STRING_7F1001D4 = 2131755476;

        public final static int STRING_7F1001D5 = 2131755477;

        public final static int STRING_7F1001E3 = 2131755491;

        public final static int STRING_7F1001F5 = 2131755509;

        public final static int STRING_7F1001F6 = 2131755510;

        public final static int STRING_7F1001F7 = 2131755511;

        public final static int STRING_7F1001FB = 2131755515;

        public final static int STRING_7F1001FC = 2131755516;

        public final static int STRING_7F100039 = 2131755065;

        public final static int STRING_7F100045 = 2131755077;

        public final static int STRING_7F100046 = 2131755078;

        public final static int STRING_7F100047 = 2131755079;

        public final static int STRING_7F100048 = 2131755080;

        public final static int STRING_7F100049 = 2131755081;

        public final static int STRING_7F10004A = 2131755082;

        public final static int STRING_7F10004B = 2131755083;

        public final static int STRING_7F10004C = 2131755084;

        public final static int STRING_7F10004D = 2131755085;

        public final static int STRING_7F10004E = 2131755086;

        public final static int STRING_7F10004F = 2131755087;

        public final static int STRING_7F100050 = 2131755088;

        public final static int STRING_7F100051 = 2131755089;

        public final static int STRING_7F100052 = 2131755090;

        public final static int STRING_7F100053 = 2131755091;

        public final static int STRING_7F100054 = 2131755092;

        public final static int STRING_7F100055 = 2131755093;

        public final static int STRING_7F100056 = 2131755094;

        public final static int STRING_7F100057 = 2131755095;

        public final static int STRING_7F100058 = 2131755096;

        public final static int STRING_7F100059 = 2131755097;

        public final static int STRING_7F10008C = 2131755148;

        public final static int STRING_7F1000B4 = 2131755188;

        public final static int STRING_7F1000C7 = 2131755207;

        public final static int STRING_7F1000D2 = 2131755218;

        /**
         * Each constant from here down is an alias for one proto2_ entry in R.string, so callers
         * can take these IDs without importing the app's R class.
         */
        public final static int ERROR_DEVICE = R.string.proto2_error_device;
        public final static int ERROR_SENSOR = R.string.proto2_error_sensor;
        public final static int ERROR_BATTERY = R.string.proto2_error_battery;
        public final static int STATUS_FAULT = R.string.proto2_status_fault;
        public final static int STATUS_WARNING = R.string.proto2_status_warning;
        public final static int STATUS_ALERT = R.string.proto2_status_alert;
        public final static int STATUS_MODE_A = R.string.proto2_status_mode_a;
        public final static int STATUS_MODE_B = R.string.proto2_status_mode_b;
        public final static int STATUS_UNKNOWN = R.string.proto2_status_unknown;
        public final static int TYPE_MAIN = R.string.proto2_type_main;
        public final static int TYPE_B = R.string.proto2_type_b;
        public final static int TYPE_C = R.string.proto2_type_c;

    }
}
