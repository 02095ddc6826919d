/*
 * Defines the abstract base for an extra login account, which exposes a typed token and an account
 * id, plus two catalogs: AccountType, a closed set of named account-type objects, and AuthType,
 * string constants for kinds of authentication. Subclasses supply getAccountType, getToken and
 * getAccountId, and getAccountTypeName and getAuthType build on them with defaults.
 * AccountType.fromString maps a stored name back to its object by reflecting over the public
 * static fields, so any new public static AccountType constant becomes resolvable with no other
 * change.
 */
package com.branelin.sdk.login;

import java.lang.reflect.Field;


public abstract class BaseAdditionAccount<AccountToken> implements SdkLoginInfo {

    @Override
    public abstract AccountType getAccountType();

    public String getAccountTypeName() {
        AccountType type = getAccountType();
        // A null type is reported under the unknown name, so callers get a type name even when a
        // subclass returns no type.
        return (type == null ? AccountType.unknown : type).getName();
    }

    public abstract AccountToken getToken();

    @Override
    public abstract String getAccountId();

    @Override
    public String getAuthType() {
        // Returned for every subclass that does not override this method.
        return AuthType.deviceAuth;
    }

    public static class AccountType {
        public static final AccountType googlePlayGame = new AccountType("GOOGLE_PLAY_GAME");
        public static final AccountType device = new AccountType("DEVICE");
        public static final AccountType unknown = new AccountType("UNKNOW");
        public static final AccountType oppoNet = new AccountType("OPPO_NET");
        public static final AccountType vivoNet = new AccountType("VIVO_NET");
        String name = null;

        private AccountType(String name) {
            this.name = name;
        }

        /**
         * Scans the public fields of type AccountType and returns the first whose name equals
         * typeStr exactly. Null or unmatched input yields unknown, never null. For example,
         * "DEVICE" resolves to device, but "device" resolves to unknown because the comparison is
         * case-sensitive.
         */
        public static AccountType fromString(String typeStr) {
            Field[] fields = AccountType.class.getFields();
            AccountType result = unknown;
            if (fields != null) {
                for (Field field : fields) {
                    try {
                        if (field.getType() == AccountType.class) {

                            // The fields are static, so they are read with a null receiver.
                            AccountType fValue = (AccountType) field.get(null);
                            if (fValue != null && fValue.getName().equals(typeStr)) {
                                result = fValue;
                                break;
                            }
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;

        }

        public static boolean isKnown(AccountType type) {
            // An identity check is enough because the constructor is private, so the only
            // instances are the constants declared in this class.
            return type != null && unknown != type;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return getName();

        }
    }

    public static class AuthType {
        public static final String deviceAuth = "DEVICE_AUTH";
        public static final String reloginAuth = "RELOGIN_AUTH";
        public static final String playGamesIdToken = "PLAY_GAMES_ID_TOKEN";
        public static final String oauth2 = "OAUTH_2";
        public static final String googlePlayGamesAuth = "GOOGLE_PLAY_GAMES_AUTH";
        public static final String oppoNetAuth = "OPPO_NET_AUTH";
        public static final String vivoNetAuth = "VIVO_NET_AUTH";
    }

}
