// Stand-in for the mukesh OtpView's OnOtpCompletionListener (no registry serves it): told the code once all its
// digits are typed.
package com.mukesh;

public interface OnOtpCompletionListener {
    void onOtpCompleted(String otp);
}
