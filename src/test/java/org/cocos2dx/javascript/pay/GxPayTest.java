/*
 * Drives GxPay end to end under Robolectric. Before each test, a local PayServer starts on a free
 * port and CommPay.WEB_HOST is pointed at it. Only then is AppActivity launched, and its onCreate
 * runs GxPay.DoInit. A shadowed WXAPIFactory catches every WeChat call by recording its first
 * argument, so assertions read the last recorded object. Script callbacks are checked through the
 * lines the bridge logs under Cocos2dxJS. The static record list and WEB_HOST are shared across
 * tests and are reset in launch.
 */
package org.cocos2dx.javascript.pay;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.pp.sdk.PrivActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.cocos2dx.javascript.AppActivity;
import org.guixian.wxpay.CommPay;
import org.guixian.wxpay.PayServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GxPayTest.RecordingWXAPIFactory.class)
public class GxPayTest {

    /** Hands GxPay an IWXAPI that records the first argument of each call: what reaches WeChat. */
    @Implements(WXAPIFactory.class)
    public static class RecordingWXAPIFactory {
        /**
         * Static so the proxy lambda and the tests share it, and it outlives each test, which is
         * why launch clears it.
         */
        static final List<Object> sent = new ArrayList<>();

        @Implementation
        public static IWXAPI createWXAPI(Context context, String appId, boolean check) {
            // Each IWXAPI call, whatever the method, appends its first argument and is answered
            // with List.add's result, true.
            return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class},
                    (proxy, method, args) -> sent.add(args[0]));
        }
    }

    private AppActivity activity;
    private HttpServer server;

    @Before
    public void launch() throws Exception {
        // Cleared first so lastSent sees only objects from this test's launch and calls.
        RecordingWXAPIFactory.sent.clear();
        // Port 0 lets the system pick a free port, which pointAt reads back.
        server = PayServer.start(0);
        pointAt(server);
        // WEB_HOST is already set here, because setup drives the activity through onCreate and so
        // runs GxPay.DoInit.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static void pointAt(HttpServer server) {
        CommPay.WEB_HOST = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private Object lastSent() {
        // Throws IndexOutOfBoundsException when nothing was recorded, so the test fails instead of
        // reading null.
        return RecordingWXAPIFactory.sent.get(RecordingWXAPIFactory.sent.size() - 1);
    }

    private boolean logged(String tag, String text) {
        // Matches by substring, so the logged line may carry more text around the expected part.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void startRunsDoInit() {
        assertEquals("WX", PrivActivity.PRIV_SDK_TYPE);
        assertEquals("YOUR_WX_APP_ID", lastSent());
    }

    @Test
    public void loginSendsAuthRequest() {
        GxPay.DoLogin(activity);
        SendAuth.Req req = (SendAuth.Req) lastSent();
        assertEquals("snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact", req.scope);
        assertEquals("none", req.state);
    }

    @Test
    public void shareSendsWebPageWithIconThumbToTimeline() {
        GxPay.DoShare();
        SendMessageToWX.Req req = (SendMessageToWX.Req) lastSent();
        // Scene 1 is WeChat's timeline scene.
        assertEquals(1, req.scene);
        assertEquals("看动画学汉字700+ 幼升小", req.message.title);
        assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.endsWith("pkgname=com.mitech.klsz"));
        byte[] thumb = req.message.thumbData;
        // PNG data starts with one byte and then the ASCII letters PNG, so bytes 1 to 3 identify
        // the format.
        assertEquals("PNG", new String(thumb, 1, 3));
        assertEquals(150, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());
    }

    @Test
    public void resultsReachScript() {
        // Payloads pass through unchanged and come out as cc.onPayBack(...); and
        // cc.onUserBack(...); script calls.
        GxPay.DoPayBackJs("{\"code\":0}");
        GxPay.DoUserBackJs("'tom'");
        assertTrue(logged("Cocos2dxJS", "cc.onPayBack({\"code\":0});"));
        assertTrue(logged("Cocos2dxJS", "cc.onUserBack('tom');"));
    }

    @Test
    public void signSkipsEmptySignAndKeyAndAppendsPayKey() {
        // A TreeMap iterates keys in sorted order: appid, body, key, noncestr, sign.
        TreeMap<String, Object> params = new TreeMap<>();
        params.put("noncestr", "n2");
        params.put("appid", "wx1");
        params.put("body", "");
        params.put("sign", "old");
        params.put("key", "k");
        // The fixed digest pins the exact output, so any change in which entries are skipped or
        // what is appended changes it.
        assertEquals("02F959A6CD0441DFC1770311B83D8F70", GxPay.createSign(params));
    }

    @Test
    public void deviceIdIsStable() {
        String id = GxPay.getUserDevice();
        assertFalse(id.isEmpty());
        assertEquals(id, GxPay.getUserDevice());
    }

    @Test
    public void payHandsSignedOrderToWeChat() {
        GxPay.DoPay(activity);
        PayReq req = (PayReq) lastSent();
        assertEquals("YOUR_WX_APP_ID", req.appId);
        assertEquals("YOUR_PARTNER_ID", req.partnerId);
        TreeMap<String, Object> params = new TreeMap<>();
        // Re-signs the six fields the request carries, so req.sign must equal createSign over just
        // these.
        params.put("appid", req.appId);
        params.put("partnerid", req.partnerId);
        params.put("prepayid", req.prepayId);
        params.put("package", req.packageValue);
        params.put("noncestr", req.nonceStr);
        params.put("timestamp", req.timeStamp);
        assertEquals(GxPay.createSign(params), req.sign);
    }

    @Test
    public void payErrorsAreLoggedNotSent() throws Exception {
        server.stop(0);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each path now answers with a leading colon before a JSON object that carries only desc.
        server.createContext("/", ex -> PayServer.reply(ex, ":{\"desc\":\"no order\"}"));
        server.start();
        pointAt(server);
        GxPay.DoPay(activity);
        server.stop(0);
        // The desc text from the reply must reach the PAY_GET log.
        assertTrue(logged("PAY_GET", "返回错误no order"));
        GxPay.DoPay(activity);
        // With the server stopped, the second DoPay gets no reply and logs the request-failure
        // message.
        assertTrue(logged("PAY_GET", "服务器请求错误"));
        // Neither failure may hand a PayReq to WeChat.
        assertFalse(RecordingWXAPIFactory.sent.stream().anyMatch(o -> o instanceof PayReq));
    }

    @Test
    public void memberStatusIsOneOnlyWhenServerSaysPaid() {
        assertEquals(0, GxPay.getUserStatus());
        // The status turns 1 only after this device's CommPay id is added, so GxPay reports that
        // same id.
        PayServer.PAID.add(CommPay.getDeviceID());
        assertEquals(1, GxPay.getUserStatus());
        PayServer.PAID.clear();
        server.stop(0);
        // Once the server is stopped the status falls back to 0, so an unreachable server counts
        // as unpaid.
        assertEquals(0, GxPay.getUserStatus());
    }
}
