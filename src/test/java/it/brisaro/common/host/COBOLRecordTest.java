package it.brisaro.common.host;

import static it.brisaro.common.host.COBOLRecord.ASCII;
import static it.brisaro.common.host.COBOLRecord.COBOL_DISPLAY_ALPHANUMERIC;
import static it.brisaro.common.host.COBOLRecord.COBOL_DISPLAY_NUMERIC;
import static it.brisaro.common.host.COBOLRecord.COBOL_PACKED_DECIMAL;
import static it.brisaro.common.host.COBOLRecord.COBOL_SIGN_LEADING;
import static it.brisaro.common.host.COBOLRecord.COBOL_SIGN_LEADING_SEPARATE;
import static it.brisaro.common.host.COBOLRecord.COBOL_SIGN_TRAILING;
import static it.brisaro.common.host.COBOLRecord.COBOL_SIGN_TRAILING_SEPARATE;
import static it.brisaro.common.host.COBOLRecord.COBOL_UNKNOWN;
import static it.brisaro.common.host.COBOLRecord.EBCDIC;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class COBOLRecordTest {

    /**
     * Narrows each int to a byte, so expected tables can be written as 0xF1 and the like without
     * casts.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    // Writes the value after a first byte, checks the field's bytes, then reads it back.
    private static void assertLayout(int encode, int cobolType, int size, boolean sign, String value, int... expected)
            throws Exception {
        // One extra leading byte lies outside the field, so writing at offset 1 proves the offset
        // is honoured. Scale is always 0 here.
        COBOLRecord record = new COBOLRecord(encode, expected.length + 1);
        record.toBytes(new BigDecimal(value), 1, expected.length, cobolType, size, 0, sign);
        // Skips byte 0, leaving only the field's bytes.
        assertArrayEquals(bytes(expected), Arrays.copyOfRange(record.getBytes(), 1, record.length()));
        assertEquals(new BigDecimal(value), record.toBigDecimal(1, expected.length, cobolType, size, 0, sign));
    }

    private static void assertConversionFails(String message, ThrowingRunnable conversion) {
        // Messages are compared exactly, so any change in COBOLRecord's wording breaks these
        // tests.
        assertEquals(message, assertThrows(RecordConversionException.class, conversion).getMessage());
    }

    @Test
    public void fieldsWrittenAndReadBack() throws Exception {
        // CODE X(5), COUNT 9(4), AMOUNT S9(5)V99 SIGN TRAILING SEPARATE, QTY S9(3) COMP-3,
        // RATE 9(2)V9, FLAG 9.
        COBOLRecord record = new COBOLRecord(EBCDIC, 23);
        // The fields follow one another: 0+5, 5+4, 9+8 (7 digits plus a separate sign byte), 17+2
        // (3 packed digits plus the sign nibble make 4 nibbles), 19+3 and 22+1, for 23 bytes in
        // all.
        record.toBytes("AB12", 0, 5, false);
        // The short toBytes form writes unsigned display digits; conversionErrors shows it rejects
        // negatives.
        record.toBytes(42, 5, 4);
        record.toBytes(new BigDecimal("-123.45"), 9, 8, COBOL_SIGN_TRAILING_SEPARATE, 7, 2, true);
        record.toBytes(-7L, 17, 2, COBOL_PACKED_DECIMAL, 3, true);
        // 2.5 at scale 1 in 3 digits is stored as the digits 025.
        record.toBytes(2.5, 19, 3, COBOL_DISPLAY_NUMERIC, 3, 1, false);
        record.toBytes(5, 22, 1, COBOL_DISPLAY_NUMERIC, 1, false);
        assertEquals("AB12 ", record.toString(0, 5));
        assertEquals(42L, record.toLong(5, 4));
        assertEquals(42, record.toInt(5, 4));
        assertEquals(new BigDecimal("-123.45"), record.toBigDecimal(9, 8, COBOL_SIGN_TRAILING_SEPARATE, 7, 2, true));
        assertEquals(-7L, record.toLong(17, 2, COBOL_PACKED_DECIMAL, 3, true));
        assertEquals(2.5, record.toDouble(19, 3, COBOL_DISPLAY_NUMERIC, 3, 1, false), 0);
        assertEquals(5, record.toInt(22, 1, COBOL_DISPLAY_NUMERIC, 1, false));
    }

    @Test
    public void zonedLayoutsInAsciiAndEbcdic() throws Exception {
        // The sign is carried in the zone nibble of the trailing digit: in ASCII the 3 of 0x33
        // becomes 7 for a negative value.
        assertLayout(ASCII, COBOL_DISPLAY_NUMERIC, 3, true, "-123", 0x31, 0x32, 0x73);
        assertLayout(ASCII, COBOL_SIGN_TRAILING, 3, false, "123", 0x31, 0x32, 0x33);
        assertLayout(ASCII, COBOL_SIGN_LEADING, 3, true, "-123", 0x71, 0x32, 0x33);
        assertLayout(ASCII, COBOL_SIGN_LEADING_SEPARATE, 3, true, "-123", '-', '1', '2', '3');
        assertLayout(ASCII, COBOL_SIGN_TRAILING_SEPARATE, 3, true, "123", '1', '2', '3', '+');
        assertLayout(EBCDIC, COBOL_DISPLAY_NUMERIC, 3, true, "-123", 0xF1, 0xF2, 0xD3);
        assertLayout(EBCDIC, COBOL_SIGN_TRAILING, 3, true, "123", 0xF1, 0xF2, 0xC3);
        assertLayout(EBCDIC, COBOL_SIGN_LEADING, 3, true, "-123", 0xD1, 0xF2, 0xF3);
        assertLayout(EBCDIC, COBOL_SIGN_LEADING, 3, false, "123", 0xF1, 0xF2, 0xF3);
        // A separate sign adds one byte, '-' or '+' in the record's encoding, so 3 digits take 4
        // bytes.
        assertLayout(EBCDIC, COBOL_SIGN_LEADING_SEPARATE, 3, true, "-123", 0x60, 0xF1, 0xF2, 0xF3);
        assertLayout(EBCDIC, COBOL_SIGN_TRAILING_SEPARATE, 3, true, "123", 0xF1, 0xF2, 0xF3, 0x4E);
        // Without sign a separate-sign field has no sign byte.
        assertLayout(ASCII, COBOL_SIGN_LEADING_SEPARATE, 3, false, "123", '1', '2', '3');
        assertLayout(EBCDIC, COBOL_SIGN_TRAILING_SEPARATE, 3, false, "123", 0xF1, 0xF2, 0xF3);
    }

    @Test
    public void packedDecimalWithOddAndEvenDigits() throws Exception {
        // Packed decimal stores two digits per byte with a final sign nibble (D negative, C
        // positive, F unsigned). With 4 digits, 5 nibbles are padded to 6 with a leading zero,
        // giving 00 12 3C. The encoding does not change packed bytes.
        assertLayout(EBCDIC, COBOL_PACKED_DECIMAL, 3, true, "-123", 0x12, 0x3D);
        assertLayout(ASCII, COBOL_PACKED_DECIMAL, 4, true, "123", 0x00, 0x12, 0x3C);
        assertLayout(EBCDIC, COBOL_PACKED_DECIMAL, 4, false, "123", 0x00, 0x12, 0x3F);
    }

    @Test
    public void moreDecimalsThanScaleRoundHalfUp() throws Exception {
        COBOLRecord record = new COBOLRecord(EBCDIC, 3);
        // -12.345 at scale 2 rounds half up in magnitude to -12.35. The 5 digits 01235 plus sign D
        // give 01 23 5D.
        record.toBytes(new BigDecimal("-12.345"), 0, 3, COBOL_PACKED_DECIMAL, 5, 2, true);
        assertArrayEquals(bytes(0x01, 0x23, 0x5D), record.getBytes());
        assertEquals(new BigDecimal("-12.35"), record.toBigDecimal(0, 3, COBOL_PACKED_DECIMAL, 5, 2, true));
    }

    @Test
    public void conversionErrors() throws Exception {
        COBOLRecord record = new COBOLRecord(ASCII, 4);
        assertConversionFails("Numero troppo grande", () -> record.toBytes(1000, 0, 3));
        assertConversionFails("Numero troppo grande", () -> record.toBytes(1000L, 0, 3, COBOL_SIGN_LEADING, 3, true));
        assertConversionFails("Numero troppo grande", () -> record.toBytes(-1000, 0, 3, COBOL_SIGN_LEADING, 3, true));
        String unsigned = "Impossibile convertire un numero negativo in un tipo COBOL senza segno";
        assertConversionFails(unsigned, () -> record.toBytes(-1L, 0, 3));
        assertConversionFails(unsigned, () -> record.toBytes(-1, 0, 3, COBOL_DISPLAY_NUMERIC, 3, false));
        // 3 packed digits fill 2 bytes, so a length of 3 does not fit the size and is refused.
        assertConversionFails("Errore interno nella conversione del record",
            () -> record.toBytes(1, 0, 3, COBOL_PACKED_DECIMAL, 3, true));
        assertConversionFails("Conversione da tipo Java a tipo COBOL non supportata",
            () -> record.toBytes(1, 0, 3, COBOL_DISPLAY_ALPHANUMERIC, 3, true));
        assertConversionFails("Conversione da tipo COBOL a tipo Java non supportata",
            () -> record.toBigDecimal(0, 3, COBOL_UNKNOWN, 3, 0, true));
        record.toBytes("1J", 0, 2, false);
        assertConversionFails("Numero non valido", () -> record.toLong(0, 2));
        // The constructor refuses an encoding value it does not accept.
        assertThrows(UnsupportedEncodingException.class, () -> new COBOLRecord(3, 4));
    }

    @Test
    public void textFieldsPaddedOrCut() throws Exception {
        COBOLRecord record = new COBOLRecord(EBCDIC, 16);
        // false left-aligns with space padding and keeps the first characters; true right-aligns
        // and keeps the last. The four fields give "AB  " + "  AB" + "ABCD" + "CDEF".
        record.toBytes("AB", 0, 4, false);
        record.toBytes("AB", 4, 4, true);
        record.toBytes("ABCDEF", 8, 4, false);
        record.toBytes("ABCDEF", 12, 4, true);
        assertEquals("AB    ABABCDCDEF", record.toString());
        // Zero bytes read back as spaces.
        assertEquals(" AB ", new COBOLRecord(EBCDIC, bytes(0, 0xC1, 0xC2, 0)).toString(0, 4));
    }

    @Test
    public void literalFill() throws Exception {
        COBOLRecord record = new COBOLRecord(ASCII, 0);
        // initialize returns a string and does not use the record's bytes, so a zero-length record
        // is enough. With true the literal repeats to fill 5 characters; with false it is padded
        // with spaces, and a longer literal is cut.
        assertEquals("ABABA", record.initialize(5, "AB", true));
        assertEquals("AB   ", record.initialize(5, "AB", false));
        assertEquals("ABC", record.initialize(3, "ABCDEF", false));
    }

    @Test
    public void cloneEqualsAndHashCodeByText() throws Exception {
        COBOLRecord record = new COBOLRecord(EBCDIC, "ABC");
        // The clone has its own bytes, so changing the copy leaves the original's "ABC" unchanged.
        COBOLRecord copy = (COBOLRecord) record.clone();
        assertEquals(record, copy);
        assertEquals(record.hashCode(), copy.hashCode());
        copy.toBytes("X", 0, 1, false);
        assertEquals("ABC", record.toString());
        assertNotEquals(record, copy);
        // Equality goes by text, so the EBCDIC and ASCII records are equal even though their bytes
        // differ; a plain String is never equal.
        assertEquals(record, new COBOLRecord(ASCII, "ABC"));
        assertNotEquals(record, "ABC");
    }
}
