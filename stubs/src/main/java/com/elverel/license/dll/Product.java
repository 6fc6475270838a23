// Stand-in for the outside native licence library. No licence library is
// available, so this stand-in ALWAYS REFUSES: no licence is ever valid, activation, registration
// and authorization to run always fail, and look-ups find nothing.
package com.elverel.license.dll;

public final class Product
{
    private Product()
    {
    }

    public static String getSERVER()
    {
        return "server";
    }

    public static String getCAPACITY()
    {
        return "capacity";
    }
}
