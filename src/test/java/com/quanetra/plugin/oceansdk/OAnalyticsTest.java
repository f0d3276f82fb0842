/*
 * Tests OAnalytics. sendEvent must emit one '|'-separated 52-field record, the same over UDP to a
 * local socket and by HTTP to the fake server, with separators and control characters in values
 * neutralised. getIdInfo must collect either three id keys or twelve device fields. replaceAttName
 * must rename known keys and fold the rest into an other_info JSON string. The UDP and HTTP
 * targets are static, so @After clears them.
 */
package com.quanetra.plugin.oceansdk;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.calravik.fsgp.SdkTestBase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class OAnalyticsTest extends SdkTestBase {

    @After
    public void clearUrls() {
        OAnalytics.setUdpUrl(null);
        OAnalytics.setHttpUrl(null);
    }

    @Test
    public void sendEventSendsOne52FieldRecordByUdpAndHttp() throws Exception {
        launchMain();
        OAnalytics.setIsAgreementChecked(false);
        // Port 0 takes a free local port. The 15 s timeout makes a lost datagram fail the test
        // instead of hanging it.
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            udp.setSoTimeout(15000);
            OAnalytics.setUdpUrl("udp://127.0.0.1:" + udp.getLocalPort());
            OAnalytics.setHttpUrl(server.getBaseUrl() + "/collect");
            OData.BaseData device = new OData.BaseData();
            device.SetData("game", "fsgp");
            device.SetData("channel_id", "102");
            // A '|' and a newline in device values are expected to come out as '_' and a space, so
            // no value can add or split fields.
            device.SetData("phone_model", "Pix|el 9");
            device.SetData("system_version", "15\n");
            device.SetData("screen_width", "1080");
            OData.BaseData role = new OData.BaseData();
            role.SetData("role_id", "r7");
            role.SetData("engine_version", "2022.3");
            // The event name's '|' and tab are expected to read back as "login" and "ok done" in
            // the two event fields.
            OAnalytics.sendEvent(activity, "login|ok\tdone||", device, role);

            DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
            udp.receive(packet);
            String record = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // A limit of -1 keeps trailing empty fields, so the count is exactly 52 even though
            // the last twenty are empty.
            String[] f = record.split("\\|", -1);
            assertEquals(record, 52, f.length);
            assertEquals("1", f[0]);
            assertEquals("52", f[1]);
            assertEquals("fsgp", f[2]);
            assertEquals("102", f[4]);
            assertEquals("2022.3", f[7]);
            assertEquals("", f[18]); // Wi-Fi level waits for the agreement
            assertEquals("Pix_el 9", f[19]);
            assertEquals("15 ", f[20]);
            assertEquals("1080", f[23]);
            assertEquals("r7", f[29]);
            assertEquals("login", f[30]);
            assertEquals("ok done", f[31]);
            for (int i = 32; i < 52; i++) {
                assertEquals("", f[i]);
            }
            // The HTTP body must be the same record text as the UDP datagram.
            assertEquals(record, server.await("/collect", 1, 15000).get(0).body);
        }
    }

    @Test
    public void idInfoCollectsTheAskedKeysAndRenamesFoldTheRest() throws Exception {
        launchMain();
        // Without the full flag only the three id keys are collected.
        assertEquals(Set.of("mac_address", "imei", "android_id"), OAnalytics.getIdInfo(activity, false).m_attMap.keySet());
        OData.BaseData all = OAnalytics.getIdInfo(activity, true);
        assertEquals(12, all.m_attMap.size());
        assertEquals(Build.MODEL, all.GetData("phone_model"));
        assertEquals(String.valueOf(activity.getResources().getDisplayMetrics().widthPixels), all.GetData("screen_width"));

        // phone_model is renamed to device_model, while unknown keys such as lang are folded into
        // other_info. Even empty input yields other_info "{}".
        OData.BaseData renamed = OAnalytics.replaceAttName("{\"phone_model\":\"P9\",\"lang\":\"en\"}");
        assertEquals(2, renamed.m_attMap.size());
        assertEquals("P9", renamed.GetData("device_model"));
        assertEquals("{\"lang\":\"en\"}", new JSONObject(renamed.GetData("other_info")).toString());
        assertEquals("{}", OAnalytics.replaceAttName("{}").GetData("other_info"));
    }
}
