/*
 * Bridges a web page's file input to Android picker screens and returns the chosen file URI
 * through a web-view callback. One of the two open methods stores the accept type and either a
 * single-URI or a URI-array callback, and startPicker then launches an image or video picker.
 * Results reach this class only when the hosting activity passes its onActivityResult here, where
 * the request code selects the branch. Picked images are checked by extension, then either sent to
 * a crop screen or re-encoded as JPEG before delivery. Each refusal or failure path ends in
 * cancel, so the page still gets an answer.
 */
package com.callator.youyizhuan.ui.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import app.file.StorageDirs;
import app.util.ImageUtils;
import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.ui.crop.ImgCutActivity;
import com.callator.youyizhuan.ui.toast.ToastManager;
import com.tencent.smtt.sdk.ValueCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Html 文件选择实现类
 */
public class WebFileChooser {

    /**
     * The three request codes only need to differ from each other and from the activity's own
     * codes, because onActivityResult tells the flows apart by them.
     */
    private static final int REQ_RECHARGE_FILE_CHOOSER_IMAGE = 113456;   // 图片选择
    private static final int REQ_RECHARGE_FILE_CHOOSER_IMAGE_CROP = 213456; // 图片裁剪
    private static final int REQ_RECHARGE_FILE_CHOOSER_VIDEO = 11345677;   // 视频选择
    private BaseActivity activity;
    /**
     * The open methods set exactly one of these two callbacks and clear the other, so each result
     * is delivered in the form that the caller asked for.
     */
    private ValueCallback<Uri> uriCallback;
    private ValueCallback<Uri[]> uriArrayCallback;
    /**
     * This path is fixed once per instance, so every avatar crop from the same chooser writes to
     * the same file.
     */
    private String tempImagePath; // 裁剪图片的临时存储路径
    private String acceptType; // html file accept类型

    WebFileChooser(BaseActivity activity) {
        this.activity = activity;
        // The temp name has the form temp_TMPIMG_yyyyMMdd_HHmmss.jpg under the storage temp
        // directory.
        tempImagePath = StorageDirs.getTempDir() + "/temp_" + createTempFileName();
    }

    /**
     * 取消选择，回调空结果
     */
    private void cancel() {
        // The single-URI callback receives null, while the array callback receives an empty array;
        // the page is answered in both cases instead of being left waiting.
        if (uriCallback != null) {
            uriCallback.onReceiveValue(null);
        } else if (uriArrayCallback != null) {
            uriArrayCallback.onReceiveValue(new Uri[0]);
        }
    }

    /**
     * 处理图片裁剪结果
     *
     * @param data 裁剪页面返回的数据
     */
    private void onCropResult(Intent data) {
        // A missing Intent and a missing data URI are both treated as a cancelled crop.
        if (data != null) {
            Uri fileUri = data.getData();
            if (fileUri != null) {
                if (uriCallback != null) {
                    uriCallback.onReceiveValue(fileUri);
                } else if (uriArrayCallback != null) {
                    uriArrayCallback.onReceiveValue(new Uri[]{fileUri});
                }
            } else {
                cancel();
            }
        } else {
            cancel();
        }
    }

    /**
     * 创建临时文件名
     *
     * @return 带时间戳的 jpg 文件名
     */
    private String createTempFileName() {
        Date date = new Date(System.currentTimeMillis());
        // The quotes make TMPIMG a literal prefix rather than pattern letters, and the
        // seconds-level stamp keeps names from the same moment identical.
        SimpleDateFormat format = new SimpleDateFormat(
                "\'TMPIMG\'_yyyyMMdd_HHmmss");
        return format.format(date) + ".jpg";
    }

    /**
     * 图片选择处理
     *
     * @param data 选择器返回的数据
     */
    private void onImagePicked(Intent data) {
        if (data != null) {
            Uri fileUri = data.getData();
            if (fileUri != null) {
                // 1.判断文件是否为图片
                String path = ImageUtils.getFilePathFromUri(activity.getApplicationContext(), fileUri);
                // If the URI cannot be resolved to a path, the extension check is skipped and the
                // image is accepted.
                if (!TextUtils.isEmpty(path)) {
                    String lowerPath = path.toLowerCase();
                    // Only png, jpg and jpeg names pass, and the check ignores case: "IMG.JPG"
                    // becomes "img.jpg" and is accepted.
                    if (!(lowerPath.endsWith(".png") || lowerPath.endsWith(".jpg") || lowerPath.endsWith(".jpeg"))) {
                        ToastManager.getInstance().showToast("请选择图片", Toast.LENGTH_LONG);
                        cancel();
                        return;
                    }
                }
                // 2.判断是否进行裁剪
                if (!TextUtils.isEmpty(acceptType) && acceptType.contains("avatar")) {
                    startCrop(fileUri, tempImagePath);
                } else {
                    //压缩保存文件
                    Bitmap bitmap = ImageUtils.decodeSampledBitmap(fileUri, 0);
                    // If the bitmap cannot be decoded, the page gets a cancel instead of a file.
                    if (bitmap != null) {
                        path = ImageUtils.compressAndSaveJpeg("temp_" + createTempFileName(), bitmap, 250);
                        // The page receives a file URI for the newly saved JPEG, not the URI of
                        // the picked image.
                        fileUri = Uri.fromFile(new File(path));
                        if (uriCallback != null) {
                            uriCallback.onReceiveValue(fileUri);
                        } else if (uriArrayCallback != null) {
                            uriArrayCallback.onReceiveValue(new Uri[]{fileUri});
                        }
                    } else {
                        cancel();
                    }
                }
            } else {
                cancel();
            }
        } else {
            cancel();
        }
    }

