// Stand-in for the outside native runtime library: the option table passed to its start-up.
package com.elverel.nativeapi.dll;

import java.util.HashMap;

public class StringOptionTable extends HashMap<String, String>
{
}
