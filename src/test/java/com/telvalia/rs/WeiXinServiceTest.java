/*
 * Exercises the /rs/weixin endpoints of the running server: message replies from keyword rules and
 * events, forwarding to customer service, access-token caching, materials, menus, broadcasts and
 * published articles, OAuth login, and JS-SDK signing. The keyword rules are reset once before all
 * tests. Several tests read results back from the database, from Redis or from the record and
 * article endpoints. The material and broadcast tests run ffmpeg from the PATH to make their
 * sample files.
 */
package com.telvalia.rs;

import static com.telvalia.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.af.plugins.AESUtil;
import com.jalrotix.proj.wechat.handle.TextMessageHandler;
import com.telvalia.config.SystemConfig;
import com.telvalia.redis.RedisUtil;
import com.telvalia.sql.SqlServer;
import com.telvalia.util.WechatApiUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import redis.clients.jedis.Jedis;

/**
 * /rs/weixin：消息、公众号管理、登录
 */
public class WeiXinServiceTest {

	/**
	 * The template's three %s take the sender, the MsgType and extra XML elements, in that order;
	 * ToUserName and CreateTime stay fixed.
	 */
	private static final String MSG = "<xml><ToUserName><![CDATA[gh_1]]></ToUserName><FromUserName><![CDATA[%s]]></FromUserName>"
			+ "<CreateTime>1700000000</CreateTime><MsgType><![CDATA[%s]]></MsgType>%s</xml>";

	private static String message(String from, String type, String fields) throws Exception {
		// The reply body is returned as is, and an empty string means no reply.
		return send(request("/rs/weixin").POST(HttpRequest.BodyPublishers.ofString(String.format(MSG, from, type, fields)))).body();
	}

	@BeforeAll
	public static void rules() throws Exception {
		SqlServer sql = bean(SqlServer.class);
		sql.runSQL("delete from t_keywordreply");
		sql.runSQL("insert into t_keywordreply (f_keyword, f_type, f_autoreply_info, f_match_mode, f_state) values "
				+ "('营业厅', 'text', '营业厅在示例路1号', 'equal', '启用'), ('缴费', 'text', '请点菜单我要缴费', 'contains', '启用'), "
				+ "('停气', 'text', '不应回复', 'contains', '停用')");
	}

	@Test
	public void verifyServerEchoes() throws Exception {
		// A GET with echostr gets it back on both the main path and the per-filiale cc path.
		assertEquals("x1", send(request("/rs/weixin?echostr=x1")).body());
		assertEquals("x2", send(request("/rs/weixin/cc/" + FILIALE + "?echostr=x2")).body());
	}

	@Test
	public void messagesAreAnsweredByTheirHandler() throws Exception {
		String reply = message("oText", "text", "<Content><![CDATA[怎么缴费]]></Content><MsgId>1</MsgId>");
		// The reply is addressed back to the sender, and 怎么缴费 matches the contains rule 缴费.
		assertTrue(reply.contains("<ToUserName>oText</ToUserName>") && reply.contains("请点菜单我要缴费"), reply);
		// 停气了 matches only the disabled rule, so nothing is sent back.
		assertEquals("", message("oText", "text", "<Content><![CDATA[停气了]]></Content><MsgId>2</MsgId>"));
		// For voice, the Recognition text is matched against the rules, and 营业厅 hits the exact
		// rule.
		assertTrue(message("oVoice", "voice", "<MediaId>m</MediaId><Recognition><![CDATA[营业厅]]></Recognition><MsgId>3</MsgId>")
				.contains("营业厅在示例路1号"));
		assertTrue(message("oNew", "event", "<Event><![CDATA[subscribe]]></Event>").contains("感谢您关注"));
		String scene = "s" + UUID.randomUUID();
		// A subscribe with a qrscene_ key must store the scene without that prefix in
		// t_followinfo, which is checked below.
		assertTrue(message("oScan", "event", "<Event><![CDATA[subscribe]]></Event><EventKey><![CDATA[qrscene_" + scene
				+ "]]></EventKey><Ticket>t</Ticket>").contains("<ToUserName>oScan</ToUserName>"));
		assertEquals(1, bean(SqlServer.class).query("select * from t_followinfo where f_openid = 'oScan' and f_scene_key = ?", scene).length());
		assertEquals("", message("oImage", "image", "<PicUrl>http://p</PicUrl><MediaId>m</MediaId><MsgId>4</MsgId>"));
	}

