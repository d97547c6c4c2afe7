package toyota.motor.thailand;

public final class Manifest {
    /**
     * Permission names declared by this package, kept as compile-time string constants.
     */
    public static final class permission {
        /**
         * Internal permission to allow the app to register for GCM messages
         */
        public static final String C2D_MESSAGE="toyota.motor.thailand.permission.C2D_MESSAGE";
    }
}