    /**
     * 启动图片/视频选择器
     */
    private void startPicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            if (acceptType.contains("image")) {
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "image/*");
                activity.startActivityForResult(
                        Intent.createChooser(intent, "选择图片"), REQ_RECHARGE_FILE_CHOOSER_IMAGE);
            } else if (acceptType.contains("video")) {
                intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        "video/*");
                activity.startActivityForResult(
                        Intent.createChooser(intent, "选择视频"), REQ_RECHARGE_FILE_CHOOSER_VIDEO);
            } else {
                cancel();
            }
        } catch (ActivityNotFoundException e) {
            ToastManager.getInstance().showToast("很抱歉，无法打开相册", Toast.LENGTH_LONG);
            cancel();
        }
    }

    /**
     * 启动图片裁剪器
     *
     * @param fileUri 源文件路径
     * @param destImagePath 目标文件路径
     */
    private void startCrop(Uri fileUri, final String destImagePath) {
        Uri destImageUri = Uri.fromFile(new File(destImagePath));
        Intent intent = new Intent();
        intent.setClass(activity, ImgCutActivity.class);
        // The crop screen is asked for a 120 by 120 output, written to the destination URI, with
        // the source URI passed under "resdata".
        intent.putExtra("outputX", 120);
        intent.putExtra("outputY", 120);
        intent.putExtra("resdata", fileUri);
        intent.putExtra("output", destImageUri);
        activity.startActivityForResult(intent, REQ_RECHARGE_FILE_CHOOSER_IMAGE_CROP);
    }

    /**
     * 打开图片/视频选择器
     *
     * @param uploadFile 单文件回调
     */
    void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
        // Storing the new callback replaces any earlier one that was not answered.
        this.acceptType = acceptType;
        uriCallback = uploadFile;
        uriArrayCallback = null;
        startPicker();
    }

    /**
     * 打开图片/视频选择器
     *
     * @param uploadFile 多文件回调
     */
    void openFileChooserWithArray(ValueCallback<Uri[]> uploadFile, String acceptType) {
        this.acceptType = acceptType;
        uriCallback = null;
        uriArrayCallback = uploadFile;
        startPicker();
    }

    /**
     * 页面返回处理
     *
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data 返回的数据
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes other than the three listed are ignored, so the activity can route all of
        // its results through here.
        if (requestCode == REQ_RECHARGE_FILE_CHOOSER_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                onImagePicked(data);
            } else {
                cancel();
            }
        } else if (requestCode == REQ_RECHARGE_FILE_CHOOSER_IMAGE_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                onCropResult(data);
            } else {
                cancel();
            }
        } else if (requestCode == REQ_RECHARGE_FILE_CHOOSER_VIDEO) {
            // A video pick is delivered as it is, without compression; a file ending in png, jpg
            // or jpeg is refused with a toast, and the request is cancelled.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri fileUri = data.getData();
                if (fileUri != null) {
                    // 检查是否为图片
                    String path = ImageUtils.getFilePathFromUri(activity.getApplicationContext(), fileUri);
                    if (!TextUtils.isEmpty(path)) {
                        String lowerPath = path.toLowerCase();
                        if (lowerPath.endsWith(".png") || lowerPath.endsWith(".jpg") || lowerPath.endsWith(".jpeg")) {
                            ToastManager.getInstance().showToast("请选择视频", Toast.LENGTH_LONG);
                            cancel();
                            return;
                        }
                    }
                    if (uriCallback != null) {
                        uriCallback.onReceiveValue(fileUri);
                    } else if (uriArrayCallback != null) {
                        uriArrayCallback.onReceiveValue(new Uri[]{fileUri});
                    }
                } else {
                    cancel();
                }
            } else {
                cancel();
            }
        }
    }
}
