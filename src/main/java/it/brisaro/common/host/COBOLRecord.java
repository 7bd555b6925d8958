/*
 * Holds a byte buffer laid out like a COBOL record and converts Java values to and from COBOL
 * field formats at caller-given offsets: text, zoned decimal with the sign folded into the first
 * or last digit or kept in a separate byte, and packed decimal. setEncode picks ASCII or EBCDIC
 * handling and derives the sign masks and the encoded sign, zero and blank bytes that every
 * conversion reads, so each constructor calls it before touching data. The toBytes methods pass
 * values through convertToBytes, which normalizes numbers to a sign character plus zero-padded
 * digits, hands them to a javaTo... encoder and copies the result into the buffer. The to...
 * readers copy a slice out and decode it through the matching ...ToJava method into the same
 * sign-plus-digits form before parsing. Whole-record text, equality and hashing go through the
 * code page.
 */
package it.brisaro.common.host;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

import javax.resource.cci.Record;

/**
 * The buffer is the only record data; every field method addresses it by an offset and length
 * supplied by the caller, so the field layout lives entirely in calling code.
 */
public class COBOLRecord implements CCIRecord {

    public static final int VERSION_NUMBER = 1;

    public static final int RELEASE_NUMBER = 0;


    /**
     * Field format codes passed as cobolType. The numeric conversions reject
     * COBOL_DISPLAY_ALPHANUMERIC and COBOL_UNKNOWN with RecordConversionException, and they handle
     * COBOL_DISPLAY_NUMERIC exactly like COBOL_SIGN_TRAILING.
     */
    public static final int COBOL_DISPLAY_ALPHANUMERIC = 1;
    public static final int COBOL_DISPLAY_NUMERIC = 2;
    public static final int COBOL_SIGN_LEADING = 4;
    public static final int COBOL_SIGN_TRAILING = 6;
    public static final int COBOL_SIGN_LEADING_SEPARATE = 8;
    public static final int COBOL_SIGN_TRAILING_SEPARATE = 10;
    public static final int COBOL_PACKED_DECIMAL = 20;
    public static final int COBOL_UNKNOWN = 255;


    /**
     * Selectors for setEncode; any other value throws UnsupportedEncodingException.
     */
    public static final int ASCII = 1;
    public static final int EBCDIC = 2;


    /**
     * Code page names passed to String.getBytes and new String; setCodePage can replace the one in
     * use.
     */
    private static final String ASCII_CODEPAGE = "ISO-8859-1";
    private static final String EBCDIC_CODEPAGE = "IBM-037";


    /**
     * Categories returned by cobolToJavaType. The three numeric ones are handled identically, so
     * in practice they only separate numeric formats from the rest.
     */
    private static final int JAVA_STRING = 1;
    private static final int JAVA_INT = 2;
    private static final int JAVA_LONG = 3;
    private static final int JAVA_BIGDECIMAL = 4;

    /**
     * Single-character strings that setEncode encodes through the active code page to get their
     * byte values.
     */
    private static final String POSITIVE_SIGN = "+";
    private static final String NEGATIVE_SIGN = "-";
    private static final String ZERO = "0";
    private static final String BLANK = " ";

    /**
     * Low-nibble sign codes stored in the last byte of a packed field: positive, negative and
     * unsigned.
     */
    private static final int PACKED_POSITIVE_SIGN_ENCODED = 12;
    private static final int PACKED_NEGATIVE_SIGN_ENCODED = 13;
    private static final int PACKED_NO_SIGN_ENCODED = 15;

    /**
     * Divisor used only to round to scale 0 in convertToBytes.
     */
    private static final BigDecimal BIGDECIMAL_ONE = new BigDecimal(1);

    /**
     * High-nibble values ORed with the sign digit in zoned fields whose sign shares a digit byte.
     * Decoding compares that byte's high nibble only against NEGATIVE_SIGN_MASK, so any other zone
     * reads as positive.
     */
    private byte POSITIVE_SIGN_MASK;
    private byte NEGATIVE_SIGN_MASK;

    /**
     * Bytes of '+' and '-' in the active code page, used for separate sign bytes.
     */
    private byte POSITIVE_SIGN_ENCODED;
    private byte NEGATIVE_SIGN_ENCODED;

