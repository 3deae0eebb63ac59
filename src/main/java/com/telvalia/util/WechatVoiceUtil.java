/*
 * Fetches a voice clip from WeChat by media id, converts it to MP3 and runs it through WeChat's
 * voice recognition service to get text back. getVoiceInfo drives the path: getVoiceFile downloads
 * the bytes, convertAMRToMP3 transcodes them with JavaCV's FFmpeg grabber and recorder,
 * submitVoice posts the MP3 under the voice id "Voice"+mediaId, and getRecognitionResult queries
 * that same id, so both calls need the same mediaId and token. Two further converters do the same
 * kind of job with the JAVE encoder, working through temporary files. Each HTTP method builds its
 * own client and shuts its connection manager down in finally, and most failures are logged and
 * turned into null.
 */
package com.telvalia.util;

import cn.hutool.core.codec.Base64;

import it.sauronsoftware.jave.AudioAttributes;
import it.sauronsoftware.jave.Encoder;
import it.sauronsoftware.jave.EncoderException;
import it.sauronsoftware.jave.EncodingAttributes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.json.JSONObject;

public class WechatVoiceUtil {
    /**
     * Shared by static and instance methods alike; the class keeps no other state.
     */
    static Logger log = Logger.getLogger(WechatVoiceUtil.class);

    // 将字节数组从speex转换为mp3，
    public static byte[] convertSpeexByteArrayToMp3(byte[] speexData){
        File speexFile,mp3File;
        try{
            // The JAVE Encoder works on files rather than streams, so the input bytes are staged
            // in a temporary file first.
            speexFile = File.createTempFile("temp", ".speex");
            try (OutputStream os = new FileOutputStream(speexFile)) {
                os.write(speexData);
            }

            // convert speex to mp3
            mp3File = File.createTempFile("temp", ".mp3");
            // Target is mono MP3 at 16 kHz and 128 kbit/s through libmp3lame.
            AudioAttributes audio = new AudioAttributes();
            audio.setCodec("libmp3lame");
            audio.setBitRate(128000);
            audio.setChannels(1);
            audio.setSamplingRate(16000);

            //Encoding attributes
            EncodingAttributes attrs = new EncodingAttributes();
            attrs.setFormat("mp3");
            attrs.setAudioAttributes(audio);
            Encoder encoder = new Encoder();
            // Blocks until the output file is written, and throws EncoderException if the
            // conversion fails.
            encoder.encode(speexFile, mp3File, attrs);

            // 将mp3文件转为数组
            try (FileInputStream mp3InputStream = new FileInputStream(mp3File)) {
                // The buffer is sized from the file length cast to int, and a single read call
                // fills it.
                byte[] mp3Data = new byte[(int) mp3File.length()];
                mp3InputStream.read(mp3Data);
                return mp3Data;
            }

        }catch (EncoderException | IOException e) {
            // Encoder and I/O failures both reach the caller unchecked, so this method never
            // returns null, unlike the AMR variant below.
            throw new RuntimeException(e);
        }
    }

    // 提交语音,返回提交结果
    public static JSONObject submitVoice(byte[] data, String mediaId, String ACCESS_TOKEN) throws IOException {
        log.info("提交的mp3字节:"+ Base64.encode(data));
        // The "Voice" prefix must match the one in getRecognitionResult, or the query will look up
        // a different id.
        String VoiceId = "Voice"+mediaId;
        String url = "https://api.weixin.qq.com/cgi-bin/media/voice/addvoicetorecofortext?access_token="
                +ACCESS_TOKEN+"&format=mp3&voice_id="+VoiceId+"&lang=zh_CN";
        log.info("开始提交语音,VoiceId:"+ VoiceId);
        HttpClient  httpClient = HttpClients.createDefault();
        try {
            //设置post提交地址
            HttpPost httpPost = new HttpPost(url);
            //设置提交参数
            HttpEntity media = new ByteArrayEntity(data);
            httpPost.setEntity(media);
            //执行参数提交
            HttpResponse httpResponse = httpClient.execute(httpPost);
            // No charset is passed here, so the charset comes from the response header, whereas
            // getRecognitionResult forces UTF-8.
            String result =EntityUtils.toString(httpResponse.getEntity());    //获取提交结果
            log.info("提交语音结果: "+result);
            // A body that is not JSON throws here and is caught below, so the caller gets null.
            JSONObject jsonObject = new JSONObject(result);
            return jsonObject;
        } catch (Exception e) {
            log.error("语音提交失败！",e);
        }finally {
            //关闭连接管理器,关闭所有连接
            httpClient.getConnectionManager().shutdown();
        }
        // Reached only after an exception, so callers must check for null.
        return null;
    }

