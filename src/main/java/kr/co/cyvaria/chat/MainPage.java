/*
 * Runs the main tabbed screen and its startup sequence. onCreate clears the login state, picks a
 * starting location, loads stored settings and sends a config request. MessageHandler takes the
 * config reply, builds the ad managers, and then either opens ProfilePage or sends a login
 * request. The login reply fills the user identity and selects a tab. Static timers, started in
 * onStart and stopped in onStop, post poll messages that refresh GPS and network locations, and
 * updateLocation sends each changed position to the server. Receivers and handler actions share
 * state through static fields and the globals class.
 */
package kr.co.cyvaria.chat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.nextapps.naswall.NASWall;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainPage extends android.support.v4.app.FragmentActivity
{
    /**
     * Static handler that the timer tasks and request threads post to. It stays null until
     * onCreate reaches its creation, so every posting site checks it for null first.
     */
    public static MessageHandler messageHandler;
    /**
     * Startup progress: 1 after the config request is sent, 2 after the config reply is handled, 3
     * after the profile page returns OK, and 4 once logged in. Only the lookupKey288 branch reads
     * it, to decide whether a connection failure is fatal.
     */
    private static int startupStage;
    /**
     * selectTab shows these title-bar controls only on tabs 1 and 2. Because they are public
     * static, they refer to the views of whichever MainPage ran onCreate most recently.
     */
    public static ImageView listViewButton;
    public static ImageView gridViewButton;
    public static ImageView titleIcon;
    public static LinearLayout reportSwitchLayout;
    public static Switch reportSwitch;
    TextView titleText;
    Button talkTab;
    Button nearTab;
    Button messageTab;
    Button moreTab;
    TextView unreadBadge;
    /**
     * Last value passed to selectTab. The tab click listener compares against it so that clicking
     * the tab already shown does not schedule a tab ad.
     */
    private int currentTab = 0;
    OkCancelDialog messageDialog;
    /**
     * Receives the keyCode4 action. It stays null when onCreate returns early, which is why
     * onDestroy checks it before unregistering.
     */
    private BroadcastReceiver pushReceiver = null;
    private NotificationReceiver notificationReceiver = null;
    /**
     * Shared by all instances. acquireTimers creates only gpsTimer and networkTimer. releaseTimers
     * cancels all four and sets each one to null.
     */
    static Timer sessionTimer;
    static Timer gpsTimer;
    static Timer networkTimer;
    static Timer retryTimer;
    /**
     * Created in onCreate. The poll actions in handleMessage register and remove them, and
     * releaseTimers removes them when the last foreground instance stops.
     */
    static LocationUpdateListener gpsListener;
    static LocationUpdateListener networkListener;
    /**
     * Set in onCreate. releaseTimers uses it to reach LocationManager, and skips the removal while
     * it is still null.
     */
    static Context appContext;
    /**
     * The eventReceiver lookupKey205 action adds one to it, lookupKey283 subtracts one, and
     * lookupKey282 replaces it with the server's count.
     */
    int unreadCount = 0;
    InterstitialAdManager interstitialAdManager;
    /**
     * Set just before showFinishDialog when an update is mandatory. It makes the finish dialog's
     * button open the store link before the activity ends. The button clears it afterwards.
     */
    private boolean updateRequired = false;
    OkCancelDialog updateDialog;
    /**
     * Package name sent by the server, through the config reply or the lookupKey284 action. When
     * it is non-empty, the finish dialog links to it instead of this app's own package.
     */
    private String storePackage;
    AdManager adManager;

    static
    {
        // Loads native-lib when the class is first initialized. If the library cannot be found,
        // class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    /**
     * Decides whether a new location reading should replace the current best one. A reading more
     * than 180000 ms (3 minutes) newer always wins, and one more than 3 minutes older always
     * loses. Otherwise accuracy and provider decide. For example, a reading 60 s newer with
     * accuracy 50 against a best of 30 gives a delta of 20. That is less accurate but not by more
     * than 200, so it wins only if both readings come from the same provider.
     */
    protected static boolean isBetterLocation(Location location, Location currentBestLocation)
    {
        if (currentBestLocation == null)
            return true;
        if (location == null)
            return true;
        // Positive when the candidate is newer. Both times come from getTime, which is in
        // milliseconds.
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 180000L;
        boolean isSignificantlyOlder = timeDelta < -180000L;
        boolean isNewer = timeDelta > 0L;
        if (isSignificantlyNewer)
            return true;
        if (isSignificantlyOlder)
            return false;
        // getAccuracy is a radius in meters, where smaller is better. The float difference is cut
        // to an int, so 30.7 against 30.2 gives 0, and that counts as neither more nor less
        // accurate.
        int accuracyDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameProvider;
        // Compares providers in a null-safe way. Two null providers count as the same provider,
        // and one null provider counts as different.
        if (location.getProvider() == null)
            if (currentBestLocation.getProvider() == null)
                isFromSameProvider = true;
            else
                isFromSameProvider = false;
        else
        {
            isFromSameProvider = location.getProvider().equals(currentBestLocation.getProvider());
        }
        // Within the 3-minute window, any gain in accuracy wins, even from an older reading.
        if (isMoreAccurate)
            return true;
        if ((isNewer) && (!isLessAccurate))
            return true;
        // A newer reading that is less accurate by at most 200 m still wins, but only from the
        // same provider.
        if ((isNewer) && (!isSignificantlyLessAccurate) && (isFromSameProvider))
            return true;
        return false;
    }

    /**
     * Reference-counted start of location polling, synchronized on the class together with
     * releaseTimers. Only the call that finds the count at 0 creates the timers. The GPS timer
     * first fires after 3 s and then every 10 minutes, posting lookupKey280. The network timer
     * first fires after 2 s and then every 2 minutes, posting lookupKey281. handleMessage turns
     * each of these into a provider poll.
     */
    public static synchronized void acquireTimers()
    {
        if (globals.foregroundCount == 0)
        {
            gpsTimer = new Timer();
            gpsTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    if (messageHandler != null)
                    {
                        Message message = messageHandler.obtainMessage();
                        Bundle data = new Bundle();
                        data.putString(indexs_list.lookupKey202, indexs_list.lookupKey280);
                        message.setData(data);
                        messageHandler.sendMessage(message);
                    }
                }
            }, 3000L, 600000L);

            networkTimer = new Timer();
            networkTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    if (messageHandler != null)
                    {
                        Message message = messageHandler.obtainMessage();
                        Bundle data = new Bundle();
                        data.putString(indexs_list.lookupKey202, indexs_list.lookupKey281);
                        message.setData(data);
                        messageHandler.sendMessage(message);
                    }
                }
            }, 2000L, 120000L);
        }
        // The count goes up on every call, including calls that find the timers already running,
        // so each call must be matched by one releaseTimers.
        globals.foregroundCount += 1;
    }

    /**
     * Counterpart of acquireTimers, called from onStop. When the count drops to 0, it cancels
     * every timer and stops both location listeners, so polling stops once no MainPage is in the
     * foreground.
     */
    public static synchronized void releaseTimers()
    {
        globals.foregroundCount -= 1;
        if (globals.foregroundCount == 0)
        {
            if (retryTimer != null)
            {
                retryTimer.cancel();
                retryTimer = null;
            }
            if (sessionTimer != null)
            {
                sessionTimer.cancel();
                sessionTimer = null;
            }
            if (gpsTimer != null)
            {
                gpsTimer.cancel();
                gpsTimer = null;
            }
            if (networkTimer != null)
            {
                networkTimer.cancel();
                networkTimer = null;
            }
            if (appContext != null)
            {
                // Removing the listeners here also ends any 3-second or 10-second listening window
                // that a poll had started.
                LocationManager locationManager = (LocationManager)appContext.getSystemService(LOCATION_SERVICE);
                locationManager.removeUpdates(gpsListener);
                locationManager.removeUpdates(networkListener);
            }
        }
    }

    /**
     * Copies globals.lastLocation into latitude and longitude, or sets 0,0 when there is no
     * location. It then sends the position to the server when logged in and when the position
     * changed. For example, with lastLocation null and a last report of 0,0, both values match and
     * nothing is sent.
     */
    public static void updateLocation()
    {
        if (globals.lastLocation == null)
        {
            globals.latitude = 0D;
            globals.longitude = 0D;
        }

        else
        {
            globals.latitude = globals.lastLocation.getLatitude();
            globals.longitude = globals.lastLocation.getLongitude();
        }

        // isPaused is set when the point lies inside the box given by the four bounds fields, with
        // longitude checked from boundsEast up to boundsWest. Nothing in this method sets it back
        // to false, and neither does the login reply.
        if ((globals.latitude >= globals.boundsSouth) && (globals.latitude <= globals.boundsNorth) && (globals.longitude >= globals.boundsEast) && (globals.longitude <= globals.boundsWest))
        {
            globals.isPaused = true;
        }

        // Report the position only when logged in and it has changed since the last report.
        if ((globals.myUserIndex.length() > 0) && (globals.myUserKey.length() > 0))
        {
            if ((globals.latitude != globals.lastLatitude) || (globals.longitude != globals.lastLongitude))
            {
                // The request path is the serverUrl prefix from the config reply plus
                // keyCode101.
                XmlRequestThread request = new XmlRequestThread(messageHandler, globals.serverUrl + indexs.keyCode101);

                request.addParam(indexs_list.lookupKey212, globals.myUserIndex);
                request.addParam(indexs_list.lookupKey213, globals.myUserKey);
                request.addParam(indexs_list.lookupKey223, String.valueOf(globals.latitude));
                request.addParam(indexs_list.lookupKey224, String.valueOf(globals.longitude));
                request.start();

                // The last-reported values are updated as soon as the request thread starts,
                // whatever its outcome. The same position is therefore never sent twice in a row,
                // even if the request fails.
                globals.lastLatitude = globals.latitude;
                globals.lastLongitude = globals.longitude;
            }
        }
    }

    /**
     * Registered in onCreate for action globals.keyCode3 and dispatched on the extra under
     * lookupKey202. lookupKey203 shows a toast. lookupKey204 carries a push token. lookupKey205
     * adds an unread message. lookupKey206 reloads the tab labels. lookupKey207 ends the activity.
     */
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver()
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras();
            String action = bundle.getString(indexs_list.lookupKey202);
            if (action.equals(indexs_list.lookupKey203))
            {
                Toast.makeText(context, intent.getExtras().getString(indexs_list.lookupKey208), Toast.LENGTH_SHORT).show();
                return;
            }
            if (action.equals(indexs_list.lookupKey204))
            {
                String pushToken = intent.getExtras().getString(indexs_list.lookupKey210);
                // The token is sent to the server only when it differs from the stored one. The
                // server's lookupKey278 reply then stores it, so an unchanged token causes no
                // request.
                if (!globals.pushToken.equals(pushToken))
                {
                    XmlRequestThread request = new XmlRequestThread(messageHandler, globals.serverUrl + indexs.keyCode102);
                    request.addParam(indexs_list.lookupKey212, globals.myUserIndex);
                    request.addParam(indexs_list.lookupKey213, globals.myUserKey);
                    request.addParam(indexs_list.lookupKey204, pushToken);
                    request.start();
                }
            }
            else
            if (action.equals(indexs_list.lookupKey205))
            {
                unreadCount += 1;
                refreshUnreadBadge();
            }
            else
            if (action.equals(indexs_list.lookupKey206))
            {
                talkTab.setText(getResources().getString(R.string.title_main_board));
                nearTab.setText(getResources().getString(R.string.title_main_near));
                messageTab.setText(getResources().getString(R.string.title_main_msg));
                moreTab.setText(getResources().getString(R.string.title_main_etc));
                // The title is set to the label of the more tab, whatever tab is currently shown.
                titleText.setText(getResources().getString(R.string.title_main_etc));
            }
            else
            if (action.equals(indexs_list.lookupKey207))
            {
                finish();
            }
        }
    };

    /**
     * Switches the main area to one of the tabs. It first clears all tab selection, hides the
     * title-bar extras and pops the back stack, and then adds or replaces the fragment in
     * fragment_view. Type 0 only sets the board title and places no fragment; onCreate uses it
     * before login. Types 1 to 4 show Talk, Near, Message and More.
     */
    private void selectTab(int type)
    {
        // Stops fragment work on an activity that is already ending, for example after a finish
        // dialog's button or a finish request.
        if (isFinishing())
            return;

        // Recorded before the commit, so currentTab changes even if the commit below throws.
        currentTab = type;

        talkTab.setSelected(false);
        nearTab.setSelected(false);
        messageTab.setSelected(false);
        moreTab.setSelected(false);
        listViewButton.setVisibility(View.GONE);
        gridViewButton.setVisibility(View.GONE);
        reportSwitchLayout.setVisibility(View.GONE);

        titleIcon.setVisibility(View.VISIBLE);

        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        android.support.v4.app.Fragment currentFragment = fragmentManager.findFragmentById(R.id.fragment_view);

        // The loop calls popBackStack() once for each entry counted by getBackStackEntryCount(), and this happens before the new
        // fragment is placed.
        int entryCount = fragmentManager.getBackStackEntryCount();
        int popCount = 0;
        while (popCount < entryCount)
        {
            fragmentManager.popBackStack();
            popCount += 1;
        }

        // Any type outside 0 to 4 falls to default. It leaves every tab unselected and places no
        // fragment.
        switch (type)
        {
            default:
                break;
            case 0:
                titleText.setText(getResources().getString(R.string.title_main_board));
                break;
            case 4:
                MoreFragment moreFragment = new MoreFragment();

                // add is used when nothing is in fragment_view yet. Otherwise
                // replace is used.
                if (currentFragment == null)
                    transaction.add(R.id.fragment_view, moreFragment);
                else
                    transaction.replace(R.id.fragment_view, moreFragment);

                // If the commit throws IllegalStateException, which happens for example after the
                // activity's state has been saved, the error is only printed. The tab highlight
                // and title then keep their cleared state.
                try
                {
                    transaction.commit();
                    moreTab.setSelected(true);
                    titleText.setText(getResources().getString(R.string.title_main_etc));
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();
                }
                break;
            case 3:
                MessageFragment messageFragment = new MessageFragment();

                if (currentFragment == null)
                    transaction.add(R.id.fragment_view, messageFragment);
                else
                    transaction.replace(R.id.fragment_view, messageFragment);

                try
                {
                    transaction.commit();
                    messageTab.setSelected(true);
                    titleText.setText(getResources().getString(R.string.title_main_msg));
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();
                }
                break;
            case 2:
                NearFragment nearFragment = new NearFragment();

                if (currentFragment == null)
                    transaction.add(R.id.fragment_view, nearFragment);
                else
                    transaction.replace(R.id.fragment_view, nearFragment);

                try
                {
                    transaction.commit();
                    nearTab.setSelected(true);
                    titleText.setText(getResources().getString(R.string.title_main_near));

                    // The list and grid buttons appear only when the config reply granted the
                    // connected flag and isPaused is still false. The report switch always appears
                    // and is reset to unchecked on every visit.
                    if ((globals.isConnected) && (globals.isPaused == false))
                    {
                        listViewButton.setVisibility(View.VISIBLE);
                        gridViewButton.setVisibility(View.VISIBLE);
                    }
                    reportSwitchLayout.setVisibility(View.VISIBLE);
                    titleIcon.setVisibility(View.INVISIBLE);
                    reportSwitch.setChecked(false);
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();
                }
                break;
            case 1:
                TalkFragment talkFragment = new TalkFragment();
                // Tab 1 sets boardType to 1 on a new TalkFragment before it is attached.
                talkFragment.boardType = 1;

                if (currentFragment == null)
                    transaction.add(R.id.fragment_view, talkFragment);
                else
                    transaction.replace(R.id.fragment_view, talkFragment);
                try
                {
                    transaction.commit();
                    talkTab.setSelected(true);
                    titleText.setText(getResources().getString(R.string.title_main_board));

                    if ((globals.isConnected) && (globals.isPaused == false))
                    {
                        listViewButton.setVisibility(View.VISIBLE);
                        gridViewButton.setVisibility(View.VISIBLE);
                    }
                    reportSwitchLayout.setVisibility(View.VISIBLE);
                    titleIcon.setVisibility(View.INVISIBLE);
                    reportSwitch.setChecked(false);
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Handles the four tab buttons. Talk and near may schedule a tab ad first. Message and more
     * switch directly. selectTab runs immediately, and the ad request arrives about one second
     * later through the handler.
     */
    View.OnClickListener tabClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                default:
                    break;
                case R.id.tab_btn_talk:
                    // The ad is skipped when the feature flag from the config reply is off, when
                    // this tab is already shown, or before the config reply has created the
                    // interstitial manager.
                    if ((globals.tabAdEnabled) && (currentTab != 1) && (interstitialAdManager != null))
                    {
                        Timer adTimer = new Timer();
                        // After a one-second delay this posts lookupKey286, which handleMessage
                        // turns into a tab ad attempt. A new one-shot Timer is created per click and
                        // ends its thread once it has run.
                        adTimer.schedule(new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                if (messageHandler != null)
                                {
                                    Message message = messageHandler.obtainMessage();
                                    Bundle data = new Bundle();
                                    data.putString(indexs_list.lookupKey202, indexs_list.lookupKey286);
                                    message.setData(data);
                                    messageHandler.sendMessage(message);
                                }
                                adTimer.cancel();
                            }
                        }, 1000L);
                    }
                    selectTab(1);
                    break;
                case R.id.tab_btn_near:
                    if ((globals.tabAdEnabled) && (currentTab != 2) && (interstitialAdManager != null))
                    {
                        Timer adTimer = new Timer();
                        adTimer.schedule(new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                if (messageHandler != null)
                                {
                                    Message message = messageHandler.obtainMessage();
                                    Bundle data = new Bundle();
                                    data.putString(indexs_list.lookupKey202, indexs_list.lookupKey286);
                                    message.setData(data);
                                    messageHandler.sendMessage(message);
                                }
                                adTimer.cancel();
                            }
                        }, 1000L);
                    }
                    selectTab(2);
                    break;
                case R.id.tab_btn_msg:
                    selectTab(3);
                    break;
                case R.id.tab_btn_more:
                    selectTab(4);
                    break;
            }
        }
    };

    /**
     * Asks Firebase for the instance ID token in the background. On success, it does not contact
     * the server itself: it broadcasts the token as a lookupKey204 event, so eventReceiver decides
     * whether to send it.
     */
    private void refreshPushToken()
    {
        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        instanceId.getInstanceId().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.iid.InstanceIdResult>()
        {
            @Override
            public final void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.iid.InstanceIdResult> task)
            {
                if (!task.isSuccessful())
                    return;
                String token = task.getResult().getToken();
                // Nothing is broadcast when isSuccessful() is false.
                Intent intent = new Intent(globals.keyCode3);
                intent.putExtra(indexs_list.lookupKey202, indexs_list.lookupKey204);
                intent.putExtra(indexs_list.lookupKey210, token);
                sendBroadcast(intent);
            }
        });
    }

    /**
     * Builds the phone description sent with login as the line number followed by the country code
     * and operator name in brackets, such as "N [C:O]". Without the phone permission,
     * SecurityException is caught and the str_null resource is returned instead.
     */
    private String getPhoneInfo()
    {
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            return telephonyManager.getLine1Number() + " [" + telephonyManager.getNetworkCountryIso() + ":" + telephonyManager.getNetworkOperatorName() + "]";
        }
        catch (SecurityException e)
        {
        }
        return getString(R.string.str_null);
    }

    /**
     * Shows the dialog that ends the activity. A progress indicator is dismissed first, even when
     * the activity is already ending and no dialog is shown.
     */
    final void showFinishDialog(String message)
    {
        tools.dismissProgress();
        if (isFinishing())
            return;
        messageDialog = new OkCancelDialog(this);
        messageDialog.setTitle(getResources().getString(R.string.title_main_finish));
        messageDialog.setMessage(message);
        messageDialog.setCancelText("");
        messageDialog.setOnButtonListener(finishDialogListener);
        messageDialog.show();
    }

    /**
     * Any button in the finish dialog ends the activity. When updateRequired is set, it first
     * opens an ACTION_VIEW link built from lookupKey303 and either storePackage or this app's
     * package, then clears the flag.
     */
    private OkCancelDialog.OnButtonClickListener finishDialogListener = new OkCancelDialog.OnButtonClickListener()
    {
        @Override
        public final void onButtonClick(View view)
        {
            messageDialog.dismiss();
            if (updateRequired)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if ((storePackage != null) && (storePackage.length() > 0))
                    intent.setData(Uri.parse(indexs_list.lookupKey303 + storePackage));
                else
                    intent.setData(Uri.parse(indexs_list.lookupKey303 + getPackageName()));
                startActivity(intent);
                updateRequired = false;
            }
            finish();
        }
    };

    public final void showToast(String text)
    {
        if (text != null)
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The badge is hidden for zero and for negative counts. The raw count, even if negative, is
     * still passed to BadgeManager and broadcast.
     */
    public final void refreshUnreadBadge()
    {
        if (unreadCount <= 0)
        {
            unreadBadge.setVisibility(View.GONE);
        }
        else
        {
            unreadBadge.setVisibility(View.VISIBLE);
            unreadBadge.setText(String.valueOf(unreadCount));
        }
        BadgeManager.getInstance().setUnreadCount(this, unreadCount);
        BadgeManager.getInstance().broadcastBadge(this);
    }

    /**
     * Request 1001 leads to the profile page. Request 100 is the profile page result. A result
     * code other than RESULT_OK on either request ends the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            default:
                break;
            case 1001:
                if (resultCode == RESULT_OK)
                {
                    startActivityForResult(new Intent(getBaseContext(), ProfilePage.class), 100);
                }
                else
                    finish();
                return;
            case 100:
                if (resultCode == RESULT_OK)
                {
                    tools.loadSettings(this);
                    // Stage 3 marks a profile that returned OK. The settings reload must leave
                    // myUserIndex and myUserKey non-empty to reach stage 4. Otherwise the
                    // err_login finish dialog is shown.
                    startupStage = 3;
                    if ((globals.myUserIndex.length() > 0) && (globals.myUserKey.length() > 0))
                    {
                        selectTab(1);
                        startupStage = 4;
                    }
                    else
                    {
                        showFinishDialog(getResources().getString(R.string.err_login));
                    }
                    // When autoSync is on, the push token is requested here as well, because this
                    // path skips the login reply branch that normally requests it.
                    if (globals.autoSync)
                        refreshPushToken();
                }
                else
                {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Only when the fragment back stack is empty. Otherwise the default handling runs.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 0)
        {
            // checkDoubleBack decides whether this press counts. When it returns false, the press
            // is consumed and nothing else happens.
            if (!tools.checkDoubleBack(this))
                return;

            InterstitialAdManager interstitial = interstitialAdManager;
            if (interstitial != null)
            {
                boolean adShown = true;
                // adCount is kept on the manager across presses. Only presses one and two try ads.
                // From the third press on, closeAds runs directly.
                interstitial.closeRequested = true;
                interstitial.adCount += 1;
                // Try to show an interstitial on the first two back presses before leaving.
                if (interstitial.adCount <= 2)
                {
                    // Tries the ad networks in order, and the first one that shows ends the
                    // handling. A gms interstitial that is not yet loaded is dropped, and the
                    // press falls through to closeAds.
                    if (interstitial.tryShowTad() || interstitial.safeShowAdlib())
                        return;
                    if (interstitial.gmsInterstitial != null)
                    {
                        if (interstitial.gmsInterstitial.isLoaded())
                            interstitial.gmsInterstitial.show();
                        else
                        {
                            interstitial.gmsInterstitial = null;
                            adShown = false;
                        }
                    }
                    else
                    {
                        adShown = false;
                    }
                    if (adShown)
                        return;
                }
                // Once the interstitial manager exists, super.onBackPressed is never reached while
                // the back stack is empty; the press ends in this branch.
                interstitial.closeAds();
                return;
            }
        }
        // Reached when the back stack is not empty, or when no interstitial manager exists yet.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Config must be loaded before autoLogin and autoSync are read below. autoLogin forces
        // autoSync on.
        globals.initializeConfig(this);
        if (globals.autoLogin)
        {
            globals.autoSync = true;
        }
        // Window features must be requested before setContentView. Requesting one after the
        // content has been added throws an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_main);

        // The custom title layout can only be set after setContentView, because findViewById for
        // tv_title below depends on it.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.new_title);
        titleText = (TextView)findViewById(R.id.tv_title);
        titleText.setText(getResources().getString(R.string.app_name));
        listViewButton = (ImageView)findViewById(R.id.btn_view_list);
        gridViewButton = (ImageView)findViewById(R.id.btn_view_grid);
        titleIcon = (ImageView)findViewById(R.id.iv_title_icon);
        reportSwitchLayout = (LinearLayout)findViewById(R.id.layout_switch_report);
        reportSwitch = (Switch)findViewById(R.id.switch_report);
        // The login state is cleared on every launch. The empty myUserIndex and myUserKey stop
        // updateLocation from reporting until the login reply fills them.
        globals.userLevel = 0;
        globals.connectCount = 0;
        globals.myUserIndex = "";
        globals.myUserKey = "";
        globals.exitRequested = false;
        globals.userName = "";

        appContext = this;
        try
        {
            // appVersion holds versionCode + timeoutSeconds + 3000. For example, 50 + 10 + 3000 =
            // 3060. The server version numbers in the config reply are compared against this sum.
            globals.appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + globals.timeoutSeconds + 3000;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        // Extras are present when the activity is launched from a push notification. They describe
        // the sender and the message so that the message tab can open after login.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            globals.pushUserIndex = extras.getString(indexs_list.lookupKey212);
            globals.pushNickname = extras.getString(indexs_list.lookupKey214);
            globals.pushGender = extras.getInt(indexs_list.lookupKey215);
            globals.pushAge = extras.getInt(indexs_list.lookupKey216);
            globals.pushPhotoPath = extras.getString(indexs_list.lookupKey217);
            globals.pushThumbPath = extras.getString(indexs_list.lookupKey218);
            // pushPictureFlag defaults to 1 when absent. The other ints default to 0.
            globals.pushPictureFlag = extras.getInt(indexs_list.lookupKey219, 1);
            globals.pushMessageType = extras.getInt(indexs_list.lookupKey220);
            globals.pushContent = extras.getString(indexs_list.lookupKey221);
            // A sender index of "0" means none. A null pushUserIndex later picks tab 1 after login
            // instead of tab 3.
            if ((globals.pushUserIndex != null) && (globals.pushUserIndex.equals("0")))
                globals.pushUserIndex = null;
        }
        else
        {
            globals.pushUserIndex = null;
        }
        talkTab = (Button)findViewById(R.id.tab_btn_talk);
        nearTab = (Button)findViewById(R.id.tab_btn_near);
        messageTab = (Button)findViewById(R.id.tab_btn_msg);
        moreTab = (Button)findViewById(R.id.tab_btn_more);
        talkTab.setOnClickListener(tabClickListener);
        nearTab.setOnClickListener(tabClickListener);
        messageTab.setOnClickListener(tabClickListener);
        moreTab.setOnClickListener(tabClickListener);
        unreadBadge = (TextView)findViewById(R.id.tv_tab_msg_unread);
        // Tab 0 places no fragment. It only sets the board title while login is still pending.
        selectTab(0);
        tools.loadSettings(this);
        // Image caches are created here and emptied in onDestroy. Any bitmap they hold is recycled
        // at that point.
        tools.imageCacheBit = new BitmapLruCache();
        tools.imageCache = new ImageCache();
        tools.initImageLoader(this);
        // On API 33 and later, the receiver must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED limits it to broadcasts sent from this app, such as the token
        // broadcast from refreshPushToken.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(eventReceiver, new IntentFilter(globals.keyCode3), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(eventReceiver, new IntentFilter(globals.keyCode3));

        // Starts from whichever of the last known GPS and network readings is newer. Without
        // location permission, SecurityException leaves lastLocation as it was.
        LocationManager locationManager = (LocationManager)appContext.getSystemService(LOCATION_SERVICE);
        try
        {
            Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if ((gpsLocation != null) && (networkLocation != null))
            {
                if (networkLocation.getTime() > gpsLocation.getTime())
                    globals.lastLocation = networkLocation;
                else
                    globals.lastLocation = gpsLocation;
            }
            else
            {
                if (gpsLocation == null)
                {
                    if (networkLocation != null)
                        globals.lastLocation = networkLocation;
                    else
                        globals.lastLocation = null;
                }
                else
                    globals.lastLocation = gpsLocation;
            }
        }
        catch (SecurityException e)
        {
        }
        // Nothing is reported here, because myUserIndex was cleared above.
        updateLocation();
        gpsListener = new LocationUpdateListener();
        networkListener = new LocationUpdateListener();

        // With autoSync off, the coordinates are fixed to these constants, replacing whatever
        // updateLocation just set. They are sent with the login request.
        if (!globals.autoSync)
        {
            globals.latitude = 37.485409;
            globals.longitude = 126.982125;
        }
        // Stored settings, the push token, the login account and the device account are loaded
        // into globals before the device account check below.
        ChatDatabaseHelper dbHelper = new ChatDatabaseHelper(this);
        dbHelper.loadAllSettings();
        dbHelper.loadSetting(dbHelper.pushTokenId);
        dbHelper.loadSetting(dbHelper.loginAccountId);
        dbHelper.loadDeviceAccount();
        dbHelper.close();
        // An empty stored device account is handled here. With autoSync off, it stays empty. With
        // autoSync on below API 26, it takes the name of the first account returned for the type;
        // on API 26 and later nothing fills it, so the check below shows err_no_account.
        if (globals.deviceAccount.length() <= 0)
        {
            if (!globals.autoSync)
            {
                globals.deviceAccount = "";
            }
            else
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                {
                    Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
                    if (accounts.length <= 0)
                    {
                        showFinishDialog(getResources().getString(R.string.err_no_account));
                        // The early returns skip creating the handler, registering pushReceiver
                        // and sending the config request. A handler left null by this path makes
                        // the timer tasks post nothing.
                        return;
                    }
                    globals.deviceAccount = accounts[0].name;
                }

                if (globals.deviceAccount.length() <= 0)
                {
                    showFinishDialog(getResources().getString(R.string.err_no_account));
                    return;
                }
            }
            // The saveDeviceAccount() call runs whenever deviceAccount was empty on entry, including
            // the non-autoSync case.
            ChatDatabaseHelper accountDbHelper = new ChatDatabaseHelper(this);
            accountDbHelper.saveDeviceAccount();
            accountDbHelper.close();
        }

        // The no-argument Handler constructor binds to the current thread's looper, here the main
        // thread. handleMessage therefore runs on the UI thread, even for messages posted from
        // timer threads.
        messageHandler = new MessageHandler();

        // The priority only affects ordered broadcasts of the keyCode4 action.
        pushReceiver = new ForwardReceiver();
        IntentFilter pushFilter = new IntentFilter();
        pushFilter.addAction(globals.keyCode4);
        pushFilter.setPriority(10);
        registerReceiver(pushReceiver, pushFilter);
        startupStage = 1;
        // The config request goes to globals.keyCode10 alone, not with a serverUrl prefix, because
        // serverUrl is only known once the lookupKey228 reply arrives. Later requests use the
        // prefix.
        new XmlRequestThread(messageHandler, globals.keyCode10).start();

        // The NASWall offer list is initialized only below API 11.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            NASWall.init(this, false);
            NASWall.getAdList(this, globals.keyCode12, null);
        }

        // Close the app when it runs on a known emulator.
        if (globals.autoLogin)
        {
            // Model, brand and manufacturer are lower-cased and checked against string resources.
            // finish only schedules the end of the activity, so the rest of onCreate still runs.
            if ((Build.MODEL.toLowerCase().contains(getString(R.string.str_androvm))) || (Build.BRAND.toLowerCase().contains(getString(R.string.str_androvm))) ||
                    (Build.MANUFACTURER.toLowerCase().contains(getString(R.string.str_genymotion))) ||
                    (Build.MANUFACTURER.toLowerCase().contains(getString(R.string.str_bluestacks))))
            {
                finish();
            }
        }
        // When secureScreens is set, the window is marked secure. onResume clears the flag only
        // when secureScreens is off.
        if (globals.secureScreens)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        BadgeManager.getInstance().init(this);
        notificationReceiver = new NotificationReceiver();
        notificationReceiver.register(this);
    }

    @Override
    public void onDestroy()
    {
        // eventReceiver is registered on every onCreate path. pushReceiver and
        // notificationReceiver may still be null after an early return.
        if (eventReceiver != null)
            unregisterReceiver(eventReceiver);
        if (pushReceiver != null)
            unregisterReceiver(pushReceiver);
        if (notificationReceiver != null)
            unregisterReceiver(notificationReceiver);
        // Each cached bitmap is recycled and its reference dropped before the map is cleared. A
        // recycled bitmap must not be drawn afterwards.
        tools.imageCacheBit.evictAll();
        for (Map.Entry<String, ImageCache.CacheEntry> entry : tools.imageCache.entries.entrySet())
        {
            ImageCache.CacheEntry cacheEntry = entry.getValue();
            if (cacheEntry.bitmap != null)
            {
                cacheEntry.bitmap.recycle();
                cacheEntry.bitmap = null;
            }
        }
        tools.imageCache.entries.clear();
        if (adManager != null)
            adManager.destroyAds();
        // The interstitial networks are torn down one by one. The gms ad only has its reference
        // dropped.
        if (interstitialAdManager != null)
        {
            interstitialAdManager.gmsInterstitial = null;
            if (interstitialAdManager.tadInterstitial != null)
            {
                interstitialAdManager.tadInterstitial.destroyAd();
                interstitialAdManager.tadInterstitial = null;
            }
            if (interstitialAdManager.adlibInterstitial != null)
                interstitialAdManager.adlibInterstitial.release();
        }
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        if (adManager != null)
            adManager.pauseAds();
        if ((interstitialAdManager != null) && (interstitialAdManager.adlibInterstitial != null))
            interstitialAdManager.adlibInterstitial.pause(interstitialAdManager.activity);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // exitRequested is cleared in onCreate. Once something else sets it, any MainPage that
        // comes back to the foreground ends at once.
        if (globals.exitRequested)
        {
            finish();
            return;
        }
        if (adManager != null)
            adManager.resumeAds();
        if ((interstitialAdManager != null) && (interstitialAdManager.adlibInterstitial != null))
            interstitialAdManager.adlibInterstitial.resume(interstitialAdManager.activity);
        // The secure flag is removed only when the setting is off, so a setting turned off while
        // the app was away takes effect on return.
        if ((globals.secureScreens == false))
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (adManager != null)
            adManager.reloadSkAd();
        if (interstitialAdManager != null)
            interstitialAdManager.reloadAd();
        // Paired with releaseTimers in onStop, so the shared count goes up and down once per
        // visible period.
        acquireTimers();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (adManager != null)
            adManager.stopSkAd();
        releaseTimers();
    }

    /**
     * Receives readings while a poll's listening window is open. The current best location is
     * replaced only when isBetterLocation prefers the new reading, but updateLocation runs either
     * way.
     */
    public final class LocationUpdateListener implements LocationListener
    {
        @Override
        public final void onLocationChanged(Location location)
        {
            if (MainPage.isBetterLocation(location, globals.lastLocation))
                globals.lastLocation = location;
            MainPage.updateLocation();
        }

        @Override
        public final void onProviderDisabled(String provider)
        {
        }

        @Override
        public final void onProviderEnabled(String provider)
        {
        }

        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
    }

    /**
     * Runs on the main thread and dispatches on the action under lookupKey202.
     * tools.handleDialogEvent may consume an action first. An empty action is ignored.
     */
    public final class MessageHandler extends Handler
    {
        public MessageHandler()
        {
        }

        @Override
        public final void handleMessage(Message msg)
        {
            // Replies that arrive after the activity starts ending are dropped, so no dialog or
            // tab change happens on a finishing screen.
            if (isFinishing())
                return;

            Bundle bundle = msg.getData();
            String action = bundle.getString(indexs_list.lookupKey202);
            if ((action.length() == 0))
            {
                return;
            }

            if (tools.handleDialogEvent(MainPage.this, action, bundle))
                return;
            // Config reply, checked in order. A store package forces an update. A minimum version
            // above appVersion forces one too, so 3060 against 3061 is forced. A status other than
            // "1" is shown as the finish message. A newer optional version, such as 3065 against
            // 3060, only offers the update dialog, and startup continues.
            if (action.equals(indexs_list.lookupKey228))
            {
                storePackage = bundle.getString(indexs_list.lookupKey237);
                if ((storePackage != null) && (storePackage.length() > 0))
                {
                    updateRequired = true;
                    showFinishDialog(getResources().getString(R.string.main_newapp));
                    return;
                }
                // The minimum version and all range limits below are parsed with Integer.parseInt.
                // A missing or non-numeric value throws NumberFormatException.
                int appCheckVersion = Integer.parseInt(bundle.getString(indexs_list.lookupKey238));
                if (globals.appVersion < appCheckVersion)
                {
                    updateRequired = true;
                    showFinishDialog(getResources().getString(R.string.main_update));
                    return;
                }
                String serverStatus = bundle.getString(indexs_list.lookupKey239);
                if (!serverStatus.equals("1"))
                {
                    showFinishDialog(serverStatus);
                    return;
                }
                String appNewVersion = bundle.getString(indexs_list.lookupKey240);
                if (appNewVersion != null)
                {
                    int vCode = Integer.parseInt(appNewVersion);
                    if (globals.appVersion < vCode)
                    {
                        showUpdateDialog(getResources().getString(R.string.main_update_new));
                    }
                }

                // Each of these flags is true when its key is present, whatever its value. An
                // absent key resets the flag to false.
                globals.isConnected = false;
                if (bundle.getString(indexs_list.lookupKey241) != null)
                    globals.isConnected = true;
                globals.noticeEnabled = false;
                if (bundle.getString(indexs_list.lookupKey242) != null)
                    globals.noticeEnabled = true;
                globals.eventEnabled = false;
                if (bundle.getString(indexs_list.lookupKey243) != null)
                    globals.eventEnabled = true;
                globals.hasPermission = false;
                if (bundle.getString(indexs_list.lookupKey244) != null)
                    globals.hasPermission = true;
                globals.isSynced = false;
                if (bundle.getString(indexs_list.lookupKey245) != null)
                    globals.isSynced = true;
                globals.pointEnabled = false;
                if (bundle.getString(indexs_list.lookupKey246) != null)
                    globals.pointEnabled = true;
                globals.shopEnabled = false;
                if (bundle.getString(indexs_list.lookupKey247) != null)
                    globals.shopEnabled = true;
                globals.rankEnabled = false;
                if (bundle.getString(indexs_list.lookupKey248) != null)
                    globals.rankEnabled = true;
                // The ad flags are true only for the value "1". An absent key keeps the previous
                // value.
                if (bundle.getString(indexs_list.lookupKey249) != null)
                    globals.tabAdEnabled = bundle.getString(indexs_list.lookupKey249).equals("1");
                // SETTING
                if (bundle.getString(indexs_list.lookupKey393) != null)
                    globals.adMobBannerEnabled = bundle.getString(indexs_list.lookupKey393).equals("1");
                if (bundle.getString(indexs_list.lookupKey394) != null)
                    globals.adMobInterstitialEnabled = bundle.getString(indexs_list.lookupKey394).equals("1");
                if (bundle.getString(indexs_list.lookupKey395) != null)
                    globals.tadBannerEnabled = bundle.getString(indexs_list.lookupKey395).equals("1");
                if (bundle.getString(indexs_list.lookupKey396) != null)
                    globals.tadInterstitialEnabled = bundle.getString(indexs_list.lookupKey396).equals("1");
                if (bundle.getString(indexs_list.lookupKey429) != null)
                    globals.adlibBannerEnabled = bundle.getString(indexs_list.lookupKey429).equals("1");
                if (bundle.getString(indexs_list.lookupKey430) != null)
                    globals.adlibInterstitialEnabled = bundle.getString(indexs_list.lookupKey430).equals("1");
                globals.rangeLimitE = Integer.parseInt(bundle.getString(indexs_list.lookupKey250));
                globals.rangeLimitF = Integer.parseInt(bundle.getString(indexs_list.lookupKey251));
                globals.rangeLimitG = Integer.parseInt(bundle.getString(indexs_list.lookupKey252));
                globals.rangeLimitH = Integer.parseInt(bundle.getString(indexs_list.lookupKey253));
                globals.rangeLimitI = Integer.parseInt(bundle.getString(indexs_list.lookupKey254));
                globals.rangeLimitJ = Integer.parseInt(bundle.getString(indexs_list.lookupKey255));
                globals.rangeLimitK = Integer.parseInt(bundle.getString(indexs_list.lookupKey256));
                globals.rangeLimitL = Integer.parseInt(bundle.getString(indexs_list.lookupKey257));
                globals.rangeLimitM = Integer.parseInt(bundle.getString(indexs_list.lookupKey258));
                globals.rangeLimitN = Integer.parseInt(bundle.getString(indexs_list.lookupKey259));
                globals.rangeLimitO = Integer.parseInt(bundle.getString(indexs_list.lookupKey260));
                globals.rangeLimitP = Integer.parseInt(bundle.getString(indexs_list.lookupKey261));
                globals.rangeLimitQ = Integer.parseInt(bundle.getString(indexs_list.lookupKey262));
                globals.accountName = bundle.getString(indexs_list.lookupKey263);
                // serverUrl becomes the prefix for the login, location and token requests, so it
                // must be set before the login request below.
                globals.serverUrl = bundle.getString(indexs_list.lookupKey264);
                globals.imageServerUrl = bundle.getString(indexs_list.lookupKey265);
                globals.mediaServerUrl = bundle.getString(indexs_list.lookupKey266);
                globals.phoneNumber = "";
                if (bundle.getString(indexs_list.lookupKey391) != null)
                    globals.phoneNumber = bundle.getString(indexs_list.lookupKey391);
                // The ad managers exist only from here on. Until then, onStart, onStop, onPause,
                // onResume and the back button skip them.
                adManager = new AdManager(MainPage.this, R.id.layout_main_ad);
                adManager.reloadSkAd();
                interstitialAdManager = new InterstitialAdManager(MainPage.this);
                interstitialAdManager.reloadAd();
                startupStage = 2;
                // With no stored login account, ProfilePage opens with request 100. Its result
                // continues startup in onActivityResult instead of through a login reply.
                if (globals.loginAccount.length() <= 0)
                {
                    tools.dismissProgress();
                    Intent profileIntent = new Intent(getBaseContext(), ProfilePage.class);
                    startActivityForResult(profileIntent, 100);
                    return;
                }
                XmlRequestThread loginRequest = new XmlRequestThread(messageHandler, globals.serverUrl + indexs.keyCode103);
                loginRequest.addParam(indexs_list.lookupKey229, globals.loginAccount);
                loginRequest.addParam(indexs_list.lookupKey223, String.valueOf(globals.latitude));
                loginRequest.addParam(indexs_list.lookupKey224, String.valueOf(globals.longitude));
                // Device text in the form maker, brand and model followed by the release and SDK
                // level, such as "M B X [13 (33)]".
                loginRequest.addParam(indexs_list.lookupKey230, Build.MANUFACTURER + " " + Build.BRAND + " " + Build.MODEL + " [" + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")]");
                loginRequest.addParam(indexs_list.lookupKey231, getPhoneInfo());
                loginRequest.start();
                // The login already carried this position, so recording it stops updateLocation
                // from sending it again right after login.
                globals.lastLatitude = globals.latitude;
                globals.lastLongitude = globals.longitude;
                return;
            }
            // Handles the login reply. Non-empty myUserIndex and myUserKey mean success. Otherwise
            // the app ends with err_login.
            if (action.equals(indexs_list.lookupKey267))
            {
                globals.myUserIndex = bundle.getString(indexs_list.lookupKey268);
                globals.myUserKey = bundle.getString(indexs_list.lookupKey269);
                globals.myNickname = bundle.getString(indexs_list.lookupKey270);
                // Gender, age, subject index and level must be numeric. The connect count is
                // parsed only when present.
                globals.myGender = Integer.parseInt(bundle.getString(indexs_list.lookupKey215));
                globals.myAge = Integer.parseInt(bundle.getString(indexs_list.lookupKey216));
                globals.mySubjectIndex = Integer.parseInt(bundle.getString(indexs_list.lookupKey271));
                globals.mySubject = bundle.getString(indexs_list.lookupKey272);
                if (globals.mySubject == null)
                    globals.mySubject = "";
                globals.userLevel = Integer.parseInt(bundle.getString(indexs_list.lookupKey273));
                String connectCountValue = bundle.getString(indexs_list.lookupKey274);
                if (connectCountValue != null)
                    globals.connectCount = Integer.parseInt(connectCountValue);
                globals.networkType = bundle.getString(indexs_list.lookupKey275);
                String pausedValue = bundle.getString(indexs_list.lookupKey276);
                // A paused flag of "1" turns isPaused on. Any other value leaves it as it was.
                if ((pausedValue != null) && (pausedValue.equals("1")))
                    globals.isPaused = true;
                String lastMessage = bundle.getString(indexs_list.lookupKey277);
                if (lastMessage != null)
                    globals.lastMessage = lastMessage;
                if ((globals.myUserIndex.length() > 0) && (globals.myUserKey.length() > 0))
                {
                    tools.dismissProgress();
                    startupStage = 4;
                    // The push token is refreshed on every successful login, and eventReceiver
                    // sends it to the server only if it changed.
                    refreshPushToken();
                    // With no pushed sender from the launch intent, the talk tab opens. Otherwise
                    // the message tab opens.
                    if (globals.pushUserIndex == null)
                    {
                        selectTab(1);
                    }
                    else
                    {
                        tools.dismissProgress();
                        selectTab(3);
                    }
                    updateLocation();
                    return;
                }
                tools.dismissProgress();
                showFinishDialog(getResources().getString(R.string.err_login));
                return;
            }
            // The value under lookupKey287 is read and discarded, so this action has no effect.
            if (action.equals(indexs_list.lookupKey354))
            {
                bundle.getString(indexs_list.lookupKey287);
                return;
            }
            // Stores the token confirmed by the server. pushTokenId is saved to the settings database.
            if (action.equals(indexs_list.lookupKey278))
            {
                globals.pushToken = bundle.getString(indexs_list.lookupKey287);
                ChatDatabaseHelper dbHelper = new ChatDatabaseHelper(getApplicationContext());
                dbHelper.saveSetting(dbHelper.pushTokenId);
                dbHelper.close();
                return;
            }
            // Logout: clears the identity fields, saves the now-empty login account, deletes
            // stored messages, and deletes every private file whose name starts with msgimg_. It
            // then reopens ProfilePage with request 100.
            if (action.equals(indexs_list.lookupKey279))
            {
                tools.dismissProgress();
                globals.myUserIndex = "";
                globals.myUserKey = "";
                globals.loginAccount = "";
                globals.myGender = -1;
                globals.myAge = 20;
                globals.mySubjectIndex = -1;
                globals.mySubject = "";
                globals.networkType = indexs_list.lookupKey308;
                globals.lastMessage = "";
                ChatDatabaseHelper dbHelper = new ChatDatabaseHelper(getBaseContext());
                dbHelper.saveLoginAccount();
                dbHelper.deleteAllMessages();
                dbHelper.close();
                String[] fileNames = getBaseContext().fileList();
                for (int i = 0; i < fileNames.length; i++)
                {
                    // The length check stops substring from throwing on names shorter than seven
                    // characters.
                    if ((fileNames[i].length() >= 7) && (fileNames[i].substring(0, 7).equals("msgimg_")))
                        getBaseContext().deleteFile(fileNames[i]);
                }
                Intent myIntent = new Intent(getBaseContext(), ProfilePage.class);
                startActivityForResult(myIntent, 100);
                return;
            }
            // GPS poll. With GPS off, it returns, first clearing the location only if the network
            // provider is off too. With GPS on, it applies the last known GPS reading, restarts
            // the listener with no time or distance limits, and removes it again after 3 s.
            if (action.equals(indexs_list.lookupKey280))
            {
                LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        globals.lastLocation = null;
                        updateLocation();
                    }
                    return;
                }
                try
                {
                    Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if ((gpsLocation != null) && (isBetterLocation(gpsLocation, globals.lastLocation)))
                        globals.lastLocation = gpsLocation;
                    updateLocation();
                    // Removing the listener before requesting again stops repeated polls from
                    // stacking registrations for the same listener.
                    locationManager.removeUpdates(gpsListener);
                    // This overload delivers readings on the calling thread's looper, here the
                    // main thread.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, gpsListener);
                    Timer stopTimer = new Timer();
                    stopTimer.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            ((LocationManager)getSystemService(LOCATION_SERVICE)).removeUpdates(gpsListener);
                        }
                    }, 3000L);
                }
                catch (SecurityException e)
                {
                }
                return;
            }
            // Network poll, mirroring the GPS poll but with a 10 s listening window. When both
            // providers are off, whichever poll runs first clears the location.
            if (action.equals(indexs_list.lookupKey281))
            {
                LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
                if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        globals.lastLocation = null;
                        updateLocation();
                    }
                    return;
                }
                try
                {
                    Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if ((networkLocation != null) && (isBetterLocation(networkLocation, globals.lastLocation)))
                        globals.lastLocation = networkLocation;
                    updateLocation();
                    locationManager.removeUpdates(networkListener);
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, networkListener);
                    Timer stopTimer = new Timer();
                    stopTimer.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            ((LocationManager)getSystemService(LOCATION_SERVICE)).removeUpdates(networkListener);
                        }
                    }, 10000L);
                }
                catch (SecurityException e)
                {
                }
                return;
            }
            if (action.equals(indexs_list.lookupKey282))
            {
                String messageCount = bundle.getString(indexs_list.lookupKey287);
                // The server count replaces the local one. The value must be numeric.
                unreadCount = Integer.parseInt(messageCount);
                refreshUnreadBadge();
                return;
            }
            if (action.equals(indexs_list.lookupKey283))
            {
                // Can drop below zero, and refreshUnreadBadge then hides the badge.
                unreadCount -= 1;
                refreshUnreadBadge();
                return;
            }
            if (action.equals(indexs_list.lookupKey284))
            {
                // Stored for the finish dialog's store link, which uses it only when
                // updateRequired is set.
                storePackage = bundle.getString(indexs_list.lookupKey287);
                return;
            }
            if (action.equals(indexs_list.lookupKey285))
            {
                bundle.getString(indexs_list.lookupKey287);
                return;
            }
            if (action.equals(indexs_list.lookupKey286))
            {
                if (interstitialAdManager != null)
                {
                    InterstitialAdManager interstitial = interstitialAdManager;
                    // Tab ad posted by the tab click listener. It tries the networks in order and
                    // shows the gms ad only when the other two did not show and it is loaded.
                    if (!interstitial.showTadIfReady() && !interstitial.showAdlib() && (interstitial.gmsInterstitial != null) && interstitial.gmsInterstitial.isLoaded())
                        interstitial.gmsInterstitial.show();
                    return;
                }
            }
            else if (action.equals(indexs_list.lookupKey388))
            {
                globals.userName = bundle.getString(indexs_list.lookupKey287);
                return;
            }
            else if (action.equals(indexs_list.lookupKey390))
            {
                tools.dismissProgress();
                return;
            }
            else if (action.equals(indexs_list.lookupKey288))
            {
                tools.dismissProgress();
                // A connection failure ends the activity only while waiting for the config reply.
                // Later failures just dismiss the progress indicator.
                if (startupStage == 1)
                    showFinishDialog(getResources().getString(R.string.err_connection_faild));
                return;
            }
            else if (action.equals(indexs_list.lookupKey203))
            {
                tools.dismissProgress();
                String scode = bundle.getString(indexs_list.lookupKey287);
                // Two known codes map to fixed toast texts, and any other code is shown as is. A
                // non-empty msg extra adds a second toast.
                if ((scode != null) && (scode.length() > 0))
                {
                    if (scode.equals(indexs_list.lookupKey288))
                        scode = getResources().getString(R.string.toast_not_login);
                    else if (scode.equals(indexs_list.lookupKey289))
                        scode = getResources().getString(R.string.toast_invalid_android);
                    showToast(scode);
                }
                String res_msg = bundle.getString("msg");
                if ((res_msg != null) && (res_msg.length() > 0))
                {
                    showToast(res_msg);
                    return;
                }
            }
            else if (action.equals(indexs_list.lookupKey207))
            {
                // The message under lookupKey287 becomes the finish dialog text, and the activity
                // ends when its button is pressed.
                String pMsg = bundle.getString(indexs_list.lookupKey287);
                showFinishDialog(pMsg);
                return;
            }
        }

        /**
         * Offers an optional update without ending startup. Its listener decides between the store
         * link and just dismissing the dialog.
         */
        private void showUpdateDialog(String pMsg)
        {
            tools.dismissProgress();
            if (isFinishing())
                return;

            updateDialog = new OkCancelDialog(MainPage.this);
            updateDialog.setTitle(getResources().getString(R.string.app_name));
            updateDialog.setMessage(pMsg);
            updateDialog.setOnButtonListener(updateDialogListener);
            updateDialog.show();
        }
    }

    /**
     * Only the OK button opens this app's store link and ends the activity. Every button dismisses
     * the dialog, including after finish.
     */
    OkCancelDialog.OnButtonClickListener updateDialogListener = new OkCancelDialog.OnButtonClickListener()
    {
        @Override
        public final void onButtonClick(View view)
        {
            switch (view.getId())
            {
                default:
                    break;
                case R.id.btn_dlg_OkCancelOk:
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(indexs_list.lookupKey303 + getPackageName()));
                    startActivity(intent);
                    finish();
                    break;
            }
            updateDialog.dismiss();
        }
    };
}
