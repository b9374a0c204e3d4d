/*
 * Stand-in for the Weibo, QQ and WeChat sign-in SDKs, which are not rebuilt here. It signs in the
 * account that the JVM properties signin.<platform>.uid, signin.<platform>.nickname and
 * signin.<platform>.avatar name (platform: sina, tencent or wechat), and fails when no uid is set.
 */
package signin;

public class SignInService {

    /** A signed-in account. */
    public static class Account {
        public final String uid;
        public final String nickname;
        public final String avatarUrl;
        public final String accessToken;

        Account(String platform, String uid, String nickname, String avatarUrl) {
            this.uid = uid;
            this.nickname = nickname;
            this.avatarUrl = avatarUrl;
            // The token is built from platform and uid, so platform sina with uid 42 gives
            // sina-token-42, and it never expires, unlike the tokens the real platforms issue.
            this.accessToken = platform + "-token-" + uid;
        }
    }

    /** The account the settings name for the platform, or null when none is set. */
    public static Account signIn(String platform) {
        String uid = System.getProperty("signin." + platform + ".uid");
        if (uid == null || uid.isEmpty()) {
            return null;
        }
        return new Account(platform, uid, System.getProperty("signin." + platform + ".nickname", uid),
                System.getProperty("signin." + platform + ".avatar", ""));
    }

    /** True when the token is the one the platform gives its signed-in account. */
    public static boolean isValid(String platform, String accessToken) {
        Account account = signIn(platform);
        return account != null && account.accessToken.equals(accessToken);
    }
}
