/*
 * Stand-in for javax.comm: thrown for a port name that no javax.comm.* property configures.
 */
package javax.comm;

public class NoSuchPortException extends Exception {
    public NoSuchPortException(String name) {
        super(name);
    }
}
