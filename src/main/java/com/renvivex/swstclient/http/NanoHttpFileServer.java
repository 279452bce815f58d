/*
 * Serves bound local files over HTTP by matching each request URI exactly against a bound file
 * path. It answers plain requests with 200 and the whole file, and Range requests with 206 and
 * only the requested bytes. Both responses read through a stream that reports percent progress to
 * the listener. Binding appends to the file list and resets range-repeat tracking. stopServer
 * clears the list, listener and counters, then stops NanoHTTPD.
 */
package com.renvivex.swstclient.http;

import androidx.annotation.NonNull;

import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.model.HttpFileInfo;
import com.renvivex.swstclient.module.av.model.AudioInfo;
import com.renvivex.swstclient.module.av.model.MediaInfo;
import com.renvivex.swstclient.module.av.model.VideoInfo;
import com.renvivex.swstclient.module.base.api.http.IHttpServer;
import com.renvivex.swstclient.module.network.util.ServerPortProvider;
import com.renvivex.swstclient.module.photo.model.Photo;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 自定义本地文件server，可用于本地媒体等文件的http播放，可动态更换绑定的播放文件
 */
public class NanoHttpFileServer extends NanoHTTPD implements IHttpServer {
    private static final String TAG = "NanoHttpFileServer";
    private IHttpServerProgressListener progressListener;
    private long lastRangeStart = -1L;
    private int repeatCount;
    private static final String MIME_VIDEO_PREFIX = "video/";
    private static final String MIME_AUDIO_PREFIX = "audio/";
    private static final String MIME_OCTET_STREAM = "application/octet-stream";

    // 支持多个文件的本地server
    private List<HttpFileInfo> files = new ArrayList<>();

    public NanoHttpFileServer() {
        super(ServerPortProvider.getPort());
    }

    /**
     * 依据文件类型和后缀名拼接MIME type字段
     * @param filePath 文件的路径
     * @param fileType 文件的类型
     * @return MIME Type 拼接结果
     */
    private String resolveMimeType(String filePath, int fileType) {
        // The extension is everything after the last dot. For "/a/b.mp4" with type 1 the result is
        // "video/mp4", and with type 2 "/a/b.mp3" gives "audio/mp3". A path with no dot yields the
        // whole path as the extension.
        String postfix = filePath.substring(filePath.lastIndexOf(".") + 1);
        StringBuilder ret = new StringBuilder();
        if (1 == fileType) { // 视频
            ret.append(MIME_VIDEO_PREFIX);
            ret.append(postfix);
        } else if (2 == fileType) { // 音频
            ret.append(MIME_AUDIO_PREFIX);
            ret.append(postfix);
        } else {
            ret.append(MIME_OCTET_STREAM);
        }
        return ret.toString();
    }

