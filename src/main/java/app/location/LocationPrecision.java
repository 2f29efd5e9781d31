package app.location;

/**
 * Precision applied to the last known location.
 *
 * <ul>
 *     <li>@see {@link LocationPrecision#NORMAL} </li>
 *     <li>@see {@link LocationPrecision#TRUNCATED} </li>
 * </ul>
 *
 */
public enum LocationPrecision {

    /** @hide */
    NORMAL,

    /** @hide */
    TRUNCATED,

    /** @hide */
    DISABLED,
}
