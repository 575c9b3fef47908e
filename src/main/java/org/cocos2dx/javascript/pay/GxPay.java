/*
 * Connects the Cocos2d-x JavaScript game to the WeChat open SDK for login, payment and sharing,
 * and reports results back to the script engine. DoInit creates and registers the SDK handle and
 * stores the activity in static fields. Login, pay and share each call DoInit again with that
 * stored activity, so one earlier DoInit with a real activity must come first. Payment fetches
 * prepay fields from the game server over HTTP, signs them with createSign and getMessageDigest,
 * and sends a PayReq. The two ...BackJs methods pass a result string to a global JavaScript
 * handler on the GL thread.
 */
package org.cocos2dx.javascript.pay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mitech.klsz.Constants;
import com.mitech.klsz.R;
import com.pp.sdk.PPLogUtil;
import com.pp.sdk.PrivActivity;
import com.pp.sdk.WindPPUtil;
import com.pp.sdk.XieYiActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.guixian.wxpay.CommPay;
import org.guixian.wxpay.Util;
import org.json.JSONObject;

public class GxPay {

    /**
     * Set only by DoInit and read later by the JS callbacks, the share thumbnail lookup and
     * getUserStatus.
     */
    private static AppActivity appActivity;

    /**
     * Replaced on every DoInit call, so each login, pay or share request uses a newly registered
     * handle.
     */
    private static IWXAPI wxApi;
    public static int loginResult=-1;
    public static String playerInfo="";


    public  static  void DoInit(AppActivity activity)
    {
        PPLogUtil.i("gxPay.DoInit");
        // The handle must exist before registerApp is called on it with the same app id.
        wxApi=WXAPIFactory.createWXAPI(activity, "YOUR_WX_APP_ID", true);
        appActivity=activity;
        wxApi.registerApp("YOUR_WX_APP_ID");
        XieYiActivity.getYH_XY_sts(activity);
        PrivActivity.PRIV_SDK_TYPE = "WX";
        PPLogUtil.i("gxPay.DoInit end");
    }

    public  static  void DoLogin(AppActivity activity)
    {
        DoInit(appActivity);
        //wxapi是通过前面获取的
        final SendAuth.Req req = new SendAuth.Req();
        // The state value comes back unchanged in the auth response.
        req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact";
        req.state = "none";
        wxApi.sendReq(req);



    }

    public  static  void DoPay(AppActivity activity)
    {

        String subject="恐龙识字会员";
        DoInit(appActivity);

        PPLogUtil.i("DoPay pay begin.......");
        try{
            // The Chinese subject is URL-encoded so it survives in the query string; if encoding
            // fails, the raw text is sent.
            subject = URLEncoder.encode(subject, "utf-8");

        }catch (Exception ex){  ex.printStackTrace();  }

        // The order number is the device id, a dash and the current Unix time in seconds, for
        // example "dev42-1000" when the clock reads 1000 s.
        String url =CommPay.WEB_HOST+"wx_do.jsp?Action=wxprepayii&totalPrice="+(0.11f)+"&orderNum="+CommPay.getDeviceID()+"-"+(System.currentTimeMillis()/1000)+"&description="+subject+"&partnerid=YOUR_PARTNER_ID&appid=YOUR_WX_APP_ID";
        PPLogUtil.i("pre pay url:", url);

        PPLogUtil.i("DoPay  获取订单中...");

        try{
            // This is a blocking HTTP GET. A null or empty body falls through to the server-error
            // branch.
            byte[] buf=Util.httpGet(url);
            if(buf!=null&&buf.length>0){
                String content = new String(buf);
                // A leading colon is stripped before the body is parsed as JSON.
                if(content.startsWith(":"))
                    content=content.substring(1);
                PPLogUtil.i("get server pay params="+content);
                JSONObject json=new JSONObject(content);
                PPLogUtil.i("get server pay json="+json);
                PPLogUtil.i("get server pay stateCode="+json.optString("stateCode"));
                PPLogUtil.i("get json.has(\"stateCode\")="+json.has("stateCode"));

                // Only the presence of stateCode decides success, not its value. A missing field
                // under "data" throws a JSONException, which the outer catch logs.
                if (json.has("stateCode")) {

                    PayReq request = new PayReq();

                    JSONObject json2=json.getJSONObject("data");


                    request.appId              = json2.getString("appId");
                    request.partnerId          = json2.getString("partnerId");
                    request.prepayId           = json2.getString("prepayId");
                    request.nonceStr           = json2.getString("nonceStr");
                    // The timestamp is made locally in seconds. It is part of the signed fields,
                    // so it must be set before createSign runs.
                    request.timeStamp          = ""+(System.currentTimeMillis()/1000);
                    request.packageValue       = json2.getString("packageValue");

                    // The TreeMap sorts keys, so the signed string always reads appid, noncestr,
                    // package, partnerid, prepayid, timestamp.
                    SortedMap<String,Object> params = new TreeMap<String,Object>();
                    params.put("appid", request.appId);
                    params.put("partnerid", request.partnerId);
                    params.put("prepayid", request.prepayId);
                    params.put("package", request.packageValue);
                    params.put("noncestr", request.nonceStr);
                    params.put("timestamp", request.timeStamp);
                    String sign = createSign(params);

                    PPLogUtil.i("DoPay  request.sign="+request.sign);

                    request.sign               = sign;

                    PPLogUtil.i("DoPay  "+"req.checkArgs():"+request.checkArgs());

                    PPLogUtil.i("DoPay  "+"正常调起支付...");
                    wxApi.sendReq(request);
                }else{
                    PPLogUtil.i("DoPay  "+"返回错误...");
                    PPLogUtil.d("PAY_GET", "返回错误"+json.getString("desc"));
                }
            }else{
                PPLogUtil.d("PAY_GET", "服务器请求错误");
            }
        }catch(Exception e){
            e.printStackTrace();
            PPLogUtil.e("PAY_GET", "异常："+e.getMessage());
        }
    }

