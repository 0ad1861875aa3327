/*
 * Turns command messages from a web page into app actions and reports some results back to that
 * page. isAppCommand checks a message for the "app_cmd>" prefix and splits its query-style text
 * into mParams. doAlert then reads the "action" entry and launches apps, opens store or browser
 * URLs, shows toasts, copies to the clipboard, saves values in SharedPreferences, or calls page
 * JavaScript through javascript: URLs. The context and WebView are static, so every instance uses
 * those from the last constructor call until destroy clears them. Static helpers convert dp to
 * pixels and read a network MAC address as a device id.
 */
package com.brabelor.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.widget.Toast;

import com.brabelor.http.api.BaseResult;

import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class Utils {

    /**
     * Messages not starting with this prefix are rejected by isAppCommand; the text after it is
     * parsed as key=value pairs joined by '&'.
     */
    public static final String CMD_PREFIX = "app_cmd>";
    private static Context context;
    private PackageManager pm;
    /**
     * Entries are only added or overwritten, never removed here, so keys from earlier messages
     * stay visible to doAlert until a later message replaces them.
     */
    public Hashtable<String, String> mParams = new Hashtable<String, String>();

    private static String advertising_id;
    private static AdvertisingIdClient.AdInfo adInfo;
    private String mAdNo;
    private static WebView mWebView;

    /**
     * Assigning the static context and webView here replaces them for all existing instances, not
     * just this one.
     */
    public Utils(Context context, PackageManager packageManager, WebView webView) {
        this.context = context;
        this.pm = packageManager;
        this.mWebView = webView;
    }

    /**
     * Scales by the system display density over the 160 dpi baseline and rounds, e.g. 10 dp at 480
     * dpi gives 10 * 3 = 30 px.
     */
    public static int dpToPx(float dp) {

        Resources r = Resources.getSystem();
        float px = Math.round(dp * (r.getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
        return (int) px;
    }

    /**
     * Below API 23 the MAC comes from the Wi-Fi connection info; on newer releases it is read from
     * the wlan0 interface, falling back to eth0 when that yields an empty string.
     */
    public static String getDeviceId(Context context) {
		String macAddress = "";

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			macAddress = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
		} else {
			macAddress = Utils.getMACAddress("wlan0");
			if(macAddress.isEmpty()) {
				macAddress = Utils.getMACAddress("eth0");
			}
		}

		return macAddress;
	}

	/* 지정한 인터페이스의 MAC 주소 (없으면 빈 문자열) */
	public static String getMACAddress(String interfaceName) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (interfaceName != null) {
					if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
				}
				byte[] mac = intf.getHardwareAddress();
				if (mac==null) return "";
				StringBuilder buf = new StringBuilder();
				for (int idx=0; idx<mac.length; idx++)
					buf.append(String.format("%02X:", mac[idx]));
				if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
				return buf.toString();
			}
		} catch (Exception ex) { } // ignore exceptions
		return "";
	}

    /**
     * 마켓으로 가기 실행
     *
     * @param targetPackage
     *            마켓 가서 설치할 패키지.
     */
    private void goMarket(String targetPackage) {
        String marketUrl = "market://details?id=" + targetPackage;
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
        context.startActivity(i);
    }

    private boolean isPackageInstalled(String targetPackage) {
        PackageManager pm = context.getPackageManager();
        try {
            // Presence is inferred from whether the lookup throws NameNotFoundException; this uses
            // the context's package manager rather than the pm field.
            pm.getPackageInfo(targetPackage, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    private boolean isInInstalledPackages(String packageName) {
        LogUtil.d("isInInstalledPackages");
        // Scans the whole installed list linearly through the pm field from the constructor.
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES); // 설치된 앱의 전체 리스트 가져옴
        LogUtil.i("packages: " + packages);
        boolean found = false;
        for (int i = 0; i < packages.size(); i++) {
            if (packages.get(i).packageName.equals(packageName)) {
                found = true;
                break;
            }
        }
        return found;
    }

    public static void showErrorToast(Context context, BaseResult result) {
        // Shows nothing outside debug mode; the server message is used only when getResultOpen()
        // is positive, otherwise a fixed contact text replaces it.
        if (LogUtil.isDebug())
            Toast.makeText(
                    context,
                    "["
                            + result.getResultCode()
                            + "] "
                            + (result.getResultOpen() > 0 ? result.getResultMesg()
                            : "궁금한 사항이 있으면 dev@support.example로 문의바랍니다."),
                    Toast.LENGTH_SHORT).show();
    }

    public void InstalledAppCheck(String packageName) {
        boolean installed = isInInstalledPackages(packageName);
        LogUtil.d("javascript:confirm_coupon(" + installed + ");");
        // Reports the result to the page by calling its confirm_coupon function with true or
        // false.
        mWebView.loadUrl("javascript:confirm_coupon(" + installed + ");");

    }

    public String base64toString(String key) {
        if (key != null && key.length() > 0) {
            // Decodes with Base64.DEFAULT and the platform default charset; a null or empty key
            // yields "", which the URL branches of doAlert then treat as matching no scheme.
            return new String(android.util.Base64.decode(key.getBytes(), android.util.Base64.DEFAULT));
        }
        return "";
    }


    /**
     * After this call every method that uses context or mWebView would fail for all instances, so
     * it belongs at the end of their use.
     */
    public void destroy() {
        context = null;
        mWebView = null;
    }

    public void doAlert() {
        String command = mParams.get("action");
        LogUtil.e("action=[" + command + "]");
        if (command == null)
            return;
        if (command.equals("close")) {
            ((Activity) context).finish();
        } else if (command.equals("intent")) {
            String pkg = mParams.get("package_name");
            // An installed package is launched through its launch intent; if it has none nothing
            // happens, and if it is absent the store page opens instead.
            if (isPackageInstalled(pkg)) {
                PackageManager pm = context.getPackageManager();
                Intent intent = pm.getLaunchIntentForPackage(pkg);
                if (intent != null)
                    context.startActivity(intent);
            } else
                goMarket(pkg);
        } else if (command.equals("market")) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            String url = base64toString(mParams.get("url"));
            LogUtil.d("WebCommand "+String.format("market=> %s", url));
            if (url.startsWith("market://")) {
                intent.setData(Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
                context.startActivity(intent);
            }

        } else if (command.equals("onestore")) {
            String url = base64toString(mParams.get("url"));
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            // The intent is started only for this scheme prefix; if no app handles it, a
            // non-cancelable dialog appears whose OK button opens the store's website.
            if (url.startsWith("onestore://")) {
                intent.setData(Uri.parse(url));
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            context);
                    builder.setTitle("알림")
                            .setMessage(
                                    "ONE 스토어 앱이 설치되어 있지 않습니다.\nONE 스토어 설치 후 다시 시도해 주세요.")
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            final Intent intent = new Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse("http://m.onestore.co.kr"));
                                            context.startActivity(intent);
                                        }
                                    }).setCancelable(false);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } else
                return;
        } else if (command.equals("browse")) {
            // Any decoded URL is opened; a failed start shows a dialog only when the URL has the
            // tstore: prefix, otherwise the error is dropped.
            String url = base64toString(mParams.get("url"));

            Uri uri = Uri.parse(url);
            Intent browseIntent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                context.startActivity(browseIntent);
            } catch (Exception e) {
                if (url.startsWith("tstore:")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            context);
                    builder.setTitle("알림")
                            .setMessage(
                                    "티스토어가 설치되어 있지 않습니다.\n티스토어 설치 후 다시 하십시오")
                            .setPositiveButton(android.R.string.ok, null)
                            .setCancelable(false);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        } else if (command.equals("installed")) {
            InstalledAppCheck(mParams.get("package_name"));
        } else if (command.equals("toast")) {
            try {
                // The text is URL-decoded first, so the page can send spaces and non-ASCII
                // characters through the command string.
                String msg = URLDecoder.decode(mParams.get("text"), "utf8");
                showToast(msg);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (command.equals("clipboard")) {
            // The clipboard branch is skipped entirely below API 11.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                try {
                    String msg = URLDecoder.decode(mParams.get("text"), "utf8");
                    ClipboardManager manager = (ClipboardManager) context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("text", msg);
                    manager.setPrimaryClip(clipData);
                    showToast("클립보드에 복사되었습니다.");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else if (command.equals("set_ad")) {
            mAdNo = mParams.get("ad_no");
        } else if (command.equals("advertising_id")) {

            // The id is read from default preferences stored elsewhere; the page is called only
            // when a non-empty value exists.
            String adid = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("pref_key_adver_id","");

            LogUtil.d("case adid = " + adid);
            if (adid.length() > 0) {
                mWebView.loadUrl("javascript:setAdvertisingID('" + adid  + "');");
            }

        } else if (command.equals("device_id")) {
            String deviceid =  getDeviceId(context.getApplicationContext());
            LogUtil.d("device_id: "+String.format("origin => %s", deviceid));
            try {
                // The id is passed through AES_Util.encrypt and then URL-encoded so the result can
                // sit inside the single-quoted JavaScript argument.
                deviceid = AES_Util.encrypt(deviceid);
                deviceid = URLEncoder.encode(deviceid, "UTF-8");

                LogUtil.e("device_id=[" + deviceid + "]");

                mWebView.loadUrl("javascript:setDeviceID('" + deviceid + "');");

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (command.equals("packadd")) {
            // The list is stored as a count under PL_size plus entries PN_0 to PN_(n-1). E.g.
            // PL_size 2 reads PN_0 and PN_1, appends the new name, and rewrites PL_size 3 with
            // PN_0..PN_2; duplicates are not checked.
            String pkg = mParams.get("package_name");
            SharedPreferences packageList = context.getSharedPreferences("PackageList", Context.MODE_PRIVATE);
            ArrayList<String> list = new ArrayList<String>();
            int packageCount = packageList.getInt("PL_size", 0);
            for (int i = 0; i < packageCount; i++) {
                list.add(packageList.getString("PN_" + i, null));
            }
            LogUtil.d("doAlert>> PackageList: "+list.toString());
            list.add(pkg);
            LogUtil.d("doAlert>> PackageList + package_name: "+list.toString());
            SharedPreferences.Editor editor = packageList.edit();
            // Clearing first wipes every key in the file, so only the rewritten count and entries
            // survive.
            editor.clear();
            editor.putInt("PL_size", list.size());
            for (int i = 0; i < list.size(); i++) {
                editor.remove("PN_" + i);
                editor.putString("PN_" + i, list.get(i));
            }
            editor.commit();

        } else if (command.equals("popopen")) {
            String pno = mParams.get("pno");
            LogUtil.d("doAlert>> popopen."+String.format("pno: %s", pno));
            SharedPreferences popupData = context.getSharedPreferences("PopupData", Context.MODE_PRIVATE);
            LogUtil.d("doAlert>> PopupData."+String.format("PopupNo: %s", popupData.getString("PopupNo", null)));
            SharedPreferences.Editor editor = popupData.edit();
            // The file is cleared so PopupNo is the only value it holds afterwards.
            editor.clear();
            editor.remove("PopupNo");
            editor.putString("PopupNo", pno);
            editor.commit();
        }
    }

    public String getAdNo() {
        return mAdNo;
    }

    public Hashtable<String, String> getParam() {
        return mParams;
    }

    public boolean isAppCommand(String message) {
        // Returns true for any prefixed message, even one with no usable pairs.
        if (!message.startsWith(CMD_PREFIX))
            return false;
        String cmd = message.substring(CMD_PREFIX.length());
        String[] params = cmd.split("\\&");
        for (int i = 0; i < params.length; i++) {
            // Pieces with no '=' are skipped, and only the text between the first and second '='
            // is kept, e.g. "a=b=c" stores a mapped to b.
            String[] keyValue = params[i].split("\\=");
            if (keyValue.length >= 2)
                mParams.put(keyValue[0], keyValue[1]);
        }
        return true;
    }

    public void setAdNo(String mAdNo) {
        this.mAdNo = mAdNo;
    }

    public void showToast(final String msg) {
        // Uses the application context, so the toast does not depend on an Activity.
        Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

}
