/*
 * Base for feed entries that have no id, publish time or sorting score of their own: those getters
 * return null and the matching setters ignore their value. Each instance instead takes the shared
 * generator's next integer when constructed, and getUniqueId returns that value.
 */
package net.obriro.android.api.model;

public abstract class CBLocalFeedEntry implements CBFeedEntry {
  
  /**
   * Each type constant doubles as its layout constant, so a type and its layout always share the
   * same number.
   */
  public static final int TYPE_SECTION_HEADER = 1001;
  public static final int LAYOUT_SECTION_HEADER = TYPE_SECTION_HEADER;
  public static final int TYPE_SPONSORS = 1002;
  public static final int LAYOUT_SPONSORS = TYPE_SPONSORS;
  public static final int TYPE_NEARBY_LOCATION = 1003;
  public static final int LAYOUT_NEARBY_LOCATION = TYPE_NEARBY_LOCATION;
  public static final int TYPE_TIP = 1004;
  public static final int LAYOUT_TIP = TYPE_TIP;
  
  /*
   * Each local entry takes its own id from the shared generator, so ids
   * never depend on the coupon or punchcard ids being unique.
   */
  private final int mUniqueId;
  
  public CBLocalFeedEntry() {
    mUniqueId = CBLocalFeedEntry.UNIQUE_ID_GENERATOR.getAndIncrement();
  }
  
  @Override
  public final int getUniqueId() {
    return mUniqueId;
  }
  
  /**
   * Ignored: the layout and type of these entries cannot be changed through the setters.
   */
  @Override
  public void setLayout(int type) {
    
  }
  
  @Override
  public final void setType(int type) {
    
  }
  
  @Override
  public String getPublishedAt() {
    return null;
  }
  
  @Override
  public void setPublishedAt(String totalSeconds) {
    
  }
  
  @Override
  public String getSortingScore() {
    return null;
  }
  
  @Override
  public void setSortingScore(String totalSeconds) {
    
  }
  
  @Override
  public String getId() {
    return null;
  }
  
  @Override
  public final void setId(String id) {
    // N/A
  }

}
