/*
 * Holds a fixed list of USB vendor/product id pairs and answers whether a given pair is in it.
 * isSupported walks supportedIds linearly and compares both ids of each IdPair, so the table needs
 * no sorting and the first match ends the search. The class is abstract and has only static
 * members, so it is used without instances.
 */
package usb.serial;

/**
 * Table of supported USB vendor/product id pairs.
 */
public abstract class DeviceTable {

    /**
     * A plain holder of one vendor id and one product id; it does not override equals, so lookups
     * compare the two int fields directly.
     */
    public static class IdPair {
        /**
         * Stored as int; every table entry fits in 16 bits, as USB ids do.
         */
        public int vendorId;
        public int productId;

        public IdPair(final int vendorId, final int productId) {
            this.vendorId = vendorId;
            this.productId = productId;
        }
    }

    /**
     * Entries are not strictly grouped by vendor (one 0x2405 entry sits inside the 0x10C4 run),
     * which does no harm because isSupported checks each entry until a match. Adding a device
     * means appending one IdPair; nothing else in this file depends on the array's length.
     */
    public static final IdPair[] supportedIds = {
        new IdPair(0x045B, 0x0053),
        new IdPair(0x0471, 0x066A),
        new IdPair(0x0489, 0xE000),
        new IdPair(0x0489, 0xE003),
        new IdPair(0x0745, 0x1000),
        new IdPair(0x0846, 0x1100),
        new IdPair(0x08E6, 0x5501),
        new IdPair(0x08FD, 0x000A),
        new IdPair(0x0BED, 0x1100),
        new IdPair(0x0BED, 0x1101),
        new IdPair(0x0FCF, 0x1003),
        new IdPair(0x0FCF, 0x1004),
        new IdPair(0x0FCF, 0x1006),
        new IdPair(0x0FDE, 0xCA05),
        new IdPair(0x10A6, 0xAA26),
        new IdPair(0x10AB, 0x10C5),
        new IdPair(0x10B5, 0xAC70),
        new IdPair(0x10C4, 0x0F91),
        new IdPair(0x10C4, 0x1101),
        new IdPair(0x10C4, 0x1601),
        new IdPair(0x10C4, 0x800A),
        new IdPair(0x10C4, 0x803B),
        new IdPair(0x10C4, 0x8044),
        new IdPair(0x10C4, 0x804E),
        new IdPair(0x10C4, 0x8053),
        new IdPair(0x10C4, 0x8054),
        new IdPair(0x10C4, 0x8066),
        new IdPair(0x10C4, 0x806F),
        new IdPair(0x10C4, 0x807A),
        new IdPair(0x10C4, 0x80C4),
        new IdPair(0x10C4, 0x80CA),
        new IdPair(0x10C4, 0x80DD),
        new IdPair(0x10C4, 0x80F6),
        new IdPair(0x10C4, 0x8115),
        new IdPair(0x10C4, 0x813D),
        new IdPair(0x10C4, 0x813F),
        new IdPair(0x10C4, 0x814A),
        new IdPair(0x10C4, 0x814B),
        new IdPair(0x2405, 0x0003),
        new IdPair(0x10C4, 0x8156),
        new IdPair(0x10C4, 0x815E),
        new IdPair(0x10C4, 0x815F),
        new IdPair(0x10C4, 0x818B),
        new IdPair(0x10C4, 0x819F),
        new IdPair(0x10C4, 0x81A6),
        new IdPair(0x10C4, 0x81A9),
        new IdPair(0x10C4, 0x81AC),
        new IdPair(0x10C4, 0x81AD),
        new IdPair(0x10C4, 0x81C8),
        new IdPair(0x10C4, 0x81E2),
        new IdPair(0x10C4, 0x81E7),
        new IdPair(0x10C4, 0x81E8),
        new IdPair(0x10C4, 0x81F2),
        new IdPair(0x10C4, 0x8218),
        new IdPair(0x10C4, 0x822B),
        new IdPair(0x10C4, 0x826B),
        new IdPair(0x10C4, 0x8281),
        new IdPair(0x10C4, 0x8293),
        new IdPair(0x10C4, 0x82F9),
        new IdPair(0x10C4, 0x8341),
        new IdPair(0x10C4, 0x8382),
        new IdPair(0x10C4, 0x83A8),
        new IdPair(0x10C4, 0x83D8),
        new IdPair(0x10C4, 0x8411),
        new IdPair(0x10C4, 0x8418),
        new IdPair(0x10C4, 0x846E),
        new IdPair(0x10C4, 0x8477),
        new IdPair(0x10C4, 0x85EA),
        new IdPair(0x10C4, 0x85EB),
        new IdPair(0x10C4, 0x85F8),
        new IdPair(0x10C4, 0x8664),
        new IdPair(0x10C4, 0x8665),
        new IdPair(0x10C4, 0x88A4),
        new IdPair(0x10C4, 0x88A5),
        new IdPair(0x10C4, 0xEA60),
        new IdPair(0x10C4, 0xEA61),
        new IdPair(0x10C4, 0xEA70),
        new IdPair(0x10C4, 0xEA80),
        new IdPair(0x10C4, 0xEA71),
        new IdPair(0x10C4, 0xF001),
        new IdPair(0x10C4, 0xF002),
        new IdPair(0x10C4, 0xF003),
        new IdPair(0x10C4, 0xF004),
        new IdPair(0x10C5, 0xEA61),
        new IdPair(0x10CE, 0xEA6A),
        new IdPair(0x13AD, 0x9999),
        new IdPair(0x1555, 0x0004),
        new IdPair(0x166A, 0x0201),
        new IdPair(0x166A, 0x0301),
        new IdPair(0x166A, 0x0303),
        new IdPair(0x166A, 0x0304),
        new IdPair(0x166A, 0x0305),
        new IdPair(0x166A, 0x0401),
        new IdPair(0x166A, 0x0101),
        new IdPair(0x16D6, 0x0001),
        new IdPair(0x16DC, 0x0010),
        new IdPair(0x16DC, 0x0011),
        new IdPair(0x16DC, 0x0012),
        new IdPair(0x16DC, 0x0015),
        new IdPair(0x17A8, 0x0001),
        new IdPair(0x17A8, 0x0005),
        new IdPair(0x17F4, 0xAAAA),
        new IdPair(0x1843, 0x0200),
        new IdPair(0x18EF, 0xE00F),
        new IdPair(0x1ADB, 0x0001),
        new IdPair(0x1BE3, 0x07A6),
        new IdPair(0x1E29, 0x0102),
        new IdPair(0x1E29, 0x0501),
        new IdPair(0x1FB9, 0x0100),
        new IdPair(0x1FB9, 0x0200),
        new IdPair(0x1FB9, 0x0201),
        new IdPair(0x1FB9, 0x0202),
        new IdPair(0x1FB9, 0x0203),
        new IdPair(0x1FB9, 0x0300),
        new IdPair(0x1FB9, 0x0301),
        new IdPair(0x1FB9, 0x0302),
        new IdPair(0x1FB9, 0x0303),
        new IdPair(0x1FB9, 0x0400),
        new IdPair(0x1FB9, 0x0401),
        new IdPair(0x1FB9, 0x0402),
        new IdPair(0x1FB9, 0x0403),
        new IdPair(0x1FB9, 0x0404),
        new IdPair(0x1FB9, 0x0600),
        new IdPair(0x1FB9, 0x0601),
        new IdPair(0x1FB9, 0x0602),
        new IdPair(0x1FB9, 0x0700),
        new IdPair(0x1FB9, 0x0701),
        new IdPair(0x3195, 0xF190),
        new IdPair(0x3195, 0xF280),
        new IdPair(0x3195, 0xF281),
        new IdPair(0x413C, 0x9500)
    };


    /**
     * Returns true as soon as one entry matches both ids, and false after checking all entries
     * without a match. Example: isSupported(0x10C4, 0xEA60) stops at that entry and returns true;
     * isSupported(0x10C4, 0xEA62) compares every pair and returns false. A product id taken from
     * another vendor's entry also fails, since both ids must match in the same pair. Values
     * outside 0..0xFFFF, negatives included, never match because every entry lies in that range.
     */
    public static boolean isSupported(final int vendor, final int product) {
        // The bound i <= length - 1 is the same as i < length; on an empty array the loop does not
        // run and false is returned.
        for (int i = 0; i <= supportedIds.length - 1; i++) {
            final IdPair pair = supportedIds[i];
            if (pair.vendorId == vendor && pair.productId == product) {
                return true;
            }
        }
        return false;
    }
}
