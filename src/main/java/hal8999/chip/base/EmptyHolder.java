/*
 * Final class that declares no fields or methods.
 */
package hal8999.chip.base;

public final class EmptyHolder {
}
