/*
 * Checks utility classes one at a time against the test server and local tools: WeChat voice
 * download and conversion, AES-encrypted HTTP posts, zip and file encoding helpers, tiered gas
 * pricing, text and number helpers, SM2 keys, device authorization and access token refresh. Tests
 * that call WeChat first get a token for FILIALE from WechatApiUtil and reuse it for each call
 * they make.
 */
package com.telvalia.util;

import static com.telvalia.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.telvalia.config.SystemConfig;
import com.telvalia.redis.RedisUtil;
import com.telvalia.weixin.WeiXinplugins;

import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.security.Security;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * 没有调用者的工具类：各自被调用时可用
 */
public class UtilsTest {

    /** AMR-NB 文件：文件头加若干无数据帧 */
    private static byte[] amr() {
        // Six header bytes, then 50 bytes all set to the same value.
        byte[] data = new byte[6 + 50];
        System.arraycopy("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 0, data, 0, 6);
        java.util.Arrays.fill(data, 6, data.length, (byte) 0x7C);
        return data;
    }

    private static String uploadVoice(String token, byte[] bytes) throws Exception {
        // Uploads the bytes as voice material in a multipart media part and returns the reply's
        // media_id, which the voice utility then downloads.
        HttpPost post = new HttpPost("https://api.weixin.qq.com/cgi-bin/material/add_material?access_token=" + token + "&type=voice");
        post.setEntity(MultipartEntityBuilder.create().addBinaryBody("media", bytes, ContentType.create("audio/amr"), "v.amr").build());
        return new JSONObject(EntityUtils.toString(HttpClients.createSystem().execute(post).getEntity())).getString("media_id");
    }

    @Test
    public void wechatVoice() throws Exception {
        String token = bean(WechatApiUtil.class).getAuthToken(FILIALE);
        String mediaId = uploadVoice(token, amr());
        WechatVoiceUtil voice = new WechatVoiceUtil();
        // The download must return the uploaded bytes unchanged.
        assertArrayEquals(amr(), voice.getVoiceFile(mediaId, token));
        // For an unknown media id the error body is returned as bytes instead of being thrown, and
        // it carries the 40007 code.
        assertTrue(new String(voice.getVoiceFile("none", token), StandardCharsets.UTF_8).contains("40007"));
        byte[] mp3 = WechatVoiceUtil.convertAMRToMP3(amr());
        assertNotNull(mp3);
        assertTrue(mp3.length > 0);
        // The converted MP3 is submitted for recognition; errcode 0 means it was accepted.
        assertEquals(0, WechatVoiceUtil.submitVoice(mp3, mediaId, token).getInt("errcode"));
        assertEquals("", new JSONObject(voice.getRecognitionResult(mediaId, token)).getString("result"));
        assertTrue(new JSONObject(voice.getVoiceInfo(mediaId, token)).has("result"));
        // getVoiceInfo returns a fixed failure message instead of JSON for an unknown id.
        assertEquals("获取语音结果失败", voice.getVoiceInfo("none", token));
        // jave 自带的 ffmpeg 只能在 x86 上运行
        Assumptions.assumeTrue(System.getProperty("os.arch").matches("amd64|x86_64"));
        // Runs only on x86; elsewhere the assumption aborts the rest of the test instead of
        // failing it.
        assertTrue(WechatVoiceUtil.convertAMRToMP3ByteArray(amr()).length > 0);
        Path spx = Files.createTempFile("voice", ".spx");
        // Needs an ffmpeg with libspeex on the PATH to write a one-second Speex file at 16 kHz;
        // exit code 0 confirms it.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "sine=duration=1", "-ar", "16000",
                "-c:a", "libspeex", spx.toString()).inheritIO().start().waitFor());
        assertTrue(WechatVoiceUtil.convertSpeexByteArrayToMp3(Files.readAllBytes(spx)).length > 0);
    }

    @Test
    public void httpAesTalksToAnEncryptedPeer() throws Exception {
        String key = SystemConfig.DataSecurity.getAesKey();
        // HttpAes sends the body encrypted with the configured key, and the reply shows the peer
        // read back the same JSON text.
        JSONObject reply = new JSONObject(HttpAes.post("https://api.weixin.qq.com/standin/aes", new JSONObject().put("a", 1), key));
        assertEquals("{\"a\":1}", reply.getString("received"));
        assertEquals("AES", reply.getString("marker"));
        // A plain string body goes through the same way as JSON.
        assertEquals("纯文本", new JSONObject(HttpAes.post("https://api.weixin.qq.com/standin/aes", "纯文本", key)).getString("received"));
        // 对端解不开，没有答复
        assertEquals("", HttpAes.post("https://api.weixin.qq.com/standin/aes", "x", "WrongKey12345678"));
    }

    @Test
    public void filesZipUnzipAndEncode() throws Exception {
        Path dir = Files.createTempDirectory("files");
        Path text = dir.resolve("a.txt");
        Files.writeString(text, "对账记录\n第二行");
        // zip returns the archive path, which goes straight to unzip.
        String zip = FileUtils.zip(text.toString(), dir.resolve("a.zip").toString());
        Path out = dir.resolve("out");
        Files.createDirectories(out);
        FileUtils.unzip(zip, out.toString());
        assertEquals("对账记录\n第二行", Files.readString(out.resolve("a.txt")));

        Path nested = dir.resolve("nested.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(nested.toFile()))) {
            // A directory entry, a file inside it and a file at the root; unzip must create d/ and
            // place both files.
            zos.putNextEntry(new ZipEntry("d/"));
            zos.putNextEntry(new ZipEntry("d/b.txt"));
            zos.write("b".getBytes(StandardCharsets.UTF_8));
            zos.putNextEntry(new ZipEntry("c.txt"));
            zos.write("c".getBytes(StandardCharsets.UTF_8));
        }
        FileUtils.unzip(nested.toString(), dir.resolve("out2").toString());
        assertEquals("b", Files.readString(dir.resolve("out2/d/b.txt")));
        assertEquals("c", Files.readString(dir.resolve("out2/c.txt")));

        Path evil = dir.resolve("evil.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(evil.toFile()))) {
            zos.putNextEntry(new ZipEntry("../evil.txt"));
            zos.write("x".getBytes(StandardCharsets.UTF_8));
        }
        // The ../evil.txt entry would land outside the target, so unzip throws IOException and
        // nothing appears in the parent folder.
        assertThrows(IOException.class, () -> FileUtils.unzip(evil.toString(), dir.resolve("out3").toString()));
        assertFalse(dir.resolve("evil.txt").toFile().exists());

        String encoded = FileUtils.encodeFileContent(text.toString());
        // The copy folder does not exist yet, so decodeFileContent has to create the parent
        // directory.
        FileUtils.decodeFileContent(dir.resolve("copy/a.txt").toString(), encoded);
        assertEquals("对账记录\n第二行", Files.readString(dir.resolve("copy/a.txt")));
        byte[] data = "重复重复重复重复".getBytes(StandardCharsets.UTF_8);
        // Repeated text deflates and inflates back to the same bytes.
        assertArrayEquals(data, FileUtils.inflater(FileUtils.deflater(data)));
    }

    @Test
    public void gasPriceSplitsReadingsIntoTiers() {
        // The stair amounts are cumulative bounds: tier 1 up to 300, tier 2 up to 400, tier 3 up
        // to 600, tier 4 above; each tier gets the part of the span between the two readings that
        // falls inside it.
        JSONObject stairs = new JSONObject().put("f_stair1amount", 300).put("f_stair2amount", 400).put("f_stair3amount", 600)
                .put("f_stair4amount", 999999);
        JSONObject one = Pricing.gasPrice("100", "250", stairs);
        assertEquals(150.0, one.getDouble("f_stair1amount"));
        assertEquals(0.0, one.getDouble("f_stair2amount"));
        JSONObject across = Pricing.gasPrice("250", "350", stairs);
        assertEquals(50.0, across.getDouble("f_stair1amount"));
        assertEquals(50.0, across.getDouble("f_stair2amount"));
        assertEquals(0.0, across.getDouble("f_stair3amount"));
        // 两次读数之间整档的阶梯
        JSONObject three = Pricing.gasPrice("120", "450", stairs);
        // 120 to 450 crosses three tiers: 120 to 300 gives 180, 300 to 400 gives 100, 400 to 450
        // gives 50.
        assertEquals(180.0, three.getDouble("f_stair1amount"));
        assertEquals(100.0, three.getDouble("f_stair2amount"));
        assertEquals(50.0, three.getDouble("f_stair3amount"));
        JSONObject upper = Pricing.gasPrice("350", "650", stairs);
        // 350 to 650 starts inside tier 2: 50 there, 200 for 400 to 600 and 50 in tier 4.
        assertEquals(0.0, upper.getDouble("f_stair1amount"));
        assertEquals(50.0, upper.getDouble("f_stair2amount"));
        assertEquals(200.0, upper.getDouble("f_stair3amount"));
        assertEquals(50.0, upper.getDouble("f_stair4amount"));
        // Readings are parsed as numbers, so non-numeric input throws.
        assertThrows(NumberFormatException.class, () -> Pricing.gasPrice("x", "1", stairs));
    }

    @Test
    public void placeholdersParamsAndNumbers() {
        JSONObject data = new JSONObject().put("name", "张三").put("money", "$5");
        // Each <key> is replaced by its value, a $ in the value is inserted literally, and a key
        // missing from data becomes a single space.
        assertEquals("尊敬的张三，余额$5，地址 ", PushUtil.replacePlaceholders(data, "尊敬的<name>，余额<money>，地址<addr>"));
        String plain = "没有占位符";
        // Text with no placeholder comes back as the very same instance.
        assertSame(plain, PushUtil.replacePlaceholders(data, plain));

        JSONArray source = new JSONArray().put(new JSONObject().put("name", "color").put("f_paramvalues",
                new JSONArray().put(new JSONObject().put("name", "红")).put(new JSONObject().put("name", "蓝"))))
                .put(new JSONObject().put("name", "skip").put("f_paramvalues", new JSONArray().put(new JSONObject().put("name", "x"))));
        // paramsGet collects the name of each f_paramvalues entry into an array under the
        // parameter's name and skips names in the exclusion list.
        JSONObject params = new BasicUtils().paramsGet(new JSONObject(), source, new JSONArray().put("skip"));
        assertEquals("[\"红\",\"蓝\"]", params.getJSONArray("color").toString());
        assertFalse(params.has("skip"));

        // add takes a BigDecimal with a string and sums exactly: -43.23 + 143.23 gives 100.0.
        assertEquals(100.0, WeiXinplugins.add(new BigDecimal("-43.23"), "143.23"));
        assertEquals(3.0, WeiXinplugins.add(1, 2));
        // changetype rounds to two places: 1.236 becomes 1.24.
        assertEquals(1.24, WeiXinplugins.changetype(new BigDecimal("1.236")));
        // A Double argument is not accepted and throws ClassCastException.
        assertThrows(ClassCastException.class, () -> WeiXinplugins.add(1.5d, 1));
        assertTrue(WeiXinplugins.GetNoetime().matches("\\d{2}:\\d{2}:\\d{2}"));
    }

    @Test
    public void sm2SignsAndEncrypts() throws Exception {
        AsymmetricCipherKeyPair pair = SM2Utils.generateKeyPairParameter();
        ECPrivateKeyParameters privateKey = (ECPrivateKeyParameters) pair.getPrivate();
        ECPublicKeyParameters publicKey = (ECPublicKeyParameters) pair.getPublic();
        // BC 尚未注册时也能生成密钥对
        Security.removeProvider("BC");
        // With BC removed, generateKeyPair still returns an EC key pair.
        assertEquals("EC", BCECUtils.generateKeyPair(privateKey.getParameters(), new SecureRandom()).getPublic().getAlgorithm());
        // Keys go to X.509 and PKCS#8 encodings and back, giving BC key objects for the sign and
        // encrypt calls.
        BCECPublicKey bcPublic = BCECUtils.convertX509ToECPublicKey(BCECUtils.convertECPublicKeyToX509(publicKey));
        BCECPrivateKey bcPrivate = BCECUtils.convertPKCS8ToECPrivateKey(BCECUtils.convertECPrivateKeyToPKCS8(privateKey, publicKey));
        byte[] data = "国密数据".getBytes(StandardCharsets.UTF_8);
        byte[] sign = SM2Utils.sign(bcPrivate, data);
        assertTrue(SM2Utils.verify(bcPublic, data, sign));
        // A signature over one message fails against different data.
        assertFalse(SM2Utils.verify(bcPublic, "改过的".getBytes(StandardCharsets.UTF_8), sign));
        assertArrayEquals(data, SM2Utils.decrypt(bcPrivate, SM2Utils.encrypt(bcPublic, data)));
        // Encryption round-trips with the converted BC keys and with the raw parameter keys alike.
        assertArrayEquals(data, SM2Utils.decrypt(privateKey, SM2Utils.encrypt(publicKey, data)));
        assertNotNull(BCECUtils.convertPrivateKeyToParameters(bcPrivate));
        assertNotNull(BCECUtils.convertPublicKeyToParameters(bcPublic));
    }

    @Test
    public void devicesAndToken() throws Exception {
        String token = bean(WechatApiUtil.class).getAuthToken(FILIALE);
        String deviceId = DeviceAuthorizationUtils.getDeviceId(token);
        assertTrue(deviceId.startsWith("58129_"));
        JSONObject authorized = new JSONObject(DeviceAuthorizationUtils.authorizeDevice(token, deviceId, "AABBCCDDEEFF"));
        // authorizeDevice echoes the device id in the first resp entry; a bad token returns
        // errcode 40001.
        assertEquals(deviceId, authorized.getJSONArray("resp").getJSONObject(0).getJSONObject("base_info").getString("device_id"));
        assertEquals(40001, new JSONObject(DeviceAuthorizationUtils.authorizeDevice("bad", deviceId, "AABBCCDDEEFF")).getInt("errcode"));

        // refreshToken uses the static url field set just before it; the refreshed token must
        // equal WechatApiUtil's and be cached in Redis under access_token.
        AccessToken.url = "https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=" + APPID + "&secret=standin-app-secret-0001";
        AccessToken.refreshToken();
        assertEquals(token, AccessToken.getAccessToken());
        assertEquals(token, RedisUtil.getInstance().get("access_token"));
    }
}
