/*
 * Lets game script pick an image from the gallery, optionally crop it, and receive it as a Base64
 * JPEG through a JavaScript call. openPhoto stores the crop settings in static fields and starts
 * the picker. The host activity must pass its results to onActivityResult on the same instance,
 * which either starts cropPhoto or hands the image URI to callbackToCocos. The crop activity's
 * result comes back through onActivityResult with its own request code. init must run before
 * openPhoto, because the static activity is used to start every activity.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class ImagePicker {
    /**
     * Request codes tell results apart in onActivityResult and onRequestPermissionsResult, so each
     * value must stay distinct.
     */
    private static final int TAKE_PHOTO_PERMISSION_REQUEST_CODE = 0;
    private static final int WRITE_SDCARD_PERMISSION_REQUEST_CODE = 1;
    private static final int TAKE_PHOTO_REQUEST_CODE = 3;
    private static final int CHOICE_FROM_ALBUM_REQUEST_CODE = 4;
    private static final int CROP_PHOTO_REQUEST_CODE = 5;
    private static Uri photoUri;
    /**
     * Set by cropPhoto and read when the crop result arrives, so both calls must reach the same
     * instance, as getInstance provides.
     */
    private Uri photoOutputUri = null;
    private static int mClipWidth = 200;// 剪切宽度
    private static int mClipHeight = 200;// 剪切高度
    private static int mImageQuality = 70;// 图片质量
    /**
     * Only the value 1 triggers cropping; any other value sends the picked image straight back.
     */
    private static int mNeedClip = 2; // 是否需要剪切图片 1为是 2为否

    /**
     * Null until init is called; openPhoto and cropPhoto dereference it.
     */
    private static AppActivity activity;

    public void init(AppActivity appActivity) {
        activity = appActivity;
    }

    private static ImagePicker instance;

    /**
     * 拿到单例实例
     */
    public static ImagePicker getInstance() {
        if (instance == null) {
            instance = new ImagePicker();
        }
        return instance;
    }

    /**
     * 打开相册按钮点击事件
     */
    public static void openPhoto(String code) {
        // All three getInt calls run before any field is assigned, so malformed JSON or a missing
        // key leaves every setting unchanged and the picker still opens.
        try {
            JSONObject jsonObject = new JSONObject(code);
            int clipX = jsonObject.getInt("clipX");
            int clipY = jsonObject.getInt("clipY");
            int needClip = jsonObject.getInt("needClip");
            mClipWidth = clipX;
            mClipHeight = clipY;
            mNeedClip = needClip;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent choiceFromAlbumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(choiceFromAlbumIntent, CHOICE_FROM_ALBUM_REQUEST_CODE);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) throws IOException {
        // A cancelled pick or crop returns here without calling JavaScript, so the script receives
        // no callback at all.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        Uri sourceUri = null;
        switch (requestCode) {
            case TAKE_PHOTO_REQUEST_CODE:
                // Returns early; the image reaches callbackToCocos later, once the crop result
                // arrives with CROP_PHOTO_REQUEST_CODE.
                if (mNeedClip == 1) {
                    cropPhoto(ImagePicker.photoUri);
                    return;
                } else {
                    // 拍照成功
                    sourceUri = ImagePicker.photoUri;
                }
                break;
            case CHOICE_FROM_ALBUM_REQUEST_CODE:
                if (mNeedClip == 1) {
                    // 选完照片后，开始裁剪
                    Uri newUri = data.getData();
                    cropPhoto(newUri);
                    return;
                } else {
                    // 相册选择成功
                    sourceUri = data.getData();
                }
                break;
            case CROP_PHOTO_REQUEST_CODE:
                // The crop activity writes to the URI that cropPhoto passed as EXTRA_OUTPUT, so
                // the result's data Intent is not read here.
                sourceUri = this.photoOutputUri;
                break;
            default:
                return;
        }
        //获取图片完成后，图片回调
        callbackToCocos(sourceUri);
    }

    /**
     * 回调函数（cocoscreator 的回调）
     */
    void callbackToCocos(Uri imageUri) throws IOException {
        String base64ImageStr;
        File file = new File(imageUri.getPath());
        // 压缩
        Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), imageUri);
        bitmap = compressImage(bitmap, 2048);
        // 解码成base64
        base64ImageStr = bitmapToBase64(bitmap);
        // javascript call
        String code = "Base64ImageCallbackToCocos('" + base64ImageStr + "')";
        // The delete uses the URI's path as a file path and runs after the image has been read.
        file.delete();
        sendCloseGamera(code);
    }

    /**
     * 解码图片-bitmap->base64
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        // Returns null when bitmap is null. Closing a ByteArrayOutputStream twice has no effect.
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // The final encode always uses mImageQuality (70), even when compressImage has
                // already returned a bitmap decoded from a quality-0 JPEG.
                bitmap.compress(Bitmap.CompressFormat.JPEG, mImageQuality, baos);
                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                // NO_WRAP leaves out line breaks, which keeps the result usable inside a one-line
                // JavaScript string literal.
                result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 压缩图片，直到不超过 maxSize KB
     */
    Bitmap compressImage(Bitmap image, int maxSize) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        //循环判断如果压缩后图片是否大于maxSize,大于继续压缩
        if (baos.toByteArray().length / 1024 <= maxSize) {
            baos.close();
            return image;
        }
        baos.reset();//重置baos即清空baos，以最低质量重新压缩
        image.compress(Bitmap.CompressFormat.JPEG, 0, baos);
        byte[] bytes = baos.toByteArray();
        // The returned bitmap is decoded from the quality-0 bytes, so it keeps that encoding's
        // artifacts.
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        int size = bytes.length / 1024;
        baos.close();
        if (size > maxSize) {
            // Halves the dimensions and repeats until a quality-0 encode is at or below maxSize.
            return compressImage(Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 2, bmp.getHeight() / 2, true), maxSize);
        } else {
            return bmp;
        }
    }

    /**
     * 剪切拍照或者选择相册的图片
     */
    private void cropPhoto(Uri uri) {
        Intent cropPhotoIntent = new Intent("com.android.camera.action.CROP");
        cropPhotoIntent.setDataAndType(uri, "image/*");
        // Lets the chosen crop app read the source URI, which may be a content URI from the
        // gallery.
        cropPhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        //设置宽高比例
        cropPhotoIntent.putExtra("aspectX", 1);
        cropPhotoIntent.putExtra("aspectY", 1);
        //设置宽高
        cropPhotoIntent.putExtra("outputX", ImagePicker.mClipWidth);
        cropPhotoIntent.putExtra("outputY", ImagePicker.mClipHeight);
        cropPhotoIntent.putExtra("scale", true);  //黑边
        this.photoOutputUri = Uri.parse("file:////sdcard/image_output.jpg");
        cropPhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, this.photoOutputUri);
        cropPhotoIntent.putExtra("return-data", false);
        cropPhotoIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        // 取消人脸识别
        cropPhotoIntent.putExtra("noFaceDetection", true);
        // 圆形/矩形
        cropPhotoIntent.putExtra("circleCrop", true);

        Intent intent = Intent.createChooser(cropPhotoIntent, "Crop the picture");
        activity.startActivityForResult(intent, CROP_PHOTO_REQUEST_CODE);

    }

    /**
     * Only WRITE_SDCARD_PERMISSION_REQUEST_CODE is handled. An empty grantResults, as from a
     * cancelled request, also shows the toast.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_SDCARD_PERMISSION_REQUEST_CODE:
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(activity, "The permission to read and write the contents of the memory card is denied", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }


    /**
     * 切换到 GL 线程执行 JS，其他线程直接调用 JNI/JS 接口可能出现问题
     */
    public void sendCloseGamera(String code) {
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                System.out.println("调JS 返回 " + code);
                Cocos2dxJavascriptJavaBridge.evalString(code);
            }
        });
    }

}
