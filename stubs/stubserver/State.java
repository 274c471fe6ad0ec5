// Replacement for the app's API server (not available): the server's data, kept in memory — accounts,
// SMS codes, posts with pictures and tags, comments, likes, follows, tags, messages, chat notes, ads,
// activities, the start-screen settings, sticker packs and material use counts — with the operations
// the API performs on them, the JSON shapes the app reads, and the seed data. Tests reach it through
// ApiServer.state().
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

public final class State {

	public static final class User {
		public final int id;
		public String phone, passwordMd5, nickName, userPic;
		public String signature = "", country = "", province = "", area = "", openId = "";
		/** "qq" or "weibo" for an account made by a third-party sign-in (openId is then that service's id). */
		public String openType = "";
		public int sex;
		/** Ids of the users this user follows, oldest first. */
		public final LinkedHashSet<Integer> following = new LinkedHashSet<>();
		/** Ids of the tags this user follows, oldest first. */
		public final LinkedHashSet<Integer> followedTags = new LinkedHashSet<>();

		User(int id) {
			this.id = id;
		}
	}

	public static final class Post {
		public final int id, authorId;
		public final String content, pic, color;
		public final int width, height;
		public final long createTime;
		/** Ids of the users who liked it, oldest first. */
		public final LinkedHashSet<Integer> likers = new LinkedHashSet<>();
		public final List<TagSpot> spots = new ArrayList<>();
		public boolean deleted;

		Post(int id, int authorId, String content, String pic, int width, int height, String color, long createTime) {
			this.id = id;
			this.authorId = authorId;
			this.content = content;
			this.pic = pic;
			this.width = width;
			this.height = height;
			this.color = color;
			this.createTime = createTime;
		}
	}

	/** A tag placed on a post's picture at x, y (as the app sent them). */
	public static final class TagSpot {
		public final int id, tagId;
		public final String x, y;

		TagSpot(int id, int tagId, String x, String y) {
			this.id = id;
			this.tagId = tagId;
			this.x = x;
			this.y = y;
		}
	}

	public static final class Tag {
		public final int id;
		public final String name;
		public String descriptions = "", pic, thumbnailPic, color;
		/** -1 ordinary, 0 activity tag. */
		public int type = -1;
		public boolean recommended, official;
		public int width, height;
		public final long createTime;

		Tag(int id, String name, long createTime) {
			this.id = id;
			this.name = name;
			this.createTime = createTime;
		}
	}

	public static final class Comment {
		public final int id, postId, authorId;
		/** 0 for a comment on the post; else the top-level comment this reply sits under. */
		public final int parentId;
		/** The comment replied to (0 for a top-level comment) and the user it answers. */
		public final int replyToId, targetUserId;
		public final String text;
		public int upCount;
		public final long createTime;

		Comment(int id, int postId, int authorId, int parentId, int replyToId, int targetUserId, String text, long createTime) {
			this.id = id;
			this.postId = postId;
			this.authorId = authorId;
			this.parentId = parentId;
			this.replyToId = replyToId;
			this.targetUserId = targetUserId;
			this.text = text;
			this.createTime = createTime;
		}
	}

	/** Message boxes as the app queries them (/message type). */
	public static final int BOX_SYSTEM = 0, BOX_LIKE = 1, BOX_FOLLOW = 2, BOX_COMMENT = 3;

	public static final class Message {
		public final int id, box, recipientId;
		/** 0 system, 1 like, 2 follow, 3 comment, 4 reply. */
		public final int messageType;
		public final int operatorId, targetId;
		public final String content, cosType, url, urlTitle;
		/** 0 unread, 1 read. */
		public int status;
		public final long createTime;

		Message(int id, int box, int recipientId, int messageType, int operatorId, int targetId, String content,
				String cosType, String url, String urlTitle, long createTime) {
			this.id = id;
			this.box = box;
			this.recipientId = recipientId;
			this.messageType = messageType;
			this.operatorId = operatorId;
			this.targetId = targetId;
			this.content = content;
			this.cosType = cosType;
			this.url = url;
			this.urlTitle = urlTitle;
			this.createTime = createTime;
		}
	}

	public static final class Note {
		public final int id, fromId, toId;
		public final String content;
		public final long createTime;

		Note(int id, int fromId, int toId, String content, long createTime) {
			this.id = id;
			this.fromId = fromId;
			this.toId = toId;
			this.content = content;
			this.createTime = createTime;
		}
	}