    /**
     * Byte of '0' in the active code page. ORed with a digit value it yields that digit's byte,
     * because '0' has a clear low nibble in both built-in code pages. BLANK_ENCODED replaces 0x00
     * bytes in toString(int,int).
     */
    private byte ZERO_ENCODED;
    private byte BLANK_ENCODED;


    /**
     * A positive length allocates a zero-filled buffer. Zero leaves the buffer null, which
     * length() reports as 0 and which write and read skip.
     */
    public COBOLRecord(int encode, int length) throws UnsupportedEncodingException {
        if (length < 0) { throw new IllegalArgumentException("Lunghezza non valida"); }
        setEncode(encode);
        if (length > 0) {
            setBytes(new byte[length]);
        } else {
            setBytes(null);
        }
    }

    /**
     * The array is kept by reference, so a change made through either the caller or this record is
     * seen by both.
     */
    public COBOLRecord(int encode, byte[] buffer) throws UnsupportedEncodingException {
        setEncode(encode);
        setBytes(buffer);
    }

    /**
     * setString encodes with the code page chosen by setEncode, so setEncode must run first.
     */
    public COBOLRecord(int encode, String string) throws UnsupportedEncodingException {
        setEncode(encode);
        setString(string);
    }

    /**
     * An invalid selector throws before any field changes. Otherwise every encoding-dependent byte
     * is rebuilt from the built-in code page.
     */
    public void setEncode(int encode) throws UnsupportedEncodingException {
        switch (encode) {
            case ASCII:
                codePage = ASCII_CODEPAGE;
                POSITIVE_SIGN_MASK = 48;
                NEGATIVE_SIGN_MASK = 112;
                break;
            case EBCDIC:
                codePage = EBCDIC_CODEPAGE;
                POSITIVE_SIGN_MASK = -64;
                NEGATIVE_SIGN_MASK = -48;
                break;
            default:
                throw new UnsupportedEncodingException("Codifica non valida");
        }
        // Taking [0] is enough because both built-in code pages are single-byte.
        POSITIVE_SIGN_ENCODED = POSITIVE_SIGN.getBytes(codePage)[0];
        NEGATIVE_SIGN_ENCODED = NEGATIVE_SIGN.getBytes(codePage)[0];
        ZERO_ENCODED = ZERO.getBytes(codePage)[0];
        BLANK_ENCODED = BLANK.getBytes(codePage)[0];
        this.encode = encode;
    }

    public int getEncode() {
        return encode;
    }

    /**
     * Installs a custom code page for text and whole-record conversion, while the sign, zero and
     * blank bytes stay those derived from the built-in code page of encode. The name is not
     * checked here; an unknown one fails later in getBytes or new String.
     */
    public void setCodePage(int encode, String codePage) throws UnsupportedEncodingException {
        setEncode(encode);
        this.codePage = codePage;
    }

    public String getCodePage() {
        return codePage;
    }

    public void setBytes(byte[] buffer) {
        this.buffer = buffer;
    }

    public byte[] getBytes() {
        return buffer;
    }

    public int length() {
        if (buffer == null) { return 0; }
        return buffer.length;
    }

    /**
     * Writes the bytes as the commarea of a CICS call.
     */
    public void write(OutputStream ostream) throws IOException {
        if (buffer != null) { ostream.write(buffer); }
    }

    /**
     * Fills the buffer from the reply of a CICS call, which comes at the record's length.
     */
    public void read(InputStream istream) throws IOException {
        // readFully blocks until the whole buffer is filled and throws EOFException if the stream
        // ends first; a null buffer reads nothing.
        if (buffer != null) { new DataInputStream(istream).readFully(buffer); }
    }

    /**
     * null is stored as an empty array rather than null, so length() is 0 while the buffer
     * reference is non-null.
     */
    public void setString(String string) throws UnsupportedEncodingException {
        if (string == null) {
            setBytes("".getBytes(codePage));
        } else {
            setBytes(string.getBytes(codePage));
        }
    }

    public String getString() throws UnsupportedEncodingException {
        if (buffer == null) { return ""; }
        return new String(buffer, codePage);
    }

