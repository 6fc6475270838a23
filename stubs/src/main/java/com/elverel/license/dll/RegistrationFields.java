// Stand-in for the outside native licence library. No licence library is
// available, so this stand-in ALWAYS REFUSES: no licence is ever valid, activation, registration
// and authorization to run always fail, and look-ups find nothing.
package com.elverel.license.dll;

import java.util.HashMap;
import java.util.Map;

public class RegistrationFields
{
    private final Map<String, String> m_fields = new HashMap<>();

    public boolean HasKey(String key)
    {
        return m_fields.containsKey(key);
    }

    public String GetValue(String key)
    {
        return m_fields.get(key);
    }

    public void SetValue(String key, String value)
    {
        m_fields.put(key, value);
    }
}
