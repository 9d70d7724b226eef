package com.telrotec.union;

/** Auto-generated manifest constants. */
public final class Manifest {
    /**
     * Full permission name, formed from the application package followed by
     * .permission.C2D_MESSAGE.
     */
    public static final class permission {
        /** The required permission for receiving push messages (type: string). */
        public static final String C2D_MESSAGE = "com.telrotec.union.permission.C2D_MESSAGE";
    }
}
