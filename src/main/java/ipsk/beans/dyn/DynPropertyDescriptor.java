/*
 * Marker type without members, listed by a system to describe its properties.
 */
package ipsk.beans.dyn;

public interface DynPropertyDescriptor {
}
