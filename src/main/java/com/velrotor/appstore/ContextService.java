/*
 * Sends a set of form-encoded POST requests to a remote service and returns each raw response
 * string. Every public operation appends a fixed path to baseUrl to build its URL. It then gathers
 * NameValuePair entries beginning with accountStb and passes both to the HttpManager instance's
 * executePost. Callers must set baseUrl and account, through the two-argument constructor or the
 * setters, before any operation except querySysTime; until then those operations return null
 * without sending anything. The class keeps no state beyond these two values and the HttpManager
 * reference, so its operations can be called in any order.
 */
package com.velrotor.appstore;

import com.velrotor.appstore.beans.InternalRequest;
import com.velrotor.appstore.beans.OtherAttributeRequest;
import com.velrotor.appstore.common.HttpManager;
import com.velrotor.appstore.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Serializable with a fixed serialVersionUID. baseUrl and account are plain mutable fields read on
 * every call, so a setter call redirects every later request made through the same instance.
 */
public class ContextService implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Obtained from HttpManager.getInstance() as each instance is built, whichever constructor is
     * used, and used for every request this class sends.
     */
    private HttpManager httpManager = HttpManager.getInstance();
    private String baseUrl;
    private String account;

    /**
     * Leaves baseUrl and account null. Until both setters are called, every guarded method returns
     * null, and querySysTime starts its URL with the text null, as StringBuffer.append does with a
     * null String.
     */
    public ContextService() {
    }

    /**
     * Stores both values as given, without checks; blank values are caught only later, by the
     * guard at the top of each operation.
     */
    public ContextService(String baseUrl, String account) {
        this.baseUrl = baseUrl;
        this.account = account;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * No separator is inserted before the paths, which all start with a slash, so baseUrl B gives
     * B/iptv/systime/query.py and a value ending in a slash yields a double slash.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getAccount() {
        return account;
    }

    /**
     * Sent as the accountStb parameter on every request except querySysTime, so changing it
     * switches the account for all later calls.
     */
    public void setAccount(String account) {
        this.account = account;
    }

    //查询系统时间
    public String querySysTime() {
        // Unlike the other operations there is no blank check here, and null is passed as the
        // parameter list, so the request carries neither the account nor any form field.
        StringBuffer url = new StringBuffer();
        url.append(baseUrl);
        url.append("/iptv/systime/query.py");
        // The response from executePost is returned as is; no parsing or status check happens in
        // this class.
        String result = httpManager.executePost(url.toString(), null);
        return result;
    }


    //商品点数兑换信息新增或编辑
    public String rankSaveOrUpdate(String productCode, Integer rankPoints) {
        // result stays null when the guard fails, so null here means no request was sent; a caller
        // cannot tell that apart from a null coming back from executePost, if it ever returns one.
        String result = null;
        if (StringUtils.isBlank(getAccount()) || StringUtils.isBlank(baseUrl)) {
            return result;
        }
        StringBuffer url = new StringBuffer();
        url.append(baseUrl);
        url.append("/iptv/rank/rankSaveOrUpdate.py");

        // Parameter order is fixed: accountStb first, then the method arguments in their declared
        // order.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("accountStb", getAccount()));
        nameValuePairs.add(new BasicNameValuePair("productCode", productCode));
        // rankPoints is sent as its decimal text, so 50 becomes "50". A null rankPoints throws
        // NullPointerException here, after the guard has already passed.
        nameValuePairs.add(new BasicNameValuePair("rankPoints", rankPoints.toString()));
        result = httpManager.executePost(url.toString(), nameValuePairs);
        return result;
    }

    //商品等级兑换信息新增或编辑
    public String crossSaveOrUpdate(String productCode, Integer levels, String crossCodePoints) {
        String result = null;
        if (StringUtils.isBlank(getAccount()) || StringUtils.isBlank(baseUrl)) {
            return result;
        }
        StringBuffer url = new StringBuffer();
        url.append(baseUrl);
        url.append("/iptv/rank/crossSavaOrUpdate.py");

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("accountStb", getAccount()));
        nameValuePairs.add(new BasicNameValuePair("productCode", productCode));
        // levels is converted the same way as rankPoints. crossCodePoints is handed to
        // BasicNameValuePair as given, including null.
        nameValuePairs.add(new BasicNameValuePair("levels", levels.toString()));
        nameValuePairs.add(new BasicNameValuePair("crossCodePoints", crossCodePoints));
        result = httpManager.executePost(url.toString(), nameValuePairs);
        return result;
    }

    //商品等级兑换信息查询
    public String crossQuery(String productCode) {
        // Same guard and the same two parameters as the other single-product queries; only the
        // path differs.
        String result = null;
        if (StringUtils.isBlank(getAccount()) || StringUtils.isBlank(baseUrl)) {
            return result;
        }
        StringBuffer url = new StringBuffer();
        url.append(baseUrl);
        url.append("/iptv/rank/crossquery.py");

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("accountStb", getAccount()));
        nameValuePairs.add(new BasicNameValuePair("productCode", productCode));
        result = httpManager.executePost(url.toString(), nameValuePairs);
        return result;
    }


    //aid道具使用信息保存
    public String propsOrder(String productCode, String propsCode) {
        // Neither productCode nor propsCode is checked; the guard covers only account and baseUrl.
        String result = null;
        if (StringUtils.isBlank(getAccount()) || StringUtils.isBlank(baseUrl)) {
            return result;
        }
        StringBuffer url = new StringBuffer();
        url.append(baseUrl);
        url.append("/iptv/order/order.py");

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("accountStb", getAccount()));
        nameValuePairs.add(new BasicNameValuePair("productCode", productCode));
        nameValuePairs.add(new BasicNameValuePair("propsCode", propsCode));
        result = httpManager.executePost(url.toString(), nameValuePairs);
        return result;
    }

    //aid道具使用信息更新
    public String propsUpdate(String productCode, String propsCodeNum) {
        String result = null;
        if (StringUtils.isBlank(getAccount()) || StringUtils.isBlank(baseUrl)) {
            return result;
        }
        StringBuffer url = new StringBuffer();
        url.append(baseUrl);
        url.append("/iptv/order/update.py");

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("accountStb", getAccount()));
        nameValuePairs.add(new BasicNameValuePair("productCode", productCode));
        // propsCodeNum goes out under its own key, separate from the propsCode key used by
        // propsOrder, and both are posted under the /iptv/order prefix.
        nameValuePairs.add(new BasicNameValuePair("propsCodeNum", propsCodeNum));
        result = httpManager.executePost(url.toString(), nameValuePairs);
        return result;
    }

    //aid道具使用信息查询
    public String propsQuery(String productCode) {
        String result = null;
        if (StringUtils.isBlank(getAccount()) || StringUtils.isBlank(baseUrl)) {
            return result;
        }
        StringBuffer url = new StringBuffer();
        url.append(baseUrl);
        url.append("/iptv/order/query.py");

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("accountStb", getAccount()));
        nameValuePairs.add(new BasicNameValuePair("productCode", productCode));
        result = httpManager.executePost(url.toString(), nameValuePairs);
        return result;
    }

    //查询排行信息
    public String rankQuery(String productCode) {
        // Reads from the same /iptv/rank prefix that rankSaveOrUpdate and crossSaveOrUpdate write
        // to, sending only accountStb and productCode.
        String result = null;
        if (StringUtils.isBlank(getAccount()) || StringUtils.isBlank(baseUrl)) {
            return result;
        }
        StringBuffer url = new StringBuffer();
        url.append(baseUrl);
        url.append("/iptv/rank/query.py");

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("accountStb", getAccount()));
        nameValuePairs.add(new BasicNameValuePair("productCode", productCode));
        result = httpManager.executePost(url.toString(), nameValuePairs);
        return result;
    }

    //查询模式兑换信息
    public String moderankQuery(String productCode, Integer modeTpye) {
        String result = null;
        if (StringUtils.isBlank(getAccount()) || StringUtils.isBlank(baseUrl)) {
            return result;
        }
        StringBuffer url = new StringBuffer();
        url.append(baseUrl);
        url.append("/iptv/moderank/query.py");

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("accountStb", getAccount()));
        nameValuePairs.add(new BasicNameValuePair("productCode", productCode));
        // The form key is spelled modeTpye, matching the parameter name. Renaming the key string
        // changes what the service receives. A null modeTpye throws NullPointerException on
        // toString.
        nameValuePairs.add(new BasicNameValuePair("modeTpye", modeTpye.toString()));
        result = httpManager.executePost(url.toString(), nameValuePairs);
        return result;
    }

    //模式兑换信息新增或编辑
    public String moderankSaveOrUpdate(String productCode, Integer modeTpye, Integer rankPoints) {
        String result = null;
        if (StringUtils.isBlank(getAccount()) || StringUtils.isBlank(baseUrl)) {
            return result;
        }
        StringBuffer url = new StringBuffer();
        url.append(baseUrl);
        url.append("/iptv/moderank/saveOrUpdate.py");

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("accountStb", getAccount()));
        nameValuePairs.add(new BasicNameValuePair("productCode", productCode));
        // Both Integers pass through toString, so if either is null, a NullPointerException is
        // thrown before executePost is reached.
        nameValuePairs.add(new BasicNameValuePair("modeTpye", modeTpye.toString()));
        nameValuePairs.add(new BasicNameValuePair("rankPoints", rankPoints.toString()));
        result = httpManager.executePost(url.toString(), nameValuePairs);
        return result;
    }

    //查询抽奖信息
    public String lotteryQuery(String productCode) {
        // Uses the same two-parameter shape as rankQuery, under the /iptv/lottery prefix.
        String result = null;
        if (StringUtils.isBlank(getAccount()) || StringUtils.isBlank(baseUrl)) {
            return result;
        }
        StringBuffer url = new StringBuffer();
        url.append(baseUrl);
        url.append("/iptv/lottery/query.py");

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("accountStb", getAccount()));
        nameValuePairs.add(new BasicNameValuePair("productCode", productCode));
        result = httpManager.executePost(url.toString(), nameValuePairs);
        return result;
    }

    //查询内部AID属性值
    public String internalQuery(InternalRequest internalRequest) {
        String result = null;
        // The request object itself is checked for null, so a missing request returns null instead
        // of throwing; its individual fields are not checked.
        if (null == internalRequest || StringUtils.isBlank(getAccount())
                || StringUtils.isBlank(baseUrl)) {
            return result;
        }
        StringBuffer url = new StringBuffer();
        url.append(baseUrl);
        url.append("/iptv/internal/query.py");

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("accountStb", getAccount()));
        nameValuePairs.add(new BasicNameValuePair("coordinate", internalRequest.getCoordinate()));
        nameValuePairs.add(new BasicNameValuePair("geography", internalRequest.getGeography()));
        nameValuePairs.add(new BasicNameValuePair("imagePath", internalRequest.getImagePath()));
        nameValuePairs.add(new BasicNameValuePair("productCode", internalRequest.getProductCode()));
        nameValuePairs.add(new BasicNameValuePair("propsCodesNums", internalRequest
                .getPropsCodesNums()));
        nameValuePairs.add(new BasicNameValuePair("textPath", internalRequest.getTextPath()));
        // getExchange() is the only value here that needs toString, which throws
        // NullPointerException if it returns null. The String getters above pass null straight to
        // BasicNameValuePair.
        nameValuePairs
                .add(new BasicNameValuePair("exchange", internalRequest.getExchange().toString()));
        result = httpManager.executePost(url.toString(), nameValuePairs);
        return result;
    }

    //添加更新AID属性值
    public String internalSave(InternalRequest internalRequest) {
        String result = null;
        if (null == internalRequest || StringUtils.isBlank(getAccount())
                || StringUtils.isBlank(baseUrl)) {
            return result;
        }
        StringBuffer url = new StringBuffer();
        url.append(baseUrl);
        // Sends exactly the same eight parameters as internalQuery; only the path differs, so a
        // change to one parameter list affects the two calls differently unless both are edited.
        url.append("/iptv/internal/saveOrUpdate.py");

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("accountStb", getAccount()));
        nameValuePairs.add(new BasicNameValuePair("coordinate", internalRequest.getCoordinate()));
        nameValuePairs.add(new BasicNameValuePair("geography", internalRequest.getGeography()));
        nameValuePairs.add(new BasicNameValuePair("imagePath", internalRequest.getImagePath()));
        nameValuePairs.add(new BasicNameValuePair("productCode", internalRequest.getProductCode()));
        nameValuePairs.add(new BasicNameValuePair("propsCodesNums", internalRequest
                .getPropsCodesNums()));
        nameValuePairs.add(new BasicNameValuePair("textPath", internalRequest.getTextPath()));
        nameValuePairs
                .add(new BasicNameValuePair("exchange", internalRequest.getExchange().toString()));
        result = httpManager.executePost(url.toString(), nameValuePairs);
        return result;
    }


    //查询额外绑定aid属性值
    public String otherQuery(OtherAttributeRequest otherAttributeRequest) {
        String result = null;
        if (null == otherAttributeRequest || StringUtils.isBlank(getAccount())
                || StringUtils.isBlank(baseUrl)) {
            return result;
        }
        StringBuffer url = new StringBuffer();
        url.append(baseUrl);
        url.append("/iptv/aidother/query.py");
        // Eleven parameters are built: accountStb, productCode, three string fields added in the
        // order One, Three, Two, then key and five numeric fields, each converted with toString.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("accountStb", getAccount()));
        nameValuePairs.add(new BasicNameValuePair("productCode", otherAttributeRequest
                .getProductCode()));
        nameValuePairs.add(new BasicNameValuePair("varStrOne", otherAttributeRequest
                .getVarStrOne()));
        nameValuePairs.add(new BasicNameValuePair("varStrThree", otherAttributeRequest
                .getVarStrThree()));
        nameValuePairs.add(new BasicNameValuePair("varStrTwo", otherAttributeRequest
                .getVarStrTwo()));
        // Each toString call from here on throws NullPointerException if its getter returns null,
        // so key, varDouble, varFloat and all three int fields must be set even for a query.
        nameValuePairs.add(new BasicNameValuePair("key", otherAttributeRequest.getKey().toString()));
        nameValuePairs.add(new BasicNameValuePair("varDouble", otherAttributeRequest.getVarDouble()
                .toString()));
        nameValuePairs.add(new BasicNameValuePair("varFloat", otherAttributeRequest.getVarFloat()
                .toString()));
        nameValuePairs.add(new BasicNameValuePair("varIntOne", otherAttributeRequest.getVarIntOne()
                .toString()));
        nameValuePairs.add(new BasicNameValuePair("varIntThree", otherAttributeRequest
                .getVarIntThree().toString()));
        nameValuePairs.add(new BasicNameValuePair("varIntTwo", otherAttributeRequest.getVarIntTwo()
                .toString()));
        result = httpManager.executePost(url.toString(), nameValuePairs);
        return result;
    }

    //添加修改额外绑定aid属性值
    public String otherSave(OtherAttributeRequest otherAttributeRequest) {
        String result = null;
        if (null == otherAttributeRequest || StringUtils.isBlank(getAccount())
                || StringUtils.isBlank(baseUrl)) {
            return result;
        }
        StringBuffer url = new StringBuffer();
        url.append(baseUrl);
        // Builds the same eleven parameters, in the same order, as otherQuery; only the path
        // differs.
        url.append("/iptv/aidother/saveOrUpdate.py");
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("accountStb", getAccount()));
        nameValuePairs.add(new BasicNameValuePair("productCode", otherAttributeRequest
                .getProductCode()));
        nameValuePairs.add(new BasicNameValuePair("varStrOne", otherAttributeRequest
                .getVarStrOne()));
        nameValuePairs.add(new BasicNameValuePair("varStrThree", otherAttributeRequest
                .getVarStrThree()));
        nameValuePairs.add(new BasicNameValuePair("varStrTwo", otherAttributeRequest
                .getVarStrTwo()));
        nameValuePairs.add(new BasicNameValuePair("key", otherAttributeRequest.getKey().toString()));
        nameValuePairs.add(new BasicNameValuePair("varDouble", otherAttributeRequest.getVarDouble()
                .toString()));
        nameValuePairs.add(new BasicNameValuePair("varFloat", otherAttributeRequest.getVarFloat()
                .toString()));
        nameValuePairs.add(new BasicNameValuePair("varIntOne", otherAttributeRequest.getVarIntOne()
                .toString()));
        nameValuePairs.add(new BasicNameValuePair("varIntThree", otherAttributeRequest
                .getVarIntThree().toString()));
        nameValuePairs.add(new BasicNameValuePair("varIntTwo", otherAttributeRequest.getVarIntTwo()
                .toString()));
        result = httpManager.executePost(url.toString(), nameValuePairs);
        return result;
    }


    //商品校验本盒
    public String verifySave(String productCode) {
        // Posts to the verify save path with only accountStb and productCode. A null productCode
        // is passed through as given, since only account and baseUrl are guarded.
        String result = null;
        if (StringUtils.isBlank(getAccount()) || StringUtils.isBlank(baseUrl)) {
            return result;
        }
        StringBuffer url = new StringBuffer();
        url.append(baseUrl);
        url.append("/iptv/verify/saveOrUpdate.py");
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("accountStb", getAccount()));
        nameValuePairs.add(new BasicNameValuePair("productCode", productCode));
        result = httpManager.executePost(url.toString(), nameValuePairs);
        return result;
    }

    //查询商品校验记录
    public String verifyQuery(String productCode) {
        // Reads under the same /iptv/verify prefix that verifySave writes to, with the same two
        // parameters.
        String result = null;
        if (StringUtils.isBlank(getAccount()) || StringUtils.isBlank(baseUrl)) {
            return result;
        }
        StringBuffer url = new StringBuffer();
        url.append(baseUrl);
        url.append("/iptv/verify/query.py");
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("accountStb", getAccount()));
        nameValuePairs.add(new BasicNameValuePair("productCode", productCode));
        result = httpManager.executePost(url.toString(), nameValuePairs);
        return result;
    }
}
