// The game's part, played the way Unity's scripts do it: Android starts MainActivity, then the
// game calls the bridge OceanBonjour and hears back through UnityPlayer.UnitySendMessage.
// Everything talks to the SDK server stand-in on 127.0.0.1. Run: mvn -B -q test -Pexample
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.calravik.fsgp.MainActivity;
import com.calravik.fsgp.OceanBonjour;
import com.quanetra.plugin.flowsdkoversea.Flow;
import com.quanetra.plugin.flowsdkoversea.R;
import com.quanetra.plugin.flowsdkoversea.official.FlowLoginActivity;
import com.quanetra.plugin.flowsdkoversea.tools.NetConst;
import com.quanetra.plugin.oceansdk.OData;
import com.quanetra.sdkserver.SdkServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    static final String APP_ID = "1001";          // numeric: Google Pay parses it
    static final String APP_KEY = "example-app-key";

    @Test
    public void playTheGame() throws Exception {
        // The game's SDK server, on this machine only; the SDK is pointed at it before init.
        SdkServer server = new SdkServer(APP_ID, APP_KEY).start();
        NetConst.ServerApi.ParamsServer = server.getBaseUrl();
        NetConst.ServerApi.Server = server.getBaseUrl();

        // Android starts the game; MainActivity registers the bridge.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        writeDevFile(main, server.getBaseUrl());
        OceanBonjour bonjour = OceanBonjour.Instance();

        step("sdkInit");
        bonjour.sdkInit();
        waitFor("NotifyInitFinish");

        step("sdkLogin: the login screen opens; the player signs up with email");
        bonjour.sdkLogin(new OData.BaseData());
        Activity login = Robolectric.buildActivity(FlowLoginActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        click(login, R.id.official_rect);            // "log in with email"
        click(login, R.id.agree_policy_icon);        // tick the policy
        click(login, R.id.sign_up);
        type(login, R.id.input_email, "player1");    // + the default "@gmail.com"
        type(login, R.id.input_password, "secret123");
        type(login, R.id.input_confirm_password, "secret123");
        click(login, R.id.next_step);                // the server mails a code; the SDK toasts it
        idleUntil(() -> toast().matches(".*\\d{6}.*"));
        type(login, R.id.input_verify_code, toast().replaceAll("\\D", ""));
        click(login, R.id.do_verify);
        waitFor("NotifyLogin");

        step("sdkSendPlayerInfo(enterGame)");
        bonjour.userInfo.SetData("role_id", "r-42");
        bonjour.userInfo.SetData("role_name", "Aria");
        bonjour.userInfo.SetData("role_level", "7");
        bonjour.userInfo.SetData("server_id", "s1");
        bonjour.sdkSendPlayerInfo("enterGame");
        idleUntil(() -> !server.received("/api/v1/roleinfo/upload").isEmpty());

        step("sdkPay (the billing stand-in answers unpaid)");
        OData.PayInfoData pay = new OData.PayInfoData();
        pay.SetData("product_id", "gems_100");
        pay.SetData("open_order_id", "game-order-1");
        pay.SetData("extra", "r-42");
        pay.SetData("pay_call_back_url", server.getBaseUrl() + "/game/pay_callback");
        pay.SetData("product_type", "1");
        bonjour.sdkPay(pay);
        waitFor("NotifyPayResult");

        step("sdkLogout");
        bonjour.sdkLogout();
        waitFor("NotifyLogout");

        Flow.getInstance().stopHeartBeat();
        server.stop();
        step("Unity got, in order:");
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                System.out.println("  " + m[1] + " " + m[2]);
            }
        }
    }

    /** The dev file Flow reads at init: server, app id and key. */
    static void writeDevFile(Activity activity, String server) throws Exception {
        JSONObject dev = new JSONObject().put("env", "null").put("server", server).put("test_log", "1")
                .put("app_id", APP_ID).put("app_key", APP_KEY).put("location", "");
        File dir = activity.getExternalFilesDir("/bundles/android/");
        try (FileWriter w = new FileWriter(new File(dir, "Trojan&Horse&SDK"))) {
            w.write(dev.toString());
        }
    }

    static void step(String name) {
        System.out.println("== " + name);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idleUntil(() -> true);
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static String toast() {
        String text = ShadowToast.getTextOfLatestToast();
        return text == null ? "" : text;
    }

    /** Waits until Unity hears the message. */
    static void waitFor(String method) {
        idleUntil(() -> {
            synchronized (UnityPlayer.messages) {
                return UnityPlayer.messages.stream().anyMatch(m -> m[1].equals(method));
            }
        });
        idleUntil(() -> true);  // one more poll: a worker thread that sent it may still be printing
    }

    /** Runs the main looper until the condition holds: server answers come on worker threads. */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (!condition.getAsBoolean());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
