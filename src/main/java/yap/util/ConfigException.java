package yap.util;

/**
 * Error to be raised when not all or contradictory settings have been provided.
 */
public final class ConfigException extends Exception {
    /**
     * Underlying message.
     */
    private final String message;

    /**
     * <p>Constructor for ConfigException.</p>
     *
     * @param message a {@link String} object.
     */
    public ConfigException(String message) {
        super(message);
        // The message is kept again for toString, so message "bad" prints as
        // "yap.util.ConfigException: bad".
        this.message = message;
    }

    /** {@inheritDoc} */
    @Override
    public final String toString() { return getClass().getName() + ": " + message; }
}
