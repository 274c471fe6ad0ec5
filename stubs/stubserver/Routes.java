// Replacement for the app's API server (not available): the API requests. Each route reads the
// request's parameters, changes or reads State, and answers in the envelope every caller of the app
// can read: {code: 101 | error, success: 1 | 0, message, info, data}.
package stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import stubserver.ApiServer.Request;
import stubserver.State.Ad;
import stubserver.State.Comment;
import stubserver.State.Message;
import stubserver.State.Note;
import stubserver.State.Pack;
import stubserver.State.Post;
import stubserver.State.Report;
import stubserver.State.Tag;
import stubserver.State.User;

final class Routes {

	static final int OK = 101, BAD_INPUT = 102, EXISTS = 103, NOT_FOUND = 104, WRONG_CODE = 105, ANSWER_FIRST = 505;

	private Routes() {
	}

	static Map<String, Object> ok(String message, Object data) {
		Map<String, Object> reply = Json.obj("code", OK, "success", 1, "message", message, "info", message);
		if (data != null) {
			reply.put("data", data);
		}
		return reply;
	}

	static Map<String, Object> fail(int code, String message) {
		return Json.obj("code", code, "success", 0, "message", message, "info", message);
	}

	/** One page of items: {next, list}. Pages count from 1. */
	private static <T> Map<String, Object> page(List<T> items, int page, int size, Function<T, Object> toJson) {
		int from = Math.max(0, (Math.max(page, 1) - 1) * size);
		List<Object> list = new ArrayList<>();
		for (int i = from; i < Math.min(items.size(), from + size); i++) {
			list.add(toJson.apply(items.get(i)));
		}
		return Json.obj("next", from + size < items.size(), "list", list);
	}

	private static <T> List<T> newestFirst(Collection<T> items) {
		List<T> list = new ArrayList<>(items);
		Collections.reverse(list);
		return list;
	}

	private static boolean isPhone(String phone) {
		return phone.matches("1\\d{10}");
	}

