/*
 * Shows a list of NASWall offerwall campaigns and lets the user join one. onCreate sets up the
 * titled window and initialises the library. Each onResume, guarded by the loading flag, builds a
 * user token from the current time and globals.myUserIndex, fetches the ad list and installs it in
 * a NASWallAdAdapter. A row tap passes the matching ad to NASWall.joinAd, and a URI returned on
 * success is launched only when opensOutsideApp accepts it. Row icons are cached per URL in a
 * static map on NASWallAdListItem.
 */
package kr.co.cyvaria.chat;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nextapps.naswall.NASWall;
import com.nextapps.naswall.NASWallAdInfo;

import java.util.ArrayList;

public class NASWallActivity extends ListActivity {
    /**
     * Null until the first successful fetch; onListItemClick indexes into it by row position, so
     * it must be the same list the adapter shows.
     */
    private ArrayList<NASWallAdInfo> ads = null;
    private NASWallAdAdapter adapter;

    /**
     * Set while a list request is in flight so onResume, which runs on every return to this
     * screen, does not start a second one; the token failure path and both callbacks clear it.
     */
    private boolean loading = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, and setFeatureInt after it, for the
        // custom title layout holding tv_title to take effect.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        this.setContentView(R.layout.activity_naswall);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.new_title);

        ((TextView) this.findViewById(R.id.tv_title)).setText("무료 포인트 충전");

        // Runs in onCreate so the library is initialised before onResume, which follows it, calls
        // getAdList.
        NASWall.init(this, false);

