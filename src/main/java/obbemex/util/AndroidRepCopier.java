package obbemex.util;

/**
 * Takes the report on Android, where the page cannot download it; handed to DSSServerNanolet.main_.
 */
public interface AndroidRepCopier {
    void copy(String reportHtml);
}
