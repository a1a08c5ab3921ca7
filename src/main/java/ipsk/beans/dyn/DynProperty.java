/*
 * Marker type without members, set on and read from a media system.
 */
package ipsk.beans.dyn;

public interface DynProperty {
}
