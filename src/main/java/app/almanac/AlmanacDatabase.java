/*
 * Stores almanac entries and their media attachments in a local SQLite database through one shared
 * helper. Entries live in table Almanac and attachments in AlmanacMedia, linked by log_id holding
 * the entry's row id. insertAlmanac writes the entry and then each attachment, getAlmanacs reads
 * matching entries and fills each one's images through getMediaForLog, and deleteAlmanac removes
 * the entry and then its media. A status column on both tables tracks state: resetPendingAlmanac
 * turns every 0 back to -1 in both tables, and updateMediaUpload sets a media row to 0. Every data
 * method reaches the database through the static instance, so getInstance must have run before any
 * of them.
 */
package app.almanac;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.storage.SourceType;

import com.zennolix.models.Almanac;
import com.zennolix.models.DiaryAttachment;

import java.util.ArrayList;

public class AlmanacDatabase extends SQLiteOpenHelper {

  /**
   * Sole helper, created lazily by getInstance; the data methods go through this field rather than
   * this, so it must be set before they are called.
   */
  private static AlmanacDatabase instance = null;

  private AlmanacDatabase(Context context) {
    // Opens the database file "UDTApp" at schema version 3; an existing file with a lower version
    // is passed through onUpgrade when first opened.
    super(context, "UDTApp", null, 3);
  }

  //Singleton for all db actions.
  public static synchronized AlmanacDatabase getInstance(Context context) {
    if (instance == null) {
      // The application context is kept rather than the caller's, so the long-lived singleton does
      // not hold on to an Activity.
      instance = new AlmanacDatabase(context.getApplicationContext());
    }
    return instance;
  }

  /**
   * Sets status to -1 on every media row whose status is 0; it is called only from
   * resetPendingAlmanac, after the entry rows are reset.
   */
  private void resetPendingMedia() {
    ContentValues args = new ContentValues();
    SQLiteDatabase db = instance.getWritableDatabase();

    db.beginTransaction();
    args.put("status", "-1");

    db.update("AlmanacMedia", args, "status=0", null);

    args.clear();
    db.setTransactionSuccessful();
    db.endTransaction();
  }

  /**
   * Removes every media row whose log_id equals localId, that is all attachments of one entry;
   * deleteAlmanac calls it after deleting the entry row.
   */
  private void deleteMedia(@NonNull int localId) {
    SQLiteDatabase db = instance.getReadableDatabase();

    db.beginTransaction();
    db.delete("AlmanacMedia", "log_id = ?", new String[]{String.valueOf(localId)});
    db.setTransactionSuccessful();
    db.endTransaction();
  }


  /**
   * Insert new almanac entry and its media
   *
   * @param userId Student user id
   * @param log    object to be inserted
   * @return local id for row
   */
  public long insertAlmanac(int userId, Almanac log) {
      // Columns are filled by this fixed scheme rather than by matching names: count goes to
      // class_section_id, title to local_created, and the homework text to both description and
      // title; getAlmanacs reads them back by the same scheme, so a change on one side needs the
      // other changed too.
      ContentValues values = new ContentValues();
      SQLiteDatabase database = instance.getWritableDatabase();

      database.beginTransaction();
      values.put("user_id", userId);
      values.put("activity_type", log.getType());
      values.put("class_section_id", log.getCount());
      values.put("local_created", log.getTitle());
      values.put("description", log.getHomework());
      values.put("title", log.getHomework());
      values.put("notice_for", log.visibility);
      values.put("send_to_user_ids", log.author);
      // Percentage always starts at 0 for a new entry.
      values.put("percentage", 0);
      values.put("status", log.status);

    long rowId = database.insert("Almanac", null, values);
    // The new row id is written back into the entry, including -1 if insert fails.
    log.logId = (int) rowId;
    values.clear();
    database.setTransactionSuccessful();
    // The entry's transaction is committed before the media inserts, so each attachment gets its
    // own transaction and a failed media insert leaves the entry row in place.
    database.endTransaction();

    // Each attachment is stored with log_id = rowId, and its own new row id goes into localId; for
    // example, entry row 7 with two images yields two AlmanacMedia rows with log_id 7.
    for (DiaryAttachment image : log.getImages()) {
      image.localId = (int) insertMedia(rowId, image);
    }

    return rowId;
  }