    // 使用ffmpeg将amr文件转换为mp3
    public static byte[] convertAMRToMP3ByteArray(byte[] amrBytes) throws EncoderException {
        File amrFile = null;
        // 将字节数组写入临时AMR文件
        try {
            amrFile = File.createTempFile("temp", ".amr");
            try (FileOutputStream fos = new FileOutputStream(amrFile)) {
                fos.write(amrBytes);
            }
            // Output goes to its own temporary file, which is read back into memory once encoding
            // ends.
            File mp3File = File.createTempFile("temp", ".mp3");

            //Audio Attributes
            AudioAttributes audio = new AudioAttributes();
            audio.setCodec("libmp3lame");
            audio.setBitRate(128000);
            // Unlike the speex path, this produces stereo output at 44.1 kHz.
            audio.setChannels(2);
            audio.setSamplingRate(44100);

            //Encoding attributes
            EncodingAttributes attrs = new EncodingAttributes();
            attrs.setFormat("mp3");
            attrs.setAudioAttributes(audio);

            //Encode
            Encoder encoder = new Encoder();
            encoder.encode(amrFile, mp3File, attrs);

            try (FileInputStream mp3InputStream = new FileInputStream(mp3File)) {
                byte[] mp3Data = new byte[(int) mp3File.length()];
                mp3InputStream.read(mp3Data);
                return mp3Data;
            }
        } catch (IOException e) {
            // Only IOException is caught here; EncoderException from the encode call propagates as
            // declared.
            log.error("文件转换异常",e);
        }
        return null;
    }