    /**
     * An unsupported code page yields an empty string instead of an exception.
     */
    public String toString() {
        try {
            return getString();
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    public String getRecordName() {
        return recordName;
    }

    public void setRecordShortDescription(String recordShortDescription) {
        this.recordShortDescription = recordShortDescription;
    }

    public String getRecordShortDescription() {
        return recordShortDescription;
    }

    /**
     * Copies the buffer so the clone's bytes are independent; the encoding-dependent byte fields
     * are primitives already copied by super.clone.
     */
    public Object clone() throws CloneNotSupportedException {
        COBOLRecord object = (COBOLRecord) super.clone();
        object.codePage = (codePage != null ? new String(codePage) : null);
        object.buffer = (buffer != null ? buffer.clone() : null);
        object.recordName = (recordName != null ? new String(recordName) : null);
        object.recordShortDescription = (recordShortDescription != null ? new String(recordShortDescription) : null);
        return object;
    }

    /**
     * Hash and equality both use the decoded text. Two records with different bytes or encodings
     * are therefore equal whenever their text matches.
     */
    public int hashCode() {
        return toString().hashCode();
    }

    public boolean equals(Object object) {
        if (object == this) { return true; }
        if (!(object instanceof COBOLRecord)) { return false; }
        try {
            return getString().equals(((COBOLRecord) object).getString());
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }

    /**
     * Pads with spaces or truncates to length characters; justified means right-justified. "ABC"
     * to 5 gives "  ABC" justified, "ABC  " otherwise. "ABCDEF" to 4 keeps "CDEF" justified,
     * "ABCD" otherwise. Length counts characters, which equal bytes only in single-byte code
     * pages. null is treated as empty.
     */
    protected byte[] convertToBytes(String string, int length, boolean justified)
            throws RecordConversionException {
        if (string == null) {
            string = "";
        }
        try {
            int count = length - string.length();
            if (count > 0) {
                StringBuffer sb = new StringBuffer(length);
                if (justified) {
                    for (int i = 0; i < count; i++) {
                        sb.append(' ');
                    }
                    sb.append(string);
                } else {
                    sb.append(string);
                    for (int i = 0; i < count; i++) {
                        sb.append(' ');
                    }
                }
                return sb.toString().getBytes(codePage);
            }
            if (count < 0) {
                if (justified) {
                    return string.substring(-count, string.length()).getBytes(codePage);
                }
                return string.substring(0, length).getBytes(codePage);
            }
            return string.getBytes(codePage);

        } catch (UnsupportedEncodingException e) {
            throw new RecordConversionException("Tipo di codifica non supportata");
        }
    }

    /**
     * Builds "+", zero padding and the digits (length+1 characters), then encodes with sign=false,
     * giving an unsigned zoned field. Example: 42 with length 5 gives "+00042" and the five digit
     * bytes 0,0,0,4,2. A number with more digits than length throws.
     */
    protected byte[] convertToBytes(long number, int length) throws RecordConversionException {
        if (number < 0) { throw new RecordConversionException(
                "Impossibile convertire un numero negativo in un tipo COBOL senza segno"); }
        byte[] buffer = new byte[length];
        String value = String.valueOf(number);
        int count = length - value.length();
        if (count >= 0) {
            StringBuffer sb = new StringBuffer(length + 1);
            sb.append('+');
            for (int i = 0; i < count; i++) {
                sb.append('0');
            }
            sb.append(value);
            value = sb.toString();
            javaToCobolSignLeading(value.toCharArray(), buffer, false);
            return buffer;
        }
        throw new RecordConversionException("Numero troppo grande");
    }

    protected byte[] convertToBytes(int number, int length) throws RecordConversionException {
        return convertToBytes((long) number, length);
    }

    /**
     * Scales the value to an integer of unscaled digits and checks that it fits size digits and
     * the sign rule. It then pads to a sign plus size digits and encodes with the format's
     * encoder. length must equal cobolLength for the format, otherwise it throws rather than write
     * a wrong-sized field.
     */
    protected byte[] convertToBytes(BigDecimal number, int length, int cobolType, int size,
            int scale, boolean sign) throws RecordConversionException {
        byte[] buffer = null;
        switch (cobolToJavaType(cobolType, size, scale)) {
            case JAVA_INT:
            case JAVA_LONG:
            case JAVA_BIGDECIMAL:
                String value = "";


                // Example with scale 2: 12.345 becomes 1234.5, and the next step rounds it half-up
                // to 1235.
                if (scale > 0)
                    number = number.movePointRight(scale);

                number = number.divide(BIGDECIMAL_ONE, 0, BigDecimal.ROUND_HALF_UP);
                value = number.toString();
                // Negative values carry '-', so their limit is size+1 characters. Positive values
                // get a '+' prefix, so every value reaching the encoders starts with a sign
                // character.
                if (value.charAt(0) == '+' || value.charAt(0) == '-') {
                    if (value.length() > (size + 1)) { throw new RecordConversionException(
                            "Numero troppo grande"); }
                    if (value.charAt(0) == '-' && !sign) { throw new RecordConversionException(
                            "Impossibile convertire un numero negativo in un tipo COBOL senza segno"); }
                } else {
                    if (value.length() > size) { throw new RecordConversionException(
                            "Numero troppo grande"); }
                    StringBuffer sb = new StringBuffer(size + 1);
                    sb.append('+');
                    sb.append(value);
                    value = sb.toString();
                }

                // Zeros go after the sign: with size 7, "+1235" becomes "+0001235". src then
                // always has size+1 characters and lines up with the encoders' right-to-left
                // indexing.
                int count = size + 1 - value.length();
                if (count > 0) {
                    StringBuffer sb = new StringBuffer(size + 1);
                    sb.append(value.charAt(0));
                    for (int i = 0; i < count; i++) {
                        sb.append('0');
                    }
                    sb.append(value.substring(1));
                    value = sb.toString();
                }


                // Example: packed with size 7 needs 4 bytes, so length must be 4.
                int cobolLength = cobolLength(cobolType, size, sign);
                if (cobolLength != length) { throw new RecordConversionException(
                        "Errore interno nella conversione del record"); }
                buffer = new byte[cobolLength];
                switch (cobolType) {
                    case COBOL_SIGN_LEADING:
                        javaToCobolSignLeading(value.toCharArray(), buffer, sign);
                        break;
                    case COBOL_SIGN_LEADING_SEPARATE:
                        javaToCobolSignLeadingSeparate(value.toCharArray(), buffer, sign);
                        break;
                    case COBOL_SIGN_TRAILING:
                    case COBOL_DISPLAY_NUMERIC:
                        javaToCobolSignTrailing(value.toCharArray(), buffer, sign);
                        break;
                    case COBOL_SIGN_TRAILING_SEPARATE:
                        javaToCobolSignTrailingSeparate(value.toCharArray(), buffer, sign);
                        break;
                    case COBOL_PACKED_DECIMAL:
                        javaToPackedDecimal(value.toCharArray(), buffer, sign);
                        break;
                    default:
                        throw new RecordConversionException("Tipo COBOL non supportato");
                }
                return buffer;
            default:
                throw new RecordConversionException(
                        "Conversione da tipo Java a tipo COBOL non supportata");
        }
    }

    /**
     * String.valueOf keeps the decimal form (0.1 stays 0.1) instead of the binary expansion new
     * BigDecimal(double) would give.
     */
    protected byte[] convertToBytes(double number, int length, int cobolType, int size, int scale,
            boolean sign) throws RecordConversionException {
        return convertToBytes(new BigDecimal(String.valueOf(number)), length, cobolType, size,
                scale, sign);
    }

    protected byte[] convertToBytes(long number, int length, int cobolType, int size, int scale,
            boolean sign) throws RecordConversionException {
        return convertToBytes(new BigDecimal(String.valueOf(number)), length, cobolType, size,
                scale, sign);
    }

    protected byte[] convertToBytes(int number, int length, int cobolType, int size, int scale,
            boolean sign) throws RecordConversionException {
        return convertToBytes(new BigDecimal(String.valueOf(number)), length, cobolType, size,
                scale, sign);
    }

    /**
     * offset+length must lie within the buffer, and the converted array must hold at least length
     * bytes, or arraycopy throws IndexOutOfBoundsException.
     */
    public void toBytes(String string, int offset, int length, boolean justified)
            throws RecordConversionException {
        System.arraycopy(convertToBytes(string, length, justified), 0, getBytes(), offset, length);
    }

    /**
     * Writes an unsigned zoned field; negative numbers are rejected.
     */
    public void toBytes(long number, int offset, int length) throws RecordConversionException {
        System.arraycopy(convertToBytes(number, length), 0, getBytes(), offset, length);
    }

    public void toBytes(int number, int offset, int length) throws RecordConversionException {
        toBytes((long) number, offset, length);
    }

    public void toBytes(BigDecimal number, int offset, int length, int cobolType, int size,
            int scale, boolean sign) throws RecordConversionException {
        System.arraycopy(convertToBytes(number, length, cobolType, size, scale, sign), 0,
                getBytes(), offset, length);
    }

    public void toBytes(double number, int offset, int length, int cobolType, int size, int scale,
            boolean sign) throws RecordConversionException {
        toBytes(new BigDecimal(String.valueOf(number)), offset, length, cobolType, size, scale,
                sign);
    }

    /**
     * Whole numbers go through the decimal path with scale 0.
     */
    public void toBytes(long number, int offset, int length, int cobolType, int size, boolean sign)
            throws RecordConversionException {
        toBytes(new BigDecimal(String.valueOf(number)), offset, length, cobolType, size, 0, sign);
    }

    public void toBytes(int number, int offset, int length, int cobolType, int size, boolean sign)
            throws RecordConversionException {
        toBytes(new BigDecimal(String.valueOf(number)), offset, length, cobolType, size, 0, sign);
    }

    /**
     * Decodes into '+' or '-' followed by size digits, parses that and moves the point left by
     * scale. Example: packed bytes 12 34 5C with size 5 and scale 2 decode to "+12345" and give
     * 123.45. A nibble above 9 becomes a hex letter, and the parse then throws
     * NumberFormatException, which passes through unchanged here.
     */
    protected BigDecimal convertToBigDecimal(byte[] buffer, int cobolType, int size, int scale,
            boolean sign) throws RecordConversionException {
        char[] chars;
        BigDecimal number = null;
        switch (cobolToJavaType(cobolType, size, scale)) {
            case JAVA_INT:
            case JAVA_LONG:
            case JAVA_BIGDECIMAL:
                chars = new char[size + 1];
                switch (cobolType) {
                    case COBOL_SIGN_LEADING:
                        signLeadingToJava(buffer, chars);
                        break;
                    case COBOL_SIGN_LEADING_SEPARATE:
                        signLeadingSeparateToJava(buffer, chars, sign);
                        break;
                    case COBOL_SIGN_TRAILING:
                    case COBOL_DISPLAY_NUMERIC:
                        signTrailingToJava(buffer, chars);
                        break;
                    case COBOL_SIGN_TRAILING_SEPARATE:
                        signTrailingSeparateToJava(buffer, chars, sign);
                        break;
                    case COBOL_PACKED_DECIMAL:
                        packedDecimalToJava(buffer, chars);
                        break;
                    default:
                        throw new RecordConversionException("Tipo COBOL non supportato");
                }
                // The '+' is dropped before parsing; a '-' is kept so the parsed value is
                // negative.
                if (chars[0] == '+') {
                    number = new BigDecimal(new String(chars, 1, chars.length - 1));
                } else {
                    number = new BigDecimal(new String(chars));
                }
                if (scale > 0) {
                    number = number.movePointLeft(scale);
                }
                return number;
            default:
                throw new RecordConversionException(
                        "Conversione da tipo COBOL a tipo Java non supportata");
        }
    }

    protected double convertToDouble(byte[] buffer, int cobolType, int size, int scale,
            boolean sign) throws RecordConversionException {
        return convertToBigDecimal(buffer, cobolType, size, scale, sign).doubleValue();
    }

    protected long convertToLong(byte[] buffer, int cobolType, int size, int scale, boolean sign)
            throws RecordConversionException {
        return convertToBigDecimal(buffer, cobolType, size, scale, sign).longValue();
    }

    protected int convertToInt(byte[] buffer, int cobolType, int size, int scale, boolean sign)
            throws RecordConversionException {
        return convertToBigDecimal(buffer, cobolType, size, scale, sign).intValue();
    }

    /**
     * Copies length bytes from offset, turning 0x00 bytes into the encoded blank so zero-filled
     * areas of a fresh buffer read as spaces.
     */
    public String toString(int offset, int length) throws RecordConversionException {
        try {
            byte[] buffer = this.getBytes();
            byte[] string = new byte[length];
            for (int i = 0, j = offset; i < length; i++, j++) {
                if (buffer[j] == 0) {
                    string[i] = BLANK_ENCODED;
                } else {
                    string[i] = buffer[j];
                }
            }
            return new String(string, codePage);
        } catch (UnsupportedEncodingException e) {
            throw new RecordConversionException("Tipo di codifica non supportata");
        }
    }

    /**
     * Reads a zoned field with the sign in the first byte's high nibble, the layout
     * convertToBytes(long,int) writes; a negative zone there gives a negative result. A non-digit
     * nibble causes NumberFormatException, reported as RecordConversionException.
     */
    public long toLong(int offset, int length) throws RecordConversionException {
        try {
            byte[] buffer = new byte[length];
            System.arraycopy(getBytes(), offset, buffer, 0, length);
            char[] chars = new char[length + 1];
            signLeadingToJava(buffer, chars);
            if (chars[0] == '+') {
                return Long.parseLong(new String(chars, 1, chars.length - 1));
            } else {
                return Long.parseLong(new String(chars));
            }
        } catch (NumberFormatException e) {
            throw new RecordConversionException("Numero non valido");
        }
    }

    /**
     * The cast keeps only the low 32 bits of values outside the int range.
     */
    public int toInt(int offset, int length) throws RecordConversionException {
        return (int) toLong(offset, length);
    }

    /**
     * length should match cobolLength(cobolType, size, sign) so the decoders find the sign and
     * digits at the positions they expect.
     */
    public BigDecimal toBigDecimal(int offset, int length, int cobolType, int size, int scale,
            boolean sign) throws RecordConversionException {
        byte[] buffer = new byte[length];

        System.arraycopy(getBytes(), offset, buffer, 0, length);

        return convertToBigDecimal(buffer, cobolType, size, scale, sign);
    }

    public double toDouble(int offset, int length, int cobolType, int size, int scale,
            boolean sign) throws RecordConversionException {
        return toBigDecimal(offset, length, cobolType, size, scale, sign).doubleValue();
    }

    /**
     * Up to 18 digits fit in a long; longValue keeps only the low-order bits of anything larger.
     */
    public long toLong(int offset, int length, int cobolType, int size, boolean sign)
            throws RecordConversionException {
        return toBigDecimal(offset, length, cobolType, size, 0, sign).longValue();
    }

    public int toInt(int offset, int length, int cobolType, int size, boolean sign)
            throws RecordConversionException {
        return toBigDecimal(offset, length, cobolType, size, 0, sign).intValue();
    }

    /**
     * Builds a fill value of length characters without touching the buffer. Repeated, "AB" to 5
     * gives "ABABA". Otherwise the literal appears once, space-padded ("AB   ") or cut to length.
     * A length below 1 or an empty literal gives "", and a null literal throws
     * NullPointerException.
     */
    public String initialize(int length, String literal, boolean repeated) {
        int literalLen = literal.length();
        if (length < 1 || literalLen == 0) { return ""; }
        StringBuffer buffer = new StringBuffer(length);
        if (repeated) {
            while (length >= literalLen) {
                buffer.append(literal);
                length -= literalLen;
            }
            if (length > 0) {
                buffer.append(literal.substring(0, length));
            }
        } else if (length >= literalLen) {
            buffer.append(literal);
            for (int l = literalLen; l < length; l++) {
                buffer.append(' ');
            }
        } else {
            buffer.append(literal.substring(0, length));
        }
        return buffer.toString();
    }

    /**
     * Example: size 12 with scale 0 gives JAVA_LONG, and any positive scale gives JAVA_BIGDECIMAL.
     * Non-numeric codes return -1.
     */
    private int cobolToJavaType(int cobolType, int size, int scale) {
        switch (cobolType) {
            case COBOL_DISPLAY_ALPHANUMERIC:
                return JAVA_STRING;
            case COBOL_DISPLAY_NUMERIC:
            case COBOL_SIGN_LEADING:
            case COBOL_SIGN_TRAILING:
            case COBOL_SIGN_LEADING_SEPARATE:
            case COBOL_SIGN_TRAILING_SEPARATE:
            case COBOL_PACKED_DECIMAL:
                if (size > 18 || scale > 0) {
                    return JAVA_BIGDECIMAL;
                } else {
                    if (size > 9) {
                        return JAVA_LONG;
                    } else {
                        return JAVA_INT;
                    }
                }
        }
        return -1;
    }

    /**
     * Zoned types take one byte per digit, and the separate-sign types one more byte when signed.
     * Packed takes two digits per byte plus the sign nibble, so sizes 6 and 7 both take 4 bytes.
     * Unknown types give -1.
     */
    private int cobolLength(int cobolType, int size, boolean sign) {
        switch (cobolType) {
            case COBOL_DISPLAY_ALPHANUMERIC:
            case COBOL_DISPLAY_NUMERIC:
            case COBOL_SIGN_LEADING:
            case COBOL_SIGN_TRAILING:
                return size;
            case COBOL_SIGN_LEADING_SEPARATE:
                return sign ? size + 1 : size;
            case COBOL_SIGN_TRAILING_SEPARATE:
                return sign ? size + 1 : size;
            case COBOL_PACKED_DECIMAL:
                return size / 2 + 1;
        }
        return -1;
    }

    /**
     * src is a sign character plus digits, one longer than dst, so si stays di+1 and the digits
     * align right. The first byte holds the first digit combined with the sign zone, or with the
     * zero byte's zone when unsigned.
     */
    private void javaToCobolSignLeading(char[] src, byte[] dst, boolean sign) {
        int si = src.length - 1;
        int di = dst.length - 1;
        if (sign) {
            if (src[0] == '-') {
                dst[0] = (byte) (NEGATIVE_SIGN_MASK | Character.digit(src[1], 16));
            } else {
                dst[0] = (byte) (POSITIVE_SIGN_MASK | Character.digit(src[1], 16));
            }
        } else {
            dst[0] = (byte) (ZERO_ENCODED | Character.digit(src[1], 16));
        }
        while (di > 0) {
            dst[di] = (byte) (ZERO_ENCODED | Character.digit(src[si], 16));
            si--;
            di--;
        }
    }

    /**
     * When signed, dst has a sign byte and the same length as src, so digits copy index for index.
     * Unsigned, dst is one shorter and the loop runs down to index 0.
     */
    private void javaToCobolSignLeadingSeparate(char[] src, byte[] dst, boolean sign) {
        int si = src.length - 1;
        int di = dst.length - 1;
        // Without sign the field has no sign byte, and the digits fill it.
        if (sign) {
            if (src[0] == '-') {
                dst[0] = NEGATIVE_SIGN_ENCODED;
            } else {
                dst[0] = POSITIVE_SIGN_ENCODED;
            }
        }
        while (di >= (sign ? 1 : 0)) {
            dst[di] = (byte) (ZERO_ENCODED | Character.digit(src[si], 16));
            si--;
            di--;
        }
    }

    /**
     * Like the leading form, except the sign zone is combined with the last digit in the last
     * byte; the loop then fills the remaining bytes from the right.
     */
    private void javaToCobolSignTrailing(char[] src, byte[] dst, boolean sign) {
        int si = src.length - 1;
        int di = dst.length - 1;
        if (sign) {
            if (src[0] == '-') {
                dst[di] = (byte) (NEGATIVE_SIGN_MASK | Character.digit(src[si], 16));
            } else {
                dst[di] = (byte) (POSITIVE_SIGN_MASK | Character.digit(src[si], 16));
            }
        } else {
            dst[di] = (byte) (ZERO_ENCODED | Character.digit(src[si], 16));
        }
        si--;
        di--;
        while (di >= 0) {
            dst[di] = (byte) (ZERO_ENCODED | Character.digit(src[si], 16));
            si--;
            di--;
        }
    }

    /**
     * When signed, the last byte is the sign character, and the digits fill the bytes before it.
     */
    private void javaToCobolSignTrailingSeparate(char[] src, byte[] dst, boolean sign) {
        int si = src.length - 1;
        int di = dst.length - 1;
        // Without sign the field has no sign byte, and the digits fill it.
        if (sign) {
            if (src[0] == '-') {
                dst[di] = NEGATIVE_SIGN_ENCODED;
            } else {
                dst[di] = POSITIVE_SIGN_ENCODED;
            }
            di--;
        }
        while (di >= 0) {
            dst[di] = (byte) (ZERO_ENCODED | Character.digit(src[si], 16));
            si--;
            di--;
        }
    }

    /**
     * Puts the last digit in the high nibble of the last byte and the sign code in its low nibble,
     * then packs two digits per byte leftwards. The si>0 check stops before the sign character, so
     * an even size leaves the first high nibble 0. Signed examples: "+12345" in 3 bytes gives 12
     * 34 5C in hex, "+1234" gives 01 23 4C.
     */
    private void javaToPackedDecimal(char[] src, byte[] dst, boolean sign) {
        int si = src.length - 1;
        int di = dst.length - 1;
        dst[di] = (byte) (Character.digit(src[si], 16) << 4);
        if (sign) {
            if (src[0] == '-') {
                dst[di] |= PACKED_NEGATIVE_SIGN_ENCODED;
            } else {
                dst[di] |= PACKED_POSITIVE_SIGN_ENCODED;
            }
        } else {
            dst[di] |= PACKED_NO_SIGN_ENCODED;
        }
        si--;
        di--;
        while (di >= 0) {
            dst[di] = (byte) Character.digit(src[si], 16);
            if (--si > 0) {
                dst[di] |= Character.digit(src[si], 16) << 4;
                si--;
            }
            di--;
        }
    }

    /**
     * Only the encoded '-' byte counts as negative; any other first byte, including '+' or a
     * digit, gives '+'. Digits come from each byte's low nibble, right-aligned in dst.
     */
    private void signLeadingSeparateToJava(byte[] src, char[] dst, boolean sign) {
        int si = src.length - 1;
        int di = dst.length - 1;
        if (sign && src[0] == NEGATIVE_SIGN_ENCODED) {
            dst[0] = '-';
        } else {
            dst[0] = '+';
        }
        while (si >= (sign ? 1 : 0)) {
            dst[di] = Character.forDigit(0xF & src[si], 16);
            si--;
            di--;
        }
    }

    /**
     * The first byte supplies both the sign, from its high nibble, and the first digit, from its
     * low nibble; every other byte contributes its low nibble as a digit.
     */
    private void signLeadingToJava(byte[] src, char[] dst) {
        int si = src.length - 1;
        int di = dst.length - 1;
        if ((byte) (0xF0 & src[0]) == NEGATIVE_SIGN_MASK) {
            dst[0] = '-';
        } else {
            dst[0] = '+';
        }
        while (si >= 0) {
            dst[di] = Character.forDigit(0xF & src[si], 16);
            si--;
            di--;
        }
    }

    /**
     * When signed, the last byte is the sign and is skipped before the digits are copied; only the
     * encoded '-' gives a negative result.
     */
    private void signTrailingSeparateToJava(byte[] src, char[] dst, boolean sign) {
        int si = src.length - 1;
        int di = dst.length - 1;
        if (sign && src[si] == NEGATIVE_SIGN_ENCODED) {
            dst[0] = '-';
        } else {
            dst[0] = '+';
        }
        if (sign) {
            si--;
        }
        while (si >= 0) {
            dst[di] = Character.forDigit(0xF & src[si], 16);
            si--;
            di--;
        }
    }

    /**
     * Mirror of signLeadingToJava, with the sign taken from the last byte's high nibble.
     */
    private void signTrailingToJava(byte[] src, char[] dst) {
        int si = src.length - 1;
        int di = dst.length - 1;
        if ((byte) (0xF0 & src[si]) == NEGATIVE_SIGN_MASK) {
            dst[0] = '-';
        } else {
            dst[0] = '+';
        }
        while (si >= 0) {
            dst[di] = Character.forDigit(0xF & src[si], 16);
            si--;
            di--;
        }
    }

    /**
     * Walks the bytes from the right: the last byte gives one digit from its high nibble, and each
     * earlier byte gives two. The sign comes from the last byte's low nibble, and only the
     * negative code gives '-'. Writing the sign into dst[0] overwrites the pad digit an even size
     * leaves there, and any positions still unfilled become '0'.
     */
    private void packedDecimalToJava(byte[] src, char[] dst) {
        int si = src.length - 1;
        int di = dst.length - 1;
        dst[di] = Character.forDigit(0xF & (src[si] >> 4), 16);
        si--;
        di--;
        while (si >= 0) {
            dst[di] = Character.forDigit(0xF & src[si], 16);
            di--;
            dst[di] = Character.forDigit(0xF & (src[si] >> 4), 16);
            di--;
            si--;
        }
        if ((src[src.length - 1] & 0xF) == PACKED_NEGATIVE_SIGN_ENCODED) {
            dst[0] = '-';
        } else {
            dst[0] = '+';
        }
        while (di > 0) {
            dst[di] = '0';
            di--;
        }
    }

    /**
     * Selector last accepted by setEncode.
     */
    private int encode;

    /**
     * Code page used for all text conversion; set by setEncode or replaced by setCodePage.
     */
    private String codePage;

    /**
     * Record bytes; null reads as empty text and zero length.
     */
    private byte[] buffer;

    private String recordName;

    private String recordShortDescription;

}
