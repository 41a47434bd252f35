/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package matrix.util;

/** A type or relationship filter of an expansion; the library only ever passes null. */
public class Pattern {
}
