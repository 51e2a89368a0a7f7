package com.blogspot.dordenix.news.database;

/**
 * Represents callback for database data changes.<br/>
 */
public interface DatabaseChanges {
  /** Called when news themes was changed. */
  void onNewsThemesChanged();

}
