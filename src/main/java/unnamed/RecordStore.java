package unnamed;

/**
 * The save store over the MIDP record store. Every call names a record id, the data and an
 * operation: 0 open, 1 read, 2 write, 3 delete, 4 close. The main store holds the position,
 * lists, stats and map records; the second store (storeAlt) the skill records and
 * the item stat gains; named stores ("sms", "free") the paid items. A store closed by op 4 opens
 * itself again on the next call. Not final: a test watches the save's writes through store().
 */
public class RecordStore {

    /**
     * A missing record reads as this many bytes of -1: callers test [0] == -1, and the map flag
     * records (one byte, or two shorts, per map id) are indexed for all 90 maps before they are
     * first written.
     */
    private static final int EMPTY_SIZE = 360;

    // shared by every RecordStore object: MenuScreen and the map screen each hold one
    private static javax.microedition.rms.RecordStore main;
    private static javax.microedition.rms.RecordStore second;

    public byte[] store(int id, byte[] data, int op) {
        if (op == 3) {
            main = delete(main, "save");
            return null;
        }
        main = open(main, "save");
        return apply(main, id, data, op);
    }

    public final byte[] storeAlt(int id, byte[] data, int op) {
        if (op == 3) {
            second = delete(second, "save2");
            return null;
        }
        second = open(second, "save2");
        return apply(second, id, data, op);
    }

    /**
     * A named store is opened and closed around each call, so op 4 has nothing left to close.
     */
    public final byte[] storeNamed(String name, int id, byte[] data, int op) {
        if (op == 3) {
            delete(null, name);
            return null;
        }
        if (op != 1 && op != 2) {
            return null;
        }
        javax.microedition.rms.RecordStore rs = open(null, name);
        byte[] result = apply(rs, id, data, op);
        apply(rs, 0, null, 4);
        return result;
    }

    private static javax.microedition.rms.RecordStore open(javax.microedition.rms.RecordStore rs, String name) {
        if (rs != null) {
            return rs;
        }
        try {
            return javax.microedition.rms.RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static javax.microedition.rms.RecordStore delete(javax.microedition.rms.RecordStore rs, String name) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
            javax.microedition.rms.RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // nothing saved yet
        }
        return null;
    }

    /**
     * Record ids are kept in order: writing record n first adds empty records up to n.
     */
    private byte[] apply(javax.microedition.rms.RecordStore rs, int id, byte[] data, int op) {
        try {
            switch (op) {
                case 1:
                    if (id <= rs.getNumRecords()) {
                        byte[] record = rs.getRecord(id);
                        if (record != null && record.length > 0) {
                            return record;
                        }
                    }
                    return empty();
                case 2:
                    while (rs.getNumRecords() < id) {
                        rs.addRecord(new byte[0], 0, 0);
                    }
                    rs.setRecord(id, data, 0, data.length);
                    return data;
                case 4:
                    rs.closeRecordStore();
                    if (rs == main) {
                        main = null;
                    } else if (rs == second) {
                        second = null;
                    }
                    return null;
                default:
                    return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return empty();
        }
    }

    private static byte[] empty() {
        byte[] record = new byte[EMPTY_SIZE];
        for (int i = 0; i < record.length; i++) {
            record[i] = -1;
        }
        return record;
    }
}
