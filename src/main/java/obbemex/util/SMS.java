package obbemex.util;

/**
 * Text-message sender that an Android shell hands to DSSServerNanolet.main_.
 */
public interface SMS {
    void send(String number, String text);
}
