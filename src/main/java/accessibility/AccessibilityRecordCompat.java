/*
 * Static helpers that read and write the maximum horizontal and vertical scroll offsets of an
 * AccessibilityRecord. The nested accessor calls the record directly, the outer setters only
 * forward to it, and reading goes through the accessor alone.
 */
package accessibility;

import android.view.accessibility.AccessibilityRecord;

public abstract class AccessibilityRecordCompat {

    /**
     * Each method passes its arguments unchanged to the record, so a null record throws on the
     * call.
     */
    public static abstract class MaxScrollAccessor {
        public static int getMaxScrollX(AccessibilityRecord record) {
            return record.getMaxScrollX();
        }

        public static int getMaxScrollY(AccessibilityRecord record) {
            return record.getMaxScrollY();
        }

        public static void setMaxScrollX(AccessibilityRecord record, int maxScrollX) {
            record.setMaxScrollX(maxScrollX);
        }

        public static void setMaxScrollY(AccessibilityRecord record, int maxScrollY) {
            record.setMaxScrollY(maxScrollY);
        }
    }

    public static void setMaxScrollX(AccessibilityRecord record, int maxScrollX) {
        MaxScrollAccessor.setMaxScrollX(record, maxScrollX);
    }

    public static void setMaxScrollY(AccessibilityRecord record, int maxScrollY) {
        MaxScrollAccessor.setMaxScrollY(record, maxScrollY);
    }
}
