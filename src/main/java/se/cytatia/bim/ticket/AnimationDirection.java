package se.cytatia.bim.ticket;

/**
 * enum for holding possible movement directions for ticket Animations.
 */
public enum AnimationDirection {

  /**
   * Values are negated degrees, e.g. MOVE_90_DEG holds -90, which is used directly as the canvas
   * rotation.
   */
  MOVE_0_DEG(0), MOVE_45_DEG(-45), MOVE_90_DEG(-90), MOVE_135_DEG(-135), MOVE_180_DEG(-180), MOVE_225_DEG(-225), MOVE_270_DEG(-270), MOVE_315_DEG(
      -315);
  private int degrees;

  private AnimationDirection(int value) {
    degrees = value;
  }

  public int getValue() {
    return degrees;
  }
}
