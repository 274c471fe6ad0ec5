/*
 * Owns the SQLite file coscamera.db at schema version 7 through a single process-wide
 * SQLiteOpenHelper. A fresh install gets all nine tables from onCreate inside one transaction. An
 * existing file at an older version is brought forward by onUpgrade, which replays per-step raw
 * SQL scripts through DatabaseUtils. DbService and PersonalMessageProvider both obtain this helper
 * from getInstance, so they share one instance.
 */
package com.dorvalor.camera.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper{


	/**
	 * Raising this value makes onUpgrade run one step per version between the stored version and
	 * this one; for example, going from 7 to 8 looks up from_7_to_8.
	 */
	private static final int DATABASE_VERSION = 7;
	private static final String DATABASE_NAME = "coscamera.db";
    
	private static DatabaseHelper instance = null;
	
	/**
	 * Application context, kept for the raw resource lookups in onUpgrade.
	 */
	private Context context;
	
	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Synchronized lazy singleton. It stores the application context rather than the caller's, so
	 * the long-lived instance does not hold on to an Activity. Later calls ignore their context
	 * argument.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		if(instance == null) {
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// All CREATE TABLE statements share one transaction. If any of them throws SQLException,
		// the catch returns before setTransactionSuccessful, and endTransaction in finally rolls
		// back every table created so far without reporting the error.
		try {
			db.beginTransaction();
		    // The table name is spelled categroy_info, and queries must use that exact spelling.
		    String createCategroyInfoSQL = "CREATE TABLE categroy_info(" +
		    		"_id INTEGER PRIMARY KEY," +
		    		"id INTEGER," +
		    		"name TEXT," +
		    		"type INTEGER," +
		    		"pic TEXT," +
		    		"count INTEGER," +
		    		"updateTime INTEGER," +
		    		"isUpdate INTEGER," +
		    		"isInuse INTEGER DEFAULT 0" +
		    	");";
		    db.execSQL(createCategroyInfoSQL);
		    
		    // Creating watermark template table
		    String createWaterMarkConfigInfoSQL = "CREATE TABLE watermark_configinfo(" +
		    		"_id INTEGER PRIMARY KEY," +
		    		"id TEXT," +
		    		"name TEXT," +
		    		"isDefault INTEGER DEFAULT 0," +
		    		"version INTEGER DEFAULT 0," +
		    		"count INTEGER DEFAULT 0," +
		    		"pic TEXT," +
		    		"picSmall TEXT," +
		    		"description TEXT," +
		    		"waterMarkCategoryLocalStatus INTEGER  DEFAULT 0," +
		    		"downloadState INTEGER  DEFAULT 0," +
		    		"downloadedSize INTEGER DEFAULT 0," +
		    		"currentSize INTEGER DEFAULT 0," +
		    		"downloadLink TEXT," +
		    		"updateTime INTEGER DEFAULT 0," +
		    		"downloadTime INTEGER DEFAULT 0" +
		    		");";
		    db.execSQL(createWaterMarkConfigInfoSQL);
		    
		    String createUserInfoSQL = "CREATE TABLE userinfo ("
		    		+ "_id INTEGER PRIMARY KEY,"
		    		+ "id INTEGER,"
		    		+ "userPic TEXT,"
					+ "userName TEXT,"
					+ "openID TEXT,"
					+ "phoneNumber TEXT,"
					+ "password TEXT,"
					+ "sex INTEGER,"
					+ "address TEXT,"
					+ "PersonalitySignature TEXT,"
					+ "fansCount INTEGER,"
					+ "followCount INTEGER,"
					+ "trendCount INTEGER,"
					+ "country TEXT ,"
					+ "province TEXT,"
					+ "area TEXT,"
					+ "upPushSwitch INTEGER,"
					+ "commentPushSwitch INTEGER,"
					+ "followPushSwitch INTEGER,"
					+ "unreadTrendUpCount INTEGER,"
					+ "unreadFollowCount INTEGER,"
					+ "unreadCommentCount INTEGER,"
					+ "tagCount INTEGER"
					+ ");";
		    db.execSQL(createUserInfoSQL);
		    
		    String createMaterialUseSQL = "CREATE TABLE materialuse ("
		    		+ "_id INTEGER PRIMARY KEY,"
		    		+ "materialID TEXT,"
		    		+ "useCount INTEGER"
		    		+ ");";
		    db.execSQL(createMaterialUseSQL);
		    
		    String createCommentUpSQL = "CREATE TABLE commentupmetadata ("
		    		+ "_id INTEGER PRIMARY KEY,"
		    		+ "commentID INTEGER,"
		    		+ "upTime INTEGER"
		    		+ ");";
		    db.execSQL(createCommentUpSQL);
		    
		    String createCollageSampleItemMetadataSQL = "CREATE TABLE collagesampleitemmetadata ("
		    		+ "_id INTEGER PRIMARY KEY,"
		    		+ "id TEXT,"
		    		+ "sampleimage TEXT,"
		    		+ "maskimage TEXT,"
		    		+ "imagepointelements TEXT,"
		    		+ "isdefault INTEGER DEFAULT 0,"
		    		+ "collegetype INTEGER DEFAULT 0,"
		    		+ "textPointElements TEXT"
		    		+ ");";
		    db.execSQL(createCollageSampleItemMetadataSQL);
		    
		    String createTextSampleItemMetadataSQL = "CREATE TABLE textsampleitemmetadata ("
		    		+ "_id INTEGER PRIMARY KEY,"
		    		+ "id TEXT,"
		    		+ "textDefault TEXT,"
		    		+ "maskimage TEXT,"
		    		+ "textPointElements TEXT,"
		    		+ "isdefault INTEGER DEFAULT 0"
		    		+ ");";
		    db.execSQL(createTextSampleItemMetadataSQL);
		    
		    // Column names here must stay in step with MetaData.PersonalMessageMetaData, which
		    // PersonalMessageProvider uses for its projection map and where clauses.
		    String createPersonalMessageMetadataSQL = "CREATE TABLE personalmessagemetadata ("
		    		+ "_id INTEGER PRIMARY KEY,"
		    		+ "messageID INTEGER,"
		    		+ "speakerId INTEGER,"
		    		+ "speakerHeadIcon TEXT,"
		    		+ "speakerNickName TEXT,"
		    		+ "audienceId INTEGER,"
		    		+ "audienceHeadIcon TEXT,"
		    		+ "audienceNickName TEXT,"
		    		+ "content TEXT,"
		    		+ "readState INTEGER,"
		    		+ "createTime INTEGER DEFAULT 0"
		    		+ ");";
		    db.execSQL(createPersonalMessageMetadataSQL);
		    
		    String createPersonalMessageRelationshipMetadataSQL = "CREATE TABLE personalmessagerelationshipmetadata ("
		    		+ "_id INTEGER PRIMARY KEY,"
		    		+ "id INTEGER,"
		    		+ "speakerId INTEGER,"
		    		+ "speakerHeadIcon TEXT,"
		    		+ "speakerNickName TEXT,"
		    		+ "audienceId INTEGER,"
		    		+ "audienceHeadIcon TEXT,"
		    		+ "audienceNickName TEXT,"
		    		+ "lastedChatContent TEXT,"
		    		+ "unReadCount INTEGER,"
		    		+ "lastedChatTime INTEGER DEFAULT 0"
		    		+ ");";
		    db.execSQL(createPersonalMessageRelationshipMetadataSQL);
		    
		    db.setTransactionSuccessful();
		} catch(SQLException e) {
			return;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every step shares one transaction. An SQLException from any script is printed and the
		// whole upgrade is rolled back. A RuntimeException from readAndExecuteSQLScript for an
		// unreadable script is not caught here and propagates after endTransaction.
		try {
			db.beginTransaction();
			// 数据库版本升级
			for (int i = oldVersion; i < newVersion; i++) {
				// Step i moves the schema from version i to i+1, so upgrading from 5 to 7 runs
				// from_5_to_6 and then from_6_to_7 from res/raw, in that order.
				String fileName = String.format("from_%d_to_%d", i, i + 1);
				// Android会将添加了'@'的资源编译为数字，使用字符串可以获取它的数字ID
				// 注意：如果没有任何需要更新的Schema，是不需要创建SQL脚本的
				int fileId = context.getResources().getIdentifier(fileName, "raw", context.getPackageName());
				// getIdentifier returns 0 when no such raw resource exists, and that step is then
				// skipped.
				if(fileId != 0) {
					DatabaseUtils.getDatabaseUtilsInstance().readAndExecuteSQLScript(db,	context, fileId);
				}
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}
	
}
