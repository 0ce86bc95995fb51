/*
 * Holds fixed attribute ID arrays, plus index constants for reading positions in them. attrGroupH
 * and attrGroupL have two entries, so only the index values 0 and 1 apply to them.
 */
package resourceids;

/**
 * Styleable attribute arrays and the indices of their attributes.
 */
public abstract class StyleableIds {

  public static final int[] attrGroupA = { 16843173, 16843551, 16844359, 2130903086, 2130903313 };

  public static final int[] attrGroupB = { 2130903276, 2130903277, 2130903278, 2130903279, 2130903280, 2130903281, 2130903282 };

  public static final int[] attrGroupC = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903274, 2130903283, 2130903284, 2130903285, 2130903605 };

  public static final int[] attrGroupD = { 16842755, 16842960, 16842961 };

  /**
   * Its two entries also appear in attrGroupD, at positions 0 and 2.
   */
  public static final int[] attrGroupH = { 16842755, 16842961 };

  public static final int[] attrGroupK = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };

  public static final int[] attrGroupL = { 16843173, 16844052 };

  /**
   * Indices 0 to 2 are valid for every array here that has at least three entries, for example
   * attrGroupD[thirdIndex] is 16842961.
   */
  public static final int firstIndex = 0;

  public static final int secondIndex = 1;

  public static final int thirdIndex = 2;

  /**
   * Values 0 and 1, which fit even the two-entry arrays.
   */
  public static final int altFirstIndex = 0;

  public static final int altSecondIndex = 1;

}
