/*
 * Shared keys and tuning values for the face detection screens. Callers get public intent extra
 * keys and a result code. The classes in this package and their subclasses get package-visible
 * proportions, size limits, drawing colours and counters. Only the values are defined here; how
 * each one is applied is decided by the code that reads it.
 */
package br.com.lordetia.esmeralda.camera.facedetection;

import android.graphics.Color;

public class Constants {

    /**
     * Each extra key is a plain string equal to its own name, so sender and receiver must both use
     * these constants for the values to match.
     */
    public static final String EXTRA_STATUS_ID = "EXTRA_STATUS_ID";
    public static final String EXTRA_IMAGE_PATH = "EXTRA_IMAGE_PATH";
    public static final String EXTRA_FIRST_JOURNEY_STATUS_ID = "EXTRA_FIRST_JOURNEY_STATUS_ID";
    public static final String EXTRA_FIRST_JOURNEY_REQUIRES_BIOMETRY = "EXTRA_FIRST_JOURNEY_REQUIRES_BIOMETRY";
    public static final String EXTRA_SECOND_JOURNEY_STATUS_ID = "EXTRA_SECOND_JOURNEY_STATUS_ID";
    public static final String EXTRA_SECOND_JOURNEY_REQUIRES_BIOMETRY = "EXTRA_SECOND_JOURNEY_REQUIRES_BIOMETRY";
    public static final String EXTRA_DOUBLE_JOURNEY = "EXTRA_DOUBLE_JOURNEY";

    public static final String EXTRA_JUSTIFICATION = "EXTRA_JUSTIFICATION";

    /**
     * -2 differs from Activity.RESULT_OK (-1), RESULT_CANCELED (0) and RESULT_FIRST_USER (1), so a
     * caller can tell an error result apart from the standard ones.
     */
    public static final int RESULT_ERROR = -2;

    protected static final double X = 0.0;
    protected static final double Y = 0.2;
    protected static final double HEIGHT = 0.4;
    protected static final double WIDTH = 1.0;

    protected static final double X_EYES = 0.1;
    protected static final double Y_EYES = 0.0;
    protected static final double WIDTH_EYES = 0.4;
    protected static final double HEIGHT_EYES = 1.0;

    protected static final double WIDTH_MIN = 0.05;
    protected static final double HEIGHT_MIN = 0.1;
    protected static final double WIDTH_MAX = 0.3;
    protected static final double HEIGHT_MAX = 0.5;
    protected static final double BOUNDARY_TOP = 0.2;
    protected static final double BOUNDARY_BOTTOM = 0.8;
    protected static final double AREA_OCCUPIED = 20.0;

    protected static final double AREA_NOISE = 0.01;

    protected static final float  TEXT_SIZE     = 100.0f;
    protected static final int    RECT_SIZE     = 3;
    /**
     * Colours are packed ARGB ints with full alpha: white for FACE_COLOR, green for SQUARE_COLOR
     * and BLINK_COLOR, and red for ERROR_COLOR.
     */
    protected static final int    FACE_COLOR    = Color.rgb(255, 255, 255);
    protected static final int    SQUARE_COLOR  = Color.rgb( 0, 255,   0);
    protected static final int    BLINK_COLOR   = Color.rgb( 0, 255,   0);
    protected static final int    ERROR_COLOR   = Color.rgb(255,   0,   0);
    protected static final int    CROSS_HEIGHT  = 3;
    protected static final int    CROSS_WIDTH   = 3;
    protected static final int    IGNORED_MAX   = 10;
    protected static final int    FACE_HEIGHT   = 135;
    protected static final int    IMAGE_AREA    = 67500;
    protected static final int    IMAGE_QUALITY = 70;
    protected static final int    FRAME_LIMIT   = 2;


}
