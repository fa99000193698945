/*
 * Base activity for choosing an avatar image, either picked from a content-picking app or taken
 * with the camera. A subclass calls showSelectDialog; the gallery row starts ACTION_GET_CONTENT.
 * The camera row checks external storage and, on Android 6.0+, camera and storage permissions,
 * resuming through onRequestPermissionsResult if it had to ask. Both results come back to
 * onActivityResult and go through resizeImage, which opens UCrop for a square crop of at most
 * 150×150 pixels into the app's external cache. The crop result is decoded, saved as
 * cache_avatar.png and passed to onImageSelected(Bitmap, File), and getAvatarFile then returns
 * that path.
 */
package cn.sytarex;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sytarex.banhui.R;
import cn.sytarex.widget.MaterialDialog;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class BaseSelectImageActivity extends BasicActivity {

    private static final String IMAGE_FILE_NAME = "/show_come_avatar.jpg";
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them together with
     * UCrop.REQUEST_CROP and 2500.
     */
    private static final int IMAGE_REQUEST_CODE = 0;
    private static final int CAMERA_REQUEST_CODE = 1;
    private static final int RESIZE_REQUEST_CODE = 2;
    /**
     * Permission request codes; 101 asks for camera and storage together, so its result carries
     * two entries.
     */
    private static final int CAMERA_WRITEEXTERNAL_ASK_PERMISSIONS = 101;//选择相机请求权限
    private static final int CAMERA = 102;//没有相机权限
    private static final int WRITEEXTERNAL_ASK_PERMISSIONS = 103;
    private MaterialDialog mSelectImageDialog;
    private static final String LOG_TAG = "BaseSelectImageActivity";
    public static final String SELECT_RES_ID = "selectedResId";
    /**
     * PNG written after a crop completes; it stays null until the first crop result arrives, so
     * getAvatarFile returns null before then.
     */
    private File mCacheFile;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Receives the cropped bitmap and the PNG file it was saved to. The bitmap is null when
     * decoding the crop output failed.
     */
    abstract void onImageSelected (Bitmap bitmap, File file);

    //选择头像路径
    public String getAvatarFile () {
        return (mCacheFile != null) ? mCacheFile.getAbsolutePath() : null;
    }

    /**
     * Builds a two-row ListView inside a MaterialDialog: row 0 is the gallery and row 1 is the
     * camera, with label and icon taken by position from the parallel text and image arrays. The
     * dialog stays open while the chosen flow runs and is dismissed only after a crop result is
     * handled.
     */
    public void showSelectDialog () {

        final int[] text = new int[]{R.string.galery, R.string.camera};
        ListView view = new ListView(this);
        // An empty footer plus setFooterDividersEnabled draws a divider after the last row. A
        // click on the footer has position 2, which the switch below ignores.
        view.addFooterView(new View(this));
        view.setFooterDividersEnabled(true);
        view.setVerticalScrollBarEnabled(false);
        final int[] image = new int[]{R.mipmap.icon_dialog_image, R.mipmap.icon_dialog_camera};
        view.setAdapter(new BaseAdapter() {
            @Override
            public int getCount () {
                return text.length;
            }

            @Override
            public Object getItem (int position) {
                return text[position];
            }

            @Override
            public long getItemId (int position) {
                return position;
            }

            @Override
            public View getView (final int position, View v, ViewGroup parent) {
                // Each row is inflated afresh and the recycled view v is not reused; the label id
                // comes from the sdk module's R class.
                View view = getLayoutInflater().inflate(R.layout.item_dialog_list, null);
                TextView textView = (TextView) view.findViewById(cn.sytarex.sdk.R.id.text);
                ImageView iv_image = (ImageView) view.findViewById(R.id.iv_image);
                iv_image.setBackgroundResource(image[position]);
                textView.setText(text[position]);
                return view;
            }
        });

        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for any image the user
                        // can open as a stream. Its Uri comes back in onActivityResult under
                        // IMAGE_REQUEST_CODE.
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");
                        startActivityForResult(intent, IMAGE_REQUEST_CODE);
                        break;
                    case 1:
                        // The camera path needs mounted external storage because the photo is
                        // written to the storage root.
                        if (isSdcardExisting()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//当前系统>=23
                                final boolean hasWriteExternalStoragePermission = ContextCompat
                                        .checkSelfPermission(BaseSelectImageActivity.this, Manifest
                                                .permission
                                                .WRITE_EXTERNAL_STORAGE) !=
                                        PackageManager.PERMISSION_GRANTED;
                                final boolean hasCameraPermission = ContextCompat
                                        .checkSelfPermission(BaseSelectImageActivity.this, Manifest
                                                .permission
                                                .CAMERA) !=
                                        PackageManager.PERMISSION_GRANTED;
                                // Each boolean is true when its permission is not granted.
                                // Whichever permissions are missing are requested, each case under
                                // its own code, and capture starts here only when none are
                                // missing. Otherwise onRequestPermissionsResult starts it after
                                // the grant.
                                if (hasCameraPermission && hasWriteExternalStoragePermission) {//没有相机和存储权限
                                    ActivityCompat.requestPermissions(BaseSelectImageActivity
                                            .this, new
                                            String[]{Manifest.permission.CAMERA, Manifest
                                            .permission.WRITE_EXTERNAL_STORAGE},
                                            CAMERA_WRITEEXTERNAL_ASK_PERMISSIONS);
                                } else if (hasCameraPermission) {//没有访问摄像头权限
                                    ActivityCompat.requestPermissions(BaseSelectImageActivity
                                            .this,
                                            new String[]{Manifest.permission
                                                    .CAMERA}, CAMERA);
                                } else if (hasWriteExternalStoragePermission) {//没有存储权限
                                    ActivityCompat.requestPermissions(BaseSelectImageActivity
                                            .this,
                                            new String[]{Manifest.permission
                                                    .WRITE_EXTERNAL_STORAGE}, WRITEEXTERNAL_ASK_PERMISSIONS);

                                } else {
                                    startImageCapture();
                                }
                            } else {
                                // Below API 23, permissions are granted at install, so capture
                                // starts directly.
                                startImageCapture();
                            }
                        } else {
                            Toast.makeText(BaseSelectImageActivity.this, "请插入sd卡", Toast
                                    .LENGTH_LONG).show();
                        }
                        break;
                }
            }
        });
        mSelectImageDialog = new MaterialDialog(this);
        mSelectImageDialog.setContentView(view);
        mSelectImageDialog.setTitle(R.string.title_select_avatar);
        mSelectImageDialog.setNegativeButton(R.string.action_cancel, new View.OnClickListener() {

            @Override
            public void onClick (View v) {
                mSelectImageDialog.dismiss();
            }
        });
        mSelectImageDialog.show();
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results return early and never reach super.onActivityResult.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case IMAGE_REQUEST_CODE:
                // The picked content Uri goes straight to the cropper.
                resizeImage(data.getData());
                break;
            case CAMERA_REQUEST_CODE:
                // Because of EXTRA_OUTPUT, the camera app wrote the photo to getImageUri, so the
                // result intent is not read here. Storage is checked again because it may have
                // been unmounted in the meantime.
                if (isSdcardExisting()) {
                    resizeImage(getImageUri());
                } else {
                    Toast.makeText(BaseSelectImageActivity.this, "未找到存储卡，无法存储照片！", Toast
                            .LENGTH_LONG).show();
                }
                break;
            case UCrop.REQUEST_CROP:
                if (data != null) {
                    // The crop output is the same cache_avatar.png file that resizeImage named as
                    // destination, so the bitmap must be decoded before that file is deleted and
                    // rewritten below.
                    final Uri resultUri = UCrop.getOutput(data);
                    Bitmap bitmap = getBitmapFromUri(resultUri);
                    mCacheFile = new File(getExternalCacheDir(), "cache_avatar.png");
                    if (mCacheFile.exists()) {
                        mCacheFile.delete();
                    }
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(mCacheFile);
                        // PNG is lossless, so the quality value 100 has no effect. If decoding
                        // failed, bitmap is null and compress throws; the catch logs it, and
                        // onImageSelected still receives the null bitmap and the freshly created
                        // empty file.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    onImageSelected(bitmap, mCacheFile);
                    if (mSelectImageDialog != null) {
                        mSelectImageDialog.dismiss();
                    }

                }
                break;
            // Result of a preset-avatar picker. SELECT_RES_ID carries a resource id, and the
            // default -1 marks it as absent, in which case onImageSelected(int) is not called.
            case 2500://选择预定头像回调
                toast("目前还没有实现");
                mSelectImageDialog.dismiss();
                if (data != null && data.getIntExtra(SELECT_RES_ID, -1) != -1) {
                    Log.v(LOG_TAG, "onImageSelected");
                    onImageSelected(data.getIntExtra(SELECT_RES_ID, -1));
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns null on any failure, after logging the message and the Uri.
     */
    private Bitmap getBitmapFromUri (Uri uri) {
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
        } catch (Exception e) {
            Log.e("[Android]", e.getMessage());
            Log.e("[Android]", "目录为：" + uri);
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[]
            grantResults) {
        // Null or empty results, as when the request is interrupted, are ignored.
        if (grantResults != null && grantResults.length > 0) {
            switch (requestCode) {
                case CAMERA_WRITEEXTERNAL_ASK_PERMISSIONS:
                    // Entries follow the request order: 0 is CAMERA and 1 is
                    // WRITE_EXTERNAL_STORAGE, and both must be granted to start capture.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] ==
                            PackageManager
                                    .PERMISSION_GRANTED) {
                        startImageCapture();
                    } else {
                        toast(R.string.no_permission_avatar);
                    }
                    break;
                // The two single-permission requests share one check, since each was issued only
                // when the other permission was already held.
                case CAMERA:
                case WRITEEXTERNAL_ASK_PERMISSIONS:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startImageCapture();
                    } else {
                        toast(R.string.no_permission_avatar);
                    }
                    break;
            }
        }
    }

    /**
     * EXTRA_OUTPUT makes the camera app write the full image to the fixed file from getImageUri
     * instead of returning a thumbnail in the intent. The same path is reused each time, so a new
     * photo replaces the previous one.
     */
    public void startImageCapture () {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri());
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }

    private boolean isSdcardExisting () {
        String state = Environment.getExternalStorageState();
        boolean value;
        // Only MEDIA_MOUNTED counts; a read-only mount or a missing card returns false.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            value = true;
        } else {
            value = false;
        }
        return value;
    }

    /**
     * Starts UCrop with a 1:1 aspect ratio and an output no larger than 150×150 pixels, saved to
     * cache_avatar.png in the external cache directory. The result arrives in onActivityResult
     * under UCrop.REQUEST_CROP.
     */
    public void resizeImage (Uri path) {
        Uri mDestinationUri = Uri.fromFile(new File(getExternalCacheDir(), "cache_avatar.png"));
        UCrop.of(path, mDestinationUri)
                .withAspectRatio(1, 1)
                .withMaxResultSize(150, 150)
                .start(this);
    }

    //选择预定头像回调
    public void onImageSelected (int resId) {

    }

    /**
     * Builds a file Uri for IMAGE_FILE_NAME at the external storage root. startImageCapture and
     * the capture result both call this, so they always refer to the same file.
     */
    private Uri getImageUri () {
        return Uri.fromFile(new File(Environment
                .getExternalStorageDirectory(), IMAGE_FILE_NAME));
    }



}