  /**
   * @param logId        local id for HWROW
   * @param attachment associated with the row
   * @return return id for inserted media
   */
  public long insertMedia(long logId, DiaryAttachment attachment) {
    // Attachment fields are also stored under other column names: caption in extension, storageKey
    // in thumb and remoteKey in mimeType; getMediaForLog reverses the same mapping.
    ContentValues values = new ContentValues();
    SQLiteDatabase database = instance.getWritableDatabase();

    database.beginTransaction();
    values.put("path", attachment.getFilePath());
    values.put("name", attachment.getFileName());
    values.put("extension", attachment.getCaption());
    values.put("thumb", attachment.getStorageKey());
    // The enum is stored by constant name, which SourceType.valueOf in getMediaForLog turns back
    // into the constant.
    values.put("sourceType", attachment.getStorage().toString());
    values.put("mediaType", attachment.getMediaType());
    values.put("mimeType", attachment.remoteKey);
    values.put("log_id", logId);
    // New media start at -1, the same value the pending reset writes back.
    values.put("status", -1);

    long rowId = database.insert("AlmanacMedia", null, values);

    values.clear();
    database.setTransactionSuccessful();
    database.endTransaction();

    return rowId;
  }


  /**
   * Resets entries in pending state 0 to -1, then does the same for media; the two tables are
   * updated in separate transactions, so a failure between them leaves entries reset and media
   * unchanged.
   */
  public void resetPendingAlmanac() {
    ContentValues args = new ContentValues();
    SQLiteDatabase db = instance.getWritableDatabase();

    db.beginTransaction();
    //resetting entries that were in pending state (0)
    args.put("status", "-1");

    db.update("Almanac", args, "status=0", null);

    args.clear();
    db.setTransactionSuccessful();
    db.endTransaction();

    //ALSO RESET MEDIA STATUS
    resetPendingMedia();
  }


  /**
   * Delete almanac entry and its media
   *
   * @param localId object to delete
   */
  public void deleteAlmanac(@NonNull int localId) {
    SQLiteDatabase database = instance.getReadableDatabase();

    database.beginTransaction();
    // The entry is matched on id, and deleteMedia then removes media whose log_id is that same
    // value.
    database.delete("Almanac", "id = ?", new String[]{String.valueOf(localId)});
    database.setTransactionSuccessful();
    database.endTransaction();

    //THIS MEDIA BELONGED TO THIS LOG, DELETE IT TOO
    deleteMedia(localId);
  }

  /**
   * Sets the status of one media row by its id.
   */
  public void updateMediaStatus(int localId, int status) {
    ContentValues values = new ContentValues();
    SQLiteDatabase database = instance.getWritableDatabase();
    values.put("status", status);

    // Locking on the database object serializes this block only with other code that locks the
    // same object; the other methods here take no lock.
    synchronized (database) {
      database.beginTransaction();
      database.update("AlmanacMedia", values, "id=" + localId, null);
      values.clear();
      database.setTransactionSuccessful();
      database.endTransaction();
    }
  }

  /**
   * Records upload results on one media row: progress goes to s3_bucket_id, the remote URL to
   * s3_bucket_url, and status becomes 0, which resetPendingAlmanac later turns back to -1.
   */
  public void updateMediaUpload(@NonNull DiaryAttachment attachment) {
    ContentValues values = new ContentValues();
    SQLiteDatabase database = instance.getWritableDatabase();

    database.beginTransaction();
    values.put("s3_bucket_id", attachment.getProgress());
    values.put("s3_bucket_url", attachment.getRemoteUrl());
    // A null or empty storage key is written as "", so thumb is never null after this update.
    values.put("thumb", TextUtils.isEmpty(attachment.getStorageKey()) ? "" : attachment.getStorageKey());
    values.put("status", 0);

    database.update("AlmanacMedia", values, "id=" + attachment.localId, null);

    values.clear();
    database.setTransactionSuccessful();
    database.endTransaction();

  }