        // FLAG_SECURE keeps the window's contents out of screenshots and non-secure displays while
        // the global setting is on.
        if (globals.secureScreens)
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onListItemClick(ListView lv, View v, int position, long id) {
        // The row position maps straight into ads because the adapter was built from that same
        // list; the listener receives either an error code or a URI string.
        NASWall.joinAd(
            this,
            ads.get(position),
            new NASWall.OnJoinAdListener() {
                @Override
                public void OnError(NASWallAdInfo ad_info, int ret_code) {
                    // The message starts with the bracketed code. For example, -20001 gives
                    // "[-20001] " followed by its own text, and any code other than -10001 and
                    // -20001 gets the generic text.
                    String msg = "[" + ret_code + "] ";
                    switch (ret_code) {
                        case -10001:
                            msg += "종료된 캠페인입니다.";
                            break;

                        case -20001:
                            msg += "이미 참여한 캠페인입니다.";
                            break;

                        default:
                            msg += "캠페인에 참여할 수 없습니다.";
                    }
                    Toast.makeText(NASWallActivity.this, msg, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void OnSuccess(NASWallAdInfo ad_info, String pkgName) {
                    try {
                        // The success value is parsed as an intent URI. A parse error or a failed
                        // launch falls into the empty catch, and nothing is shown.
                        Intent intent = Intent.parseUri(pkgName, 0);
                        if (intent != null && opensOutsideApp(intent))
                            startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            }
        );
        super.onListItemClick(lv, v, position, id);
    }


    /**
     * Clears the selector and removes the read, write, persistable and prefix URI-grant flags,
     * changing the intent that startActivity then receives. Returns false when the explicit
     * package, the explicit component's package or the resolved activity's package equals this
     * app's package. Otherwise it returns true, including when nothing resolves. Example: an
     * intent whose package is this app stops at the first check.
     */
    private boolean opensOutsideApp(Intent intent) {
        intent.setSelector(null);
        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        String ownPackage = getPackageName();
        if (ownPackage.equals(intent.getPackage()))
            return false;
        ComponentName component = intent.getComponent();
        if (component != null && ownPackage.equals(component.getPackageName()))
            return false;
        ComponentName target = intent.resolveActivity(getPackageManager());
        return target == null || !ownPackage.equals(target.getPackageName());
    }


    @Override
    protected void onResume() {
        super.onResume();

        // An empty globals.myUserIndex ends the screen with the re-login toast before any request
        // is built.
        if (globals.myUserIndex.length() <= 0) {
            Toast.makeText(this, getResources().getString(R.string.toast_re_login), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (!loading) {
            loading = true;

            // The dialog is dismissed on every exit below: on the token failure and in both list
            // callbacks.
            final ProgressDialog dialog = ProgressDialog.show(this, null, "Loading...");

            String user = null;
            // The token takes two digests. First p1 = digest(current millis) and data = p1 +
            // myUserIndex; then user = data + digest(data). If either digest returns null, user
            // stays null and the request is skipped.
            String password = tools.digest(String.valueOf(System.currentTimeMillis()));
            if (password != null) {
                String data = password + globals.myUserIndex;
                password = tools.digest(data);
                if (password != null)
                    user = data + password;
            }

            if (user == null) {
                Toast.makeText(this, getResources().getString(R.string.pay_err_user_data), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                loading = false;
                return;
            }

            // Both callbacks dismiss the dialog and clear loading, so a later onResume can fetch
            // again.
            NASWall.getAdList(
                this,
                user,
                new NASWall.OnAdListListener() {
                    @Override
                    public void OnError(int ret_code) {
                        Toast.makeText(NASWallActivity.this, "[" + ret_code + "] 오류가 발생했습니다.", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        loading = false;
                    }

                    @Override
                    public void OnSuccess(ArrayList<NASWallAdInfo> list) {
                        // Every successful fetch replaces the list and builds a fresh adapter, so
                        // positions used in onListItemClick match the newest list.
                        ads = list;
                        adapter = new NASWallAdAdapter(NASWallActivity.this, ads);
                        setListAdapter(adapter);
                        dialog.dismiss();
                        loading = false;
                    }
                }
            );
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Paired with releaseTimers in onStop; the two calls must stay balanced across each
        // start/stop cycle.
        MainPage.acquireTimers();
    }


    @Override
    protected void onStop() {
        super.onStop();
        MainPage.releaseTimers();
    }


    /**
     * A non-static inner class, so getView can use the activity for its layout inflater. It keeps
     * its own reference to the list it was given.
     */
    final class NASWallAdAdapter extends ArrayAdapter<NASWallAdInfo> {
        private ArrayList<NASWallAdInfo> ads;


        public NASWallAdAdapter(Context context, ArrayList<NASWallAdInfo> objects) {
            super(context, R.layout.list_ad_naswall, objects);
            ads = objects;
        }


        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows arrive as convertView, and the cast requires the root of
            // list_ad_naswall to be a NASWallAdListItem.
            NASWallAdListItem view = (NASWallAdListItem) convertView;

            if (view == null) {
                LayoutInflater layoutInflater = (LayoutInflater) NASWallActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = (NASWallAdListItem) layoutInflater.inflate(R.layout.list_ad_naswall, null);
            }

            NASWallAdInfo ad_info = ads.get(position);

            final ImageView ivIcon = (ImageView) view.findViewById(R.id.iv_ad_icon);
            TextView tvTitle = (TextView) view.findViewById(R.id.tv_ad_title);
            TextView tvMission = (TextView) view.findViewById(R.id.tv_ad_mission);
            TextView tvReward = (TextView) view.findViewById(R.id.tv_ad_reward);

            tvTitle.setText(ad_info.getTitle());
            // The mission line shows the bracketed ad price and then the mission text, for example
            // "[100] " plus the text. The reward shows the amount and unit on two lines.
            tvMission.setText("[" + ad_info.getAdPrice() + "] " + ad_info.getMissionText());
            tvReward.setText(ad_info.getRewardPrice() + "\n" + ad_info.getRewardUnit());

            // The cache is static and keyed by icon URL, so a decoded bitmap is reused by every
            // row and every adapter instance.
            Bitmap bitmap = NASWallAdListItem.iconCache.get(ad_info.getIconUrl());
            if (bitmap != null)
                ivIcon.setImageBitmap(bitmap);
            else {
                // Blanks the recycled row's icon so it does not show another ad's image while the
                // new one loads.
                ivIcon.setImageBitmap(null);
                final NASWallAdListItem holder = view;

                // Storing the task on the row marks it as that row's current load. An older task
                // for the same recycled row then no longer equals holder.loader, so its bitmap is
                // cached but not displayed.
                view.loader = new ImageTask();
                ImageTask loader = view.loader;
                loader.listener = new ImageTask.Listener() {
                    @Override
                    public void onLoaded(ImageTask imageTask) {
                        byte[] image_buffer = imageTask.result.buffer();
                        Bitmap bitmap = BitmapFactory.decodeByteArray(image_buffer, 0, image_buffer.length);
                        if (bitmap != null) {
                            NASWallAdListItem.iconCache.put(ad_info.getIconUrl(), bitmap);
                            // only show it if the row has not started another load meanwhile
                            if (imageTask == holder.loader)
                                ivIcon.setImageBitmap(bitmap);
                        }
                    }
                };
                // Asks for raw bytes, which onLoaded decodes; bytes that do not decode give a null
                // bitmap, which is neither cached nor shown.
                loader.mode = ImageTask.Mode.BINARY;
                loader.result = null;
                loader.new DownloadTask((byte) 0).execute(ad_info.getIconUrl());
            }

            return view;
        }
    }
}
