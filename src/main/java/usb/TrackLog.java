/*
 * Holds status values read from a track logger and turns the numeric codes into short text for
 * display. setProductId also derives a model name and the memory size from the hex product id. The
 * other fields are set from outside.
 */
package usb;

public class TrackLog {

    public int bufferState;

    public int logFormat;

    public int logInterval;

    public int distanceInterval;

    public int speedInterval;

    public int recordMode;

    public int logStatus;

    public int usedMemory;

    public int bufferSize;

    public int recordCount;

    public int batteryLevel;

    public int statusFlags;

    public int logFormatStatus;

    public int failCount;

    public int loggerVersion;

    public int addressStatus;
    public String firmwareVersion;
    public String productId;
    public String modelName;

    public boolean holumModel = false;
    public int downloadProgress = 0;

    /**
     * Maps a numeric product id to log memory in bytes: 1 MiB or 4 MiB for the listed ids, and 2
     * MiB for any other. For example, 5 gives 4194304 and 29 gives 2097152.
     */
    public final int getBufferSize(int id) {
        if (id == 5000) {
            return 1048576;
        }
        if (id == 20994) {
            return 1048576;
        }
        if (id == 0) {
            return 4194304;
        }
        if (id == 1) {
            return 4194304;
        }
        if (id == 2) {
            return 4194304;
        }
        if (id == 3) {
            return 4194304;
        }
        if (id == 4) {
            return 4194304;
        }
        if (id == 5) {
            return 4194304;
        }
        if (id == 6) {
            return 4194304;
        }
        if (id == 8) {
            return 4194304;
        }
        if (id == 15) {
            return 4194304;
        }
        if (id == 92) {
            return 4194304;
        }
        return id == 33536 ? 4194304 : 2097152;
    }

    public String getRunStateText() {
        if (this.logStatus != 1) {
            if (this.logStatus != 2) {
                // Codes other than 1 and 2 show the number, with the bit of value 2 shown as on or
                // off. For example, 6 gives "6 on" and 4 gives "4 off".
                return Integer.toString(this.logStatus) + " " + ((this.logStatus & 2) != 0 ? "on" : "off");
            }
            return "stop";
        }
        return "run";
    }

    public boolean isRunning() {
        // Agrees with getRunStateText: true for code 1, and for any other code except 2 that has
        // the bit of value 2 set.
        if (this.logStatus != 1) {
            if (this.logStatus != 2) {
                return (this.logStatus & 2) != 0;
            }
            return false;
        }
        return true;
    }

    /**
     * The run state and the recording method, for example "run ovp".
     */
    public String getStatus() {
        return getRunStateText() + " " + getRecordModeText();
    }

    public String getFormat() {
        // Upper-case hex of the format code, so 255 gives "FF".
        return Integer.toHexString(this.logFormatStatus).toUpperCase();
    }

    public String getRecordModeText() {
        if (this.recordMode != 1) {
            if (this.recordMode != 2) {
                return Integer.toString(this.recordMode);
            }
            return "stp";
        }
        return "ovp";
    }

    public String getBufferStateText() {
        if (this.bufferState != 1) {
            if (this.bufferState != 2) {
                if (this.bufferState != 3) {
                    // Any code outside 1 to 3 gives "NaN".
                    return "NaN";
                }
                return "fill";
            }
            return "busy";
        }
        return "ready";
    }

    public void setProductId(String productId) {
        this.productId = productId;
        // Ids are compared as exact strings, except "001d", which ignores case. Known ids get
        // fixed names and four of them set holumModel; an unknown id becomes its own name.
        if (productId.equals("0002")) {
            this.modelName = "747 A+";
        } else if (productId.equals("0003")) {
            this.modelName = "860E";
        } else if (productId.equals("0005") || productId.equals("0021") || productId.equals("0023") || productId.equals("0043")) {
            this.modelName = "Holum M-24";
            this.holumModel = true;
        } else if (productId.equals("8805")) {
            this.modelName = "Qstarz Q1300";
        } else if (productId.equals("8300")) {
            this.modelName = "Qstarz BT-1200";
        } else if (productId.equalsIgnoreCase("001d")) {
            this.modelName = "Qstarz BT-Q1000 / BGL-32";
        } else {
            this.modelName = productId;
        }
        // The id is parsed as hex, so "001d" is 29 and falls to the 2 MiB default. A non-hex id
        // throws NumberFormatException after the name fields are already set.
        this.bufferSize = getBufferSize(Integer.parseInt(productId, 16));
    }
}
