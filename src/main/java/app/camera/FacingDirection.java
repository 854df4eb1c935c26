/*
 * Camera facing whose ordinals index the platform's facing codes.
 */
package app.camera;

public enum FacingDirection {
    BACK,
    FRONT
}
