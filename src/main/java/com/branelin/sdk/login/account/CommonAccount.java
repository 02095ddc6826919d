/*
 * Holds a game account's id, session token, quick-relogin credentials, linked third-party accounts
 * and last login time, and converts it to and from JSON. fromJson restores a stored account and
 * keeps its saved login time, while fromJsonTouched stamps the current time; both go through
 * parseJson, which returns null when any required field is missing. toJsonString writes the full
 * record, including the relogin block, and is the form CommonAccountManager persists; toJson
 * writes the ids, token, time and links. addLinkAccount adds linked accounts without repeating an
 * id, and the has methods query them by id or by type.
 */
package com.branelin.sdk.login.account;

import com.base.util.StringUtil;
import com.branelin.core.transform.BranelinTransformSourceAction;
import com.branelin.sdk.login.BaseAdditionAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonAccount implements BranelinTransformSourceAction {
    String gameAccountId = ""; // 游戏账号 ID
    String sessionToken = "";
    ReloginInfo relogin = null; // 快速登录信息
    List<LinkAccountInfo> linkAccounts = new ArrayList<LinkAccountInfo>(); // 关联账号
    /**
     * Milliseconds since the epoch; CommonAccountManager sorts accounts on it with the newest
     * first. It stays 0 until a parse sets it.
     */
    long lastLoginTime = 0;

    /**
     * Private, so every instance comes from parseJson with its fields filled from JSON.
     */
    private CommonAccount() {

    }

    /**
     * The text is parsed twice: parseJson reads the required fields, then this second pass reads
     * last_login_time, which parseJson ignores. A missing key leaves the time at 0.
     */
    public static CommonAccount fromJson(String json) {
        CommonAccount account = parseJson(json);
        if (account != null) {
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonObj != null) {
                account.lastLoginTime = jsonObj.optLong(JsonKeys.lastLoginTimeKey, account.lastLoginTime);
            }
        }
        return account;
    }

    /**
     * For freshly received account data: the login time becomes now, so the account sorts first
     * among stored accounts.
     */
    public static CommonAccount fromJsonTouched(String json) {
        CommonAccount account = parseJson(json);
        if (account != null) {
            account.lastLoginTime = System.currentTimeMillis();
        }
        return account;
    }

    /**
     * Requires game_account_id, session_token and a relogin object holding account_type,
     * account_id, token and expire_at; if any of them is missing, the get call throws and the
     * method returns null. link_accounts is optional. For example, input with those keys and no
     * link_accounts gives an account with an empty link list.
     */
    private static CommonAccount parseJson(String json) {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonObj != null) {
            try {
                CommonAccount account = new CommonAccount();
                account.gameAccountId = jsonObj.getString(JsonKeys.gameAccountIdKey);
                account.sessionToken = jsonObj.getString(JsonKeys.sessionTokenKey);
                JSONObject relogin = jsonObj.getJSONObject(JsonKeys.reloginKey);
                // relogin account
                ReloginInfo reloginInfo = new ReloginInfo();
                reloginInfo.accountType = relogin.getString(JsonKeys.accountTypeKey);
                reloginInfo.accountId = relogin.getString(JsonKeys.accountIdKey);
                reloginInfo.token = relogin.getString(JsonKeys.tokenKey);
                reloginInfo.expireAt = relogin.getLong(JsonKeys.expireAtKey);
                account.relogin = reloginInfo;
                // link accounts
                JSONArray linkAccounts = jsonObj.has(JsonKeys.linkAccountsKey) ? jsonObj.getJSONArray(JsonKeys.linkAccountsKey) : new JSONArray();
                int linkCount = linkAccounts.length();
                for (int i = 0; i < linkCount; ++i) {
                    Object linkAccount = linkAccounts.get(i);
                    // Entries that are not objects, such as strings or numbers, are skipped
                    // instead of failing the whole parse.
                    if (linkAccount != null && (linkAccount instanceof JSONObject)) {
                        LinkAccountInfo info = new LinkAccountInfo();
                        info.type = ((JSONObject) linkAccount).getString(JsonKeys.typeKey);
                        info.id = ((JSONObject) linkAccount).getString(JsonKeys.idKey);
                        account.linkAccounts.add(info);
                    }
                }
                return account;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public JSONObject toJson() {
        // Each put has its own try block, so a failure on one key still leaves the others written.
        JSONObject gameAccount = new JSONObject();
        try {
            gameAccount.put(JsonKeys.gameAccountIdKey, gameAccountId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            gameAccount.put(JsonKeys.sessionTokenKey, sessionToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            gameAccount.put(JsonKeys.lastLoginTimeKey, lastLoginTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray array = new JSONArray();
        for (LinkAccountInfo linkAccount : linkAccounts) {
            try {
                // An entry that fails to serialize is dropped silently, and the rest are still
                // written.
                array.put(linkAccount.toJson());
            } catch (Throwable e) {
            }
        }
        try {
            gameAccount.put(JsonKeys.linkAccountsKey, array);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return gameAccount;
    }

    /**
     * Duplicates are detected only by account id. A null account, or an id already present, leaves
     * the list unchanged. Blank ids never count as present, so each call with a blank id appends
     * another entry.
     */
    public void addLinkAccount(BaseAdditionAccount account) {
        if (account == null) {
            return;
        }
        if (!hasLinkAccountId(account.getAccountId())) {
            LinkAccountInfo info = new LinkAccountInfo();
            info.type = account.getAccountTypeName();
            info.id = account.getAccountId();
            linkAccounts.add(info);

        }
    }

    /**
     * Compares resolved type names. A stored type string that matches no constant resolves to
     * unknown, so passing AccountType.unknown matches such entries, and a null argument always
     * returns false.
     */
    public boolean hasLinkAccountOfType(BaseAdditionAccount.AccountType accountType) {
        if (accountType != null) {
            for (LinkAccountInfo i : linkAccounts) {
                if (accountType.getName().equals(i.getAccountType().getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Map<String, Object> toMap() {
        return null;
    }

    /**
     * Full serialization used for persistence. The relogin block is written only when relogin is
     * non-null, and the link_accounts key only when at least one link exists.
     */
    public String toJsonString() {
        JSONObject gameAccount = new JSONObject();
        try {
            gameAccount.put(JsonKeys.gameAccountIdKey, gameAccountId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            gameAccount.put(JsonKeys.sessionTokenKey, sessionToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            gameAccount.put(JsonKeys.lastLoginTimeKey, lastLoginTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (relogin != null) {
            JSONObject reloginJson = new JSONObject();
            try {
                reloginJson.put(JsonKeys.accountTypeKey, relogin.accountType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                reloginJson.put(JsonKeys.accountIdKey, relogin.accountId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                reloginJson.put(JsonKeys.tokenKey, relogin.token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                reloginJson.put(JsonKeys.expireAtKey, relogin.expireAt);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                gameAccount.put(JsonKeys.reloginKey, reloginJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // When the list is empty the key is omitted; parseJson treats an absent key as an empty
        // list, so the link list reads back the same.
        if (linkAccounts.size() > 0) {
            JSONArray linkAccounts = new JSONArray();
            for (LinkAccountInfo linkAccount : this.linkAccounts) {
                JSONObject linkAccountJson = new JSONObject();
                try {
                    linkAccountJson.put(JsonKeys.typeKey, linkAccount.type);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    linkAccountJson.put(JsonKeys.idKey, linkAccount.id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                linkAccounts.put(linkAccountJson);
            }
            try {
                gameAccount.put(JsonKeys.linkAccountsKey, linkAccounts);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return gameAccount.toString();
    }

    /**
     * A null or blank id never matches; otherwise the comparison is exact and case-sensitive.
     */
    public boolean hasLinkAccountId(String accountId) {
        if (!StringUtil.isBlank(accountId)) {
            for (LinkAccountInfo i : linkAccounts) {
                if (accountId.equals(i.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getGameAccountId() {
        return gameAccountId;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public ReloginInfo getRelogin() {
        return relogin;
    }

    /**
     * Returns the live list, so changes made by a caller affect this account and whatever is saved
     * next.
     */
    public List<LinkAccountInfo> getLinkAccounts() {
        return linkAccounts;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    /**
     * These key names are shared by the read and write paths and define the stored format.
     * Renaming one stops files written under the old name from parsing.
     */
    private static class JsonKeys {
        public static final String gameAccountIdKey = "game_account_id";
        public static final String sessionTokenKey = "session_token";
        public static final String reloginKey = "relogin";
        public static final String accountTypeKey = "account_type";
        public static final String accountIdKey = "account_id";
        public static final String tokenKey = "token";
        public static final String expireAtKey = "expire_at";
        public static final String linkAccountsKey = "link_accounts";
        public static final String typeKey = "type";
        public static final String idKey = "id";
        public static final String lastLoginTimeKey = "last_login_time";
    }


    /**
     * Quick-relogin credentials, set only by parseJson. accountType is kept as the raw string and
     * resolved again on each getAccountType call.
     */
    public static class ReloginInfo {
        String accountType = "";
        String accountId = "";
        String token = "";
        long expireAt = 0;

        private ReloginInfo() {

        }

        public BaseAdditionAccount.AccountType getAccountType() {
            // An unrecognised string yields AccountType.unknown, not null.
            return BaseAdditionAccount.AccountType.fromString(accountType);
        }

        public String getAccountId() {
            return accountId;
        }

        public String getToken() {
            return token;
        }

        public long getExpireAt() {
            return expireAt;
        }
    }

    /**
     * A linked account stored as a type string and an id. addLinkAccount fills the type from
     * getAccountTypeName, so it round-trips through AccountType.fromString.
     */
    public static class LinkAccountInfo implements BranelinTransformSourceAction {
        String type = ""; // 账号类型
        String id = ""; // 账号 ID

        private LinkAccountInfo() {

        }

        @Override
        public JSONObject toJson() {
            JSONObject linkAccountJson = new JSONObject();
            try {
                linkAccountJson.put(JsonKeys.typeKey, type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                linkAccountJson.put(JsonKeys.idKey, id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return linkAccountJson;
        }

        @Override
        public Map<String, Object> toMap() {
            return null;
        }

        public BaseAdditionAccount.AccountType getAccountType() {
            return BaseAdditionAccount.AccountType.fromString(type);
        }

        public String getId() {
            return id;
        }
    }
}
