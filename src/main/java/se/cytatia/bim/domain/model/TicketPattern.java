/*
 * Visual pattern for a ticket: an ordered list of int colors, a gradient orientation, an animation
 * direction, a validity period and a database id. getColors turns the stored colors into an array
 * for drawing, and the int overload of setAnimationDirection maps an ordinal onto the enum.
 */
package se.cytatia.bim.domain.model;

import android.graphics.drawable.GradientDrawable;

import java.io.Serializable;
import java.util.ArrayList;

import se.cytatia.bim.ticket.AnimationDirection;

/**
 * The pattern of a ticket: colors, animation direction and valid time.
 *
 */
public class TicketPattern implements Serializable {

  private static final long serialVersionUID = 1L;
  public final int MOVEMENT_RATIO_PIX = 3;
  /**
   * No setter exists, so the orientation is always RIGHT_LEFT.
   */
  private GradientDrawable.Orientation gdOrientation = GradientDrawable.Orientation.RIGHT_LEFT;
  private AnimationDirection animationDirection = AnimationDirection.MOVE_0_DEG;
  private ArrayList<Integer> colorList = new ArrayList<Integer>();
  private ValidTime validTime = new ValidTime();
  private long id;

  public TicketPattern() {
  }

  public void addColor(int color_) {
    colorList.add(color_);
  }

  public void setColorList(ArrayList<Integer> colorList_) {
    colorList = colorList_;
  }

  public ArrayList<Integer> getColorList() {
    return colorList;
  }

  public GradientDrawable.Orientation getGdOrientation() {
    return gdOrientation;
  }

  public int[] getColors() {
    int[] ret = new int[colorList.size()];
    // For one to three colors, 0x1000000 is subtracted from each, e.g. 0x00FF0000 becomes
    // 0xFFFF0000 as a 32-bit int. With four or more colors, only the first slot is set, to
    // 0xFFAAAAAA, and the remaining slots stay 0.
    switch (colorList.size()) {
      case 1:
        ret[0] = colorList.get(0) - 0x1000000;
        break;
      case 2:
        ret[0] = colorList.get(0) - 0x1000000;
        ret[1] = colorList.get(1) - 0x1000000;
        break;
      case 3:
        ret[0] = colorList.get(0) - 0x1000000;
        ret[1] = colorList.get(1) - 0x1000000;
        ret[2] = colorList.get(2) - 0x1000000;
        break;
      default:
        ret[0] = 0xFFAAAAAA;
        break;
    }

    return ret;
  }

  public AnimationDirection getAnimationDirection() {
    return animationDirection;
  }

  public void setAnimationDirection(AnimationDirection animationDirection_) {
    animationDirection = animationDirection_;
  }

  /**
   * Pass in the int (0) for MOVE_0_DEG.
   *
   * @param animationDirection_
   */
  public void setAnimationDirection(int animationDirection_) {

    // An int that matches no ordinal leaves the direction unchanged, so it stays MOVE_0_DEG or
    // whatever was set before.
    for (AnimationDirection directioin : AnimationDirection.values()) {
      if (animationDirection_ == directioin.ordinal()) {
        animationDirection = directioin;
      }
    }
  }

  public void setValidTime(ValidTime validTime_) {
    validTime = validTime_;
  }

  public ValidTime getValidTime() {
    return validTime;
  }

  public long get_Id() {
    return id;
  }

  /**
   * Takes an int but stores it in the long field that get_Id returns.
   */
  public void set_Id(int id_) {
    id = id_;
  }

}