    // 将amr字节数组转为mp3字节数组
    public static byte[] convertAMRToMP3(byte[] data) {

        try {
            // 每次调用各用自己的临时文件
            File mp3File = File.createTempFile("temp", ".mp3");
            // 将数据写入AMR文件
            File amrFile = File.createTempFile("temp", ".amr");
            try (FileOutputStream fos = new FileOutputStream(amrFile)) {
                fos.write(data);
            }

            // Try-with-resources closes the recorder before the grabber and streams, and closing
            // it finishes writing mp3File before the file is read below.
            try (InputStream inputStream = new ByteArrayInputStream(data);
                 FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(inputStream);
                 ByteArrayOutputStream mp3OutputStream = new ByteArrayOutputStream();
                 FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(mp3File, 1)) {

                 // The grabber must be started before frames are pulled, and the format and sample
                 // rate must be set before recorder.start().
                 grabber.start();

                recorder.setFormat("mp3");
                recorder.setSampleRate(16000);

                recorder.start();
                Frame frame;
                // grabFrame returns null at end of input, which ends the copy loop.
                while ((frame = grabber.grabFrame()) != null) {
                    recorder.record(frame);
                }
            } catch (IOException e) {
                // This wrapped failure is caught by the outer catch, which turns it into a null
                // result.
                throw new RuntimeException(e);
            }
            try {
                byte[] mp3Bytes = Files.readAllBytes(mp3File.toPath());
                return mp3Bytes;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } catch (Exception e1) {
            // Any failure, including null input, ends here with a printed stack trace and a null
            // return.
            e1.printStackTrace();
            return null;
        }
    }

    // 获取语音识别结果
    public String getRecognitionResult(String mediaId,String ACCESS_TOKEN) throws IOException {
        // Must match the id built in submitVoice for the same mediaId.
        String VoiceId = "Voice"+mediaId;
        String url = "https://api.weixin.qq.com/cgi-bin/media/voice/queryrecoresultfortext?access_token="
                +ACCESS_TOKEN+"&voice_id="+VoiceId+"&lang=zh_CN";
        log.info("获取语音识别结果,VoiceId:"+ VoiceId);
        HttpClient  httpClient = HttpClients.createDefault();
        try {
            //设置post提交地址
            HttpPost httpPost = new HttpPost(url);
            //执行参数提交
            HttpResponse httpResponse = httpClient.execute(httpPost);
            // Returns the raw JSON text rather than a parsed object, and decodes it as UTF-8
            // whatever the header says.
            String result =EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);    //获取提交结果
            log.info("获取语音结果"+result);
            return result;
        } catch (Exception e) {
            log.error("获取语音识别结果失败！",e);
        }finally {
            //关闭连接管理器,关闭所有连接
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }

    // 开始识别微信语音
    public String getVoiceInfo(String mediaId,String ACCESS_TOKEN) {
        try {
            log.info("开始调用微信接口获取语音文件");
            // On failure these steps pass null along; the null then leads to an exception or a
            // null res, and both end in the failure string below.
            byte[] voiceByte = getVoiceFile(mediaId, ACCESS_TOKEN);
            voiceByte = convertAMRToMP3(voiceByte);  // 用ffmpeg将amr文件转换为mp3
            JSONObject res = submitVoice(voiceByte, mediaId, ACCESS_TOKEN);
            log.info("提交语音文件结果----------->"+res);
            // An errcode of "0" means the submission was accepted. If the key is missing, get
            // throws, and the catch below returns the failure string.
            if(res != null && "0".equals(res.get("errcode").toString())){
                String ret = getRecognitionResult(mediaId,ACCESS_TOKEN);
                log.info("获取语音内容结果----------->"+ret);
                // Callers always receive a string: either the service's JSON or the fixed failure
                // message.
                return ret != null ? ret : "获取语音结果失败";
            }else{
                return "获取语音结果失败";
            }
        } catch (Exception e) {
            log.error("获取微信语音信息异常！",e);
            return "获取语音结果失败";
        }
    }

    // 获取微信的amr语音文件
    public byte[] getVoiceFile(String mediaId, String ACCESS_TOKEN){
        HttpClient  httpClient = HttpClients.createDefault();
        try {
            log.info("调用微信接口获取语音文件,mediaId:"+mediaId);
            String url = "https://api.weixin.qq.com/cgi-bin/media/get?access_token=" +ACCESS_TOKEN + "&media_id=" + mediaId;
            log.info("调用微信接口获取语音文件,mediaId:"+mediaId);
            HttpGet get = new HttpGet(url);
            HttpResponse res = httpClient.execute(get);
            // The content stream is taken before the status check and closed only after the entity
            // has been read into bytes.
            InputStream iss = res.getEntity().getContent();
            byte[] b;
            // Only HTTP 200 with a body counts as success. Any other status throws on purpose, and
            // the catch below turns that into a null return.
            if (res.getEntity() != null&& res.getStatusLine().getStatusCode()==200) {
                b = EntityUtils.toByteArray(res.getEntity());
                log.info("下载到的文件------------>"+ Arrays.toString(b));
            } else {
                log.error("获取语音文件失败，HTTP状态码：" + res.getStatusLine().getStatusCode());
                throw new NullPointerException("获取到的文件是空");
            }
            iss.close();
            // Logs every downloaded byte, so log size grows with the clip length.
            log.info("获取到的语音文件为-----》" + Arrays.toString(b));
            return b;
        } catch (Exception e) {
            log.error("下载文件异常！",e);
        }finally {
            //关闭连接管理器,关闭所有连接
            httpClient.getConnectionManager().shutdown();
        }
        // Reached only after an exception, so getVoiceInfo has to cope with a null download.
        return null;
    }
}
