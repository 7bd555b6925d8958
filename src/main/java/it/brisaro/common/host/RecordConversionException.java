/*
 * Checked exception thrown when a value cannot be converted to or from a record field.
 */
package it.brisaro.common.host;

public class RecordConversionException extends Exception {

    public RecordConversionException() {
        super();
    }

    public RecordConversionException(String message) {
        super(message);
    }

}
