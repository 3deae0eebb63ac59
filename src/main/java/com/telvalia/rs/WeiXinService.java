/*
 * Serves, under the JAX-RS path weixin, the server side of a WeChat official account and WeChat
 * Pay integration. It covers incoming message callbacks, OAuth code-to-openid redirects, several
 * ways to place and confirm payments, refunds, material and menu management, template refresh and
 * template-message push. Per-branch settings come from Config.getConfig or Config.getClientConfig,
 * keyed by the filiale or orgname value that most requests carry, and access tokens come from
 * WechatApiUtil. Orders are recorded through the logic savewxreturnxml, and orderStatus later
 * rewrites the matching t_weixinreturnxml row by id. The OAuth endpoints must run in order:
 * getcode redirects to WeChat, getOpenid turns the returned code into an AES-encrypted JWT in the
 * redirect, and getOpenidStandard turns that value back into the openid.
 */
package com.telvalia.rs;

import cn.hutool.core.date.DateUtil;
import cn.hutool.http.Header;
import cn.hutool.http.HttpGlobalConfig;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONUtil;

import com.af.plugins.AESUtil;
import com.af.plugins.xq.DefaultAsyncTools;
import com.telvalia.config.SystemConfig;
import com.telvalia.entity.EntityServer;
import com.telvalia.entity.WxNofityReturnData;
import com.telvalia.entity.WxPaySendData;
import com.telvalia.exception.FileNotFoundException;
import com.telvalia.filter.JwtAuthUtil;
import com.telvalia.logic.LogicServer;
import com.telvalia.pay.PaySuper;
import com.telvalia.redis.RedisUtil;
import com.telvalia.rs.h5pay.H5Webpay;
import com.telvalia.rs.mapper.WebException;
import com.telvalia.rs.scanpay.CodeNotify;
import com.telvalia.rs.scanpay.CreateQRcode;
import com.telvalia.rs.swingcardpay.SwingcardPrepay;
import com.telvalia.rs.wechatauth.WxOpenIdRequest;
import com.telvalia.rs.wechatpay.Attachprepay;
import com.telvalia.rs.wechatpay.PayFee;
import com.telvalia.rs.wechatpay.WxOtherPayment;
import com.telvalia.rs.wechatpay.WxPayment;
import com.telvalia.rs.wechatpay.WxRefund;
import com.telvalia.sql.SqlMapper;
import com.telvalia.sql.SqlServer;
import com.telvalia.util.EscapeUtils;
import com.telvalia.util.ExpressionHelper;
import com.telvalia.util.GetUserIp;
import com.telvalia.util.JSAPITicket;
import com.telvalia.util.PayUtil;
import com.telvalia.util.ResourceHelper;
import com.telvalia.util.SignUtils;
import com.telvalia.util.WXPayUtil;
import com.telvalia.util.WeMsg;
import com.telvalia.util.WechatApiUtil;
import com.telvalia.util.WxSign;
import com.telvalia.util.XmlUtils;
import com.telvalia.utils.QRCodeUtil;
import com.telvalia.weixin.Config;
import com.jalrotix.proj.wechat.bean.MessageHandlerElement;
import com.jalrotix.proj.wechat.converter.MessageConvert;
import com.jalrotix.proj.wechat.core.MessageHandlerAdapter;
import com.jalrotix.proj.wechat.exception.NoMessageHandlerFoundException;
import com.jalrotix.proj.wechat.handler.AbstractMessageHandler;
import com.jalrotix.proj.wechat.message.request.BaseRequestMessage;
import com.jalrotix.proj.wechat.message.response.BaseResponseMessage;
import com.jalrotix.proj.wechat.utils.MessageUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import io.jsonwebtoken.Claims;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.inject.Singleton;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import jodd.io.StreamGobbler;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * 微信事件接收
 */
@Path("weixin")
@Singleton
@Component
@Transactional(rollbackFor = Exception.class)
public class WeiXinService implements PaySuper {
	
	static Logger log = LoggerFactory.getLogger(WeiXinService.class);
	/**
	 * Two fields are injected with the same EntityServer type. entity does the partialSave calls
	 * in the template refresh methods, while entityServer is only handed to the expression engine
	 * in msgpushDate as the variable named entity.
	 */
	@Autowired
	private EntityServer entity;
	@Autowired
	public EntityServer entityServer;
	@Autowired
	private LogicServer logicServer;
	@Autowired
	private SqlServer sql;
	@Autowired
	private WxOpenIdRequest wxOpenIdRequest;
	@Autowired
	private H5Webpay h5prepay;
	@Autowired
	private Attachprepay attachprepay;
	@Autowired
	private WxRefund wxRefund;
	@Autowired
	private WxPayment wxPayment;
	@Autowired
	private WxOtherPayment wxOtherPayment;
	@Autowired
	private SwingcardPrepay swingcardPrepay;
	@Autowired
	private CodeNotify codeNotify;
	@Autowired
	private CreateQRcode createqrcode;
	@Autowired
	private WechatApiUtil wechatApiUtil;
	/**
	 * Shared singleton used by getOpenid to keep the unencrypted JWT of each user under the key
	 * openId_ followed by the openid.
	 */
	private static final RedisUtil redisUtil = RedisUtil.getInstance();
	/**
	 * Endpoint that toCCC forwards parsed messages to. It is filled from the configuration key
	 * cccurl in the static block below.
	 */
	public static String ccurl;
	/**
	 * When true, msgHandler2 forwards every received body to ccurl on a background thread. When
	 * false, bodies are only logged and acknowledged.
	 */
	public static boolean hasCustomService;
	//是否打开多token分公司
	public static boolean hasMoreTokenFiliale;
	/**
	 * Length in pixels of the longer side of image thumbnails. The initial 200 is replaced by the
	 * configured thumbNailSize when the class loads.
	 */
	public static int THUMBNAIL_SIZE = 200;
	/**
	 * Directory that holds uploaded material and the thumbnails made from it. getLittleImage
	 * serves files from the same directory.
	 */
	public static String FILE_LOCATION;
	/**
	 * Path of the ffmpeg executable used to convert voice uploads and to take a video frame.
	 */
	public static String FFMPEG_LOCATION;
	/**
	 * Fixed XML acknowledgement that notifySuccess returns without looking at the request.
	 */
	public static String notifySuccessful = "<xml><return_code><![CDATA[SUCCESS]]></return_code><return_msg><![CDATA[OK]]></return_msg></xml>";
	static {
		log.debug("WeiXinService.class static start");
		// Sets Hutool's global default timeout to 30 seconds. It applies to HttpUtil and
		// HttpRequest calls in this class that don't pass their own timeout, such as getmenu,
		// createMenu and broadcast.
		HttpGlobalConfig.setTimeout(30000);
		ccurl = Config.wechatConfig.getString("cccurl");
		THUMBNAIL_SIZE = Config.wechatConfig.getInt("thumbNailSize");
		FILE_LOCATION = Config.wechatConfig.getString("fileLocation");
		// Creates the material directory up front so that writeToFile and the ffmpeg outputs can
		// write into it. An existing directory is left as it is.
		new File(FILE_LOCATION).mkdirs();
		FFMPEG_LOCATION = Config.wechatConfig.getString("ffmpegLocation");
		hasCustomService = Config.wechatConfig.getBoolean("hasCustomService");
		hasMoreTokenFiliale = Config.wechatConfig.getBoolean("hasMoreTokenFiliale");
		log.debug("WeiXinService.class static end");
	}
	/**
	 * The adapter picks a handler from the message type and event type pair. The converter parses
	 * the full XML into a request message object for that handler.
	 */
	@Autowired
	private MessageHandlerAdapter messageHandlerAdapter;
	@Autowired
	private MessageConvert messageConverter;
	/**
	 * 校验微信服务器（配置接口时使用）
	 */
	@GET
	public String verifyServer(@QueryParam("signature") String signature,
	                           @QueryParam("timestamp") String timestamp, @QueryParam("nonce") String nonce,
	                           @QueryParam("echostr") String echostr) {
		// Echoes echostr back as the plain response body, which is what the platform's URL check
		// compares against.
		return echostr;
	}

	/**
	 * 处理微信发过来的消息
	 *
	 * @param xml 微信推送的消息内容
	 */

