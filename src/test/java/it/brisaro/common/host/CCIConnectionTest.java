/*
 * Tests CCIConnectionFactory and CCIConnection against the in-JVM Region stub through the ECI
 * adapter stubs. Before each test a fresh region CICSA is started with user ALICE and programs
 * REVERSE and SLOW, and it is stopped after the test. Factories are built from gateway settings,
 * from a bare server name or from a JNDI name, and then send COBOLRecords through reverse(). The
 * tests check how toString masks passwords, which error code the region raises for each failure
 * (-27 sign-on, -7 unknown program, -6 timeout, -3 region gone), the trace output, and how units
 * of work end.
 */
package it.brisaro.common.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cics.region.Region;

import com.ibm.connector2.cics.ECIManagedConnectionFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.naming.InitialContext;
import javax.resource.ResourceException;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** CCIConnectionFactory and CCIConnection over the stand-in adapter and region CICSA, where
 * REVERSE answers its commarea reversed, SLOW takes a second and ALICE signs on with "secret".
 */
public class CCIConnectionTest {
    /**
     * The stub's adapter name and version, expected at the start of factory texts and of execute
     * error messages.
     */
    private static final String ADAPTER = "ECI resource adapter stand-in 1.0: ";

    /**
     * Replaced before every test, so users, programs and recorded units of work never carry over
     * from one test to the next.
     */
    private Region region;

    @BeforeClass
    public static void naming() {
        // The application server's naming: one in-memory JNDI tree for the whole JVM.
        System.setProperty("java.naming.factory.initial", "org.osjava.sj.MemoryContextFactory");
        // Shared, so every new InitialContext sees the binding made in factoryFromJndiName,
        // including the lookup inside CCIConnectionFactory.
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        // Closing a context then leaves its bindings in place for later lookups.
        System.setProperty("org.osjava.sj.jndi.ignoreClose", "true");
    }

