/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package matrix.db;

public class JPOSupport {
    public static void registerThread(Context context) {
    }
}