	public static final class Ad {
		public final int id;
		public final String title, url, pic;
		public int clicks;

		Ad(int id, String title, String url, String pic) {
			this.id = id;
			this.title = title;
			this.url = url;
			this.pic = pic;
		}
	}

	/** A slider entry: type 0 web page (url), 1 sticker pack (targetId), 2 tag activity (targetId = tag id). */
	public static final class Activity {
		public final int id, type, targetId;
		public final String title, description, pic, url, topicUrl;
		public final long createTime;

		Activity(int id, int type, int targetId, String title, String description, String pic, String url,
				String topicUrl, long createTime) {
			this.id = id;
			this.type = type;
			this.targetId = targetId;
			this.title = title;
			this.description = description;
			this.pic = pic;
			this.url = url;
			this.topicUrl = topicUrl;
			this.createTime = createTime;
		}
	}

	public static final class Pack {
		public final int id;
		public final String name, description, pic, picSmall;
		public final List<String> materialIds = new ArrayList<>();
		public int version = 1, downloads;
		public long updateTime;
		/** Current zip: its URL and length (the "size" the app is told). */
		public String link;
		public int size;

		Pack(int id, String name, String description, String pic, String picSmall) {
			this.id = id;
			this.name = name;
			this.description = description;
			this.pic = pic;
			this.picSmall = picSmall;
		}
	}

	public static final class Report {
		/** "trend" or "comment". */
		public final String kind;
		public final int targetId, reportCustomerId;
		public final String description, content;

		Report(String kind, int targetId, int reportCustomerId, String description, String content) {
			this.kind = kind;
			this.targetId = targetId;
			this.reportCustomerId = reportCustomerId;
			this.description = description;
			this.content = content;
		}
	}

	private static final int[] PALETTE = {0xE57373, 0x64B5F6, 0x81C784, 0xFFB74D, 0xBA68C8, 0x4DB6AC, 0xF06292, 0x90A4AE};

	final Media media = new Media();
	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<Integer, Post> posts = new LinkedHashMap<>();
	final Map<Integer, Tag> tags = new LinkedHashMap<>();
	final Map<Integer, Comment> comments = new LinkedHashMap<>();
	final Map<Integer, Message> messages = new LinkedHashMap<>();
	final List<Note> notes = new ArrayList<>();
	final Map<Integer, Ad> ads = new LinkedHashMap<>();
	final Map<Integer, Activity> activities = new LinkedHashMap<>();
	final Map<Integer, Pack> packs = new LinkedHashMap<>();
	/** Files the file host served, oldest first, as "<status> <path>". */
	final List<String> served = new ArrayList<>();
	final List<Report> reports = new ArrayList<>();
	final Map<String, Integer> materialUse = new LinkedHashMap<>();
	final Map<String, String> smsCodes = new LinkedHashMap<>();
	boolean forcedUpdate;
	String backgroundImage, appDownloadLink;

	private int nextUser = 1, nextPost = 1, nextTag = 1, nextSpot = 1, nextComment = 1, nextMessage = 1, nextNote = 1,
			nextAd = 1, nextActivity = 1, nextPack = 101, nextUpload = 1, nextBackground = 1;
	private final Random random = new Random();

