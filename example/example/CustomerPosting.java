package example;

import cics.region.Region;

import it.brisaro.common.host.CCIConnection;
import it.brisaro.common.host.CCIConnectionFactory;
import it.brisaro.common.host.COBOLRecord;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/** Example: a caller posts a movement to a customer's account with CICS program CUSTPOST.
 * The commarea, in EBCDIC, is CUST-CODE PIC X(6), MOVEMENT PIC S9(7)V99 COMP-3,
 * CUST-NAME PIC X(20), BALANCE PIC S9(7)V99 COMP-3.
 */
public class CustomerPosting {
    /**
     * 6 + 5 + 20 + 5 bytes. S9(7)V99 COMP-3 holds 9 digits and a sign nibble, which is 10 nibbles
     * in 5 bytes, so the fields start at 0, 6, 11 and 31.
     */
    private static final int COMMAREA_LENGTH = 36;

    public static void main(String[] args) throws Exception {
        // The host's part: a stand-in region CICSA, where program CUSTPOST runs.
        Region region = Region.start("CICSA");
        // The program is defined before the caller connects, because Region.run looks it up by
        // name on each call.
        region.define("CUSTPOST", CustomerPosting::custpost);

        // The caller's part, through the local gateway.
        CCIConnectionFactory factory = CCIConnectionFactory.getECIConnectionFactory("CICSA", null, null);
        System.out.println(factory);
        CCIConnection connection = factory.getConnection();
        try {
            COBOLRecord commarea = new COBOLRecord(COBOLRecord.EBCDIC, COMMAREA_LENGTH);
            commarea.toBytes("C00042", 0, 6, false);
            // Nine digits with two decimals, signed, in the 5 bytes at offset 6.
            commarea.toBytes(new BigDecimal("-150.25"), 6, 5, COBOLRecord.COBOL_PACKED_DECIMAL, 9, 2, true);
            connection.execute("CUSTPOST", "CUST", commarea);
            // The reply has overwritten the commarea: the name is at 11 for 20 bytes and the
            // balance at 31 for 5. From 1234.50 and -150.25 the balance reads 1084.25.
            System.out.println("customer " + commarea.toString(0, 6) + ": " + commarea.toString(11, 20).trim()
                + ", balance " + commarea.toBigDecimal(31, 5, COBOLRecord.COBOL_PACKED_DECIMAL, 9, 2, true));
        } finally {
            connection.close();
            region.stop();
        }
    }

    // Program CUSTPOST of the region: adds the movement to the customer's balance.
    private static final Map<String, String> names = new HashMap<>();
    private static final Map<String, BigDecimal> balances = new HashMap<>();
    static {
        names.put("C00042", "Mario Rossi");
        balances.put("C00042", new BigDecimal("1234.50"));
    }

    private static byte[] custpost(byte[] bytes) {
        try {
            COBOLRecord commarea = new COBOLRecord(COBOLRecord.EBCDIC, bytes);
            String code = commarea.toString(0, 6);
            // An unknown customer code gives null here, and the exception then reaches Region.run
            // as an abend with error code -7.
            BigDecimal balance = balances.get(code).add(commarea.toBigDecimal(6, 5, COBOLRecord.COBOL_PACKED_DECIMAL, 9, 2, true));
            balances.put(code, balance);
            commarea.toBytes(names.get(code), 11, 20, false);
            commarea.toBytes(balance, 31, 5, COBOLRecord.COBOL_PACKED_DECIMAL, 9, 2, true);
            return commarea.getBytes();
        } catch (Exception e) {
            // UnaryOperator cannot throw checked exceptions, so they travel wrapped.
            throw new RuntimeException(e);
        }
    }
}
