/*
 * Names the two Ask Data modes, each carrying its stored text, and maps text back to a mode.
 */
package com.elverel.domain.site;

public enum AskDataMode {
    disabled_by_default("disabled_by_default"),
    disabled_always("disabled_always");

    private String m_text;

    private AskDataMode(String text) {
        m_text = text;
    }

    public String getString() {
        return m_text;
    }

    @Override
    public String toString() {
        return m_text;
    }

    /**
     * Only the exact, case-sensitive text disabled_always gives that mode; null or any other text,
     * such as DISABLED_ALWAYS, falls back to disabled_by_default without throwing.
     */
    public static AskDataMode fromString(String text) {
        if (text != null && text.equals("disabled_always")) {
            return AskDataMode.disabled_always;
        }

        return AskDataMode.disabled_by_default;
    }
}
