/*
 * Site change kinds carried in change metadata; default-site creation is separate from CREATE.
 */
package com.elverel.domain.site.service.observers;

public enum SiteChangeTypes {
    CREATE_DEFAULT_SITE,
    CREATE,
    UPDATE,
    DELETE,
}
