// Stand-in for the outside native licence library. No licence library is
// available, so this stand-in ALWAYS REFUSES: no licence is ever valid, activation, registration
// and authorization to run always fail, and look-ups find nothing.
package com.elverel.license.dll;

// java.lang.RuntimeException: the simple name Exception is this class inside the package.
public class Exception extends java.lang.RuntimeException
{
    public Exception(String message)
    {
        super(message);
    }

    public String GetConcatenatedMessages()
    {
        return getMessage();
    }
}
