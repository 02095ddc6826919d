/*
 * Keeps one process-wide store of CommonAccount records keyed by game account id, plus the account
 * marked as current, and persists the store as a single file in the app's files directory. The
 * file holds a JSON object that maps each id to that account's toJsonString text, Base64-encoded
 * and then AES-encrypted; load reverses those steps in the opposite order. getInstance creates the
 * single instance, and init runs load once, the first time a non-null Context arrives. saveAccount
 * clears everything before inserting, so at most one account remains stored after any save.
 */
package com.branelin.sdk.login.account;

import android.content.Context;

import com.base.log.JMData;
import com.base.util.Base64;
import com.base.util.JsonUtil;
import com.base.util.encrypt.AESencryptUtil;
import com.base.util.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class CommonAccountManager {

    /**
     * Created lazily by getInstance and shared by every caller.
     */
    static CommonAccountManager instance;
    protected String filePath = null;
    private String encryptKey = null;
    private final String storeFileName = ".a.pt";

    private LinkedHashMap<String, CommonAccount> accounts;
    private CommonAccount currentAccount;
    /**
     * Set to true even when load throws, so a file that fails to load is not retried on later
     * calls.
     */
    Boolean initialized;

    private CommonAccountManager() {
        accounts = new LinkedHashMap<String, CommonAccount>();
        currentAccount = null;
        initialized = false;
    }

    /**
     * Every call passes its context to init, so an instance first created with a null context
     * stays uninitialized until a later call supplies one.
     */
    public static CommonAccountManager getInstance(Context context) {
        if (instance != null) {
            instance.init(context);
            return instance;
        }
        synchronized (CommonAccountManager.class) {
            if (instance != null) {
                instance.init(context);
                return instance;

            } else {
                instance = new CommonAccountManager();
                instance.init(context);
                return instance;
            }
        }
    }

    private void init(Context context) {
        if (initialized) {
            return;
        }
        if (context == null) return;
        // Locks on the file-name constant and checks the flag again inside the lock, so two
        // threads cannot both run load.
        synchronized (storeFileName) {
            if (!initialized) {

                try {
                    encryptKey = getEncryptKey(context);
                    // filePath stays null until this line runs, and save refuses to write while it
                    // is null.
                    filePath = context.getFilesDir().getAbsolutePath() + File.separator + storeFileName;
                    load();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                initialized = true;
            }
        }
    }

    private String getEncryptKey(Context context) {
        return "PLACEHOLDER_KEY_";
    }


    /**
     * A missing file is not an error: the method returns true and leaves the map unchanged. A
     * read, decrypt or parse failure returns false, and the map keeps whatever was loaded before
     * the failure.
     */
    private boolean load() {
        FileInputStream inputStream = null;

        try {
            FileUtils.makeDirs(filePath);
            inputStream = new FileInputStream(filePath);

        } catch (FileNotFoundException e) {
        }
        if (inputStream != null) {
            boolean needSave;
            try {
                String file = FileUtils.readFileAsString(inputStream);
                file = new AESencryptUtil(encryptKey).decrypt(file);
                file = Base64.decode(file, "UTF-8");
                JSONObject payload = new JSONObject(file);
                // Loaded entries overwrite in-memory ones with the same id. If the map already
                // held entries before the load, the merged result is written back afterwards.
                needSave = accounts.size() > 0;
                for (Iterator i = payload.keys(); i.hasNext(); ) {
                    String key = (String) i.next();
                    String accountJsonStr = JsonUtil.getString(payload, key, null);
                    try {
                        CommonAccount account = CommonAccount.fromJson(accountJsonStr);
                        accounts.put(key, account);
                    } catch (Throwable ignore) {
                        ignore.printStackTrace();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (needSave) {
                save();
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Publishes the game account id as the global "account_id" parameter through JMData, then
     * makes this account the only stored one. A null account clears storage, because the put in
     * saveAccount throws and is caught.
     */
    public void setCurrentAccount(CommonAccount account) {

        currentAccount = account;
        if (account != null) {
            JMData.setGlobalParam("account_id", account.getGameAccountId());
        }
        saveAccount(account);
    }

    /**
     * Rewrites the whole map each time: the payload is Base64-encoded first and then encrypted,
     * the opposite order to load. Returns false before init has set filePath or when the file
     * cannot be opened.
     */
    protected boolean save() {
        if (filePath == null) {
            return false;
        }
        FileUtils.makeDirs(filePath);

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(filePath);
        } catch (Exception ignore) {
        }
        if (outputStream != null) {
            try {
                JSONObject payload = new JSONObject();
                for (String key : accounts.keySet()) {
                    CommonAccount account = accounts.get(key);
                    String accountStr = account.toJsonString();
                    payload.put(key, accountStr);
                }
                String file = Base64.encode(payload.toString(), "UTF-8");
                file = new AESencryptUtil(encryptKey).encrypt(file);
                FileUtils.writeStringToFile(outputStream, file);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;

    }

    public CommonAccount getCurrentAccount() {
        return currentAccount;
    }


    /**
     * Empties the map and deletes the file first, so after this call the store holds only this
     * account.
     */
    public boolean saveAccount(CommonAccount account) {
        clear();
        try {
            accounts.put(account.getGameAccountId(), account);
            return save();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Returns the account with the latest lastLoginTime, or null when none are stored.
     */
    public CommonAccount getFirstAccount() {
        List<CommonAccount> all = getAccountsSorted();
        if (all.size() > 0) {
            return all.get(0);
        }
        return null;
    }

    /**
     * A null account throws inside the try block, so the method returns false and saves nothing.
     */
    public boolean removeAccount(CommonAccount account) {

        try {
            accounts.remove(account.getGameAccountId());
            return save();
        } catch (Exception ignore) {
            return false;
        }
    }

    public int getAccountCount() {
        return accounts.size();
    }

    /**
     * save first writes an empty payload, then the file is deleted, so the next load finds no
     * file. Always returns true, whatever happens to the file.
     */
    public boolean clear() {
        accounts.clear();
        save();
        if (filePath != null) {
            // delete account data file
            File file = new File(filePath);
            try {
                if (file.exists() && file.isFile()) {
                    file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Returns a sorted copy, newest login first: times 100, 300 and 200 come out as 300, 200, 100.
     * Collections.sort is stable, so accounts with equal times keep their insertion order from the
     * map.
     */
    public List<CommonAccount> getAccountsSorted() {
        List<CommonAccount> all = new ArrayList<CommonAccount>();
        all.addAll(accounts.values());
        Collections.sort(all, new Comparator() {
            private int compareAccounts(CommonAccount lfs, CommonAccount rfs) {
                if (lfs.getLastLoginTime() > rfs.getLastLoginTime()) {
                    return -1;
                } else if (lfs.getLastLoginTime() < rfs.getLastLoginTime()) {
                    return 1;
                } else {
                    return 0;
                }
            }

            @Override
            public int compare(Object o1, Object o2) {
                return this.compareAccounts((CommonAccount) o1, (CommonAccount) o2);
            }
        });
        return all;
    }


}