	State() {
		seed();
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	private static int colour(int n) {
		return PALETTE[Math.floorMod(n, PALETTE.length)];
	}

	static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- operations the API performs

	User createUser(String phone, String passwordMd5) {
		User user = new User(nextUser++);
		user.phone = phone;
		user.passwordMd5 = passwordMd5;
		user.nickName = "用户" + (phone.length() > 4 ? phone.substring(phone.length() - 4) : phone);
		user.userPic = media.putPng("/img/avatar-" + user.id + ".png", 96, 96, colour(user.id), false);
		users.put(user.id, user);
		return user;
	}

	User userByPhone(String phone) {
		return first(users.values(), user -> user.phone != null && user.phone.equals(phone));
	}

	User userByOpenId(String type, String openId) {
		return first(users.values(), user -> user.openType.equals(type) && user.openId.equals(openId));
	}

	/** An account without phone and password, signed in through the third-party service type. */
	User createThirdUser(String type, String openId, String nickName, String userPic, int sex) {
		User user = new User(nextUser++);
		user.passwordMd5 = "";
		user.openType = type;
		user.openId = openId;
		user.nickName = nickName.isEmpty() ? "用户" + user.id : nickName;
		user.userPic = userPic.isEmpty() ? media.putPng("/img/avatar-" + user.id + ".png", 96, 96, colour(user.id), false) : userPic;
		user.sex = sex;
		users.put(user.id, user);
		return user;
	}

	String sendSms(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(phone, code);
		System.out.println("[stubserver] SMS code for " + phone + ": " + code);
		return code;
	}

	/** True when code is the last one sent to phone; it is then used up. */
	boolean takeSmsCode(String phone, String code) {
		String sent = smsCodes.get(phone);
		if (sent == null || !sent.equals(code)) {
			return false;
		}
		smsCodes.remove(phone);
		return true;
	}

	/** Stores an uploaded file and returns its URL. */
	String storeUpload(byte[] data, String fileName) {
		String safe = fileName == null ? "file" : fileName.replaceAll("[^A-Za-z0-9._-]", "_");
		return media.put("/upload/" + (nextUpload++) + "-" + safe, data, Media.typeOf(safe));
	}

	Post sendPost(User author, byte[] picture, String fileName, String content, String tagsJson) {
		String pic = storeUpload(picture, fileName);
		Object[] info = Media.describeImage(picture);
		int width = info == null ? 640 : (Integer) info[0];
		int height = info == null ? 640 : (Integer) info[1];
		String color = info == null ? Media.color(colour(nextPost)) : (String) info[2];
		Post post = new Post(nextPost++, author.id, content == null ? "" : content, pic, width, height, color, now());
		posts.put(post.id, post);
		// tags: [{"<name>":{"x":"<float>","y":"<float>"}}, ...]
		if (tagsJson != null && tagsJson.trim().startsWith("[")) {
			for (Object item : (List<?>) Json.parse(tagsJson)) {
				if (!(item instanceof Map)) {
					continue;
				}
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) item).entrySet()) {
					String name = String.valueOf(entry.getKey()).trim();
					if (name.isEmpty()) {
						continue;
					}
					Map<?, ?> xy = entry.getValue() instanceof Map ? (Map<?, ?>) entry.getValue() : Collections.emptyMap();
					Tag tag = tagByName(name);
					if (tag == null) {
						tag = createTag(name, post.pic, post.pic, width, height, color);
					}
					post.spots.add(new TagSpot(nextSpot++, tag.id, String.valueOf(xy.containsKey("x") ? xy.get("x") : "0"),
							String.valueOf(xy.containsKey("y") ? xy.get("y") : "0")));
				}
			}
		}
		return post;
	}

	Tag createTag(String name, String pic, String thumbnailPic, int width, int height, String color) {
		Tag tag = new Tag(nextTag++, name, now());
		tag.pic = pic;
		tag.thumbnailPic = thumbnailPic;
		tag.width = width;
		tag.height = height;
		tag.color = color;
		tags.put(tag.id, tag);
		return tag;
	}

	Tag tagByName(String name) {
		return first(tags.values(), tag -> tag.name.equalsIgnoreCase(name));
	}

	/** False when already liked. A like tells the author (box 1). */
	boolean like(Post post, User user) {
		if (!post.likers.add(user.id)) {
			return false;
		}
		if (post.authorId != user.id) {
			addMessage(BOX_LIKE, post.authorId, 1, user.id, post.id, "赞了你的照片", "", "", "");
		}
		return true;
	}

	/** A comment on post, or a reply to the comment replyTo (null for none); tells the one answered. */
	Comment comment(User user, Post post, Comment replyTo, String text) {
		Comment comment;
		if (replyTo == null) {
			comment = new Comment(nextComment++, post.id, user.id, 0, 0, post.authorId, text, now());
		} else {
			int parentId = replyTo.parentId == 0 ? replyTo.id : replyTo.parentId;
			comment = new Comment(nextComment++, post.id, user.id, parentId, replyTo.id, replyTo.authorId, text, now());
		}
		comments.put(comment.id, comment);
		if (comment.targetUserId != user.id) {
			addMessage(BOX_COMMENT, comment.targetUserId, replyTo == null ? 3 : 4, user.id, post.id, text, "", "", "");
		}
		return comment;
	}

	/** False when already following. A follow tells the one followed (box 2). */
	boolean follow(User fan, User target) {
		if (!fan.following.add(target.id)) {
			return false;
		}
		addMessage(BOX_FOLLOW, target.id, 2, fan.id, target.id, "关注了你", "", "", "");
		return true;
	}

	Message addMessage(int box, int recipientId, int messageType, int operatorId, int targetId, String content,
			String cosType, String url, String urlTitle) {
		Message message = new Message(nextMessage++, box, recipientId, messageType, operatorId, targetId, content,
				cosType, url, urlTitle, now());
		messages.put(message.id, message);
		return message;
	}

	/**
	 * Null when from already wrote to "to" and "to" never answered (the app shows "ta回复以后才能开启畅聊模式哦"
	 * for code 505).
	 */
	Note sendNote(User from, User to, String content) {
		boolean wrote = false, answered = false;
		for (Note note : notes) {
			wrote |= note.fromId == from.id && note.toId == to.id;
			answered |= note.fromId == to.id && note.toId == from.id;
		}
		if (wrote && !answered) {
			return null;
		}
		Note note = new Note(nextNote++, from.id, to.id, content, now());
		notes.add(note);
		return note;
	}

	Pack createPack(String name, String description, int materialCount) {
		int id = nextPack++;
		int rgb = colour(id);
		Pack pack = new Pack(id, name, description,
				media.putPng("/packs/" + id + "/cover.png", 480, 270, rgb, false),
				media.putPng("/packs/" + id + "/cover_s.png", 160, 90, rgb, false));
		for (int n = 1; n <= materialCount; n++) {
			pack.materialIds.add(String.valueOf(id * 100 + n));
		}
		packs.put(id, pack);
		buildPackZip(pack);
		return pack;
	}

	/** (Re)builds the pack's zip for its current version: sticker_<id>/config.json and the images. */
	void buildPackZip(Pack pack) {
		String dir = "sticker_" + pack.id + "/";
		Map<String, byte[]> entries = new LinkedHashMap<>();
		List<Object> materialList = new ArrayList<>();
		for (int n = 0; n < pack.materialIds.size(); n++) {
			String materialId = pack.materialIds.get(n);
			int rgb = colour(pack.id + n + pack.version);
			byte[] pic = Media.png(128, 128, rgb, true);
			byte[] small = Media.png(48, 48, rgb, true);
			entries.put(dir + "m" + (n + 1) + ".png", pic);
			entries.put(dir + "m" + (n + 1) + "_s.png", small);
			media.put("/packs/" + pack.id + "/m" + (n + 1) + ".png", pic, "image/png");
			media.put("/packs/" + pack.id + "/m" + (n + 1) + "_s.png", small, "image/png");
			materialList.add(Json.obj("id", materialId, "pic", "m" + (n + 1) + ".png", "picSmall", "m" + (n + 1) + "_s.png",
					"targetId", String.valueOf(pack.id)));
		}
		Map<String, byte[]> zip = new LinkedHashMap<>();
		zip.put(dir + "config.json", Json.write(Json.obj("id", String.valueOf(pack.id), "name", pack.name,
				"materialList", materialList)).getBytes(StandardCharsets.UTF_8));
		zip.putAll(entries);
		byte[] bytes = Media.zip(zip);
		pack.link = media.put("/packs/sticker_" + pack.id + "_v" + pack.version + ".zip", bytes, "application/zip");
		pack.size = bytes.length;
		pack.updateTime = now();
	}

	Activity createActivity(int type, String title, String description, int targetId) {
		int id = nextActivity++;
		String pic = media.putPng("/img/activity-" + id + ".png", 480, 200, colour(id + 3), false);
		String url = "", topicUrl = "";
		if (type == 0) {
			url = media.putHtml("/pages/activity-" + id + ".html", title, description);
		} else if (type == 2) {
			// Shown as the activity's picture; the app opens the tag from there.
			url = media.putPng("/img/activity-" + id + "-detail.png", 360, 500, colour(id + 4), false);
		}
		Activity activity = new Activity(id, type, targetId, title, description, pic, url, topicUrl, now());
		activities.put(id, activity);
		return activity;
	}

	Ad createAd(String title) {
		int id = nextAd++;
		Ad ad = new Ad(id, title, media.putHtml("/pages/ad-" + id + ".html", title, "广告页面 " + id),
				media.putPng("/img/ad-" + id + ".png", 360, 640, colour(id + 5), false));
		ads.put(id, ad);
		return ad;
	}

	/** A new start-screen background; the app downloads its "_large" variant. */
	String createBackground() {
		int n = nextBackground++;
		int rgb = colour(n + 6);
		media.putPng("/img/bg/background-" + n + "_large.png", 360, 640, rgb, false);
		backgroundImage = media.putPng("/img/bg/background-" + n + ".png", 180, 320, rgb, false);
		return backgroundImage;
	}

	// ---------------------------------------------------------------- counts and JSON shapes

	/** The items that pass test, in their order. */
	static <T> List<T> where(Collection<T> items, Predicate<T> test) {
		List<T> list = new ArrayList<>();
		for (T item : items) {
			if (test.test(item)) {
				list.add(item);
			}
		}
		return list;
	}

	/** The first item that passes test, or null. */
	private static <T> T first(Collection<T> items, Predicate<T> test) {
		List<T> found = where(items, test);
		return found.isEmpty() ? null : found.get(0);
	}

	int fansCount(User user) {
		return where(users.values(), other -> other.following.contains(user.id)).size();
	}

	List<Post> postsBy(int userId) {
		return where(posts.values(), post -> !post.deleted && post.authorId == userId);
	}

	int unread(int userId, int box) {
		return where(messages.values(), message -> message.recipientId == userId && message.box == box
				&& message.status == 0).size();
	}

	List<Comment> commentsOf(Post post) {
		return where(comments.values(), comment -> comment.postId == post.id);
	}

	List<Comment> children(int parentId) {
		return where(comments.values(), comment -> comment.parentId == parentId);
	}

	/**
	 * UserData. "follow" is whether viewerId follows the user. Both spellings openId (single
	 * object) and openID (list rows) are sent. Phone and password only go to the user himself.
	 */
	Map<String, Object> userJson(User user, int viewerId) {
		User viewer = users.get(viewerId);
		boolean self = viewerId == user.id;
		return Json.obj("id", user.id, "userPic", user.userPic, "nickName", user.nickName,
				"openId", user.openId, "openID", user.openId,
				"phoneNumber", self && user.phone != null ? user.phone : "", "password", self ? user.passwordMd5 : "",
				"signature", user.signature, "sex", user.sex,
				"followCount", user.following.size(), "fansCount", fansCount(user), "trendCount", postsBy(user.id).size(),
				"follow", viewer != null && viewer.following.contains(user.id),
				"country", user.country, "province", user.province, "area", user.area,
				"upPushSwitch", 1, "commentPushSwitch", 1, "followPushSwitch", 1,
				"unreadTrendUpCount", unread(user.id, BOX_LIKE), "unreadFollowCount", unread(user.id, BOX_FOLLOW),
				"unreadCommentCount", unread(user.id, BOX_COMMENT), "tagCount", user.followedTags.size());
	}

	/** SquareData as seen by viewerId (up = liked, follow = follows the author). */
	Map<String, Object> postJson(Post post, int viewerId) {
		User author = users.get(post.authorId);
		User viewer = users.get(viewerId);
		List<Object> upList = new ArrayList<>();
		List<Integer> likers = new ArrayList<>(post.likers);
		Collections.reverse(likers);
		for (int likerId : likers) {
			User liker = users.get(likerId);
			if (liker != null && upList.size() < 8) {
				upList.add(Json.obj("customerId", liker.id, "nickName", liker.nickName, "userPic", liker.userPic));
			}
		}
		List<Object> coordinates = new ArrayList<>();
		for (TagSpot spot : post.spots) {
			Tag tag = tags.get(spot.tagId);
			coordinates.add(Json.obj("id", spot.id, "trendId", post.id, "tagId", spot.tagId,
					"tagName", tag == null ? "" : tag.name, "x", spot.x, "y", spot.y));
		}
		return Json.obj("id", post.id, "customerId", post.authorId, "pic", post.pic,
				"picHight", post.height, "picWidth", post.width, "content", post.content,
				"upCount", post.likers.size(), "shareCount", 0, "commentCount", commentsOf(post).size(), "reCount", 0,
				"createTime", post.createTime,
				"nickName", author == null ? "" : author.nickName, "userPic", author == null ? "" : author.userPic,
				"up", post.likers.contains(viewerId),
				"follow", viewer != null && viewer.following.contains(post.authorId),
				"backgroundColor", post.color, "upList", upList, "coordinatesList", coordinates);
	}

	List<Post> postsWithTag(Tag tag) {
		return where(posts.values(), post -> !post.deleted && first(post.spots, spot -> spot.tagId == tag.id) != null);
	}

	int tagFollowers(Tag tag) {
		return where(users.values(), user -> user.followedTags.contains(tag.id)).size();
	}

	/** TagEntity; follow = viewerId follows the tag. */
	Map<String, Object> tagJson(Tag tag, int viewerId) {
		User viewer = users.get(viewerId);
		List<Post> tagged = postsWithTag(tag);
		int ups = 0;
		for (Post post : tagged) {
			ups += post.likers.size();
		}
		return Json.obj("id", tag.id, "categoryId", 0, "name", tag.name, "descriptions", tag.descriptions,
				"pic", tag.pic, "thumbnailPic", tag.thumbnailPic, "trendCount", tagged.size(), "upCount", ups,
				"popular", tagged.size() + ups + tagFollowers(tag), "type", tag.type, "recommend", tag.recommended ? 1 : 0,
				"createTime", tag.createTime, "status", "1", "follow", viewer != null && viewer.followedTags.contains(tag.id),
				"picWidth", tag.width, "picHeight", tag.height, "backgroundColor", tag.color);
	}

	/**
	 * CommentData. A comment on the post carries its author in customerId/nickName/userPic and
	 * childMap {next, list = its first 5 replies}. A reply carries its author in
	 * replayUserId/replayName/replayUserPic and the user it answers in customerId/nickName/userPic.
	 */
	Map<String, Object> commentJson(Comment comment) {
		User author = users.get(comment.authorId);
		Map<String, Object> json;
		if (comment.parentId == 0) {
			List<Comment> children = children(comment.id);
			List<Object> firstFive = new ArrayList<>();
			for (Comment child : children.subList(0, Math.min(5, children.size()))) {
				firstFive.add(commentJson(child));
			}
			json = Json.obj("id", comment.id, "customerId", comment.authorId, "targetId", comment.postId, "type", 0,
					"comment", comment.text, "nickName", name(author), "userPic", pic(author), "upCount", comment.upCount,
					"replayId", 0, "replayCount", children.size(), "replayUserId", 0, "createTime", comment.createTime,
					"isInuse", 1, "replayUserPic", "", "replayName", "", "parentId", 0,
					"childMap", Json.obj("next", children.size() > 5, "list", firstFive));
		} else {
			User target = users.get(comment.targetUserId);
			json = Json.obj("id", comment.id, "customerId", comment.targetUserId, "targetId", comment.postId, "type", 0,
					"comment", comment.text, "nickName", name(target), "userPic", pic(target), "upCount", comment.upCount,
					"replayId", comment.replyToId, "replayCount", 0, "replayUserId", comment.authorId,
					"createTime", comment.createTime, "isInuse", 1, "replayUserPic", pic(author), "replayName", name(author),
					"parentId", comment.parentId);
		}
		return json;
	}

	private static String name(User user) {
		return user == null ? "" : user.nickName;
	}

	private static String pic(User user) {
		return user == null ? "" : user.userPic;
	}

	/** MessageData; customerId is the owner of the post concerned (else the recipient). */
	Map<String, Object> messageJson(Message message) {
		User operator = users.get(message.operatorId);
		Post post = message.box == BOX_LIKE || message.box == BOX_COMMENT ? posts.get(message.targetId) : null;
		return Json.obj("id", message.id, "customerId", post != null ? post.authorId : message.recipientId,
				"messageType", message.messageType, "operatorId", message.operatorId,
				"operatorPic", pic(operator), "operatorName", name(operator),
				"operatorSignature", operator == null ? "" : operator.signature, "targetId", message.targetId,
				"trendPic", post == null || post.deleted ? "" : post.pic, "trendContent", post == null ? "" : post.content,
				"content", message.content, "createTime", message.createTime, "cosType", message.cosType,
				"url", message.url, "urlTitle", message.urlTitle, "status", message.status);
	}

	Map<String, Object> activityJson(Activity a) {
		return Json.obj("id", a.id, "pic", a.pic, "title", a.title, "description", a.description, "type", a.type,
				"targetId", a.targetId, "url", a.url, "topicUrl", a.topicUrl, "status", 1, "createTime", a.createTime,
				"isInuse", 1, "updatetime", a.createTime);
	}

	/** WaterMarkCategoryInfo; with details, also materialList with absolute picture URLs. */
	Map<String, Object> packJson(Pack pack, boolean details) {
		Map<String, Object> json = Json.obj("id", String.valueOf(pack.id), "name", pack.name, "version", pack.version,
				"count", pack.materialIds.size(), "pic", pack.pic, "picSmall", pack.picSmall,
				"description", pack.description, "size", pack.size, "link", pack.link, "updateTime", pack.updateTime);
		if (details) {
			List<Object> materialList = new ArrayList<>();
			for (int n = 0; n < pack.materialIds.size(); n++) {
				materialList.add(Json.obj("id", pack.materialIds.get(n),
						"pic", Media.FILES_URL + "/packs/" + pack.id + "/m" + (n + 1) + ".png",
						"picSmall", Media.FILES_URL + "/packs/" + pack.id + "/m" + (n + 1) + "_s.png",
						"targetId", String.valueOf(pack.id)));
			}
			json.put("materialList", materialList);
		}
		return json;
	}

	// ---------------------------------------------------------------- hooks for tests

	/** A registered account (password in plain text; the server keeps its MD5 as the app sends it). */
	public synchronized int addUser(String phone, String password, String nickName) {
		User user = createUser(phone, md5(password));
		user.nickName = nickName;
		return user.id;
	}

	public synchronized User user(int id) {
		return users.get(id);
	}

	public synchronized User findUserByPhone(String phone) {
		return userByPhone(phone);
	}

	/** The last SMS code sent to phone and not yet used, or null. */
	public synchronized String lastSmsCode(String phone) {
		return smsCodes.get(phone);
	}

	/** A post with a generated picture; each tag name is placed on it (created when new). */
	public synchronized int addPost(int userId, String content, String... tagNames) {
		List<Object> tagList = new ArrayList<>();
		for (int i = 0; i < tagNames.length; i++) {
			tagList.add(Json.obj(tagNames[i], Json.obj("x", String.valueOf(40f + 60f * i), "y", String.valueOf(80f + 50f * i))));
		}
		int n = nextPost;
		byte[] picture = Media.png(n % 2 == 0 ? 480 : 400, n % 3 == 0 ? 400 : 520, colour(n), false);
		return sendPost(users.get(userId), picture, "post.png", content, Json.write(tagList)).id;
	}

	public synchronized Post post(int id) {
		return posts.get(id);
	}

	/** A comment by userId on postId, or a reply when replyToCommentId is not 0. */
	public synchronized int addComment(int postId, int userId, int replyToCommentId, String text) {
		return comment(users.get(userId), posts.get(postId), comments.get(replyToCommentId), text).id;
	}

	public synchronized Comment commentById(int id) {
		return comments.get(id);
	}

	public synchronized void addLike(int postId, int userId) {
		like(posts.get(postId), users.get(userId));
	}

	public synchronized void addFollow(int fanId, int targetId) {
		follow(users.get(fanId), users.get(targetId));
	}

	public synchronized int addTag(String name, boolean recommended, boolean official) {
		int id = nextTag;
		int rgb = colour(id + 2);
		Tag tag = createTag(name, media.putPng("/img/tag-" + id + ".png", 300, 200, rgb, false),
				media.putPng("/img/tag-" + id + "_s.png", 150, 100, rgb, false), 300, 200, Media.color(rgb));
		tag.recommended = recommended;
		tag.official = official;
		tag.descriptions = name + " 的照片都在这里";
		return tag.id;
	}

	public synchronized Tag tag(int id) {
		return tags.get(id);
	}

	public synchronized void addTagFollow(int userId, int tagId) {
		users.get(userId).followedTags.add(tagId);
	}

	/** A system message (box 0): cosType "1" opens pack targetId, "2" opens url, "0" is plain text. */
	public synchronized int addSystemMessage(int userId, String content, String cosType, int targetId, String url, String urlTitle) {
		return addMessage(BOX_SYSTEM, userId, 0, 0, targetId, content, cosType, url, urlTitle).id;
	}

	/** Messages sent to userId, oldest first. */
	public synchronized List<Message> messagesFor(int userId) {
		return where(messages.values(), message -> message.recipientId == userId);
	}

	/** A chat note, bypassing the "answer first" rule. */
	public synchronized int addNote(int fromId, int toId, String content) {
		Note note = new Note(nextNote++, fromId, toId, content, now());
		notes.add(note);
		return note.id;
	}

	public synchronized List<Note> notes() {
		return new ArrayList<>(notes);
	}

	public synchronized Pack pack(int id) {
		return packs.get(id);
	}

	/** Files the file host served, oldest first, as "<status> <path>" (206: part of a file, for a Range request). */
	public synchronized List<String> served() {
		return new ArrayList<>(served);
	}

	/** A new version of the pack: version + 1, new zip (new link and size). */
	public synchronized void updatePack(int id) {
		Pack pack = packs.get(id);
		pack.version++;
		buildPackZip(pack);
	}

	/** Material id to use count, as uploaded through /material/use. */
	public synchronized Map<String, Integer> materialUse() {
		return new LinkedHashMap<>(materialUse);
	}

	public synchronized Ad ad(int id) {
		return ads.get(id);
	}

	/** A new slider entry (newest first in the list). */
	public synchronized int addActivity(int type, String title, int targetId) {
		return createActivity(type, title, title, targetId).id;
	}

	/**
	 * A new tag activity (type 2, targetId = tag id) that has its own web page (topicUrl) when withPage, else
	 * neither page nor picture.
	 */
	public synchronized int addTagActivity(String title, int tagId, boolean withPage) {
		int id = nextActivity++;
		String topicUrl = withPage ? media.putHtml("/pages/activity-" + id + ".html", title, title) : "";
		activities.put(id, new Activity(id, 2, tagId, title, title,
				media.putPng("/img/activity-" + id + ".png", 480, 200, colour(id + 3), false), "", topicUrl, now()));
		return id;
	}

	/** Ends every slider entry (the slider list is then empty). */
	public synchronized void clearActivities() {
		activities.clear();
	}

	public synchronized void setForcedUpdate(boolean forced) {
		forcedUpdate = forced;
	}

	/** Replaces the start-screen background; returns its URL. */
	public synchronized String newBackground() {
		return createBackground();
	}

	public synchronized List<Report> reports() {
		return new ArrayList<>(reports);
	}

	// ---------------------------------------------------------------- seed

	private void seed() {
		appDownloadLink = media.put("/app/camera-update.apk",
				Media.zip(Collections.singletonMap("readme.txt", "update package".getBytes(StandardCharsets.UTF_8))),
				"application/vnd.android.package-archive");
		createBackground();

		int sakura = addUser("13800000001", "123456", "小樱");
		int ali = addUser("13800000002", "123456", "阿狸");
		int editor = addUser("13800000003", "123456", "官方小编");
		User first = users.get(sakura);
		first.signature = "喜欢拍照的女孩";
		first.country = "中国";
		first.province = "广东";
		first.area = "深圳";
		users.get(ali).sex = 1;
		users.get(ali).signature = "吃货一枚";
		users.get(editor).sex = 1;
		users.get(editor).signature = "官方账号";

		int travel = addTag("旅行", true, false);
		int food = addTag("美食", true, false);
		addTag("萌宠", true, false);
		addTag("自拍", true, false);
		int festival = addTag("夏日祭", false, false);
		tags.get(festival).type = 0;
		for (String brand : new String[] {"Apple", "Canon", "Fujifilm", "Leica", "Nikon", "Sony"}) {
			addTag(brand, false, true);
		}
		addTagFollow(sakura, travel);
		addTagFollow(sakura, food);

		addFollow(ali, sakura);
		addFollow(sakura, editor);

		int sunset = addPost(sakura, "海边的日落", "旅行");
		int lunch = addPost(ali, "今天的午饭", "美食", "Canon");
		int welcome = addPost(editor, "欢迎来到广场，夏日祭活动开始啦", "夏日祭");
		addPost(sakura, "我家的猫", "萌宠");
		addLike(sunset, ali);
		addLike(sunset, editor);
		addLike(lunch, sakura);
		int nice = addComment(sunset, ali, 0, "好美！");
		addComment(sunset, sakura, nice, "谢谢～");
		addComment(sunset, editor, 0, "赞");
		int ask = addComment(welcome, sakura, 0, "期待活动");
		for (int i = 1; i <= 6; i++) {
			addComment(welcome, i % 2 == 0 ? sakura : editor, ask, "回复第" + i + "条");
		}

		Pack summer = createPack("夏日", "清凉夏日贴纸", 4);
		createPack("萌宠", "猫猫狗狗贴纸", 6);
		createPack("节日", "节日祝福贴纸", 3);

		addSystemMessage(sakura, "新贴纸包「夏日」上线啦", "1", summer.id, "", "");
		String notice = media.putHtml("/pages/notice-1.html", "夏日祭", "活动说明");
		addSystemMessage(sakura, "夏日祭活动开始了", "2", 0, notice, "夏日祭");
		addSystemMessage(ali, "欢迎加入", "0", 0, "", "");
		addNote(ali, sakura, "你好呀");

		createAd("夏日贴纸上新");
		createActivity(1, "夏日贴纸包", "下载夏日贴纸", summer.id);
		createActivity(2, "夏日祭", "带上 #夏日祭 标签晒照片", festival);
		createActivity(0, "拍照大赛", "参加拍照大赛赢好礼", 0);
	}
}
