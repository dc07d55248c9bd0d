package kd.bos.dataentity.entity;

/**
 * Stand-in of the host platform's multi-language text; it holds the one language in use.
 */
public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
