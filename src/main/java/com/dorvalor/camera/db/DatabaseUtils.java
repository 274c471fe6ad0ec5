/*
 * Runs multi-statement SQL scripts stored as raw resources against an open database, as
 * DatabaseHelper.onUpgrade requires. readAndExecuteSQLScript opens and closes the resource, and
 * executeSQLScript splits its text into statements.
 */
package com.dorvalor.camera.db;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorvalor.camera.util.DebugUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DatabaseUtils {

	private static DatabaseUtils instance;
	private final static String logTag = DebugUtil.makeTag(DatabaseUtils.class);
	
	private DatabaseUtils() {}
	
	/**
	 * Lines are joined with newlines until a trimmed line ends in ';', and then the buffer runs as
	 * one statement; for example, "CREATE TABLE t (" followed by "a INTEGER);" executes together.
	 * Text after the last semicolon is never executed.
	 */
	private void executeSQLScript(SQLiteDatabase db, BufferedReader reader) throws IOException {
		String line;
		StringBuilder statement = new StringBuilder();
		while ((line = reader.readLine()) != null) {
			statement.append(line);
			statement.append("\n");
			if (line.trim().endsWith(";")) {
				String statementString = statement.toString();
				Log.e(logTag,"execute sql:" + statementString);
				db.execSQL(statementString);
				statement = new StringBuilder();
			}
		}
	}
	
	public static synchronized DatabaseUtils getDatabaseUtilsInstance() {
		
		DebugUtil.logVerbose(logTag, "get instance");
		if(instance == null) {
			instance = new DatabaseUtils();
		}
		return instance;
	}
	
	/**
	 * The reader is closed before the stream in finally. An IOException is rethrown as a
	 * RuntimeException, which callers catching only SQLException do not intercept.
	 */
	public void readAndExecuteSQLScript(SQLiteDatabase db , Context ctx, Integer resourceId) {
		// Android 上下文对象与资源对象
		Resources res = ctx.getResources();
		try {
			InputStream inputStream = res.openRawResource(resourceId);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			try {
				// 执行SQL查询脚本
				executeSQLScript(db, reader);
			} finally {
				reader.close();
				inputStream.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("Unable to read SQL script", e);
		}
	}
}
