/*
 * Decides whether a newer build exists and fetches it in the background. setVersion must run
 * first: it parses the version reply into a target code and URL and reads the installed code, and
 * needUpdate then compares the two codes. updateBegin starts a thread that downloads the URL, then
 * either reports an .apk path or unpacks a zip into the data directory. Fields are volatile
 * because that thread and the caller's thread both read them, and mRequest ties each report to one
 * download, so updateCancel silences a download by clearing it.
 */
package org.elmetra.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.elmetra.lib.GameHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the version endpoint's reply and downloads the update it names. Progress and results go to
 * the handler given to updateBegin, as GameUpdateActivity reads them.
 */
public final class GameUpdate {
    /**
     * Values for Message.what. Progress messages carry done and total in arg1 and arg2, and
     * MESSAGE_APK_COMPLETE carries the file's absolute path in obj.
     */
    public static final int MESSAGE_DOWNLOAD_PROGRESS = 0;
    public static final int MESSAGE_UPDATE_FAILED = 1;
    public static final int MESSAGE_UNZIP_PROGRESS = 2;
    public static final int MESSAGE_UNZIP_COMPLETE = 3;
    public static final int MESSAGE_APK_COMPLETE = 4;
    private static final int MAX_CONNECTION_TIMEOUT = 10000;
    private static final int MAX_BUFFER_LENGTH = 4096;
    private static final int MAX_SOCKET_TIMEOUT = 10000;
    /**
     * Minimum milliseconds between download progress messages, so a fast stream posts about five
     * per second, plus one when the byte count reaches the total.
     */
    private static final int PROGRESS_INTERVAL = 200;
    private static final Logger msLogger = LoggerFactory.getLogger(GameUpdate.class);
    private static GameUpdate msInstance = null;
    /**
     * Both codes start at 0, so needUpdate stays false until setVersion has read a code above the
     * installed one.
     */
    private volatile int mVersionCode = 0;
    private volatile int mInstalledCode = 0;
    private volatile String mUpdateUrl = "";
    /** The download under way; updateCancel aborts it and marks it so that it reports nothing. */
    private volatile HttpGet mRequest = null;

    private GameUpdate() {
    }

    public static synchronized GameUpdate getInstance() {
        if (msInstance == null) {
            msInstance = new GameUpdate();
        }
        return msInstance;
    }

