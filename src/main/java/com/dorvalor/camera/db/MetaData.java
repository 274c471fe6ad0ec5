/*
 * Groups column-name holders, one nested class per table. Each inherits _ID ("_id") from
 * BaseColumns, which matches the _id INTEGER PRIMARY KEY column of every table. Private
 * constructors keep all of them from being instantiated.
 */
package com.dorvalor.camera.db;

import android.provider.BaseColumns;

public class MetaData {

	private MetaData() {
	}
	
	public static final class CategoryInfoMetaData implements BaseColumns {


		private CategoryInfoMetaData() {
		}
		
	}
	
	public static final class WaterMarkCategoryInfoMetaData implements BaseColumns {
		private WaterMarkCategoryInfoMetaData() {}
	}
	
	public static final class WaterMarkIconInfoMetaData implements BaseColumns {
		private WaterMarkIconInfoMetaData() {}
	}
	
	public static final class UserInfoMetaData implements BaseColumns {
		private UserInfoMetaData() {}
		
	}

	public static final class MaterialUseMetaData implements BaseColumns {
		private MaterialUseMetaData() {}
		
	}
	
	public static final class CommentUpMetaData implements BaseColumns {
		private CommentUpMetaData() {}
		
	}
	
	public static final class CollageSampleItemMetaData implements BaseColumns {
		private CollageSampleItemMetaData() {}
		
	}
	
	public static final class TextSampleItemMetaData implements BaseColumns {
		private TextSampleItemMetaData() {}
		
	}
	
	/**
	 * Only this holder lists its columns. TABLE_NAME and every constant must match
	 * personalmessagemetadata as created in DatabaseHelper.onCreate, because
	 * PersonalMessageProvider builds its projection and where clauses from them.
	 */
	public static final class PersonalMessageMetaData implements BaseColumns {
		private PersonalMessageMetaData() {}
		
		public static final String TABLE_NAME = "personalmessagemetadata";
		
		public static final String MESSAGE_ID = "messageID";
		public static final String SPEAKER_ID = "speakerId";
		public static final String SPEAKER_HEAD_ICON = "speakerHeadIcon";
		public static final String SPEAKER_NICK_NAME = "speakerNickName";
		public static final String AUDIENCE_ID = "audienceId";
		public static final String AUDIENCE_HEAD_ICON = "audienceHeadIcon";
		public static final String AUDIENCE_NICK_NAME = "audienceNickName";
		public static final String CONTENT = "content";
		public static final String READ_STATE = "readState";
		/**
		 * This column is created with DEFAULT 0, so rows inserted without it read back as 0.
		 */
		public static final String CREATE_TIME = "createTime";
		
	}
	
	public static final class PersonalMessageRelationshipMetaData implements BaseColumns {
		private PersonalMessageRelationshipMetaData() {}
		
	}
}