    private Response serveRange(File file, String rangeHeader, String mimeType) throws IOException {
        // Assumes the header starts with "bytes=" after trimming. The value after that prefix is
        // what gets parsed.
        String rangeValue = rangeHeader.trim().substring("bytes=".length());
        long fileLength = file.length();
        long start;
        long end;
        // Suffix form "-N" requests the last N bytes: for length 1000 and "-100", end is 999 and
        // start 900.
        if (rangeValue.startsWith("-")) {
            end = fileLength - 1;
            start = fileLength - Long.parseLong(rangeValue.substring("-".length()));
        } else {
            String[] range = rangeValue.split("-");
            // For "bytes=100-199" the range is 100 to 199. For "bytes=100-" the end defaults to
            // the last byte.
            start = Long.parseLong(range[0]);
            end = range.length > 1 ? Long.parseLong(range[1])
                    : fileLength - 1;
        }
        // Clamps an end past the file. On a 1000-byte file, "bytes=100-5000" becomes 100 to 999.
        end = end > fileLength - 1 ? fileLength - 1 : end;

        // Counts consecutive requests with the same start since the last file was bound; the third
        // in a row resets the count and gets ACCEPTED instead of data.
        if (lastRangeStart == start) {
            repeatCount += 1;
        } else {
            repeatCount = 0;
        }
        lastRangeStart = start;
        if (repeatCount == 2) {
            repeatCount = 0;
            // 同一起始位置连续请求时直接返回ACCEPTED
            return newFixedLengthResponse(Response.Status.ACCEPTED, mimeType, rangeHeader);
        }

        Response res;
        // A start beyond the end, such as 1200 on a 1000-byte file, gets ACCEPTED with the header
        // text echoed as the body.
        if (start <= end) {
            // The wrapper is given the start as its progress offset, and the skip then moves the
            // underlying read position to that start.
            FileInputStream fis = new ProgressFileInputStream(file, start);
            fis.skip(start);
            // The body is the range alone, end - start + 1 bytes.
            res = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mimeType, fis, end - start + 1);
            res.addHeader("Accept-Ranges", "bytes");
            res.addHeader("Content-Length", Long.toString(end - start + 1));
            // For 100 to 199 of 1000 bytes, this gives "bytes 100-199/1000".
            res.addHeader("Content-Range", "bytes" + " " + start + "-"
                    + end + "/" + fileLength);
        } else {
            res = newFixedLengthResponse(Response.Status.ACCEPTED, mimeType, rangeHeader);
        }
        return res;
    }

    private String extractRangeHeader(IHTTPSession session) {
        String header = null;
        for (Map.Entry<String, String> entry : session.getHeaders().entrySet()) {
            // The key must be exactly lowercase "range". The last match wins, and the result is
            // null when no key matches.
            if ("range".equals(entry.getKey())) {
                header = entry.getValue();
            }
        }
        return header;
    }

    private Response serveFile(String rangeHeader, String mimeType, File file) throws IOException {
        if (rangeHeader == null) {
            // Progress starts at 0, and the declared length is the full file size.
            return newFixedLengthResponse(Response.Status.OK, mimeType,
                    new ProgressFileInputStream(file, 0), file.length());
        } else {
            return serveRange(file, rangeHeader, mimeType);
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        // 获取请求的路径
        String uri = session.getUri();
        XLog.debug(TAG, "serve: " + uri);
        // 通过请求的路径获取文件
        for (int i = 0; i < files.size(); ++i) {
            if (files.get(i).getFilePath().equals(uri)) {
                try {
                    // 用于处理发送客户端需要断点续传的文件
                    return serveFile(extractRangeHeader(session),
                            resolveMimeType(uri, files.get(i).getFileType()),
                            new File(files.get(i).getFilePath()));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while building the response falls back to NanoHTTPD's default
                    // handling.
                    return super.serve(session);
                }
            }
        }

        // 未匹配到文件时交由父类默认处理
        return super.serve(session);
    }

    @Override
    public void bindPlayObject(Object playObj, int objType) {
        String filePath = "";
        String fileName = "";
        // A type matching none of these branches binds an entry with empty path and name.
        if (playObj instanceof VideoInfo) {
            MediaInfo videoInfo = (VideoInfo) playObj;
            filePath = videoInfo.getPath();
            fileName = videoInfo.getDisplayName();
        } else if (playObj instanceof Photo) {
            Photo photo = (Photo) playObj;
            filePath = photo.getPath();
            fileName = photo.getName();
        } else if (playObj instanceof AudioInfo) {
            MediaInfo audioInfo = (AudioInfo) playObj;
            filePath = audioInfo.getPath();
            fileName = audioInfo.getDisplayName();
        }
        bindPlayObject(filePath, fileName, objType);
    }

    @Override
    public void bindPlayObjectWithoutPath(@NonNull Object playObj, int objType) {
        // do nothing
    }

    @Override
    public void bindPlayObject(String filePath, String displayName, int fileType) {
        // Appends rather than replaces, so earlier files stay servable until stopServer.
        files.add(new HttpFileInfo(filePath, displayName, fileType, null));
        // Resets range tracking so requests for the new file are not counted against the previous
        // one.
        lastRangeStart = -1L;
        repeatCount = 0;
    }

    @Override
    public String getBindFileName() {
        // This getter and the two below report the first bound file, or a fallback when nothing is
        // bound.
        return !files.isEmpty() ? files.get(0).getFileName() : "";
    }

    @Override
    public String getBindFilePath() {
        return !files.isEmpty() ? files.get(0).getFilePath() : null;
    }

    @Override
    public int getBindFileType() {
        return !files.isEmpty() ? files.get(0).getFileType() : -1;
    }

    @Override
    public void setProgressListener(IHttpServerProgressListener listener) {
        progressListener = listener;
    }

    @Override
    public void start() throws IOException {
        super.start();
    }

    @Override
    public boolean isStarting() {
        // Always false; no starting state is tracked.
        return false;
    }

    @Override
    public void stopServer() {
        progressListener = null;
        files.clear();
        lastRangeStart = -1L;
        repeatCount = 0;
        // Fields are cleared first, then the NanoHTTPD listener is stopped.
        stop();
    }

    @Override
    public boolean waitForStartup(long timeout) {
        // Ignores the timeout and returns the current alive state.
        return super.isAlive();
    }

    private class ProgressFileInputStream extends FileInputStream {
        private long totalLength;
        private long offset;

        public ProgressFileInputStream(File file, long offsetArg) throws FileNotFoundException {
            super(file);
            totalLength = file.length();
            offset = offsetArg;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int ret = super.read(b, off, len);
            // Progress reflects the offset before this read: 500 of 1000 bytes gives 50.
            int progress = (int) (offset * 100 / totalLength);
            if (progressListener != null) {
                progressListener.onProgress(progress);
            }
            offset += len;
            return ret;
        }
    }
}
