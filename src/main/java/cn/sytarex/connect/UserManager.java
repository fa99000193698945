/*
 * Supplies a default local user and random avatar URLs. The user is cached in a static field and
 * reused for the rest of the process.
 */
package cn.sytarex.connect;

import android.content.Context;
import android.text.TextUtils;

import cn.sytarex.sdk.model.User;

public class UserManager {

    private static final String TAG = UserManager.class.getSimpleName();
    private static User mDefaultUser;
    private static final int MALE_START_INDEX = 100;
    private static final int FEMALE_START_INDEX = 200;
    private static final int DEFAULT_MALE_ICON_SIZE = 10;
    private static final int DEFAULT_FEMALE_ICON_SIZE = 10;
    private static final String URI_AVATAR_MALE = "http://files.avatars.example/images/meeting/male_";
    private static final String URI_AVATAR_FEMALE = "http://files.avatars.example/images/meeting/female_";

    /**
     * Built only on the first call: the ID is the current time in milliseconds, and the avatar
     * uses a null gender, so it is male. Later calls return the same object and ignore the name
     * passed in.
     */
    public static User getDefaultUser(Context context, String name) {
        if (mDefaultUser == null) {
            mDefaultUser = new User();
            mDefaultUser.setID(String.valueOf(System.currentTimeMillis()));
            mDefaultUser.setImg(getDefaultIconIndex(null));
            mDefaultUser.setName(name);

        }
        return mDefaultUser;
    }

    /**
     * "female" picks the female prefix; any other value, including null, picks the male one. The
     * index is (int)(random * 10), so 0 to 9, e.g. 0.73 gives 7 and the URL ends in "7.png".
     */
    public static String getDefaultIconIndex(String gender) {
        String iconIndex;
        if (TextUtils.equals(gender, "female")) {
            iconIndex = URI_AVATAR_FEMALE + (int) (Math.random()
                    * DEFAULT_MALE_ICON_SIZE) + ".png";
        } else {
            iconIndex = URI_AVATAR_MALE + (int) (Math.random()
                    * DEFAULT_FEMALE_ICON_SIZE) + ".png";

        }
        return iconIndex;
    }

}