    /**
     * Reads {@code <version code="N" url="U"/>}; false when the reply is missing, isn't XML or has
     * no readable code.
     */
    public boolean setVersion(Context tContext, byte[] rspContent) {
        if (rspContent == null) {
            return false;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Refusing any DOCTYPE keeps the reply from declaring entities; a parser without
                // this feature throws, and entity expansion is turned off instead.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception e) {
                factory.setExpandEntityReferences(false);
            }
            NodeList nodeList = factory.newDocumentBuilder().parse(new ByteArrayInputStream(rspContent))
                    .getElementsByTagName("version");
            // Only the first version element is read, and a reply without one is refused.
            if (nodeList.getLength() <= 0) {
                return false;
            }
            Element element = (Element) nodeList.item(0);
            // A missing code attribute yields an empty string, which parseInt rejects, so the
            // catch returns false and leaves the earlier code and URL in place. For code=" 12 "
            // the trim gives 12.
            this.mVersionCode = Integer.parseInt(element.getAttribute("code").trim());
            this.mUpdateUrl = element.getAttribute("url");
            this.mInstalledCode = GameHelper.getVersionCode(tContext);
            return true;
        } catch (Exception e) {
            msLogger.error(GameUpdate.class.getName() + "#setVersion() error occurred!!!", e);
            return false;
        }
    }

    public boolean needUpdate() {
        // For example, a server code of 12 over an installed 11 is true; equal codes, or a lower
        // server code, are false.
        return this.mVersionCode > this.mInstalledCode;
    }

    /**
     * Downloads the update on a thread of its own. An .apk is kept under getWriteablePath0 and
     * reported by its path; any other package is a zip of game data, unpacked into the files dir.
     */
    public synchronized void updateBegin(Context tContext, final Handler tHandler) {
        // These are read on the caller's thread and captured as finals, so a later setVersion does
        // not alter a download already started.
        final String updateUrl = this.mUpdateUrl;
        final String savePath = GameHelper.getWriteablePath0(tContext);
        final String dataPath = GameHelper.getWriteablePath(tContext);
        final HttpGet httpGet;
        try {
            // HttpGet throws IllegalArgumentException for a string that is not a valid URI. That
            // failure is sent straight to the handler, and no thread starts.
            httpGet = new HttpGet(updateUrl);
        } catch (Exception e) {
            msLogger.error(GameUpdate.class.getName() + "#updateBegin(" + updateUrl + ") error occurred!!!", e);
            tHandler.sendEmptyMessage(MESSAGE_UPDATE_FAILED);
            return;
        }
        // Set before the thread starts, so its first report already matches. A newer updateBegin
        // replaces it, and report then drops the older download's later messages.
        this.mRequest = httpGet;
        new Thread(new Runnable() {
            public void run() {
                try {
                    File saveFile = GameUpdate.this.download(httpGet, savePath, tHandler);
                    // The file name is the URL's last path segment, so installing versus unpacking
                    // rests on that name's extension, compared case-insensitively ("GAME.APK"
                    // counts).
                    if (saveFile.getName().toLowerCase(Locale.US).endsWith(".apk")) {
                        GameUpdate.this.report(httpGet, tHandler, MESSAGE_APK_COMPLETE, 0, 0, saveFile.getAbsolutePath());
                    } else {
                        GameUpdate.this.unzip(httpGet, saveFile, dataPath, tHandler);
                        // The zip is removed only after a successful unpack; if unzip throws, the
                        // file stays in savePath.
                        saveFile.delete();
                        GameUpdate.this.report(httpGet, tHandler, MESSAGE_UNZIP_COMPLETE, 0, 0, null);
                    }
                } catch (Exception e) {
                    msLogger.error(GameUpdate.class.getName() + "#updateBegin(" + updateUrl + ") error occurred!!!", e);
                    // A cancel aborts the request, which makes the stream throw. Because mRequest
                    // no longer matches, this failure message is then not sent.
                    GameUpdate.this.report(httpGet, tHandler, MESSAGE_UPDATE_FAILED, 0, 0, null);
                }
            }
        }, "GameUpdate").start();
    }

    /**
     * Synchronized with updateBegin, so a cancel cannot interleave with the setting of mRequest.
     */
    public synchronized void updateCancel() {
        if (this.mRequest != null) {
            this.mRequest.abort();
            this.mRequest = null;
        }
    }

    /** Sends the message unless this download has been cancelled. */
    private void report(HttpGet httpGet, Handler tHandler, int what, int arg1, int arg2, Object obj) {
        // An identity comparison: only the request most recently started, and not cancelled, may
        // post.
        if (this.mRequest == httpGet) {
            tHandler.sendMessage(Message.obtain(tHandler, what, arg1, arg2, obj));
        }
    }

    private File download(HttpGet httpGet, String savePath, Handler tHandler) throws IOException {
        HttpClient httpClient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), MAX_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), MAX_SOCKET_TIMEOUT);
        InputStream readStream = null;
        OutputStream saveStream = null;
        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                throw new IOException("status " + httpResponse.getStatusLine().getStatusCode());
            }
            HttpEntity httpEntity = httpResponse.getEntity();
            // getContentLength is -1 when the server sends no length. The total then never equals
            // readBytes, so progress comes only on the timer.
            int totalBytes = (int) httpEntity.getContentLength();
            String fileName = httpGet.getURI().getPath();
            File saveFile = new File(savePath, fileName.substring(fileName.lastIndexOf('/') + 1));
            readStream = httpEntity.getContent();
            saveStream = new FileOutputStream(saveFile);
            byte[] tempBuffer = new byte[MAX_BUFFER_LENGTH];
            int readBytes = 0;
            // Starting at 0 makes the first chunk always report.
            long reportTime = 0;
            while (true) {
                int readCount = readStream.read(tempBuffer);
                if (readCount == -1) {
                    break;
                }
                saveStream.write(tempBuffer, 0, readCount);
                readBytes += readCount;
                // For a 10,000-byte body read in 4,096-byte chunks, the first chunk reports
                // 4096/10000. A second chunk within 200 ms is skipped, and the last reports
                // 10000/10000 because it reaches the total.
                if (System.currentTimeMillis() - reportTime >= PROGRESS_INTERVAL || readBytes == totalBytes) {
                    reportTime = System.currentTimeMillis();
                    this.report(httpGet, tHandler, MESSAGE_DOWNLOAD_PROGRESS, readBytes, totalBytes, null);
                }
            }
            return saveFile;
        } finally {
            if (saveStream != null) {
                saveStream.close();
            }
            if (readStream != null) {
                try {
                    readStream.close();
                } catch (Exception e) {
                    msLogger.debug(GameUpdate.class.getName() + "#download() close stream error occurred!!!", e);
                }
            }
        }
    }

    private void unzip(HttpGet httpGet, File zip, String dataPath, Handler tHandler) throws IOException {
        ZipFile zipFile = new ZipFile(zip);
        try {
            int doneEntries = 0;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names are resolved under dataPath with their folders kept, and files
                // already there are overwritten.
                File target = new File(dataPath, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parent folders are made here too, because a zip need not list directory
                    // entries before the files inside them.
                    target.getParentFile().mkdirs();
                    InputStream entryStream = zipFile.getInputStream(entry);
                    OutputStream saveStream = new FileOutputStream(target);
                    try {
                        entryStream.transferTo(saveStream);
                    } finally {
                        saveStream.close();
                        entryStream.close();
                    }
                }
                // Sent once per entry, directories included, as the done count over
                // zipFile.size(); for example, the third of eight entries reports 3/8.
                this.report(httpGet, tHandler, MESSAGE_UNZIP_PROGRESS, ++doneEntries, zipFile.size(), null);
            }
        } finally {
            zipFile.close();
        }
    }
}
