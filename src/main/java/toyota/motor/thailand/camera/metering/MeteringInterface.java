/*
 * An empty final class with no fields or methods.
 */
package toyota.motor.thailand.camera.metering;

public final class MeteringInterface {
}
