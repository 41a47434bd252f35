/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package matrix.util;

public class MatrixException extends Exception {
    public MatrixException(String message) {
        super(message);
    }

    public MatrixException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