	@POST
	@Produces("text/xml;charset=utf-8")
	public String msgHandler(String xml) {
		// The message type and event type are read from the raw XML before any full conversion, so
		// the handler lookup happens first and unknown messages are never converted.
		try {
			String msgType = MessageUtils.getMessageType(xml);
			String eventType = MessageUtils.getEventType(xml);
			MessageHandlerElement messageHandlerElement = new MessageHandlerElement(msgType, eventType);
			AbstractMessageHandler messageHandler = messageHandlerAdapter.findMessageHandler(messageHandlerElement);
			// A missing handler is raised as NoMessageHandlerFoundException, which the catch below
			// turns into a log line and an empty reply.
			if (messageHandler == null) {
				throw new NoMessageHandlerFoundException("no message handler found for message type " + msgType + " and event type " + eventType);
			} else {
				BaseRequestMessage requestMessage = messageConverter.doConvert(xml);
				BaseResponseMessage responseMessage = messageHandler.handleMessage(requestMessage);
				// A handler that returns null has nothing to answer, so the body is an empty
				// string. That is the same body every failure path in this method returns.
				if(responseMessage == null) {
					return "";
				} else {
					String responseXml = MessageUtils.messageToXml(responseMessage);
					if(log.isDebugEnabled()) {
						log.debug("response xml : {}", responseXml);
					}
					return responseXml;
				}
			}
		} catch (NoMessageHandlerFoundException e) {
			log.error("找不到对应消息处理器");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		// Reached only after one of the catches. Success paths return earlier.
		return "";
	}
	/**
	 * Shared by the material, menu and broadcast endpoints. A null or empty orgname fails with
	 * RuntimeException before any token lookup, so no call goes out without a branch token.
	 */
	private String token(String orgname){
		if (orgname == null || orgname.length() == 0) {
			throw new RuntimeException("公司信息不能为空！");
		}
		else {
			return wechatApiUtil.getAuthToken(orgname);
		}
	}

	/**
	 * 校验微信服务器（配置接口时使用）
	 */
	@GET
	@Path("cc/{orgname}")
	public String verifyServer2(@QueryParam("signature") String signature,
	                            @QueryParam("timestamp") String timestamp, @QueryParam("nonce") String nonce,
	                            @QueryParam("echostr") String echostr) {
		// Same echo as verifyServer, for the per-branch path cc/{orgname}. The orgname segment is
		// not bound here.
		return echostr;
	}

	@POST
	@Path("cc/{orgname}")
	public Response msgHandler2(@PathParam("orgname") final String orgname, final String body) {

		log.debug("msg received:" + body);
		log.debug("orgname:"+orgname);
		// The "success" reply below is returned at once. Forwarding is pushed to a new thread so
		// the response doesn't wait on the token fetch or on the call to ccurl.
		if (hasCustomService) {

			// A fresh unpooled thread is started per message. Anything that fails inside toCCC is
			// only logged.
			new Thread(new Runnable() {

				@Override
				public void run() {
					toCCC(body,wechatApiUtil.getAuthToken(orgname));
				}

			}).start();

		}

		return Response.status(200).entity("success").header("Content-Type", "text/html").build();

	}

	private void toCCC(String body, String accessToken) {
		log.debug("进入自定义菜单处理接口！");
		try {
			// XStream maps the root element xml onto WeMsg, and allowTypes limits deserialization
			// to that one class. Any other body structure ends in an exception that the catch
			// below logs.
			XStream xs = new XStream(new DomDriver());
			xs.alias("xml", WeMsg.class);
			xs.allowTypes(new Class[] { WeMsg.class });
			WeMsg msg = (WeMsg) xs.fromXML(body);
			log.debug("解析后的消息："+msg);
			// VIEW events are dropped here and never reach ccurl.
			if ("VIEW".equals(msg.getEvent())){
				return;
			}
			// Sends the WeMsg text form with the branch token as the ak query parameter and a
			// 60-second timeout. The HTTP status is the only part of the reply that is checked.
			int status = HttpRequest.post(ccurl + "?ak=" + accessToken)
					.timeout(60000)
					.body(msg.toString())
					.execute().getStatus();
			if (status != 200) {
				log.debug("文字服务异常.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.debug("文字服务异常：" + e.getMessage());
		}
	}

	/**
	 * 获取accessToken
	 */
	@GET
	@Path("tk")
	public String getAccessToken() {
		// Token of the default account, without a branch. refreshTemp uses the same call.
		return wechatApiUtil.getAuthToken();
	}

	/**
	 * 获取accessToken
	 */
	@GET
	@Path("tk/{orgname}")
	public String getAccessTokens(@PathParam("orgname") String orgname) {
		// Same empty check as token(), repeated here because this endpoint returns the token
		// itself.
		if(orgname==null || orgname.length()==0){
			throw new RuntimeException("公司信息不能为空！");
		}else {
			String token = wechatApiUtil.getAuthToken(orgname);
			return token;
		}
	}

	/**
	 * 更新accessToken
	 */
	@GET
	@Path("refreshToken")
	public void refreshToken() {
		// Forces a new token request through WechatApiUtil. The endpoint returns no body.
		wechatApiUtil.getAuthTokenByRequest();
	}
	@GET
	@Path("clearQuota")
	public void clearQuotaAll() {
		wechatApiUtil.clearQuotaAll();
	}
	/**
	 * 上传素材文件
	 */
	@POST
	@Path("upload/{type}/{orgname}")
	@Consumes("multipart/form-data")
	public String uploadFile(@PathParam("type") String type,@PathParam("orgname")String orgname,
	                         @FormDataParam("file") InputStream uploadedInputStream,
	                         @FormDataParam("file") FormDataContentDisposition fileDetail) {
		// Saves the upload under FILE_LOCATION, registers it as permanent material with WeChat,
		// and only then builds a local thumbnail. The JSON reply carries the media id and both
		// file names.
		try {
			String fileName = fileDetail.getFileName();
			// Takes the name bytes as ISO-8859-1 and decodes them again as UTF-8. A UTF-8 name
			// that the multipart header delivered as Latin-1 text becomes readable again.
			fileName = new String(fileName.getBytes("iso-8859-1"), "UTF-8");
			// 只取文件名，文件留在素材目录中
			fileName = new File(fileName).getName();
			// pos is the index of the last dot. A name without a dot gives -1, substring(0, -1)
			// throws, and the catch returns code 500 before anything is written.
			int pos = fileName.lastIndexOf('.');
			// Thumbnail names keep the base name plus an underscore. For example, clip.mp4 as
			// video becomes clip_.jpg, talk.amr as voice becomes talk_.mp3, and pic.png as image
			// keeps .png as pic_.png.
			String thumbNailFileName = fileName.substring(0, pos) + "_";
			if (type.equals("voice")) {
				thumbNailFileName += ".mp3";
			} else if (type.equals("video")) {
				thumbNailFileName += ".jpg";
			}
			else {
				thumbNailFileName += fileName.substring(pos);
			}
			String fullFileName = FILE_LOCATION + File.separator + fileName;
			// The file must be on disk before uploadWcMedia runs, because that method sends it
			// from the path rather than from the stream.
			writeToFile(uploadedInputStream, fullFileName);
			uploadedInputStream.close();
			String mediaId = uploadWcMedia(fullFileName, fileName, type,orgname);
			// When WeChat returns no media id, the local copy stays in FILE_LOCATION and no
			// thumbnail is made.
			if (mediaId == null) {
				return "{\"code\":500, \"msg\":\"上传素材到微信失败！\"}";
			}
			File file = new File(fullFileName);
			// Thumbnails are made only for video, voice and image. Any other type still gets a
			// thumbnail name in the reply, but no file with that name is created.
			if (type.equals("video")) {
				createVideoThumbNail(FILE_LOCATION + File.separator + thumbNailFileName, fullFileName);
			} else if (type.equals("voice")) {
				createVoiceThumbNail(FILE_LOCATION + File.separator + thumbNailFileName, fullFileName);
			} else if (type.equals("image")) {
				createImageThumbNail(FILE_LOCATION + File.separator + thumbNailFileName, file);
			}
			return "{\"code\": 200, \"msgType\": \"" + type + "\", \"mediaId\": \"" + mediaId + "\", \"fileName\": \""
			       + fileName + "\", \"thumbnail\": \"" + thumbNailFileName + "\"}";
		} catch (Exception e) {
			e.printStackTrace();
			return "{\"code\":500}";
		}
	}

	/**
	 * 根据Id删除素材文件
	 */
	@POST
	@Path("del/{mediaId}/{orgname}")
	public String delMediaById(@PathParam("mediaId") String mediaId,@PathParam("orgname") String orgname){
		try {
			// Deletes permanent material by posting the media id as JSON to del_material with the
			// branch token.
			HttpClient client = new DefaultHttpClient();
			String accessToken=token(orgname);
			String url ="https://api.weixin.qq.com/cgi-bin/material/del_material?access_token="+ accessToken;
			HttpPost post = new HttpPost(url);
			post.setEntity(new StringEntity("{\"media_id\":\"" + mediaId + "\"}"));
			HttpResponse response = client.execute(post);
			log.debug("删除素材的Code: " + response.getStatusLine().getStatusCode());
			// Success needs both HTTP 200 and an errcode field equal to 0. A reply without errcode
			// also counts as failure.
			if (response.getStatusLine().getStatusCode() != 200) {
				return "{\"code\":500}";
			}
			String result = EntityUtils.toString(response.getEntity());
			JSONObject js = new JSONObject(result);
			log.debug("删除素材的response: " + js.toString());
			if (js.has("errcode") && js.getInt("errcode") == 0) {
				return "{\"code\":200}";
			}
			return "{\"code\":500}";
		} catch (Exception e) {
			e.printStackTrace();
			return "{\"code\":500}";
		}
	}

	private String uploadWcMedia(String fileName, String desc, String type,String orgname) throws Exception {

		// Sends the saved file as a multipart form whose file part is named media. The type query
		// parameter tells WeChat which kind of material it is.
		HttpClient client = HttpClientBuilder.create().build();
		String accessToken=token(orgname);
		String url = "https://api.weixin.qq.com/cgi-bin/material/add_material?access_token="+ accessToken+"&type="
				+ type;
		HttpPost post = new HttpPost(url);
		MultipartEntity entity = new MultipartEntity();
		File file = new File(fileName);
		entity.addPart("media", new FileBody(file));
		// Video uploads carry an extra description part. A random UUID fills both title and
		// introduction, so every video gets unique text.
		if (type.equals("video")){
			String uuid = UUID.randomUUID().toString();
			entity.addPart("description", new StringBody("{\"title\": \"" + uuid + "\", \"introduction\": \"" + uuid + "\"}"));
		}
		post.setEntity(entity);

		HttpResponse response = client.execute(post);
		System.out.println(response.toString());
		// The media id is returned only for HTTP 200 with a media_id key. Every other outcome
		// gives null, which uploadFile reports as code 500.
		if (response.getStatusLine().getStatusCode() == 200) {
			String result = EntityUtils.toString(response.getEntity());
			JSONObject js = new JSONObject(result);
			return js.has("media_id") ? js.getString("media_id") : null;
		}

		return null;
	}


	private void writeToFile(InputStream uploadedInputStream, String uploadedFileLocation) throws Exception {
		// Copies the stream in 1 KB chunks until read returns -1. An existing file with the same
		// name in the directory is overwritten.
		int read = 0;
		byte[] bytes = new byte[1024];
		OutputStream out = new FileOutputStream(new File(uploadedFileLocation));
		while ((read = uploadedInputStream.read(bytes)) != -1) {
			out.write(bytes, 0, read);
		}
		out.flush();
		out.close();
	}

	private void createImageThumbNail(String thumbNailFileName, File file) throws Exception {
		// ImageIO.read returns null for formats it can't decode. The size calls below then throw,
		// and uploadFile answers 500 after the material was already uploaded.
		BufferedImage originImg = ImageIO.read(file);

		// d is the longer side, so scale makes that side equal to THUMBNAIL_SIZE and keeps the
		// ratio. For example, 1000x500 with size 200 gives scale 0.2 and a 200x100 result, while
		// 100x50 is enlarged to 200x100.
		int d = originImg.getWidth() > originImg.getHeight() ? originImg.getWidth() : originImg.getHeight();
		double scale = THUMBNAIL_SIZE * 1.0 / d;
		int w = (int) (originImg.getWidth() * scale);
		int h = (int) (originImg.getHeight() * scale);

		// TYPE_INT_RGB has no alpha channel, so transparent areas of the source are not kept. A
		// very thin image such as 1000x2 scales its short side to 0, and the constructor rejects
		// that.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

		img.createGraphics().drawImage(originImg.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
		// The pixels are always encoded as JPEG, even when the file name keeps the source
		// extension, such as pic_.png.
		ImageIO.write(img, "jpg", new File(thumbNailFileName));
	}

	private void createVoiceThumbNail(String thumbNailFileName, String fileName) throws Exception {
		// ffmpeg -i sample.wma sample.mp3
		String[] command = {FFMPEG_LOCATION, "-i", fileName, thumbNailFileName, "-y"};
		// Runs ffmpeg with the source as input and the .mp3 thumbnail name as output, and -y
		// overwrites an existing output file.
		Runtime rt = Runtime.getRuntime();
		Process pr = rt.exec(command);
		// Blocks until ffmpeg exits. The exit status is not read, so a failed conversion doesn't
		// change the reply of uploadFile.
		pr.waitFor();
	}

	private void createVideoThumbNail(String thumbNailFileName, String fileName) throws Exception {
		log.debug("FFMPEG_LOCATION:" + FFMPEG_LOCATION);
		log.debug("fileName:" + fileName);
		log.debug("thumbNailFileName:" + thumbNailFileName);
		// -vframes 1 makes ffmpeg write a single frame, and the .jpg extension of the thumbnail
		// name selects an image output.
		ProcessBuilder pb = new ProcessBuilder(FFMPEG_LOCATION, "-i",
				fileName, "-vframes", "1", thumbNailFileName,"-y");
		try {
			Process p;
			log.debug("开始执行命令");
			p = pb.start();
			// Both output pipes of the child process are drained on gobbler threads, so ffmpeg
			// can't stall on a full pipe buffer while waitFor blocks.
			StreamGobbler errorGobbler = new StreamGobbler(p.getErrorStream());
			errorGobbler.start();
			final StreamGobbler outGobbler = new StreamGobbler(p.getInputStream());
			outGobbler.start();
			p.waitFor();
		} catch (IOException | InterruptedException e) {
			// Start and wait errors are printed but not rethrown, so uploadFile still reports
			// success without a video thumbnail.
			e.printStackTrace();
		}
	}

	/**
	 * 获取code。
	 */
	@GET
	@Path("getcode")
	public String getcode(@QueryParam("state") String state, @Context HttpServletResponse response) throws Exception {
		log.debug("state: "+state);
		// A missing state is rejected here. getOpenid, which receives this state back from WeChat,
		// has no such check.
		if (state == null) {
			throw new RuntimeException("参数不能为空！");
		}
		String filiale;
		// state has the form branch, then optional (=)-separated extras. Only the part before the
		// first (=) selects the configuration, so F01(=)goto=home uses F01.
		if (!state.contains("(=)")) {
			filiale = state;
		}else {
			String[] states = state.split("\\(=\\)");
			filiale = states[0];
		}
		JSONObject wxConfig = Config.getConfig(filiale);
		String appId = wxConfig.getString("appId");
		log.debug("appId: "+appId);
		String openIdUrl = wxConfig.getString("openIdUrl");
		log.debug("openIdUrl: "+openIdUrl);
		// The whole state, extras included, goes into the authorization URL, so WeChat hands it
		// back unchanged to the callback.
		String uri = wxOpenIdRequest.getCodeUrl(appId, openIdUrl,state);
		log.debug("uri: "+uri);
		// The redirect is the real answer. The empty string returned afterwards is only the
		// method's return value.
		response.sendRedirect(uri);
		return "";
	}
	@GET
	@Path("getidentification")
	public String getidentification(@QueryParam("state") String state,@QueryParam("code") String code, @Context HttpServletResponse response) throws Exception {
		log.debug("state: "+state);
		log.debug("code: "+code);
		// Unlike getcode, the whole state is used as the branch, with no (=) splitting.
		String filiale = state;
		JSONObject wxConfig = Config.getConfig(filiale);
		String ywNotifyUrlGlobal =Config.wechatConfig.getString("ywNotifyUrlGlobal");
		String ywNotifyUrl;
		// A non-empty global ywNotifyUrlGlobal overrides the branch's ywNotifyUrl, and the same
		// choice is repeated in getidentificationgoto and getOpenid.
		if (null==ywNotifyUrlGlobal || "".equals(ywNotifyUrlGlobal)){
			ywNotifyUrl = wxConfig.getString("ywNotifyUrl");
		}else {
			ywNotifyUrl=ywNotifyUrlGlobal;
		}
		String openId = code;
		try {
			// The authorization code is passed on untouched in the openId slot. It is appended
			// right after ywNotifyUrl, followed by &filiale= and the branch, with no openid
			// exchange taking place.
			response.sendRedirect(ywNotifyUrl + "" + openId+"&filiale="+filiale);
		} catch (IOException e) {
			throw new RuntimeException("重定向获取微信授权失败！", e);
		}
		return "";
	}
	@GET
	@Path("getidentificationgoto")
	public String getidentificationgoto(@QueryParam("state") String state,@QueryParam("code") String code,
			@QueryParam("gotopage") String gotopage, @Context HttpServletResponse response) throws Exception {
		log.debug("state: "+state);
		log.debug("code: "+code);
		log.debug("gotopage: "+gotopage);
		String filiale = state;
		JSONObject wxConfig = Config.getConfig(filiale);
		String ywNotifyUrlGlobal =Config.wechatConfig.getString("ywNotifyUrlGlobal");
		String ywNotifyUrl;
		if (null==ywNotifyUrlGlobal || "".equals(ywNotifyUrlGlobal)){
			ywNotifyUrl = wxConfig.getString("ywNotifyUrl");
		}else {
			ywNotifyUrl=ywNotifyUrlGlobal;
		}
		String openId = code;
		// A non-empty gotopage becomes a hash route appended after the branch, so gotopage bill
		// yields ...&filiale=F01#/bill.
		if (!"".equals(gotopage) && gotopage != null) {
			gotopage = "#/" + gotopage;
		} else {
			gotopage = "";
		}
		try {
			response.sendRedirect(ywNotifyUrl + "" + openId+"&filiale="+filiale+gotopage);
		} catch (IOException e) {
			throw new RuntimeException("重定向获取微信授权失败！", e);
		}
		return "";
	}
	/**
	 * 获取openId。
	 */
	@GET
	@Path("getOpenid")
	public String getOpenid(@QueryParam("code") String code, @QueryParam("state") String state, @Context HttpServletResponse response, @Context HttpServletRequest request) {
		log.debug("获取到的state =====> "+state);
		log.debug("获取到的code =====> "+code);
		//filiale：分公司编码
		String filiale;
		//allParam：处理过的所有参数
		String allParam;
		// A null state throws NullPointerException here. A state without (=) is used as both the
		// branch and the forwarded parameter string.
		if (!state.contains("(=)")) {
			filiale = allParam = state;
		}else {
			// Splits on the literal (=) marker. The first piece is the branch and also the start
			// of allParam, and the remaining pieces are extra parameters.
			String[] states = state.split("\\(=\\)");
			allParam = filiale = states[0];
			if (state.contains("goto=")){
				//跳转页面的参数有多个
				if (states[states.length-1].contains("?")){
					//取到goto部分，即最后一部分
					String[] param = states[states.length-1].split("\\?");
					// The goto piece is assumed to be the last one. For example,
					// F01(=)a=1(=)goto=pay?x=2 gives param [goto=pay, x=2] and goToPage [goto,
					// pay].
					String[] goToPage = param[0].split("=");
					//处理除goto外的参数
					if (!states[1].startsWith("goto")){
						for (int i = 1; i < states.length-1; i++) {
							allParam +="&"+states[i];
						}
					}
					// Finishes the previous example as F01&a=1#/pay?x=2. Only the text between the
					// first and second ? survives, and middle pieces are skipped when the second
					// piece already starts with goto.
					allParam +="#/"+goToPage[1]+"?"+param[1];
				}else{
					//取到goto部分，即最后一部分
					String[] goToPage = states[states.length-1].split("=");
					//处理除goto外的参数
					if (!states[1].startsWith("goto")) {
						for (int i = 1; i < states.length - 1; i++) {
							allParam += "&" + states[i];
						}
					}
					// Without a query on the goto piece, F01(=)a=1(=)goto=home becomes
					// F01&a=1#/home.
					allParam += "#/"+goToPage[1];
				}
			}else{
				// No goto marker, so F01(=)a=1(=)b=2 becomes F01&a=1&b=2.
				for (int i = 1; i < states.length; i++) {
					allParam += "&" + states[i];
				}
			}
		}
		log.debug("所有参数 =====> "+allParam);
		JSONObject wxConfig = Config.getConfig(filiale);
		String appId = wxConfig.getString("appId");
		String appSecret = wxConfig.getString("appSecret");
		String ywNotifyUrlGlobal =Config.wechatConfig.getString("ywNotifyUrlGlobal");
		String ywNotifyUrl;
		if (null==ywNotifyUrlGlobal || "".equals(ywNotifyUrlGlobal)){
			ywNotifyUrl = wxConfig.getString("ywNotifyUrl");
		}else {
			ywNotifyUrl=ywNotifyUrlGlobal;
		}
		// Exchanges the code for the user's openid with the branch appId and secret. An error
		// reply without openid makes the getString call below throw JSONException.
		JSONObject result = wxOpenIdRequest.openidRequest(code, appId, appSecret);
		//获取openId
		String openId = result.getString("openid");
		//建立session
		HttpSession httpSession = request.getSession();
		// getOpenidStandard checks this session attribute first, so a user returning in the same
		// session skips token decoding.
		httpSession.setAttribute("openId", openId);
		//把用户信息塞入jwt中，并加密
		JSONObject openInfo = new JSONObject();
		openInfo.put("openid", openId);
		// The JWT is stored unencrypted in Redis under openId_ plus the openid. Only the
		// AES-encrypted form leaves the server, in the redirect URL.
		String token = JwtAuthUtil.generateToken(openInfo);
		redisUtil.set("openId_"+openId, token);
		token = AESUtil.encrypt(token, SystemConfig.DataSecurity.getAesKey());
		try {
			// The encrypted token is appended right after ywNotifyUrl, then &filiale= and the
			// rebuilt allParam string with its extra parameters and hash route.
			response.sendRedirect(ywNotifyUrl + "" + token+"&filiale="+allParam);
		} catch (IOException e) {
			throw new RuntimeException("重定向获取微信授权失败！", e);
		}
		return "";
	}
	/**
	 * 直接获取openid。
	 * 返回的字符串先进行AES加密
	 */
	@POST
	@Path("getOpenidStandard")
	public String getOpenidStandard(@Context HttpServletRequest request, String value, @Context HttpServletResponse response ) {
		String result = "";
		try {
			// Tries the session first. The body is parsed only when the session holds no openId,
			// so a session value wins over any code sent in the body.
			HttpSession httpSession = request.getSession();
			log.debug("httpSession: "+httpSession.toString());
			result = (String) httpSession.getAttribute("openId");
			log.debug("httpSession中的用户信息：{}", result);
			if (result == null) {
				JSONObject jsonObject = new JSONObject(value);
				String code = jsonObject.getString("code");
				//去掉前7位的"Bearer "前缀
				code = code.substring(7);
				// The code must start with a 7-character prefix that is cut off before decryption.
				// A shorter or non-decryptable value throws, and the catch answers 401.
				code = AESUtil.decrypt(code, SystemConfig.DataSecurity.getAesKey());
				Claims claims = JwtAuthUtil.parseToken(code);
				// A token that can't be parsed, or one without a subject, also ends in 401 with an
				// empty body.
				if (claims == null) {
					response.setStatus(401);
					return "";
				}
				result = claims.getSubject();
				if (result == null || "".equals(result)) {
					response.setStatus(401);
					return "";
				}
				log.debug("code中的用户信息：{}", result);
			}
		}catch(Exception e) {
			log.debug("获取用户信息异常", e);
			response.setStatus(401);
			return "";
		}
		log.debug("最后的用户信息:"+result);
		//采用AES进行前后台加密通信
		String encryKey = SystemConfig.DataSecurity.getAesKey();
		// The final value is encrypted with the same AES key that getOpenid used, so the front end
		// decrypts both with one key.
		return AESUtil.encrypt(result.toString(), encryKey);
	}

	@POST
	@Path("getUserInfo")
	public String getUserInfo(String value) {
		// Reads f_open_id and filiale from the body and fetches the profile with that branch's
		// token.
		String result = "";
		try {
			JSONObject jsonObject = new JSONObject(value);
			// Any failure leaves result as an empty string. The caller gets an encrypted empty
			// value with a normal status and can only tell the failure by decrypting it.
			result = wxOpenIdRequest.getUserInfo(jsonObject.getString("f_open_id"), wechatApiUtil.getAuthToken(jsonObject.getString("filiale"))).toString();
		}catch(Exception e) {
			log.debug("获取用户信息异常", e);
		}
		log.debug("最后的用户信息:"+result);
		//采用AES进行前后台加密通信
		String encryKey = SystemConfig.DataSecurity.getAesKey();
		return AESUtil.encrypt(result, encryKey);
	}

	/**
	 * 获取attach预订单号。
	 * 包含用户所选择的公司信息，用于解锁
	 */
	@GET
	@Path("getattachprepayid")
	public String getattachprepayid(@QueryParam("money") String money, @QueryParam("openid") String openid,
			@QueryParam("attach") String attach, @QueryParam("filiale") String filiale, @Context HttpServletRequest request) {
		// Only a null branch is rejected. An empty filiale goes on to Config.getConfig.
		if (filiale == null) {
			throw new RuntimeException("公司信息不能为空！");
		}
		JSONObject wxConfig = Config.getConfig(filiale);
		String appId = wxConfig.getString("appId");
		String key = wxConfig.getString("key");
		String mchId = wxConfig.getString("mchId");
		String wechatNotify = wxConfig.getString("wechatNotify");//微信通知地址
		String orderType = "燃气收费";
		// The client IP comes straight from getRemoteAddr, unlike H5pay, which asks GetUserIp.
		String ip = request.getRemoteAddr();
		JSONObject json = new JSONObject();
		json.put("appId", appId);
		json.put("key", key);
		json.put("mchId", mchId);
		json.put("wechatNotify", wechatNotify);
		json.put("money", money);
		json.put("openid", openid);

		json.put("attach", attach);
		json.put("ip", ip);
		json.put("filiale", filiale);
		json.put("orderType", orderType);

		// All merchant settings, including the signing key, travel inside the JSON to
		// attachprepay.prePay, which does the ordering and returns the reply text.
		String result = attachprepay.prePay(json);
		log.debug("返回的数据" + result);
		return result;
	}

	/**
	 * 下单，返回需要jssdk调起微信支付所需要的参数
	 * @param money 支付金额
	 * @param openid
	 * @param filiale 分公司信息，获取该公司相应的微信支付参数
	 * @param request
	 * @return
	 */
	@GET
	@Path("getattachprepayid_test")
	public String getattachprepayid_test(@QueryParam("money") String money, @QueryParam("openid") String openid,
										  @QueryParam("attach") String attach, @QueryParam("filiale") String filiale,
										  @Context HttpServletRequest request) {
		// Places the order itself instead of delegating the whole flow. It calls unifiedOrder,
		// saves an order row, then asks wxPayment.pay for the JSSDK payment parameters of the
		// saved row.
		if (filiale == null) {
			throw new RuntimeException("公司信息不能为空！");
		}
		String result = "";
		JSONObject wxConfig = Config.getConfig(filiale);
		String appId = wxConfig.getString("appId");
		String key = wxConfig.getString("key");
		String mchId = wxConfig.getString("mchId");
		String notifyUrl = wxConfig.getString("wechatNotify");//微信通知地址
		String orderType = "燃气收费";
		String ip = request.getRemoteAddr();
		JSONObject json = new JSONObject();
		try {
			// A random nonce string serves as the merchant order number for this order.
			String outTradeNo = WxSign.getNonceStr();
			//微信下单
			WxPaySendData sendData = attachprepay.getPaySendEntity(appId, mchId, money, openid, attach, ip, notifyUrl, outTradeNo);
			// The return value of unifiedOrder is not read. Whether the order was accepted is
			// judged only by the exceptions it may throw.
			Attachprepay.unifiedOrder(sendData, key);
			//返回通知信息，保存订单
			JSONObject param = new JSONObject(attach);
			String userFilesId = param.optString("f_userfiles_id", "");
			JSONObject saveOrder = new JSONObject();
			// transaction_id here is a locally generated number from PayUtil, not an id issued by
			// WeChat.
			saveOrder.put("transaction_id",PayUtil.getOrderNoByNumber());
			saveOrder.put("f_out_trade_no", sendData.getOut_trade_no());
			saveOrder.put("f_attach", attach);
			saveOrder.put("f_openid", sendData.getOpenid());
			saveOrder.put("f_order_state", "已下单");
			saveOrder.put("f_order_type", orderType);
			saveOrder.put("flag", "Attachprepay");
			saveOrder.put("f_filiale", filiale);
			saveOrder.put("f_userfiles_id", userFilesId);
			// time_end records the current server time in yyyyMMddHHmmss form, for example
			// 20240102030405.
			String f_time_end = DateUtil.format(DateUtil.date(), "yyyyMMddHHmmss");
			saveOrder.put("time_end", f_time_end);
			saveOrder.put("total_fee", sendData.getTotal_fee());
			JSONObject clientConfig = Config.getClientConfig(filiale);
			saveOrder.put("f_orgid",clientConfig.get("orgStr"));
			//将下单信息保存至数据库
			JSONObject returnData = new JSONObject(logicServer.run("savewxreturnxml", saveOrder).toString());
			String id = returnData.getString("id");
			log.debug("保持的id为:"+id);

			// The saved row's id and the raw attach are added, so wxPayment.pay receives both the
			// stored record and its key.
			saveOrder.put("id", id);
			saveOrder.put("attach", attach);
			//调取jssdk所需数据
			result  = wxPayment.pay(saveOrder.toString());
		} catch (Exception e) {
			// Any failure along the way is only logged, and the caller receives an empty string.
			log.debug("下单异常", e);

		}
		log.debug("返回的数据" + result);
		return result;
	}

	/**
	 * 微信H5支付接口。
	 *
	 */
	@GET
	@Path("h5pay")
	public String H5pay(@QueryParam("money") String money, @QueryParam("openid") String openid,
			@QueryParam("attach") String attach, @QueryParam("filiale") String filiale, @Context HttpServletRequest request) {
		log.debug("H5支付预下单,下单用户" + attach);
		// Same null check as the other order endpoints. The attach content is logged first for
		// tracing.
		if (filiale == null) {
			throw new RuntimeException("公司信息不能为空！");
		}

		JSONObject wxConfig = Config.getConfig(filiale);
		String appId = wxConfig.getString("appId");
		String key = wxConfig.getString("key");
		String mchId = wxConfig.getString("mchId");
		String wechatNotify = wxConfig.getString("wechatNotify");//微信通知地址
		String h5PayUrl = wxConfig.getString("h5PayUrl"); // 备案过的地址
		// The client IP is resolved by GetUserIp from the request rather than by getRemoteAddr.
		String ip = GetUserIp.getIpAdrress(request);
		String orderType = "燃气收费";

		JSONObject json = new JSONObject();
		json.put("appId", appId);
		json.put("key", key);
		json.put("h5PayUrl", h5PayUrl);
		json.put("mchId", mchId);
		json.put("wechatNotify", wechatNotify);
		json.put("ip", ip);
		json.put("orderType", orderType);

		json.put("money", money);
		json.put("openid", openid);
		json.put("attach", attach);
		json.put("filiale", filiale);
		// Besides the usual merchant fields, the JSON carries the branch's h5PayUrl for
		// H5Webpay.prePay to use.
		String result = h5prepay.prePay(json);
		return result;
	}

	/**
	 * 下单，返回需要jssdk调起微信支付所需要的参数
	 */
	@GET
	@Path("otherfee")
	public String otherfee(@QueryParam("money") String money, @QueryParam("openid") String openid,
						 @QueryParam("attach") String attach, @QueryParam("filiale") String filiale,
			@QueryParam("othertype") String othertype, @Context HttpServletRequest request) {
		if (filiale == null) {
			throw new RuntimeException("公司信息不能为空！");
		}
		// othertype and attach arrive escaped and are unescaped with EscapeUtils. A null result
		// falls back to the generic label 其他收费.
		othertype = EscapeUtils.unescape(othertype);
		//若传参错误，则默认为其他费用
		if (othertype == null) {
			othertype = "其他收费";
		}
		JSONObject wxConfig = Config.getConfig(filiale);
		String appId = wxConfig.getString("appId");
		String key = wxConfig.getString("key");
		String mchId = wxConfig.getString("mchId");
		//其他收费微信通知地址，用于修改费用状态
		String wechatNotify = wxConfig.getString("otherFeeNotify");
		// The notify address is the branch's otherFeeNotify setting, not wechatNotify.
		String ip = request.getRemoteAddr();
		JSONObject json = new JSONObject();
		json.put("appId", appId);
		json.put("key", key);
		json.put("mchId", mchId);
		json.put("wechatNotify", wechatNotify);
		json.put("money", money);
		json.put("openid", openid);
		json.put("attach", EscapeUtils.unescape(attach));
		json.put("ip", ip);
		json.put("filiale", filiale);
		//用于fee_state状态保存（wxOtherPayment类）
		json.put("orderType", othertype);
		// The same Attachprepay path as ordinary gas orders is used, only with othertype as
		// orderType and the other-fee notify address.
		String result = attachprepay.prePay(json);
		log.debug("返回的数据" + result);
		return result;
	}

	/**
	 * 获取JSSDK接口参数，提供前端传入参数。
	 */
	@GET
	@Path("getWechatScan")
	public String getWechatScan(
			@QueryParam("path") String path
	) {
		// Thin alias; getWechat does the same. Both share getJSSDK.
		return getJSSDK(path);
	}

	/**
	 * 获取JSSDK接口参数
	 */
	public String getJSSDK(
			@QueryParam("path") String path
	){
		log.debug("path ======> " + path);
		String[] filialeInfo = path.split("&");
		String filiale = filialeInfo[1].substring(filialeInfo[1].lastIndexOf("=")+1).trim();
		log.debug("filiale ======> " + filiale);
		JSONObject json = new JSONObject();
		JSONObject wxConfig = Config.getConfig(filiale);
		String appId = wxConfig.getString("appId");
		log.debug("appId =======> " + appId);
		String timestamp = WxSign.getTimeStamp();
		String nonceStr = WxSign.getNonceStr();
		String ticket;
		// accessToken 是共用的静态字段，设置与取票须一起进行
		synchronized (JSAPITicket.class) {
			JSAPITicket.accessToken = wechatApiUtil.getAuthToken(filiale);
			ticket = JSAPITicket.getTicket();
		}
		@SuppressWarnings("rawtypes")
		SortedMap<Object, Object> finalpackage = new TreeMap<Object, Object>();
		finalpackage.put("jsapi_ticket", ticket);
		finalpackage.put("timestamp", timestamp);
		finalpackage.put("noncestr", nonceStr);
		finalpackage.put("url", path);
		// The signature covers path exactly as received, so the page must send the same URL it
		// later passes to the JS-SDK config.
		String sortStr = SignUtils.sortStr(finalpackage);
		log.debug(sortStr);
		String sign = SignUtils.encode(sortStr);
		// The reply uses the keys timeStamp and nonceStr, while the signed string uses timestamp
		// and noncestr. The values are the same strings.
		json.put("appId", appId);
		json.put("timeStamp", timestamp);
		json.put("nonceStr", nonceStr);
		json.put("sign", sign);
		log.debug(json.toString());
		return json.toString();
	}

	@GET
	@Path("getWechat")
	public String getWechat(
			@QueryParam("path") String path)
	{
		return getJSSDK(path);
	}
	/**
	 * 退款接口，post规定路径。
	 *
	 */
	@POST
	@Path("refund")
	public String refund(@Context HttpServletRequest request, String value) {
		log.debug("退款参数:" + value);
		// The body must carry filiale and transaction_id. A missing key makes getString throw
		// before any refund is sent.
		JSONObject params = new JSONObject(value);
		String filiale = params.getString("filiale");
		// String.valueOf accepts money as either a JSON number or a string.
		String money = String.valueOf(params.get("money"));
		String transaction_id = params.getString("transaction_id");
		JSONObject wxConfig = Config.getConfig(filiale);
		String appId = wxConfig.getString("appId");
		String key = wxConfig.getString("key");
		String mchId = wxConfig.getString("mchId");
		// certificatePath is the branch's merchant certificate file, which WxRefund needs for the
		// refund request.
		String certificatePath = wxConfig.getString("certificatePath");
		String ip = request.getRemoteAddr();
		int port = request.getRemotePort();
		// The caller's IP and port are passed on with the refund, and WxRefund's result object is
		// returned as text.
		return wxRefund.SendRefundreq(appId, mchId, key, money, transaction_id, certificatePath, ip, port+"").toString();
	}

	/**
	 * 微信通知接口，处理交易状态。
	 */
	@POST
	@Path("notify")
	public String notify(String value) {
		log.debug("start-notify");
		// The payment notification body is handed unchanged to wxPayment.pay, and its return value
		// becomes the reply to the notifier. getattachprepayid_test calls the same method with
		// saved-order JSON instead.
		String result = wxPayment.pay(value);
		log.debug("end-notify");
		return result;
	}

	/**
	 * 微信扫码通知接口，处理交易状态。
	 */
	@POST
    @Path("codenotify")
    public String getcodeurl(@Context HttpServletRequest request) throws Exception {
        // Reads the raw request stream instead of a bound String body, because
        // PayFee.getNofityReturnData parses the notification directly from the stream.
        InputStream is = request.getInputStream();
        WxNofityReturnData reData = PayFee.getNofityReturnData(is);
        codeNotify.CodeNotifypay(reData);
        // Replies SUCCESS once CodeNotifypay returns. An exception from it escapes to the
        // framework instead.
        return "SUCCESS";
    }

	/**
	 * 微信其他收费接口，处理交易状态。
	 */
	@POST
	@Path("otherFeeNotify")
	public String otherFeeNotify(String value) {
		log.debug("start-otherFeeNotify");
		// Other-fee notifications go to WxOtherPayment, which keeps their fee state apart from gas
		// payments.
		String result = wxOtherPayment.pay(value);
		log.debug("end-otherFeeNotify");
		return result;
	}

	/**
	 * 微信回调通知处理成功不处理接口。
	 */

	@POST
	@Path("notifySuccess")
	@Produces("text/xml")
	public String notifySuccess(String value) {
		// Only logs the body and acknowledges it. No order state is touched.
		log.debug("回调jiluszhi: {}", value);
		return notifySuccessful;
	}

	@POST
	@Path("Swingcard")
	public String Swingcard(@Context HttpServletRequest request,
			@Context HttpServletResponse response, @QueryParam("filiale") String filiale) throws RuntimeException, IOException {

		// filiale comes from the query string without a null check, and the card data comes from
		// the raw UTF-8 body parsed as JSON.
		JSONObject wxConfig = Config.getConfig(filiale);
		String appId = wxConfig.getString("appId");
		String key = wxConfig.getString("key");
		String mchId = wxConfig.getString("mchId");
		String ip = request.getRemoteAddr();
		log.debug("拿到的参数");
		InputStream is = request.getInputStream();
		String result = IOUtils.toString(is, "UTF-8");
		JSONObject json = new JSONObject(result);
		log.debug(result);
		// The merchant settings and the parsed body are passed to SwingcardPrepay, and its JSON
		// result is returned as text.
		JSONObject jo = swingcardPrepay.swingcardprePay(appId, mchId, ip, key, json);
		return jo.toString();
	}

	/**
	 * 生成微信扫码支付二维码，并轮询订单支付状态。
	 */
	@POST
    @Path("gasgetcode")
	public String getcode(@Context HttpServletRequest request, String value) {
        // Creates a QR-code order and, when a URL was issued, polls the order in the background.
        // The QR result is returned without waiting for the poll.
        JSONObject jsonObject = new JSONObject(value);
        String filiale = jsonObject.getString("filiale");
        JSONObject wxConfig = Config.getConfig(filiale);
        String codeNotifyUrl = wxConfig.getString("codeNotifyUrl");
        String appId = wxConfig.getString("appId");
        String key = wxConfig.getString("key");
        String mchId = wxConfig.getString("mchId");
        String ip = request.getRemoteAddr();
        // codeNotifyUrl is passed as the notify address, and the same URL later receives the
        // forwarded success XML.
        JSONObject qrcode = createqrcode.qrcode(appId, key, mchId, codeNotifyUrl, ip, value);
        // Polling starts only for code 200 with a url present. Any other result is returned
        // without a background thread.
        if (qrcode.getInt("code") == 200 && qrcode.has("url")) {
            JSONObject json = new JSONObject();
            json.put("out_trade_no", qrcode.getString("out_trade_no"));
            json.put("f_filiale", filiale);
            // The thread captures json, holding out_trade_no and f_filiale, which is the input
            // that orderStatus expects.
            Thread thread = new Thread(() -> {
                try {
                    // At most 20 checks 5 seconds apart, so polling gives up silently after about
                    // 100 seconds. A NOTPAY or any other non-SUCCESS state keeps it going.
                    for (int i = 0; i < 20; i++) {
                        JSONObject result = new JSONObject(orderStatus(json.toString()));
                        if ("SUCCESS".equals(result.optString("trade_state"))) {
                            // Wraps the query result under xml and converts it. For example,
                            // {trade_state: SUCCESS, ...} becomes
                            // <xml><trade_state>SUCCESS</trade_state>...</xml>, the shape a
                            // payment notification has.
                            String resultXml = JSONUtil.toXmlStr(JSONUtil.parseObj(new JSONObject().put("xml", result).toString()));
                            // Posts the XML to the branch's own codeNotifyUrl with a 60-second
                            // timeout, then ends the thread. If orderStatus found no single
                            // matching row, it has only logged that, and this forward still runs.
                            HttpUtil.post(codeNotifyUrl, resultXml, 60000);
                            return;
                        }
                        // The interrupt from sleep falls into the catch, which prints it and stops
                        // polling.
                        Thread.sleep(5000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            thread.start();
        }
        return qrcode.toString();
	}

	/**
	 * 微信扫码下单，并将订单添加到数据库
	 */
	@POST
	@Path("wxgasgetcode")
	public String wxgasgetcode(@Context HttpServletRequest request, String value) {
		// Creates the QR-code order like gasgetcode but without polling. Instead it records the
		// order as 已下单 so that orderStatus can find and update it later.
		JSONObject jsonObject = new JSONObject(value);
		String filiale = jsonObject.getString("filiale");
		JSONObject wxConfig = Config.getConfig(filiale);
		String codeNotifyUrl = wxConfig.getString("codeNotifyUrl");
		String appId = wxConfig.getString("appId");
		String key = wxConfig.getString("key");
		String mchId = wxConfig.getString("mchId");
		String ip = request.getRemoteAddr(); //请求方Ip地址
		try {
			// An exception anywhere from here on gives the code 500 reply instead of a partial
			// result.
			JSONObject qrcode = createqrcode.qrcode(appId, key, mchId, codeNotifyUrl, ip, value);
			if (qrcode.getInt("code") == 200 && qrcode.has("url")) {
				JSONObject json = new JSONObject();
				json.put("out_trade_no", qrcode.getString("out_trade_no"));
				json.put("f_filiale", filiale);
				//返回通知信息，保存订单
				JSONObject saveOrder = new JSONObject();
				saveOrder.put("f_out_trade_no", qrcode.getString("out_trade_no"));
				// attach must be a JSON object in the body, and f_openid is required as well.
				// Either one missing throws and gives code 500.
				saveOrder.put("f_attach", jsonObject.getJSONObject("attach"));
				saveOrder.put("f_openid",jsonObject.getString("f_openid"));
				// The amount is stored as text after PayUtil.yuan2FenInt converts the money value.
				saveOrder.put("f_total_fee",String.valueOf(PayUtil.yuan2FenInt(jsonObject.get("money"))));
				saveOrder.put("f_order_state", "已下单");
				saveOrder.put("f_order_type", "燃气收费");
				saveOrder.put("flag", "Attachprepay");
				saveOrder.put("f_filiale", filiale);
				JSONObject clientConfig = Config.getClientConfig(filiale);
				saveOrder.put("f_orgid",clientConfig.get("orgStr"));
				// The saved row carries f_out_trade_no, which orderStatus uses to find exactly one
				// row once the payment succeeds.
				logicServer.run("savewxreturnxml", saveOrder);
			}
			return qrcode.toString();
		}catch (Exception e) {
			log.debug("微信扫码支付出错:"+e);
			// Any failure, including the save, turns into this fixed JSON error text.
			return " {\"code\":500}";
		}
	}


    @POST
    @Path("bzgetcode")
    public String bzgetcode(@Context HttpServletRequest request, String value) {
        // Same pattern as gasgetcode, but it calls bzqrcode with the branch's wechatNotify address
        // instead of codeNotifyUrl, and it neither polls nor saves an order.
        JSONObject jsonObject = new JSONObject(value);
        String filiale = jsonObject.getString("filiale");
        JSONObject wxConfig = Config.getConfig(filiale);
        String wechatNotify = wxConfig.getString("wechatNotify");
        String appId = wxConfig.getString("appId");
        String key = wxConfig.getString("key");
        String mchId = wxConfig.getString("mchId");
        String ip = request.getRemoteAddr();
        // The QR result is returned as built by CreateQRcode. It is logged in full before being
        // returned.
        JSONObject qrcode = createqrcode.bzqrcode(appId, key, mchId, wechatNotify, ip, value);
		log.debug("-----------------"+qrcode.toString());
        return qrcode.toString();
    }

	/**
	 * 查询报装订单是否支付，返回微信查询订单的结果。
	 */

	@POST
	@Path("queryBzIsPay")
	public String queryBzIsPay(@Context HttpServletRequest request,String value) {
		// Builds an orderquery request by hand: fixed account fields, an optional out_trade_no, a
		// signature over them, then XML.
		log.debug("调取报装查询订单 >>> "+ value);
		JSONObject jsonObject = new JSONObject(value);
		//通过获取到的值得到分公司的微信支付信息。
		JSONObject wxConfig = Config.getConfig(jsonObject.getString("filiale"));
		//常规信息appid,mch_id,nonce_str。
		String appId = wxConfig.getString("appId");
		String mchId = wxConfig.getString("mchId");
		String key = wxConfig.getString("key");
		String nonce_str = WxSign.getNonceStr();
		// The TreeMap keeps the keys sorted, which is the order WxSign.createSign expects when it
		// builds the signed string.
		SortedMap<Object,Object> parameters = new TreeMap<Object,Object>();
		parameters.put("appid",appId); //公众账号ID
		parameters.put("mch_id",mchId); //商户号
		parameters.put("nonce_str",nonce_str); //随机字符串

		//以下为可选参数。
		if(jsonObject.has("out_trade_no")) {
			// Without out_trade_no in the body, the request carries no order reference.
			parameters.put("out_trade_no", jsonObject.getString("out_trade_no")); //商户订单号
		}
		//设置签名。
		String sign = WxSign.createSign(parameters, key);
		// The sign is computed before it is added, so it covers every other field but not itself.
		parameters.put("sign", sign);

		String requestXml = XmlUtils.getRequestXml(parameters);
		try {
			// Posted with a 60-second timeout. A network error falls through to the empty JSON
			// reply.
			String returnXml = HttpUtil.post("https://api.mch.weixin.qq.com/pay/orderquery", requestXml, 60000);
			// The XML reply is parsed to JSON, and only the inner xml object is returned. For
			// example, <xml><return_code>SUCCESS</return_code></xml> becomes
			// {"return_code":"SUCCESS"}.
			String xml = JSONUtil.parseFromXml(returnXml).get("xml").toString();
			log.debug("查询订单返回:" + xml);
			return xml;
		} catch (Exception e) {
			log.debug("查询订单出错:" + e);
			return "{}";
		}
	}


	/**
	 * 付款码下单支付。
	 */
	@POST
	@Path("paymentCode")
	@Produces("application/json")
	public String paymentCode(@Context HttpServletRequest request, String value) {
		// Charges a customer's payment code. Paid and pending outcomes are saved through
		// savewxreturnxml, and the reply describes the outcome in result_msg.
		JSONObject result = new JSONObject();
		try {
			log.debug("收到付款码下单支付请求:" + value);
			JSONObject jsonObject = new JSONObject(value);
			String filiale = jsonObject.getString("filiale");
			JSONObject wxConfig = Config.getConfig(filiale);

			SortedMap<Object, Object> parameters = new TreeMap<Object, Object>();
			// The body text defaults to 燃气-天然气, and the merchant order number is a fresh random
			// nonce.
			parameters.put("body", jsonObject.optString("body", "燃气-天然气"));
			parameters.put("out_trade_no", WxSign.getNonceStr());
			// Yuan to fen through BigDecimal, then truncated by intValue. For example, 12.34 gives
			// 1234, and 0.015 gives 1.5 and then 1.
			Double b = new BigDecimal(String.valueOf(jsonObject.get("money"))).multiply(new BigDecimal("100")).doubleValue();
			parameters.put("total_fee", b.intValue());
			parameters.put("spbill_create_ip", request.getRemoteAddr());
			parameters.put("auth_code", jsonObject.getString("auth_code"));
			// WXPayUtil.fillRequestData completes the parameter map from the branch configuration
			// before it is serialized to XML.
			WXPayUtil.fillRequestData(parameters, wxConfig);
			String requestXml = XmlUtils.getRequestXml(parameters);

			log.debug("发送付款码支付请求: {}",parameters);
			// Uses a 10-second timeout, shorter than the 60 seconds of the order query above.
			String returnXml = HttpUtil.post("https://api.mch.weixin.qq.com/pay/micropay", requestXml, 10000);
			Map<String, String> returnXmlMap = WXPayUtil.processResponseXml(returnXml);
			String f_order_state = null;
			//下单成功
			if ("SUCCESS".equals(returnXmlMap.get("result_code"))) {
				// Both result_msg and the raw returnXml go back to the caller on success.
				result.put("result_msg", "支付确认成功");
				result.put("returnXml", returnXml);
				//将订单信息保存至数据库
				f_order_state = "已支付";
			} else {
				String err_code = returnXmlMap.get("err_code");
				String err_code_des = returnXmlMap.get("err_code_des");
				//需要用户输入支付密码，继续轮询查询结果。
				if ("SYSTEMERROR".equals(err_code) || "BANKERROR".equals(err_code) || "USERPAYING".equals(err_code)) {
					// These three error codes mean the charge may still complete. out_trade_no is
					// returned so the caller can query later, and the row is saved as 待查询.
					result.put("result_msg", "支付结果未知");
					result.put("err_code_des", err_code_des);
					//下单未知异常处理
					result.put("out_trade_no", parameters.get("out_trade_no"));
					f_order_state = "待查询";
				} else {
					// Any other error code is a definite failure. Nothing is saved, and only the
					// message and description are returned.
					result.put("result_msg", "支付确认失败");
					result.put("err_code_des", err_code_des);
				}
			}
			// f_order_state is set only on the paid and pending paths, so failed attempts leave no
			// row.
			if (f_order_state != null) {
				//封装数据
				JSONObject saveOrder = PayFee.conversionSave(JSONUtil.parseFromMap(returnXmlMap).toString());
				saveOrder.put("f_out_trade_no", parameters.get("out_trade_no"));
				String userFilesId = jsonObject.optString("f_userfiles_id", "");
				saveOrder.put("f_userfiles_id", userFilesId);
				// f_attach keeps only the user-file id, in the same JSON-object text form that
				// other order endpoints store.
				saveOrder.put("f_attach", new JSONObject().put("f_userfiles_id", userFilesId).toString());
				saveOrder.put("f_order_type", "燃气收费");
				saveOrder.put("flag", "WeiXinService");
				saveOrder.put("f_order_state", f_order_state);
				saveOrder.put("f_trade_type", "MICROPAY");
				saveOrder.put("f_filiale", filiale);
				JSONObject clientConfig = Config.getClientConfig(filiale);
				saveOrder.put("f_orgid", clientConfig.get("orgStr"));
				logicServer.run("savewxreturnxml", saveOrder);
			}
		} catch (Exception e) {
			log.error("付款码下单异常", e);
			// Exceptions are reported inside a normal JSON reply under err_msg rather than as an
			// HTTP error.
			result.put("err_msg", e.getMessage());
		}
		return result.toString();
	}

	/**
	 * 付款码订单（flag 为 WeiXinService）由定时器按 PaySuper 查询；下单交给公众号支付
	 */
	@Override
	public String prePay(JSONObject json) {
		// Takes the same kind of JSON that getattachprepayid assembles, with merchant fields,
		// money, openid, attach, IP and branch.
		return attachprepay.prePay(json);
	}

	@POST
	@Path("orderStatus")
	@Produces("application/json")
	public String orderStatus(String value) {
		// Queries the order through Attachprepay and, on SUCCESS, writes the result onto the
		// single matching t_weixinreturnxml row. The query text is returned either way.
		String result = "";
		try {
			// value is JSON holding out_trade_no and f_filiale, the same shape the gasgetcode
			// poller sends.
			result = attachprepay.orderStatus(value);
			JSONObject jsonObject = new JSONObject(result);
			if ("SUCCESS".equals(jsonObject.optString("trade_state"))) {
				String out_trade_no = jsonObject.getString("out_trade_no");
				// Single quotes in out_trade_no are doubled, so the number stays one SQL string
				// literal.
				JSONArray data = sql.query("select id,f_attach from t_weixinreturnxml where f_out_trade_no = '" + out_trade_no.replace("'", "''") + "'");
				// Zero or several rows both raise an exception. It is caught below, so the caller
				// still receives the query result but nothing is saved.
				if (data.length() == 0 || data.length() > 1) {
					throw new RuntimeException("中间表不存在此笔订单或存在多条订单");
				}
				// The stored row's id and its original f_attach go along with the converted
				// result, so the saved record keeps the attach captured at order time.
				JSONObject saveOrder = PayFee.conversionSave(result);
				saveOrder.put("id", data.getJSONObject(0).getInt("id"));
				saveOrder.put("f_attach", data.getJSONObject(0).get("f_attach"));
				logicServer.run("savewxreturnxml", saveOrder);
			}
		}catch (Exception e){
			log.debug("发起查询订单异常", e);
		}
		// An empty string means the Attachprepay query itself failed. Repeated calls for a paid
		// order save the same result again.
		return result;
	}

	/**
	 * 根据传入参数生成二维码
	 */
	@SuppressWarnings("deprecation")
	@GET
	@Path("/paintCode")
	public String paintCode(@Context HttpServletResponse resp, @Context HttpServletRequest req) throws Exception {
		// Writes a QR code for the QRCODE request parameter straight into the servlet response as
		// an image and closes the stream.
		resp.setContentType("image/jpeg;charset=utf-8");
		OutputStream output = resp.getOutputStream();
		// The image bytes have already been sent when the method returns. The empty return value
		// adds nothing to the body.
		QRCodeUtil.encode(req.getParameter("QRCODE"), output);
		System.out.println(req.getParameter("QRCODE"));
		output.close();
		return "";
	}

	/**
	 * 向所有用户群发图文消息。
	 */
	@POST
	@Path("broadcast/{orgname}")
	public String broadcast(String str,@PathParam("orgname") String orgname) {
		// Sends a single mpnews article to all followers of the branch account.
		String accessToken=token(orgname);
		String url = "https://api.weixin.qq.com/cgi-bin/message/mass/sendall?access_token=" + accessToken;
		JSONObject jo = new JSONObject(str);
		// The JSON is built by hand from the media_id in the body. is_to_all true selects every
		// follower, and send_ignore_reprint is 0.
		String entity = "{\"filter\":{\"is_to_all\": true}, \"mpnews\":{\"media_id\": \"" + jo.getString("media_id")
				+ "\"}, \"msgtype\": \"mpnews\", \"send_ignore_reprint\": 0}";
		log.debug("群发请求体：" + entity);
		cn.hutool.http.HttpResponse res = HttpRequest.post(url)
				.body(entity)
				.execute();
		// Only the HTTP status is checked. A 200 reply that carries a WeChat errcode is still
		// returned to the caller as received.
		if (res.getStatus() == 200) {
			String result = res.body();
			log.debug("发送群发消息返回值" + result);
			return result;
		}

		return "{\"code\":500}";
	}

	/**
	 * 获取全部菜单。
	 */
	@POST
	@Path("menu/{orgname}")
	public String getmenu(@PathParam("orgname") String orgname) {
		// Fetches the current menu with the branch token and returns WeChat's reply unchanged.
		String accessToken=token(orgname);
		String url = "https://api.weixin.qq.com/cgi-bin/menu/get?access_token="+ accessToken;
		String result = HttpUtil.get(url);
		// A null or empty reply becomes the code 500 JSON. Any non-empty reply, error replies
		// included, is passed through.
		if (result != null && !"".equals(result)) {
			return result;
		}
		return "{\"code\":500}";
	}

	/**
	 * 保存菜单。
	 */
	@POST
	@Path("create/menu/{orgname}")
	public String createMenu(String str,@PathParam("orgname") String orgname) {
		String accessToken=token(orgname);
		String url = "https://api.weixin.qq.com/cgi-bin/menu/create?access_token="+ accessToken;
		// Parsing and printing the body again rejects invalid JSON with JSONException before any
		// request is made.
		JSONObject obj = new JSONObject(str);
		log.debug("收到的参数转化为json-->" + obj);
		// Posted with Hutool's global 30-second timeout, and WeChat's reply is returned as is.
		String result = HttpUtil.post(url, obj.toString());
		if (result != null && !"".equals(result)) {
			log.debug("获取菜单项" + result);
			return result;
		}
		return "{\"code\":500}";
	}

	/**
	 * 获取素材列表。
	 * 并可以设置起始位置和每次查询数量。
	 */
	@POST
	@Path("material/{type}/{offset}/{count}/{orgname}")
	public String getmaterial(@PathParam("type") String type, @PathParam("offset") int offset,
			@PathParam("count") String count,@PathParam("orgname")String orgname) {
		// Lists permanent material of one type, page by page, starting at offset.
		String accessToken=token(orgname);
		String url = "https://api.weixin.qq.com/cgi-bin/material/batchget_material?access_token="+ accessToken;
		// count is spliced into the JSON unquoted, so it must be numeric text to give a valid
		// request.
		String result = HttpUtil.post(url, "{\"type\":\"" + type + "\"," + "\"offset\":" + offset + ", \"count\":" + count + "}");
		if (result != null && !"".equals(result)) {
			JSONObject jsonObject = new JSONObject(result);
			// A reply without an item array, such as an error reply, throws JSONException out of
			// this method.
			JSONArray jsonArray = jsonObject.getJSONArray("item");
			for (Object o : jsonArray) {
				JSONObject json = (JSONObject) o;
				if (json.has("content")) {
					JSONArray news_item = json.getJSONObject("content").getJSONArray("news_item");
					for (Object o1 : news_item) {
						JSONObject js = (JSONObject) o1;
						// Removes the article body from every news entry, so the list holds only
						// titles and metadata. Non-news material has no content key and is left
						// untouched.
						js.remove("content");
					}
				}
			}
			log.debug("获取素材返回信息" + result);
			return jsonObject.toString();
		}
		return "{\"code\":500}";
	}

	/**
	 * 获取自由发布图文消息列表。
	 * 并可以设置起始位置和每次查询数量。
	 * 不请求内容（如需内容通过调用getarticle接口返回）
	 */
	@POST
	@Path("freepublish/{offset}/{count}/{orgname}")
	public String getFreePublish (@PathParam("offset") int offset,
								  @PathParam("count") String count,
								  @PathParam("orgname") String orgname) {
		// Lists freely published articles from offset onward.
		String accessToken=token(orgname);
		String url = "https://api.weixin.qq.com/cgi-bin/freepublish/batchget?access_token="+ accessToken;
		JSONObject param = new JSONObject();
		param.put("offset",offset);
		param.put("count",count);
		// count and no_content are sent as JSON strings.
		param.put("no_content","1");
		String result = HttpUtil.post(url,param.toString());
		if (result != null && !"".equals(result)) {
			JSONObject jsonObject = new JSONObject(result);
			return jsonObject.toString();
		}
		return "{\"code\":500}";
	}


	/**
	 * 获取自由发布图文的素材信息（内容）。
	 * 根据图文消息的article_id
	 * (FreePublish_ID)。
	 */
	@POST
	@Path("getarticle/{article_id}/{orgname}")
	public String getPublishArticle (@PathParam("article_id") String article_id,
									 @PathParam("orgname") String orgname) {
		// Fetches one published article, with its content, by article_id, and returns the reply
		// parsed and printed again.
		String accessToken=token(orgname);
		String url = "https://api.weixin.qq.com/cgi-bin/freepublish/getarticle?access_token="+ accessToken;
		JSONObject param = new JSONObject();
		param.put("article_id",article_id);
		String result = HttpUtil.post(url,param.toString());
		if (result != null && !"".equals(result)) {
			JSONObject jsonObject = new JSONObject(result);
			return jsonObject.toString();
		}
		return "{\"code\":500}";
	}
	/**
	 * 获取本地图片素材，用于展示
	 */
	@GET
	@Path("image/material/{filename}")
	public StreamingOutput getLittleImage(@PathParam("filename") String filename) {
		// An empty name returns null. Otherwise the file is opened only when Jersey writes the
		// response.
		if (filename == null || "".equals(filename)) {
			return null;
		}

		// The anonymous StreamingOutput copies a file from FILE_LOCATION, looked up by the name in
		// the path, into the response.
		return new StreamingOutput() {
			public void write(OutputStream outputStream) throws IOException {
				InputStream is = fetchImage(filename);
				if (is != null) {
					int nextByte = 0;

					// The copy is done one byte at a time. Both streams are closed only after the
					// whole file is sent.
					while ((nextByte = is.read()) != -1) {
						outputStream.write(nextByte);
					}
					outputStream.flush();
					outputStream.close();
					is.close();
				}
			}

			private InputStream fetchImage(String filename) throws IOException {
				String filepath = FILE_LOCATION + File.separator + filename;
				File file = new File(filepath);
				System.out.println(filepath);
				// A missing path or a directory gives a null stream, and write then sends an empty
				// body.
				if (file.isFile() && file.exists()) {
					InputStream is = new FileInputStream(file);
					return is;
				}
				return null;
			}
		};
	}
	/**
	 * 根据Id获取微信图片素材。
	 */
	@GET
	@Path("image/material/{mediaId}/{orgname}")
	@Produces("image/jpeg")
	public StreamingOutput getFullImage(@PathParam("mediaId") String mediaId, @PathParam("orgname") String orgname) {
		// Streams a permanent image from WeChat without keeping a local copy, declaring the body
		// as image/jpeg.
		if (mediaId == null || "".equals(mediaId)) {
			return null;
		}
		// The request to WeChat runs only when Jersey calls write. A failure there, including an
		// empty orgname rejected by token(), ends the response during streaming.
		return new StreamingOutput() {
			public void write(OutputStream outputStream) throws IOException {
				InputStream is = fetchImage(mediaId);

				int nextByte = 0;

				while ((nextByte = is.read()) != -1) {
					outputStream.write(nextByte);
				}
				outputStream.flush();
				outputStream.close();
				is.close();
			}

			private InputStream fetchImage(String mediaId) throws IOException {
				log.debug("mediaId:" + mediaId);
				// The branch token is looked up inside the stream callback, using the orgname
				// captured from the request.
				String accessToken=token(orgname);
				String url = "https://api.weixin.qq.com/cgi-bin/material/get_material?access_token=" + accessToken;
				// Plain HttpURLConnection with 20-second connect and read timeouts. The media id
				// is sent as a JSON POST body.
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setReadTimeout(20000);
				conn.setConnectTimeout(20000);
				conn.setUseCaches(false);

				// The body is written after connect, and the flush hands the JSON to the server
				// before the input stream is opened.
				conn.connect();

				PrintWriter pw = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"), true);
				pw.print("{\"media_id\":\"" + mediaId + "\"}");
				pw.flush();
				// Whatever WeChat returns, including a JSON error reply, is copied to the client
				// under the image/jpeg type.
				InputStream is = conn.getInputStream();
				return is;
			}
		};
	}
	/**
	 * 根据mediaId查询永久素材。
	 */
	@POST
	@Path("material/{mediaId}/{orgname}")
	public void getmaterialMediaId(@Context HttpServletResponse response,
			@PathParam("mediaId") String mediaId, @PathParam("orgname") String orgname) {
		// Acts as a proxy for get_material: WeChat's status, Content-Type and bytes are passed to
		// the servlet response.
		String accessToken=token(orgname);
		String url = "https://api.weixin.qq.com/cgi-bin/material/get_material?access_token="+ accessToken;
		JSONObject json = new JSONObject();
		json.put("media_id", mediaId);
		log.debug("获取永久素材: {}", mediaId);
		cn.hutool.http.HttpResponse materialResponse = HttpRequest.post(url)
				.body(json.toString())
				.execute();
		// The whole material is buffered in memory by bodyBytes before anything is written to the
		// client.
		String header = materialResponse.header(Header.CONTENT_TYPE);
		byte[] bytes = materialResponse.bodyBytes();
		response.setContentType(header);
		// Status and content type must be set before the output stream is used, so the headers are
		// copied first.
		response.setStatus(materialResponse.getStatus());
		ServletOutputStream outputStream = null;
		try {
			outputStream = response.getOutputStream();
			outputStream.write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Flushes and closes the client stream and then the Hutool response, even when the
			// write failed.
			try {
				if (outputStream != null) {
					outputStream.flush();
					outputStream.close();
				}
				materialResponse.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 刷新公司服务号模板
	 */
	@POST
	@Path("refreshTemp")
	public String refreshTemp() {
		// Replaces every template row with the list fetched through the default account token. The
		// delete and the inserts run in the class's transaction.
		try {
			//根据accessToken获取模板信息
			String url = "https://api.weixin.qq.com/cgi-bin/template/get_all_private_template?access_token=ACCESS_TOKEN"
					.replace("ACCESS_TOKEN", wechatApiUtil.getAuthToken());
			// A non-null reply is enough to go on: all t_template rows are deleted next, before
			// the reply is even parsed.
			String tempResult = HttpUtil.get(url);
			if (tempResult == null) {
				throw new RuntimeException("请求错误！");
			}
			//删除所有模板
			sql.runSQL("delete from t_template");
			log.debug("获取模板列表返回: " + tempResult);
			//保存模板并更新
			JSONObject tempobj = new JSONObject(tempResult);
			// A reply without template_list, such as an error reply, throws here, after the
			// delete.
			JSONArray tempArray = tempobj.getJSONArray("template_list");
			for (int i = 0; i < tempArray.length(); i++) {
				JSONObject temp = new JSONObject();
				temp.put("f_template_id", tempArray.getJSONObject(i).getString("template_id"));
				temp.put("f_title", tempArray.getJSONObject(i).getString("title"));
				temp.put("f_data_content", tempArray.getJSONObject(i).getString("content"));
				temp.put("f_example", tempArray.getJSONObject(i).getString("example"));
				// Each template is saved with four fields, and any of them missing throws
				// JSONException and leads to the rollback below.
				entity.partialSave("t_template", temp);
			}
			return "成功";
		}catch (Exception e){
			log.debug("刷新模板错误: ",e);
			// 已删除的模板随事务回滚
			TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
			return "";
		}
	}

	/**
	 * 按分公司刷新服务号模板
	 */
	@POST
	@Path("autoRefreshTemplate")
	public String autoRefreshTemplate() {
		try {
			// openAccessTokenFiliale lists branches joined by hyphens. An empty value falls back
			// to the single-account refreshTemp.
			String filiales=Config.wechatConfig.getString("openAccessTokenFiliale");
			if (filiales.isEmpty()){
				return refreshTemp();
			}else {
				// For example, F01-F02 gives two passes, one per branch. All branches share one
				// transaction.
				String[] filialeArray = filiales.split("-");
				for (int i = 0; i < filialeArray.length; i++) {
					String token=wechatApiUtil.getAuthToken(filialeArray[i]);
					String url = null;
					//根据accessToken获取模板信息
					try {
						// A branch whose token comes back empty is skipped, so its stored
						// templates stay as they are.
						if("".equals(token)){
							continue;
						}
						url = "https://api.weixin.qq.com/cgi-bin/template/get_all_private_template?access_token=ACCESS_TOKEN"
								.replace("ACCESS_TOKEN", token);
					} catch (Exception e) {
						log.debug("请求链接错误: ", e);
					}

					// A null reply aborts the whole loop, and the catch rolls back the changes of
					// every branch handled so far.
					String tempResult = HttpUtil.get(url);
					if (tempResult == null) {
						throw new RuntimeException("请求错误！");
					}
					//根据分公司删除所有模板
					String filiale=filialeArray[i];
					// orgStr from the branch's client configuration scopes the delete and is
					// stored with each new row.
					JSONObject wxConfig= Config.getClientConfig(filiale);
					String orgid= wxConfig.getString("orgStr");
					// Only this branch's rows are deleted before its new list is saved.
					sql.runSQL("delete from t_template where f_orgid = '"+orgid+"'");
					log.debug("获取模板列表返回: " + tempResult);
					//保存模板并更新
					JSONObject tempobj = new JSONObject(tempResult);
					JSONArray tempArray = tempobj.getJSONArray("template_list");
					for (int j = 0; j < tempArray.length(); j++) {
						JSONObject temp = new JSONObject();
						temp.put("f_template_id", tempArray.getJSONObject(j).getString("template_id"));
						temp.put("f_title", tempArray.getJSONObject(j).getString("title"));
						temp.put("f_data_content", tempArray.getJSONObject(j).getString("content"));
						temp.put("f_example", tempArray.getJSONObject(j).getString("example"));
						// Rows get f_orgid and f_orgname, which posMsgPush and the other push
						// methods read back to pick a template and a branch.
						temp.put("f_orgid",orgid);
						temp.put("f_orgname",filiale);
						entity.partialSave("t_template", temp);
					}
				}
				return "成功";
			}
		}catch (Exception e){
			log.debug("刷新模板错误: ",e);
			// Any failure rolls back every delete and insert of this call, and the reply is 失败.
			TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
			return "失败";
		}
	}

    @POST
    @Path("posMsgPush")
    public String posMsgPush(String value) {
        // Payment notice for one sale. It checks the sale and template, builds the message data,
        // inserts push rows tagged with a random number, then asks the push service to send those
        // rows.
        JSONObject json = new JSONObject();
        try{
            JSONObject jsonData = new JSONObject(value);
            String sellingGasId = jsonData.getString("sellingGas_id");
            // Only a sale whose f_charge_state is 有效 counts, and quotes in the id are doubled.
            JSONArray sellingGasInfo = sql.query("SELECT id,f_orgstr,f_filialeids FROM t_sellinggas where id = '" + sellingGasId.replace("'", "''") + "'and f_charge_state = '有效'");
            log.debug("收费记录信息--------》:" + sellingGasInfo.toString());
            // Each stage that fails answers 推送失败 at once, without throwing.
            if(sellingGasInfo.length() <= 0){
                log.debug("没有查询收费信息, 推送结束!!!");
                json.put("msg", "推送失败");
                return json.toString();
            }
            // f_filialeids of the sale selects the template, so each branch must have exactly one
            // template row with that f_orgid.
            String orgid = sellingGasInfo.getJSONObject(0).getString("f_filialeids");
            JSONArray templateInfo = sql.query("SELECT * FROM t_template where f_orgid = '" + orgid +"'");
            // Zero or several templates for the branch both stop the push.
            if(templateInfo.length() != 1){
                log.debug("模板信息数量不正确: {}, 推送结束!!!" , templateInfo.length());
                json.put("msg", "推送失败");
                return json.toString();
            }
            String templateId = templateInfo.getJSONObject(0).getString("f_template_id");
            // The expression rows belong to the chosen template. They are later turned into the
            // message data by getMsgPushItem.
            JSONArray templateExpression = sql.query("select * from t_template_expression where f_template_id = '" + templateId + "'");
            if(templateExpression.length() <= 0){
                log.debug("没有查询到表达式信息, 推送结束!!!");
                json.put("msg", "推送失败");
                return json.toString();
            }
            String url = "";
            // Every key except url must have a value. The url row's value, if any, becomes the
            // link stored with each push row.
            for (int i=0; i< templateExpression.length(); i++) {
                JSONObject row = templateExpression.getJSONObject(i);
                String val = row.optString("f_value");
                String key = row.getString("f_key");
                boolean nullValue = !"url".equals(key) && (val == null || "".equals(val));
                if(nullValue){
                    log.debug("表达式{}的内容为空, 推送结束!!!",key);
                    json.put("msg", "推送失败");
                    return json.toString();
                }
                if ("url".equals(key)){
                    url = val;
                }
            }
            // getMsgPushItem builds the data as an SQL string expression that pulls values from
            // the selected rows.
            String msgPushItem = getMsgPushItem(templateExpression.toString());
            JSONObject pushParams = new JSONObject();
            // pushParams names the query that the push service runs to find the rows it should
            // send.
            pushParams.put("sql", "getTemplatePush");
            pushParams.put("params", new JSONObject());
            pushParams.put("filiale",templateInfo.getJSONObject(0).getString("f_orgname"));
            log.debug("表达式组织完成: {}", msgPushItem);
            log.debug("url: {}", url);
            //执行生成推送数据sql
            JSONObject params = new JSONObject();
            JSONObject tempInfo = new JSONObject();
            tempInfo.put("f_send_type", "缴费通知");
            tempInfo.put("f_template_id", templateId);
            tempInfo.put("f_url", url);
            // A random push number ties the rows inserted now to the later send request.
            String pushNumber = WxSign.getNonceStr();
            tempInfo.put("f_push_number", pushNumber);
            // posMsgPush is the registered name of the select that produces recipients for this
            // sale. The sale id goes in as condition.
            params.put("sql", "posMsgPush");
            params.put("dataStr", msgPushItem);
            JSONObject sqlParams = new JSONObject();
            sqlParams.put("condition",sellingGasId);
            params.put("params", sqlParams);
            params.put("tempInfo", tempInfo);
            log.debug("本次生成推送数据随机编号: {}", pushNumber);
            // msgpushDate returns the inserted row count as text, or throws, which ends here with
            // 推送失败.
            int num = Integer.parseInt(msgpushDate(params.toString()));
            log.debug("本次生成推送数据数量: {}", num);
            //根据随机编号查出要推送的用户信息并发送
            JSONObject pushSqlParams = pushParams.getJSONObject("params");
            // getJSONObject returns the same params object stored in pushParams, so adding
            // condition here changes the request sent next.
            pushSqlParams.put("condition", "f_push_number = '" +pushNumber +"'");
            // The send is asynchronous, so 推送成功 below means the rows were created and the request
            // handed off, not that messages arrived.
            msgPush(pushParams.toString());
        }catch (Exception e){
            // Only the exception message is logged, and the caller receives 推送失败.
            log.debug("推送失败：" + e.getMessage());
            json.put("msg", "推送失败");
            return json.toString();
        }
        json.put("msg", "推送成功");
        return json.toString();
    }


	@POST
	@Path("wxPayMsgPush")
	public String wxPayMsgPush(String value) {
		// Same pipeline as posMsgPush, but for a payment-success notice. The template comes from
		// template_id in the body instead of the sale's branch.
		JSONObject json = new JSONObject();
		try{
			JSONObject jsonData = new JSONObject(value);
			String sellingGasId = jsonData.getString("sellingGas_id");
			// This check uses f_state of the sale, where posMsgPush checks f_charge_state.
			JSONArray sellingGasInfo = sql.query("SELECT id FROM t_sellinggas where id = '" + sellingGasId.replace("'", "''") + "'and f_state = '有效'");
			log.debug("收费记录信息--------》:" + sellingGasInfo.toString());
			if(sellingGasInfo.length() <= 0){
				log.debug("没有查询收费信息, 推送结束!!!");
				json.put("msg", "推送失败");
				return json.toString();
			}
			String template_id = jsonData.getString("template_id");
			// The template is matched by its WeChat template id, with quotes doubled, and exactly
			// one row must match.
			JSONArray templateInfo = sql.query("SELECT * FROM t_template where f_template_id = '" + template_id.replace("'", "''") +"'");
			if(templateInfo.length() != 1){
				log.debug("模板信息数量不正确: {}, 推送结束!!!" , templateInfo.length());
				json.put("msg", "推送失败");
				return json.toString();
			}
			String templateId = templateInfo.getJSONObject(0).getString("f_template_id");
			JSONArray templateExpression = sql.query("select * from t_template_expression where f_template_id = '" + templateId + "'");
			if(templateExpression.length() <= 0){
				log.debug("没有查询到表达式信息, 推送结束!!!");
				json.put("msg", "推送失败");
				return json.toString();
			}
			String url = "";
			for (int i=0; i< templateExpression.length(); i++) {
				JSONObject row = templateExpression.getJSONObject(i);
				String val = row.optString("f_value");
				String key = row.getString("f_key");
				boolean nullValue = !"url".equals(key) && (val == null || "".equals(val));
				if(nullValue){
					log.debug("表达式{}的内容为空, 推送结束!!!",key);
					json.put("msg", "推送失败");
					return json.toString();
				}
				if ("url".equals(key)){
					url = val;
				}
			}
			String msgPushItem = getMsgPushItem(templateExpression.toString());
			JSONObject pushParams = new JSONObject();
			pushParams.put("sql", "getTemplatePush");
			pushParams.put("params", new JSONObject());
			pushParams.put("filiale",templateInfo.getJSONObject(0).getString("f_orgname"));
			log.debug("表达式组织完成: {}", msgPushItem);
			log.debug("url: {}", url);
			//执行生成推送数据sql
			JSONObject params = new JSONObject();
			JSONObject tempInfo = new JSONObject();
			tempInfo.put("f_send_type", "缴费成功提醒");
			tempInfo.put("f_template_id", templateId);
			tempInfo.put("f_url", url);
			String pushNumber = WxSign.getNonceStr();
			tempInfo.put("f_push_number", pushNumber);
			// WeiXinMsgPush is the registered select for this notice. The sale id still goes in as
			// condition.
			params.put("sql", "WeiXinMsgPush");
			params.put("dataStr", msgPushItem);
			JSONObject sqlParams = new JSONObject();
			sqlParams.put("condition",sellingGasId);
			params.put("params", sqlParams);
			params.put("tempInfo", tempInfo);
			log.debug("本次生成推送数据随机编号: {}", pushNumber);
			int num = Integer.parseInt(msgpushDate(params.toString()));
			log.debug("本次生成推送数据数量: {}", num);
			//根据随机编号查出要推送的用户信息并发送
			JSONObject pushSqlParams = pushParams.getJSONObject("params");
			pushSqlParams.put("condition", "f_push_number = '" +pushNumber +"'");
			msgPush(pushParams.toString());
		}catch (Exception e){
			log.debug("推送失败：" + e.getMessage());
			json.put("msg", "推送失败");
			return json.toString();
		}
		json.put("msg", "推送成功");
		return json.toString();
	}

	@POST
	@Path("wxOrderMsgPush")
	public String wxOrderMsgPush(String value) {
		// Same pipeline for an appointment notice, keyed by a t_order_center id instead of a sale.
		JSONObject json = new JSONObject();
		try{
			JSONObject jsonData = new JSONObject(value);
			String orderId = jsonData.getString("orderId");
			// The appointment must exist in t_order_center. Its id is quote-doubled like the other
			// lookups.
			JSONArray orderInfo = sql.query("SELECT id FROM t_order_center where id = '" + orderId.replace("'", "''") + "'");
			log.debug("预约记录信息--------》:" + orderInfo.toString());
			if(orderInfo.length() <= 0){
				log.debug("没有查询预约信息, 推送结束!!!");
				json.put("msg", "推送失败");
				return json.toString();
			}
			String template_id = jsonData.getString("template_id");
			JSONArray templateInfo = sql.query("SELECT * FROM t_template where f_template_id = '" + template_id.replace("'", "''") +"'");
			if(templateInfo.length() != 1){
				log.debug("模板信息数量不正确: {}, 推送结束!!!" , templateInfo.length());
				json.put("msg", "推送失败");
				return json.toString();
			}
			String templateId = templateInfo.getJSONObject(0).getString("f_template_id");
			JSONArray templateExpression = sql.query("select * from t_template_expression where f_template_id = '" + templateId + "'");
			if(templateExpression.length() <= 0){
				log.debug("没有查询到表达式信息, 推送结束!!!");
				json.put("msg", "推送失败");
				return json.toString();
			}
			String url = "";
			for (int i=0; i< templateExpression.length(); i++) {
				JSONObject row = templateExpression.getJSONObject(i);
				String val = row.optString("f_value");
				String key = row.getString("f_key");
				boolean nullValue = !"url".equals(key) && (val == null || "".equals(val));
				if(nullValue){
					log.debug("表达式{}的内容为空, 推送结束!!!",key);
					json.put("msg", "推送失败");
					return json.toString();
				}
				if ("url".equals(key)){
					url = val;
				}
			}
			String msgPushItem = getMsgPushItem(templateExpression.toString());
			JSONObject pushParams = new JSONObject();
			pushParams.put("sql", "getTemplatePush");
			pushParams.put("params", new JSONObject());
			pushParams.put("filiale",templateInfo.getJSONObject(0).getString("f_orgname"));
			log.debug("表达式组织完成: {}", msgPushItem);
			log.debug("url: {}", url);
			//执行生成推送数据sql
			JSONObject params = new JSONObject();
			JSONObject tempInfo = new JSONObject();
			tempInfo.put("f_send_type", "预约成功提醒");
			tempInfo.put("f_template_id", templateId);
			tempInfo.put("f_url", url);
			String pushNumber = WxSign.getNonceStr();
			tempInfo.put("f_push_number", pushNumber);
			// orderMsgPush is the registered select for appointments.
			params.put("sql", "orderMsgPush");
			params.put("dataStr", msgPushItem);
			JSONObject sqlParams = new JSONObject();
			// The id is passed as order_id rather than condition, so the orderMsgPush SQL must
			// refer to that name.
			sqlParams.put("order_id",orderId);
			params.put("params", sqlParams);
			params.put("tempInfo", tempInfo);
			log.debug("本次生成推送数据随机编号: {}", pushNumber);
			int num = Integer.parseInt(msgpushDate(params.toString()));
			log.debug("本次生成推送数据数量: {}", num);
			//根据随机编号查出要推送的用户信息并发送
			JSONObject pushSqlParams = pushParams.getJSONObject("params");
			pushSqlParams.put("condition", "f_push_number = '" +pushNumber +"'");
			msgPush(pushParams.toString());
		}catch (Exception e){
			log.debug("推送失败：" + e.getMessage());
			json.put("msg", "推送失败");
			return json.toString();
		}
		json.put("msg", "推送成功");
		return json.toString();
	}


	/**
	 * 获取推送消息内容
	 */
	@POST
	@Path("getmsgpushItem")
	public String getMsgPushItem(String expression){
		// Turns expression rows into one SQL string literal holding JSON. Text inside angle
		// brackets becomes concatenation with query columns, so the database fills in each user's
		// values.
		log.debug( expression);
		JSONArray exp = new JSONArray(expression);
		//获取数据库类型
		String dataType = Config.wechatConfig.getString("dataType");
		// str opens with a quote and a brace and is closed by the matching pair after the loop. '{
		// alone also serves as the no-entry-yet marker below.
		String str = "'{";
		for (int i = 0; i < exp.length(); i++) {
			JSONObject row = exp.getJSONObject(i);
			//url不作为消息内容
			if ("url".equals(row.getString("f_key"))){
				// The url row gives the link, not a message field, so it is left out of the data.
				continue;
			}
			String temp = row.getString("f_value");
			// Each field gets a color, #173177 when the row has no f_mark.
			String mark = row.optString("f_mark", "#173177");
			// For example, with any dataType other than oracle, Paid <f_money> yuan becomes Paid
			// '+f_money+' yuan, closing the literal around the column. With oracle the joins are
			// || instead.
			if (temp.contains("<")) {
				if ("oracle".equals(dataType)) {
					temp = temp.replace("<", "'||");
				} else {
					temp = temp.replace("<", "'+");
				}
			}
			if (temp.contains(">")) {
				if ("oracle".equals(dataType)) {
					temp = temp.replace(">", "||'");
				} else {
					temp = temp.replace(">", "+'");
				}
			}
			// The first field is added without a leading comma, and later ones with one.
			if ("'{".equals(str)){
				str += "\""+row.getString("f_key") + "\":{\"value\":\""+temp+"\",\"color\":\""+mark+"\"}";
			}else{
				str += ",\""+row.getString("f_key") + "\":{\"value\":\""+temp+"\",\"color\":\""+mark+"\"}";
			}
		}
		// For one key first, the result reads '{"first":{"value":"...","color":"#173177"}}', a
		// complete SQL string expression.
		str += "}'";

		return str;
	}

	/**
	 * 执行sql获取推送数据
	 */
	@POST
	@Path("msgpushDate")
	public String msgpushDate(String temp){
		// Inserts one t_template_push row per row of a named select, marked 未推送 and tagged with
		// the template id, link, send type and push number. Returns the count as text.
		log.debug(temp);
		int num = 0;
		try {
			JSONObject tempobj = new JSONObject(temp);
			JSONObject param = tempobj.getJSONObject("params");
			// The request's params object is copied into a map for SqlServer.bindQuoted and
			// ExpressionHelper.
			Map<String, Object> params = new HashMap<String, Object>();
			Iterator<String> iterator = param.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				Object value = param.get(key);
				params.put(key, value);
			}
			String sqlName = tempobj.getString("sql");
			// SqlMapper maps the name to a resource path. An unregistered name fails before any
			// file is read.
			String path = SqlMapper.getSql(sqlName);
			if (path == null) {
				throw new RuntimeException("sql语句未注册！" + sqlName);
			}
			String selectSql = null;
			try {
				selectSql = ResourceHelper.getString(path);
			} catch (FileNotFoundException e) {
				throw new RuntimeException(path + ".文件无配置");
			} catch (IOException io) {
				throw new RuntimeException(io);
			}
			String url = tempobj.getJSONObject("tempInfo").getString("f_url");
			// Windows line endings are normalized before the text replacements below.
			selectSql = selectSql.replace("\r\n", "\n");
			//获取数据库类型
			String dataType = Config.wechatConfig.getString("dataType");
			if (!"oracle".equals(dataType)) {
				// Only the exact lowercase text "select * from" is changed. For example, select *
				// from t_x becomes select top 99999999 * from  t_x, while SELECT * FROM is left as
				// it is.
				selectSql = selectSql.replace("select * from", "select top 99999999 * from ");
			}
			selectSql = "$" + selectSql;
			// The variable sql inside the expression is bound to this service object, not to the
			// SqlServer field, and entity to entityServer.
			params.put("sql", this);
			params.put("entity", entityServer);
			// 模板信息与命名 SQL 中带引号的值都绑定为参数；dataStr 是引用查询列的表达式，按文本拼入
			List<Object> args = new ArrayList<>(Arrays.asList(tempobj.getJSONObject("tempInfo").getString("f_template_id"), url,
					tempobj.getJSONObject("tempInfo").getString("f_send_type"), tempobj.getJSONObject("tempInfo").optString("f_push_number")));
			// The select text sits after the four placeholders of the insert below. Any values
			// bindQuoted adds to args must follow the template id, url, send type and push number
			// already in the list.
			selectSql = ExpressionHelper.run(SqlServer.bindQuoted(selectSql, params, args), params).toString();
			// The named select is wrapped as derived table t. It must supply the recipient columns
			// listed here, and dataStr is evaluated against those rows to give f_data.
			String insertSql = "insert into"+" t_template_push" +
					" (f_third_id,f_open_id,f_user_name,f_userinfo_id,f_userfiles_id,f_template_id" +
					",f_url,f_data,f_send_state,f_fail_cause" +
					",f_send_date,f_send_type,f_push_number)\n" +
					" select f_third_id,f_open_id,f_user_name,f_userinfo_id,f_userfiles_id,\n" +
					"? f_template_id,\n" +
					"? f_url,\n" +
					tempobj.getString("dataStr")+" f_data,\n " +
					"'未推送' f_send_state,null f_fail_cause,null f_send_date," +
					"? f_send_type,? f_push_number\n" +
					"from (\n";
			insertSql += (selectSql+")t");
			log.debug("插入推送数据sql: " + insertSql);
			// Runs the insert with all collected arguments and keeps the affected row count.
			num = sql.runSQL(insertSql, args.toArray());
		} catch (Exception e) {
			log.debug("生成推送数据失败", e);
			// Failures are rethrown as a bare RuntimeException. The cause appears only in the log.
			throw new RuntimeException();
		}
		return num+"";
	}

	/**
	 * 生成给所有关注了公众号的微信用户的推送数据
	 */
	@POST
	@Path("msgpushDateAll")
	public String msgpushDateAll(String temp){
		// Inserts a single push row meant for every follower rather than one row per user, and
		// returns the count as text.
		JSONObject tempobj = new JSONObject(temp);
		String url = tempobj.getJSONObject("tempInfo").getString("f_url");
		// dataStr 是 SQL 字符串常量（getmsgpushItem 所给），取出其值绑定
		String dataStr = tempobj.getString("dataStr");
		// dataStr is the quoted literal from getMsgPushItem. The outer quotes are cut and doubled
		// quotes are undone, so '{"k":{"value":"It''s"}}' becomes {"k":{"value":"It's"}}.
		String data = dataStr.substring(1, dataStr.length() - 1).replace("''", "'");
		// f_open_id holds the marker text 所有关注公众号用户, and the name and id columns are empty
		// strings. The eleven values line up with the eleven columns.
		String insertSql = "insert into "+"t_template_push" +
				" (f_open_id,f_user_name,f_userinfo_id,f_userfiles_id,f_template_id" +
				",f_url,f_data,f_send_state,f_fail_cause" +
				",f_send_date,f_send_type) \n" +
				" values ('"+"所有关注公众号用户"+"',"+"'"+"','"+"','"+"', \n"+
				"?,\n?,?,'未推送',null,null,?)";
		// Binds template id, url, the unquoted data and send type, in that order, to the four
		// placeholders.
		int num = sql.runSQL(insertSql, tempobj.getJSONObject("tempInfo").getString("f_template_id"), url, data,
				tempobj.getJSONObject("tempInfo").getString("f_send_type"));
		return num+"";
	}


	@POST
	@Path("msgPush")
	public String msgPush(String temp){
		try {
			//推送
			JSONObject jsonObject = new JSONObject(temp);
			// The local sql is the name of a registered query to run on the push side. It hides
			// the SqlServer field inside this method.
			String sql = jsonObject.getString("sql");
			JSONObject params = jsonObject.getJSONObject("params");
			String filiale = jsonObject.getString("filiale");
			JSONObject wxConfig = Config.getConfig(filiale);
			String appId = wxConfig.getString("appId");
			String appSecret = wxConfig.getString("appSecret");
			JSONObject param = new JSONObject();
			param.put("sql", sql);
			param.put("params", params);
			param.put("appId", appId);
			param.put("appSecret", appSecret);
			// isall is optional and is forwarded as isAll only when present.
			if (jsonObject.has("isall")){
				param.put("isAll", jsonObject.getBoolean("isall"));
			}
			//发送请求到推送接口
			String weixinPush = Config.wechatConfig.getString("weixinPush");
			String encoding = System.getProperty("file.encoding");
			log.debug("Default System Encoding:"+encoding);
			JSONObject headers = new JSONObject();
			headers.put("Content-Type", "application/json;charset=UTF-8");
			wechatApiUtil.getAuthToken(filiale);
			DefaultAsyncTools defaultAsyncTools = new DefaultAsyncTools();
			// Posts the request to the configured weixinPush base plus weixin_temp_msg_push
			// without waiting for the send. The text returned below only confirms the handoff.
			defaultAsyncTools.postAsync(weixinPush+"weixin_temp_msg_push",param, headers, false);
			return "推送请求发送成功";
		} catch (Exception e) {
			log.debug("发送推送请求错误: ", e);
			// Any failure becomes a WebException with status 500 carrying the exception message.
			throw new WebException(500, e.getMessage());
		}
	}



	/**
	 * 微信模板消息推送，由template_id选择所要推送的消息
	 * 传递参数 filiale(选择公司) + isall(是否推送所有用户) + template_id(模板Id)
	 */
	@POST
	@Path("msgPushByTemplateId")
	public String msgPushByTemplateId(String value){
		// Sends one template message type to the branch's users through the push service, selected
		// by the id given as template_id.
		try {
			JSONObject jsonObject = new JSONObject(value);
			String template_id = jsonObject.getString("template_id");
			String filiale = jsonObject.getString("filiale");
			JSONObject wxConfig = Config.getConfig(filiale);
			String appId = wxConfig.getString("appId");
			String appSecret = wxConfig.getString("appSecret");
			JSONObject param = new JSONObject();
			JSONObject condition = new JSONObject();
			// template_id is compared to the id column, not to f_template_id, and is inserted into
			// the condition text unquoted.
			condition.put("condition","id = "+template_id);
			param.put("sql", "getTempMsgInfoByTemplateId");
			param.put("params", condition);
			param.put("appId", appId);
			param.put("appSecret", appSecret);
			if (jsonObject.has("isall")){
				param.put("isAll", jsonObject.getBoolean("isall"));
			}
			//发送请求到推送接口
			String weixinPush = Config.wechatConfig.getString("weixinPush");
			String encoding = System.getProperty("file.encoding");
			log.debug("Default System Encoding:"+encoding);
			JSONObject headers = new JSONObject();
			headers.put("Content-Type", "application/json;charset=UTF-8");
			wechatApiUtil.getAuthToken(filiale);
			DefaultAsyncTools defaultAsyncTools = new DefaultAsyncTools();
			// Same asynchronous handoff as msgPush, with getTempMsgInfoByTemplateId as the query
			// for the push service to run.
			defaultAsyncTools.postAsync(weixinPush+"weixin_temp_msg_push",param, headers, false);
			return "推送请求发送成功";
		} catch (Exception e) {
			log.debug("发送推送请求错误: ", e);
			throw new WebException(500, e.getMessage());
		}
	}

}
