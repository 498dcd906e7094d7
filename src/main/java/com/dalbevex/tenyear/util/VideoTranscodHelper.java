/*
 * Re-encodes a video into a given output path with the Tencent UGC editor, reporting progress and
 * outcome through TranscoderListener. transcode first copies the source on a background AsyncTask
 * into a fixed scratch file under the diary data directory, then builds the editor in the copy
 * callback. Editor events are posted to the supplied Handler, so those listener calls arrive on
 * that handler's thread. A single static CurrentEditor is shared by transcode and
 * cancelCurrentTranscode, so cancelling reaches only the latest editor. The scratch copy is
 * deleted once generation completes, whether it succeeded or failed.
 */
package com.dalbevex.tenyear.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.tencent.ugc.TXVideoEditConstants;
import com.tencent.ugc.TXVideoEditer;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class VideoTranscodHelper {
    public interface TranscoderListener {
        void onTranscodeProgress(float progress);

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);

        void onTranscodeCompleted();

    }

    /**
     * Set on the copy thread once the copy finishes and cleared on cancel or completion, so a
     * cancel issued while copying finds nothing to stop.
     */
    private static TXVideoEditer CurrentEditor = null;


    /**
     * Nulling the field makes the check in the completion callback skip a second release if that
     * callback still arrives.
     */
    public static void cancelCurrentTranscode(){
        if(CurrentEditor != null){
            CurrentEditor.cancel();
            CurrentEditor.release();
            CurrentEditor = null;
        }
    }

    public interface CopyFileHandler{
        void onCopyFile(String localMp4);
    }

    public static void transcode(Context context, Handler handler, String localFile, String originMediaPath, TranscoderListener listener) {

        // The copy gets the application context, while the editor below is built with the caller's
        // context.
        copyVideoToLocal(context.getApplicationContext(), originMediaPath, new CopyFileHandler() {
            @Override
            public void onCopyFile(final String videoLocalPath) {
                // A null path means the copy failed; this failure is reported directly on the copy
                // thread, not posted to the handler like every other event.
                if(videoLocalPath == null){
                    listener.onTranscodeFailed(new Exception("can not read file"));
                    return;
                }
                CurrentEditor = new TXVideoEditer(context);
                CurrentEditor.setVideoBitrate(3600);
                CurrentEditor.setVideoPath(videoLocalPath);
                CurrentEditor.setVideoGenerateListener(new TXVideoEditer.TXVideoGenerateListener() {
                    @Override
                    public void onGenerateProgress(final float progress) {
                        // Progress comes from the editor and is reposted so the listener runs on
                        // the handler's thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onTranscodeProgress(progress);
                            }
                        });
                    }

                    @Override
                    public void onGenerateComplete(final TXVideoEditConstants.TXGenerateResult txGenerateResult) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked because cancelCurrentTranscode may already have released
                                // and cleared the editor.
                                if(CurrentEditor != null) {
                                    CurrentEditor.release();
                                    CurrentEditor = null;
                                }

                                // The inner posts queue the listener behind this runnable, so the
                                // scratch file below is deleted before the completed or failed
                                // callback runs.
                                if (txGenerateResult.retCode == 0) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onTranscodeCompleted();
                                        }
                                    });
                                } else {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Fills the editor's description into the localized
                                            // error string.
                                            String msg = String.format(Locale.getDefault(), context.getString(R.string.msg_error_save_video), txGenerateResult.descMsg);
                                            listener.onTranscodeFailed(new Exception(msg));
                                        }
                                    });
                                }
                                //一定要删除这个文件
                                File file = new File(videoLocalPath);
                                // The scratch copy is removed on both success and failure.
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        });
                    }
                });
                // Starts generation into localFile; the result arrives through the listener set
                // above.
                CurrentEditor.generateVideo(3, localFile);
            }
        });


    }

    private static void copyVideoToLocal(Context context, String videoPath, CopyFileHandler handler) {
        // Runs on AsyncTask's shared executor, so the callback and the editor creation happen off
        // the main thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String videoRoot = Settings.getDiaryDataDir() + "/photo/";
                File dir = new File(videoRoot);
                if (!dir.exists()) {
                    // mkdir creates only the last directory, so the diary data directory must
                    // already exist.
                    dir.mkdir();
                }

                // A fixed name, so each call replaces the previous scratch copy.
                String localVideoPath = videoRoot + "transcode_ori.mp4";

                InputStream is = null;
                FileOutputStream fos = null;
                File localFile = null;

                try {
                    is = new FileInputStream(videoPath);
                    localFile = new File(localVideoPath);
                    // The old copy is deleted first because createNewFile returns false when the
                    // file already exists.
                    if (localFile.exists()) {
                        localFile.delete();
                    }

                    //创建新文件
                    if(!localFile.createNewFile()){
                        is.close();
                        handler.onCopyFile(null);
                        return;
                    }

                    fos = new FileOutputStream(localFile);

                    byte[] buf = new byte[4096];
                    int read = 0;
                    // Copies in 4096-byte chunks until read returns -1 at end of file.
                    while ((read = is.read(buf)) > 0) {
                        fos.write(buf, 0, read);
                    }
                    fos.flush();

                    // Called inside the try, before the finally closes the streams; if the
                    // callback throws, the catch then reports null to the same handler.
                    handler.onCopyFile(localVideoPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A missing source or any I/O error ends with a null path instead of a thrown
                    // exception.
                    handler.onCopyFile(null);
                } finally {
                    // Each stream is closed separately so a failure closing one does not keep the
                    // other open.
                    if(is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if(fos != null){
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

}
