/*
 * Lets a fragment get an image from the gallery (with an inline crop request) or from the camera
 * (followed by a separate crop step), then optionally rescales it and reports the file name.
 * startTakePicDialog shows a two-option chooser, and startActionPick or startActionCamera store
 * the crop size and size limit, build an intent and launch it under one of three request codes.
 * The host must forward each result to onActivityResult. A camera result launches the crop
 * activity on the captured file, while pick and crop results go to doCallback. Output and camera
 * paths are kept on the instance between these calls, so the same object must receive the results
 * it launched.
 */
package com.talrato.smarthome.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.talrato.smarthome.app.AppConfig;
import com.talrato.smarthome.tools.ImageUtils;
import com.talrato.smarthome.ui.BaseFragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TakePhotoDialog {

    /**
     * onActivityResult dispatches on these three codes, so they must differ from any other request
     * code the host fragment uses.
     */
    public static final int REQUEST_CODE_GETIMAGE_PICK = 1975;
    public static final int REQUEST_CODE_GETIMAGE_CAMERA = 1976;
    public static final int REQUEST_CODE_GETIMAGE_CROP = 1977;

    /**
     * Set together by initOutputPath and read by doCallback once the pick or crop activity
     * returns; the listener only gets mOutputName.
     */
    private String mOutputPath;
    private String mOutputName;
    private File mOutputFile;
    /**
     * mCamUri is where the camera writes the raw capture; createCropIntent later uses it as the
     * crop source, and mOutputUri as the crop target.
     */
    private Uri mOutputUri, mCamUri;

    private Context mContext;
    /**
     * Handed back unchanged as the actionTag argument of OnPhotoTakeListener.onPhotoTake.
     */
    private String mRequestId;
    private Object mTag;

    /**
     * A crop size is sent to the crop activity only when both values are above zero.
     */
    private int mCropWidth;
    private int mCropHeight;
    /**
     * Zero or negative skips rescaling in doCallback.
     */
    private int mLimitSize;

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    ////////////////////////////////////////////////////////////////////////////////
    public static TakePhotoDialog newInstance(Context context) {

        TakePhotoDialog dialog = new TakePhotoDialog();
        dialog.initialize(context);

        return dialog;
    }

    private void initialize(Context context) {

        mContext = context;
    }

    /**
     * Works only while external storage is mounted: it creates the cache directory if needed and
     * points the output fields at a new file such as pic.<14-digit time>.jpg. Otherwise it returns
     * false and leaves the fields as they were; its callers do not check the result.
     */
    private boolean initOutputPath() {

        boolean initSuccessful = false;

        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            File savedir = new File(AppConfig.CACHE_PATH);

            if (!savedir.exists()) {
                savedir.mkdirs();
            }
            // The name has one-second resolution, so two calls within the same second give the
            // same file name.
            String timeStamp = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date());
            mOutputName = "pic." + timeStamp + ".jpg";
            mOutputPath = AppConfig.CACHE_PATH + mOutputName;

            mOutputFile = new File(mOutputPath);

            mOutputUri = Uri.fromFile(mOutputFile);
            initSuccessful = true;
        }

        return initSuccessful;
    }

    /**
     * Uses a cam. prefix so the raw capture and the cropped output are separate files in the same
     * directory. If storage is not mounted, mCamUri keeps its previous value.
     */
    private void initCamPath() {

        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            File savedir = new File(AppConfig.CACHE_PATH);

            if (!savedir.exists()) {
                savedir.mkdirs();
            }

            String timeStamp = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date());
            String camFileName = "cam." + timeStamp + ".jpg";

            mCamUri = Uri.fromFile(new File(AppConfig.CACHE_PATH, camFileName));
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    public void startTakePicDialog(final BaseFragment fragment,
                                   final int cropWidth,
                                   final int cropHeight,
                                   final int limitSize,
                                   final String requestId) {

        mRequestId = requestId;

        // The order of the labels fixes the positions handled in onFirstSelect: 0 opens the
        // gallery, 1 opens the camera.
        ArrayList<String> imageFromList = new ArrayList<String>();
        imageFromList.add("相册");
        imageFromList.add("拍照");

        boolean[] selectArray = new boolean[2];
        // Marks the first option as preselected.
        selectArray[0] = true;

        OptionSelectDialog.OnOptionSelectListener onSingleSelectListener = new OptionSelectDialog.OnOptionSelectListener() {

            @Override
            public void onFirstSelect(Object obj, int position) {

                if (position == 0) {
                    // The crop size and limit are captured from startTakePicDialog's arguments, so
                    // the chosen path uses the same values either way.
                    startActionPick(fragment, cropWidth, cropHeight, limitSize);
                } else if (position == 1) {
                    startActionCamera(fragment, cropWidth, cropHeight, limitSize);
                }
            }

            @Override
            public void onMultiSelect(Object obj, boolean[] select) {

            }
        };

        OptionSelectDialog singleSelectDialog = OptionSelectDialog.newInstance(fragment.getActivity(),
                imageFromList, selectArray, onSingleSelectListener, 0);

        singleSelectDialog.show(fragment.getActivity().getFragmentManager(), "singleSelectDialog");
    }

    public void setRequestId(String requestId) {

        mRequestId = requestId;
    }

    /**
     * Prepares a fresh output file, then asks the picker to crop straight into it through the
     * "output" and "crop" extras. For example, cropWidth 200 and cropHeight 200 add a 1:1 aspect
     * and a 200x200 output size, while a zero in either value leaves the size to the crop
     * activity.
     */
    private Intent createPickIntent() {

        initOutputPath();

        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setType("image/*");

        intent.putExtra("output", mOutputUri);
        intent.putExtra("crop", "true");

        if (mCropWidth > 0 && mCropHeight > 0) {
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", mCropWidth);
            intent.putExtra("outputY", mCropHeight);
        }

        return intent;
    }

    public void startActionPick(BaseFragment fragment, int cropWidth, int cropHeight, int limitSize) {

        mCropWidth = cropWidth;
        mCropHeight = cropHeight;
        mLimitSize = limitSize;

        // The picker is wrapped in a system chooser, and its result returns under
        // REQUEST_CODE_GETIMAGE_PICK.
        fragment.startActivityForResult(
                Intent.createChooser(createPickIntent(), "camera"),
                REQUEST_CODE_GETIMAGE_PICK);
    }

    /**
     * Same as the BaseFragment overload, for hosts that are DialogFragments.
     */
    public void startActionPick(DialogFragment fragment, int cropWidth, int cropHeight, int limitSize) {

        mCropWidth = cropWidth;
        mCropHeight = cropHeight;
        mLimitSize = limitSize;

        fragment.startActivityForResult(
                Intent.createChooser(createPickIntent(), "camera"),
                REQUEST_CODE_GETIMAGE_PICK);
    }

    /**
     * The camera writes the full image to mCamUri; cropping is a separate step started from
     * onActivityResult.
     */
    private Intent createCameraIntent() {

        initCamPath();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCamUri);

        return intent;
    }

    /**
     * The crop size and limit are stored now and only used later, by createCropIntent and
     * doCallback.
     */
    public void startActionCamera(BaseFragment fragment, int w, int h, int limitSize) {

        mCropWidth = w;
        mCropHeight = h;
        mLimitSize = limitSize;

        fragment.startActivityForResult(createCameraIntent(),
                REQUEST_CODE_GETIMAGE_CAMERA);
    }

    public void startActionCamera(DialogFragment fragment, int width, int height, int limitSize) {

        mCropWidth = width;
        mCropHeight = height;
        mLimitSize = limitSize;

        fragment.startActivityForResult(createCameraIntent(),
                REQUEST_CODE_GETIMAGE_CAMERA);
    }

    /**
     * Crops the file at mCamUri into a new output file, so it must run after createCameraIntent on
     * the same instance. It reuses the crop size stored by startActionCamera.
     */
    private Intent createCropIntent() {

        initOutputPath();

        Intent intent = new Intent("com.android.camera.action.CROP");

        intent.setDataAndType(mCamUri, "image/*");
        intent.putExtra("output", mOutputUri);
        intent.putExtra("crop", "true");

        if (mCropWidth > 0 && mCropHeight > 0) {
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", mCropWidth);
            intent.putExtra("outputY", mCropHeight);
        }

        return intent;
    }

    /**
     * Leaves the crop size and limit as set by the preceding startActionCamera call.
     */
    public void startActionCrop(BaseFragment fragment) {

        fragment.startActivityForResult(createCropIntent(),
                REQUEST_CODE_GETIMAGE_CROP);
    }

    public void startActionCrop(DialogFragment fragment) {

        fragment.startActivityForResult(createCropIntent(),
                REQUEST_CODE_GETIMAGE_CROP);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    public interface OnPhotoTakeListener {

        public void onPhotoTake(String fileName, String actionTag);
    }

    /**
     * Returns without calling back if no output path was ever set or the file does not exist. When
     * mLimitSize is positive, it decodes the file, computes a new size from the original width and
     * height with scaleImageSize, and overwrites the same path at quality 100. A save failure is
     * only printed, and the listener is still called.
     */
    private void doCallback(OnPhotoTakeListener callback) {

        if (mOutputPath != null && mOutputPath.length() > 0) {
            if (mOutputFile.exists()) {


                if (mLimitSize > 0) {
                    Bitmap bitmap = ImageUtils.getBitmapByPath(mOutputPath);

                    int[] oringnalSize = new int[2];
                    oringnalSize[0] = bitmap.getWidth();
                    oringnalSize[1] = bitmap.getHeight();

                    int[] newSize = ImageUtils.scaleImageSize(oringnalSize, mLimitSize);

                    Bitmap newBitmap = ImageUtils.zoomBitmap(bitmap, newSize[0], newSize[1]);

                    try {
                        ImageUtils.saveImageToSD(mOutputPath, newBitmap, 100);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                callback.onPhotoTake(mOutputName, mRequestId);
            }
        }
    }

    /**
     * Pick and crop results finish the flow, while a camera result only starts the crop step,
     * whose result comes back under REQUEST_CODE_GETIMAGE_CROP.
     */
    public void onActivityResult(BaseFragment fragment,
                                 int requestCode, OnPhotoTakeListener callback) {

        // Callers hand on only RESULT_OK results, and unknown request codes are ignored.
        switch (requestCode) {

            case REQUEST_CODE_GETIMAGE_PICK:

                doCallback(callback);
                break;

            case REQUEST_CODE_GETIMAGE_CAMERA:

                // No callback yet; the captured image at mCamUri first goes through the crop
                // activity.
                startActionCrop(fragment);
                break;

            case REQUEST_CODE_GETIMAGE_CROP:

                doCallback(callback);
                break;
        }
    }

    /**
     * Same dispatch as the BaseFragment overload, for DialogFragment hosts.
     */
    public void onActivityResult(DialogFragment fragment, int requestCode, OnPhotoTakeListener callback) {

        switch (requestCode) {

            case REQUEST_CODE_GETIMAGE_PICK:

                doCallback(callback);
                break;

            case REQUEST_CODE_GETIMAGE_CAMERA:

                startActionCrop(fragment);
                break;

            case REQUEST_CODE_GETIMAGE_CROP:

                doCallback(callback);
                break;
        }
    }
}