	@Test
	public void keywordModes() throws Exception {
		TextMessageHandler text = bean(TextMessageHandler.class);
		assertEquals("营业厅在示例路1号", text.keywordProcess("营业厅").getString("f_autoreply_info"));
		// 精确匹配的规则不按包含匹配
		assertNull(text.keywordProcess("营业厅在哪"));
		// Contains rules match anywhere in the text.
		assertEquals("请点菜单我要缴费", text.keywordProcess("我要缴费啊").getString("f_autoreply_info"));
		assertNull(text.keywordProcess("你好"));
	}

	@Test
	public void customServiceGetsTheMessage() throws Exception {
		String content = "客服" + UUID.randomUUID();
		HttpResponse<String> response = send(request("/rs/weixin/cc/" + FILIALE).POST(HttpRequest.BodyPublishers.ofString(
				String.format(MSG, "oCcc", "text", "<Content><![CDATA[" + content + "]]></Content><MsgId>9</MsgId>"))));
		// The cc path answers success at once. The message reaches the record endpoint later, so
		// the loop polls for up to 5 s (50 × 100 ms).
		assertEquals("success", response.body());
		for (int i = 0; i < 50 && !standin("/standin/record?name=ccc").toString().contains(content); i++) {
			Thread.sleep(100);
		}
		assertTrue(standin("/standin/record?name=ccc").toString().contains(content));
	}

