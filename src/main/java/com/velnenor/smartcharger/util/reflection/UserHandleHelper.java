/*
 * Wraps UserHandle members through reflection: the int constructor, the static user id lookup and
 * the owner check on a given handle. Every one logs a failure and rethrows it, so callers still
 * see the IllegalArgumentException.
 */
package com.velnenor.smartcharger.util.reflection;

import android.os.UserHandle;

import com.velnenor.smartcharger.util.LogUtil;

public class UserHandleHelper extends ReflectionUtil {
    private static final String METHOD_MYUSERID = "myUserId";
    private static final String METHOD_IS_OWNER = "isOwner";

    public static UserHandle getUserHandle(int id) {
        try {
            // The id is boxed into the varargs array and unboxed by the int constructor.
            return (UserHandle) getInstance(UserHandle.class, new Class<?>[] { int.class }, id);
        } catch (IllegalArgumentException e) {
            LogUtil.e("BatteryCare", "Error accessing constructor UserHandle");
            throw e;
        }
    }

    public static int myUserId() {
        try {
            return (int) invokeMethod(
                getMethod(UserHandle.class, METHOD_MYUSERID, null),
                null);
        } catch (IllegalArgumentException e) {
            LogUtil.e("BatteryCare", "Error accessing method: " + METHOD_MYUSERID);
            throw e;
        }
    }

    public static boolean isOwner(UserHandle handle) {
        try {
            // Unlike myUserId, this is an instance call, so handle is the receiver.
            return (boolean) invokeMethod(
                getMethod(UserHandle.class, METHOD_IS_OWNER, null),
                handle);
        } catch (IllegalArgumentException e) {
            LogUtil.e("BatteryCare", "Error accessing method: " + METHOD_IS_OWNER);
            throw e;
        }
    }
}
