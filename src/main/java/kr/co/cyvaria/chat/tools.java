/*
 * Static helpers shared across the chat app: gender and age display text, decoding a picked
 * picture with a size limit and EXIF rotation, AES and RSA wrapping of strings, storage paths, and
 * progress and message dialogs that allow one of each at a time. Static fields hold shared state:
 * the Volley loader and caches created once by initImageLoader, the progressDialog and
 * messageDialog that each new show call replaces, cameraImageFile set by getCameraImageUri and
 * read by decodeScaledBitmap, and pressTime for checkDoubleBack. Many methods are synchronized on
 * the class. The static block loads native-lib, which backs decode and the key characters used by
 * getEncryptedDeviceId.
 */
package kr.co.cyvaria.chat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class tools {
	public static String charset = "UTF-8";
	/**
	 * -1 means no earlier back press; checkDoubleBack only measures the gap when this is zero or
	 * more.
	 */
	private static long pressTime = -1;

    public static OkCancelDialog messageDialog = null;
    /**
     * Used for sizes under 1024 bytes: thousands get separators and there are no decimals, so 1000
     * becomes "1,000".
     */
    public static DecimalFormat intFormat = new DecimalFormat("#,##0");
    /**
     * Keeps at most one decimal, so 1536 / 1024 = 1.5 becomes "1.5" and 2.0 becomes "2".
     */
    public static DecimalFormat decimalFormat = new DecimalFormat("#,##0.#");


    /**
     * Backs imageLoader; it stays null until initImageLoader runs.
     */
    public static BitmapLruCache imageCacheBit = null;
    public static ImageCache imageCacheText = null;
    // Full-size pictures that PictureViewPage keeps; MainPage creates it.
    public static ImageCache imageCache = null;
    public static com.android.volley.RequestQueue imageQueue = null;
    public static com.android.volley.toolbox.ImageLoader imageLoader = null;

    static {
        // Runs on the first use of the class; if the library cannot be loaded, that first use
        // fails and BE and FC cannot be reached.
        System.loadLibrary("native-lib");
    }

    private static native String BE(String encodedText);

    private static native String FC(int index);

    /**
     * Only 0 maps to the male drawable; every other value, including 1 and 2, maps to the female
     * one.
     */
    public static synchronized int getGenderIcon(int gender) {
        if (gender == 0) {
            return R.drawable.abc_bg_mtrl_male;
        } else {
            return R.drawable.abc_bg_mtrl_female;
        }
    }

    /**
     * UserItemView passes a gender code here, so 0, 1, 2 and any other value choose four different
     * text colors.
     */
    public static synchronized int getLevelColor(Context c, int level) {
        if (level == 0)
            return c.getResources().getColor(R.color.color_text_blue);
        else if (level == 1)
            return c.getResources().getColor(R.color.color_text_pink);
        else if (level == 2)
            return c.getResources().getColor(R.color.color_text_red);
        else
            return c.getResources().getColor(R.color.color_text_normal);
    }

    /**
     * Returns the picture at contentUri with its longest side at most 2500 pixels and turned
     * upright by its EXIF orientation. It returns null if the Uri cannot be opened, the data is
     * not a picture, or the picture is still too large at a sample size of 32.
     */
    public static synchronized Bitmap decodeScaledBitmap(Context c, Uri contentUri) {
        AssetFileDescriptor descriptor;
        try {
            descriptor = c.getContentResolver().openAssetFileDescriptor(contentUri, "r");
        } catch (FileNotFoundException e) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        boolean loaded = false;
        Bitmap b = null;
        // The sample size doubles after each decode that is too large or runs out of memory. For
        // example, 6000x4000 gives 6000 at 1, 3000 at 2 and 1500 at 4, which is accepted. After 32
        // fails, the size becomes 64 and the loop ends with loaded false.
        while (!loaded && options.inSampleSize <= 32) {
            // Frees the oversized result of the previous pass before decoding again at the smaller
            // size.
            if (b != null) {
                b.recycle();
                b = null;
            }
            try {
                b = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor(), null, options);
                if (b == null)
                    break; // not a picture
                float max = Math.max(b.getWidth(), b.getHeight());
                if (max > 2500) {
                    options.inSampleSize *= 2;
                } else {
                    loaded = true;
                }
            } catch (OutOfMemoryError e) {
                options.inSampleSize *= 2;
            }
        }

        try {
            descriptor.close();
        } catch (IOException e) {
            // ignore
        }

        if (!loaded || b == null) {
            if (b != null) {
                b.recycle();
            }
            return null;
        }


        String pathOnDisk = null;
        // While cameraImageFile is set, orientation is read from that file rather than from
        // contentUri, so the two must refer to the same picture. Otherwise the file path comes
        // from the media store DATA column of the Uri.
        if (cameraImageFile != null) {
            pathOnDisk = cameraImageFile.getAbsolutePath();
        } else {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = c.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            pathOnDisk = cursor.getString(column_index);
            cursor.close();
        }

        int degree = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(pathOnDisk);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (exif != null) {
            // Only the 90, 180 and 270 orientations rotate; any other value, including mirrored
            // ones, leaves degree at 0.
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (ori != -1) {
                switch (ori) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                }
            }
        }

        if (degree != 0 && b != null) {
            Matrix m = new Matrix();
            // Rotates about the centre; createBitmap sizes the result to the turned bounds, so
            // width and height swap for 90 and 270.
            m.setRotate(degree, (float) b.getWidth() / 2, (float) b.getHeight() / 2);

            try {
                Bitmap rotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                // createBitmap can hand back the source itself; the source is recycled only when a
                // new bitmap was made.
                if (b != rotated) {
                    b.recycle();
                    b = rotated;
                }
            } catch (OutOfMemoryError ex) {
                // If there is not enough memory to rotate, the method returns null rather than the
                // picture unrotated.
                if (b != null) b.recycle();
                b = null;
            }
        }

        return b;
    }

    /**
     * Builds "(" + gender name + years_old formatted with age + ")"; the name itself is not
     * included.
     */
    public static String getGenderAgeText(Context c, int gender, int age) {
        String genderName = getGenderName(c, gender);
        StringBuffer sb = new StringBuffer();

        sb.append(String.format(c.getResources().getString(R.string.years_old), age));

        String text = "(";
        text += genderName;
        text += String.format(c.getResources().getString(R.string.years_old), age);
        text += ")";

        return text;
    }

    /**
     * Same text as getNameGenderAgeText, wrapped in square brackets.
     */
    public static String getBracketedInfo(Context c, String name, int gender, int age) {
        return "[" + getNameGenderAgeText(c, name, gender, age) + "]";
    }

    /**
     * Produces name, a space, then the gender name and formatted age inside parentheses.
     */
    public static String getNameGenderAgeText(Context c, String name, int gender, int age) {
        String genderName = getGenderName(c, gender);
        StringBuffer sb = new StringBuffer();

        sb.append(name);

        sb.append(" (");
        sb.append(genderName);
        sb.append(String.format(c.getResources().getString(R.string.years_old), age));
        sb.append(")");

        return sb.toString();
    }

    // Loads the stored notification settings into globals.
    public static void loadSettings(Context c) {
        // Opens a new helper on every call and closes it once the settings are loaded.
        ChatDatabaseHelper database = new ChatDatabaseHelper(c);
        database.loadAllSettings();
        database.close();
    }

    /**
     * Only the first call builds the queue, caches and loader; later calls return at once and keep
     * that first set.
     */
    public static synchronized void initImageLoader(Context c) {
        if (imageLoader == null) {
            imageCacheBit = new BitmapLruCache();
            imageCacheText = new ImageCache();
            imageQueue = com.android.volley.toolbox.Volley.newRequestQueue(c);
            imageLoader = new com.android.volley.toolbox.ImageLoader(imageQueue, imageCacheBit);
        }
    }

    /**
     * Passes the text straight to the native BE routine.
     */
    public static String decode(String encodedText) {
        return BE(encodedText);
    }

    /**
     * The key string's UTF-8 bytes are used directly as the AES key, so they must be 16, 24 or 32
     * bytes long. Any other length, or any other failure, returns null. decryptAes must use the
     * same IV.
     */
    public static synchronized String encryptAes(String text, String key) {
        String result;
        byte[] ivBytes = new byte[16];
        java.util.Arrays.fill(ivBytes, (byte) 0x00);
        try {
            byte[] bytes = text.getBytes(tools.charset);
            IvParameterSpec ivspec = new IvParameterSpec(ivBytes);
            SecretKeySpec newkey = new SecretKeySpec(key.getBytes(tools.charset), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, newkey, ivspec);
            byte[] results = cipher.doFinal(bytes);
            // Base64.DEFAULT breaks lines every 76 characters and ends with a newline, so the
            // result can contain line breaks.
            result = Base64.encodeToString(results, Base64.DEFAULT);
        } catch (Exception ex) {
            result = null;
        }

        return result;
    }

    // 두 문자열로 AES 키를 만든다 (SHA-256 16진수, 64 글자)
    public static String makeKey(String text, String salt) {
        // The salt comes first: makeKey("abc", "s1") hashes "s1abc".
        return digest(salt + text);
    }

    // SHA-256 16진수 문자열, 실패하면 null
    public static String digest(String text) {
        try {
            byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(text.getBytes(tools.charset));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reverses encryptAes: the Base64 decode accepts the line breaks that encryptAes adds. A wrong
     * key, bad padding or malformed input returns null.
     */
    public static synchronized String decryptAes(String text, String key) {
        String result;
        byte[] ivBytes = new byte[16];
        java.util.Arrays.fill(ivBytes, (byte) 0x00);
        try {
            byte[] bytes = Base64.decode(text, Base64.DEFAULT);
            IvParameterSpec ivspec = new IvParameterSpec(ivBytes);
            SecretKeySpec newkey = new SecretKeySpec(key.getBytes(tools.charset), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, newkey, ivspec);
            result = new String(cipher.doFinal(bytes), tools.charset);
        } catch (Exception ex) {
            result = null;
        }

        return result;
    }

    /**
     * Returns null for null or empty text. Otherwise it encrypts with the key in
     * globals.rsaPublicKey, and any key or cipher error is thrown to the caller instead of
     * becoming null.
     */
    public static byte[] encryptRsa(String text) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (text != null && text.length() > 0) {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            byte[] bytes = Base64.decode(globals.rsaPublicKey, Base64.DEFAULT);
            PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(bytes));
            Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            int blockSize = cipher.getBlockSize();
            // Text longer than the cipher's block size is cut to that many characters before being
            // converted to UTF-8.
            if (text.length() > blockSize)
                text = text.substring(0, blockSize);

            return cipher.doFinal(text.getBytes("utf-8"));
        }
        return null;
    }

    // 기기 ID 를 RSA 로 암호화한 뒤 정해진 위치마다 키 문자를 한 글자씩 끼워 넣는다
    public static synchronized String getEncryptedDeviceId(Context context) {
        byte[] encrypted;
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without READ_PHONE_STATE, with an empty device ID, or on any exception, the method
            // returns null.
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                String deviceId = telephony.getDeviceId();
                if (deviceId != null && deviceId.length() > 0) {
                    KeyFactory factory = KeyFactory.getInstance("RSA");
                    byte[] bytes = Base64.decode(globals.devicePublicKey, Base64.DEFAULT);
                    PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(bytes));
                    Cipher cipher = Cipher.getInstance("RSA/None/NoPadding");
                    cipher.init(Cipher.ENCRYPT_MODE, publicKey);

                    // 256 글자가 될 때까지 기기 ID 를 반복한다
                    String s = deviceId;
                    // For example, a 15-character ID reaches 270 characters after 18 copies and is
                    // then cut back to 256.
                    while (s.length() < 256)
                        s = s + deviceId;
                    if (s.length() > 256)
                        s = s.substring(0, 256);

                    encrypted = cipher.doFinal(s.getBytes("utf-8"));
                } else {
                    encrypted = null;
                }
            } else {
                encrypted = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            encrypted = null;
        }

        if (encrypted == null) {
            return null;
        }

        // A key character goes in after each of these offsets in the Base64 text, and the offsets
        // include the line breaks Base64.DEFAULT adds. The encoded text must be longer than 187
        // characters and FC(0) at least 7 characters long, or substring throws here outside the
        // try block. The result is 7 characters longer than code.
        int[] positions = {12, 19, 48, 81, 99, 123, 187};
        String code = Base64.encodeToString(encrypted, Base64.DEFAULT);
        String key = FC(0);
        return code.substring(0, positions[0]) + key.substring(0, 1) + code.substring(positions[0], positions[1]) + key.substring(1, 2)
                + code.substring(positions[1], positions[2]) + key.substring(2, 3) + code.substring(positions[2], positions[3]) + key.substring(3, 4)
                + code.substring(positions[3], positions[4]) + key.substring(4, 5) + code.substring(positions[4], positions[5]) + key.substring(5, 6)
                + code.substring(positions[5], positions[6]) + key.substring(6, 7) + code.substring(positions[6], code.length());
    }

    /**
     * gender_name_s needs three entries: 0 gives entry 0, 1 gives entry 1, and any other value
     * gives entry 2.
     */
    private static synchronized String getGenderName(Context context, int gender) {
        String[] strings = context.getResources().getStringArray(R.array.gender_name_s);

        if (gender == 0)
            return strings[0];
        else if (gender == 1)
            return strings[1];
        else
            return strings[2];
    }

    // 파일 크기를 형식화
    public static String formatFileSize(int n) {
        StringBuilder sb;
        String unit;
        if (n >= 1073741824) {
        	sb = new StringBuilder();
			sb.append(decimalFormat.format(n / 1073741824.0f));
			unit = " G";
        } else if (n >= 1048576) {
        	sb = new StringBuilder();
			sb.append(decimalFormat.format(n / 1048576.0f));
			unit = " M";
        } else if (n >= 1024) {
        	sb = new StringBuilder();
			sb.append(decimalFormat.format(n / 1024.0f));
			unit = " K";
        } else {
        	sb = new StringBuilder();
			sb.append(intFormat.format(n));
			unit = " ";
		}
        sb.append(unit);
        return sb.toString();
    }

    public static String getNewImagePath(Context context) {
        // Every saved picture, saved video and save path lives in this app_name folder on external
        // storage; it is created when missing.
        String basePath = Environment.getExternalStorageDirectory() + "/" + context.getResources().getString(R.string.app_name);
        File dir = new File(basePath);

        if ( !dir.exists())
            dir.mkdirs();

        GregorianCalendar calendar = new GregorianCalendar();
        // Calendar months start at 0, hence the +1. The name changes only with the millisecond, so
        // two calls within one millisecond return the same path.
        String fileName = String.format("%s_%d%02d%02d%02d%02d%02d_%03d.png", globals.filePrefix, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND));
        return basePath + "/" + fileName;
    }
    
    // Where a received video is saved and looked up: the app's folder beside the saved pictures.
    public static String videoCachePath(Context context, String videoName) {
        String basePath = Environment.getExternalStorageDirectory() + "/" + context.getResources().getString(R.string.app_name);
        File dir = new File(basePath);

        if ( !dir.exists())
            dir.mkdirs();

        // videoName is appended unchanged, so the same name always maps to the same file.
        return basePath + "/" + videoName;
    }

    public static boolean isExternalStorageMounted() {
        boolean check = false;
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            check = true;
        }
        return check;
    }

    public static synchronized void showLoading(Context context) {
        String loadingMseeage = context.getResources().getString(R.string.wait_loading);
        // Goes through showProgress, so any spinner already open is closed first.
        showProgress(context, loadingMseeage);
    }

    // 진행화면 중지
    private static ProgressDialog progressDialog = null;

    public static synchronized void dismissProgress() {
        // The field is cleared only when the dialog is showing; a dialog that is no longer showing
        // keeps its reference until the next showProgress replaces it.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                // Errors from dismiss are ignored so that the field is still cleared afterwards.
                progressDialog.dismiss();
            } catch (Exception e) {
            }

            progressDialog = null;
        }
    }

    // 진행화면 보이기
    public static synchronized void showProgress(Context context, String message) {
        dismissProgress();
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public static synchronized void showMessageDialog(Context c, String entity, String msg) {
        // The previous dialog is closed even when null input makes this call return without
        // showing a new one.
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }

        if (c == null || msg == null)
            return;

        // The title defaults to the app name when entity is null. The empty cancel text and null
        // listener leave the dialog with only its OK action.
        String title = c.getResources().getString(R.string.app_name);
        if (entity != null)
            title = entity;

        messageDialog = new OkCancelDialog(c);
        messageDialog.setTitle(title);
        messageDialog.setMessage(msg);
        messageDialog.setCancelText("");
        messageDialog.setOnButtonListener(null);
        messageDialog.show();
    }

    /**
     * All string arguments must be non-null, which handleDialogEvent ensures by defaulting them to
     * "".
     */
    private static synchronized void showNoticeDialog(Context c, String title, String height, String url, String content) {
        dismissProgress();
        NoticeDialog dialog = new NoticeDialog(c);

        if (!title.isEmpty()) {
            TextView titleView = (TextView) dialog.findViewById(R.id.tv_dialog_notice_title);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }

        if (!height.isEmpty()) {
            float density = dialog.context.getResources().getDisplayMetrics().density;
            // height is a count of density-independent units: "300" on a density-2.0 screen gives
            // 600 pixels. A value that is not a number throws NumberFormatException.
            dialog.webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (Integer.valueOf(height) * density)));
        }

        // Sends the user index and user key stored in globals, under the lookupKey212 and
        // lookupKey213 names.
        String postData = indexs_list.lookupKey212 + "=" + globals.myUserIndex + "&" + indexs_list.lookupKey213 + "=" + globals.myUserKey;
        dialog.url = url;
        dialog.content = content;

        // content takes priority over url; when both are empty the dialog opens without loading a
        // page.
        if (!dialog.content.isEmpty()) {
            // content 주소로 파라미터를 POST 한다
            dialog.webView.postUrl(dialog.content, postData.getBytes());
        } else if (!dialog.url.isEmpty()) {
            // url 주소 뒤에 파라미터를 붙여서 연다
            String getUrl = dialog.url + "?" + indexs_list.lookupKey212 + "=" + globals.myUserIndex + "&" + indexs_list.lookupKey213 + "=" + globals.myUserKey;
            dialog.webView.loadUrl(getUrl);
        }

        dialog.show();
    }

    // 두번 눌러야 종료되도록 한다
    public static synchronized boolean checkDoubleBack(Context c) {
        // For example, a first press at t shows the toast and returns false. A press at t+1500
        // returns true, and pressTime is left unchanged. A press at t+2500 shows the toast again
        // and restarts the window.
        long time = System.currentTimeMillis();
        long pastTime = time - pressTime;

        if (pressTime >= 0 && pastTime <= 2000) {
            return true;
        } else {
            Toast.makeText(c, c.getResources().getString(R.string.toast_back), Toast.LENGTH_SHORT).show();
        }

        pressTime = time;
        return false;
    }

    // 공지 팝업 요청을 처리한다
    public static boolean handleDialogEvent(Context context, String action, Bundle extras) {
        synchronized (tools.class) {
            if (action.equals(indexs_list.actionNotice)) {
                // 팝업 창 띄우기
                String title = "";

                if (extras.getString(indexs_list.lookupKey406) != null) {
                    title = extras.getString(indexs_list.lookupKey406);
                }

                String height = "";
                if (extras.getString(indexs_list.keyHeight) != null) {
                    height = extras.getString(indexs_list.keyHeight);
                }

                String content = "";
                if (extras.getString(indexs_list.keyContent) != null) {
                    content = extras.getString(indexs_list.keyContent);
                }

                String url = "";
                if (extras.getString(indexs_list.lookupKey421) != null) {
                    url = extras.getString(indexs_list.lookupKey421);
                }

                showNoticeDialog(context, title, height, url, content);
                return true;
            }

            return false;
        }
    }

    // 서버로 받은 메시지를 처리한다
    public static synchronized boolean handleServerEvent(Context context, String action, Bundle extras, String title) {
        if (action.equals(indexs_list.actionToast)) {
            String message = extras.getString(indexs_list.keyMessage);
            if (message == null)
                return true;
            if (context == null)
                return true;

            // This one message value is replaced by the localized not-logged-in text; any other
            // message is shown as received.
            if (message.equals(indexs_list.lookupKey288)) {
                message = context.getResources().getString(R.string.toast_not_login);
            }

            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            return true;
        }
        else if (action.equals(indexs_list.actionMessageDialog)) {
            String message = extras.getString(indexs_list.keyMessage);
            if (message == null)
                return true;
            if (context == null)
                return true;
            showMessageDialog(context, title, message);

            return false;
        }

        else if (action.equals(indexs_list.actionTitledMessage)) {
            String message = extras.getString(indexs_list.keyMessage);
            // Messages shorter than 4 characters are dropped without showing anything.
            if (message == null || message.length() < 4)
                return true;
            if (context == null)
                return true;

            // "제목@@내용" 형식이면 제목과 내용을 나눈다
            String dialogTitle = title;
            int index = message.indexOf("@@");
            // "Hi@@Body" gives the title "Hi" and the body "Body". A message that starts with "@@"
            // has the separator at index 0, so it keeps the whole text and the title that was
            // passed in.
            if (index > 0) {
                dialogTitle = message.substring(0, index);
                message = message.substring(index + 2);
            }

            showMessageDialog(context, dialogTitle, message);
            return false;
        } else if (action.equals(indexs_list.actionSelectedCount)) {
            String value = extras.getString(indexs_list.keyMessage);
            if (value != null)
                globals.selectedCount = Integer.parseInt(value);
            return false;
        } else if (action.equals(indexs_list.actionNetworkType)) {
            // A missing message sets networkType to null.
            globals.networkType =  extras.getString(indexs_list.keyMessage);
            return false;
        }

        return false;
    }

    /**
     * Set by getCameraImageUri before a capture and read by decodeScaledBitmap to find the EXIF
     * data.
     */
    public static File cameraImageFile = null; // 카메라로 찍을 사진 파일

    public static synchronized Uri getCameraImageUri(Context context) {
         File imgf = null;
         // Cleared first, so that if no file is made, decodeScaledBitmap falls back to the media
         // store path.
         cameraImageFile = null;

        imgf = createImageFile();

        Uri photoURI = null;

        if (imgf == null) {
            return photoURI;
        }

        cameraImageFile = imgf;

        // The authority is the package name plus ".FileProvider", so the app's FileProvider must
        // be registered under that name.
        photoURI = FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", imgf);

        return photoURI;
    }

    private static synchronized File createImageFile() {
        // The name changes only once per second, so two captures within the same second get the
        // same file.
        String imageFileName = "img_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        File storageDir = new File(Environment.getExternalStorageDirectory() + "/Pictures");

        if(!storageDir.exists()) {
            storageDir.mkdirs();
        }

        return new File(storageDir, imageFileName);
    }

    // 클립보드로 복사하기 위한 함수
    @SuppressLint("NewApi")
    public static boolean copyToClipboard(Context context, String text) {
        try {
            int sdk = Build.VERSION.SDK_INT;
            // Below Honeycomb the older text clipboard is used. Any exception returns false
            // instead of being thrown.
            if (sdk < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData
                        .newPlainText("Text", text);
                clipboard.setPrimaryClip(clip);
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    // 저장할 파일 경로를 리턴한다
    // 기기 내 저장소/app name 에 저장한다
    public static String getSavePath(Context context, String from) {
        String basePath = Environment.getExternalStorageDirectory() + "/" + context.getResources().getString(R.string.app_name);
        final File rootPath = new File(basePath);
        if (!rootPath.exists()) {
            rootPath.mkdirs(); //경로가 존재하지 않을시에 폴더를 생성해 줍니다
        }

        String fileName = from;

        // For example, "dir/123_photo.jpg" first loses "dir/", then "123_", and becomes filePrefix
        // + "_photo.jpg".
        if (fileName.lastIndexOf("/") != -1) {
            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        }

        // 첫 "_" 까지의 앞부분을 떼어낸다
        if (fileName.indexOf("_") != -1) {
            fileName = fileName.substring(fileName.indexOf("_") + 1);
        }

        String customName = globals.filePrefix + "_" + fileName;
        return basePath + "/" + customName;
    }

    public static String toPngName(String imgName) {
        String photo = imgName;

        // Only the last extension is replaced: "a.b.jpg" becomes "a.b.png". A name without a dot
        // comes back unchanged.
        if (photo.lastIndexOf(".") != -1) {
            String baseName = "";
            String extension = "";
            baseName = photo.substring(0, photo.lastIndexOf("."));
            extension = photo.substring(photo.lastIndexOf(".") + 1);
            photo = baseName + ".png";
        }

        return photo;
    }

}
