package kr.co.cyvaria.chat;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command's host (README): starts the app from its launcher against the chat server
 * stand-in as a phone would, a user answering its questions, then prints the texts the screen
 * shows and writes a picture of it to target/start-screen.png. Not a test: it checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        MainPage main = launch("user@example.com");
        // on a first run the app asks for a profile: the user fills it in
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null || main.isFinishing()
                || main.getSupportFragmentManager().findFragmentById(R.id.fragment_view) != null);
        if (shadowOf(main).peekNextStartedActivityForResult() != null) {
            ActivityController<ProfilePage> profile = Robolectric.buildActivity(ProfilePage.class,
                    shadowOf(main).getNextStartedActivityForResult().intent).setup();
            ((EditText) profile.get().findViewById(R.id.et_profile_NickName)).setText("Mina");
            ((EditText) profile.get().findViewById(R.id.et_profile_Age)).setText("25");
            ((RadioButton) profile.get().findViewById(R.id.rb_profile_Female)).setChecked(true);
            profile.get().findViewById(R.id.btn_profile_Save).performClick();
            waitFor(() -> profile.get().isFinishing());
            shadowOf(main).receiveResult(profile.getIntent(), shadowOf(profile.get()).getResultCode(),
                    shadowOf(profile.get()).getResultIntent());
            waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_view) != null || main.isFinishing());
        }
        // let the tab load what it asks the server for
        long until = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > until);

        View root = main.getWindow().getDecorView();
        System.out.println("== " + main.getClass().getSimpleName() + (main.isFinishing() ? " (finishing)" : ""));
        printTexts(root);
        File png = new File("target/start-screen.png");
        android.util.DisplayMetrics screen = main.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, screen.widthPixels, screen.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