  /**
   * @param attachments array list to contain data
   * @param logId       local id of array
   */
  public void getMediaForLog(ArrayList<DiaryAttachment> attachments, int logId) {
    // Appends to the caller's list without clearing it, so passing a filled list adds to what is
    // already there.
    SQLiteDatabase database = instance.getReadableDatabase();

    Cursor cursor = database.rawQuery("select * From AlmanacMedia where log_id=" + logId, null);

    //COLLECT LOCAL ATTACHMENTS OF THE LOG
    if (cursor.getCount() > 0) {
      while (cursor.moveToNext()) {
        DiaryAttachment attachment = new DiaryAttachment();
        attachment.localId = cursor.getInt(cursor.getColumnIndex("id"));
        attachment.caption = cursor.getString(cursor.getColumnIndex("extension"));
        // valueOf throws if the stored text is not exactly LOCAL or SERVER.
        attachment.storage = SourceType.valueOf(cursor.getString(cursor.getColumnIndex("sourceType")));
        attachment.mediaType = cursor.getInt(cursor.getColumnIndex("mediaType"));
        attachment.remoteKey = cursor.getString(cursor.getColumnIndex("mimeType"));
        attachment.filePath = cursor.getString(cursor.getColumnIndex("path"));
        attachment.storageKey = cursor.getString(cursor.getColumnIndex("thumb"));
        attachment.fileName = cursor.getString(cursor.getColumnIndex("name"));
        attachment.progress = cursor.getInt(cursor.getColumnIndex("s3_bucket_id"));
        // The row's status column is read into serverId.
        attachment.serverId = cursor.getInt(cursor.getColumnIndex("status"));
        attachment.remoteUrl = cursor.getString(cursor.getColumnIndex("s3_bucket_url"));
        attachments.add(attachment);
      }
    }
    cursor.close();
  }


  /**
   * @param almanacss array list to contain data
   * @param userId    user id to search for
   * @param classId   to filter by
   * @param type      to filter by
   */
  public void getAlmanacs(@NonNull ArrayList<Almanac> almanacss, @NonNull int userId, @NonNull int classId, int type) {
    // Returns entries matching all three filters; classId is compared with class_section_id, which
    // insertAlmanac fills from getCount. Each matching entry runs one more query to load its
    // media.
    SQLiteDatabase database = instance.getReadableDatabase();

    Cursor cursor = database.rawQuery("Select * From Almanac where user_id=" + userId + " and class_section_id=" + classId + " and activity_type=" + type, null);

    if (cursor.getCount() > 0) {
      while (cursor.moveToNext()) {
        Almanac log = new Almanac();
        log.logId = cursor.getInt(cursor.getColumnIndex("id"));
        log.type = cursor.getInt(cursor.getColumnIndex("activity_type"));
        log.count = cursor.getInt(cursor.getColumnIndex("class_section_id"));
        log.status = cursor.getInt(cursor.getColumnIndex("status"));
        int percentage = cursor.getInt(cursor.getColumnIndex("percentage"));
        log.visibility = cursor.getInt(cursor.getColumnIndex("notice_for"));
        log.author = cursor.getString(cursor.getColumnIndex("send_to_user_ids"));
        // The title column, which insertAlmanac filled with the homework text, is read into
        // comment.
        log.comment = cursor.getString(cursor.getColumnIndex("title"));
        log.homework = cursor.getString(cursor.getColumnIndex("description"));
        log.title = cursor.getString(cursor.getColumnIndex("local_created"));
        getMediaForLog(log.images, log.logId);
        almanacss.add(log);


      }
    }
    cursor.close();
  }


  public void updateAlmanacStatus(int id, @NonNull int status) {
    ContentValues values = new ContentValues();
    SQLiteDatabase database = instance.getWritableDatabase();
    database.beginTransaction();
    values.put("status", status);
    database.update("Almanac", values, "id=" + id, null);
    values.clear();
    database.setTransactionSuccessful();
    database.endTransaction();
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Builds both tables at the current version, already including notice_for, title and
    // send_to_user_ids, which onUpgrade adds to older files.
    db.execSQL("create table Almanac(id integer primary key autoincrement,user_id integer,activity_type integer,class_section_id text,local_created text,description text,status integer,notice_for text,title text,send_to_user_ids text,percentage integer);");
    db.execSQL("create table AlmanacMedia(id integer primary key autoincrement, log_id integer, mediaType integer,path text, extension text,thumb text, sourceType text, name text,mimeType text,s3_bucket_url text, s3_bucket_id integer, status integer);");
  }


  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    // Files below version 2 lack notice_for and title.
    if (oldVersion < 2) {
      String query = "ALTER TABLE Almanac ADD COLUMN  notice_for integer";
      db.execSQL(query);
      query = "ALTER TABLE Almanac ADD COLUMN  title text";
      db.execSQL(query);
    }

    // onUpgrade is called only when the versions differ, so this runs on every upgrade; from
    // version 1 both blocks run, from version 2 only this one.
    if (oldVersion != newVersion) {
      String query = "ALTER TABLE Almanac ADD COLUMN  send_to_user_ids text";
      db.execSQL(query);
    }
  }
}
