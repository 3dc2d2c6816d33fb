package closedloop;

/**
 * Boxed fields, so null means the value was not given.
 */
public final class DcBlockingConfig {
    public Float cutoffHz;
    public Boolean enabled;
}
