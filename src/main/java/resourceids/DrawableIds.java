/*
 * Holds three fixed drawable resource ID constants.
 */
package resourceids;

/**
 * Resource ID constants.
 */
public abstract class DrawableIds {

  public static final int iconId = 2131230898;

  public static final int backgroundId = 2131231003;

  public static final int imageId = 2131231062;

}
