package com.melrenia.nearbig.map;

/**
 * <pre>
 * UpdateMapAfterUserInteraction
 *     detect whether the user's interected the map
 *     and let mapstatecontroller can update 
 * </pre>
 */
public interface UpdateMapAfterUserInterection {

  /**
   * <pre>
   * doUpdate
   * </pre>
   */
  public void onUpdateMapAfterUserInterection();
}