	/** The reply for route (path under /mhcapi/api/ or /passport/api/, no slashes around), or null when unknown. */
	static Map<String, Object> handle(State s, String route, Request r) {
		switch (route) {
			// ---- start screens
			case "ad": {
				if (s.ads.isEmpty()) {
					return fail(NOT_FOUND, "暂无广告");
				}
				Ad ad = newestFirst(s.ads.values()).get(0);
				return ok("成功", Json.obj("id", ad.id, "title", ad.title, "url", ad.url, "pic", ad.pic));
			}
			case "ad/click": {
				Ad ad = s.ads.get(r.num("adverId"));
				if (ad == null) {
					return fail(NOT_FOUND, "广告不存在");
				}
				ad.clicks++;
				return ok("成功", null);
			}
			case "material/use": {
				Object data;
				try {
					data = Json.parse(r.str("data"));
				} catch (RuntimeException e) {
					return fail(BAD_INPUT, "数据格式错误");
				}
				if (!(data instanceof Map)) {
					return fail(BAD_INPUT, "数据格式错误");
				}
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
					int count = ApiServer.toInt(String.valueOf(entry.getValue()));
					s.materialUse.merge(String.valueOf(entry.getKey()), count, Integer::sum);
				}
				return ok("成功", null);
			}
			case "start/background":
				return ok("成功", Json.obj("forcedUpdating", s.forcedUpdate ? 1 : 0, "appDownloadLink", s.appDownloadLink,
						"backgroundImage", s.backgroundImage));
			case "slider": {
				List<Object> list = new ArrayList<>();
				for (State.Activity activity : newestFirst(s.activities.values())) {
					list.add(s.activityJson(activity));
				}
				return ok("成功", list);
			}

			// ---- accounts
			case "sms/sendByApp": {
				String phone = r.str("phoneNumber");
				if (!isPhone(phone)) {
					return fail(BAD_INPUT, "手机号码格式不正确");
				}
				s.sendSms(phone);
				return ok("验证码已发送", null);
			}
			case "customer/register": {
				String phone = r.str("phoneNumber");
				if (!isPhone(phone)) {
					return fail(BAD_INPUT, "手机号码格式不正确");
				}
				if (s.userByPhone(phone) != null) {
					return fail(EXISTS, "该手机号已注册");
				}
				if (r.str("password").isEmpty()) {
					return fail(BAD_INPUT, "密码不能为空");
				}
				if (!s.takeSmsCode(phone, r.str("code"))) {
					return fail(WRONG_CODE, "验证码错误");
				}
				User user = s.createUser(phone, r.str("password"));
				return ok("注册成功", s.userJson(user, user.id));
			}
			case "customer/login": {
				User user = s.userByPhone(r.str("phoneNumber"));
				if (user == null) {
					return fail(NOT_FOUND, "该手机号尚未注册");
				}
				if (!user.passwordMd5.equalsIgnoreCase(r.str("password"))) {
					return fail(BAD_INPUT, "密码错误");
				}
				return ok("登录成功", s.userJson(user, user.id));
			}
			case "customer/thirdLogin": {
				// Sign-in through QQ or Weibo: the account of that type + openId, made on its first sign-in
				// from the nickName, userPic and sex the service gave.
				String type = r.str("type");
				if (!(type.equals("qq") || type.equals("weibo")) || r.str("openId").isEmpty()) {
					return fail(BAD_INPUT, "第三方登录信息不完整");
				}
				User user = s.userByOpenId(type, r.str("openId"));
				if (user == null) {
					user = s.createThirdUser(type, r.str("openId"), r.str("nickName"), r.str("userPic"), r.num("sex"));
				}
				return ok("登录成功", s.userJson(user, user.id));
			}
			case "customer/pass/change": {
				User user = s.userByPhone(r.str("phoneNumber"));
				if (user == null) {
					return fail(NOT_FOUND, "该手机号尚未注册");
				}
				if (r.str("password").isEmpty()) {
					return fail(BAD_INPUT, "密码不能为空");
				}
				if (!s.takeSmsCode(user.phone, r.str("code"))) {
					return fail(WRONG_CODE, "验证码错误");
				}
				user.passwordMd5 = r.str("password");
				return ok("密码修改成功", null);
			}
			case "customer/setBaseInfo": {
				User user = s.users.get(r.num("customerId"));
				if (user == null) {
					return fail(NOT_FOUND, "用户不存在");
				}
				ApiServer.Upload file = r.files.get("file");
				if (file != null && file.data.length > 0) {
					user.userPic = s.storeUpload(file.data, file.fileName);
				}
				if (!r.str("nickName").isEmpty()) {
					user.nickName = r.str("nickName");
				}
				if (r.has("sex")) {
					user.sex = r.num("sex");
				}
				if (r.has("signature")) {
					user.signature = r.str("signature");
				}
				if (r.has("country")) {
					user.country = r.str("country");
				}
				if (r.has("province")) {
					user.province = r.str("province");
				}
				if (r.has("area")) {
					user.area = r.str("area");
				}
				return ok("保存成功", s.userJson(user, user.id));
			}
			case "customer": {
				// id = the viewer, userId = the page owner (the viewer's own page when absent).
				int viewerId = r.num("id");
				User owner = s.users.get(r.num("userId") > 0 ? r.num("userId") : viewerId);
				if (owner == null) {
					return fail(NOT_FOUND, "用户不存在");
				}
				return ok("成功", s.userJson(owner, viewerId));
			}
			case "customer/follow":
			case "customer/cancelFollow": {
				// id = the user to (un)follow, userId = the follower.
				User target = s.users.get(r.num("id"));
				User fan = s.users.get(r.num("userId"));
				if (target == null || fan == null) {
					return fail(NOT_FOUND, "用户不存在");
				}
				if (route.equals("customer/follow")) {
					if (target == fan) {
						return fail(BAD_INPUT, "不能关注自己");
					}
					return s.follow(fan, target) ? ok("关注成功", null) : fail(EXISTS, "已经关注过了");
				}
				return fan.following.remove(target.id) ? ok("取消关注成功", null) : fail(EXISTS, "尚未关注");
			}
			case "customer/getFans":
			case "customer/getFollower": {
				// id = whose fans / follows, userId = the viewer.
				User owner = s.users.get(r.num("id"));
				if (owner == null) {
					return fail(NOT_FOUND, "用户不存在");
				}
				List<User> list = new ArrayList<>();
				if (route.equals("customer/getFans")) {
					for (User user : newestFirst(s.users.values())) {
						if (user.following.contains(owner.id)) {
							list.add(user);
						}
					}
				} else {
					for (int id : newestFirst(owner.following)) {
						list.add(s.users.get(id));
					}
				}
				int viewerId = r.num("userId");
				return ok("成功", page(list, r.num("page"), 20, user -> s.userJson(user, viewerId)));
			}
			case "customer/upCustomer": {
				Post post = s.posts.get(r.num("trendId"));
				if (post == null || post.deleted) {
					return fail(NOT_FOUND, "该照片已被删除");
				}
				List<User> likers = new ArrayList<>();
				for (int id : newestFirst(post.likers)) {
					likers.add(s.users.get(id));
				}
				int viewerId = r.num("userId");
				return ok("成功", page(likers, r.num("page"), 20, user -> s.userJson(user, viewerId)));
			}

			// ---- posts
			case "trends": {
				// type 0 latest, 1 recommended (most likes and comments), 2 by the users customerId follows and his own.
				int viewerId = r.num("customerId");
				User viewer = s.users.get(viewerId);
				List<Post> list = State.where(newestFirst(s.posts.values()), post -> !post.deleted && (r.num("type") != 2
						|| viewer != null && (viewer.following.contains(post.authorId) || post.authorId == viewerId)));
				if (r.num("type") == 1) {
					list.sort((a, b) -> (b.likers.size() + s.commentsOf(b).size()) - (a.likers.size() + s.commentsOf(a).size()));
				}
				return ok("成功", page(list, r.num("page"), 10, post -> s.postJson(post, viewerId)));
			}
			case "trends/me": {
				// customerId = the viewer, userId = whose posts (the viewer's own when absent).
				int viewerId = r.num("customerId");
				int ownerId = r.num("userId") > 0 ? r.num("userId") : viewerId;
				return ok("成功", page(newestFirst(s.postsBy(ownerId)), r.num("page"), 10, post -> s.postJson(post, viewerId)));
			}
			case "trends/tagTrend": {
				Tag tag = s.tags.get(r.num("tagId"));
				if (tag == null) {
					return fail(NOT_FOUND, "标签不存在");
				}
				int viewerId = r.num("customerId");
				Map<String, Object> data = page(newestFirst(s.postsWithTag(tag)), r.num("page"), 10, post -> s.postJson(post, viewerId));
				data.put("tag", s.tagJson(tag, viewerId));
				return ok("成功", data);
			}
			case "trends/up": {
				Post post = s.posts.get(r.num("trendId"));
				User user = s.users.get(r.num("customerId"));
				if (user == null) {
					return fail(NOT_FOUND, "请先登录");
				}
				if (post == null || post.deleted) {
					return fail(NOT_FOUND, "该照片已被删除");
				}
				return s.like(post, user) ? ok("点赞成功", null) : fail(EXISTS, "已经赞过了");
			}
			case "trends/details": {
				Post post = s.posts.get(r.num("trendId"));
				if (post == null || post.deleted) {
					return fail(NOT_FOUND, "该照片已被删除");
				}
				return ok("成功", s.postJson(post, r.num("customerId")));
			}
			case "trends/delete": {
				Post post = s.posts.get(r.num("trendId"));
				if (post == null || post.deleted) {
					return fail(NOT_FOUND, "该照片已被删除");
				}
				if (post.authorId != r.num("customerId")) {
					return fail(BAD_INPUT, "只能删除自己的照片");
				}
				post.deleted = true;
				return ok("删除成功", null);
			}
			case "trends/send": {
				User user = s.users.get(r.num("customerId"));
				if (user == null) {
					return fail(NOT_FOUND, "请先登录");
				}
				ApiServer.Upload file = r.files.get("file");
				if (file == null || file.data.length == 0) {
					return fail(BAD_INPUT, "请选择图片");
				}
				Post post;
				try {
					post = s.sendPost(user, file.data, file.fileName, r.str("content"), r.str("tags"));
				} catch (RuntimeException e) {
					return fail(BAD_INPUT, "标签格式错误");
				}
				return ok("发布成功", s.postJson(post, user.id));
			}
			case "report/commit": {
				Post post = s.posts.get(r.num("trendId"));
				if (post == null) {
					return fail(NOT_FOUND, "该照片已被删除");
				}
				s.reports.add(new Report("trend", post.id, r.num("reportCustomerId"), r.str("description"), r.str("content")));
				return ok("举报成功，我们会尽快处理", null);
			}

			// ---- comments
			case "comment": {
				Post post = s.posts.get(r.num("trendId"));
				if (post == null || post.deleted) {
					return fail(NOT_FOUND, "该照片已被删除");
				}
				List<Comment> top = State.where(newestFirst(s.commentsOf(post)), comment -> comment.parentId == 0);
				if (top.isEmpty()) {
					return fail(NOT_FOUND, "还没有评论");
				}
				return ok("成功", page(top, r.num("page"), 10, s::commentJson));
			}
			case "comment/childComment": {
				// The replies after the 5 sent inside the parent's childMap.
				List<Comment> children = s.children(r.num("parentId"));
				List<Object> list = new ArrayList<>();
				for (Comment child : children.subList(Math.min(5, children.size()), children.size())) {
					list.add(s.commentJson(child));
				}
				return ok("成功", list);
			}
			case "comment/commit": {
				User user = s.users.get(r.num("customerId"));
				Post post = s.posts.get(r.num("trendId"));
				if (user == null) {
					return fail(NOT_FOUND, "请先登录");
				}
				if (post == null || post.deleted) {
					return fail(NOT_FOUND, "该照片已被删除");
				}
				if (r.str("comment").trim().isEmpty()) {
					return fail(BAD_INPUT, "评论内容不能为空");
				}
				Comment replyTo = null;
				if (r.num("commentId") != 0) {
					replyTo = s.comments.get(r.num("commentId"));
					if (replyTo == null || replyTo.postId != post.id) {
						return fail(NOT_FOUND, "评论不存在");
					}
				}
				return ok("评论成功", s.commentJson(s.comment(user, post, replyTo, r.str("comment"))));
			}
			case "comment/upComment": {
				Comment comment = s.comments.get(r.num("commentId"));
				if (comment == null) {
					return fail(NOT_FOUND, "评论不存在");
				}
				comment.upCount++;
				return ok("点赞成功", null);
			}
			case "comment/report/commit": {
				Comment comment = s.comments.get(r.num("commentId"));
				if (comment == null) {
					return fail(NOT_FOUND, "评论不存在");
				}
				s.reports.add(new Report("comment", comment.id, r.num("reportCustomerId"), r.str("description"), comment.text));
				return ok("举报成功，我们会尽快处理", null);
			}

			// ---- tags
			case "tag": {
				// The tags userId follows, newest first.
				User user = s.users.get(r.num("userId"));
				if (user == null) {
					return fail(NOT_FOUND, "用户不存在");
				}
				List<Tag> list = new ArrayList<>();
				for (int id : newestFirst(user.followedTags)) {
					list.add(s.tags.get(id));
				}
				return ok("成功", page(list, r.num("page"), 20, tag -> s.tagJson(tag, user.id)));
			}
			case "tag/follow":
			case "tag/cancelFollow": {
				User user = s.users.get(r.num("userId"));
				Tag tag = s.tags.get(r.num("tagId"));
				if (user == null || tag == null) {
					return fail(NOT_FOUND, user == null ? "请先登录" : "标签不存在");
				}
				if (route.equals("tag/follow")) {
					return user.followedTags.add(tag.id) ? ok("关注成功", null) : fail(EXISTS, "已经关注过了");
				}
				return user.followedTags.remove(tag.id) ? ok("取消关注成功", null) : fail(EXISTS, "尚未关注");
			}
			case "tag/recommend": {
				List<Object> list = new ArrayList<>();
				for (Tag tag : s.tags.values()) {
					if (tag.recommended) {
						list.add(s.tagJson(tag, r.num("userId")));
					}
				}
				return ok("成功", list);
			}
			case "tag/official": {
				// Official (product) tags grouped under the upper-case first letter of their name.
				Map<String, Object> groups = new TreeMap<>();
				for (Tag tag : s.tags.values()) {
					String letter = tag.name.substring(0, 1).toUpperCase();
					if (tag.official && letter.matches("[A-Z]")) {
						@SuppressWarnings("unchecked")
						List<Object> group = (List<Object>) groups.computeIfAbsent(letter, k -> new ArrayList<>());
						group.add(s.tagJson(tag, r.num("userId")));
					}
				}
				return ok("成功", groups);
			}

			// ---- search: type "" everything (first 20 of each), 1 users, 2 posts
			case "search": {
				String key = r.str("key").trim().toLowerCase();
				boolean any = !key.isEmpty();
				List<User> users = State.where(s.users.values(), user -> any && user.nickName.toLowerCase().contains(key));
				List<Tag> tags = State.where(s.tags.values(), tag -> any && tag.name.toLowerCase().contains(key));
				List<Post> posts = State.where(newestFirst(s.posts.values()), post -> any && !post.deleted
						&& (post.content.toLowerCase().contains(key) || !State.where(post.spots,
								spot -> s.tags.get(spot.tagId).name.toLowerCase().contains(key)).isEmpty()));
				if (r.num("type") == 1) {
					return ok("成功", page(users, r.num("page"), 20, user -> s.userJson(user, 0)));
				}
				if (r.num("type") == 2) {
					return ok("成功", page(posts, r.num("page"), 20, post -> s.postJson(post, 0)));
				}
				List<Object> tagList = new ArrayList<>();
				for (Tag tag : tags) {
					tagList.add(s.tagJson(tag, 0));
				}
				return ok("成功", Json.obj(
						"trendCount", posts.size(), "trendList", page(posts, 1, 20, post -> s.postJson(post, 0)).get("list"),
						"tagCount", tags.size(), "tagList", tagList,
						"customerCount", users.size(), "customerList", page(users, 1, 20, user -> s.userJson(user, 0)).get("list")));
			}

			// ---- messages: type 0 system, 1 likes, 2 follows, 3 comments
			case "message": {
				List<Message> list = State.where(newestFirst(s.messages.values()),
						message -> message.recipientId == r.num("userId") && message.box == r.num("type"));
				return ok("成功", page(list, r.num("page"), 20, s::messageJson));
			}
			case "message/read": {
				Message message = s.messages.get(r.num("messageId"));
				if (message == null) {
					return fail(NOT_FOUND, "消息不存在");
				}
				message.status = 1;
				return ok("成功", null);
			}
			case "message/read/all": {
				for (Message message : s.messages.values()) {
					if (message.recipientId == r.num("userId") && message.box == r.num("type")) {
						message.status = 1;
					}
				}
				return ok("已全部标记为已读", null);
			}
			case "note/send": {
				User from = s.users.get(r.num("userId"));
				User to = s.users.get(r.num("id"));
				if (from == null || to == null) {
					return fail(NOT_FOUND, "用户不存在");
				}
				if (r.str("content").trim().isEmpty()) {
					return fail(BAD_INPUT, "内容不能为空");
				}
				Note note = s.sendNote(from, to, r.str("content"));
				if (note == null) {
					return fail(ANSWER_FIRST, "对方回复以后才能继续发送");
				}
				return ok("发送成功", Json.obj("id", note.id, "content", note.content, "createTime", note.createTime));
			}

			// ---- material library
			case "column":
				return ok("成功", Collections.singletonList(Json.obj("id", 1, "name", "贴纸", "type", 1,
						"count", s.packs.size(), "pic", s.packs.isEmpty() ? "" : s.packs.values().iterator().next().pic,
						"updateTime", System.currentTimeMillis(), "isUpdate", 0, "isInuse", 1)));
			case "sticker": {
				List<Pack> list = new ArrayList<>(s.packs.values());
				list.sort((a, b) -> Long.compare(b.updateTime, a.updateTime));
				List<Object> data = new ArrayList<>();
				for (Pack pack : list) {
					data.add(s.packJson(pack, false));
				}
				return ok("成功", data);
			}
			case "sticker/details":
			case "sticker/down": {
				Pack pack = s.packs.get(r.num("id"));
				if (pack == null) {
					return fail(NOT_FOUND, "贴纸包不存在");
				}
				if (route.equals("sticker/down")) {
					pack.downloads++;
					return ok("成功", null);
				}
				return ok("成功", s.packJson(pack, true));
			}
			default:
				return null;
		}
	}
}
