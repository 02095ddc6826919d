/*
 * Parses a server update description from JSON into a record saying whether to download files
 * directly or send the user to a store, whether the update is mandatory, and where the prompt UI
 * comes from. The static parse builds the outer record. It hands the optional shop object to
 * ShopInfo.parse and each download entry to DownloadFileBean.parse, dropping entries that fail. A
 * record is returned only when isValid accepts it, so callers get either null or a usable DOWNLOAD
 * or SHOP record. findDownloadFile then picks a file by its type string.
 */
package com.branelin.sdk.apkupdate;

import com.base.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkUpdateInfo {

    /**
     * Allowed values of the method field. Comparison is exact and case-sensitive, so "download"
     * fails isValid.
     */
    public static final String TYPE_DOWNLOAD = "DOWNLOAD";
    public static final String TYPE_SHOP = "SHOP";

    /**
     * The false default never survives parse, because is_mandatory is read with getBoolean and a
     * missing key aborts the parse.
     */
    private boolean isMandatory = false;

    private String method;
    private String messageUrl;
    private List<DownloadFileBean> downloadFiles = new ArrayList<>();
    private ShopInfo shopInfo;

    /**
     * Private, so instances come only from parse.
     */
    private ApkUpdateInfo() {

    }

    /**
     * Returns null instead of throwing. For example,
     * {"method":"SHOP","message_url":"u","is_mandatory":false,"shop_info":{"type":"t","url":"x"}}
     * yields a record, while the same JSON without shop_info yields null because isValid needs
     * shop info.
     */
    public static ApkUpdateInfo parse(String json) {
        try {
            ApkUpdateInfo updateInfo = new ApkUpdateInfo();
            JSONObject jsonObject = new JSONObject(json);
            // method, message_url and is_mandatory are required. A missing or wrongly typed key
            // throws, and the whole parse returns null.
            updateInfo.method = jsonObject.getString("method");

            // shop_info is optional: optJSONObject gives null when it is absent, and
            // ShopInfo.parse turns null into null.
            updateInfo.shopInfo = ShopInfo.parse(jsonObject.optJSONObject("shop_info"));

            updateInfo.messageUrl = jsonObject.getString("message_url");
            updateInfo.isMandatory = jsonObject.getBoolean("is_mandatory");
            // download_files is optional. An entry that is not an object makes getJSONObject throw
            // and fails the whole parse. An object missing a field is only skipped, because
            // DownloadFileBean.parse returns null for it.
            JSONArray filesArray = jsonObject.optJSONArray("download_files");
            if (filesArray != null) {
                for (int i = 0, len = filesArray.length(); i < len; i++) {
                    DownloadFileBean file = DownloadFileBean.parse(filesArray.getJSONObject(i));
                    if (file != null) {
                        updateInfo.downloadFiles.add(file);
                    }
                }
            }
            return updateInfo.isValid() ? updateInfo : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * DOWNLOAD needs at least one APK-typed entry, so OBB entries alone are rejected. SHOP needs
     * parsed shop info. Any other method, including null, is invalid.
     */
    private boolean isValid() {
        if (TYPE_DOWNLOAD.equals(method)) {
            for (DownloadFileBean downloadFile : downloadFiles) {
                if (DownloadFileBean.TYPE_APK.equals(downloadFile.type)) {
                    return true;
                }
            }
        } else if (TYPE_SHOP.equals(method)) {
            return shopInfo != null;
        }
        return false;
    }

    /**
     * 根据type查找downloadFile
     */
    public DownloadFileBean findDownloadFile(String type) {
        // A null or blank type returns null without scanning. When several entries share a type,
        // the first in list order wins.
        if (StringUtil.isBlank(type)) {
            return null;
        }
        for (DownloadFileBean bean : downloadFiles) {
            if (type.equals(bean.getType())) {
                return bean;
            }
        }
        return null;
    }

    /**
     * 获取升级方式
     *
     * @return DOWNLOAD代表自动升级，SHOP代表跳转商店
     */
    public String getMethod() {
        return method;
    }

    /**
     * Stores the given list reference as is. getDownloadFiles later returns that same reference.
     */
    public void setDownloadFiles(List<DownloadFileBean> downloadFiles) {
        this.downloadFiles = downloadFiles;
    }

    /**
     * 获取跳转商店信息，SHOP才适用。
     */
    public ShopInfo getShopInfo() {
        return shopInfo;
    }

    /**
     * 获取提示界面URL
     *
     * @return 弹框URL，用于获取弹框UI
     */
    public String getMessageUrl() {
        return messageUrl;
    }

    /**
     * 是否强制升级
     *
     * @return true为强制更新，false为非强制。
     */
    public boolean isMandatory() {
        return isMandatory;
    }

    public List<DownloadFileBean> getDownloadFiles() {
        return downloadFiles;
    }

    @Override
    public String toString() {
        return "ApkUpdateInfo{" +
                "method='" + method + '\'' +
                ", shop_info='" + shopInfo + '\'' +
                ", message_url='" + messageUrl + '\'' +
                ", is_mandatory=" + isMandatory +
                ", download_files=" + downloadFiles +
                '}';
    }

    /**
     * Store target used by the SHOP method. type and url are required, while package_name is
     * optional.
     */
    public static class ShopInfo {
        String url;
        String type;
        String packageName = "";

        private ShopInfo() {
        }

        public static ShopInfo parse(JSONObject jsonObject) {
            if (jsonObject != null) {
                try {
                    ShopInfo shopInfo = new ShopInfo();
                    shopInfo.type = jsonObject.getString("type");
                    shopInfo.url = jsonObject.getString("url");
                    // optString falls back to the field's initial value when package_name is
                    // absent.
                    shopInfo.packageName = jsonObject.optString("package_name", shopInfo.packageName);
                    return shopInfo;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        public String getUrl() {
            return url;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getType() {
            return type;
        }

        @Override
        public String toString() {
            return "ShopInfo{" +
                    "type='" + type + '\'' +
                    ", url='" + url + '\'' +
                    ", package_name='" + packageName + '\'' +
                    '}';
        }
    }

    /**
     * One downloadable file. type, url and md5 are all required, so any missing key makes parse
     * return null and ApkUpdateInfo.parse drops the entry.
     */
    public static class DownloadFileBean {


        public static final String TYPE_APK = "APK";
        public static final String TYPE_OBB = "OBB";
        private String type;
        private String url;
        private String md5;

        private DownloadFileBean() {

        }

        public static DownloadFileBean parse(JSONObject jsonObject) {
            if (jsonObject != null) {
                try {
                    DownloadFileBean fileBean = new DownloadFileBean();
                    fileBean.type = jsonObject.getString("type");
                    fileBean.url = jsonObject.getString("url");
                    fileBean.md5 = jsonObject.getString("md5");
                    return fileBean;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * 获取下载文件类型
         *
         * @return APK/OBB
         */
        public String getType() {
            return type;
        }

        /**
         * 获取下载文件url
         *
         * @return 安装包下载地址
         */
        public String getUrl() {
            return url;
        }

        /**
         * 获取文件对应的md5，用于文件校验。
         *
         * @return md5字符串
         */
        public String getMd5() {
            return md5;
        }

        @Override
        public String toString() {
            return "DownloadFilesBean{" +
                    "type='" + type + '\'' +
                    ", url='" + url + '\'' +
                    ", md5='" + md5 + '\'' +
                    '}';
        }
    }
}
