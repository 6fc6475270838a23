// Stand-in for the outside native runtime library: there is no native runtime to initialise, so
// both calls do nothing. (Not a licence check; the licence library's stand-in refuses.)
package com.elverel.nativeapi.dll;

public final class NativeApi
{
    private NativeApi()
    {
    }

    public static void ServerInit(StringOptionTable options)
    {
    }

    public static void InitializeForegroundThread()
    {
    }
}
