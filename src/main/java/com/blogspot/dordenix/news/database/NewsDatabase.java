package com.blogspot.dordenix.news.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.util.Log;

import com.blogspot.dordenix.news.App;
import com.blogspot.dordenix.news.R;
import com.blogspot.dordenix.news.compatability.WrapArrays;
import com.blogspot.dordenix.news.dto.NewsSource;
import com.blogspot.dordenix.news.dto.OfflineFeed;
import com.blogspot.dordenix.news.dto.WeatherItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Contains working with database infrastructure.<br/>
 */
public final class NewsDatabase extends SQLiteOpenHelper {

  /** Database name. */
  public static final String DATABASE_NAME = "news24";

  /** Context related to this object. */
  private final Context ctx;

  /** Main app. singleton. */
  private final App app;

  /** SQL statements needs to create database. */
  private final String[] createSql;

  /** Regexp searches for next SQL instruction. */
  private static final Pattern NEXT_SQL_PATTERN = Pattern.compile("\\s/");

  /** Standard system themes. */
  static String[] s_stdThemes = null;

  /** Real database object. */
  private final SQLiteDatabase dbase;

  /**
   * Constructor.
   * 
   * @param appl
   *          - main app. singleton.
   * @param contx
   *          - context.
   */
  public NewsDatabase(final App appl, final Context contx) {
    // Here we set database versioning, which is relevant with creation scripts. 
    // Currently it is equal to the number of scripts. 
    super(contx, DATABASE_NAME, null, NEXT_SQL_PATTERN.split(contx
        .getString(R.string.database_create).trim()).length);
    
    // Read resource with SQL creation scripts and keep them to avoid rereading
    // in futures.
    createSql = NEXT_SQL_PATTERN.split(contx.getString(R.string.database_create)
        .trim());

    // Keep application singleton.
    app = appl;

    // Keep context.
    ctx = contx;

    // Read standard themes from the resources file.
    s_stdThemes = ctx.getResources().getStringArray(R.array.main_themes);

    // Creates real database object if not.
    dbase = getWritableDatabase();
  }

