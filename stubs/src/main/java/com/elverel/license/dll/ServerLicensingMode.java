// Stand-in for the outside native licence library. No licence library is
// available, so this stand-in ALWAYS REFUSES: no licence is ever valid, activation, registration
// and authorization to run always fail, and look-ups find nothing.
package com.elverel.license.dll;

// The licensing mode is not kept: every mode refuses.
public class ServerLicensingMode
{
    public void SetTrialAsr(String asr) { }
    public void SetInitialAsr(String asr) { }
    public void SetLicenseFile(String file) { }
    public void Setlmreread(String value) { }
    public void SetIsPublic(boolean value) { }
    public void SetIsSaaS(boolean value) { }
    public void SetServiceAppMode(String mode) { }
    public void SetServerATREnabled(boolean value) { }
    public void SetServerATRReadEnabled(boolean value) { }
    public void SetServerATRWriteEnabled(boolean value) { }
    public void SetServerRunningInContainer(boolean value) { }
    public void SetDefaultServerAtrDuration(int seconds) { }
}
