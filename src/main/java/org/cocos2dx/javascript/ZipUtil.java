package org.cocos2dx.javascript;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;

import java.io.File;
import java.nio.charset.Charset;

public class ZipUtil {

    /**
     * 解压文件, 通过 handler 通知进度
     * (10000 开始, 10001 进度, 10002 完成, 10003 出错)
     *
     * @param zippedFile 压缩文件
     * @param targetDir  解压目标路径
     * @param handler    进度回调, 可为 null
     * @param removeFile 进度监听结束后是否删除压缩文件
     * @throws ZipException
     */
    public static void unZipFileWithProgress(final File zippedFile, String targetDir, final Handler handler, final boolean removeFile) throws ZipException {
        // An exception thrown by this method happens before the progress thread starts, so no
        // handler message is sent.
        ZipFile zipFile = new ZipFile(zippedFile);
        //要解压的文件,绝对路径,必须存在
        zipFile.setCharset(Charset.forName("GBK"));//设置编码

        if (!zipFile.isValidZipFile())//验证压缩文件
        {
            throw new ZipException("exception!");
        }

        File targetFile = new File(targetDir); //创建文件对象
        if (!targetFile.exists()) //验证路径
        {
            targetFile.mkdir();
        }

        final ProgressMonitor progressMonitor = zipFile.getProgressMonitor(); //得到进度对象
        // The extraction is started before the watching thread, so the thread only watches one
        // that is under way.
        zipFile.setRunInThread(true); //多线程执行
        zipFile.extractAll(targetDir); //多线程解压需要设置这步骤
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With a null handler, the thread waits for the extraction to end before the finally
                // block deletes the zip if removeFile is set.
                try {
                    if (handler != null) {
                        handler.sendEmptyMessage(10000);
                        while (true) {
                            // Polls every 50 ms and stops once the reported percent reaches 100 or
                            // the extraction fails. Every poll posts a 10001 message.
                            Thread.sleep(50);
                            int percentDone = progressMonitor.getPercentDone(); //进度百分比
                            Bundle bundle = new Bundle();
                            bundle.putInt("PERCENT", percentDone);
                            Message message = new Message();
                            message.what = 10001;
                            message.setData(bundle);
                            handler.sendMessage(message);
                            if (progressMonitor.getResult() == ProgressMonitor.Result.ERROR) {
                                throw progressMonitor.getException();
                            }
                            if (percentDone >= 100) {
                                handler.sendEmptyMessage(10002);
                                break;
                            }
                        }
                    } else {
                        while (progressMonitor.getState() == ProgressMonitor.State.BUSY) {
                            Thread.sleep(50);
                        }
                    }

                } catch (Exception e) {
                    Bundle bundle = new Bundle();
                    bundle.putString("ERROR", e.getMessage());
                    Message message = new Message();
                    message.what = 10003;
                    message.setData(bundle);
                    handler.sendMessage(message);
                    e.printStackTrace();
                } finally {
                    // The zip is deleted after polling ends, on the finished, failed and interrupted
                    // paths.
                    if (removeFile) {
                        //删除zip文件
                        zippedFile.delete();
                    }
                }

            }
        }).start();

    }

}
