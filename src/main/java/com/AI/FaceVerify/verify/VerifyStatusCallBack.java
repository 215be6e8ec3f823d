/*
 * Contract through which verification reports action tips, a verdict and failure codes.
 */
package com.AI.FaceVerify.verify;

public abstract class VerifyStatusCallBack {

    public abstract void onProcessTips(int type);

    public abstract void onCompleted(boolean isSuccess);

    public abstract void onFailed(int code);
}