    public  static  void DoPayBackJs(String result)
    {

        // The result is pasted in as a raw JavaScript expression, so a result of "1" becomes
        // cc.onPayBack(1);.
        final String jsCallStr=String.format("cc.onPayBack("+result+");");
        // evalString is queued onto the GL thread, where the script engine runs, instead of being
        // called from the caller's thread.
        appActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                PPLogUtil.i("runOnGLThread: jsCallStr == "+jsCallStr);
                Cocos2dxJavascriptJavaBridge.evalString(jsCallStr);
            }
        });

    }

    public  static  void DoShare()
    {
        try {
            DoInit(appActivity);
        }catch (Exception ex){  ex.printStackTrace();  }
        try {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = "https://a.app.qq.com/o/simple.jsp?pkgname=com.mitech.klsz";
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = "看动画学汉字700+ 幼升小";
            msg.description = "txt-看动画学汉字700+ 幼升小";
            // The app icon is scaled to 150x150 for the thumbnail, and the full-size bitmap is
            // recycled once the scaled copy exists.
            Bitmap thumb = BitmapFactory.decodeResource(appActivity.getResources(), R.drawable.icon);
            int widthThumb = 150;
            int heightThumb = 150;
            Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, widthThumb, heightThumb, true);
            thumb.recycle();
            msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The prefix plus the current milliseconds gives each share request its own
            // transaction tag.
            req.transaction = buildTransactionId("webpage");
            req.message = msg;
            // The timeline scene posts the link to the user's moments rather than to a chat.
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            wxApi.sendReq(req);
        }catch (Exception ex){  ex.printStackTrace();  }

    }

    public  static  void DoUserBackJs(String result)
    {

        final String jsCallStr=String.format("cc.onUserBack("+result+");");
        appActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                PPLogUtil.i("runOnGLThread: jsCallStr == "+jsCallStr);
                Cocos2dxJavascriptJavaBridge.evalString(jsCallStr);
            }
        });

    }
    private static String buildTransactionId(String type) {
        // A null type yields only the millisecond count.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Keys are joined in sorted order as k=v&. Null or empty values and the keys sign and key are
     * skipped. key=pay_key is appended last, and the MD5 hex is uppercased. Example: {a=1, b=""}
     * signs "a=1&key=K".
     */
    public static String createSign(SortedMap<String, Object> packageParams) {
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, Object> entry : packageParams.entrySet()) {
            String k = entry.getKey();
            Object v = entry.getValue();
            if (null != v && !"".equals(v)
                    && !"sign".equals(k) && !"key".equals(k)) {
                sb.append(k + "=" + v + "&");
            }
        }
            sb.append("key=" + Constants.pay_key);
        return getMessageDigest(sb.toString()).toUpperCase();
    }


    /**
     * 获取MessageDigest MD5
     *
     * @param sb
     * @return
     */
    public final static String getMessageDigest(String sb) {
        String digestMessage = null;
        try {
            MessageDigest mdTemp = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII values hash according to
            // that encoding.
            mdTemp.update(sb.getBytes());
            byte[] md = mdTemp.digest();
            StringBuffer buf = new StringBuffer("");
            for (int i = 0; i < md.length; i++) {
                int c = md[i];
                // signed byte to 0..255, two hex digits each
                if (c<0){  c +=256;  }
                // Worked values: byte -1 becomes 255 and gives "ff"; byte 10 gets a leading zero
                // and gives "0a".
                if (c<16){  buf.append("0");  }
                buf.append(Integer.toHexString(c));
            }
            digestMessage = buf.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Returns null only when MD5 is unavailable.
        return digestMessage;
    }

    public static String getUserDevice(){

        PPLogUtil.i(" GxPay.getUserDevice2.");
        return CommPay.getDeviceID();
    }

    public static int getUserStatus(){

        String deviceid = CommPay.getDeviceID();
        String pkg= WindPPUtil.pkgname;
        // When the package name is empty, it is filled once through WindPPUtil and then read
        // again.
        if(pkg==null || pkg.length()<1) {
            WindPPUtil.getUMengName(appActivity);
            pkg = WindPPUtil.pkgname;
        }

        String url=CommPay.WEB_HOST+"miz_login.jsp?Action=getstatus&pkg="+pkg+"&deviceid="+deviceid+"&openId="+"";
        PPLogUtil.i(" GxPay.getUserStatus.url=",url);
        // comp is appended after the log line, so the logged URL leaves it out.
        url = url+"&comp="+ Constants.comp_name;
        // The request is sent through sendGetToPost with the pay key.
        byte []buf= Util.sendGetToPost(appActivity,url,"getstatusV",Constants.pay_key);
        if(buf!=null&&buf.length>0){
            String ret =new String(buf);
            PPLogUtil.i(" GxPay.getUserStatus.ret=",ret);
            // Only a body of exactly "1" counts as status 1. A missing, empty or any other reply
            // returns 0.
            if("1".equals(ret))
            {
                return 1;
            }
        }
        return 0;
    }
    public static int getIsHw() {
        // Always reports 0.
        return 0;
    }



}
