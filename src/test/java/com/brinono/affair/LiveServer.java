package com.brinono.affair;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.brinono.affair.dataprovider.APICallback;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.utils.xmpp.XMPPWorker;
import com.brinono.swutils.SWJSONObject;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers for tests that run the app against the servers stubs/start.sh starts on this machine.
 */
public class LiveServer {

    static final String RUN = System.getenv("STUBS_RUN") != null ? System.getenv("STUBS_RUN") : "/tmp/stubs";

    static {
        // the chat server's self-signed certificate, as stubs/start.sh writes it, is what the tests trust
        System.setProperty("javax.net.ssl.trustStore", RUN + "/chatservice.example.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /** Runs the main looper until cond holds (replies arrive from background threads), or fails. */
    public static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (are the stubs running? bash stubs/start.sh)");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs step with the backend out of reach, as with no network: HTTP goes through a closed port. */
    public static void offline(Runnable step) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        System.setProperty("http.nonProxyHosts", "");
        try {
            step.run();
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
        }
    }

    /** Registers a new account as AvatarFragment does and saves its login; returns the user info. */
    public static SWJSONObject newUser(int gender) {
        final SWJSONObject[] info = new SWJSONObject[1];
        SWDataProvider.register(SWJSONObject.fromString("{'age':25,'gender':%d,'nickname':'测试','avatar':'a','province':1,'city':1}", gender),
                (code, msg, response) -> {
                    SWJSONObject data = response.getJSONObject("data");
                    SWDataProvider.saveAccessToken(data.getString("access_token"));
                    SWDataProvider.saveUserInfo(data);
                    info[0] = data;
                });
        waitFor("register", () -> info[0] != null);
        return info[0];
    }

    /** Every text shown in a view tree, in order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /** The lines of the backend's log (stubs/start.sh writes it to $STUBS_RUN, /tmp/stubs). */
    public static List<String> backendLog() {
        try {
            return Files.readAllLines(Paths.get(RUN, "backend.log"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The text of the last SMS the backend "sent" to phone (written to its log), or null. */
    public static String lastSms(String phone) {
        String sms = null;
        for (String line : backendLog()) {
            if (line.contains("SMS to " + phone + ": ")) {
                sms = line.substring(line.indexOf("SMS to " + phone + ": ") + phone.length() + 9);
            }
        }
        return sms;
    }

    /** Binds a new random phone number to the signed-in account and saves the profile it answers; returns the number. */
    public static String bindPhone() {
        String phone = "139" + (10000000 + new java.util.Random().nextInt(90000000));
        final int[] code = new int[1];
        SWDataProvider.sendAuthCode(SWJSONObject.fromString("{'phone':'%s'}", phone), (c, msg, response) -> code[0] = c);
        waitFor("auth code", () -> code[0] != 0);
        String sms = lastSms(phone);
        code[0] = 0;
        SWDataProvider.bindPhone(SWJSONObject.fromString("{'phone':'%s','auth_code':'%s'}", phone, sms.substring(sms.length() - 6)), (c, msg, response) -> {
            if (c == 200) {
                SWDataProvider.saveUserInfo(response.getJSONObject("data"));
            }
            code[0] = c;
        });
        waitFor("bind phone", () -> code[0] != 0);
        if (code[0] != 200) {
            fail("bindPhone answered " + code[0]);
        }
        return phone;
    }

    /** The first visible view in a tree whose text is text, or null. */
    public static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** One API call as the saved login, e.g. call(SWDataProvider::followUser, "{'uid':5}"); fails unless the server answers 200. */
    public static SWJSONObject call(BiConsumer<SWJSONObject, APICallback> api, String params) {
        final SWJSONObject[] reply = new SWJSONObject[1];
        api.accept(SWJSONObject.fromString(params), (code, msg, response) -> {
            assertEquals(msg, 200, code);
            reply[0] = response;
        });
        waitFor("reply", () -> reply[0] != null);
        return reply[0];
    }

    /** Clicks the button titled text on the dialog shown last (ActionSheet, SWAlertView, AlertDialog). */
    public static void clickInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = dialog != null && dialog.isShowing() ? withText(dialog.getWindow().getDecorView(), text) : null;
        if (button == null) {
            fail("no showing dialog with " + text);
        }
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the dialog shown last, or none. */
    public static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : new ArrayList<String>();
    }

    /** Earns the saved login one coin the free way: a status, then its free-coin claim. */
    public static void earnCoin() {
        call(SWDataProvider::createTryst, "{'content_type':'1','description':'今天好累'}");
        call(SWDataProvider::getFreeCoin, "{'free_type':'tryst'}");
    }

    /** The number pickers of the dialog shown last, in order. */
    public static List<NumberPicker> dialogPickers() {
        List<NumberPicker> out = new ArrayList<>();
        pickers(ShadowDialog.getLatestDialog().getWindow().getDecorView(), out);
        return out;
    }

    static void pickers(View v, List<NumberPicker> out) {
        if (v instanceof NumberPicker) {
            out.add((NumberPicker) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                pickers(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Turns a picker's wheel to value as a user's scroll would, telling its listener. */
    public static void turn(NumberPicker picker, int value) {
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal", ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    /** XMPPWorker's chat connection (PortalActivity or XMPPWorker.connectXMPP logs it in). */
    public static XMPPTCPConnection appConnection() {
        return ReflectionHelpers.getField(XMPPWorker.sharedWorker(), "xmppConnection");
    }

    /** The next packet collector gathers, e.g. prosody's answer to an IQ or a bounced message; fails after 20 s. */
    public static Packet next(PacketCollector collector, String what) {
        Packet packet = collector.nextResult(20000);
        if (packet == null) {
            fail("timed out waiting for " + what);
        }
        return packet;
    }
}
