/*
 * An empty, non-final class with no members, open for subclassing.
 */
package toyota.motor.thailand.data;

public class BaseResponse {
}