    @Before
    public void startRegion() {
        region = Region.start("CICSA");
        // Once any user is added, Region.run checks sign-on on every call, so a call without
        // exactly ALICE/secret fails with -27.
        region.addUser("ALICE", "secret");
        // Answers a new array of the same length in reverse order, so "ABCD" comes back as "DCBA".
        region.define("REVERSE", commarea -> {
            byte[] reply = new byte[commarea.length];
            for (int i = 0; i < reply.length; i++) {
                reply[i] = commarea[commarea.length - 1 - i];
            }
            return reply;
        });
        // Sleeps 1000 ms and echoes the commarea, which is far beyond the 50 ms timeout used in
        // failedExecuteCarriesErrorCode and so yields -6.
        region.define("SLOW", commarea -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            return commarea;
        });
    }

    @After
    public void stopRegion() {
        region.stop();
    }

    /**
     * Credentials that match addUser, so calls through this factory pass the region's sign-on
     * check.
     */
    private static CCIConnectionFactory signedOn() throws ResourceException {
        return CCIConnectionFactory.getECIConnectionFactory("CICSA", "ALICE", "secret");
    }

    // Sends "ABCD" to REVERSE on a new connection, closed afterwards.
    private static String reverse(CCIConnection connection) throws Exception {
        // The finally block closes the connection even when execute throws, which the assertThrows
        // callers rely on.
        try {
            COBOLRecord record = new COBOLRecord(COBOLRecord.ASCII, "ABCD");
            connection.execute("REVERSE", "T1", record);
            return record.toString();
        } finally {
            connection.close();
        }
    }

    @Test
    public void factoryFromGatewaySettings() throws Exception {
        CCIConnectionFactory factory = CCIConnectionFactory.getECIConnectionFactory("tcp://gateway", 2006, "CICSA", "ALICE", "secret");
        // The password is shown only by its first letter followed by "...".
        assertEquals(ADAPTER + "gateway=tcp://gateway:2006 CICS=CICSA user=ALICE password=s...", factory.toString());
        assertEquals("DCBA", reverse(factory.getConnection()));
    }

    @Test
    public void defaultCredentialsOnlyWithUserAndPassword() throws Exception {
        CCIConnectionFactory factory = CCIConnectionFactory.getECIConnectionFactory("CICSA", "ALICE", null);
        // With a null password the text has no user at all, the gateway defaults to local::0, and
        // the region rejects the call with -27.
        assertEquals(ADAPTER + "gateway=local::0 CICS=CICSA", factory.toString());
        assertEquals("-27", assertThrows(ResourceException.class, () -> reverse(factory.getConnection())).getErrorCode());
    }

    @Test
    public void debugTracesCallsToStandardOutput() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        // An autoflushing stream captures what the factories print while the connections run.
        System.setOut(new PrintStream(trace, true));
        try {
            // The first factory has no debug flag and prints nothing, while the second passes true
            // and prints one line.
            reverse(signedOn().getConnection());
            reverse(CCIConnectionFactory.getECIConnectionFactory(true, "CICSA", "ALICE", "secret").getConnection());
        } finally {
            System.setOut(out);
        }
        // A one-line trace splits into 1 element; empty output would too ("".split gives one empty
        // string), so the next line checks the content.
        assertEquals(1, trace.toString().split("\n").length);
        assertTrue(trace.toString().contains("CICSA") && trace.toString().contains("REVERSE"));
    }

    @Test
    public void factoryFromJndiName() throws Exception {
        ECIManagedConnectionFactory managedConnectionFactory = new ECIManagedConnectionFactory();
        managedConnectionFactory.setServerName("CICSA");
        managedConnectionFactory.setUserName("ALICE");
        managedConnectionFactory.setPassword("secret");
        // The managed factory carries server and credentials, so the CCI factory looked up by name
        // needs nothing else.
        new InitialContext().rebind("eis/CICSA", managedConnectionFactory.createConnectionFactory());

        CCIConnectionFactory factory = CCIConnectionFactory.getECIConnectionFactory("eis/CICSA");
        assertEquals(ADAPTER + "resource=eis/CICSA", factory.toString());
        assertEquals("DCBA", reverse(factory.getConnection()));
    }

    @Test
    public void unboundJndiNameFails() {
        // An unbound name fails when the factory is created, not later at getConnection, and the
        // message names the resource.
        ResourceException e = assertThrows(ResourceException.class, () -> CCIConnectionFactory.getECIConnectionFactory("eis/NONE"));
        assertTrue(e.getMessage(), e.getMessage().contains("resource=eis/NONE"));
    }

    @Test
    public void connectionWithOwnCredentials() throws Exception {
        CCIConnectionFactory factory = CCIConnectionFactory.getECIConnectionFactory("CICSA", null, null);
        // The connection's own credentials replace the factory's empty ones, and toString appends
        // them as connectionSpec.
        CCIConnection connection = factory.getConnection("ALICE", "secret");
        assertEquals(factory + " connectionSpec: user=ALICE password=s...", connection.toString());
        assertEquals("DCBA", reverse(connection));
        // Without a password the factory's sign-on, here none, is used.
        CCIConnection withoutPassword = factory.getConnection("ALICE", null);
        assertEquals(factory.toString(), withoutPassword.toString());
        assertEquals("-27", assertThrows(ResourceException.class, () -> reverse(withoutPassword)).getErrorCode());
    }

    @Test
    public void executeTakesLengthsFromRecords() throws Exception {
        CCIConnection connection = signedOn().getConnection();
        COBOLRecord input = new COBOLRecord(COBOLRecord.ASCII, "WORLD");
        COBOLRecord output = new COBOLRecord(COBOLRecord.ASCII, 8);
        // The commarea is the 5 bytes of "WORLD", so the reply is "DLROW". Reply length 8 pads it
        // with 3 zero bytes, which read back as spaces. 1000 is the timeout in milliseconds.
        assertTrue(connection.execute("REVERSE", "T1", 1000, input, output));
        assertEquals("DLROW   ", output.toString(0, 8));
        // A 3-byte output record keeps only the first 3 reply bytes, "DLR".
        output = new COBOLRecord(COBOLRecord.ASCII, 3);
        connection.execute("REVERSE", "T1", input, output);
        assertEquals("DLR", output.toString());
        connection.close();
    }

    @Test
    public void cobolRecordIsTheCommarea() throws Exception {
        CCIConnection connection = signedOn().getConnection();
        COBOLRecord record = new COBOLRecord(COBOLRecord.EBCDIC, 4);
        record.toBytes("AB", 0, 2, false);
        // 12 as two display digits makes the bytes "AB12", which REVERSE turns into "21BA".
        // Timeout 0 waits with no limit, because Region.run applies only a timeout above 0.
        record.toBytes(12, 2, 2);
        connection.execute("REVERSE", "T1", 0, record);
        assertEquals("21BA", record.toString());
        // Byte 3 keeps the EBCDIC code of 'A', so the commarea travels as raw bytes with no
        // character conversion.
        assertEquals((byte) 0xC1, record.getBytes()[3]);
        connection.close();
    }

    @Test
    public void failedExecuteCarriesErrorCode() throws Exception {
        CCIConnection connection = signedOn().getConnection();
        COBOLRecord record = new COBOLRecord(COBOLRecord.ASCII, 4);
        // NOPROG is not defined in the region, so the call fails with -7. That code still counts
        // as CICS available, since the region itself answered.
        ResourceException unknownProgram = assertThrows(ResourceException.class, () -> connection.execute("NOPROG", "T1", record));
        assertEquals("-7", unknownProgram.getErrorCode());
        assertTrue(CCIConnection.isCicsAvailable(unknownProgram));
        // 50 ms is shorter than SLOW's 1000 ms sleep.
        ResourceException timedOut = assertThrows(ResourceException.class, () -> connection.execute("SLOW", "T1", 50, record));
        assertEquals("-6", timedOut.getErrorCode());
        // Once the region is stopped, ECIConnection.region() finds no region under the server name
        // and throws -3, which counts as unavailable.
        region.stop();
        ResourceException down = assertThrows(ResourceException.class, () -> connection.execute("REVERSE", "T1", record));
        assertEquals("-3", down.getErrorCode());
        assertFalse(CCIConnection.isCicsAvailable(down));
        assertTrue(down.getMessage(), down.getMessage().startsWith("CCIConnection(execute): " + ADAPTER));
    }

    @Test
    public void cicsUnreachableOnlyForMinus3Minus4Minus6() {
        // Only these three codes mean CICS is unreachable; any other code, including a non-numeric
        // one or null, counts as available.
        for (String code : new String[] { "-3", "-4", "-6" }) {
            assertFalse(code, CCIConnection.isCicsAvailable(new ResourceException("", code)));
        }
        for (String code : new String[] { "-7", "abc", null }) {
            assertTrue(code, CCIConnection.isCicsAvailable(new ResourceException("", code)));
        }
    }

    @Test
    public void unitsOfWorkAndClose() throws Exception {
        CCIConnection connection = signedOn().getConnection();
        COBOLRecord record = new COBOLRecord(COBOLRecord.ASCII, "ABCD");
        // The open, close, open, close sequence records COMMITTED and then BACKED_OUT.
        connection.begin();
        connection.execute("REVERSE", "T1", record);
        connection.commit();
        connection.begin();
        connection.rollback();
        // Closing with a unit of work still open backs it out, which is the third entry. The
        // second close records nothing more, and after close every operation throws
        // IllegalStateException.
        connection.begin();
        connection.close();
        connection.close();
        assertEquals(Arrays.asList(Region.COMMITTED, Region.BACKED_OUT, Region.BACKED_OUT), region.unitsOfWork());
        assertThrows(IllegalStateException.class, () -> connection.execute("REVERSE", "T1", record));
        assertThrows(IllegalStateException.class, () -> connection.begin());
        assertThrows(IllegalStateException.class, () -> connection.commit());
        assertThrows(IllegalStateException.class, () -> connection.rollback());
    }
}