  /**
   * Creates a database.<br/>
   * 
   */
  @Override
  public void onCreate(final SQLiteDatabase db) {
    // Execute creation script against database.
    db.beginTransaction();
    // A new install runs every script in one transaction and reaches the latest version directly.
    // If any statement fails, nothing is committed.
    try {
      // createSql is assigned in the constructor before getWritableDatabase, which is what calls
      // onCreate or onUpgrade. Moving that call earlier would run them with no scripts.
      execMultipleSQLs(db, createSql);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Updates a database.<br/>
   * 
   */
  @Override
  public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    
    // Only upgrade when the new version is higher than the old one.
    if (newVersion > oldVersion) {
      // Only forward upgrades run any SQL; an equal or lower new version does nothing here. All
      // steps of one upgrade share a transaction, so a failing step rolls back the whole upgrade.
      final String[] sql = getUpdateSql(oldVersion, newVersion);
      db.beginTransaction();
      try {
        execMultipleSQLs(db, sql);
        db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      }
    }
  }

  /**
   * Executes multiple SQL statements.
   * 
   * @param db
   *          the database.
   * @param sqls
   *          SQL to execute.
   */
  private void execMultipleSQLs(final SQLiteDatabase db, final String[] sqls) {
    for (final String sql : sqls) {
      // Pieces of five characters or fewer after trimming are leftovers of the split and are
      // skipped. They still count toward the database version, so adding or removing one shifts
      // every later version number.
      if (sql.trim().length() > 5) {
        // There can be junk strings from spilitter, just ignore them.
        db.execSQL(sql);
      }
    }
  }

  /**
   * Helper method, finds needed SQL by version numbers.
   * 
   * @param oldVersion
   *          current version.
   * @param newVersion
   *          new version.
   * @return array of update SQLs.
   */
  private String[] getUpdateSql(final int oldVersion, final int newVersion) {
    // Script i in createSql upgrades the database from version i to i+1, because the helper's
    // version is the number of pieces the creation resource splits into. Upgrading from 3 to 5
    // copies indices 3 and 4 only. Scripts must therefore only ever be appended to the resource;
    // reordering or removing one makes existing databases run the wrong steps.
    return WrapArrays.copyOfRange(createSql, oldVersion, newVersion);
  }

  /**
   * Gets cursor pointed to all news in db.<br/>
   * 
   * @return cursor pointed to first record of all news.
   */
  private NewsSourceCursor getAllNewsCursor() {
    final String sql = NewsSourceCursor.getQuery(ctx);
    final NewsSourceCursor cursor = (NewsSourceCursor) dbase
        .rawQueryWithFactory(new NewsSourceCursor.Factory(), sql, null, null);
    cursor.moveToFirst();
    return cursor;
  }

  /**
   * Gets all news list.<br/>
   * 
   * @return list of all news from the db.
   */
  public List<NewsSource> getAllNewsList() {
    final NewsSourceCursor cur = getAllNewsCursor();
    final List<NewsSource> rv = new ArrayList<NewsSource>();
    // Rows are copied into plain objects, so an empty table gives an empty list and the list stays
    // valid after the cursor is closed.
    for (int rowNum = 0; rowNum < cur.getCount(); rowNum++) {
      cur.moveToPosition(rowNum);
      rv.add(new NewsSource(cur.getCatId(), cur.getCatName(), cur.getCatUrl(), cur
          .isEnabled(), cur.isSystem()));
    }
    cur.close();
    return rv;
  }

  /**
   * Gets news source descriptor by it id.
   * 
   * @param catId
   *          category id.
   * @return descriptor if found and null otherwise.
   */
  public NewsSource getNewsSourceByCatId(final long catId) {
    NewsSource rv = null;
    final String sql = NewsSourceCursor.getQuery(ctx);
    // The WHERE clause is appended to the select resource, so that query must end without WHERE,
    // ORDER BY or other trailing clauses.
    final NewsSourceCursor cursor = (NewsSourceCursor) dbase
        .rawQueryWithFactory(new NewsSourceCursor.Factory(), sql + " WHERE cat_id = ? ",
            new String[] {String.valueOf(catId) }, null);  
    // Returns null when no row has the id; the cursor is closed on both branches.
    if (cursor.moveToFirst()) {
      rv =
          new NewsSource(cursor.getCatId(), cursor.getCatName(), cursor.getCatUrl(), cursor
              .isEnabled(), cursor.isSystem());
      cursor.close();
    } else {
      cursor.close();
    }
    return rv;
  }

  /**
   * Puts News source into the database.<br/>
   * 
   * @param newsSource
   *          - object.
   * @param updateCache
   *          - if update cache.
   */
  public void putNewsSource(final NewsSource newsSource, final boolean updateCache) {

    // Rejects a write that would clear the system flag of a row stored as system. The check
    // compares only that flag.
    if (newsSource.getCatId() != null && isSystemCat(newsSource.getCatId()) && !newsSource.getSystem()) {
      throw new IllegalArgumentException(
          "System category can be only disabled or enabled, no other changes are allowed! ID = "
              + newsSource.getCatId());
    }

    // System sources and enabled sources are written. A disabled system source keeps its row with
    // is_enabled 0. A disabled user source is deleted, and one without an id is ignored.
    if (newsSource.getSystem() || newsSource.getEnabled()) {

      // getCatUrl() must not be null here, since its text form is stored.
      final ContentValues map = new ContentValues();
      if (newsSource.getCatId() == null) {
        map.putNull(NewsSourceCursor.COLUMN_CAT_ID);
      } else {
        map.put(NewsSourceCursor.COLUMN_CAT_ID, newsSource.getCatId());
      }
      map.put(NewsSourceCursor.COLUMN_IS_ENABLED, newsSource.getEnabled() ? 1 : 0);
      map.put(NewsSourceCursor.COLUMN_CAT_NAME, newsSource.getCatName());
      map.put(NewsSourceCursor.COLUMN_CAT_URL, newsSource.getCatUrl().toString());
      map.put(NewsSourceCursor.COLUMN_IS_SYSTEM, newsSource.getSystem() ? 1 : 0);
      dbase.beginTransaction();
      try {
        dbase.replaceOrThrow(NewsSourceCursor.TABLE_NAME, null, map);
        dbase.setTransactionSuccessful();
      } finally {
        dbase.endTransaction();
        // Notify app after transaction finished.
        if (updateCache && app != null) {
          app.onNewsThemesChanged();
        }
      }
    } else if (newsSource.getCatId() != null) {
      deleteNewsSource(newsSource.getCatId());
    }
  }

  /**
   * Deletes news source from the database.<br/>
   * 
   * @param catId
   *          - category id.
   */
  public void deleteNewsSource(final long catId) {

    if (isSystemCat(catId)) {
      throw new IllegalArgumentException("System category can not be deleted! ID = " + catId);
    }

    final String[] whereArgs = {Long.toString(catId) };
    dbase.beginTransaction();
    try {
      // Deleting an id that is not present removes nothing but still notifies the app.
      dbase.delete(NewsSourceCursor.TABLE_NAME, NewsSourceCursor.COLUMN_CAT_ID + " = ? ",
          whereArgs);
      dbase.setTransactionSuccessful();
    } finally {
      dbase.endTransaction();
      // Notify app after transaction finished.
      if (app != null) {
        app.onNewsThemesChanged();
      }
    }
  }

  /**
   * Checks whether specified category is system one and can not be updated except of it status.
   * 
   * @param catId
   *          - category id.
   * @return true if category is system one and false otherwise.
   */
  private boolean isSystemCat(final long catId) {

    // Same rule as the other lookups: the select resource must accept an appended WHERE clause.
    final String sql =
        NewsSourceCursor.getQuery(ctx) + " WHERE " + NewsSourceCursor.COLUMN_CAT_ID + " = ? "
            + "AND " + NewsSourceCursor.COLUMN_IS_SYSTEM + " = 1";

    final NewsSourceCursor cursor = (NewsSourceCursor) dbase.rawQueryWithFactory(
        new NewsSourceCursor.Factory(), sql, new String[] {String.valueOf(catId) }, null);

    // Only whether any matching row exists matters; the cursor is closed before returning.
    final boolean exists = cursor.getCount() > 0;
    cursor.close();
    return exists;
  }

  /**
   * Gets cursor pointed to all offline feeds in db.<br/>
   * 
   * @param isAll
   *          whether to retrieve all or only favorite feeds.
   * @return cursor pointed to first record of all offline feeds.
   */
  private OfflineFeedCursor getAllOfflineFeedsCursor(final boolean isAll) {
    final String sql = OfflineFeedCursor.getQuery(ctx);
    // Favorites are filtered by appending a WHERE clause, so the select resource must have none of
    // its own.
    final OfflineFeedCursor cursor = (OfflineFeedCursor) dbase.rawQueryWithFactory(
        new OfflineFeedCursor.Factory(), sql
            + (isAll ? "" : (" WHERE " + OfflineFeedCursor.COLUMN_IS_FAVORITE + " = 1")), null, null);  
    cursor.moveToFirst();
    return cursor;
  }

  /**
   * Gets offline feeds list.<br/>
   * 
   * @param isAll
   *          whether to retrieve all or only favorite feeds.
   * @return list of all offline feeds.
   */
  public List<OfflineFeed> getOfflineFeedsList(final boolean isAll) {
    final OfflineFeedCursor cur = getAllOfflineFeedsCursor(isAll);
    final List<OfflineFeed> rv = new ArrayList<OfflineFeed>();
    for(int rowNum = 0; rowNum < cur.getCount(); rowNum++) {
      cur.moveToPosition(rowNum);
      rv.add(new OfflineFeed(cur.getCatId(), cur.getFeedHeader(), cur.getFeedId(), cur.getFeedPic(), 
          cur.getFeedSourceUrl(), cur.getFeedText(), cur.getLastUpdateTime(), cur.getOriginalFeedTime(),
          cur.getFullOfflineText(), cur.isFavorite()));
    }
    cur.close();
    return rv;
  }
  
  /**
   * Gets random offline feed.<br/>
   * @return offline feed or null if none available.
   */
  public OfflineFeed getRandomFeed() {
    OfflineFeed feed = null;
    final String sql = OfflineFeedCursor.getQuery(ctx);
    final OfflineFeedCursor cursor = (OfflineFeedCursor) dbase.rawQueryWithFactory(
        new OfflineFeedCursor.Factory(), sql, null, null);
    final int cnt = cursor.getCount();
    if (cnt < 1) {
      cursor.close();
    } else {
      // The generator is seeded with the current time in milliseconds, so two calls within the
      // same millisecond pick the same row.
      final Random rnd = new Random(System.currentTimeMillis());
      // nextInt(cnt) yields 0 to cnt-1, so with 4 rows the position is 0, 1, 2 or 3.
      cursor.moveToPosition(rnd.nextInt(cnt)); 
      feed = new OfflineFeed(cursor.getCatId(), cursor.getFeedHeader(), cursor.getFeedId(),
              cursor.getFeedPic(), cursor.getFeedSourceUrl(), cursor.getFeedText(),
              cursor.getLastUpdateTime(), cursor.getOriginalFeedTime(), cursor.getFullOfflineText(),
              cursor.isFavorite());  
      cursor.close();
    }
    return feed;
  }

  /**
   * Puts news into offline feeds.<br/>
   * 
   * @param offlineFeed
   *          the feed.
   */
  public void putOfflineFeed(final OfflineFeed offlineFeed) {
    final ContentValues map = new ContentValues();
    if (offlineFeed.getFeedId() == null) {
      map.putNull(OfflineFeedCursor.COLUMN_FEED_ID);
    } else {
      map.put(OfflineFeedCursor.COLUMN_FEED_ID, offlineFeed.getFeedId());
    }
    if (offlineFeed.getLastUpdateTime() == null) {
      Log.w("NEWS24", "offlineFeed.getLastUpdateTime() is null");
      // A missing update time falls back to the current time and is logged, rather than failing
      // the write.
      map.put(OfflineFeedCursor.COLUMN_LAST_UPDATE_TIME, new Date().getTime());
    } else {
      map.put(OfflineFeedCursor.COLUMN_LAST_UPDATE_TIME, offlineFeed.getLastUpdateTime().getTime());
    }
    if (offlineFeed.getOriginalFeedTime() == null) {
      Log.w("NEWS24", "offlineFeed.getOriginalFeedTime() is null");
      // A missing original time likewise falls back to the current time.
      map.put(OfflineFeedCursor.COLUMN_ORIGINAL_FEED_TIME, new Date().getTime());
    } else {
      map.put(OfflineFeedCursor.COLUMN_ORIGINAL_FEED_TIME, offlineFeed.getOriginalFeedTime()
          .getTime());
    }
    map.put(OfflineFeedCursor.COLUMN_FEED_HEADER, offlineFeed.getFeedHeader());
    map.put(OfflineFeedCursor.COLUMN_FEED_TEXT, offlineFeed.getFeedText());
    if (offlineFeed.getFeedPic() == null) {
      map.putNull(OfflineFeedCursor.COLUMN_FEED_PIC);
    } else {
      map.put(OfflineFeedCursor.COLUMN_FEED_PIC, offlineFeed.getFeedPic());
    }
    if (offlineFeed.getFeedSourceUrl() == null) {
      Log.w("NEWS24", "offlineFeed.getFeedSourceUrl() is null");
      // A missing source URL is stored as a fixed news URL, so getFeedSourceUrl never sees NULL
      // for rows written here.
      map.put(OfflineFeedCursor.COLUMN_FEED_SOURCE_URL, "http://news.google.com/");
    } else {
      map.put(OfflineFeedCursor.COLUMN_FEED_SOURCE_URL, offlineFeed.getFeedSourceUrl().toString());
    }
    map.put(OfflineFeedCursor.COLUMN_CAT_ID, offlineFeed.getCatId());
    if (offlineFeed.getFullOfflineTxt() == null) {
      map.putNull(OfflineFeedCursor.COLUMN_FULL_OFFLINE_TXT);
    } else {
      map.put(OfflineFeedCursor.COLUMN_FULL_OFFLINE_TXT, offlineFeed.getFullOfflineTxt());
    }
    
    // Stored as 1 or 0. isFavorite reads any non-zero value as favorite, and deleteOfflineFeeds
    // removes only rows equal to 0.
    map.put(OfflineFeedCursor.COLUMN_IS_FAVORITE, offlineFeed.isFavorite() ? 1L : 0L);
    
    // Unlike news sources, there is no transaction and no change notification here. A row
    // conflicting on a unique column is replaced.
    dbase.replaceOrThrow(OfflineFeedCursor.TABLE_NAME, null, map);
  }

  /**
   * Deletes all offline feeds from the database except of favorite ones.<br/>
   */
  public void deleteOfflineFeeds() {
    // Favorites survive; any is_favorite value other than 0 is kept as well.
    dbase.delete(OfflineFeedCursor.TABLE_NAME, OfflineFeedCursor.COLUMN_IS_FAVORITE 
        + " = 0", null);
  }
  
  
  
  /**
   * Closes database.
   */
  @Override
  public synchronized void close() {
    // The held database is closed first, then the helper's own reference.
    dbase.close();
    super.close();
  }

  /**
   * Checks if database is closed.
   * 
   * @return true if database is closed
   */
  public boolean isClosed() {
    return dbase == null || !dbase.isOpen();
  }

  /**
   * Gets database object.
   * 
   * @return SQLITE db object.
   */
  public SQLiteDatabase getDatabase() {
    return  dbase;  
  }
  
  // Weather-related part. //
  
  /**
   * Cursor wrapper.
   * 
   */
  public static class WeatherCursor extends SQLiteCursor {
    public static final String TABLE_NAME = "weather";

    public static final String COLUMN_WEATHER_ID = "weather_id";
    public static final String COLUMN_WEATHER_DATA = "weather_data";
    
    
    /**
     * @param ctx
     *          context.
     * @return sql to select weather.
     */
    static String getQuery(final Context ctx) {
      return ctx.getString(R.string.database_select_weather).trim();
    }
    
    /**
     * Constructor of cursor wrapper.
     */
    WeatherCursor(final SQLiteDatabase db,
        final SQLiteCursorDriver driver, final String editTable,
        final SQLiteQuery query) {
      super(db, driver, editTable, query);
    }

    /**
     * Weather identifier.
     * 
     * @return weather identifier.
     */
    public long getWeatherId() {
      return getLong(getColumnIndexOrThrow(COLUMN_WEATHER_ID));
    }
    /**
     * Weather data.
     * 
     * @return weather data.
     */
    public byte[] getWeatherData() {
      return getBlob(getColumnIndexOrThrow(COLUMN_WEATHER_DATA));
    }
    
    /**
     * Cursor factory. Factory returns strongly typed cursor object.
     */
    static class Factory implements SQLiteDatabase.CursorFactory {
      /**
       * Creates strongly typed cursor object.
       */
      @Override
      public Cursor newCursor(final SQLiteDatabase db, final SQLiteCursorDriver driver,
          final String editTable, final SQLiteQuery query) {
        return new WeatherCursor(db, driver, editTable, query);
      }
    }
  }
  
  /**
   * Gets cursor pointed to all weather forecasts in db.<br/>
   * 
   * @return cursor pointed to first record of all weather forecasts.
   */
  private WeatherCursor getWeatherCursor() {
    final String sql = WeatherCursor.getQuery(ctx);
    final WeatherCursor cursor = (WeatherCursor) dbase.rawQueryWithFactory(
        new WeatherCursor.Factory(), sql, null, null);
    cursor.moveToFirst();
    return cursor;
  }
  
  /**
   * Get random weather forecast from the database.<br/>
   * 
   * @return random forecast for the purpose of publishing.
   */
  public WeatherItem getRandomWeather() {
    WeatherItem item = null;
    String sql = WeatherCursor.getQuery(ctx);
    final WeatherCursor cursor = (WeatherCursor) dbase.rawQueryWithFactory(
        new WeatherCursor.Factory(), sql, null, null);
    final int cnt = cursor.getCount();
    if (cnt < 1) {
      cursor.close();
    } else {
      // Same selection as getRandomFeed: a random row index below the row count, seeded from the
      // clock.
      final Random rnd = new Random(System.currentTimeMillis());
      cursor.moveToPosition(rnd.nextInt(cnt));
      // The forecast id is taken from the row's column and overwrites whatever id was serialized
      // inside the blob.
      final long weatherId = cursor.getWeatherId();
      final byte[] weatherData = cursor.getWeatherData();
      item = deserializeWeatherData(weatherData);
      if (item != null) {
        item.setForecastId(weatherId);
      }
      cursor.close();
    }
    return item;
  }
  
  /**
   * Gets weather list.
   * 
   * @return weather list.
   */
  public List<WeatherItem> getWeatherList() {
    final WeatherCursor cur = getWeatherCursor();
    final List<WeatherItem> rv = new ArrayList<WeatherItem>();
    // Every row is deserialized; the id from the column is set on each item. A row that cannot
    // be read is left out.
    for(int rowNum = 0; rowNum < cur.getCount(); rowNum++) {
      cur.moveToPosition(rowNum);
      final long weatherId = cur.getWeatherId();
      final byte[] weatherData = cur.getWeatherData();
      final WeatherItem item = deserializeWeatherData(weatherData);
      if (item != null) {
        item.setForecastId(weatherId);
        rv.add(item);
      }
    }
    cur.close();
    return rv;
  }
  
  /**
   * Puts weather to database.
   * 
   * @param weather
   *          to persist.
   */
  public void putWeather(final WeatherItem weather) {
    final ContentValues map = new ContentValues();
    if (weather.getForecastId() == null) {
      map.putNull(WeatherCursor.COLUMN_WEATHER_ID);
    } else {
      map.put(WeatherCursor.COLUMN_WEATHER_ID, weather.getForecastId());
    }

    try {
      // A serialization failure becomes an unchecked IllegalStateException, so callers of
      // putWeather need no IOException handling.
      map.put(WeatherCursor.COLUMN_WEATHER_DATA, serializeWeatherData(weather));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    
    dbase.replaceOrThrow(WeatherCursor.TABLE_NAME, null, map);
  }
  
  /**
   * Deletes all weather forecasts from database.
   */
  public void deleteWeather() {
    // Removes every forecast; unlike offline feeds, nothing is kept.
    dbase.delete(WeatherCursor.TABLE_NAME, null, null);
  }
  
  /**
   * Weater object serializing to byte array. This serialization is needed ONLY for putting data to
   * database. <b>Any changes of weather object entail changes in serialization structure,
   * and thus, this method must ensure that all data will be preserved even after upgrade.
   * Modify it with EXTREME CAREFULL.</b><br/>
   * 
   * @param weatherData
   *          the weather entity to serialize.
   * @return byte array containing extracted data.
   * @throws IOException
   *           if some unexpected I/O error graved.
   */
  public synchronized byte[] serializeWeatherData(final WeatherItem weatherData) throws IOException {
    ObjectOutputStream oos = null;
    try {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      oos = new ObjectOutputStream(baos);
      // Rows hold Java-serialized WeatherItem objects. Blobs written now must stay readable after
      // WeatherItem changes; otherwise deserializeWeatherData returns null for the old rows.
      oos.writeObject(weatherData);
      // ObjectOutputStream buffers its data, so flush is needed before toByteArray or trailing
      // bytes could be missing.
      oos.flush();
      return baos.toByteArray();
    } finally {
      if (oos != null) { 
        try {
          oos.close();
        } catch (IOException io) {
          // DO NOTHING.
        }
      }
    }
  }
  
  /**
   * Weater object deserializing from byte array. This deserialization is needed ONLY for getting
   * data from database. <b>Any changes of weather object entail changes in deserialization
   * structure,
   * and thus, this method must ensure correct restoring from actual structure.
   * Modify it with EXTREME CAREFULL.</b>
   * <br/>
   * 
   * @param data
   *          the bytes array with deserialization data.
   * @return restored WeatherItem.
   */
  public synchronized WeatherItem deserializeWeatherData(final byte[] data) {
    WeatherItem rv = null; 
    try {
      ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
      // A corrupt stream, an I/O error or an unknown class all yield null rather than an
      // exception, so callers receive null for unreadable blobs.
      rv = (WeatherItem) ois.readObject();
    } catch (StreamCorruptedException se) {
      // Just return null.
    } catch (OptionalDataException oe) {
      // Just return null.
    } catch (IOException ioe) {
      // really unexpected.
    } catch (ClassNotFoundException cnfe) {
      // really unexpected.
    }
    return  rv;
  }
  
  
  // News-related part. //
  
  /**
   * News table cursor wrapper.
   * 
   */
  public static class NewsSourceCursor extends SQLiteCursor {
    public static final String TABLE_NAME = "news_sources";

    public static final String COLUMN_CAT_ID = "cat_id";
    public static final String COLUMN_IS_ENABLED = "is_enabled";
    public static final String COLUMN_CAT_NAME = "cat_name";
    public static final String COLUMN_CAT_URL = "cat_url";
    public static final String COLUMN_IS_SYSTEM = "is_system";
    
    /**
     * @param ctx
     *          context.
     * @return sql to select news.
     */
    static String getQuery(final Context ctx) {
      return ctx.getString(R.string.database_select_news_sources).trim();
    }
    
    /**
     * Constructor of cursor wrapper.
     */
    private NewsSourceCursor(final SQLiteDatabase db,
        final SQLiteCursorDriver driver, final String editTable,
        final SQLiteQuery query) {
      super(db, driver, editTable, query);
    }

    /**
     * Category id.
     * 
     * @return category id.
     */
    public long getCatId() {
      return getLong(getColumnIndexOrThrow(COLUMN_CAT_ID));
    }
    
    /**
     * Returns whether category is enabled.
     * 
     * @return - true if enabled.
     */
    public boolean isEnabled() {
      // Only exactly 1 counts as enabled, unlike isFavorite, which accepts any non-zero value.
      return getInt(getColumnIndexOrThrow(COLUMN_IS_ENABLED)) == 1;
    }
    
    /**
     * Category name.
     * 
     * @return category name.
     */
    public String getCatName() {
      String catName = getString(getColumnIndexOrThrow(COLUMN_CAT_NAME));
      
      // Stored names may hold the markers *#*#THEME_1#*#* to *#*#THEME_9#*#*, replaced by the
      // resource theme names. s_stdThemes is static and is filled only by the NewsDatabase
      // constructor, so a name read before any construction fails. The array must hold at least
      // nine entries. replaceAll reads $ and backslash in the replacement as group syntax, so
      // theme names must not contain them.
      catName = catName.replaceAll("\\*#\\*#THEME_1#\\*#\\*", s_stdThemes[0]);
      catName = catName.replaceAll("\\*#\\*#THEME_2#\\*#\\*", s_stdThemes[1]);
      catName = catName.replaceAll("\\*#\\*#THEME_3#\\*#\\*", s_stdThemes[2]);
      catName = catName.replaceAll("\\*#\\*#THEME_4#\\*#\\*", s_stdThemes[3]);
      catName = catName.replaceAll("\\*#\\*#THEME_5#\\*#\\*", s_stdThemes[4]);
      catName = catName.replaceAll("\\*#\\*#THEME_6#\\*#\\*", s_stdThemes[5]);
      catName = catName.replaceAll("\\*#\\*#THEME_7#\\*#\\*", s_stdThemes[6]);
      catName = catName.replaceAll("\\*#\\*#THEME_8#\\*#\\*", s_stdThemes[7]);
      catName = catName.replaceAll("\\*#\\*#THEME_9#\\*#\\*", s_stdThemes[8]);
      
      return  catName;  
    }
    
    /**
     * Category url.
     * 
     * @return category url.
     */
    public URL getCatUrl() {
      final String catUrl = getString(getColumnIndexOrThrow(COLUMN_CAT_URL));
      URL url = null;
      try {
        // A malformed stored URL gives null instead of an exception.
        url = new URL(catUrl);
      } catch (MalformedURLException ignore) {
        // Invalid url, return null.
      }
      return url;
    }
    
    /**
     * Category is system one.
     * 
     * @return true if is system.
     */
    public boolean isSystem() {
      // Only exactly 1 counts as a system category, matching the "= 1" filter in isSystemCat.
      return getInt(getColumnIndexOrThrow(COLUMN_IS_SYSTEM)) == 1;
    }
    
    /**
     * Cursor factory. Factory returns strongly typed news cursor object.
     */
    private static class Factory implements SQLiteDatabase.CursorFactory {
      /**
       * Creates strongly typed cursor object.
       */
      @Override
      public Cursor newCursor(final SQLiteDatabase db, final SQLiteCursorDriver driver,
          final String editTable, final SQLiteQuery query) {
        return new NewsSourceCursor(db, driver, editTable, query);
      }
    }
  }
  
  /**
   * Offline feed table cursor wrapper.
   * 
   */
  public static class OfflineFeedCursor extends SQLiteCursor {
    public static final String TABLE_NAME = "offline_feeds";

    public static final String COLUMN_FEED_ID = "feed_id";
    public static final String COLUMN_LAST_UPDATE_TIME = "last_update_time";
    public static final String COLUMN_ORIGINAL_FEED_TIME = "original_feed_time";
    public static final String COLUMN_FEED_HEADER = "feed_header";
    public static final String COLUMN_FEED_TEXT = "feed_text";
    public static final String COLUMN_FEED_PIC = "feed_pic";
    public static final String COLUMN_FEED_SOURCE_URL = "feed_source_url";
    public static final String COLUMN_CAT_ID = "cat_id";
    public static final String COLUMN_FULL_OFFLINE_TXT = "full_offline_txt";
    public static final String COLUMN_IS_FAVORITE = "is_favorite";
    
    /**
     * @param ctx
     *          context.
     * @return sql to select offline feeds.
     */
    static String getQuery(final Context ctx) {
      return ctx.getString(R.string.database_select_offline_feeds).trim();
    }
    
    /**
     * Constructor of cursor wrapper.
     */
    private OfflineFeedCursor(final SQLiteDatabase db,
        final SQLiteCursorDriver driver, final String editTable,
        final SQLiteQuery query) {
      super(db, driver, editTable, query);
    }

    /**
     * Feed id.
     * 
     * @return feed id.
     */
    public long getFeedId() {
      return getLong(getColumnIndexOrThrow(COLUMN_FEED_ID));
    }
    
    /**
     * Last update time.
     * @return last update time.
     */
    public Date getLastUpdateTime() {
      return new Date(getLong(getColumnIndexOrThrow(COLUMN_LAST_UPDATE_TIME)));
    }
    
    /**
     * Original news time.
     * 
     * @return original news time.
     */
    public Date getOriginalFeedTime() {
      return new Date(getLong(getColumnIndexOrThrow(COLUMN_ORIGINAL_FEED_TIME)));
    }
    
    /**
     * Header.
     * @return header.
     */
    public String getFeedHeader() {
      return getString(getColumnIndexOrThrow(COLUMN_FEED_HEADER));
    }
    
    /**
     * Body.
     * @return body.
     */
    public String getFeedText() {
      return getString(getColumnIndexOrThrow(COLUMN_FEED_TEXT));
    }
    
    /**
     * Picture.
     * @return picture - raw binary data.
     */
    public byte[] getFeedPic() {
      return getBlob(getColumnIndexOrThrow(COLUMN_FEED_PIC));
    }
    
    /**
     * Source URL.
     * 
     * @return - source url.
     */
    public URL getFeedSourceUrl() {
      URL url = null;
      try {
        // A malformed stored source URL gives null instead of an exception.
        url = new URL(getString(getColumnIndexOrThrow(COLUMN_FEED_SOURCE_URL)));
      } catch (MalformedURLException ignore) {
        // Invalid url, return null.
      }
      return url;
    }
    
    /**
     * Category ID.
     * 
     * @return - category id.
     */
    public long getCatId() {
      return getLong(getColumnIndexOrThrow(COLUMN_CAT_ID));
    }
    
    /**
     * Gets full actual offline feed text after all manipulations.
     * @return text
     */
    public String getFullOfflineText() {
      // A NULL column is mapped to null explicitly rather than relying on getString.
      return isNull(getColumnIndexOrThrow(COLUMN_FULL_OFFLINE_TXT)) 
          ? null : getString(getColumnIndexOrThrow(COLUMN_FULL_OFFLINE_TXT));
    }
    
    /**
     * Returns whether feed is choosen by user as favorite one.
     * @return true if is current feed is favorite, false otherwise.
     */
    public boolean isFavorite() {
      return getLong(getColumnIndexOrThrow(COLUMN_IS_FAVORITE)) != 0;
    }
    
    /**
     * Cursor factory. Factory returns strongly typed offline feed cursor object.
     */
    private static class Factory implements SQLiteDatabase.CursorFactory {
      /**
       * Creates strongly typed cursor object.
       */
      @Override
      public Cursor newCursor(final SQLiteDatabase db, final SQLiteCursorDriver driver,
          final String editTable, final SQLiteQuery query) {
        return new OfflineFeedCursor(db, driver, editTable, query);
      }
    }
  }
}
