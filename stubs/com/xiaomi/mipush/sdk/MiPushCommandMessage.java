// Stand-in for com.xiaomi.mipush.sdk.MiPushCommandMessage of the Xiaomi MiPush SDK (not served on
// Maven Central): the result of a command such as "register" or "set-alias".
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.List;

public class MiPushCommandMessage implements Serializable {
    private String mCommand;
    private List<String> mCommandArguments;
    private long mResultCode;

    public String getCommand() {
        return mCommand;
    }

    public void setCommand(String command) {
        mCommand = command;
    }

    public List<String> getCommandArguments() {
        return mCommandArguments;
    }

    public void setCommandArguments(List<String> commandArguments) {
        mCommandArguments = commandArguments;
    }

    public long getResultCode() {
        return mResultCode;
    }

    public void setResultCode(long resultCode) {
        mResultCode = resultCode;
    }

    @Override
    public String toString() {
        return "MiPushCommandMessage{command=" + mCommand + ", arguments=" + mCommandArguments
                + ", resultCode=" + mResultCode + "}";
    }
}