	@Test
	public void tokensAreIssuedCachedAndChecked() throws Exception {
		// The default token and the token for FILIALE must be the same value cached in Redis under
		// wechatApiToken@ plus the appid.
		String token = get("/rs/weixin/tk");
		assertEquals(token, get("/rs/weixin/tk/" + FILIALE));
		assertEquals(token, RedisUtil.getInstance().get("wechatApiToken@" + APPID));
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			// 缓存到 expires_in - 180 秒
			long ttl = jedis.ttl("wechatApiToken@" + APPID);
			// The lower bound leaves slack for the time passed since the token was cached.
			assertTrue(ttl > 6000 && ttl <= 7020, "ttl " + ttl);
		}
		assertEquals(204, send(authorized("/rs/weixin/refreshToken")).statusCode());
		assertEquals(204, send(authorized("/rs/weixin/clearQuota")).statusCode());
		// An unknown filiale makes the token lookup fail with 500.
		assertEquals(500, send(authorized("/rs/weixin/tk/nosuch")).statusCode());
		WechatApiUtil api = bean(WechatApiUtil.class);
		String wrongApp = "wx5f1c0a9b3d2e4f61";
		// Rejected credentials raise an error carrying errcode 40125, and nothing is cached for
		// that appid.
		RuntimeException refused = assertThrows(RuntimeException.class, () -> api.getAuthToken(wrongApp, "bad-secret"));
		assertTrue(refused.getMessage().contains("40125"), refused.getMessage());
		assertNull(RedisUtil.getInstance().get("wechatApiToken@" + wrongApp));
	}

	@Test
	public void materialsUploadListGetAndDelete() throws Exception {
		// Sample files get a nanoTime-based name on each run, so uploads from earlier runs do not
		// collide.
		Path dir = Files.createTempDirectory("material");
		String name = "m" + System.nanoTime();
		Path image = dir.resolve(name + ".png");
		Path video = dir.resolve(name + ".mp4");
		Path voice = dir.resolve(name + ".wav");
		ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240", "-frames:v", "1", image.toString());
		ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=5", "-t", "1", video.toString());
		ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=1", voice.toString());
		String imageId = new JSONObject(upload("image", image)).getString("mediaId");
		assertEquals(200, new JSONObject(upload("video", video)).getInt("code"));
		assertEquals(200, new JSONObject(upload("voice", voice)).getInt("code"));
		// Uploads are expected to leave converted local copies named <name>_ with .png, .jpg and
		// .mp3 extensions in this folder.
		String files = "target/weixin-files";
		assertTrue(new File(files, name + "_.png").exists() && new File(files, name + "_.jpg").exists()
				&& new File(files, name + "_.mp3").exists());

		// Page 0 of the image list, 20 entries long, must contain the new media id.
		assertTrue(post("/rs/weixin/material/image/0/20/" + FILIALE, "").contains(imageId));
		// Fetching by media id returns the exact uploaded bytes, by POST here and by GET below.
		HttpResponse<byte[]> got = client().send(authorized("/rs/weixin/material/" + imageId + "/" + FILIALE)
				.POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertArrayEquals(Files.readAllBytes(image), got.body());
		assertArrayEquals(Files.readAllBytes(image), client().send(authorized("/rs/weixin/image/material/" + imageId + "/" + FILIALE).build(),
				HttpResponse.BodyHandlers.ofByteArray()).body());
		assertTrue(client().send(authorized("/rs/weixin/image/material/" + name + "_.png").build(), HttpResponse.BodyHandlers.ofByteArray()).body().length > 0);
		assertEquals("{\"code\":200}", post("/rs/weixin/del/" + imageId + "/" + FILIALE, ""));
		// Deleting the same id again fails with code 500, which shows that the first delete
		// removed it.
		assertEquals("{\"code\":500}", post("/rs/weixin/del/" + imageId + "/" + FILIALE, ""));
	}

	@Test
	public void menuBroadcastAndPublished() throws Exception {
		// A one-button menu is accepted with errcode 0 and then read back by its key.
		assertEquals(0, new JSONObject(post("/rs/weixin/create/menu/" + FILIALE, "{\"button\":[{\"type\":\"click\",\"name\":\"缴费\",\"key\":\"PAY\"}]}")).getInt("errcode"));
		assertEquals("PAY", new JSONObject(post("/rs/weixin/menu/" + FILIALE, "")).getJSONObject("menu").getJSONArray("button").getJSONObject(0).getString("key"));
		// An empty menu body is refused with errcode 40016.
		assertEquals(40016, new JSONObject(post("/rs/weixin/create/menu/" + FILIALE, "{}")).getInt("errcode"));

		Path image = Files.createTempFile("news", ".png");
		ffmpeg("-f", "lavfi", "-i", "testsrc=size=32x32", "-frames:v", "1", image.toString());
		String mediaId = new JSONObject(upload("image", image)).getString("mediaId");
		// Broadcasting needs an existing media id; an unknown id gives errcode 40007.
		assertEquals(0, new JSONObject(post("/rs/weixin/broadcast/" + FILIALE, "{\"media_id\":\"" + mediaId + "\"}")).getInt("errcode"));
		assertEquals(40007, new JSONObject(post("/rs/weixin/broadcast/" + FILIALE, "{\"media_id\":\"none\"}")).getInt("errcode"));

		// The list must show the article's id but not its content, which only getarticle returns.
		String articleId = standin("/standin/article?appid=" + APPID + "&title=notice&content=body-text").getString("article_id");
		String list = post("/rs/weixin/freepublish/0/20/" + FILIALE, "");
		assertTrue(list.contains(articleId) && !list.contains("body-text"));
		assertTrue(post("/rs/weixin/getarticle/" + articleId + "/" + FILIALE, "").contains("body-text"));
		assertEquals(53600, new JSONObject(post("/rs/weixin/getarticle/none/" + FILIALE, "")).getInt("errcode"));
	}

	@Test
	public void loginByOAuthGivesATokenThatPassesTheFilter() throws Exception {
		// Redirects are not followed, so each Location hop can be read in turn: getcode, then the
		// authorize address, then back, whose Location is the landing page.
		HttpClient noRedirect = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
		String authorize = noRedirect.send(request("/rs/weixin/getcode?state=" + FILIALE).build(), HttpResponse.BodyHandlers.discarding())
				.headers().firstValue("Location").orElseThrow();
		// The #wechat_redirect fragment is cut off before the authorize address is requested.
		String back = noRedirect.send(HttpRequest.newBuilder(URI.create(authorize.replace("#wechat_redirect", ""))).build(),
				HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").orElseThrow();
		String landing = noRedirect.send(HttpRequest.newBuilder(URI.create(back)).build(), HttpResponse.BodyHandlers.discarding())
				.headers().firstValue("Location").orElseThrow();
		assertTrue(landing.startsWith("http://127.0.0.1:8080/index.html?token=") && landing.endsWith("&filiale=" + FILIALE), landing);
		String token = landing.substring(landing.indexOf("token=") + 6, landing.indexOf("&filiale"));
		assertEquals(200, send(request("/rs/weixin/tk").header("Authorization", "Bearer " + token)).statusCode());

		String aes = SystemConfig.DataSecurity.getAesKey();
		// getOpenidStandard takes the Bearer-prefixed login token as code and answers with the
		// openid AES-encrypted under the configured key.
		String openid = AESUtil.decrypt(send(request("/rs/weixin/getOpenidStandard")
				.POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("code", "Bearer " + token).toString()))).body(), aes);
		assertTrue(openid.startsWith("o"));
		// getUserInfo answers with AES-encrypted JSON; an unknown open id gives errcode 40003.
		JSONObject user = new JSONObject(AESUtil.decrypt(post("/rs/weixin/getUserInfo",
				new JSONObject().put("f_open_id", openid).put("filiale", FILIALE).toString()), aes));
		assertEquals(openid, user.getString("openid"));
		assertEquals(40003, new JSONObject(AESUtil.decrypt(post("/rs/weixin/getUserInfo",
				new JSONObject().put("f_open_id", "nobody").put("filiale", FILIALE).toString()), aes)).getInt("errcode"));
		// 没有 code 时与伪造的 code 一样，得不到 openid
		assertEquals("", send(request("/rs/weixin/getOpenidStandard").POST(HttpRequest.BodyPublishers.ofString("{}"))).body());
		// 伪造的 code 得不到 openid
		assertEquals("", send(request("/rs/weixin/getOpenidStandard").POST(HttpRequest.BodyPublishers.ofString(
				new JSONObject().put("code", "Bearer " + AESUtil.encrypt("not.a.jwt", aes)).toString()))).body());

		// Without gotopage, getidentificationgoto passes the code through as the token.
		String plain = noRedirect.send(request("/rs/weixin/getidentificationgoto?state=" + FILIALE + "&code=c1").build(),
				HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").orElseThrow();
		assertTrue(plain.endsWith("token=c1&filiale=" + FILIALE), plain);
		// gotopage=pay is appended as the fragment #/pay after filiale.
		String page = noRedirect.send(request("/rs/weixin/getidentificationgoto?state=" + FILIALE + "&code=c1&gotopage=pay").build(),
				HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").orElseThrow();
		assertTrue(page.endsWith("&filiale=" + FILIALE + "#/pay"), page);
	}

	@Test
	public void jssdkSignatureAndQrCode() throws Exception {
		String path = "http://127.0.0.1:8080/index.html?a=1&filiale=" + FILIALE;
		// path is URL-encoded so that its own query survives as a single parameter.
		JSONObject sign = new JSONObject(get("/rs/weixin/getWechat?path=" + java.net.URLEncoder.encode(path, StandardCharsets.UTF_8)));
		assertEquals(APPID, sign.getString("appId"));
		// The test fetches the ticket itself with the same access token, then recomputes SHA-1
		// over jsapi_ticket, noncestr, timestamp and url in that order, using the unencoded url.
		String ticket = new JSONObject(cn.hutool.http.HttpUtil.get("https://api.weixin.qq.com/cgi-bin/ticket/getticket?access_token="
				+ bean(WechatApiUtil.class).getAuthToken(FILIALE) + "&type=jsapi")).getString("ticket");
		assertEquals(DigestUtils.sha1Hex("jsapi_ticket=" + ticket + "&noncestr=" + sign.getString("nonceStr") + "&timestamp="
				+ sign.getString("timeStamp") + "&url=" + path), sign.getString("sign"));

		// paintCode returns an image that zxing must decode back to the QRCODE value.
		byte[] jpeg = client().send(authorized("/rs/weixin/paintCode?QRCODE=pay-1").build(),
				HttpResponse.BodyHandlers.ofByteArray()).body();
		assertEquals("pay-1", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(jpeg)))))).getText());
	}

	private static HttpClient client() {
		return HttpClient.newHttpClient();
	}

	private static String upload(String type, Path file) throws Exception {
		String boundary = "b" + UUID.randomUUID();
		// The body is one multipart part named file: its header lines and a blank line, the raw
		// file bytes, then CRLF and the closing boundary with its trailing dashes.
		byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getFileName()
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
		return send(authorized("/rs/weixin/upload/" + type + "/" + FILIALE).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.concat(HttpRequest.BodyPublishers.ofByteArray(head),
						HttpRequest.BodyPublishers.ofFile(file), HttpRequest.BodyPublishers.ofByteArray(tail)))).body();
	}

	private static void ffmpeg(String... args) throws Exception {
		// Four fixed slots precede the caller's arguments: the program name, -loglevel error to
		// keep the output short, and -y to overwrite existing output files without prompting.
		String[] command = new String[args.length + 4];
		command[0] = "ffmpeg";
		command[1] = "-loglevel";
		command[2] = "error";
		command[3] = "-y";
		System.arraycopy(args, 0, command, 4, args.length);
		// inheritIO shows ffmpeg's errors in the test log, and a non-zero exit code fails the
		// test.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}
}
